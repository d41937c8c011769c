package com.calnelin.ibsheet7.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * <pre>
 * 다운로드 / 업로드 공통 처리 클래스
 * </pre>
 */
public class Common {

	/* ===================================================================== */
	/* 내부 구조체                                                            */
	/* ===================================================================== */

	/**
	 * 다운로드 시트 정보
	 */
	public class DownSheetInfo {
		public String downloadFileName = "";
		public String ExcelFormat = "xlsx";
		public String downloadTokenValue = "";
		public String sheetName = "";
		public int sheetNo = 0;
		public String titleText = "";
		public String titleAlign = "";
		public int titleRowCnt = 0;
		public int headerRows = 0;
		public boolean AppendPrevSheet = false;
		public String extendParam = "";
		public String workbookPassword = "";

		public String[] rowHeight = new String[0];
		public String[] colWidth = new String[0];
		public String[][] colType;
		public String[][] colFormat;
		public String[][] colOrgFormat;
		public String[][] colAlign;
		public String[][] colSaveName;
		public String[][] colDatePattern;
		public SimpleDateFormat[][] colDateFormat;
		public int[][] cellType;
		public int[] cellMaxLen;
		public String[] cellMaxStr;

		public String userMerge = "";
		public String tempFile = "";
		public int startRow = 0;
		public int startCol = 0;

		public boolean comboValidation = false;
		public String downCombo = "";
		public String[][][] comboCode;
		public String[][][] comboText;
		public String[] sumRow = new String[0];
		public String[] subSumRow = new String[0];
		public String[] cumulateRow = new String[0];

		public int sheetDesign = 0;
		public String sheetFontName = "";
		public short sheetFontSize = 0;
		public short excelFontSize = 0;
		public boolean headerFontBold = false;

		public ReportData reportData = null;
	}

	/**
	 * 리포트 영역 정보 (패킷에 없으면 DownSheetInfo.reportData 는 null)
	 */
	public class ReportData {
		public String StartRow = "";
	}

	/**
	 * 시트 스타일
	 */
	public class SheetStyle {
		public CellStyle styleTitle;
		public CellStyle styleHead;
		public CellStyle[][] styleCol;
	}

	/**
	 * 업로드 시트 정보
	 */
	public class LoadSheetInfo {
		public String ColumnTag = "";
		public String filePath = "";
		public String Mode = "";
		public String SearchMode = "";
		public int MaxCols = 0;
		public int headerRows = 0;
		public int StartRow = 1;
		public int EndRow = 0;
		public int StartCol = 1;
		public String WorkSheetName = "";
		public int WorkSheetNo = 0;
		public int Merge = 0;
		public int UseDOM = 0;
		public int UseJsonAttribute = 0;
		public String SheetID = "";
		public String IBSheetID = "";
		public String Append = "";
		public String ServerFile = "";
		public String ExtendParam = "";
		public String StatusCol = "";
		public int StatusColIndex = -1;
		public String[] ColumnMapping = new String[0];
		public boolean isColumnMapping = false;
		public String[][] HeaderText;
		public String[][] SaveName;
		public String[][] UserSaveName;
		public String[][] RecordType;
		public String[][] RecordTypeKind;
		public String[][] RecordFormat;
		public String[][] DatePattern;
		public SimpleDateFormat[][] dateFormat;
		public int[] ColOrder;
		public boolean[] UsedCol;
		public int LoadRowCount = 0;
		public int bUnMatchColHidden = 0;
		public String Deli = "";
		public String Encoding = "";
	}

	/* ===================================================================== */
	/* 공통                                                                   */
	/* ===================================================================== */

	public void SetDebug(boolean mode) {
		throw new UnsupportedOperationException("TODO");
	}

	public String getData(HttpServletRequest request, String encoding, String key) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public String getPropValue(String packet, String key) {
		throw new UnsupportedOperationException("TODO");
	}

	public String replace(String src, String from, String to) {
		throw new UnsupportedOperationException("TODO");
	}

	public String getBrowser(HttpServletRequest request) {
		throw new UnsupportedOperationException("TODO");
	}

	public String getEncodedFilename(String filename, String browser) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void mDeleteFile(String path) {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getUniqueId() {
		throw new UnsupportedOperationException("TODO");
	}

	public static int getRandomValue(int bound) {
		throw new UnsupportedOperationException("TODO");
	}

	public int getPos(int from, byte[] data, byte[] pattern) {
		throw new UnsupportedOperationException("TODO");
	}

	public String[][] setColInfo(String info, int dataRowLen, int colLen) {
		throw new UnsupportedOperationException("TODO");
	}

	public String getDateString(Date date, String pattern) {
		throw new UnsupportedOperationException("TODO");
	}

	public String jsonReplace(String value) {
		throw new UnsupportedOperationException("TODO");
	}

	public String GetExcelParam(String columnTag, String key) {
		throw new UnsupportedOperationException("TODO");
	}

	public void SetPropValue(String params, HttpServletRequest request) {
		throw new UnsupportedOperationException("TODO");
	}

	/* ===================================================================== */
	/* 업로드                                                                 */
	/* ===================================================================== */

	public void setGlobalLoadSheetInfo(LoadSheetInfo info, String columnTag, String filePath) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setLoadSheetInfo(LoadSheetInfo info, String columnTag, String filePath) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void swap(LoadSheetInfo info, int col1, int col2) {
		throw new UnsupportedOperationException("TODO");
	}

	/* ===================================================================== */
	/* 다운로드                                                               */
	/* ===================================================================== */

	public void setGlobalDownSheetInfo(DownSheetInfo sheetInfo, String header) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setDownSheetInfo(DownSheetInfo sheetInfo, String header, int sheetIndex, HashMap<String, Integer> imageList, String treeChar, String webRoot, String defaultFontName, short defaultFontSize, String fontName, short fontSize, boolean allowRemoteImage, String webServerDomain, String tempRoot, String headerFontColor, String headerBackColor, boolean headerFontBold, int imageProcessType, String delimTitle) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setExcelDownLoadHeader(HttpServletRequest request, HttpServletResponse response, DownSheetInfo sheetInfo) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void getDirectDown2ExcelData(List rows, List<String> rowData, DownSheetInfo sheetInfo, int colLen) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void getDirectDown2ExcelCallback(List<Map<String, String>> page, List<String> rowData, DownSheetInfo sheetInfo, int colLen, int pageNum) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void SetDefaultCellStyle(Workbook workbook, DownSheetInfo sheetInfo, SheetStyle sheetStyle, Boolean wordWrap) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setCellValue(Workbook workbook, Sheet sheet, DownSheetInfo sheetInfo, SheetStyle sheetStyle, Cell cell, int j, String value, int rowNumber, int recordTypeIndex, int col) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setRowHeight(DownSheetInfo sheetInfo, Row row, int j, boolean isDirect, int rowHeightLen) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setMergeCell(DownSheetInfo sheetInfo, Sheet sheet, int mode, int rowOffset) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setCellWidth(DownSheetInfo sheetInfo, Workbook workbook, Sheet sheet, Row row, int rowNumber, SheetStyle sheetStyle) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setReportData(DownSheetInfo sheetInfo, Workbook workbook, Sheet sheet, int rowNumber) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setReportColumnRowSize(ReportData reportData, int cellCnt, Sheet sheet, int rowNumber) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setReportLabelBorderSet(DownSheetInfo sheetInfo, Workbook workbook, Sheet sheet, int cellCnt, int rowNumber) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setReportDataDataPattern(DownSheetInfo sheetInfo, Workbook workbook, Row row, String[] cells, int cellCnt) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void drawImage(Workbook workbook, Sheet sheet, DownSheetInfo sheetInfo, int row, int col, String image) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getPhoneNo(String value) {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getStr(String value, String format) {
		throw new UnsupportedOperationException("TODO");
	}

	public static void deleteSXSSFTempFiles(SXSSFWorkbook workbook) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
