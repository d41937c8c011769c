package com.calnelin.ibsheet7.util;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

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
		public String headerFontColor = "";
		public String headerBackColor = "";

		public ReportData reportData = null;

		public String[] colVisible = new String[0];	// ColVisibles, "0" 이면 숨김
		public String[][] headText;					// 헤더 행 글자 (setMergeCell 이 같은 글자를 병합)
		public Sheet topSheet = null;				// 첫 줄(제목/헤더)을 쓴 시트와 행
		public int topRow = 0;
		public boolean merged = false;
		public String treeChar = "";
		public String webRoot = "";
		public String webServerDomain = "";
		public boolean allowRemoteImage = false;
		public int imageProcessType = 0;
		public HashMap<String, Integer> imageList = new HashMap<String, Integer>();
	}

	/**
	 * 리포트 영역 정보 (패킷에 없으면 DownSheetInfo.reportData 는 null)
	 * 시트 위쪽에 라벨 셀을 쓰고, 그리드는 StartRow(1부터) 행부터 쓴다.
	 */
	public class ReportData {
		public String StartRow = "";
		public String[][] labels = new String[0][];	// [행][칼럼] 라벨 (ReportLabels)
		public Sheet sheet = null;					// 라벨을 쓴 시트
		public CellStyle labelStyle = null;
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
		IBLog.nLogLevel = mode ? 6 : 1;
	}

	/**
	 * request 의 key 파라미터 값 (없으면 "")
	 */
	public String getData(HttpServletRequest request, String encoding, String key) throws Exception {
		if (encoding != null && !"".equals(encoding)) {
			request.setCharacterEncoding(encoding);
		}
		String data = request.getParameter(key);
		return data == null ? "" : data;
	}

	/**
	 * 패킷에서 key 의 값 (없으면 "")
	 */
	public String getPropValue(String packet, String key) {
		return propValue(packet, key);
	}

	/**
	 * getPropValue 와 같지만 하위 클래스가 바꿀 수 없다. Common 안에서는 이것을 쓴다.
	 */
	private static String propValue(String packet, String key) {
		try {
			return IBPacketParser.getPropValue(packet, key);
		} catch (Exception e) {
			return "";
		}
	}

	public String replace(String src, String from, String to) {
		return src.replace(from, to);
	}

	/**
	 * 브라우저 구분
	 */
	public String getBrowser(HttpServletRequest request) {
		String header = request.getHeader("User-Agent");
		if (header == null) {
			header = "";
		}
		if (header.indexOf("MSIE") > -1) {
			return "MSIE";
		} else if (header.indexOf("Chrome") > -1) {
			return "Chrome";
		} else if (header.indexOf("Opera") > -1) {
			return "Opera";
		} else if (header.indexOf("Safari") > -1) {
			return "Safari";
		}
		return "Firefox";
	}

	/**
	 * 브라우저에 맞게 인코딩한 다운로드 파일명
	 */
	public String getEncodedFilename(String filename, String browser) throws Exception {
		if (browser.equals("MSIE")) {
			return URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20");
		} else if (browser.equals("Chrome")) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < filename.length(); i++) {
				char c = filename.charAt(i);
				if (c > '~') {
					sb.append(URLEncoder.encode("" + c, "UTF-8"));
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}
		return new String(filename.getBytes("UTF-8"), "8859_1");
	}

	public void mDeleteFile(String path) {
		if (path == null || "".equals(path)) {
			return;
		}
		new File(path).delete();
	}

	/**
	 * 임시파일명 등에 쓰는 유일한 값
	 */
	public static String getUniqueId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static int getRandomValue(int bound) {
		return random_.nextInt(bound);
	}

	private static final SecureRandom random_ = new SecureRandom();

	/**
	 * data 의 from 위치부터 pattern 을 찾아 그 바로 뒤 위치를 돌려준다. (없으면 -1)
	 */
	public int getPos(int from, byte[] data, byte[] pattern) {
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			int k = 0;
			while (k < pattern.length && data[i + k] == pattern[k]) {
				k++;
			}
			if (k == pattern.length) {
				return i + pattern.length;
			}
		}
		return -1;
	}

	/**
	 * "a|b|c^d|e|f" 형태의 칼럼 정보를 [행][칼럼] 배열로 만든다.
	 * 행 정보가 모자라면 마지막 행을, 칼럼 정보가 모자라면 "" 를 쓴다.
	 */
	public String[][] setColInfo(String info, int dataRowLen, int colLen) {
		String[] rows = (info == null ? "" : info).split("\\^", -1);
		String[][] ret = new String[dataRowLen][colLen];
		for (int r = 0; r < dataRowLen; r++) {
			String[] cols = rows[Math.min(r, rows.length - 1)].split("\\|", -1);
			for (int c = 0; c < colLen; c++) {
				ret[r][c] = c < cols.length ? cols[c] : "";
			}
		}
		return ret;
	}

	public String getDateString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 작은따옴표 스크립트 문자열 안의 JSON 문자열("...") 값으로 쓸 수 있게 바꾼다. (null 이면 "")
	 * 스크립트가 한 번, JSON 이 한 번 풀어내므로 \ " 줄바꿈은 두 번 이스케이프한다.
	 * &lt; 는 processData 처럼 &amp;lt; 로 바꾼다.
	 */
	public String jsonReplace(String value) {
		if (value == null) return "";
		return value.replace("\\", "\\\\\\\\").replace("\"", "\\\\\"").replace("'", "\\'")
				.replace("\r", "\\\\r").replace("\n", "\\\\n").replace("<", "&lt;");
	}

	/**
	 * ColumnTag 에서 key 의 값 (없으면 "")
	 */
	public String GetExcelParam(String columnTag, String key) {
		return propValue(columnTag, key);
	}

	/**
	 * "k=v&k2=v2" 의 각 값을 request 속성으로 넣는다.
	 */
	public void SetPropValue(String params, HttpServletRequest request) {
		if (params == null) return;
		for (String param : params.split("&")) {
			int pos = param.indexOf("=");
			if (pos > 0) request.setAttribute(param.substring(0, pos), param.substring(pos + 1));
		}
	}

	/* ===================================================================== */
	/* 업로드                                                                 */
	/* ===================================================================== */

	/**
	 * 업로드 시작 시(getLoadFrm) 첫 시트의 ColumnTag 에서 읽는 정보. 파일을 읽기 전에 getExtendParam 이 쓴다.
	 * IBSheetID 는 IBSheetID 키, 없으면 SheetID.
	 */
	public void setGlobalLoadSheetInfo(LoadSheetInfo info, String columnTag, String filePath) throws Exception {
		info.ColumnTag = columnTag;
		info.filePath = filePath;
		info.ExtendParam = propValue(columnTag, "ExtendParam");
		info.ServerFile = propValue(columnTag, "ServerFile");
		info.SheetID = propValue(columnTag, "SheetID");
		info.IBSheetID = propValue(columnTag, "IBSheetID");
		if ("".equals(info.IBSheetID)) info.IBSheetID = info.SheetID;
	}

	/**
	 * 시트 하나의 ColumnTag 로 업로드 정보를 새로 채운다. (시트마다 호출, 없는 키는 기본값)
	 * 칼럼 정보는 "|" 로 칼럼, "^" 로 데이터 행 구분. 행 수는 RecordType 을 따른다.
	 */
	public void setLoadSheetInfo(LoadSheetInfo info, String columnTag, String filePath) throws Exception {
		setGlobalLoadSheetInfo(info, columnTag, filePath);
		info.Mode = propValue(columnTag, "Mode").toLowerCase();
		info.SearchMode = propValue(columnTag, "SearchMode");
		info.MaxCols = toInt(propValue(columnTag, "MaxCols"), 0);
		info.headerRows = "noheader".equals(info.Mode) ? 0 : toInt(propValue(columnTag, "HeaderRows"), 0);
		info.StartRow = Math.max(1, toInt(propValue(columnTag, "StartRow"), 1));
		info.EndRow = toInt(propValue(columnTag, "EndRow"), 0);
		info.StartCol = Math.max(1, toInt(propValue(columnTag, "StartCol"), 1));
		info.WorkSheetName = propValue(columnTag, "WorkSheetName");
		info.WorkSheetNo = toInt(propValue(columnTag, "WorkSheetNo"), 0);
		info.Merge = toInt(propValue(columnTag, "Merge"), 0);
		info.UseDOM = toInt(propValue(columnTag, "UseDOM"), 0);
		info.UseJsonAttribute = toInt(propValue(columnTag, "UseJsonAttribute"), 0);
		info.bUnMatchColHidden = toInt(propValue(columnTag, "UnMatchColHidden"), 0);
		info.Append = propValue(columnTag, "Append");
		info.StatusCol = propValue(columnTag, "StatusCol");
		info.StatusColIndex = info.StatusCol.startsWith("C") ? toInt(info.StatusCol.substring(1), 0) - 1 : -1;

		String mapping = propValue(columnTag, "ColumnMapping");
		info.isColumnMapping = !"".equals(mapping);
		info.ColumnMapping = mapping.split("\\|");

		String headerText = propValue(columnTag, "HeaderText");
		String saveName = propValue(columnTag, "SaveName");
		String userSaveName = propValue(columnTag, "UserSaveName");
		String recordType = propValue(columnTag, "RecordType");
		int rows = recordType.split("\\^", -1).length;
		int cols = info.MaxCols;
		info.HeaderText = setColInfo(headerText, headerText.split("\\^", -1).length, cols);
		info.SaveName = setColInfo(saveName, rows, cols);
		info.UserSaveName = setColInfo("".equals(userSaveName) ? saveName : userSaveName, rows, cols);
		info.RecordType = setColInfo(recordType, rows, cols);
		info.RecordFormat = setColInfo(propValue(columnTag, "RecordFormat"), rows, cols);
		info.DatePattern = setColInfo(propValue(columnTag, "DatePattern"), rows, cols);
		info.RecordTypeKind = new String[rows][cols];
		info.dateFormat = new SimpleDateFormat[rows][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				String type = info.RecordType[r][c];
				// I, C : 정수로 읽는 칼럼
				info.RecordTypeKind[r][c] = type.equalsIgnoreCase("Int") ? "I" : type.matches("(?i)CheckBox|DelCheck|Radio") ? "C" : "";
				if (!"".equals(info.DatePattern[r][c])) {
					try {
						info.dateFormat[r][c] = new SimpleDateFormat(info.DatePattern[r][c]);
					} catch (IllegalArgumentException e) {
						info.dateFormat[r][c] = null;
					}
				}
			}
		}
		info.ColOrder = new int[cols];
		for (int c = 0; c < cols; c++) info.ColOrder[c] = -1;
		info.UsedCol = new boolean[cols];
		info.LoadRowCount = 0;
	}

	private static int toInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * 두 칼럼의 정보(HeaderText, SaveName, RecordType, RecordFormat, DatePattern ...)를 모든 행에서 맞바꾼다.
	 */
	public void swap(LoadSheetInfo info, int col1, int col2) {
		Object[][][] lists = { info.HeaderText, info.SaveName, info.UserSaveName, info.RecordType,
				info.RecordTypeKind, info.RecordFormat, info.DatePattern, info.dateFormat };
		for (Object[][] list : lists) {
			if (list == null) continue;
			for (Object[] row : list) {
				if (row.length <= Math.max(col1, col2)) continue;
				Object temp = row[col1];
				row[col1] = row[col2];
				row[col2] = temp;
			}
		}
	}

	/* ===================================================================== */
	/* 다운로드                                                               */
	/* ===================================================================== */

	/**
	 * makeExcel 전에 setData 가 쓰는 정보 (첫 시트 헤더): ExtendParam, WorkbookPassword
	 */
	public void setGlobalDownSheetInfo(DownSheetInfo sheetInfo, String header) throws Exception {
		sheetInfo.extendParam = propValue(header, "ExtendParam");
		sheetInfo.workbookPassword = propValue(header, "WorkbookPassword");
	}

	/**
	 * 시트 헤더를 읽는다. titleText 는 "\u0005" 로 시작하는 줄들이 되고 titleRowCnt 는 그 줄 수.
	 * 칼럼 정보는 | 로 칼럼, ^ 로 데이터 행 구성을 나눈다.
	 */
	public void setDownSheetInfo(DownSheetInfo sheetInfo, String header, int sheetIndex, HashMap<String, Integer> imageList, String treeChar, String webRoot, String defaultFontName, short defaultFontSize, String fontName, short fontSize, boolean allowRemoteImage, String webServerDomain, String tempRoot, String headerFontColor, String headerBackColor, boolean headerFontBold, int imageProcessType, String delimTitle) throws Exception {
		setGlobalDownSheetInfo(sheetInfo, header);

		String fileName = propValue(header, "FileName");
		if (fileName.toLowerCase().endsWith(".xls")) {
			sheetInfo.ExcelFormat = "xls";
		} else {
			sheetInfo.ExcelFormat = "xlsx";
			if (!fileName.toLowerCase().endsWith(".xlsx")) fileName += ".xlsx";
		}
		sheetInfo.downloadFileName = fileName;
		sheetInfo.sheetName = propValue(header, "SheetName");
		if ("".equals(sheetInfo.sheetName)) sheetInfo.sheetName = "sheet";
		sheetInfo.downloadTokenValue = propValue(header, "downloadTokenValue");
		sheetInfo.AppendPrevSheet = isTrue(propValue(header, "AppendPrevSheet"));

		String title = propValue(header, "TitleText");
		if (!"".equals(title)) {
			sheetInfo.titleText = "\u0005" + replace(title, delimTitle, "\u0005");
			sheetInfo.titleRowCnt = sheetInfo.titleText.split("\u0005", -1).length - 1;
		}
		sheetInfo.titleAlign = propValue(header, "TitleAlign");
		sheetInfo.headerRows = toInt(propValue(header, "HeaderRows"), 0);
		sheetInfo.rowHeight = propValue(header, "RowHeights").split("\\|", -1);
		sheetInfo.colWidth = propValue(header, "ColWidths").split("\\|", -1);
		sheetInfo.colVisible = propValue(header, "ColVisibles").split("\\|", -1);

		String types = propValue(header, "RecordTypes");
		int dataRowLen = types.split("\\^", -1).length;
		int colLen = types.split("\\^", -1)[0].split("\\|", -1).length;
		sheetInfo.colType = setColInfo(types, dataRowLen, colLen);
		sheetInfo.colFormat = setColInfo(propValue(header, "RecordFormats"), dataRowLen, colLen);
		sheetInfo.colOrgFormat = setColInfo(propValue(header, "RecordOrgFormats"), dataRowLen, colLen);
		sheetInfo.colAlign = setColInfo(propValue(header, "ColAlign"), dataRowLen, colLen);
		sheetInfo.colSaveName = setColInfo(propValue(header, "SaveNames"), dataRowLen, colLen);
		sheetInfo.colDatePattern = setColInfo(propValue(header, "DatePattern"), dataRowLen, colLen);
		String[][] comboCode = setColInfo(propValue(header, "ComboCode"), dataRowLen, colLen);
		String[][] comboText = setColInfo(propValue(header, "ComboText"), dataRowLen, colLen);
		sheetInfo.comboCode = new String[dataRowLen][colLen][];
		sheetInfo.comboText = new String[dataRowLen][colLen][];
		sheetInfo.colDateFormat = new SimpleDateFormat[dataRowLen][colLen];
		for (int r = 0; r < dataRowLen; r++) {
			for (int c = 0; c < colLen; c++) {
				sheetInfo.comboCode[r][c] = comboCode[r][c].split(",");
				sheetInfo.comboText[r][c] = comboText[r][c].split(",");
				if ("Date".equals(sheetInfo.colType[r][c])) {
					// 셀 글자의 패턴: DatePattern, 없으면 RecordFormats
					sheetInfo.colDateFormat[r][c] = new SimpleDateFormat(firstOf(sheetInfo.colDatePattern[r][c], sheetInfo.colFormat[r][c]));
					sheetInfo.colDateFormat[r][c].setLenient(false);
				}
			}
		}
		sheetInfo.comboValidation = isTrue(propValue(header, "ComboValidation"));
		sheetInfo.downCombo = propValue(header, "DownCombo").toUpperCase();
		sheetInfo.sumRow = propValue(header, "SumRow").split("\\|");
		sheetInfo.subSumRow = propValue(header, "SubSumRow").split("\\|");
		sheetInfo.cumulateRow = propValue(header, "CumulateRow").split("\\|");
		sheetInfo.userMerge = propValue(header, "UserMerge").trim();

		// 서식 파일 (웹 최상위 경로 기준), 쓰기 시작 위치 (0부터)
		String tempFile = propValue(header, "TempFile");
		if (!"".equals(tempFile)) {
			sheetInfo.tempFile = new File(webRoot, tempFile).getPath();
			sheetInfo.startRow = toInt(propValue(header, "StartRow"), 0);
			sheetInfo.startCol = toInt(propValue(header, "StartCol"), 0);
			sheetInfo.sheetNo = toInt(propValue(header, "SheetNo"), 0);
		}

		// 리포트: 라벨 행은 ^, 셀은 | 로 나눈다. 그리드 시작 행이 없으면 라벨 아래 한 줄 띄고
		String labels = propValue(header, "ReportLabels");
		String reportStart = propValue(header, "ReportStartRow");
		if (!"".equals(labels) || !"".equals(reportStart)) {
			sheetInfo.reportData = new ReportData();
			String[] lines = "".equals(labels) ? new String[0] : labels.split("\\^", -1);
			sheetInfo.reportData.labels = new String[lines.length][];
			for (int r = 0; r < lines.length; r++) {
				sheetInfo.reportData.labels[r] = lines[r].split("\\|", -1);
			}
			sheetInfo.reportData.StartRow = "".equals(reportStart) ? String.valueOf(lines.length + 2) : reportStart;
		}

		sheetInfo.sheetFontName = "".equals(fontName) ? defaultFontName : fontName;
		sheetInfo.sheetFontSize = fontSize > 0 ? fontSize : defaultFontSize;
		sheetInfo.headerFontColor = headerFontColor;
		sheetInfo.headerBackColor = headerBackColor;
		sheetInfo.headerFontBold = headerFontBold;
		sheetInfo.headText = new String[sheetInfo.headerRows][colLen];
		sheetInfo.cellMaxLen = new int[colLen];
		sheetInfo.treeChar = treeChar;
		sheetInfo.webRoot = webRoot;
		sheetInfo.webServerDomain = webServerDomain;
		sheetInfo.allowRemoteImage = allowRemoteImage;
		sheetInfo.imageProcessType = imageProcessType;
		sheetInfo.imageList = imageList;
	}

	private static boolean isTrue(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	private static String firstOf(String value, String other) {
		return !"".equals(value) ? value : !"".equals(other) ? other : "yyyy-MM-dd";
	}

	/**
	 * 다운로드 응답 헤더 (Down2Text 와 같다)
	 */
	public void setExcelDownLoadHeader(HttpServletRequest request, HttpServletResponse response, DownSheetInfo sheetInfo) throws Exception {
		String browserName = getBrowser(request);
		String encodingFileName = getEncodedFilename(sheetInfo.downloadFileName, browserName);
		if ("Opera".equals(browserName)) {
			response.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
		} else {
			response.setHeader("Content-Type", "application/octet-stream");
		}
		response.setHeader("Content-Disposition", "attachment;filename=\"" + encodingFileName + "\";");
	}

	/**
	 * 서버의 행(SaveName 을 키로 한 Map)들을 rowData 에 붙이고 닫는 "" 를 더한다.
	 */
	public void getDirectDown2ExcelData(List rows, List<String> rowData, DownSheetInfo sheetInfo, int colLen) throws Exception {
		if (rows != null) {
			for (Object row : rows) {
				rowData.add(joinRow((Map) row, sheetInfo, colLen));
			}
		}
		rowData.add("");
	}

	/**
	 * 콜백 한 페이지의 행들. makeExcel 은 rowData 의 처음과 마지막 항목을 쓰지 않으므로
	 * 1 페이지는 닫는 "" 앞에 넣고, 다음 페이지(빈 목록)는 앞에 "" 를 둔다. 어느 페이지든 "" 로 닫는다.
	 */
	public void getDirectDown2ExcelCallback(List<Map<String, String>> page, List<String> rowData, DownSheetInfo sheetInfo, int colLen, int pageNum) throws Exception {
		if (pageNum == 1) {
			rowData.remove(rowData.size() - 1);
		} else {
			rowData.add("");
		}
		for (Map<String, String> row : page) {
			rowData.add(joinRow(row, sheetInfo, colLen));
		}
		rowData.add("");
	}

	private static String joinRow(Map row, DownSheetInfo sheetInfo, int colLen) {
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < colLen; k++) {
			if (k > 0) sb.append('\u007f');
			Object value = row.get(sheetInfo.colSaveName[0][k]);
			if (value != null) sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * 제목, 헤더, 데이터(행 구성별 칼럼별) 스타일. 색은 "RRGGBB".
	 */
	public void SetDefaultCellStyle(Workbook workbook, DownSheetInfo sheetInfo, SheetStyle sheetStyle, Boolean wordWrap) throws Exception {
		boolean wrap = wordWrap != null && wordWrap.booleanValue();

		sheetStyle.styleTitle = workbook.createCellStyle();
		sheetStyle.styleTitle.setFont(newFont(workbook, sheetInfo, 4, true));
		sheetStyle.styleTitle.setAlignment(getAlign(sheetInfo.titleAlign));

		Font headFont = newFont(workbook, sheetInfo, 0, sheetInfo.headerFontBold);
		sheetStyle.styleHead = newStyle(workbook, headFont, wrap);
		sheetStyle.styleHead.setAlignment(HorizontalAlignment.CENTER);
		if (!"".equals(sheetInfo.headerFontColor)) {
			if (workbook instanceof HSSFWorkbook) headFont.setColor(hssfColor(workbook, sheetInfo.headerFontColor));
			else ((XSSFFont) headFont).setColor(new XSSFColor(new Color(Integer.parseInt(sheetInfo.headerFontColor, 16))));
		}
		if (!"".equals(sheetInfo.headerBackColor)) {
			if (workbook instanceof HSSFWorkbook) sheetStyle.styleHead.setFillForegroundColor(hssfColor(workbook, sheetInfo.headerBackColor));
			else ((XSSFCellStyle) sheetStyle.styleHead).setFillForegroundColor(new XSSFColor(new Color(Integer.parseInt(sheetInfo.headerBackColor, 16))));
			sheetStyle.styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}

		Font dataFont = newFont(workbook, sheetInfo, 0, false);
		DataFormat df = workbook.createDataFormat();
		int dataRowLen = sheetInfo.colType.length;
		int colLen = sheetInfo.colType[0].length;
		sheetStyle.styleCol = new CellStyle[dataRowLen][colLen];
		for (int r = 0; r < dataRowLen; r++) {
			for (int c = 0; c < colLen; c++) {
				CellStyle style = newStyle(workbook, dataFont, wrap);
				style.setAlignment(getAlign(sheetInfo.colAlign[r][c]));
				String format = sheetInfo.colFormat[r][c];
				if ("Date".equals(sheetInfo.colType[r][c])) {
					style.setDataFormat(df.getFormat(firstOf(format, sheetInfo.colDatePattern[r][c])));
				} else if (isNumberType(sheetInfo.colType[r][c]) && !"".equals(format)) {
					style.setDataFormat(df.getFormat(format));
				}
				sheetStyle.styleCol[r][c] = style;
			}
		}
	}

	private static Font newFont(Workbook workbook, DownSheetInfo sheetInfo, int addSize, boolean bold) {
		Font font = workbook.createFont();
		if (!"".equals(sheetInfo.sheetFontName)) font.setFontName(sheetInfo.sheetFontName);
		if (sheetInfo.sheetFontSize > 0) font.setFontHeightInPoints((short) (sheetInfo.sheetFontSize + addSize));
		font.setBold(bold);
		return font;
	}

	private static CellStyle newStyle(Workbook workbook, Font font, boolean wrap) {
		CellStyle style = workbook.createCellStyle();
		style.setFont(font);
		style.setWrapText(wrap);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		setThinBorder(style);
		return style;
	}

	private static void setThinBorder(CellStyle style) {
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
	}

	private static short hssfColor(Workbook workbook, String hex) {
		int rgb = Integer.parseInt(hex, 16);
		return ((HSSFWorkbook) workbook).getCustomPalette().findSimilarColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255).getIndex();
	}

	private static HorizontalAlignment getAlign(String align) {
		if ("Left".equalsIgnoreCase(align)) return HorizontalAlignment.LEFT;
		if ("Center".equalsIgnoreCase(align)) return HorizontalAlignment.CENTER;
		if ("Right".equalsIgnoreCase(align)) return HorizontalAlignment.RIGHT;
		return HorizontalAlignment.GENERAL;
	}

	private static boolean isNumberType(String type) {
		return "Int".equals(type) || "Float".equals(type) || "AutoSum".equals(type) || "Seq".equals(type);
	}

	/**
	 * 셀 값과 스타일. j 는 제목, 헤더, 데이터 순으로 센 줄 번호 (1부터).
	 * 숫자형은 숫자, Date 는 날짜 셀, Combo 는 코드의 글자, 앞의 탭(트리 단계)은 treeChar 로 쓴다.
	 */
	public void setCellValue(Workbook workbook, Sheet sheet, DownSheetInfo sheetInfo, SheetStyle sheetStyle, Cell cell, int j, String value, int rowNumber, int recordTypeIndex, int col) throws Exception {
		if (j == 1 && col == 0) {
			sheetInfo.topSheet = sheet;
			sheetInfo.topRow = cell.getRowIndex();
		}
		if (j <= sheetInfo.titleRowCnt) {
			cell.setCellStyle(sheetStyle.styleTitle);
			cell.setCellValue(value);
			return;
		}
		if (value.length() > sheetInfo.cellMaxLen[col]) sheetInfo.cellMaxLen[col] = value.length();
		if (j <= sheetInfo.titleRowCnt + sheetInfo.headerRows) {
			cell.setCellStyle(sheetStyle.styleHead);
			cell.setCellValue(value);
			sheetInfo.headText[j - sheetInfo.titleRowCnt - 1][col] = value;
			return;
		}

		cell.setCellStyle(sheetStyle.styleCol[recordTypeIndex][col]);
		if ("".equals(value)) return;
		String type = sheetInfo.colType[recordTypeIndex][col];
		if (isNumberType(type)) {
			try {
				cell.setCellValue(Double.parseDouble(value.replace(",", "")));
				return;
			} catch (NumberFormatException e) {
			}
		} else if ("Date".equals(type)) {
			try {
				cell.setCellValue(sheetInfo.colDateFormat[recordTypeIndex][col].parse(value));
				return;
			} catch (ParseException e) {
			}
		} else if ("Combo".equals(type) && !"CODE".equals(sheetInfo.downCombo)) {
			String[] codes = sheetInfo.comboCode[recordTypeIndex][col];
			String[] texts = sheetInfo.comboText[recordTypeIndex][col];
			for (int i = 0; i < codes.length && i < texts.length; i++) {
				if (codes[i].equals(value)) {
					value = texts[i];
					break;
				}
			}
		}
		int level = 0;
		while (level < value.length() && value.charAt(level) == '\t') level++;
		if (level > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < level; i++) sb.append(sheetInfo.treeChar);
			value = sb.append(value.substring(level)).toString();
		}
		cell.setCellValue(value);
	}

	/**
	 * RowHeights(픽셀, 줄마다 |)는 첫 헤더 행부터 (j 는 제목 줄도 센다). Direct 다운로드에서 목록보다 뒤의 행은 마지막 높이.
	 */
	public void setRowHeight(DownSheetInfo sheetInfo, Row row, int j, boolean isDirect, int rowHeightLen) throws Exception {
		int idx = j - 1 - sheetInfo.titleRowCnt;
		if (isDirect && idx >= rowHeightLen) idx = rowHeightLen - 1;
		if (idx < 0 || idx >= rowHeightLen) return;
		int px = toInt(sheetInfo.rowHeight[idx], 0);
		if (px > 0) row.setHeightInPoints(px * 0.75f);
	}

	/**
	 * 사용자 병합(UserMerge "행,칼럼,행수,칼럼수 ..." 첫 줄 기준 0부터)과 같은 글자의 헤더 셀 병합.
	 * 위치는 setCellValue 가 첫 줄을 쓴 시트와 행에서 잡는다 (rowOffset 과 서식/리포트 시작 행이 들어 있다).
	 * 그래서 mode 1(시트가 넘친 뒤)로 불려도 새 시트가 아니라 첫 시트에, 한 번만 병합한다.
	 */
	public void setMergeCell(DownSheetInfo sheetInfo, Sheet sheet, int mode, int rowOffset) throws Exception {
		Sheet top = sheetInfo.topSheet;
		if (top == null || sheetInfo.merged) return;
		sheetInfo.merged = true;
		int left = sheetInfo.startCol;

		if (!"".equals(sheetInfo.userMerge)) {
			for (String m : sheetInfo.userMerge.split(" +")) {
				String[] p = m.split(",");
				if (p.length < 4) continue;
				int r = sheetInfo.topRow + toInt(p[0], 0);
				int c = left + toInt(p[1], 0);
				addMerge(top, r, r + toInt(p[2], 1) - 1, c, c + toInt(p[3], 1) - 1);
			}
		}

		String[][] h = sheetInfo.headText;
		int headTop = sheetInfo.topRow + sheetInfo.titleRowCnt;
		boolean[][] done = new boolean[h.length][];
		for (int r = 0; r < h.length; r++) done[r] = new boolean[h[r].length];
		for (int r = 0; r < h.length; r++) {
			for (int c = 0; c < h[r].length; c++) {
				String t = h[r][c];
				if (done[r][c] || t == null || "".equals(t)) continue;
				int c2 = c;
				while (c2 + 1 < h[r].length && !done[r][c2 + 1] && t.equals(h[r][c2 + 1])) c2++;
				int r2 = r;
				grow: while (r2 + 1 < h.length) {
					for (int k = c; k <= c2; k++) {
						if (done[r2 + 1][k] || !t.equals(h[r2 + 1][k])) break grow;
					}
					r2++;
				}
				for (int rr = r; rr <= r2; rr++) {
					for (int k = c; k <= c2; k++) done[rr][k] = true;
				}
				addMerge(top, headTop + r, headTop + r2, left + c, left + c2);
			}
		}
	}

	/**
	 * 한 칸보다 큰 영역만 병합. 앞서 병합한 영역과 겹치면 (사용자 병합이 먼저) 건너뛴다.
	 */
	private static void addMerge(Sheet sheet, int r1, int r2, int c1, int c2) {
		if (r2 <= r1 && c2 <= c1) return;
		try {
			sheet.addMergedRegion(new CellRangeAddress(r1, r2, c1, c2));
		} catch (IllegalStateException e) {
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * 칼럼 너비: ColWidths(픽셀), 없으면 가장 긴 글자 수. ColVisibles 가 "0" 이면 숨김.
	 * 첫 줄의 시트부터 이 시트까지 (넘쳐서 생긴 시트 포함). 서식 파일은 그 너비를 그대로 둔다.
	 */
	public void setCellWidth(DownSheetInfo sheetInfo, Workbook workbook, Sheet sheet, Row row, int rowNumber, SheetStyle sheetStyle) throws Exception {
		if (!"".equals(sheetInfo.tempFile) || sheetInfo.topSheet == null) return;
		int to = workbook.getSheetIndex(sheet);
		for (int i = workbook.getSheetIndex(sheetInfo.topSheet); i <= to; i++) {
			Sheet s = workbook.getSheetAt(i);
			for (int c = 0; c < sheetInfo.cellMaxLen.length; c++) {
				int px = c < sheetInfo.colWidth.length ? toInt(sheetInfo.colWidth[c], 0) : 0;
				if (c < sheetInfo.colVisible.length && "0".equals(sheetInfo.colVisible[c])) {
					s.setColumnHidden(c, true);
				} else if (px > 0) {
					s.setColumnWidth(c, Math.min(px * 256 / 7, 255 * 256));
				} else if (sheetInfo.cellMaxLen[c] > 0) {
					s.setColumnWidth(c, Math.min((sheetInfo.cellMaxLen[c] + 2) * 256, 255 * 256));
				}
			}
		}
	}

	/**
	 * 리포트 라벨을 시트 맨 위부터 쓴다 (그리드는 reportData.StartRow 행부터).
	 */
	public void setReportData(DownSheetInfo sheetInfo, Workbook workbook, Sheet sheet, int rowNumber) throws Exception {
		ReportData report = sheetInfo.reportData;
		if (report == null) return;
		report.sheet = sheet;
		for (int r = 0; r < report.labels.length; r++) {
			Row row = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
			for (int c = 0; c < report.labels[r].length; c++) {
				row.createCell(sheetInfo.startCol + c).setCellValue(report.labels[r][c]);
			}
		}
	}

	/**
	 * 라벨이 들어가도록 라벨 칼럼을 넓힌다 (그리드 너비보다 좁히지는 않는다).
	 */
	public void setReportColumnRowSize(ReportData reportData, int cellCnt, Sheet sheet, int rowNumber) throws Exception {
		if (reportData == null || reportData.sheet != sheet) return;
		for (int r = 0; r < reportData.labels.length; r++) {
			Row row = sheet.getRow(r);
			for (int c = 0; row != null && c < reportData.labels[r].length; c++) {
				int col = row.getFirstCellNum() + c;
				int width = Math.min((reportData.labels[r][c].length() + 2) * 256, 255 * 256);
				if (sheet.getColumnWidth(col) < width) sheet.setColumnWidth(col, width);
			}
		}
	}

	/**
	 * 라벨 셀에 가는 테두리 (라벨을 쓴 시트에서, 아직 메모리에 있는 행만)
	 */
	public void setReportLabelBorderSet(DownSheetInfo sheetInfo, Workbook workbook, Sheet sheet, int cellCnt, int rowNumber) throws Exception {
		ReportData report = sheetInfo.reportData;
		if (report == null || report.sheet != sheet) return;
		if (report.labelStyle == null) {
			report.labelStyle = workbook.createCellStyle();
			setThinBorder(report.labelStyle);
		}
		for (int r = 0; r < report.labels.length; r++) {
			Row row = sheet.getRow(r);
			for (int c = 0; row != null && c < report.labels[r].length; c++) {
				Cell cell = row.getCell(sheetInfo.startCol + c);
				if (cell != null) cell.setCellStyle(report.labelStyle);
			}
		}
	}

	/**
	 * 리포트 라벨은 데이터 행의 값을 쓰지 않으므로 할 일이 없다.
	 */
	public void setReportDataDataPattern(DownSheetInfo sheetInfo, Workbook workbook, Row row, String[] cells, int cellCnt) throws Exception {
	}

	/**
	 * &lt;image&gt;경로&lt;/image&gt; 셀의 그림. row 는 1부터, col 은 startCol 기준.
	 * 웹 최상위 경로 아래 파일(이 서버 도메인의 URL 도), 다른 URL 은 allowRemoteImage 일 때만 읽는다.
	 * imageProcessType 1 은 셀 크기에 맞추고, 그 밖에는 그림 크기대로 둔다.
	 */
	public void drawImage(Workbook workbook, Sheet sheet, DownSheetInfo sheetInfo, int row, int col, String image) throws Exception {
		Integer picIndex = sheetInfo.imageList.get(image);
		if (picIndex == null) {
			String path = image;
			if (!"".equals(sheetInfo.webServerDomain) && path.startsWith(sheetInfo.webServerDomain)) {
				path = path.substring(sheetInfo.webServerDomain.length());
			}
			InputStream in;
			if (path.startsWith("http://") || path.startsWith("https://")) {
				if (!sheetInfo.allowRemoteImage) return;
				in = new URL(path).openStream();
			} else {
				in = new FileInputStream(new File(sheetInfo.webRoot, path));
			}
			try {
				int type = path.toLowerCase().endsWith(".png") ? Workbook.PICTURE_TYPE_PNG : Workbook.PICTURE_TYPE_JPEG;
				picIndex = workbook.addPicture(IOUtils.toByteArray(in), type);
			} finally {
				in.close();
			}
			sheetInfo.imageList.put(image, picIndex);
		}

		Drawing<?> drawing = sheet.getDrawingPatriarch();
		if (drawing == null) drawing = sheet.createDrawingPatriarch();
		ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
		anchor.setCol1(col + sheetInfo.startCol);
		anchor.setRow1(row - 1);
		if (sheetInfo.imageProcessType == 1) {
			anchor.setCol2(col + sheetInfo.startCol + 1);
			anchor.setRow2(row);
			drawing.createPicture(anchor, picIndex);
		} else {
			Picture picture = drawing.createPicture(anchor, picIndex);
			picture.resize();
		}
	}

	/**
	 * 전화번호에 - 를 넣는다 (02 는 두 자리 지역번호, 그 밖은 세 자리. 8자리 이하는 뒤 네 자리만 나눈다)
	 */
	public static String getPhoneNo(String value) {
		String no = value.replaceAll("[^0-9]", "");
		int len = no.length();
		if (len <= 4) return value;
		if (len <= 8) return no.substring(0, len - 4) + "-" + no.substring(len - 4);
		int area = no.startsWith("02") ? 2 : 3;
		return no.substring(0, area) + "-" + no.substring(area, len - 4) + "-" + no.substring(len - 4);
	}

	/**
	 * format 의 # 자리에 value 의 글자를 차례로 넣는다. value 가 다 쓰이면 멈추고, 남은 글자는 뒤에 붙인다.
	 */
	public static String getStr(String value, String format) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		for (int i = 0; i < format.length() && pos < value.length(); i++) {
			char ch = format.charAt(i);
			sb.append(ch == '#' ? value.charAt(pos++) : ch);
		}
		return sb.append(value.substring(pos)).toString();
	}

	/**
	 * SXSSF 임시 파일 삭제
	 */
	public static void deleteSXSSFTempFiles(SXSSFWorkbook workbook) throws Exception {
		workbook.dispose();
	}
}
