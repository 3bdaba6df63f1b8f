/*
 * Computes table column widths and their x positions. computeColumns runs once and caches one
 * width length per column: percent and flexible column lengths first, then lengths from the body's
 * first row for columns still auto. layoutCells turns those lengths into pixel widths for the
 * table's available width. Auto columns share what percent and flexible columns leave; otherwise
 * percent columns are scaled up and proportional columns share the rest. Any remaining surplus is
 * spread evenly, and then each column's start position plus one end position are written into the
 * table.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.render.to.RenderTarget;
import com.melvatro.html.doc.util.Dimension;
import com.melvatro.html.doc.util.Length;

import java.util.Vector;

public final class TableColumnLayout extends BoxLayout {
    /**
     * Null until computeColumns first runs; after that it holds one entry per column from that
     * first call and is never rebuilt, even if the column count changes.
     */
    private Length[] columnWidths;

    /**
     * Sum of the resolved percent widths and the fixed widths taken from first-row cells; flexible
     * columns add nothing to it.
     */
    private float totalWidth;

    public TableColumnLayout(final TableBox table) {
        super(table);
    }

    /**
     * Runs only on the first call and caches the result. Later calls return the cached total and
     * ignore columnCount. Every column starts as auto (-1). Defined percent or flexible column
     * widths replace that, and then the widths of the body's first-row cells replace what is still
     * auto.
     */
    private float computeColumns(final int columnCount) {
        if (columnWidths == null) {
            int i, columnColspan;
            float sum, width;
            Length length;
            TableBody tableBody;
            RowList rows;
            int rowsCount;
            TableCell cell, previousCell;

            columnWidths = new Length[columnCount];
            for (i = 0; i < columnCount; ++i) {
                columnWidths[i] = Length.of(-1.0f);
            }

            sum = 0.0f;
            for (i = 0; i < columnCount; ++i) {
                length = table.getColumn(i).getWidthLength();
                width = 0;
                // Only a percent length that resolves to a positive width counts toward the sum; a
                // flexible one keeps width 0.
                if ((length.isPercent()) && (length.resolve(1.0f, table.getContentWidth()) > 0)) {
                    width = length.resolve(1.0f, table.getContentWidth());
                }

                if ((length.isPercent() || length.isFlexible()) && length.isDefined()) {
                    columnWidths[i] = length;
                    sum += width;
                }
            }

            tableBody = table.getBody();
            if (tableBody == null) {
                // Without a body the columns keep only their column-defined lengths, and the total
                // is the percent sum.
                return totalWidth = sum;
            }

            // columns still auto take their width from the body's first-row cells
            rows = tableBody.getRows();
            rowsCount = rows.size();
            previousCell = null;
            // The rowsCount > 0 test skips this pass for an empty body; a null cell leaves its
            // column unchanged and does not update previousCell.
            for (i = 0; rowsCount > 0 && i < columnCount; ++i) {
                cell = rows.getCell(i);
                if (cell == null) continue;

                width = 0;
                // Only percent cell lengths are resolved; any other length leaves width at 0.
                length = cell.getLength(0);
                if (length.isPercent() && length.isDefined()) {
                    width = cell.resolveWidth(length, 0);
                }

                // A cell that is the same object as the previous column's cell (it spans both) is
                // skipped, so one cell sets at most one column.
                if (columnWidths[i].isAuto() && !length.isAuto() &&
                        (cell != previousCell)) {
                    columnColspan = Math.max(1, table.getColumn(i).getColspan());
                    int cellColspan = Math.max(1, cell.getColspan());
                    if (columnColspan != cellColspan) {
                        // When the spans differ, the width is scaled by column span over cell
                        // span: width 120, column span 1 and cell span 3 give a fixed 40.
                        float fixedWidth = width * columnColspan / cellColspan;
                        columnWidths[i] = Length.of(Length.Unit.Fixed, fixedWidth);
                        sum += fixedWidth;
                    } else if (length.isFlexible()) {
                        // A flexible cell length is kept as it is and adds nothing to the sum,
                        // like a flexible column length.
                        columnWidths[i] = length;
                    } else {
                        columnWidths[i] = Length.of(Length.Unit.Fixed, width);
                        sum += width;
                    }
                }
                previousCell = cell;
            }

            totalWidth = sum;
        }

        return totalWidth;
    }

    @Override
    public Dimension layout(float availableWidth) {
        // Recomputes only when the available width changes; because computeColumns caches its
        // result, the total stays the one from its first call.
        if (cachedWidth != availableWidth) {
            computedWidth = computeColumns(table.getColumnCount());
            cachedWidth = availableWidth;
        }

        // Minimum and preferred width are both the cached total.
        return new Dimension(computedWidth, computedWidth);
    }

    @Override
    public Dimension constrainSize(float minWidth, float width) {
        final Length wl = table.getWidthLength();

        if (wl.isPercent() && wl.isDefined()) {
            // A defined percent table width sets both values to its resolved width less the
            // table's minimum width, but never below the given minimum.
            width = minWidth = Math.max(minWidth, wl.resolve(1.0f, table.getContentWidth()) - table.getMinWidth());
        }

        // A flexible table width raises the width to at least 1000000.
        if (wl.isFlexible() && (width < 1000000.0f)) {
            width = 1000000.0f;
        }

        return new Dimension(minWidth, width);
    }

    @Override
    public RenderResult layoutCells(final Box.Mode mode, final RenderTarget target) {
        float availableWidth = table.getAvailableWidth();
        computeColumns(table.getColumnCount());
        float usedWidth = 0;
        final int columnCount = table.getColumnCount();
        // Entries are appended only for percent, flexible and auto columns, in column order; later
        // steps read and set it by column index.
        final Vector widths = new Vector(columnCount);

        // collect the widths of percentage and flexible columns and count the auto ones

        int autoCols = 0;
        int autoCellCount = 0;
        float percWidthSum = 0;
        float fixedWidthSum = 0;
        float proportionSum = 0;

        int i;
        for (i = 0; i < columnCount; ++i) {
            if (columnWidths[i].isPercent()) {
                final float cWidth = columnWidths[i].resolve(1.0f, table.getContentWidth());
                widths.add(new Float(cWidth));
                percWidthSum += cWidth;
            } else if (columnWidths[i].isFlexible()) {
                // Flexible columns resolve against the available width and the table width, and
                // their proportions are summed for the sharing step below.
                final float colWidth = columnWidths[i].resolve(availableWidth, table.tableWidth);
                widths.add(new Float(colWidth));
                fixedWidthSum += colWidth;
                proportionSum += columnWidths[i].getProportion();
            } else if (columnWidths[i].isAuto()) {
                widths.add(new Float(0));
                autoCols++;
                // Counts auto columns that hold at least one cell; each auto column's share
                // divides by this count.
                autoCellCount += table.getCellCount(i) > 0 ? 1 : 0;
            }
        }

        final float spaceSize = table.getCellSpacing();
        usedWidth = percWidthSum + fixedWidthSum;

        if ((autoCols != 0) && (usedWidth <= availableWidth)) { // divide equally the remaining space into the columns that have auto width
            assert autoCellCount >= autoCols;
            // Cell spacing is taken off for autoCellCount - autoCols gaps, and the auto columns
            // share what remains.
            final float usableWidth = availableWidth - percWidthSum - fixedWidthSum - spaceSize * (autoCellCount - autoCols);
            float spaceLeft = usableWidth;
            int lastColw = 0;
            int index = 0;
            for (i = 0; i < columnCount; ++i) {
                if (columnWidths[i].isAuto()) {
                    int cellCount = table.getCellCount(i);
                    final float cellWidth = usableWidth / autoCellCount;
                    widths.set(i, new Float(cellWidth));
                    spaceLeft -= cellWidth;
                    // The loop stops once less than 1.5 is left: usable 300 over 3 columns leaves
                    // 200, 100 and then 0, and (int)(0 - 0.5) is 0, so the third column breaks out
                    // with its share already set.
                    if ((int) (spaceLeft - 0.5) <= 0) break;
                    lastColw = i;
                    --autoCols;
                    assert autoCellCount >= cellCount;
                }
            }

            // A leftover of at least one pixel goes to the last auto column passed before the
            // break.
            if ((int) (spaceLeft) > 0) {
                index = lastColw;
                Float spaceMod = (Float) widths.get(index) + spaceLeft;
                widths.set(index, new Float(spaceMod.floatValue()));
            }

            // After auto sharing, the used width is taken to fill the available width exactly.
            usedWidth = availableWidth;
        } else if (usedWidth != availableWidth) {
            // scale percentage columns up to fill the space, then share the rest among proportional columns
            if (percWidthSum != 0) {
                // Percent columns are scaled by available over used width only when there is room:
                // with no flexible columns, columns of 100 and 100 and 400 available become 200
                // each.
                if (usedWidth < availableWidth) {
                    percWidthSum = 0;
                    for (i = 0; i < columnCount; ++i) {
                        if (columnWidths[i].isPercent()) {
                            final float cWidth = columnWidths[i].resolve(1.0f, table.getContentWidth()) * availableWidth / usedWidth;
                            widths.set(i, new Float(cWidth));
                            percWidthSum += cWidth;
                        }
                    }
                }
            }

            if (proportionSum > 0) {
                fixedWidthSum = 0;
                for (i = 0; i < columnCount; ++i) {
                    if (columnWidths[i].isProportional()) {
                        // Proportional columns split what the percent columns leave by their share
                        // of proportionSum, never below 0; proportions 1 and 3 with 400 left give
                        // 100 and 300.
                        final float cWidth = Math.max(columnWidths[i].getProportion() * (availableWidth - percWidthSum) / proportionSum, 0.0f);
                        widths.set(i, cWidth);
                        fixedWidthSum += cWidth;
                    }
                }
            }
            usedWidth = percWidthSum + fixedWidthSum;
        }

        // Any positive gap still left is added in equal parts to each column, from last to first;
        // 30 over 3 columns adds 10 to each.
        if (!Length.nearlyEqual(usedWidth, availableWidth)) {
            float spaceLeft = availableWidth - usedWidth;
            if (spaceLeft > 0) {
                final float spaceMod = spaceLeft;
                for (i = columnCount; i != 0; spaceLeft -= spaceMod / columnCount) {
                    float cWidth = spaceMod / columnCount;
                    cWidth += ((Float) widths.get(i - 1)).floatValue();
                    widths.set(--i, new Float(cWidth));
                }
                if (columnCount > 0) {
                    i = columnCount - 1;
                    // The float rounding residue left in spaceLeft goes to the last column.
                    widths.set(i, new Float(((Float) widths.get(i)).floatValue() + spaceLeft));
                }
            }
        }

        float currentPos = 0;
        for (i = 0; i < columnCount; ++i) {
            // Each column starts after the earlier widths plus one spacing for each: widths 100
            // and 200 with spacing 4 give starts 0 and 104.
            table.setColumnPosition(i, currentPos);
            currentPos += ((Float) widths.get(i)).floatValue() + spaceSize;
        }
        // The extra entry marks the right edge without trailing spacing: 308 - 4 = 304 in the same
        // example.
        table.setColumnPosition(columnCount, currentPos - spaceSize);

        return RenderResult.COMPLETE;
    }
}
