/*
 * Reads an input stream to its end into a byte array, without closing the stream.
 */
package com.ellavel.pdfwatermark.util;

import java.io.IOException;
import java.io.InputStream;

public class Utils {
    public static byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {
        return inputStream.readAllBytes();
    }
}
