package com.calnelin.sp.ibsheet7.ibsheet.util;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <pre>
 * 002 공통 처리 클래스 : 001 의 Common 을 이어받고, 002 에서 다른 형태로 부르는 것만 더한다.
 * </pre>
 */
public class Common extends com.calnelin.ibsheet7.util.Common {

	public static final String TREE_CHAR = "…";
	public static final int MAX_ROW_LIMIT_XLS = 65535;
	public static final int MAX_ROW_LIMIT_XLSX = 1000000;
	public static final String DELIM_SHEET = "\u0003";
	public static final String DELIM_ROW = "\u0005";
	public static final String DELIM_CELL = "\u007f";

	/**
	 * 다운로드 시트 정보
	 */
	public class SheetInfo extends DownSheetInfo {
	}

	/**
	 * 업로드 정보
	 */
	public class MyData extends LoadSheetInfo {
		public byte[] dataBytes;
		public String requestParameters = "";
		public String ColList = "";
		public String OrgColList = "";
		public String[] saveNameOrg;
		public String[] saveName;
		public String[] colType;
		public String[] colFormat;
		public String[][] fileSaveName;
		public String[][] fileUserSaveName;
		public String[][] fileRecordType;
		public String[][] fileRecordFormat;
		public String[][] fileDatePattern;
		public boolean[] HeaderMatch;
		public boolean isFirst = true;
	}

	@Override
	public String getPropValue(String packet, String key) {
		throw new UnsupportedOperationException("TODO");
	}

	public String getData(HttpServletRequest request, String encoding) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public int mGetPos(int from, byte[] data, byte[] pattern) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setColInfo(String info, String[][] target, int maxCols) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setSheetInfo(SheetInfo sheetInfo, String head, int sheetIndex, HashMap<String, Integer> imageList, String treeChar, String webRoot, String defaultFontName, short defaultFontSize, String fontName, short fontSize) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void SetDefaultStyle(Workbook workbook, SheetInfo sheetInfo, SheetStyle sheetStyle, Boolean wordWrap) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setReportData(SheetInfo sheetInfo, int cellCnt, Workbook workbook, Sheet sheet, int rowNumber) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setCellValue(Workbook workbook, Sheet sheet, SheetInfo sheetInfo, SheetStyle sheetStyle, Cell cell, String rowType, String value, int rowNumber, int recordTypeIndex, int col) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setMergeCell(SheetInfo sheetInfo, Sheet sheet) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setReportLabelBorderSet(SheetInfo sheetInfo, Workbook workbook, Sheet sheet) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void getDirectDown2ExcelData(List rows, List<String> rowData, DownSheetInfo sheetInfo, int colLen) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public String mCellMap(MyData data, int row, int col, String doubleText, String longText, String dateText, boolean isDate, boolean isDirect) {
		throw new UnsupportedOperationException("TODO");
	}
}
