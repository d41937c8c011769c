package com.calnelin.ibsheet7.ibsheet.hwpml;

import com.calnelin.ibsheet7.util.Common;
import com.calnelin.ibsheet7.util.IBPacketParser;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Down2Hml {
	private Common common = new Common();
	Common.DownSheetInfo sheetInfo = null;

	private HttpServletRequest req;
	private HttpServletResponse res;
	private String pageEncoding = "UTF-8";
	private String[] sheetData;
	private String fileName, mainHeader;
	private Map<String, String> extendParamMap;
	private String headerFontColor = "#FFFFFF";
	private String headerBackColor = "#4466AA";
	private boolean headerFontBold = true;
	private boolean isLandscape = true;
	private String fontName = "함초롬돋움";
	private short fontSize = 10;

	private HMLHelper helper = null;

	private String delimSheet = "\u0003"; // Sheet 구분자
	public void setDelimSheet(String delim) {
		delimSheet = delim;
	}
	private String delimTitle = "\u0002"; // TitleText 구분자
	public void setDelimTitle(String delim) {
		delimTitle = delim;
	}
	// 대체 구분자 (mode 1)
	private String delimSheetAlter = "\u0003_\u0003";
	private String delimTitleAlter = "\u0002_\u0002";

	public void setDelimMode(int mode){
		if(mode == 0){
			setDelimSheet("\u0003");
			setDelimTitle("\u0002");
		}else if(mode == 1){
			setDelimSheet(delimSheetAlter);
			setDelimTitle(delimTitleAlter);
		}
	}

	public void setReq(HttpServletRequest req) {
		this.req = req;
	}

	public void setRes(HttpServletResponse res) {
		this.res = res;
	}

	public void setPageEncoding(String encoding) {
		if (!"".equals(encoding)) {
			pageEncoding = encoding.toUpperCase();
		}
	}

	public void setHeaderFontColor(String headerFontColor) {
		this.headerFontColor = headerFontColor;
	}

	public void setHeaderBackColor(String headerBackColor) {
		this.headerBackColor = headerBackColor;
	}

	public void setHeaderFontBold(boolean headerFontBold) {
		this.headerFontBold = headerFontBold;
	}

	public void setFontName(String fontName) {
		if (fontName != null && !"".equals(fontName)) {
			if ("맑은고딕".equals(fontName)) {
				fontName = "맑은 고딕";
			}
			this.fontName = fontName;
		}
	}

	public void setFontSize(short fontSize) {
		this.fontSize = fontSize;
	}

	public void setLandscape(boolean isLandscape) {
		this.isLandscape = isLandscape;
	}

	public Down2Hml(HttpServletRequest req, HttpServletResponse res, String encoding) throws Exception {
		setReq(req);
		setRes(res);
		setPageEncoding(encoding);
	}

	public Down2Hml(HttpServletRequest req, HttpServletResponse res) throws Exception {
		setReq(req);
		setRes(res);
	}

	public Down2Hml() {
	}

	public void init() throws Exception {
		if (req != null) {
			setData(getData());
			setResponse();
		} else {
			sheetData = new String[0]; // request가 없으면 시트 없이 초기화만 처리.(Server to Server Job)
		}

		sheetInfo = common.new DownSheetInfo();

		helper = new HMLHelper(pageEncoding, isLandscape);
		helper.setHeaderBgColor(headerBackColor);
		helper.setHeaderFontColor(headerFontColor);
		helper.setHeaderFontBold(headerFontBold);
		helper.setFontDataName(fontName);
		helper.setFontDataHeight(fontSize);
		helper.setFontheaderName(fontName);
		helper.setFontHeaderHeight(fontSize);
		helper.makeHml();
	}

	private String getData() throws Exception {
		// data를 받을 request가 없다면 초기화만 처리.(Server to Server Job)
		if (req == null) {
			return "";
		}
		return common.getData(req, pageEncoding, "Data");
	}

	private void setData(String data) throws Exception {
		sheetData = data.split(delimSheet);
		int delimPos = sheetData[0].indexOf("\u0005");
		if (delimPos < 0) {
			// 헤더와 데이터 구분자가 없으면 유효하지 않은 data
			throw new Exception();
		}
		mainHeader = sheetData[0].substring(0, delimPos);
		fileName = getPropValue(mainHeader, "FileName");

		String PageOrientation = getPropValue(mainHeader, "DocOrientation"); // landscape(가로), portrait(세로)
		if (PageOrientation != null && !"".equals(PageOrientation)) {
			if ("landscape".equals(PageOrientation.toLowerCase())) { // Landscape(가로)
				setLandscape(true);
			} else if ("portrait".equals(PageOrientation.toLowerCase())) { // Portrait(세로)
				setLandscape(false);
			}
		}

		if (sheetInfo == null) {
			sheetInfo = common.new DownSheetInfo();
		}

		sheetInfo.extendParam = getPropValue(mainHeader, "ExtendParam");
		initExtendParam(sheetInfo.extendParam);

		sheetInfo.downloadFileName = fileName;
	}

	private void setResponse() throws Exception {
		if (fileName.indexOf(".hml") < 0) {
			fileName = fileName + ".hml";
		}
		String browserName = common.getBrowser(req);
		String encodingFileName = common.getEncodedFilename(fileName, browserName);

		// 다운로드 응답 형식 지정
		if ("Opera".equals(browserName)) {
			res.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
		} else {
			res.setHeader("Content-Type", "application/octet-stream");
		}

		res.setHeader("Content-Disposition", new StringBuilder("attachment;filename=\"").append(encodingFileName).append("\";").toString());
	}

	/**
	 * svgHtml을 이미지로 추가
	 */
	public void makeHMLImage(String svg, String titleText, String titleAlign) throws Exception {
		if (helper == null) {
			helper = new HMLHelper(pageEncoding, isLandscape);
			helper.makeHml();
		}
		if (titleText != null && !"".equals(titleText)) {
			if (titleAlign == null || "".equals(titleAlign)) {
				titleAlign = "center";
			}
			helper.addLine(titleText, titleAlign);
		}
		svg = URLDecoder.decode(svg, pageEncoding);
		String nsvg = svg.replace("undefined", "100"); 

		helper.addSvgImage(nsvg,1.0);
	}

	/**
	 * data를 받아 hml을 생성
	 */
	public void makeHML() throws Exception {
		if (helper == null) {
			init();
		}
		for (int sheet = 0; sheet < sheetData.length; sheet++){
			int delimPos = sheetData[sheet].indexOf("\u0005");
			if (delimPos < 0) {
				// 헤더와 데이터 구분자가 없으면 유효하지 않은 data
				throw new Exception();
			}

			String header = sheetData[sheet].substring(0, delimPos);
			String body = sheetData[sheet].substring(delimPos);

			sheetInfo.sheetName = getPropValue(header, "SheetName"); // sheet name
			sheetInfo.titleText = replace(getPropValue(header, "TitleText"), delimTitle, "\u0005"); // 제목
			sheetInfo.titleAlign = getPropValue(header, "TitleAlign");
			sheetInfo.headerRows = getInt(getPropValue(header, "HeaderRows"), 0);
			sheetInfo.downloadTokenValue = getPropValue(header, "downloadTokenValue");

			sheetInfo.rowHeight = getPropValue(header, "RowHeights").split("\\|", -1); // IBSheet Row Height
			sheetInfo.colWidth = getPropValue(header, "ColWidths").split("\\|", -1); // IBSheet Col Width
			sheetInfo.extendParam = getPropValue(header, "ExtendParam");

			//기본 폰트 두껍게  thead
			sheetInfo.headerFontBold = headerFontBold;

			String sAppendPrevSheet = getPropValue(header, "AppendPrevSheet");
			if(sAppendPrevSheet.equals("1") || sAppendPrevSheet.equalsIgnoreCase("true")){
				sheetInfo.AppendPrevSheet = true;
			}else{
				sheetInfo.AppendPrevSheet = false;
			}

			String colAlign = getPropValue(header, "ColAlign"); // Data정렬정보
			String colType = getPropValue(header, "RecordTypes"); // 자료형
			getPropValue(header, "RecordFormats");
			String colOrgFormat = getPropValue(header, "RecordOrgFormats"); // 원본 형식
			String colSaveName = getPropValue(header, "SaveNames"); // columnName 저장
			String datePattern = getPropValue(header, "DatePattern"); // 날짜 패턴

			// 행별 자료형, 형식정보
			String[] rowTypes = colType.split("\\^");
			int dataRowLen = rowTypes.length;
			sheetInfo.colType = new String[dataRowLen][]; // 행별 자료형
			sheetInfo.cellType = new int[dataRowLen][];
			sheetInfo.colDateFormat = new SimpleDateFormat[dataRowLen][];
			for (int j = 0; j < dataRowLen; j++) {
				sheetInfo.colType[j] = rowTypes[j].split("\\|", -1); // RecordTypes
				sheetInfo.cellType[j] = new int[sheetInfo.colType[j].length];
				sheetInfo.colDateFormat[j] = new SimpleDateFormat[sheetInfo.colType[j].length];

			}
			int colLen = sheetInfo.colType[0].length;

			sheetInfo.colAlign = setColInfo(colAlign, dataRowLen, colLen); // 행별 column정렬설정
			sheetInfo.colOrgFormat = setColInfo(colOrgFormat, dataRowLen, colLen);
			sheetInfo.colDatePattern = setColInfo(datePattern, dataRowLen, colLen);
			sheetInfo.colSaveName = setColInfo(colSaveName, dataRowLen, colLen);

			sheetInfo.cellMaxLen = new int[colLen];
			sheetInfo.cellMaxStr = new String[colLen];
			for (int k = 0; k < colLen; k++) {
				sheetInfo.cellMaxStr[k] = "";
			}

			if ((sheetInfo.sheetDesign == 1 || sheetInfo.sheetDesign == 2) && sheetInfo.excelFontSize > 0) {
				sheetInfo.sheetFontSize = sheetInfo.excelFontSize;
			}
			if ("".equals(sheetInfo.sheetFontName)) {
				sheetInfo.sheetFontName = "Dotum";
				sheetInfo.sheetFontSize = 12;
			}

			if (sheetInfo.sheetName == null || "".equals(sheetInfo.sheetName)) {
				sheetInfo.sheetName = "sheet";
			}

			// body의 처리
			ArrayList<String> rowData = new ArrayList<String>(Arrays.asList(body.split("\u0005", -1))); // body들 (제목은 아래에서 따로 추가)

			List<String[]> tableRows = new ArrayList<String[]>();
			List<String[]> tableHeader = new ArrayList<String[]>();
			int rowNum = 0;

			HmlTable tb = new HmlTable();

			int rnum, rc;
			int rowHeight = 700;
			int cellWidth = HmlTable.DEFAULT_WIDTH;

			// 각 행을 header 행 또는 data 행으로 표에 추가한다.
			int rowIdx;
			for (int r = 1; r < rowData.size() - 1; r++) {
				rowIdx = r - 1;
				rowHeight = 700;
				try {
					rowHeight = Integer.parseInt(sheetInfo.rowHeight[rowIdx]) * 80;
				} catch (Exception ex) {
				}

				String[] cells = getCells(rowData, r);
				// header
				if (r <= sheetInfo.headerRows) {
					rc = r - 1;
					rnum = tb.addHeaderRow(rowHeight);
					for (int c = 0; c < cells.length; c++) {
						if(cells[c].indexOf("\r")>-1 || cells[c].indexOf("\n")>-1){
							cells[c] = cells[c].replace("\r", "").replace("\n", "");
						}
					}
					tableHeader.add(cells);
					tb.addCellsArray(rnum, cells);
				} else {
					// body
					rc = r - sheetInfo.headerRows;
					rowNum++;
					rnum = tb.addDataRow(rowHeight);
					for (int c = 0; c < cells.length; c++) {
						if(cells[c].indexOf("\r")>-1 || cells[c].indexOf("\n")>-1){ 
							cells[c] = cells[c].replace("\r", "").replace("\n", "");
						}
					}
					tableRows.add(cells);
					tb.addCellsArray(rnum, cells);
				}
			}

			// title 추가
			if(!"".equals(sheetInfo.titleText)){
				helper.addLine(sheetInfo.titleText, sheetInfo.titleAlign);
			}

			// data 행이 있으면 열 너비와 정렬을 지정한 뒤 표를 추가한다.
			if (rowNum > 0) {
				for (int i = 0; i < tb.getColSize(); i++) {
					cellWidth = HmlTable.DEFAULT_WIDTH;
					try {
						cellWidth = Integer.parseInt(sheetInfo.colWidth[i]) * 80;
					} catch (Exception ex) {
					}
					tb.setCellWidth(i, cellWidth);
					if (sheetInfo.colAlign != null && sheetInfo.colAlign.length > 0 && sheetInfo.colAlign[0].length > i) {
						tb.setCellAlign(i, sheetInfo.colAlign[0][i]);
					} else {
						tb.setCellAlign(i, "Left");
					}
				}
				helper.addtable(tb);
			}
		}
		try {
			String svg = getExtendParam("svg");
			if (!"".equals(svg)) {
				svg = URLDecoder.decode(svg, pageEncoding);
				String nsvg = svg.replace("undefined", "100"); 
				helper.addSvgImage(nsvg,1.0);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * hml을 response하여 파일로 다운
	 */
	public void down2File() throws Exception {
		setDownFinish(false);
		helper.toStream(req, res, fileName);
	}

	/**
	 * hml을 String으로 return
	 */
	public String down2String() throws Exception {
		return helper.getXML();
	}

	/**
	 * 다운로드 완료 처리: 다운로드 쿠키를 설정하고 작업 정보를 해제
	 */
	public void setDownFinish() throws Exception {
		setDownFinish(true);
	}

	/**
	 * @param isEnd true이면 sheetInfo와 helper를 해제
	 */
	private void setDownFinish(boolean isEnd) throws Exception {
		String downloadTokenValue = sheetInfo.downloadTokenValue; // 파일 다운로드 처리를 위한 쿠키 값

		if (isEnd) {
			sheetInfo = null;
			helper = null;
		}

		// cookie 추가 - 응답 속성 지정
		Cookie cookie = new Cookie("fileDownloadToken", downloadTokenValue);
		cookie.setPath("/"); // All paths
		res.addCookie(cookie);
	}

	private String[] getCells(List<String> rowData, int rnum) {
		return getCells(rowData.get(rnum));
	}

	private String[] getCells(String rowData) {
		return rowData.split("\u007f", -1);
	}

	private List<String> getCellsList(List<String> rowData, int rnum) {
		return getCellsList(rowData.get(rnum));
	}

	private List<String> getCellsList(String rowData) {
		return Arrays.asList(rowData.split("\u007f", -1));
	}

	private String getPropValue(String h, String p) {
		try {
			return IBPacketParser.getPropValue(h, p);
		} catch (Exception ex) {
			// 값이 없을 경우에는 empty를 리턴
			return "";
		}
	}

	private String replace(String o, String f, String t) {
		return common.replace(o, f, t);
	}

	private int getInt(String str, int defaultValue) {
		int num = 0;
		try {
			num = Integer.parseInt(str);
		} catch (Exception ex) {
			num = defaultValue;
		}
		return num;
	}

	private String[][] setColInfo(String info, int dataRowLen, int colLen) throws Exception {
		return common.setColInfo(info, dataRowLen, colLen);
	}

	private String[][] listToArray(List<List<String>> list) {
		String[][] tar = new String[list.size()][list.get(0).size()];
		for (int i = 0; i < list.size(); i++) {
			List<String> sub = list.get(i);
			for (int j = 0; j < sub.size(); j++) {
				if (j <= tar[i].length) {
					tar[i][j] = sub.get(j);
				}
			}
		}
		return tar;
	}

	private String[][] arrayToArray(List<String[]> list) {
		String[][] tar = new String[list.size()][list.get(0).length];
		for (int i = 0; i < list.size(); i++) {
			tar[i] = list.get(i);
		}
		return tar;
	}

	private void initExtendParam(String extendParam) {
		if (extendParam == null || "".equals(extendParam)) {
			return;
		}
		extendParamMap = new HashMap<String, String>();
		String[] params = extendParam.split("&");
		for (int i = 0; i < params.length; i++) {
			String[] param = params[i].split("=");
			String value = "";
			if (param.length > 1) {
				value = param[1];
			}
			extendParamMap.put(param[0], value);
		}
		return;
	}

	private String getExtendParam(String key) throws Exception {
		if (extendParamMap.containsKey(key)) {
			return extendParamMap.get(key);
		}
		return "";
	}
}
