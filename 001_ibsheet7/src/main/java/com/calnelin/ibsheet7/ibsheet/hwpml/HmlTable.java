package com.calnelin.ibsheet7.ibsheet.hwpml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * HML 표 한 개의 행(header / data), 셀 값, 열 너비와 정렬.
 * HMLHelper.addtable 이 HWPML TABLE 로 쓴다. 단위는 HWPUNIT(1/7200 inch).
 * </pre>
 */
public class HmlTable {
	/**
	 * Width in HWPUNIT for columns without setCellWidth: 3000 / 7200 inch ≈ 0.42 inch.
	 */
	static final int DEFAULT_WIDTH = 3000;

	/**
	 * The three row lists share one index and stay the same length because only addRow adds to
	 * them.
	 */
	List<String[]> cells_ = new ArrayList<String[]>();
	List<Integer> heights_ = new ArrayList<Integer>();
	List<Boolean> headers_ = new ArrayList<Boolean>();
	Map<Integer, Integer> widths_ = new HashMap<Integer, Integer>();
	/**
	 * A column with no entry gets a null alignment, which HMLHelper writes as left.
	 */
	Map<Integer, String> aligns_ = new HashMap<Integer, String>();

	public int addHeaderRow(int height) {
		return addRow(height, true);
	}

	public int addDataRow(int height) {
		return addRow(height, false);
	}

	private int addRow(int height, boolean header) {
		// A row has no cells until addCellsArray. Missing cells are written as "".
		cells_.add(new String[0]);
		heights_.add(height);
		headers_.add(header);
		return cells_.size() - 1;
	}

	public void addCellsArray(int row, String[] cells) {
		// row must be an index returned by addRow. A null array breaks getColSize.
		cells_.set(row, cells);
	}

	/**
	 * 가장 많은 셀을 가진 행의 셀 수
	 */
	public int getColSize() {
		// Returns 0 when there are no rows or every row is empty.
		int size = 0;
		for (String[] cells : cells_) {
			size = Math.max(size, cells.length);
		}
		return size;
	}

	public void setCellWidth(int col, int width) {
		widths_.put(col, width);
	}

	/**
	 * Left, Center, Right (대소문자 무관). 그 밖의 값은 Left.
	 */
	public void setCellAlign(int col, String align) {
		aligns_.put(col, align);
	}

	int getCellWidth(int col) {
		Integer width = widths_.get(col);
		return width == null ? DEFAULT_WIDTH : width;
	}
}
