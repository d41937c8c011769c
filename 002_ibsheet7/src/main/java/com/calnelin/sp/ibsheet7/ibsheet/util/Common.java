package com.calnelin.sp.ibsheet7.ibsheet.util;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.simple.JSONValue;

import com.calnelin.ibsheet7.util.IBPacketParser;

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

	/**
	 * 패킷에서 key 의 값 (없으면 null)
	 */
	@Override
	public String getPropValue(String packet, String key) {
		try {
			return IBPacketParser.getPropValue(packet, key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * request 의 Data 파라미터 값
	 */
	public String getData(HttpServletRequest request, String encoding) throws Exception {
		return getData(request, encoding, "Data");
	}

	public int mGetPos(int from, byte[] data, byte[] pattern) {
		return getPos(from, data, pattern);
	}

	/**
	 * "a|b^c|d" 형태의 칼럼 정보로 target 의 각 행을 채운다.
	 */
	public void setColInfo(String info, String[][] target, int maxCols) {
		System.arraycopy(setColInfo(info, target.length, maxCols), 0, target, 0, target.length);
	}

	/**
	 * 시트 헤더를 읽는다. 002 Down2Excel 은 제목 줄을 스스로 세고 앞에 DELIM_ROW 를 붙이므로
	 * titleText 는 DELIM_ROW 로 이은 제목 줄만 두고 titleRowCnt 는 0 으로 둔다.
	 */
	public void setSheetInfo(SheetInfo sheetInfo, String head, int sheetIndex, HashMap<String, Integer> imageList, String treeChar, String webRoot, String defaultFontName, short defaultFontSize, String fontName, short fontSize) throws Exception {
		setDownSheetInfo(sheetInfo, head, sheetIndex, imageList, treeChar, webRoot, defaultFontName, defaultFontSize, fontName, fontSize, false, "", "", "", "", false, 0, "\u0002");
		if (sheetInfo.titleText.startsWith(DELIM_ROW)) sheetInfo.titleText = sheetInfo.titleText.substring(1);
		sheetInfo.titleRowCnt = 0;
	}

	public void SetDefaultStyle(Workbook workbook, SheetInfo sheetInfo, SheetStyle sheetStyle, Boolean wordWrap) throws Exception {
		SetDefaultCellStyle(workbook, sheetInfo, sheetStyle, wordWrap);
	}

	public void setReportData(SheetInfo sheetInfo, int cellCnt, Workbook workbook, Sheet sheet, int rowNumber) throws Exception {
		setReportData(sheetInfo, workbook, sheet, rowNumber);
	}

	/**
	 * rowType(TITLE, HEAD, DATA)은 줄 번호 j 가 정한다. 002 Down2Excel 의 rowNumber 는 (리포트 시작 행 - 1) + j 이다.
	 */
	public void setCellValue(Workbook workbook, Sheet sheet, SheetInfo sheetInfo, SheetStyle sheetStyle, Cell cell, String rowType, String value, int rowNumber, int recordTypeIndex, int col) throws Exception {
		int j = rowNumber;
		if (sheetInfo.reportData != null && !"".equals(sheetInfo.reportData.StartRow)) j -= Integer.parseInt(sheetInfo.reportData.StartRow) - 1;
		setCellValue(workbook, sheet, sheetInfo, sheetStyle, cell, j, value, rowNumber, recordTypeIndex, col);
	}

	public void setMergeCell(SheetInfo sheetInfo, Sheet sheet) throws Exception {
		setMergeCell(sheetInfo, sheet, 3, 0);
	}

	public void setReportLabelBorderSet(SheetInfo sheetInfo, Workbook workbook, Sheet sheet) throws Exception {
		setReportLabelBorderSet(sheetInfo, workbook, sheet, sheetInfo.colType[0].length, 0);
	}

	/**
	 * 002 Down2Excel 은 본문의 닫는 "" 를 rowData 에 남겨 두므로 그 앞에 행을 넣는다.
	 */
	@Override
	public void getDirectDown2ExcelData(List rows, List<String> rowData, DownSheetInfo sheetInfo, int colLen) throws Exception {
		rowData.remove(rowData.size() - 1);
		super.getDirectDown2ExcelData(rows, rowData, sheetInfo, colLen);
	}

	/**
	 * 엑셀 셀 하나를 처리한다.
	 * 헤더 행 : 파일 칼럼(col)이 어느 그리드 칼럼인지 file* 배열에 기록한다.
	 *   (HeaderMatch 는 마지막 헤더 행의 HeaderText 로, 그 밖에는 칼럼 순서나 ColumnMapping 으로.
	 *    헤더가 없으면 처음 보는 칼럼에서 기록한다.)
	 * 데이터 행 : "SaveName":"값" 을 돌려준다. (행의 첫 칸 앞에 상태 칼럼 "I")
	 */
	public String mCellMap(MyData data, int row, int col, String doubleText, String longText, String dateText, boolean isDate, boolean isDirect) {
		int first = data.StartRow - 1;
		if (!data.UsedCol[col]) {
			int g = -1;
			if (data.isColumnMapping) {
				for (int i = 0; i < data.ColumnMapping.length && g < 0; i++) {
					if (String.valueOf(col + 1).equals(data.ColumnMapping[i].trim())) g = i;
				}
			} else if (!"headermatch".equalsIgnoreCase(data.Mode)) {
				g = col;
			} else if (row == first + data.headerRows - 1) {
				String[] texts = data.HeaderText[data.HeaderText.length - 1];
				String text = doubleText.replace("(*)", "").trim();
				for (int i = 0; i < texts.length && g < 0; i++) {
					if (!data.HeaderMatch[i] && texts[i].trim().equals(text)) g = i;
				}
			}
			if (g >= 0 && g < data.HeaderMatch.length) {
				data.UsedCol[col] = data.HeaderMatch[g] = true;
				for (int r = 0; r < data.fileSaveName.length; r++) {
					data.fileSaveName[r][col] = data.SaveName[r][g];
					data.fileUserSaveName[r][col] = data.UserSaveName[r][g];
					data.fileRecordType[r][col] = data.RecordType[r][g];
					data.fileRecordFormat[r][col] = data.RecordFormat[r][g];
					data.fileDatePattern[r][col] = data.DatePattern[r][g];
				}
			}
		}
		if (row < first + data.headerRows) return "";

		StringBuilder sb = new StringBuilder();
		if (data.isFirst && !"".equals(data.StatusCol)) {
			sb.append(jsonPair(data.StatusCol, "I", isDirect));
			data.isFirst = false;
		}
		int r = (row - first - data.headerRows) % data.fileSaveName.length;
		String name = data.fileSaveName[r][col];
		String type = data.fileRecordType[r][col];
		if (name == null || "".equals(name) || name.equals(data.StatusCol) || "Status".equals(type)) {
			return sb.toString();
		}
		String value = doubleText;
		try {
			type = type.toLowerCase();
			if (type.equals("int")) {
				value = String.valueOf((long) Double.parseDouble(longText));
			} else if (type.equals("float")) {
				value = new DecimalFormat("0.################").format(Double.parseDouble(doubleText));
			} else if (type.equals("date") && isDate && !"".equals(dateText)) {
				String pattern = data.fileDatePattern[r][col];
				value = getDateString(new Date(Long.parseLong(dateText)), "".equals(pattern) ? "yyyyMMdd" : pattern);
			} else if (type.equals("checkbox") || type.equals("radio") || type.equals("delcheck")) {
				value = "true".equalsIgnoreCase(doubleText) ? "1" : "false".equalsIgnoreCase(doubleText) ? "0" : String.valueOf((long) Double.parseDouble(doubleText));
			}
		} catch (NumberFormatException e) {
			value = doubleText;
		}
		if (!data.isFirst) sb.append(",");
		data.isFirst = false;
		return sb.append(jsonPair(name, value, isDirect)).toString();
	}

	/**
	 * "name":"value" (직접 처리면 JSON 문자열, 아니면 결과 페이지의 ' 스크립트 문자열 안에 들어간다)
	 */
	private String jsonPair(String name, String value, boolean isDirect) {
		if (isDirect) return "\"" + JSONValue.escape(name) + "\":\"" + JSONValue.escape(value) + "\"";
		return "\"" + jsonReplace(name) + "\":\"" + jsonReplace(value) + "\"";
	}
}
