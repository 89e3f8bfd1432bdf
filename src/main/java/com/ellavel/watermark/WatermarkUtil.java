/*
 * Stamps a faint image onto every page of an in-memory PDF and returns the stamped PDF as bytes.
 * The public overloads take the image as a file path, a stream or a byte array, default its
 * position to (30, 150) when none is given, and all delegate to one private method. That method
 * reads the PDF, writes through a PdfStamper into a byte buffer, and draws the image over each
 * page at 10% opacity.
 */
package com.ellavel.watermark;

import com.ellavel.pdfwatermark.exception.WatermarkException;
import com.ellavel.pdfwatermark.util.Utils;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WatermarkUtil {
    public static byte[] addwatermark(byte[] sourcePdf, String watermarkImageRealFilePath) throws WatermarkException {
        return addwatermark(sourcePdf, null, watermarkImageRealFilePath, 30, 150);
    }

    /**
     * The stream is read fully into bytes first, so a read failure surfaces as a
     * WatermarkException before the PDF is touched.
     */
    public static byte[] addwatermark(byte[] sourcePdf, InputStream watermarkImageStream) throws WatermarkException {
        byte[] watermarkImage;
        try {
            watermarkImage = Utils.convertInputStreamToByteArray(watermarkImageStream);
        } catch (IOException exception) {
            throw new WatermarkException("Unable to load the provided watermark image stream: " + exception.getMessage());
        }

        return addwatermark(sourcePdf, watermarkImage);
    }

    public static byte[] addwatermark(byte[] sourcePdf, byte[] watermarkImage) throws WatermarkException {
        return addwatermark(sourcePdf, watermarkImage, null, 30, 150);
    }


    /**
     * Coordinates are PDF user-space units measured from the page's lower-left corner.
     */
    public static byte[] addwatermark(byte[] sourcePdf, byte[] watermarkImage, int xStartPos, int yStartPos) throws WatermarkException {
        return addwatermark(sourcePdf, watermarkImage, null, xStartPos, yStartPos);
    }

    private static byte[] addwatermark(byte[] sourcePdf, byte[] watermarkImage, String watermarkImageRealFilePath, int xStartPos, int yStartPos) throws WatermarkException {
        if (sourcePdf == null)
            throw new WatermarkException("Source pdf is empty!");

        PdfReader reader;
        int i;
        PdfStamper stamp;
        try {
            reader = new PdfReader(sourcePdf);

            int size = reader.getNumberOfPages();
            // Source length is only the starting capacity; the buffer grows as the stamper writes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(sourcePdf.length);
            stamp = new PdfStamper(reader, baos);
            i = 0;

            Image img;
            // Image bytes win over the path; with null bytes and a null or empty path, the image
            // cannot be loaded and an exception is thrown.
            if (watermarkImage != null) {
                img = Image.getInstance(watermarkImage);
            } else if (watermarkImageRealFilePath != null && !watermarkImageRealFilePath.isEmpty()) {
                img = Image.getInstance(watermarkImageRealFilePath);
            } else {
                throw new WatermarkException("Failed to load watermark image");
            }

            if (img == null)
                throw new WatermarkException("Failed to load watermark image");

            img.setAbsolutePosition(xStartPos, yStartPos);

            PdfGState gs = new PdfGState();
            // Transparency value...
            gs.setStrokeOpacity(0.1f);
            gs.setFillOpacity(0.1f);

            // Page numbers are 1-based, so incrementing before use visits 1..size, e.g. pages 1,
            // 2, 3 for size 3.
            while (i < size) {
                i++;
                // Over-content is drawn above the existing page content, so the image sits on top
                // of the text.
                PdfContentByte contentByte = stamp.getOverContent(i);
                contentByte.setGState(gs);
                contentByte.addImage(img);
            }

            // Closing writes the finished PDF into the buffer, so it must precede toByteArray.
            stamp.close();
            return baos.toByteArray();
        } catch (WatermarkException ex) {
            System.err.println("Exception while placing preview watermark : " + ex.getMessage());
            throw new WatermarkException(ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Exception while placing preview watermark : " + ex.getMessage());
            throw new WatermarkException(ex.getMessage());
        }
    }
}
