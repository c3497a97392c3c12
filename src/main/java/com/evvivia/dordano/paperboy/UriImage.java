package com.evvivia.dordano.paperboy;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Allows scaling an image stored at a content or file Uri, such as the camera's picture.
 */
public class UriImage extends ImageScaler {
    private final Uri uri;
    private final Context context;

    public UriImage(Uri uri, Context context) {
        this.uri = uri;
        this.context = context;
    }

    @Override
    protected InputStream openImageInputStream() throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }
}
