package com.bralaria.pos.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class BarcodeGeneratorTest {

    /** Bar/space widths as a module string: 1 = bar module, 0 = space module. */
    private static String modules(int[] widths) {
        StringBuilder sb = new StringBuilder();
        boolean bar = true;
        for (int w : widths) {
            sb.append((bar ? "1" : "0").repeat(w));
            bar = !bar;
        }
        return sb.toString();
    }

    @Test
    void textCodeIsCode128SetBWithCheckSymbol() {
        String m = modules(BarcodeGenerator.elementWidths("ABC"));
        // Start B, 'A', 'B', 'C', check (104 + 33 + 2*34 + 3*35 = 310, mod 103 = 1), stop.
        assertEquals("11010010000" + "10100011000" + "10001011000" + "10001000110"
                + "11001101100" + "1100011101011", m);
    }

    @Test
    void digitRunUsesSetCWithTwoDigitsPerSymbol() {
        String m = modules(BarcodeGenerator.elementWidths("123456"));
        // Start C, 12, 34, 56, check, stop: 5 symbols of 11 modules plus a 13-module stop.
        assertEquals(5 * 11 + 13, m.length());
        assertTrue(m.startsWith("11010011100" + "10110011100"), m);
        assertTrue(m.endsWith("1100011101011"), m);
    }

    @Test
    void invalidCodesAreRefused() {
        assertFalse(BarcodeGenerator.isValid(null));
        assertFalse(BarcodeGenerator.isValid(""));
        assertFalse(BarcodeGenerator.isValid("\u00C4PFEL"));
        assertFalse(BarcodeGenerator.isValid("AB\tC"));
        assertTrue(BarcodeGenerator.isValid("TEST-12345"));
        assertThrows(IllegalArgumentException.class, () -> BarcodeGenerator.elementWidths("\u00C4PFEL"));
    }

    @Test
    void imageHasQuietZonesAndBarsAtModuleWidth() {
        int[] widths = BarcodeGenerator.elementWidths("TEST-12345");
        int total = 0;
        for (int w : widths) total += w;
        int quiet = BarcodeGenerator.quietModules();
        BufferedImage img = BarcodeGenerator.generate("TEST-12345", 2, 40, false);
        assertEquals((total + 2 * quiet) * 2, img.getWidth());
        // Last quiet-zone pixel is white, the first bar pixel right after it is black.
        assertEquals(0xFFFFFF, img.getRGB(quiet * 2 - 1, 20) & 0xFFFFFF);
        assertEquals(0x000000, img.getRGB(quiet * 2, 20) & 0xFFFFFF);
        assertTrue(BarcodeGenerator.toDataUrl("TEST-12345", 2, 40, false).startsWith("data:image/png;base64,"));
    }
}
