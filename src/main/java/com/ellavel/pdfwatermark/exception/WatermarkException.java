/*
 * Checked exception that carries only a message, used for watermarking failures.
 */
package com.ellavel.pdfwatermark.exception;

public class WatermarkException extends Exception {
    public WatermarkException(String message) {
        super(message);
    }
}
