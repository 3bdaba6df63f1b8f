/*
 * Computes the widths and x positions of a table's columns from the width rules of the table, its
 * columns and its cells. calculateColumnWidths fills one ColumnInfo per column from column
 * declarations and single-span cells, and collects the spanning cells sorted by span.
 * computeSpanningWidth then widens the effective minimum, maximum and width rule of the columns
 * that each spanning cell covers. computeLayoutSize reports the table's minimum and maximum
 * widths, and layoutColumns hands out the available width in passes and stores the column
 * positions on the table. The columns array, the spanning-cell list, lastWidth and cachedMinWidth
 * are shared between these calls, so calculateColumnWidths must run before the others, and reset()
 * clears that state so the next pass collects everything again.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.RenderTarget;
import com.melvatro.html.doc.util.Dimension;
import com.melvatro.html.doc.util.Length;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

//	Calculates table column widths.
public class TableColumnLayout2 extends BoxLayout {
	// Returns true if every ancestor of the table is a table cell.
	public static boolean allAncestorsAreCells(TableBox t) {
		// Starts at the parent, so a table with no parent box at all also yields true; the first
		// ancestor that is not a cell ends the walk with false.
		for (RenderBox box = t.getParentBox(); box != null; box = box.getParentBox()) {
			if (!(box instanceof TableCell))
				return false;
		}
		return true;
	}

	// Returns true if a table's width should be computed automatically.
	public static boolean isAutoTableWidth(TableBox tbl) {
		// Stays true unless the walk reaches an enclosing cell that spans several columns or whose
		// table is flexible; a table with a set width, a positioned table, or one with no suitable
		// enclosing cell ends the walk with true.
		boolean computeWidth = true;
		while (tbl != null) {
			Length tblWidth = tbl.getTableWidth();
			// Walks up through enclosing cells while the table width is auto or undefined.
			if ((tblWidth.isAuto() || tblWidth.isUndefined()) && !tbl.isPositioned()) {
				RenderBox last;
				// Skips flexible, unpositioned boxes between the table and its nearest enclosing
				// cell; a positioned or non-flexible box stops the search, and last is then a cell
				// only if the stop was at a cell.
				for (last = tbl.getParentBox(); last != null && !(last instanceof TableCell) && last.isFlexible()
					&& !last.isPositioned(); last = last.getParentBox()) {
					// skip to the nearest enclosing cell
				}
				tbl = null;
				// Only a cell that is flexible or has no style width passes the question on to its
				// own table, which becomes the next tbl; otherwise tbl stays null and the loop
				// ends.
				if (last instanceof TableCell && (last.isFlexible() || last.getStyleWidth().isUndefined())) {
					TableCell tc = (TableCell) last;
					if (tc.getColSpan() > 1 || tc.getTable().isFlexible()) {
						computeWidth = false;
						break;
					}
					tbl = tc.getTable();
				}
			} else {
				tbl = null;
			}
		}
		return computeWidth;
	}

	@Override
	public int getPercentWidth() {
		// Rounds half up for non-negative values by truncating after adding 0.5, so 12.5 gives 13
		// and 12.4 gives 12.
		return (int) (percentWidth + 0.5f);
	}

	@Override
	public String toString() {
		// Needs columns, so call it after calculateColumnWidths and before reset(); writes one
		// line per column with its single-cell bounds, effective bounds and final width.
		String res = "";
		for (int i = 0; i < columns.length; i++) {
			res += "min/max: ";
			res += columns[i].minWidth + "/";
			res += columns[i].maxWidth + ",";
			res += "eff min/max: ";
			res += columns[i].effectiveMin + " ";
			res += columns[i].effectiveMax + ", computed: ";
			res += columns[i].computedWidth + "\n";
		}
		return res;
	}

	/**
	 * widthSpec, minWidth and maxWidth come from column declarations and single-span cells, the
	 * effective values add the needs of spanning cells, and computedWidth holds the width that
	 * layoutColumns finally assigns.
	 */
	private static class ColumnInfo {
		public Length widthSpec; // Column width specification
		public Length effectiveWidth; // Column's width with spanning taken into consideration.
		/**
		 * Cleared by a cell that keeps a minimum width or by a spanning cell; layoutColumns widens
		 * non-growable auto columns in step 4 and leaves growable auto columns out of the even
		 * split in step 7.
		 */
		boolean canGrow;
		float minWidth, maxWidth;
		float effectiveMin, effectiveMax;
		float computedWidth;

		public ColumnInfo() {
			widthSpec = Length.auto();
			effectiveWidth = Length.auto();
			canGrow = true;
		}
	}

	public TableColumnLayout2(TableBox t) {
		super(t);
		// Field initializers run before the constructor body, so this false is the starting value,
		// not the true above.
		hasPercentColumn = false;
	}

	/**
	 * One entry per table column, indexed by column number; null until calculateColumnWidths
	 * creates it and again after reset().
	 */
	private ColumnInfo columns[];

	/**
	 * Cells spanning more than one column, rebuilt by each calculateColumnWidths, filled through
	 * addSpanningCell and sorted by span before computeSpanningWidth reads them.
	 */
	private Vector<TableCell> multiColumnCells;

	/**
	 * Set once any single-span cell has a percent width; step 6 of layoutColumns runs only when it
	 * is set.
	 */
	private boolean hasPercentColumn = true;

	/**
	 * Scans this column's slot in every row of every section, ignoring continuation slots and
	 * empty ones. Each owning cell raises maxWidth to at least 1 and minWidth to 1 or 0, but only
	 * single-span cells add their content min and max widths and their width rule. A percent beats
	 * any fixed width, a larger percent beats a smaller one, a larger fixed width wins, and an
	 * equal fixed width replaces the rule only when the current cell is the one that last raised
	 * maxWidth.
	 */
	public void computeColumnWidths(int column, float availableWidth) throws ForcedTerminationException {
		ColumnInfo ci = columns[column];
		TableCell mostExpandedCell = null;

		for (TableSection section : table.getSections()) {
			int row_count = section.getRowCount();
			for (int row = 0; row < row_count; row++) {
				TableSection.Slot occupied = section.getSlot(row, column);
				TableCell tc = occupied.getOwner();
				if (occupied.spanned || tc == null) {
					continue; // skip this occupied
				}
				// An empty cell, one with no background, border, children or text, outside the
				// first column may shrink to 0 and leaves canGrow as it is; any other cell keeps a
				// 1-unit minimum and stops the column from growing.
				boolean keepsMinWidth = !(column != 0 && !tc.hasBackground() && !tc
					.hasBorder() && !tc.hasChildren() && !tc.hasText());
				if( keepsMinWidth )
					ci.canGrow = false;
				ci.minWidth = Math.max(ci.minWidth, keepsMinWidth ? 1 : 0);
				ci.maxWidth = Math.max(ci.maxWidth, 1);
				Length colWidth = tc.getWidthSpec(availableWidth);
				boolean applySize = tc.getColSpan() == 1;
				if (!applySize)
					continue;
				ci.minWidth = Math.max(tc.getMinWidth(availableWidth), ci.minWidth);
				float preferredWidth = tc.getMaxWidth(availableWidth);
				if (preferredWidth > ci.maxWidth) {
					ci.maxWidth = preferredWidth;
					mostExpandedCell = tc;
				}
				// Rules that resolve above 32760 are replaced by a fixed 32760.
				float maxFixed = 32760.0f;
				if( colWidth.resolve( availableWidth, tc.referenceSize ) > maxFixed) {
					colWidth = Length.create(Length.Type.Fixed, maxFixed);
				}
				if( colWidth.isInvalid() ) {
					// Wrong value
					colWidth = Length.create(Length.Type.Fixed, 0f);
				}
				// An invalid rule, now a fixed 0, fails isPositive below and leaves widthSpec
				// unchanged.
				switch (colWidth.getType()) {
				case Fixed:
					// Once the column has a percent rule, fixed widths from later cells are
					// ignored.
					if (colWidth.isPositive() && !ci.widthSpec.isPercent()) {
						float w = tc.resolveWidth(colWidth, availableWidth);
						// Among equal fixed widths, prefer the cell that set the column's maximum width.
						if (!ci.widthSpec.isFixed()) {
							ci.widthSpec = Length.create(Length.Type.Fixed, w);
						} else if (w > ci.widthSpec.resolve(availableWidth, tc.referenceSize)
							|| ci.widthSpec.resolve(availableWidth, tc.referenceSize) == w && mostExpandedCell == tc) {
							ci.widthSpec = Length.create(Length.Type.Fixed, w);
						}
					}
					break;
				case Percent:
					hasPercentColumn = true;
					if (colWidth.isPositive()) {
						if (!ci.widthSpec.isPercent() || colWidth.getPercent() > ci.widthSpec.getPercent()) {
							ci.widthSpec = colWidth;
						}
					}
					break;
				case Relative:
					// Both sides resolve with this cell's reference size, so a rule set by another
					// cell is measured against it too.
					if (colWidth.resolve(availableWidth, tc.referenceSize) > ci.widthSpec.resolve(availableWidth, tc.referenceSize)) {
						ci.widthSpec = colWidth;
					}
					break;
				}
			}
		}
		// Adjust if needed.
		ci.maxWidth = Math.max(ci.maxWidth, ci.minWidth);
	}

	// Collects spanning cells and spreads their percent width over auto columns.
	public void computePercentColumns(int column, float tableWidth) throws ForcedTerminationException {
		ColumnInfo ci = columns[column];
		for (TableSection section : table.getSections()) {
			int row_count = section.getRowCount();
			for (int row = 0; row < row_count; row++) {
				TableSection.Slot occupied = section.getSlot(row, column);
				TableCell tc = occupied.getOwner();
				if (occupied.spanned || tc == null) {
					continue; // skip this occupied
				}
				Length colWidth = tc.getWidthSpec(tableWidth);
				boolean applySize = tc.getColSpan() == 1;
				if (applySize)
					continue;

				// A cell that also occupies the column to the left was handled there, so each
				// spanning cell is processed only from its first column.
				if (column != 0 && section.getCellAt(row, column - 1) == tc)
					continue;

				// Every spanning cell is registered, even when its width is not spread below.
				addSpanningCell(tc);
				// Spreading happens only for a percent cell whose width resolves larger than the
				// rule of its first column.
				if (colWidth.resolve(tableWidth, tc.referenceSize) <= ci.widthSpec.resolve(tableWidth, tc.referenceSize)
					|| !colWidth.isPercent())
					continue;

				// sum totals the minWidth of the spanned auto columns and serves as the weight
				// total of the split below; columns that already have a rule keep it.
				float sum = 0;
				int autoColumns = 0;
				for (int i = 0; i < tc.getColSpan(); i++) {
					if (columns[column + i].widthSpec == null || columns[column + i].widthSpec.isAuto()) {
						sum += columns[column + i].minWidth;
						autoColumns++;
					}
				}
				for (int i = 0; i < tc.getColSpan(); i++) {
					if (columns[column + i].widthSpec == null || columns[column + i].widthSpec.isAuto()) {
						// Each auto column's share of the percent follows its minWidth, or is equal when
						// all of them are 0. Example: minWidths 50 and 150 under 40% give 10% and 30%.
						columns[column + i].widthSpec = Length.create(Length.Type.Percent, (sum > 0 ? columns[column + i].minWidth / sum
							: 1f / autoColumns) * colWidth.getValue());
					}
				}
			}
		}
		// Adjust if needed.
		ci.maxWidth = Math.max(ci.maxWidth, ci.minWidth);
	}

	/**
	 * Marks the cached min, max, layout and plain widths of each single-span cell in this column
	 * with the sentinel -32768 so the cell computes them again; spanning cells and continuation
	 * slots are left alone.
	 */
	public void resetCellSizes(int column) {
		for (TableSection section : table.getSections()) {
			int row_count = section.getRowCount();
			for (int row = 0; row < row_count; row++) {
				TableSection.Slot occupied = section.getSlot(row, column);
				TableCell tc = occupied.getOwner();
				if (occupied.spanned || tc == null || tc.getColSpan() != 1)
					continue;

				tc.minWidthCache = tc.maxWidthCache = -32768.0f;
				tc.layoutWidthCache = -32768;
				tc.widthCache = -32768.0f;
			}
		}
	}

	// Collects column and cell width requirements; skipped while a layout width is already known.
	@Override
	public void calculateColumnWidths(float availableWidth) throws ForcedTerminationException {
		// lastWidth is set by computeSpanningWidth and computeLayoutSize and made negative by
		// reset(), so after a first layout nothing is collected again until reset() runs.
		if (lastWidth > 0.0f && columns != null)
			return;
		hasPercentColumn = false;
		final int cols = table.getColumnCount();
		// When columns survive from an earlier call, their ColumnInfo values stay, and the max
		// operations below can only raise them.
		if (columns == null) {
			columns = new ColumnInfo[cols];
			for (int column = 0; column < cols; column++)
				columns[column] = new ColumnInfo();
		}
		multiColumnCells = new Vector<>();
		for (int column = 0; column < cols; column++) {
			TableColumn col = table.getColumn(column);
			Length colWidth = col.getColumnWidth();
			float fixedWidth = 0;
			float resolved;
			// Only a fixed rule that resolves above 0 raises maxWidth later; resolved is assigned
			// inside the condition.
			if (colWidth.isFixed() && (resolved = colWidth.resolve(availableWidth, table.referenceSize)) > 0)
				fixedWidth = resolved;
			// Zero-width fixed or undefined rules count as auto, so they leave the default auto
			// widthSpec in place.
			if (colWidth.isAuto() || (colWidth.isFixed() || colWidth.isUndefined()) && colWidth.isZero())
				colWidth = Length.auto();
			// A declaration covering several columns sets nothing; a single-column one sets the
			// rule, and a fixed one lifts maxWidth, e.g. a fixed 120 column with maxWidth 0 starts
			// at 120.
			if (!colWidth.isAuto() && col.getSpan() == 1) {
				columns[column].widthSpec = colWidth;
				if (colWidth.isFixed() && columns[column].maxWidth < fixedWidth)
					columns[column].maxWidth = fixedWidth;
			}
		}
		// All columns finish the single-span pass before any percent pass, since spreading a
		// spanning cell reads the rules and minWidth of later columns.
		for (int column = 0; column < cols; column++) {
			computeColumnWidths(column, availableWidth);
		}
		for (int column = 0; column < cols; column++) {
			computePercentColumns(column, availableWidth);
		}
		// Spanning cells are processed in increasing span order.
		Collections.sort(multiColumnCells, new Comparator<TableCell>() {
			@Override
			public int compare(TableCell tc1, TableCell tc2) {
				// Ascending span, so narrower spanning cells adjust the effective values before
				// wider ones build on them.
				return tc1.getColSpan() - tc2.getColSpan();
			}
		});
	}

	/**
	 * Returns the cached result while the table's available width equals lastWidth. Otherwise it
	 * rebuilds the effective values from the single-span ones and adjusts them for each spanning
	 * cell. It returns the largest table width a percent spanning cell needs to show its maximum
	 * width at its percentage, capped at 1000000.
	 */
	public float computeSpanningWidth() throws ForcedTerminationException {
		float availableWidth = table.getAvailableWidth();
		if (lastWidth == availableWidth)
			return cachedMinWidth;
		float minTableWidth = 0;

		// 0. Initialization.
		final int cols = columns.length;
		float borderSpacing = table.getBorderSpacing();

		// Start from the values computed for single-column cells.
		for (int i = 0; i < cols; i++) {
			// Shares the Length object; later steps assign new Lengths to effectiveWidth rather
			// than changing this one.
			columns[i].effectiveWidth = columns[i].widthSpec;
			columns[i].effectiveMin = columns[i].minWidth;
			columns[i].effectiveMax = columns[i].maxWidth;
		}

		// 1. Adjust width, if cell spans several columns, so that all
		// spanning columns fit in. multiColumnCells contains cells with
		// span over 1, sorted by span.
		for (int k = 0; k < multiColumnCells.size(); k++) {
			TableCell tc = multiColumnCells.get(k);
			// A null entry ends the pass for all later cells.
			if (tc == null)
				break;
			int span = tc.getColSpan();
			Length colWidth = tc.getWidthSpec(availableWidth);
			// A zero width that is not relative counts as auto.
			if (!colWidth.isRelative() && colWidth.isZero()) {
				colWidth = Length.auto();
			}
			int i = tc.getColumnIndex();
			final int firstCol = i;
			float insetsWidth = tc.getInsetsWidth(availableWidth);
			// The one border spacing added here and the one removed for each spanned column leave
			// the cell the gaps between its columns: content min 100, insets 10, spacing 2 and
			// span 3 need 112 - 6 = 106 from the columns.
			float minCellWidth = tc.getContentMinWidth(availableWidth) + insetsWidth + borderSpacing;
			float maxCellWidth = tc.getContentMaxWidth(availableWidth) + insetsWidth + borderSpacing;

			float sumPercents = 0;
			float minSum = 0, maxSum = 0;
			boolean effWidthEmpty = true;
			boolean byFixedWidth = true;
			boolean hasAutoWidth = false;
			boolean canGrowSum = true;
			float fixedWidthSum = 0;
			// Positive fixed widths add to fixedWidthSum and percent rules add to sumPercents. A
			// zero fixed width falls through to the auto handling, where the effective rule
			// becomes auto unless an earlier spanning cell made it a percent. byFixedWidth stays
			// true only when every column has a positive fixed width, and effWidthEmpty only when
			// every column carries a percent rule or effective percent.
			while (i < cols && span > 0) {
				ColumnInfo ci = columns[i];
				switch (ci.widthSpec.getType()) {
				case Percent:
					sumPercents += ci.widthSpec.getPercent();
					byFixedWidth = false;
					break;
				case Fixed:
					// Process length fixed values and leave percent and
					// zero fixed aside.
					float f = ci.widthSpec.resolve(1, table.getBaseSize());
					if (f > 0) {
						fixedWidthSum += f;
						effWidthEmpty = false;
						break;
					} // else pass to default option
				case Auto:
					hasAutoWidth = true;
				default:
					if (!ci.effectiveWidth.isPercent()) {
						ci.effectiveWidth = Length.auto();
						effWidthEmpty = false;
					} else {
						sumPercents += ci.effectiveWidth.getPercent();
					}
					byFixedWidth = false;
				}
				if (!ci.canGrow)
					canGrowSum = false;

				span--;
				minSum += ci.effectiveMin;
				maxSum += ci.effectiveMax;
				i++;
				minCellWidth -= borderSpacing;
				maxCellWidth -= borderSpacing;
			}
			final int lastCol = i;
			tc.getColSpan();
			// A percent width of the spanning cell is spread over its non-percent columns.
			if (colWidth.isPercent()) {
				// The cell's percent is dropped when its columns already claim more, or when all
				// of them are percent columns.
				if (sumPercents > colWidth.getPercent() || effWidthEmpty) {
					colWidth = Length.auto();
				} else {
					// A cell with maximum width 200 at 25% needs a table of 800.
					minTableWidth = Math.max(minTableWidth, Math.max(maxSum, maxCellWidth) * 100.0f / colWidth.getPercent());
					float rest = colWidth.getPercent() - sumPercents;
					float divisorSum = 0.0f;
					for (int c = firstCol; c < lastCol; c++) {
						if (!columns[c].effectiveWidth.isPercent()) // divide only on non-percent columns
							divisorSum += columns[c].effectiveMax;
					}
					for (int c = firstCol; c < lastCol; c++) {
						if (!columns[c].effectiveWidth.isPercent()
							&& divisorSum > 0 // avoid 0/0 when some columns have 0 width
						) {
							// Shares the leftover percent by effectiveMax, shrinking divisorSum
							// and rest as it goes so the last column takes what remains: rest 30
							// over maxima 100 and 200 gives 10% and 20%.
							float w = rest * columns[c].effectiveMax / divisorSum;
							divisorSum -= columns[c].effectiveMax;
							rest -= w;
							if (w > 0)
								columns[c].effectiveWidth = Length.create(Length.Type.Percent, w);
							else
								columns[c].effectiveWidth = Length.auto();
						}
					}
				}
			}

			// Only when the cell needs a larger minimum than its columns give together.
			if (minCellWidth > minSum && maxCellWidth > 0) {
				// a.1. There are only fixed -> divide proportionally
				// on fixed size.
				if (byFixedWidth) {
					// Proportional to the fixed widths and never below a column's effectiveMin: a
					// 600 minimum over fixed 100 and 200 gives 200 and 400.
					for (int c = firstCol; fixedWidthSum > 0 && c < lastCol; c++) {
						float w = columns[c].widthSpec.resolve(availableWidth, tc.referenceSize);
						float ww = Math.max(columns[c].effectiveMin, minCellWidth * w / fixedWidthSum);
						fixedWidthSum -= w;
						minCellWidth -= ww;
						columns[c].effectiveMin = ww;
					}
				}
				// a.2. Only by percent width - just divide proportional on %% (as long as, all will fit in)
				else if (effWidthEmpty) {
					float sumWeights = 0f;
					float sumAvail = 0f;
					for (int c = firstCol; c < lastCol; c++) {
						// only percent columns have divisors
						assert columns[c].widthSpec.isPercent() || columns[c].effectiveWidth.isPercent();
						float divisor = columns[c].widthSpec.isPercent()? columns[c].widthSpec.getPercent()
								: columns[c].effectiveWidth.getPercent();
						// Each column takes its percent's part of the minimum and maximum:
						// percents 20 and 60 with minimum 200 give 50 and 150. effectiveMax is
						// replaced, not raised.
						float divisorToMin = divisor * minCellWidth / sumPercents;
						float divisorToMax = divisor * maxCellWidth / sumPercents;
						columns[c].effectiveMin = Math.max(columns[c].effectiveMin, divisorToMin);
						columns[c].effectiveMax = divisorToMax;
						sumWeights += divisorToMin;
						sumAvail += divisorToMax;
					}
					minCellWidth -= sumWeights;
					maxCellWidth -= sumAvail;
				}
				// b. Mixed
				else {
					// First, when auto columns are present and the fixed widths fit inside the
					// minimum, fixed columns take their fixed width and leave the available sums.
					float availSum = maxSum;
					float availMin = minSum;
					for (int c = firstCol; availSum >= 0 && c < lastCol; c++) {
						if (columns[c].widthSpec.isFixed()) {
							if (hasAutoWidth && fixedWidthSum <= minCellWidth) {
								float w = columns[c].widthSpec.resolve(1, table.getBaseSize());
								float ww = Math.max(columns[c].effectiveMin, w);
								fixedWidthSum -= w;
								availMin -= columns[c].effectiveMin;
								availSum -= columns[c].effectiveMax;
								minCellWidth -= ww;
								columns[c].effectiveMin = ww;
							}
						}
					}
					// Then the other columns share what is still missing by effectiveMax, each at
					// least its effectiveMin and at most its effectiveMin plus the shortfall,
					// until the columns left cover the minimum. A minimum of 300 over effectiveMin
					// 50 and 50 and effectiveMax 100 and 300 gives 75 and 225.
					for (int c = firstCol; availSum >= 0 && c < lastCol && availMin < minCellWidth; c++) {
						if (!columns[c].widthSpec.isFixed() || !hasAutoWidth || !(fixedWidthSum <= minCellWidth)) {
							float ww = availSum > 0 ? minCellWidth * columns[c].effectiveMax / availSum : minCellWidth;
							ww = Math.max(columns[c].effectiveMin, ww);
							ww = availMin < minCellWidth ? Math.min(columns[c].effectiveMin + (minCellWidth - availMin), ww) : ww;
							availSum -= columns[c].effectiveMax;
							availMin -= columns[c].effectiveMin;
							minCellWidth -= ww;
							columns[c].effectiveMin = ww;
						}
					}
				}
			}

			if (!colWidth.isPercent()) {
				// Widens effective maxima by their share of the cell's maximum, never below the
				// current value: maximum 300 over 50 and 100 gives 100 and 200.
				if (maxCellWidth > maxSum) {
					for (int c = firstCol; maxSum >= 0 && c < lastCol; c++) {
						float w = maxSum > 0 ? maxCellWidth * columns[c].effectiveMax / maxSum : maxCellWidth;
						w = Math.max(columns[c].effectiveMax, w);
						maxSum -= columns[c].effectiveMax;
						maxCellWidth -= w;
						columns[c].effectiveMax = w;
					}
				}
			} else {
				// For a percent cell only the single-span bounds are kept consistent, with max at
				// least min.
				for (int c = firstCol; c < lastCol; c++) {
					columns[c].maxWidth = Math.max(columns[c].maxWidth, columns[c].minWidth);
				}
			}
			// When all spanned columns could still grow, all of them are marked as not growable.
			if (canGrowSum) {
				for (int c = firstCol; c < lastCol; c++)
					columns[c].canGrow = false;
			}
		}

		// Stores the width that the cache check at the top compares with.
		lastWidth = availableWidth;
		cachedMinWidth = Math.min(minTableWidth, 1000000);
		return cachedMinWidth;
	}

	/**
	 * Called from computePercentColumns; multiColumnCells must already exist, which
	 * calculateColumnWidths ensures.
	 */
	public void addSpanningCell(TableCell tc) {
		if (tc == null || tc.getColSpan() == 1)
			return;
		multiColumnCells.add(tc);
	}

	@Override
	public void reset() {
		// Dropping columns and making lastWidth negative makes the cache checks in
		// calculateColumnWidths and computeSpanningWidth fail, so the next pass collects
		// everything again.
		columns = null;
		lastWidth = -32768.0f;
		final int cols = table.getColumnCount();
		for (int column = 0; column < cols; column++) {
			resetCellSizes(column);
		}
	}

	@Override
	public com.melvatro.html.doc.render.to.LayoutStatus layoutColumns(LayoutContext.Mode mode, RenderTarget target)
		throws ForcedTerminationException {
		float availableWidth = table.getAvailableWidth();
		// width_rest_by_fixed is the width not yet handed out; it starts at the available width
		// and drops by each column's effective minimum below.
		float width_rest_by_fixed = availableWidth;
		// 0 - initialize.
		final int cols = table.getColumnCount();

		// 1 - prepare data structures, compute tables and cells widths. Adjust.
		computeSpanningWidth();

		// 2 - calculate the width of the table, rows, cells.
		// Try to divide the width into columns based on the width of entities and special requests.
		boolean hasPercent = false;
		// Counters by effective rule: fixed columns and their maxima, the percent total, the
		// resolved total of relative columns, growable auto columns, and non-growable auto columns
		// with their maxima and minima.
		float autoWidthLengthSum = 0;
		int autoWidthColAmount = 0;
		int fixedWidthColAmount = 0;
		int fullWidthColAmount = 0;
		float fixedWidthByMinSum = 0;
		float sumOnAutoWidthCells = 0;
		float currentPercentSum = 0;
		float lengthOnAutoWidthCells = 0;

		// Every column starts at its effective minimum, and the counters collected here drive the
		// passes below.
		for (int column = 0; column < cols; column++) {
			float minColWidth = columns[column].effectiveMin;
			columns[column].computedWidth = minColWidth;
			width_rest_by_fixed -= minColWidth;
			ColumnInfo ci = columns[column];
			Length l = ci.effectiveWidth;
			switch (l.getType()) {
			case Fixed:
				fixedWidthColAmount++;
				fixedWidthByMinSum += ci.effectiveMax;
				break;
			case Percent:
				hasPercent = true;
				currentPercentSum += l.getPercent();
				break;
			case Relative:
				autoWidthLengthSum += l.resolve(availableWidth, table.referenceSize);
				break;
			case Auto:
			case Undefined:
				if (columns[column].canGrow)
					autoWidthColAmount++;
				else {
					fullWidthColAmount++;
					sumOnAutoWidthCells += columns[column].effectiveMax;
					lengthOnAutoWidthCells += minColWidth;
				}
				break;
			default:
				break;
			}
		}

		// 2.6. Normalize percent.
		if (width_rest_by_fixed > 0 && hasPercent) {

			// Each percent column takes its percent of the available width, capped at that width
			// and never below its minimum, with the difference booked against the rest.
			for (int column = 0; column < cols; column++) {
				Length l = columns[column].effectiveWidth;
				if (l.isPercent()) {
					float ww = l.resolve(availableWidth, table.referenceSize);
					ww = Math.min(ww, availableWidth);
					ww = Math.max(columns[column].effectiveMin, ww);
					width_rest_by_fixed += columns[column].computedWidth - ww;
					columns[column].computedWidth = ww;
				}
			}

			if (currentPercentSum > 100.0f) {
				// Percents above 100 are taken back from the right: available 500 with two 60%
				// columns is 100 too wide, so the rightmost drops from 300 to 200.
				float tooWidth = availableWidth * (currentPercentSum - 100.0f) / 100.0f;
				for (int column = cols; column-- != 0;) {
					if (columns[column].effectiveWidth.isPercent()) {
						float w = columns[column].computedWidth;
						float ww = Math.min(w, tooWidth);
						tooWidth -= ww;
						ww = Math.max(columns[column].effectiveMin, w - ww);
						width_rest_by_fixed += w - ww;
						columns[column].computedWidth = ww;
					}
				}
			}
		}

		// 2.7 - Fixed columns get at least their specified width.
		if (width_rest_by_fixed > 0) {
			for (int column = 0; column < cols; column++) {
				Length l = columns[column].effectiveWidth;
				// Fixed widths resolve against the base size, as in computeSpanningWidth; a column
				// already wider is not reduced.
				if (l.isFixed() && l.resolve(1, table.getBaseSize()) > columns[column].computedWidth) {
					width_rest_by_fixed += columns[column].computedWidth - l.resolve(1, table.getBaseSize());
					columns[column].computedWidth = l.resolve(1, table.getBaseSize());
				}
			}
		}

		// 3. Relative columns get their resolved width.
		if (width_rest_by_fixed > 0) {
			for (int column = 0; column < cols; column++) {
				Length l = columns[column].effectiveWidth;
				float newWidth = l.resolve(availableWidth, table.referenceSize);
				// Relative columns are set to their resolved width, which may also lower them, and
				// only when the relative total is not near zero.
				if (l.isRelative() && !Length.nearlyZero(newWidth) && !Length.nearlyZero(autoWidthLengthSum)) {
					float ww = newWidth;
					width_rest_by_fixed += columns[column].computedWidth - ww;
					columns[column].computedWidth = ww;
				}
			}
		}

		// 4. Auto columns that cannot grow share the rest by their maximum width.
		if (width_rest_by_fixed > 0 && fullWidthColAmount != 0) {

			// The minimums of these columns go back into the pool, which is then split by
			// effectiveMax, each column keeping at least its current width: rest 100 over minimums
			// 40 and 60 and maxima 100 and 300 gives 50 and 150.
			width_rest_by_fixed += lengthOnAutoWidthCells;
			for (int column = 0; column < cols; column++) {
				if (columns[column].effectiveWidth.isAuto() && !columns[column].canGrow && 
					sumOnAutoWidthCells > 0) {
					if (!Length.nearlyZero(sumOnAutoWidthCells)) {
						float newWidth = Math.max(columns[column].computedWidth,
							width_rest_by_fixed * columns[column].effectiveMax / sumOnAutoWidthCells);
						width_rest_by_fixed -= newWidth;
						sumOnAutoWidthCells -= columns[column].effectiveMax;
						columns[column].computedWidth = newWidth;
					}
				}
			}
		}

		// 5. Fixed columns share the rest by their maximum width.
		if (width_rest_by_fixed > 0 && fixedWidthColAmount != 0) {
			for (int column = 0; column < cols; column++) {
				Length l = columns[column].effectiveWidth;
				if (l.isFixed() && !Length.nearlyZero(width_rest_by_fixed) && 
					!Length.nearlyZero(fixedWidthByMinSum)) {
					// Try max value
					float ww = width_rest_by_fixed * columns[column].effectiveMax / fixedWidthByMinSum;
					// Shrinking both the rest and the weight total hands the last fixed column
					// whatever remains, e.g. rest 90 over maxima 100 and 200 adds 30 and 60.
					width_rest_by_fixed -= ww;
					fixedWidthByMinSum -= columns[column].effectiveMax;
					columns[column].computedWidth += ww;
				}
			}
		}

		// 6. Percent columns share the rest by their percentage.
		if (width_rest_by_fixed > 0 && hasPercentColumn && currentPercentSum < 100.0f) {
			for (int column = 0; column < cols; column++) {
				Length l = columns[column].effectiveWidth;
				if (l.isPercent() && !Length.nearlyZero(width_rest_by_fixed) && 
					!Length.nearlyZero(currentPercentSum)) {
					// Added on top of the current width in proportion to the percent: rest 80 over
					// 10% and 30% adds 20 and 60.
					float newWidth = width_rest_by_fixed * l.getPercent() / currentPercentSum;
					width_rest_by_fixed -= newWidth;
					currentPercentSum -= l.getPercent();
					columns[column].computedWidth += newWidth;
					// Forces break condition.
					if (width_rest_by_fixed == 0 || currentPercentSum == 0)
						break;
				}
			}
		}

		// 7. The rest is split evenly among columns other than growable auto ones.
		if (width_rest_by_fixed > 0 && cols > autoWidthColAmount) {
			// The rest goes out right to left in equal parts: rest 90 over three eligible columns
			// gives 30 each.
			int autoWidthColAmountRest = cols - autoWidthColAmount;
			for (int column = cols; column-- != 0 && autoWidthColAmountRest != 0;) {
				if (columns[column].effectiveWidth.isAuto() && columns[column].canGrow)
					continue;

				float ww = width_rest_by_fixed / autoWidthColAmountRest;
				width_rest_by_fixed -= ww;
				autoWidthColAmountRest--;
				columns[column].computedWidth += ww;
			}
		}

		// Too wide: shrink columns towards their minimum widths.
		if (width_rest_by_fixed < 0.0f) {

			// Each group gives back width in proportion to how far its columns sit above their
			// effective minimum, right to left, stopping once the deficit is covered: a deficit of
			// 30, with the rightmost auto column 40 above its minimum and the next 20 above, takes
			// 20 and 10.
			if (width_rest_by_fixed < 0.0) {
				// Auto columns first.
				float lengthOver = 0;
				for (int column = cols; column-- != 0;) {
					if (columns[column].effectiveWidth.isAuto()) {
						lengthOver += columns[column].computedWidth - columns[column].effectiveMin;
					}
				}
				for (int column = cols; lengthOver > 0 && column-- != 0;) {
					if (columns[column].effectiveWidth.isAuto()) {
						float over = columns[column].computedWidth - columns[column].effectiveMin;
						float ww = width_rest_by_fixed * over / lengthOver;
						columns[column].computedWidth += ww;
						width_rest_by_fixed -= ww;
						lengthOver -= over;
						if (width_rest_by_fixed >= 0)
							break;
					}
				}
			}

			// Then relative columns.
			if (width_rest_by_fixed < 0.0) {
				float lengthOver = 0;
				for (int column = cols; column-- != 0;) {
					if (columns[column].effectiveWidth.isRelative()) {
						lengthOver += columns[column].computedWidth - columns[column].effectiveMin;
					}
				}
				for (int column = cols; lengthOver > 0 && column-- != 0;) {
					if (columns[column].effectiveWidth.isRelative()) {
						float over = columns[column].computedWidth - columns[column].effectiveMin;
						float ww = width_rest_by_fixed * over / lengthOver;
						columns[column].computedWidth += ww;
						width_rest_by_fixed -= ww;
						lengthOver -= over;
						if (width_rest_by_fixed >= 0)
							break;
					}
				}
			}
			// Then fixed columns.
			if (width_rest_by_fixed < 0.0) {
				float lengthOver = 0;
				for (int column = cols; column-- != 0;) {
					if (columns[column].effectiveWidth.isFixed()) {
						lengthOver += columns[column].computedWidth - columns[column].effectiveMin;
					}
				}
				for (int column = cols; lengthOver > 0 && column-- != 0;) {
					if (columns[column].effectiveWidth.isFixed()) {
						float over = columns[column].computedWidth - columns[column].effectiveMin;
						float ww = width_rest_by_fixed * over / lengthOver;
						columns[column].computedWidth += ww;
						width_rest_by_fixed -= ww;
						lengthOver -= over;
						if (width_rest_by_fixed >= 0)
							break;
					}
				}
			}
			// Deficits no larger than 0.00001 leave percent columns untouched.
			if (width_rest_by_fixed < -0.00001) {
				// Finally percent columns.
				float lengthOver = 0;
				for (int column = cols; column-- != 0;) {
					if (columns[column].effectiveWidth.isPercent()) {
						lengthOver += columns[column].computedWidth - columns[column].effectiveMin;
					}
				}
				for (int column = cols; lengthOver > 0 && column-- != 0;) {
					if (columns[column].effectiveWidth.isPercent()) {
						float over = columns[column].computedWidth - columns[column].effectiveMin;
						float ww = width_rest_by_fixed * over / lengthOver;
						columns[column].computedWidth += ww;
						width_rest_by_fixed -= ww;
						lengthOver -= over;
						if (width_rest_by_fixed >= 0)
							break;
					}
				}

			}
		}
		float borderSpacing = table.getBorderSpacing();
		float xPos = 0;
		// Each column starts after the widths and border spacings before it, and entry cols marks
		// the right edge without a trailing spacing: widths 100 and 50 with spacing 2 give 0, 102
		// and 152.
		for (int column = 0; column < cols; column++) {
			table.setColumnPosition(column, xPos);
			xPos += (columns[column].computedWidth + borderSpacing);
		}
		table.setColumnPosition(cols, xPos - borderSpacing);
		return com.melvatro.html.doc.render.to.LayoutStatus.DONE;
	}

	private float percentWidth;

	@Override
	public Dimension computeLayoutSize(float availableWidth) throws ForcedTerminationException {
		// Collects column data for the width inside the table's horizontal insets, then adds the
		// spanning adjustments; the value from computeSpanningWidth serves only as a lower bound
		// for the maximum width.
		calculateColumnWidths(availableWidth - table.getHorizontalInsets());
		float maxTableWidth = computeSpanningWidth();
		// lastWidth now holds the outer width, so while it is positive calculateColumnWidths skips
		// collection on later calls until reset().
		lastWidth = availableWidth;
		float minTableWidth = 0;
		float maxWidthSum = 0;
		float maxPercentSize = 0;
		float nonPercentSize = 0;
		boolean autoWidth = isAutoTableWidth(table);
		float aw_rest_per100 = 100;
		float aw_div = 0.0078125f; // lower bound for the divisor
		for (int i = 0; i < columns.length; i++) {
			minTableWidth += columns[i].effectiveMin;
			maxWidthSum += columns[i].effectiveMax;
			// For an auto-width table, each percent column asks for the table width at which its
			// maximum fills its percent, with percents capped by what is left of 100: a maximum of
			// 100 at 25% asks for 400.
			if (autoWidth) {
				if (columns[i].effectiveWidth.isPercent()) {
					float f = Math.min(columns[i].effectiveWidth.getPercent(), aw_rest_per100);
					maxPercentSize = Math.max(columns[i].effectiveMax * 100.0f / Math.max(f, aw_div), maxPercentSize);
					aw_rest_per100 -= f;
				} else {
					// The larger of the content width and the column's own width.
					nonPercentSize += Math.max(columns[i].effectiveMax, columns[i].effectiveWidth.resolve(availableWidth, 
						table.referenceSize));
				}
			}
		}
		if (autoWidth) {
			// Non-percent columns must fit in the percent left over: 300 of non-percent width with
			// 25% taken gives 300 * 100 / 75 = 400. Both demands are capped at 1000000.
			percentWidth = Math.min(nonPercentSize * 100.0f / Math.max(aw_rest_per100, aw_div), 1_000_000);
			percentWidth = Math.max(percentWidth, Math.min(maxPercentSize, 1_000_000));
			// Under auto, tables are usually expanded to size, that is constrained by cell content:
			if (percentWidth > maxWidthSum) {
				// The maximum width is raised to this only when every ancestor of the table is a
				// cell.
				if (allAncestorsAreCells(table))
					maxWidthSum = percentWidth;
			}
		}
		// The returned pair is the sum of effective minima and the larger of the maxima sum and
		// the spanning-cell demand.
		maxTableWidth = Math.max(maxWidthSum, maxTableWidth);
		return new Dimension(minTableWidth, maxTableWidth);
	}

	@Override
	public Dimension adjustMinSize(float minWidth, float width) {
		Length l = table.getStyleWidth();
		// A positive fixed style width sets both values to the larger of it and minWidth, so
		// minimum 150 with style 200 gives 200 and 200; any other style width passes both values
		// through.
		if (l.isFixed()) {
			if (l.isPositive()) {
				float newWidth = Math.max(minWidth, l.resolve(1.0f, table.getBaseSize()));
				minWidth = width = newWidth;
			}
		}
		return new Dimension(minWidth, width);
	}
}
