/*
 * Checks the label-sheet arithmetic. sheetGrid turns a preset and a printable area in millimetres
 * into a grid of columns and rows. pages cuts a label list into chunks of the grid's perPage.
 * cellX and cellY place each cell, and every cell of a full page must fit the area and overlap no
 * other.
 */
package com.bralaria.pos.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralaria.pos.util.BarcodeLabelLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LabelSheetGridTest {

    @Test
    void labelsAreLaidOutOnTheGridAndSplitIntoPages() {
        BarcodeLabelLayout.LabelPreset preset = BarcodeLabelLayout.findById("A4_38x21");
        // A4 less 5 mm margins.
        double areaW = 200, areaH = 287;
        BarcodeLabelLayout.SheetGrid grid = BarcodeLabelLayout.sheetGrid(preset, areaW, areaH);
        // This preset gives a 5 by 12 grid in this area, so perPage is 60; the page split below
        // depends on that.
        assertEquals(5, grid.cols());
        assertEquals(12, grid.rows());

        List<BarcodeLabelLayout.LabelData> labels = new ArrayList<>();
        for (int i = 0; i < 70; i++) labels.add(new BarcodeLabelLayout.LabelData("Shop", "Item " + i, null, "C" + i));
        // 70 labels at 60 per page make one full page and a second page with the last 10. Order is
        // kept, so the second page starts with "Item 60".
        List<List<BarcodeLabelLayout.LabelData>> pages = BarcodeLabelLayout.pages(labels, grid.perPage());
        assertEquals(2, pages.size());
        assertEquals(60, pages.get(0).size());
        assertEquals(10, pages.get(1).size());
        assertEquals("Item 60", pages.get(1).get(0).name());

        // Every cell of a full page lies inside the printable area and no two cells overlap.
        for (int i = 0; i < grid.perPage(); i++) {
            double x = grid.cellX(i), y = grid.cellY(i);
            // The 1e-9 slack absorbs floating-point rounding when a cell ends exactly on the edge
            // of the area.
            assertTrue(x >= 0 && x + preset.labelWidthMm() <= areaW + 1e-9, "cell " + i);
            assertTrue(y >= 0 && y + preset.labelHeightMm() <= areaH + 1e-9, "cell " + i);
            for (int j = 0; j < i; j++) {
                // Two equal-sized cells are disjoint when they are at least one label width apart
                // across or one label height apart down. Cells whose edges touch count as apart.
                boolean apart = Math.abs(grid.cellX(j) - x) >= preset.labelWidthMm()
                        || Math.abs(grid.cellY(j) - y) >= preset.labelHeightMm();
                assertTrue(apart, "cells " + j + " and " + i + " overlap");
            }
        }
    }
}
