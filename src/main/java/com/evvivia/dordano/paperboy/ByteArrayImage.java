package com.evvivia.dordano.paperboy;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Allows scaling byte arrays containing a compressed image stored in memory.
 */
public class ByteArrayImage extends ImageScaler {
    private final byte[] imageBytes;

    public ByteArrayImage(byte[] imageBytes) {
        // The array is not copied, so later changes by the caller affect later reads.
        this.imageBytes = imageBytes;
    }

    @Override
    protected InputStream openImageInputStream() throws FileNotFoundException {
        // Each call returns a new stream positioned at the start of the image.
        return new ByteArrayInputStream(imageBytes);
    }
}
