package com.calnelin.ibsheet7.ibsheet.hwpml;

public class HmlTable {
	public int addHeaderRow(int height) { throw new UnsupportedOperationException("TODO"); }
	public int addDataRow(int height) { throw new UnsupportedOperationException("TODO"); }
	public void addCellsArray(int row, String[] cells) { throw new UnsupportedOperationException("TODO"); }
	public int getColSize() { throw new UnsupportedOperationException("TODO"); }
	public void setCellWidth(int col, int width) { throw new UnsupportedOperationException("TODO"); }
	public void setCellAlign(int col, String align) { throw new UnsupportedOperationException("TODO"); }
}
