/*
 * Contract for turning a byte array of a given width and height into a Search.
 */
package com.dordano.livescanner.sdk.recognizers;

import com.evvivia.dordano.paperboy.search.Search;

public interface Recognizer {

    Search recognize(byte[] data, int width, int height) throws Exception;
}
