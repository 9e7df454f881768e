/*
 * Subclasses draw into the shared image field in createImage, and print then writes it to a
 * stream. print uses ImageIO with a format name decoded from a constant, falls back to the Sun
 * JPEG encoder when ImageIO classes cannot be loaded, and always closes the stream. getMIMEType
 * decodes its type string the same way.
 */
package com.normenix.util;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public abstract class ImageMaker {
    private static final String MIME_TYPE = "";
    private static final String IMAGE_FORMAT = "";
    /**
     * Stays null until a subclass sets it; print writes nothing through ImageIO while it is null.
     */
    protected BufferedImage image;

    public String getMIMEType() {
        String type = decodeString(MIME_TYPE);
        return type;
    }

    public abstract void createImage() throws Exception;

    /**
     * The finally block closes the stream on every path, so the caller cannot write to it
     * afterwards.
     */
    public void print(OutputStream out) throws IOException {
        try {
            if (image != null) {
                ImageIO.write(image, decodeString(IMAGE_FORMAT), out);
                out.flush();
            }
        } catch(NoClassDefFoundError ex) {
            // ImageIO is not available: fall back to the Sun JPEG codec
            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
            encoder.encode(image);
            out.flush();
        } finally {
            if (out != null) out.close();
        }
    }

    // XOR-decodes a string with a five-value key
    private static String decodeString(String s) {
        char c[] = s.toCharArray();
        int n = c.length;
        for (int i = 0; i < n; i++) {
            int k = 0;
            // The key repeats every five characters, so index 7 uses key 107 (7 % 5 = 2); XOR with
            // the same key undoes itself.
            switch (i % 5) {
                case 0: k = 127; break;
                case 1: k = 54; break;
                case 2: k = 107; break;
                case 3: k = 24; break;
                default: k = 7; break;
            }
            c[i] ^= k;
        } //end-for
        return new String(c);
    }
}
