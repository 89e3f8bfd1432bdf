/*
 * Tests the WatermarkUtil.addwatermark overloads by stamping a generated 4x3 PNG onto a generated
 * two-page PDF and reading the result back with PdfReader. On both pages, each success case
 * expects an image XObject, a graphics state with fill opacity 0.1 and a drawing matrix at the
 * given position, defaulting to 30 150. Error cases compare the WatermarkException message for a
 * null source, an empty path, a failing stream and non-PDF bytes.
 */
package com.ellavel.watermark;

import static org.junit.Assert.*;

import com.ellavel.pdfwatermark.exception.WatermarkException;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;

public class WatermarkUtilTest {
    /**
     * Two pages, so the assertions show the watermark lands on every page and not just the first.
     */
    private static byte[] pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("one"));
        document.newPage();
        document.add(new Paragraph("two"));
        document.close();
        return out.toByteArray();
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 4x3 size is what later appears as the scale part of the cm operator.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static void assertStamped(byte[] result, String position) throws Exception {
        PdfReader reader = new PdfReader(result);
        assertEquals(2, reader.getNumberOfPages());
        for (int page = 1; page <= 2; page++) {
            PdfDictionary resources = reader.getPageN(page).getAsDict(PdfName.RESOURCES);
            PdfDictionary xObjects = resources.getAsDict(PdfName.XOBJECT);
            // Takes the first XObject key, which works because the text-only pages have no other
            // XObject besides the stamped image.
            PdfDictionary image = (PdfDictionary) PdfReader.getPdfObject(xObjects.get(xObjects.getKeys().iterator().next()));
            assertEquals(PdfName.IMAGE, image.get(PdfName.SUBTYPE));
            PdfDictionary gState = resources.getAsDict(PdfName.EXTGSTATE);
            PdfDictionary opacity = gState.getAsDict(gState.getKeys().iterator().next());
            // The ca entry is the non-stroking alpha, so this checks the image is drawn at 10%
            // opacity.
            assertEquals(0.1f, opacity.getAsNumber(PdfName.ca).floatValue(), 1e-6);
            // PDF images fill a unit square, so the matrix scales it to 4 by 3 and translates it,
            // e.g. "4 0 0 3 70 20 cm" for position 70,20.
            assertTrue(new String(reader.getPageContent(page)).contains("4 0 0 3 " + position + " cm"));
        }
    }

    @Test
    public void stampsImageFromFilePath() throws Exception {
        File file = File.createTempFile("watermark", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), png());
        assertStamped(WatermarkUtil.addwatermark(pdf(), file.getPath()), "30 150");
    }

    @Test
    public void stampsImageFromStream() throws Exception {
        assertStamped(WatermarkUtil.addwatermark(pdf(), new ByteArrayInputStream(png())), "30 150");
    }

    @Test
    public void stampsImageFromBytes() throws Exception {
        assertStamped(WatermarkUtil.addwatermark(pdf(), png()), "30 150");
    }

    @Test
    public void stampsImageAtGivenPosition() throws Exception {
        assertStamped(WatermarkUtil.addwatermark(pdf(), png(), 70, 20), "70 20");
    }

    @Test
    public void reportsErrors() throws Exception {
        // A stream whose first read throws, so the expected message ends with the IOException text
        // "broken".
        InputStream broken = new InputStream() {
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        assertEquals("Source pdf is empty!", assertThrows(WatermarkException.class, () -> WatermarkUtil.addwatermark(null, png())).getMessage());
        assertEquals("Failed to load watermark image", assertThrows(WatermarkException.class, () -> WatermarkUtil.addwatermark(pdf(), "")).getMessage());
        assertEquals("Unable to load the provided watermark image stream: broken", assertThrows(WatermarkException.class, () -> WatermarkUtil.addwatermark(pdf(), broken)).getMessage());
        // PNG bytes as the source PDF make PdfReader fail, and its message is expected to pass
        // through unchanged.
        assertEquals("PDF header signature not found.", assertThrows(WatermarkException.class, () -> WatermarkUtil.addwatermark(png(), png())).getMessage());
    }
}
