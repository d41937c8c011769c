/*
 * Builds an Apache POI workbook from the delimited text payload that a grid client posts, and
 * finishes the HTTP download by setting a token cookie. setService stores the request and
 * response, and setData (or getData) supplies the payload, which is split into one segment per
 * sheet. makeExcel parses each segment's header into a DownSheetInfo through Common, writes its
 * rows cell by cell, and starts a new sheet when the row limit is reached. It then rewrites image
 * tags and date formats, renders any SVG charts into extra sheets, and calls setDownFinish. State
 * shared across calls includes the current sheetInfo, the workbook, the used sheet names and the
 * running sheet index, so one instance serves one download.
 */
package com.calnelin.ibsheet7.ibsheet.excel;

import com.calnelin.ibsheet7.ibsheet.hwpml.SVGHelper;
import com.calnelin.ibsheet7.util.Common;
import com.calnelin.ibsheet7.util.DirectDown2ExcelCallbackInterface;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * <pre>
 * 다운로드 처리하는 클래스
 * </pre>
 */

public final class Down2Excel extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Request
	 */
	private HttpServletRequest request_;

	/**
	 * Response
	 */
	private HttpServletResponse response_;

	/**
	 * 웹 최상위 경로
	 */
	private String webRoot_ = "";

	/**
	 * 서버 도메인
	 */
	private String webServerDomain_ = "";

	/**
	 * 서버 쪽 임시파일 경로
	 */
	private String tempRoot_ = "";

	/**
	 * 파일 인코딩
	 */
	private String pageEncoding_ = "EUC-KR";

	/**
	 * 트리에서 표시 가능한 모양
	 */
	private String treeChar_ = "…";

	/**
	 * 기본 폰트 사이즈
	 */
	private short defaultFontSize_ = 11;

	/**
	 * 기본 폰트
	 */
	private String defaultFontName_ = "";

	/**
	 * 설정된 폰트 사이즈
	 */
	private short globalFontSize_ = 0;

	/**
	 * 설정된 폰트
	 */
	private String globalFontName_ = "";

	/**
	 * 설정된 줄바꿈 여부
	 */
	private Boolean globalWordWrap_ = null;

	/**
	 * 설정된 Header 글씨 칼라
	 */
	private String globalHeaderFontColor_ = "";

	/**
	 * 설정된 배경 칼라
	 */
	private String globalHeaderBgColor_ = "";

	/**
	 * 설정된 Header 글씨 Bold 여부
	 */
	private boolean globalHeaderFontBold_ = false;

	/**
	 * 토큰값
	 */
	private String downloadTokenValue = "";

	/**
	 * 엑셀 다운로드 파일명
	 */
	private String downloadExcelFileName_ = "";

	/**
	 * 엑셀 포맷
	 */
	private String excelFormat_ = "";

	/**
	 * 시트명 체크용
	 */
	private List<String> sheetNames = new ArrayList<String>();

	/**
	 * 시트 Index
	 */
	private int sheetindex_ = 2;

	/**
	 * 새로운 시트번호
	 */
	private int newSheetNo_ = 0;

	/**
	 * 최대 Row 수
	 */
	private int maxRowLimit_ = 1000000;

	/**
	 * 클라이언트에서 가져오는 데이터
	 */
	private String[] sheetData_;

	/**
	 * 원격 이미지 다운로드를 허용할지
	 */
	private boolean allowDownRemoteimg_ = false;

	/**
	 * Direct 엑셀다운로드 기능 사용여부
	 */
	private boolean isDirect_ = false;

	/**
	 * Does the parsing, styling and cell writing; DownSheetInfo and SheetStyle are inner classes
	 * of Common and are created through this same instance.
	 */
	private Common common = new Common(); // common 객체 선언

	/**
	 * 이미지 다운로드 정보
	 */
	private HashMap<String, Integer> imageList_ = new HashMap<String, Integer>();

	/**
	 * 기타 추가 파라미터
	 */
	private HashMap<String, String> extendParamMap_ = null;

	/**
	 * 이미지 처리 방식 (0 ~ 2)
	 */
	private int imageProcessType = 0;

	/**
	 * XLSX 대용량 다운로드 여부
	 */
	private boolean isXlsxMulti = false;

	/**
	 * 구분자 데이터 - Sheet
	 */
	private String delimSheet = "\3";
	
	/**
	 * 구분자 데이터 설정
	 * @param delimSheet
	 */
	public void setDelimSheet(String delimSheet) {
		// setData splits the payload with this value, and so does setDownFinish when it re-reads
		// the data. It must therefore be set before either of them runs.
		this.delimSheet = delimSheet;
	}

	/**
	 * 구분자 데이터 - Title
	 */
	private String delimTitle = "\2";

	/**
	 * 구분자 데이터 설정
	 * @param delimTitle
	 */
	public void setDelimTitle(String delimTitle) {
		// Passed to Common.setDownSheetInfo for every segment in makeExcel and setDownFinish.
		this.delimTitle = delimTitle;
	}
	
	/**
	 * Used by setDelimMode(1): each base delimiter character is wrapped around an underscore.
	 */
	private String delimSheetAlter = "\3" + "_" + "\3";
	private String delimTitleAlter = "\2" + "_" + "\2";

	/**
	 * 구분자 Mode 설정
	 * @param mode
	 */
	public void setDelimMode(int mode) {
		// Mode 0 restores the single-character delimiters and mode 1 picks the alternates. Any
		// other mode leaves the current delimiters unchanged.
		if( mode == 0 ) {
			setDelimSheet("\3");
			setDelimTitle("\2");
		} else if( mode == 1 ) {
			setDelimSheet(delimSheetAlter);
			setDelimTitle(delimTitleAlter);
		}
	}

	/**
	 * 엑셀에 대한 내부 구조체
	 */
	Common.DownSheetInfo sheetInfo = common.new DownSheetInfo();

	/**
	 * 엑셀 workbook
	 */
	private Workbook workbook = null;

	/**
	 * Lower-cased chart sheet names already handed out, checked by getChartName together with
	 * sheetNames.
	 */
	private List<String> chartNames = new ArrayList<String>();

	/**
	 * Suffix counter for clashing chart names; it is shared by all charts and is never reset.
	 */
	private int chartindex = 1;
	
	/**
	 * 임시파일 제거 할지 여부
	 */
	private boolean deleteTempFile = false;

	/**
	 * 생성자
	 */
	public Down2Excel() {

	}

	/**
	 * 생성자
	 */
	public Down2Excel(boolean isXlsxMulti) {
		// When true, makeExcel builds a streaming SXSSFWorkbook for xlsx output instead of an
		// XSSFWorkbook. The template-file branch still loads an XSSFWorkbook.
		this.isXlsxMulti = isXlsxMulti;
	}

	/**
	 * 서비스
	 * 
	 * @param request
	 * @param response
	 */
	public void setService(HttpServletRequest request, HttpServletResponse response) {
		// request, response 를 저장한다.
		request_ = request;
		// getData returns an empty string while the request is unset, and makeExcel calls
		// setDownFinish only when a response is set.
		response_ = response;
	}

	/**
	 * 페이지 인코딩 설정
	 * 
	 * @param encoding
	 *            - 인코딩
	 */
	public void setPageEncoding(String encoding) {
		// An empty argument keeps the EUC-KR default; otherwise the value is stored upper-cased,
		// so "utf-8" becomes "UTF-8".
		if (!"".equals(encoding)) {
			pageEncoding_ = encoding.toUpperCase();
		}
	}

	/**
	 * 웹 최상위 경로 설정
	 * 
	 * @param path
	 *            - 웹 최상위 경로
	 */
	public void setWebRoot(String path) {
		webRoot_ = path;
	}

	/**
	 * 웹 서버 도메인 설정
	 * 
	 * @param domain
	 *            - 웹 서버 도메인
	 */
	public void setWebServerDomain(String domain) {
		webServerDomain_ = domain;
	}

	/**
	 * 서버 임시 파일 경로 설정
	 * 
	 * @param path
	 *            - 임시파일 경로
	 */
	public void setTempRoot(String path) {
		tempRoot_ = path;
	}

	/**
	 * 트리에서 사용할 문자를 설정
	 * 
	 * @param treeChar
	 *            - 트리 표시 문자
	 */
	public void setTreeChar(String treeChar) {
		treeChar_ = treeChar;
	}

	/**
	 * 문서의 기본 폰트를 설정
	 * 
	 * @param fontName
	 *            - 폰트명
	 */
	public void setDefaultFontName(String fontName) {
		defaultFontName_ = fontName;
	}

	/**
	 * 문서의 기본 폰트 사이즈 설정
	 * 
	 * @param fontSize
	 *            - 폰트 사이즈
	 */
	public void setDefaultFontSize(short fontSize) {
		defaultFontSize_ = fontSize;
	}

	/**
	 * 다운로드 파일명
	 * 
	 * @return 파일명
	 */
	public String getDownloadFileName() {
		return downloadExcelFileName_;
	}

	/**
	 * 원격 에미지 다운로드 기능을 허용할 지 설정
	 * 
	 * @param allow
	 *            - 다운로드 허용 flag
	 */
	public void setAllowDownloadRemoteImg(boolean allow) {
		allowDownRemoteimg_ = allow;
	}
	
	/**
	 * 디버깅 여부
	 * 
	 * @param mode
	 *            - 모드
	 */
	public void setDebug(boolean mode) {
		common.SetDebug(mode);
	}

	/**
	 * Client로 부터 데이터를 가져온다.
	 * 
	 * @throws Exception
	 */
	public String getData() throws Exception {
		if (request_ == null)
			return "";
		// Reads the request parameter named "Data" through Common, decoded with the page encoding.
		return common.getData(request_, pageEncoding_, "Data");
	}

	/**
	 * key에 해당하는 request 값을 가져온다
	 * 
	 * @param Key 키 Data
	 * @return 해당 값
	 * @throws Exception 모든 예외데이터
	 */
	public String getData(String Key) throws Exception {
		if (request_ == null)
			return "";
		return common.getData(request_, pageEncoding_, Key);
	}

	/**
	 * Client로 부터 데이터를 설정한다.
	 * 
	 * @param data
	 */
	public void setData(String data) throws Exception {
		// String.split drops trailing empty segments. parseIBSheetInfo(0) fills sheetInfo from the
		// first segment so that getExtendParam and getWorkbookPassword work before makeExcel runs.
		sheetData_ = data.split(delimSheet);
		parseIBSheetInfo(0);
	}

	/**
	 * Direct 엑셀다운로드 기능을 사용할 것인지 설정
	 * 
	 * @param mode
	 *            - 모드
	 */
	public void SetDirect(boolean mode) {
		// When true, makeExcel replaces the last body segment with rows taken from the request
		// attribute SHEETDATA (or SHEETDATA1, SHEETDATA2 and so on for later sheets). It also
		// applies the Seq, PhoneNo and Text conversions to those rows.
		isDirect_ = mode;
	}

	/**
	 * response 의 outputStream 정보
	 * 
	 * @return response의 outputStream 정보
	 */
	public ServletOutputStream getOutputStream() throws Exception {
		// Needs setService to have been called first.
		return response_.getOutputStream();
	}

	/**
	 * 설정된 폰트를 설정할 것인지 설정
	 * 
	 * @param fontName
	 *            - 폰트명
	 */
	public void setFontName(String fontName) {
		globalFontName_ = fontName;
	}

	/**
	 * 설정된 폰트사이즈를 설정할 것인지 설정
	 * 
	 * @param fontSize
	 *            - 폰트 사이즈
	 */
	public void setFontSize(short fontSize) {
		globalFontSize_ = fontSize;
	}

	/**
	 * Wordwrap
	 * 
	 * @param isWrap
	 *            - WordWrap 
	 */
	public void setWordWrap(boolean isWrap) {
		// Stored as a Boolean so that null means no override; SetDefaultCellStyle receives it for
		// every sheet.
		globalWordWrap_ = isWrap;
	}

	/**
	 * 설정된 Header 글씨 칼라
	 * 
	 * @param fontColor
	 *            - 글씨 칼라
	 */
	public void setHeaderFontColor(String fontColor) {
		// Only the '#' is removed, so "#FF0000" is stored as "FF0000".
		globalHeaderFontColor_ = fontColor.replace("#", "");
	}

	/**
	 * 설정된 Header 배경 칼라
	 * 
	 * @param bgColor
	 *            - 배경 칼라
	 */
	public void setHeaderBackColor(String bgColor) {
		globalHeaderBgColor_ = bgColor.replace("#", "");
	}

	/**
	 * 설정된 Header 글씨체 Bold 유무
	 * 
	 * @param bHeaderFontBold
	 *            - Bold 유무
	 */
	public void setHeaderFontBold(boolean bHeaderFontBold) {
		globalHeaderFontBold_ = bHeaderFontBold;
	}

	/**
	 * 이미지 처리 방식 설정
	 * 
	 * @param typ
	 *            - 처리 방식 (0 ~ 2, 범위 밖이면 0)
	 */
	public void setImageProcessType(int typ) {
		// Out-of-range values fall back to 0, so 5 and -1 both become 0.
		if (typ < 0 || typ > 2) {
			typ = 0;
		}
		imageProcessType = typ;
	}

	/**
	 * 임시 파일 삭제 flag
	 * 
	 * @param deleteTempFile
	 *            - 임시파일 삭제 유무
	 */
	public void setDeleteTempFile(boolean deleteTempFile) {
		// Checked only in setDownFinish, and only for an SXSSFWorkbook.
		this.deleteTempFile = deleteTempFile;
	}

	/**
	 * 기타 추가 파라미터 조회
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getExtendParam() throws Exception {
		// Reflects whichever segment sheetInfo was last parsed from: the first after setData, the
		// last after makeExcel.
		return sheetInfo.extendParam;
	}

	/**
	 * 기타 추가 특정 파라미터 조회
	 * 
	 * @param key
	 *            - 파라미터 키값
	 * @return 파라미터값
	 * @throws Exception
	 */
	public String getExtendParam(String key) throws Exception {
		// The map is parsed once, on the first call, and then cached, so later changes to
		// sheetInfo do not show here. For example, "Svg=abc&ChartPos=1" yields Svg→abc and
		// ChartPos→1. "Flag" with no '=' maps to "", and "a=b=c" keeps only b. Keys that are not
		// present return null.
		if (extendParamMap_ == null) {

			extendParamMap_ = new HashMap<String, String>();

			if (!"".equals(sheetInfo.extendParam)) {
				String[] params = sheetInfo.extendParam.split("&");
				for (int i = 0; i < params.length; i++) {
					String[] param = params[i].split("=");

					String value = "";

					if (param.length > 1)
						value = param[1];

					extendParamMap_.put(param[0], value);
				}
			}
		}

		return extendParamMap_.get(key);
	}

	/**
	 * 워크북 패스워드
	 * 
	 * @return 패스워드
	 */
	public String getWorkbookPassword() {
		return sheetInfo.workbookPassword;
	}

	
	/**
	 * IBSheet에 대한 전반적인 데이터 설정
	 * 
	 * @param idxDownSheetInfo
	 *            - sheetIndex
	 */
	public void parseIBSheetInfo(int idxDownSheetInfo) throws Exception {
		// The header is the text before the first "\5". A segment without that marker prints a
		// message and throws a plain Exception.
		int delimPos = sheetData_[idxDownSheetInfo].indexOf("\5");

		if (delimPos < 0) {
			System.out.println("download Excel data is not valid.");
			throw new Exception();
		}

		String header = sheetData_[idxDownSheetInfo].substring(0, delimPos);

		sheetInfo = common.new DownSheetInfo();

		try {
			// Replaces sheetInfo with a fresh instance filled from this header, so earlier values
			// are not kept.
			common.setGlobalDownSheetInfo(sheetInfo, header);
		} catch (Exception e) {
			throw e;
		}
	}

	/** 
	 * Callback을 통한 추가 데이터를 Row에 연결 시켜주는 콜백이벤트(인터페이스)
	 */
	private DirectDown2ExcelCallbackInterface callbackEvent;

	/**
	 * Callback을 통한 추가 데이터를 Row에 연결시켜주는 콜백의 이벤트 설치
	 */
	public void EventRegistration(DirectDown2ExcelCallbackInterface event) {
		// With a callback registered, makeExcel pulls rows page by page instead of in a single
		// pass.
		this.callbackEvent = event;
	}

	/**
	 * 엑셀 파일 생성
	 * 
	 * @return
	 * @throws Exception
	 */
	public Workbook makeExcel() throws Exception {
		try {
			if ("".equals(webServerDomain_)) {
				try {
					// Fallback domain built from the request when none was configured. The port is
					// left out only when it is 80, so https on 443 gets ":443". Any failure, such
					// as an unset request, is ignored and the domain stays empty.
					webServerDomain_ = request_.getScheme() + "://" + request_.getServerName() + (request_.getServerPort() != 80 ? ":" + request_.getServerPort() : "");
				} catch (Exception e) {

				}
			}

			Sheet sheet;

			// Carry the sheet and the next row position of the previous segment, so that a segment
			// with AppendPrevSheet keeps writing into the same sheet below it.
			Sheet sheetPrev = null;
			int rowNumberPrev = 0;

			int max = sheetData_.length;
			// Each payload segment is one grid: its own header, rows and styles, but a shared
			// workbook.
			for (int nSheetSN = 0; nSheetSN < max; nSheetSN++) {
				// 헤더 파싱
				int delimPos = sheetData_[nSheetSN].indexOf("\5");

				if (delimPos < 0) {
					System.out.println("download Excel data is not valid.");
					throw new Exception();
				}

				String header = sheetData_[nSheetSN].substring(0, delimPos);
				// The body keeps its leading "\5". Splitting titleText + body on "\5" therefore
				// puts the title text (or "") first, and the rows loop later skips that first
				// element.
				String body = sheetData_[nSheetSN].substring(delimPos);

				sheetInfo = common.new DownSheetInfo();

				// A fresh DownSheetInfo per segment, so settings do not leak from one grid to the
				// next.
				common.setDownSheetInfo(sheetInfo, header, nSheetSN, imageList_, treeChar_, webRoot_, defaultFontName_, defaultFontSize_, globalFontName_, globalFontSize_, allowDownRemoteimg_, webServerDomain_, tempRoot_, globalHeaderFontColor_, globalHeaderBgColor_, globalHeaderFontBold_, imageProcessType, delimTitle);

				downloadTokenValue = sheetInfo.downloadTokenValue;

				/**
				 * 칼럼타입 배열의 데이터 행 수
				 */
				int dataRowLen = sheetInfo.colType.length;

				/**
				 * 칼럼타입 배열의 칼럼 수
				 */
				int colLen = sheetInfo.colType[0].length;

				// Only the first segment sets the download headers, file name and format; later
				// segments inherit ExcelFormat.
				if (nSheetSN == 0) {
					common.setExcelDownLoadHeader(request_, response_, sheetInfo);
					downloadExcelFileName_ = sheetInfo.downloadFileName;
					excelFormat_ = sheetInfo.ExcelFormat;
					
					if (excelFormat_.equals("xls")) {
						workbook = new HSSFWorkbook();
						// xls sheets are capped at 65535 rows here; otherwise the field's 1000000
						// applies.
						maxRowLimit_ = 65535;
					} else {
						
						if(isXlsxMulti) workbook = new SXSSFWorkbook(SXSSFWorkbook.DEFAULT_WINDOW_SIZE);
						else workbook = new XSSFWorkbook();
					}

					// 서식설정 파일이 있다면 처리
					if (!"".equals(sheetInfo.tempFile)) {
						File f = new File(sheetInfo.tempFile);
						if (f.exists() && f.canRead()) {
							if (excelFormat_.equals("xls")) {
								workbook = new HSSFWorkbook(new FileInputStream(f));
								maxRowLimit_ = 65535;
							} else {
								workbook = new XSSFWorkbook(new FileInputStream(f));
							}
						} else {
							sheetInfo.tempFile = "";
						}
					}
				} else {
					sheetInfo.ExcelFormat = excelFormat_;
				}

				// workbook 이 없으면 생성
				if(workbook == null) {
					if(isXlsxMulti) workbook = new SXSSFWorkbook(SXSSFWorkbook.DEFAULT_WINDOW_SIZE);
					else workbook = new XSSFWorkbook();
				}

				ArrayList<String> rowData = new ArrayList<String>(Arrays.asList((sheetInfo.titleText + body).split("\5", -1)));

				if (isDirect_) {
					String directDataName = "SHEETDATA";

					if (nSheetSN > 0)
						directDataName += String.valueOf(nSheetSN);

					// Drops the trailing body element before appending the rows that Common reads
					// from the request attribute.
					rowData.remove(rowData.size() - 1);

					common.getDirectDown2ExcelData((List) request_.getAttribute(directDataName), rowData, sheetInfo, colLen);
				}

				// Styles are rebuilt for every segment from that segment's sheetInfo.
				Common.SheetStyle sheetStyle = common.new SheetStyle();

				common.SetDefaultCellStyle(workbook, sheetInfo, sheetStyle, globalWordWrap_);

				sheet = null;

				int rowHeightLen = sheetInfo.rowHeight.length;
				int rowNumber = 0;
				int pageNum = 1;
				int j = 0;

				boolean isStop = false;

				int lastMergeNum = 0;

				// lastMergeNum is the largest sum of the first and third comma fields among
				// space-separated userMerge entries; for example, "0,0,3,2" gives 3. Malformed
				// entries are skipped. This is only done when there is title text.
				if (!("".equals(sheetInfo.titleText)) && !("".equals(sheetInfo.userMerge))) {

					String[] Merges = sheetInfo.userMerge.split(" ");

					for (String m : Merges) {
						try {
							int mRows = Integer.parseInt(m.split(",", 4)[0]) + Integer.parseInt(m.split(",", 4)[2]);
							if (mRows > lastMergeNum)
								lastMergeNum = mRows;
						} catch (Exception e) {
						}
					}
				}

				// Each pass writes the rows currently in rowData. Without a callback, isStop is
				// set at once and the loop makes a single pass. With a callback, a null page from
				// pageCallback at page 2 or later ends the loop right here after widths are set. A
				// null first page marks the stop, and its pass still runs before the loop ends.
				while (true) {

					if (null != callbackEvent) {
						List<Map<String, String>> li = callbackEvent.pageCallback(pageNum);

						if (li == null) {
							rowData.add("");
							isStop = true;
						} else {
							common.getDirectDown2ExcelCallback(li, rowData, sheetInfo, colLen, pageNum);
						}

						// 2페이지 이후에 null 이 오면 종료
						if (++pageNum > 2 && isStop) {
							// Uses the last row written (rowNumber - 1) on the sheet chosen in an
							// earlier pass, so column widths are set from it.
							int rid = ((rowNumber - 1) % maxRowLimit_);
							Row row = sheet.getRow(rid);

							if (row == null) {
								row = sheet.createRow(rid);
							}

							common.setCellWidth(sheetInfo, workbook, sheet, row, rowNumber, sheetStyle);

							break;
						}
					} else {
						// callback 이 설정되지 않은 경우
						isStop = true;
					}

					int maxRow = rowData.size() - 1;

					// A maxRow of 0 or 1 means there are no data rows between the leading and
					// trailing elements. Without a template, an empty named sheet is still created
					// so the segment keeps its sheet. With a template, nothing is created, and the
					// loop asks for the next page unless it must stop.
					if (maxRow == 0 || maxRow == 1) {
						// 데이터가 없고 더 받을 페이지도 없으면 종료
						if (!"".equals(sheetInfo.tempFile)) {
							if (isStop)
								break;

							continue;
						}

						sheet = workbook.createSheet();
						String newSheetName = getSheetName(sheetInfo.sheetName);
						workbook.setSheetName(newSheetNo_++, newSheetName);

						if (isStop)
							break;
					} else {
						// r walks rowData elements 1 to maxRow-1, skipping the leading and
						// trailing ones, while j counts rows written for this segment across all
						// pages. Example: empty title and body "\5a\5b\5" give 4 elements, maxRow
						// 3, so only "a" and "b" are written.
						for (int r = 0; r < (maxRow - 1); ++r) {
							// On the first row, rowNumber is set to the template start row or to
							// report StartRow minus 1, and then incremented, making it 1-based.
							// With neither, it becomes 1, which is POI row index 0.
							if (++j == 1) {
								if (!"".equals(sheetInfo.tempFile))
									rowNumber = sheetInfo.startRow;

								if (sheetInfo.reportData != null && !"".equals(sheetInfo.reportData.StartRow))
									rowNumber = Integer.parseInt(sheetInfo.reportData.StartRow) - 1;

								rowNumber += j;
							}

							// 데이터 입력중일 때는 신규 생성하지 않음. (서식파일을 사용할 경우는 신규 생성하지 않음)
							if (j == 1 || ((rowNumber % maxRowLimit_) == 1)) {
								// 서식파일 사용전에는 new sheet 가 생성도지 않도록 처리.
								if (!"".equals(sheetInfo.tempFile)) {
									// With a template, rows past the limit end this page instead
									// of spilling onto another sheet.
									if (rowNumber > maxRowLimit_)
										break;

									// Template sheets are looked up by name, then by the sheetNo
									// index, and created only if both lookups fail.
									sheet = workbook.getSheet(sheetInfo.sheetName);
									if (sheet == null) {
										try {
											sheet = workbook.getSheetAt(sheetInfo.sheetNo);
										} catch (Exception ex) {
											sheet = workbook.createSheet();
										}
									}
								} else
								// 서식사용시에는 seet 생성이 안되도록 처리
								if ((nSheetSN != 0) && sheetInfo.AppendPrevSheet) {
									sheet = sheetPrev;
									rowNumber = rowNumber + rowNumberPrev;
								} else {
									sheet = workbook.createSheet();
									String newSheetName = getSheetName(sheetInfo.sheetName);
									workbook.setSheetName(newSheetNo_++, newSheetName);
									sheetPrev = null;
									rowNumberPrev = 0;
								}

								if (j == 1)
									common.setReportData(sheetInfo, workbook, sheet, rowNumber);
							}

							// 최대치 초과시 새로운 시트 생성
							if ((sheet != null) && ((sheet.getLastRowNum() >= (maxRowLimit_ - 1)) || (rowNumber >= maxRowLimit_))) {
								sheet = workbook.createSheet();
								sheetInfo.sheetNo++;
								newSheetNo_++;

								if (sheetInfo.AppendPrevSheet) {
									rowNumberPrev = rowNumber;
									sheetPrev = sheet;
								}

								rowNumber = sheetInfo.startRow+1;
							}

							// Selects which colType row applies to this row, counting past the
							// header and title rows. For example, with headerRows 1, titleRowCnt 0
							// and dataRowLen 2, j = 2, 3, 4 gives 0, 1, 0.
							int recordTypeIndex = ((j - 1) - sheetInfo.headerRows + sheetInfo.titleRowCnt) % dataRowLen;
							// Maps the 1-based rowNumber to a 0-based index within the current
							// sheet, modulo the limit.
							int rid = ((rowNumber - 1) % maxRowLimit_);
							Row row = sheet.getRow(rid);

							if (row == null) {
								row = sheet.createRow(rid);
							}

							// The -1 limit keeps trailing empty cells, so column positions stay
							// aligned with colType.
							String[] cells = rowData.get(r + 1).split("\177", -1);

							int cellCnt = colLen;

							// titleText 의 Cell 이 추가시 증가 반영
							if (j <= sheetInfo.titleRowCnt)
								cellCnt = cells.length;

							int colNo = 0;

							// 서식설정 파일이 있다면 처리
							if (!"".equals(sheetInfo.tempFile))
								colNo = sheetInfo.startCol;

							// Without a template, each cell is created anew. With a template,
							// existing cells are reused so their styles survive. Columns beyond
							// the supplied cells are set to "".
							for (int k = 0; k < cellCnt; k++) {
								Cell cell;

								// 서식설정 파일이 없다면 처리
								if ("".equals(sheetInfo.tempFile))
									cell = row.createCell(colNo);
								else {
									cell = row.getCell(colNo);

									if (cell == null)
										cell = row.createCell(colNo);
								}

								colNo++;

								// 데이터가 있는 셀
								if (k < cells.length) {

									// Windows line breaks are normalised to "\n" before the value
									// is written.
									if(cells[k] != null && !"".equals(cells[k]) &&  cells[k].indexOf("\r\n") > -1){
										cells[k] = cells[k].replaceAll("\r\n", "\n");
									}

									// Direct-mode conversions skip the header and merged title
									// rows, and always read colType and colFormat row 0. A blank
									// Seq cell gets (r+1) - headerRows - lastMergeNum; for
									// example, r = 1, headerRows = 1 and lastMergeNum = 0 give 1.
									if (rowNumber > (sheetInfo.headerRows + lastMergeNum) && isDirect_) {
										String colType = sheetInfo.colType[0][k];
										String colFormat = sheetInfo.colFormat[0][k];

										if ("Seq".equals(colType) && "".equals(cells[k]))//seq 형태면서 값이 없다면 셋팅(header영역 제외)
											cells[k] = String.valueOf((r+1) - sheetInfo.headerRows - lastMergeNum);

										else if ("PhoneNo".equals(colFormat))
											cells[k] = Common.getPhoneNo(cells[k]);

										else if ("Text".equals(colType) && colFormat.indexOf("#") > -1)
											cells[k] = Common.getStr(cells[k], colFormat);
									}

									common.setCellValue(workbook, sheet, sheetInfo, sheetStyle, cell, j, cells[k], rowNumber, recordTypeIndex, k);
								} else {
									cell.setCellValue("");
								}
							}

							common.setRowHeight(sheetInfo, row, j, isDirect_, rowHeightLen);

							// Finalises the sheet when rowNumber hits a multiple of the limit, or
							// on the last row of this pass. The merge mode and row offset passed
							// to Common depend on whether there is report data, whether this is
							// the first created sheet, and whether the sheet was appended to.
							if ((rowNumber % maxRowLimit_ == 0) || (j == maxRow - 1)) {
								if (sheetInfo.reportData == null && newSheetNo_ != 1) {
									if (rowNumber > maxRowLimit_) {
										common.setMergeCell(sheetInfo, sheet, 1, 0);
									} else {
										common.setMergeCell(sheetInfo, sheet, 3, rowNumberPrev);
									}
								} else {
									if (!sheetInfo.AppendPrevSheet && (nSheetSN == 0)) {
										common.setMergeCell(sheetInfo, sheet, 3, 0);
									} else {
										common.setMergeCell(sheetInfo, sheet, 3, rowNumberPrev);
									}
								}

								common.setCellWidth(sheetInfo, workbook, sheet, row, rowNumber, sheetStyle);
								common.setReportColumnRowSize(sheetInfo.reportData, cellCnt, sheet, rowNumber);
								common.setReportLabelBorderSet(sheetInfo, workbook, sheet, cellCnt, rowNumber);
								setExplicitListConstraint(sheetInfo, sheet, dataRowLen, colLen, rowNumber);

							}

							// Runs after the cells are written, on every row.
							common.setReportDataDataPattern(sheetInfo, workbook, row, cells, cellCnt);

							++rowNumber;
						}

						if (isStop) {
							break;
						}

						// Emptied so that the next callback page adds only new rows.
						rowData = new ArrayList<String>();
					}
				}

				// Saved for a following segment that sets AppendPrevSheet.
				sheetPrev = sheet;
				rowNumberPrev = rowNumber;
			}
		} catch (Exception e) {
			throw e;
		} catch (Error e) {
			throw e;
		}

		// 이미지 태그 및 날짜 서식 후처리
		Sheet s;
		// Post-pass over every cell of every sheet, including sheets from earlier segments and
		// template content.
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			s = workbook.getSheetAt(i);

			Iterator<Row> ri = s.rowIterator();
			while (ri.hasNext()) {
				Row r = ri.next();
				Iterator<Cell> ci = r.cellIterator();
				while (ci.hasNext()) {
					Cell c = ci.next();
					String ss = "";
					// Only string cells and other non-numeric, non-blank types are read as text;
					// read failures leave ss empty.
					if (c.getCellType() == Cell.CELL_TYPE_STRING) {
						ss = c.getStringCellValue();
					} else if (c.getCellType() == Cell.CELL_TYPE_NUMERIC || c.getCellType() == Cell.CELL_TYPE_BLANK) {
						// 숫자, 빈 셀은 문자열을 읽지 않음
					} else {
						try {
							ss = c.getStringCellValue();
						} catch (Exception e) {
						}
					}

					// Text inside image tags is treated as an image source. The cell is cleared,
					// and drawImage gets a 1-based row and a column made relative to startCol,
					// using the last parsed sheetInfo. Drawing errors are ignored.
					if (ss.indexOf("<image>") > -1 && ss.indexOf("</image>") > -1) {
						c.setCellValue("");
						ss = ss.replace("<image>", "").replace("</image>", "");

						try {
							common.drawImage(workbook, s, sheetInfo, r.getRowNum() + 1, c.getColumnIndex() - sheetInfo.startCol, ss);
						} catch (Exception e) {
						}
					}

					try {
						// Separators in date formats are quoted so that they print literally; for
						// example, yyyy-mm-dd becomes yyyy"-"mm"-"dd. A format with no separator
						// becomes yyyy"-"MM"-"dd. The style is changed in place, so other cells
						// sharing it then contain a quote and are left alone.
						if (!"".equals(c.getCellStyle().getDataFormatString()) && c.getCellType() == Cell.CELL_TYPE_NUMERIC && DateUtil.isCellDateFormatted(c)) {
							DataFormat df = workbook.createDataFormat();
							String ff = c.getCellStyle().getDataFormatString();

							if (ff.indexOf("\"") < 0) {
								if (ff.indexOf("-") > -1)
									c.getCellStyle().setDataFormat(df.getFormat(ff.replace("-", "\"-\"")));
								else if (ff.indexOf("/") > -1)
									c.getCellStyle().setDataFormat(df.getFormat(ff.replace("/", "\"/\"")));
								else if (ff.indexOf(".") > -1)
									c.getCellStyle().setDataFormat(df.getFormat(ff.replace(".", "\".\"")));
								else
									c.getCellStyle().setDataFormat(df.getFormat("yyyy\"-\"MM\"-\"dd"));
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}

		// Chart parameters come from the cached extend-param map. Any failure in this block, such
		// as a non-numeric ChartPos, silently skips every chart that has not yet been added.
		try {
			String svg = getExtendParam("Svg");
			String imageWidth = getExtendParam("ImageWidth");
			String chartName = getExtendParam("ChartName");
			String chartPos = getExtendParam("ChartPos");
			int width = 800;
			int chartN = 0;
			String name = "Chart";

			// 전달받은 SVG가 없는 경우 차트 시트를 생성하지 않음
			if (svg != null && !"".equals(svg)) {
				// The SVG is URL-decoded as UTF-8, and "undefined" is replaced with "100". Several
				// charts are separated by '|', with names and widths as parallel '|' lists.
				svg = URLDecoder.decode(svg, "UTF-8").replace("undefined", "100");

				// A ChartPos of 1 makes svg2Image move each chart sheet to the position given by
				// its index in the list.
				if (chartPos != null && !"".equals(chartPos))
					chartN = Integer.parseInt(chartPos);

				String[] arSVG = svg.split("\\|");
				int chartLen = arSVG.length;
				String[] arrChartName = new String[chartLen];

				if (chartName != null && !"".equals(chartName)) {
					arrChartName = chartName.split("\\|");
				}

				String[] arrImageWidth = new String[chartLen];

				if (imageWidth != null && !"".equals(imageWidth))
					arrImageWidth = imageWidth.split("\\|");
				for (int i = 0; i < chartLen; i++) {
					try {
						if (arrImageWidth.length > i) {
							if (arrImageWidth[i] != null && !"".equals(arrImageWidth[i])) {
								width = Integer.parseInt(arrImageWidth[i]);
								// Widths outside 400 to 8000 fall back to 800, and a blank entry
								// keeps the previous chart's width. For example, "1000||300" gives
								// 1000, 1000 and 800.
								if (width < 400 || width > 8000) {
									width = 800;
								}
							}
						} else {
							width = 800;
						}
						// A missing name falls back to "Chart", and getChartName then makes it
						// unique.
						if (arrChartName.length > i) {
							name = arrChartName[i];
						} else {
							name = "Chart";
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					name = getChartName(name);
					svg2Image(workbook, arSVG[i], name, chartN, width, i);
				}
			}
		} catch (Exception e) {
		}

		// The token cookie is set only when there is a response to add it to.
		if (response_ != null) {
			setDownFinish();
		}

		return workbook;
	}

	/**
	 * 작업 완료
	 * 
	 * @throws Exception
	 */
	public void setDownFinish() throws Exception {
		// If no token was recorded, the "Data" parameter is read again and the last segment parsed
		// just to recover it. sheetData_ and sheetInfo are then cleared.
		if (downloadTokenValue.equals("")) {
			sheetData_ = getData().split(delimSheet);

			int i = sheetData_.length - 1; // 마지막 Sheet Data 이용

			int delimPos = sheetData_[i].indexOf("\5");

			if (delimPos < 0) {
				System.out.println("download Excel data is not valid.");
				throw new Exception();
			}

			String header = sheetData_[i].substring(0, delimPos);
			String body = sheetData_[i].substring(delimPos);

			sheetInfo = common.new DownSheetInfo();

			common.setDownSheetInfo(sheetInfo, header, i, imageList_, treeChar_, webRoot_, defaultFontName_, defaultFontSize_, globalFontName_, globalFontSize_, allowDownRemoteimg_, webServerDomain_, tempRoot_, globalHeaderFontColor_, globalHeaderBgColor_, globalHeaderFontBold_, imageProcessType, delimTitle);

			downloadTokenValue = sheetInfo.downloadTokenValue;

			sheetData_ = null;
			header = null;
			body = null;
			sheetInfo = null;
		}

		// A cookie on path "/" carrying the token; being a header, it must be added before the
		// response body is committed.
		Cookie cookie = new Cookie("fileDownloadToken", downloadTokenValue);

		cookie.setPath("/");
		response_.addCookie(cookie);
		
		// SXSSF 임시파일 삭제
		if( deleteTempFile && workbook != null) {
			// Only a streaming workbook has temporary files to remove; deletion errors are
			// ignored.
			if(workbook instanceof SXSSFWorkbook) {
				try {
					Common.deleteSXSSFTempFiles((SXSSFWorkbook) workbook);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 시트명 체크
	 */
	private String getSheetName(String name) {
		// Names are compared in lower case, and suffixes are built from the original name using
		// the shared counter. If "Data" is taken, "data" becomes "data (2)" and the next "Data"
		// becomes "Data (3)".
		String newSheetName = name;

		while (sheetNames.contains(newSheetName.toLowerCase())) {
			newSheetName = name + " (" + sheetindex_++ + ")";
		}

		sheetNames.add(newSheetName.toLowerCase());

		return newSheetName;
	}

	/**
	 * Selectbox 밸리데이션 설정
	 */
	private void setExplicitListConstraint(Common.DownSheetInfo sheetInfo, Sheet sheet, int dataRowLen, int colLen, int lastRowNum) throws Exception {
		// Only applies when the sheet requests combo validation.
		if (!sheetInfo.comboValidation) {
			return;
		}

		String[] comboList;
		CellRangeAddressList addressList;
		ArrayList<Integer> sumRow = new ArrayList<Integer>();
		boolean isSumRow;

		// Sum, sub-sum and cumulate row numbers are shifted by headerRows + titleRowCnt to match
		// the loop's row indexes; blank entries are skipped.
		for (int k = 0; k < sheetInfo.sumRow.length; k++) {
			if (!sheetInfo.sumRow[k].equals("")) {
				sumRow.add(Integer.parseInt(sheetInfo.sumRow[k]) + sheetInfo.headerRows + sheetInfo.titleRowCnt);
			}
		}

		for (int k = 0; k < sheetInfo.subSumRow.length; k++) {
			if (!sheetInfo.subSumRow[k].equals("")) {
				sumRow.add(Integer.parseInt(sheetInfo.subSumRow[k]) + sheetInfo.headerRows + sheetInfo.titleRowCnt);
			}
		}

		for (int k = 0; k < sheetInfo.cumulateRow.length; k++) {
			if (!sheetInfo.cumulateRow[k].equals("")) {
				sumRow.add(Integer.parseInt(sheetInfo.cumulateRow[k]) + sheetInfo.headerRows + sheetInfo.titleRowCnt);
			}
		}

		int sumRowLen = sumRow.size();

		// Each Combo column of each record row gets one list validation. It covers rows that start
		// at the first data row for that record offset, step by dataRowLen, stop before lastRowNum
		// and skip sum rows. For example, headerRows 1, titleRowCnt 0, dataRowLen 1 and lastRowNum
		// 5 give rows 1 to 4, shifted by startRow and startCol.
		for (int dataRow = 0; dataRow < dataRowLen; dataRow++) {
			for (int col = 0; col < colLen; col++) {
				if (sheetInfo.colType[dataRow][col].equals("Combo")) {
					// A downCombo of "CODE" lists the code values; anything else lists the display
					// text.
					if ("CODE".equals(sheetInfo.downCombo)) {
						comboList = sheetInfo.comboCode[dataRow][col];
					} else {
						comboList = sheetInfo.comboText[dataRow][col];
					}

					addressList = new CellRangeAddressList();
					for (int row = sheetInfo.headerRows + sheetInfo.titleRowCnt + dataRow; row < lastRowNum; row += dataRowLen) {
						isSumRow = false;
						for (int i = 0; i < sumRowLen; i++) {
							if (sumRow.get(i) == row) {
								isSumRow = true;
								break;
							}
						}
						if (!isSumRow) {
							addressList.addCellRangeAddress(row + sheetInfo.startRow, col + sheetInfo.startCol, row + sheetInfo.startRow, col + sheetInfo.startCol);
						}
					}

					if (addressList.countRanges() > 0) {
						try {
							DataValidationHelper dvHelper = sheet.getDataValidationHelper();
							DataValidationConstraint dvConstraint = dvHelper.createExplicitListConstraint(comboList);
							DataValidation validation = dvHelper.createValidation(dvConstraint, addressList);

							// The drop-down arrow flag is set differently for xlsx and xls
							// validations, and the error box is enabled only for xlsx.
							if (validation instanceof XSSFDataValidation) {
								validation.setSuppressDropDownArrow(true);
								validation.setShowErrorBox(true);
							} else {
								validation.setSuppressDropDownArrow(false);
							}

							// If building or adding a validation fails, that column is left
							// without one.
							sheet.addValidationData(validation);
						} catch (Exception e) {

						}
					}
				}
			}
		}
	}

	/**
	 * SVG 를 이미지로 변환하여 차트 시트에 삽입
	 * 
	 * @param workbook
	 * @param svg
	 * @param chartName
	 * @param chartPos
	 * @param width
	 * @param chartIndex
	 * @throws Exception
	 */
	private void svg2Image(Workbook workbook, String svg, String chartName, int chartPos, int width, int chartIndex) throws Exception {
		// Renders the SVG to a PNG in memory with a white background at the given width. If
		// rendering fails, the trace is printed and no chart sheet is created.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		SVGHelper r = new SVGHelper(new StringReader(svg));
		r.setBackgroundColor(Color.white);
		r.setImageWidth(width);

		BufferedImage img = null;
		byte[] bytes = null;

		try {
			/** img를 BufferedImage에 저장 */
			img = r.createBufferedImage();
			ImageIO.write(img, "png", bos);

			/** 버퍼 인스턴스의 데이터송신 */
			bos.flush();
			bytes = bos.toByteArray();
		} catch (Exception e) {
			// 변환에 실패한 차트는 시트를 만들지 않고 건너뜀
			e.printStackTrace();
			return;
		} finally {
			try {
				bos.close();
			} catch (Exception e) {
			}
		}

		// 차트 시트 생성
		Sheet sheet = workbook.createSheet(chartName);

		// Moves the chart sheet to the caller's index and selects the first tab; the increment
		// only changes the local copy.
		if (chartPos == 1) {
			workbook.setSheetOrder(chartName, chartIndex++);
			workbook.setSelectedTab(0);
		}

		int picIndex = workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
		Drawing drawing = sheet.createDrawingPatriarch();

		ClientAnchor anchor;
		// The anchor type must match the workbook format.
		if (workbook instanceof HSSFWorkbook)
			anchor = new HSSFClientAnchor();
		else
			anchor = new XSSFClientAnchor();

		// The picture's top-left corner sits at the cell with index 1 in both directions (B2), and
		// resize sizes it to the image.
		anchor.setCol1(1);
		anchor.setRow1(1);
		Picture picture = drawing.createPicture(anchor, picIndex);
		picture.resize();
	}

	/**
	 * 차트 시트명 체크
	 */
	private String getChartName(String name) {
		String newChartName = name;

		do {

			// Null or empty names become "Chart". A lower-cased clash with a chart or data sheet
			// name appends the counter to the current candidate, so repeated clashes stack up; for
			// example, "Chart" becomes "Chart (1)", and then "Chart (1) (2)" if that is also
			// taken.
			if (newChartName == null || "".equals(newChartName))
				newChartName = "Chart";

			if (chartNames.contains(newChartName.toLowerCase())) {
				newChartName = newChartName + " (" + chartindex++ + ")";
			} else if (!sheetNames.contains(newChartName.toLowerCase())) {
				break;
			} else {
				newChartName = newChartName + " (" + chartindex++ + ")";
			}
		} while (true);

		chartNames.add(newChartName.toLowerCase());

		return newChartName;
	}

}
