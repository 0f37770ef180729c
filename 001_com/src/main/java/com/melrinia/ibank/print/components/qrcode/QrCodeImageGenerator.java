/*
 * Turns text into a square QR image by encoding it to a bit matrix and painting each module pixel
 * black or white.
 */
package com.melrinia.ibank.print.components.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Строит изображение QR-кода (черное на белом) заданного размера в пикселях.
 */
public final class QrCodeImageGenerator {
    /**
     * Opaque ARGB pixel values used for set and unset matrix bits.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    private QrCodeImageGenerator() {
    }

    public static BufferedImage generate(String text, int sizePx) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-Latin text, such as Cyrillic, be encoded.
        hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
        // No quiet zone, so the code fills the whole image and the report must leave its own
        // border.
        hints.put(EncodeHintType.MARGIN, 0);
        // The writer scales the code to sizePx; if sizePx is smaller than the code needs, the
        // matrix comes back larger.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
        // Sized from the matrix, not from sizePx, so a larger matrix is not cut off.
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // BitMatrix.get takes (x, y), matching the column and row order of setRGB.
                image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
            }
        }
        return image;
    }
}
