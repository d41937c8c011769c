package com.calnelin.sp.ibsheet7.ibsheet.excel;

import com.calnelin.sp.ibsheet7.ibsheet.util.Common;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LoadExcel {

	private HttpServletRequest  request_  = null;
	private HttpServletResponse response_ = null;

	public LoadExcel(HttpServletRequest  request, HttpServletResponse response) {
		request_  = request;
		response_ = response;
	}

	private String  pageEncoding_   = "";
	private String  tempFolder_     = "d:/";
	private boolean isDirect_       = false;

	private String  columnTagValue_ = "";
	private String  rdata_          = "";
	private String  uploadFileName_ = "";
	private String  boundary_       = "";
	private String  uploadFileExt_  = "";
	private String  saveFileName_   = "";
	private String  fullSaveFileName_ = "";

	private Common common = new Common();
	private Common.MyData data_  = common.new MyData();

	public void setDirect(boolean direct) {
		isDirect_ = direct;
	}

	public void setPageEncoding(String encoding) {
		pageEncoding_ = encoding;
	}

	public void setTempFolder(String path) {
		tempFolder_ = path;
	}

	public void setDebug(boolean mode) {
		common.SetDebug(mode);
	}

	public String getLoadFrm() throws Exception {
		StringBuffer   sb             = new StringBuffer();

		String         contentType    = request_.getContentType();
		int            byteRead       = 0;           //bytes read per call
		int            totalBytesRead = 0;           //total data 읽은 길이
		int            formDataLength = 0;           //총 전송 데이터 길이


		//------output setup------
		try {
			response_.setHeader("Cache-Control","no-store");
			response_.setHeader("Pragma","no-cache");
			response_.setDateHeader("Expires",0);
			if (request_.getProtocol().equals("HTTP/1.1")) {
				response_.setHeader("Cache-Control", "no-cache");
			}

			//no upload yet: open the file finder of the parent page
			if (contentType == null) {
				return "<script>try{parent.document.getElementById('IBSheetLoadExcelFileFinder').click();}catch(e){ window.parent.postMessage('IBSheetLoadExcelFileFinder', '*'); }</script>";
			}

			if(contentType != null && contentType.indexOf("multipart/form-data") >= 0){
		        DataInputStream in = new DataInputStream(request_.getInputStream());
				formDataLength = request_.getContentLength();
				data_.dataBytes	 = new byte[formDataLength];

				data_.LoadRowCount = 0;				
				while(totalBytesRead < formDataLength){
					byteRead =	in.read(data_.dataBytes, totalBytesRead, formDataLength - totalBytesRead);
					if (byteRead < 0) break;
					totalBytesRead += byteRead;
				}
				if (pageEncoding_.toLowerCase().equals("utf-8")) {
					rdata_ = new String(data_.dataBytes, "UTF-8");
				} else {
					rdata_ = new String(data_.dataBytes, pageEncoding_);
				}

				//------parse ColumnTag------
				int lastIndex  = contentType.lastIndexOf("=");
				boundary_ = contentType.substring(lastIndex + 1, contentType.length());
				columnTagValue_ = rdata_.substring(rdata_.indexOf("name=\"ColumnTag\"") + 20);
				columnTagValue_ = columnTagValue_.substring(0, columnTagValue_.indexOf(boundary_));
				String CrossDomain = common.getPropValue(columnTagValue_, "CrossDomain");

				String SheetID = common.getPropValue(columnTagValue_, "SheetID");
				String FileExt = common.getPropValue(columnTagValue_, "FileExt");

				if ("1".equals(CrossDomain)) {
					String url = request_.getRequestURI();
					url = url.substring(url.lastIndexOf("/")+1);
					columnTagValue_ = common.replace(columnTagValue_, "CrossDomain", "CrossDomainChecked");
					sb.append("<form id=iform action='"+escapeHtml(url)+"' enctype='multipart/form-data' method='post'>\r\n");
					sb.append("<textarea name='ColumnTag'>"+escapeHtml(columnTagValue_)+"</textarea>\r\n");
					sb.append("<input type=file name=file id=IBSheetLoadExcelFileFinder>\r\n");
					sb.append("<input type=submit>\r\n");
					sb.append("</form>\r\n");
					sb.append("<iframe id='ifrm' name='ifrm' width='300px' height='300px' src='"+escapeHtml(url)+"'></iframe>\r\n");
					sb.append("<script type='text/javascript'>\r\n");
					sb.append("\tvar targetWnd = null;\r\n");
					sb.append("\tif (opener!=null) {\r\n");
					sb.append("\t\ttargetWnd = opener;\r\n");
					sb.append("\t} else {\r\n");
					sb.append("\t\ttargetWnd = parent;\r\n");
					sb.append("\t}\r\n");
					sb.append("\tvar D = document.getElementById('iform');\r\n");
					sb.append("\tsetTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
					sb.append("\tfunction IBSheet_mLoadExcelCheck2(D)\r\n");
					sb.append("\t{\r\n");
					sb.append("\t\tvar ff = document.getElementById('IBSheetLoadExcelFileFinder');\r\n");
					sb.append("\t\tif (ff) {\r\n");
					sb.append("\t\t\tvar TheFileExt    = ff.value;\r\n");
					sb.append("\t\t\tvar allowFileType = {};\r\n");
					sb.append("\t\t\tvar allowfileExt  = '"+escapeJs(FileExt)+"';\r\n");
					sb.append("\t\t\tif (TheFileExt != '')\r\n");
					sb.append("\t\t\t{\r\n");
					sb.append("\t\t\t\tif (allowfileExt != '') {\r\n");
					sb.append("\t\t\t\t\tvar allowfileExtArr = allowfileExt.split('|');\r\n");
					sb.append("\t\t\t\t\tfor (var i = 0, max = allowfileExtArr.length ; i < max ; i++) {\r\n");
					sb.append("\t\t\t\t\t\tallowFileType['.' + allowfileExtArr[i]] = 1;\r\n");
					sb.append("\t\t\t\t\t}\r\n");
					sb.append("\t\t\t\t} else {\r\n");
					sb.append("\t\t\t\t\tallowFileType = {'.xls':1, '.xlsx':1};\r\n");
					sb.append("\t\t\t\t}\r\n");
					sb.append("\t\t\t\tif (TheFileExt.indexOf('.') > -1)\r\n");
					sb.append("\t\t\t\t{\r\n");
					sb.append("\t\t\t\t\tvar filename = TheFileExt;\r\n");
					sb.append("\t\t\t\t\tTheFileExt = TheFileExt.substring(TheFileExt.lastIndexOf('.'), TheFileExt.length).toLowerCase();\r\n");
					sb.append("\t\t\t\t\tif (allowFileType[TheFileExt])\r\n");
					sb.append("\t\t\t\t\t{");

					if (!"DirectLoadExcel".equals(request_.getParameter("SheetWork"))) {
						sb.append("\t\t\t\t\t\ttry {\r\n");
						sb.append("\t\t\t\t\t\t\ttargetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID].ShowProcessDlg('Upload');\r\n");
						sb.append("\t\t\t\t\t\t} catch(e) {\r\n");
						sb.append("\t\t\t\t\t\t\twindow.parent.postMessage('IBSheetLoadExcelShowProcessDlg', '*');\r\n");
						sb.append("\t\t\t\t\t\t}\r\n");
					}
					sb.append("\t\t\t\t\t\tD.submit();\r\n");
					sb.append("\t\t\t\t\t\ttry {\r\n");
					sb.append("\t\t\t\t\t\t\tif (targetWnd.Grids.OnLoadFileSelect) {\r\n");
					sb.append("\t\t\t\t\t\t\t\ttargetWnd.Grids.OnLoadFileSelect(targetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID], 'EXCEL', filename);\r\n");
					sb.append("\t\t\t\t\t\t\t}\r\n");
					sb.append("\t\t\t\t\t\t} catch(e) {\r\n");
					sb.append("\t\t\t\t\t\t\twindow.parent.postMessage('IBSheetLoadFileSelect^EXCEL^"+escapeJs(SheetID)+"\\x03' + filename, '*');\r\n");
					sb.append("\t\t\t\t\t\t}\r\n");
					sb.append("\t\t\t\t\t} else {\r\n");
					sb.append("\t\t\t\t\t\ttry {\r\n");
					sb.append("\t\t\t\t\t\t\ttargetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID].Alert('InvalidExcelFileExtension');\r\n");
					sb.append("\t\t\t\t\t\t} catch(e) {\r\n");
					sb.append("\t\t\t\t\t\t\twindow.parent.postMessage('IBSheetLoadFileExtError^EXCEL^"+escapeJs(SheetID)+"', '*');\r\n");
					sb.append("\t\t\t\t\t\t}\r\n");
					sb.append("\t\t\t\t\t}\r\n");
					sb.append("\t\t\t\t} else {\r\n");
					sb.append("\t\t\t\t\ttry {\r\n");
					sb.append("\t\t\t\t\t\ttargetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID].Alert('InvalidExcelFileExtension');\r\n");
					sb.append("\t\t\t\t\t} catch(e) {\r\n");
					sb.append("\t\t\t\t\t\twindow.parent.postMessage('IBSheetLoadFileExtError^EXCEL^"+escapeJs(SheetID)+"', '*');\r\n");
					sb.append("\t\t\t\t\t}\r\n");
					sb.append("\t\t\t\t}\r\n");
					sb.append("\t\t\t} else {\r\n");
					sb.append("\t\t\t\tsetTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
					sb.append("\t\t\t}\r\n");
					sb.append("\t\t} else {\r\n");
					sb.append("\t\t\tsetTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
					sb.append("\t\t}\r\n");
					sb.append("\t};\r\n");
					
					sb.append("</script>\r\n");
					return sb.toString();
				} else {
					//------result file load & save------
					int startPos = common.mGetPos(0, data_.dataBytes, "name=\"file\"; filename=".getBytes("8859_1"));
					startPos = common.mGetPos(startPos, data_.dataBytes, "\r\n\r\n".getBytes("8859_1"));
					int endPos  = common.mGetPos(startPos, data_.dataBytes, boundary_.getBytes("8859_1")) - boundary_.length() - 4;


					uploadFileName_ = rdata_.substring(rdata_.indexOf("filename=\"") + 10);
					uploadFileName_ = uploadFileName_.substring(0, uploadFileName_.indexOf("\n"));
					uploadFileName_ = uploadFileName_.substring(uploadFileName_.lastIndexOf("/") + 1, uploadFileName_.indexOf("\""));

					uploadFileExt_ = uploadFileName_.substring(uploadFileName_.lastIndexOf(".") + 1).toLowerCase();
					Random rnd  = new Random();
					int    UniqNo = rnd.nextInt(1073741824);
					saveFileName_ = UniqNo + "." + uploadFileExt_;

					FileOutputStream fileOut = new FileOutputStream(tempFolder_ + saveFileName_);
					try {
						fileOut.write(data_.dataBytes, startPos, endPos - startPos);
						fileOut.flush();
					} finally {
						fileOut.close();
					}

					fullSaveFileName_ = tempFolder_ + saveFileName_;
				}
			}

		} catch (Exception e) {
			throw e;
		} catch (Error e) {
			throw e;
		}
		return "";
	}

	public String getUploadFileName() throws Exception {
		return fullSaveFileName_;
	}

	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&':  out.append("&amp;");  break;
				case '<':  out.append("&lt;");   break;
				case '>':  out.append("&gt;");   break;
				case '"':  out.append("&quot;"); break;
				case '\'': out.append("&#39;");  break;
				default:   out.append(ch);
			}
		}
		return out.toString();
	}

	private static String escapeJs(String s) {
		if (s == null) return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| ch == ' ' || ch == '_' || ch == '-' || ch == '.' || ch == ',') {
				out.append(ch);
			} else {
				out.append(String.format("\\u%04x", (int) ch));
			}
		}
		return out.toString();
	}

	public String getUploadFileNameOrg() throws Exception {
		return uploadFileName_;
	}

	public String LoadExcel() throws Exception {
		StringBuffer sb = new StringBuffer();
		StringBuffer jsonData = new StringBuffer();

		try {
			data_.requestParameters     = columnTagValue_;

			//------get Grid properties------
			data_.ColList = columnTagValue_;
			data_.Mode = common.getPropValue(data_.ColList, "Mode");
			data_.SearchMode = common.getPropValue(data_.ColList, "SearchMode");
			//원본 colList
			data_.OrgColList = data_.ColList;
			data_.MaxCols   = Integer.parseInt(common.getPropValue(data_.ColList, "MaxCols"));
			data_.filePath = tempFolder_ + saveFileName_;
			data_.headerRows = Integer.parseInt(common.getPropValue(data_.ColList, "HeaderRows"));
			if (data_.Mode.equals("NoHeader") || data_.Mode.equals("NOHEADER")) {
				data_.headerRows = 0;
			}

			data_.ColumnMapping = common.getPropValue(data_.ColList, "ColumnMapping").split("\\|");
			data_.StatusCol     = common.getPropValue(data_.ColList, "StatusCol");
			data_.saveNameOrg  = common.getPropValue(data_.ColList, "SaveNames").split("\\|");
			if (common.getPropValue(data_.ColList, "ColumnMapping").equals("")) {
				data_.isColumnMapping = false;
			} else {
				data_.isColumnMapping = true;
			}
			data_.WorkSheetName = common.getPropValue(data_.ColList, "WorkSheetName");
			data_.WorkSheetNo   = Integer.parseInt(common.getPropValue(data_.ColList, "WorkSheetNo"));
			data_.StartRow = Integer.parseInt(common.getPropValue(data_.ColList, "StartRow"));
			if (data_.StartRow < 1) data_.StartRow = 1;
			data_.EndRow = Integer.parseInt(common.getPropValue(data_.ColList, "EndRow"));

			data_.saveName    = new String[512];
			data_.colType     = new String[512];
			data_.colFormat   = new String[512];


			String HeaderText  = common.getPropValue(data_.ColList, "HeaderText");
			String SaveName    = common.getPropValue(data_.ColList, "SaveName");
			String UserSaveNames = common.getPropValue(data_.ColList, "UserSaveName");
			String RecordType  = common.getPropValue(data_.ColList, "RecordType");
			String RecordFormat= common.getPropValue(data_.ColList, "RecordFormat");
			String DatePattern = common.getPropValue(data_.ColList, "DatePattern");
			String SheetID     = common.getPropValue(data_.ColList, "SheetID");
			String Append      = common.getPropValue(data_.ColList, "Append");

			//one entry per header row ('^'-separated)
			String[] temp = RecordType.split("\\^");
			data_.HeaderText   = new String[temp.length][];
			data_.SaveName     = new String[temp.length][];
			data_.UserSaveName = new String[temp.length][];
			data_.RecordType   = new String[temp.length][];
			data_.RecordFormat   = new String[temp.length][];
			data_.DatePattern   = new String[temp.length][];

			data_.fileSaveName     = new String[temp.length][];
			data_.fileUserSaveName = new String[temp.length][];
			data_.fileRecordType   = new String[temp.length][];
			data_.fileRecordFormat = new String[temp.length][];
			data_.fileDatePattern  = new String[temp.length][];
			
			common.setColInfo(RecordType  , data_.RecordType , data_.MaxCols);
			common.setColInfo(RecordFormat, data_.RecordFormat, data_.MaxCols);
			common.setColInfo(DatePattern , data_.DatePattern, data_.MaxCols);
            common.setColInfo(SaveName    , data_.SaveName , data_.MaxCols);
            common.setColInfo(UserSaveNames, data_.UserSaveName, data_.MaxCols);

            temp = HeaderText.split("\\^");
            data_.HeaderText  = new String[temp.length][];
            for (int r = 0 ; r < temp.length ; r++) {
                String temp2 = temp[r];
                data_.HeaderText[r] = temp2.split("\\|", data_.MaxCols);
            }
            data_.HeaderMatch = new boolean[data_.RecordType[0].length];
            for (int r = 0 ; r < data_.HeaderMatch.length ; r++) {
                data_.HeaderMatch[r] = false;
            }

			sb.append("<html><head><script>var targetWnd = null; if (opener!=null) {targetWnd = opener;} else {targetWnd = parent;} targetWnd.gJson='");

			sb.append("{data:[[");
			if (uploadFileExt_.indexOf("xlsx") >= 0) {
				jsonData.append(LoadExcelx(data_));
			} else {
				jsonData.append(LoadExcel(data_));
			}
			String sUnMatchColumn = "";
			if (!SheetID.equals("")) {
				sb.setLength(0);
				sb.append("<html><head><script>");
				sb.append("window.parent.postMessage('IBSheetOnLoadExcel^"+escapeJs(SheetID)+"^"+data_.LoadRowCount+"^"+"EXCEL^Append="+escapeJs(Append)+"\u0003"+ "{data:[[" + jsonData.toString() + "]]}', '*'); ");
				sb.append("</script></head></html>");
			} else {
				sb.append(jsonData.toString());
				sb.append("]]}");
				sb.append("';"
							+ ((data_.SearchMode.equals("3")) ? "targetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID].SetTotalRows("+data_.LoadRowCount+");" : "")
							+ "targetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID].DoSearchScript('gJson',{Type:'EXCEL', Append:'"+escapeJs(Append)+"'});");
				if (data_.bUnMatchColHidden==1) sb.append("targetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID].mUnMatchColHidden('" + sUnMatchColumn + "');");
				sb.append("</script></head></body></html>");
			}
		} catch (Exception e) {
			throw e;
		} catch (Error e) {
			throw e;
		} finally {
			try {common.mDeleteFile(fullSaveFileName_);} catch (Exception ex){ ex.printStackTrace(); }
		}



		if(isDirect_)
		{
			try
			{
			
				List li =  new ArrayList();
				JSONParser parser = new JSONParser();

				Object obj = JSONValue.parse("["+jsonData.toString()+"]");
			    JSONArray array=(JSONArray)obj;

			    for (int i=0; i < array.size(); i++)
			    {
			    	Map json = (Map) parser.parse(array.get(i).toString());

					Iterator iter = json.entrySet().iterator();
					Map mp = new HashMap();


					while(iter.hasNext()) 
					{
		    			Map.Entry entry = (Map.Entry)iter.next();
		    			mp.put(entry.getKey(), entry.getValue());
					}
					li.add(mp);
			    }


				request_.setAttribute("SHEETDATA", li);

				//매개변수
				common.SetPropValue(common.GetExcelParam(data_.requestParameters, "ExtendParam"), request_);
			
				String forwardPath = (String)request_.getAttribute("FP");
				if(!"".equals(forwardPath))	request_.getRequestDispatcher(forwardPath).forward(request_, response_);
			}catch (Exception e) {
				e.printStackTrace();
				throw e;
			} 
			return "";
		}
		else
		{
				return sb.toString();
		}


	}

	String LoadExcelx(Common.MyData data) throws Exception {
		StringBuffer sb = new StringBuffer();
		
		data.UsedCol  = new boolean[512];
		for (int r = 0 ; r < data.SaveName.length ; r++) {
			data.fileSaveName[r]     = new String[512];
			data.fileUserSaveName[r] = new String[512];
			data.fileRecordType[r]   = new String[512];
			data.fileRecordFormat[r] = new String[512];
			data.fileDatePattern[r]  = new String[512];
		}
		
		boolean  isDate;
		int   j = 0;

		int minColumns = 2;

		OPCPackage p = OPCPackage.open(data.filePath, PackageAccess.READ);
		ArrayList<HashMap<Integer, String>> li;
		try {
			XLSX2CSV xlsx2csv = new XLSX2CSV(p, sb, minColumns, data);
			li = xlsx2csv.process();
			xlsx2csv = null;
		} finally {
			p.close();
		}
		p = null;
		
		sb.setLength(0);
		j = 0;
		for (int r = (data.StartRow - 1) ; r < li.size() && (data.EndRow == 0 || r <= (data.EndRow - 1)); r++) {
			if (r >= data.headerRows + data.StartRow - 1) {
				sb.append("{");
			}
			data.isFirst = true;
			isDate = false;
			HashMap<Integer, String> map = li.get(r);
			//the file may hold more columns than the grid (header match, ColumnMapping)
			int cells = map.isEmpty() ? 0 : Collections.max(map.keySet()) + 1;
			for(j = 0; j < Math.max(data.SaveName[0].length, cells); j++) {
				String value = map.get(j);
				if (value != null) {
					//value is "<type>\u0001<text>"
					String[] values = value.split("\u0001", 2);
					//Date type
					isDate = values[0].equals("D");
					sb.append(common.mCellMap(data, r, j, values[1], values[1], values[1], isDate, isDirect_));
				} else {
					sb.append(common.mCellMap(data, r, j, "", "", "", false, isDirect_));
				}
			}
			if (r >= data.headerRows + data.StartRow - 1) {
				data.LoadRowCount++;
				sb.append("},");
			}

		}

		li = null;
		return sb.toString();
	}

	public class XLSX2CSV {
		int countrows = 0;
		ArrayList<HashMap<Integer, String>> li = new ArrayList<HashMap<Integer, String>>();
		/**
		 * Uses the XSSF Event SAX helpers to parse the Sheet XML
		 *  and collects each row as a map of column index to
		 *  "type\u0001value".
		 */
		class MyXSSFSheetHandler extends DefaultHandler {

			/**
			 * Table with styles
			 */
			private StylesTable stylesTable;

			/**
			 * Table with unique strings
			 */
			private ReadOnlySharedStringsTable sharedStringsTable;

			/**
			 * Destination for data
			 */
			private final StringBuffer output;

			/**
			 * Number of columns to read starting with leftmost
			 */
			private final int minColumnCount;

			// Set when V start element is seen
			private boolean vIsOpen;

			// Set when cell start element is seen;
			// used when cell close element is seen.
			private xssfDataType nextDataType;

			// Used to format numeric cell values.
			private short formatIndex;
			private String formatString;
			private final HSSFDataFormatter formatter;

			private int thisColumn = -1;
			// The last column with a value in the current row
			private int lastColumnNumber = -1;

			// Gathers characters as they are seen.
			private StringBuffer value;

			ArrayList<HashMap<Integer, String>> li = new ArrayList<HashMap<Integer, String>>();
			HashMap<Integer, String> mp = new HashMap<Integer, String>();
			// li.size() when this sheet began
			private final int firstRow;

			/**
			 * Accepts objects needed while parsing.
			 *
			 * @param styles
			 *        Table of styles
			 * @param strings
			 *        Table of shared strings
			 * @param cols
			 *        Minimum number of columns to show
			 * @param target
			 *        Sink for output
			 */
			public MyXSSFSheetHandler(
				StylesTable styles,
				ReadOnlySharedStringsTable strings,
				int cols,
				StringBuffer target,
				ArrayList<HashMap<Integer, String>> li) {
				this.stylesTable = styles;
				this.sharedStringsTable = strings;
				this.minColumnCount = cols;
				this.output = target;
				this.value = new StringBuffer();
				this.nextDataType = xssfDataType.NUMBER;
				this.formatter = new HSSFDataFormatter();
				this.li = li;
				this.firstRow = li.size();
			}

			/*
			* (non-Javadoc)
			*
			* @see
			* org.xml.sax.helpers.DefaultHandler#startElement(java.lang
			* .String, java.lang.String, java.lang.String,
			* org.xml.sax.Attributes)
			*/
			public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

				if ("t".equals(name) || "v".equals(name)) {
					vIsOpen = true;
					// Clear contents cache
					value.setLength(0);
				}
				// c => cell
				else if ("c".equals(name)) {
					// Get the cell reference
					String r = attributes.getValue("r");
					int firstDigit = -1;
					for (int c = 0; c < r.length(); ++c) {
						if (Character.isDigit(r.charAt(c))) {
							firstDigit = c;
							break;
						}
					}

					thisColumn = nameToColumn(r.substring(0, firstDigit));

					// Set up defaults.
					this.nextDataType = xssfDataType.NUMBER;
					this.formatIndex = -1;
					this.formatString = null;

					String cellType = attributes.getValue("t");
					String cellStyleStr = attributes.getValue("s");
					if ("b".equals(cellType)) {
						nextDataType = xssfDataType.BOOL;
					} else if ("e".equals(cellType)) {
						nextDataType = xssfDataType.ERROR;
					} else if ("inlineStr".equals(cellType)) {
						nextDataType = xssfDataType.INLINESTR;
					} else if ("s".equals(cellType)) {
						nextDataType = xssfDataType.SSTINDEX;
					} else if ("str".equals(cellType)) {
						nextDataType = xssfDataType.FORMULA;
					} else if (cellStyleStr != null) {
						// It's a number, but almost certainly one
						// with a special style or format
						int styleIndex = Integer.parseInt(cellStyleStr);
						XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
						this.formatIndex = style.getDataFormat();
						this.formatString = style.getDataFormatString();
						if (this.formatString == null) {
							this.formatString = BuiltinFormats.getBuiltinFormat(this.formatIndex);
						}
					}
				}
				// row => blank rows are left out of the file; they keep their place as empty rows
				else if ("row".equals(name) && attributes.getValue("r") != null) {
					int rowNum = Integer.parseInt(attributes.getValue("r"));
					while (li.size() - firstRow < rowNum - 1) {
						li.add(new HashMap<Integer, String>());
					}
				}
			}

			/*
			* (non-Javadoc)
			*
			* @see
			* org.xml.sax.helpers.DefaultHandler#endElement(java.lang
			* .String, java.lang.String, java.lang.String)
			*/
			public void endElement(String uri, String localName, String name) throws SAXException {

				String thisStr = null;
				String type = "S";

				// v, t(inline string) => value
				if ("v".equals(name) || "t".equals(name)) {
					// Process the value contents as required.
					switch (nextDataType) {

					case BOOL:
						char first = value.charAt(0);
						thisStr = first == '0'?"FALSE" : "TRUE";
						break;

					case ERROR:
						thisStr = value.toString();
						break;

					case FORMULA:
						thisStr = value.toString();
						break;

					case INLINESTR:
						XSSFRichTextString rtsi = new XSSFRichTextString(value.toString());
						thisStr = rtsi.toString();
						break;

					case SSTINDEX:
						String sstIndex = value.toString();
						try {
							int idx = Integer.parseInt(sstIndex);
							XSSFRichTextString rtss = new XSSFRichTextString(sharedStringsTable.getEntryAt(idx));
							thisStr = rtss.toString();
						} catch (NumberFormatException ex) {
						}
						break;

					case NUMBER:
						type = "N";
						String n = value.toString();
						//expand exponent notation such as 2.024011E7, drop a trailing .0
						if (n.indexOf("E") > -1 || n.endsWith(".0")) n = new BigDecimal(n).stripTrailingZeros().toPlainString();
						if (this.formatString != null) {
							if (HSSFDateUtil.isADateFormat(formatIndex, formatString)) {
								type = "D";
								thisStr = String.valueOf(HSSFDateUtil.getJavaDate(Double.parseDouble(n)).getTime());
							} else {
								thisStr = n;
							}
						} else if (formatIndex > -1 && formatString == null) {
							type = "D";
							thisStr = String.valueOf(HSSFDateUtil.getJavaDate(Double.parseDouble(n)).getTime());
						} else {
							if (n.endsWith(".0")) {
								thisStr = n.substring(0, n.length() - 2);
							} else {
								thisStr = n;
							}
						}
						break;

					default:
						thisStr = "( Unexpected type: " + nextDataType + ")";
						break;
					}

					if (lastColumnNumber == -1) {
						lastColumnNumber = 0;
					}
					try {
						mp.put(thisColumn, type + "\u0001" + thisStr);
					} catch (Exception e) {
						
					}

					if (thisColumn > -1) {
						lastColumnNumber = thisColumn;
					}

				} else if ("row".equals(name)) {
					li.add(mp);
					mp = new HashMap<Integer, String>();

					if (minColumns > 0) {
						if (lastColumnNumber == -1) {
							lastColumnNumber = 0;
						}
					}
					countrows++;
					lastColumnNumber = -1;
				}

			}

			/**
			* Captures characters only if a suitable element is open.
			*/
			public void characters(char[] ch, int start, int length) throws SAXException {
				if (vIsOpen)
					value.append(ch, start, length);
			}

			/**
			* Converts an Excel column name like "C" to a zero-based
			* index.
			*
			* @param name
			* @return Index corresponding to the specified name
			*/
			private int nameToColumn(String name) {
				int column = -1;
				for (int i = 0; i < name.length(); ++i) {
					int c = name.charAt(i);
					column = (column + 1) * 26 + c - 'A';
				}
				return column;
			}

		}

		private OPCPackage xlsxPackage;
		private int minColumns;
		private StringBuffer output;
		private Common.MyData data;

		/**
		 * Creates a new XLSX reader
		 *
		 * @param pkg
		 *        The XLSX package to process
		 * @param output
		 *        Buffer handed to the sheet handler
		 * @param minColumns
		 *        The minimum number of columns to output, or -1 for no minimum
		 */
		public XLSX2CSV(OPCPackage pkg, StringBuffer output, int minColumns, Common.MyData data) {
			this.xlsxPackage = pkg;
			this.output = output;
			this.minColumns = minColumns;
			this.data = data; 
		}

		/**
		 * Parses the content of one sheet
		 * using the specified styles and shared-strings tables.
		 *
		 * @param styles
		 * @param strings
		 * @param sheetInputStream
		 */
		public void processSheet(
			StylesTable styles,
			ReadOnlySharedStringsTable strings,
			InputStream sheetInputStream)
			throws IOException, ParserConfigurationException, SAXException {

			InputSource sheetSource = new InputSource(sheetInputStream);
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = saxFactory.newSAXParser();
			XMLReader sheetParser = saxParser.getXMLReader();
			ContentHandler handler = new MyXSSFSheetHandler(styles, strings, this.minColumns, this.output, li);
			sheetParser.setContentHandler(handler);
			sheetParser.parse(sheetSource);
		}

		/**
		 * Parses the selected sheets of the XLSX workbook into row maps.
		 *
		 * @throws IOException
		 * @throws OpenXML4JException
		 * @throws ParserConfigurationException
		 * @throws SAXException
		 */
		public ArrayList<HashMap<Integer, String>> process()
			throws IOException, OpenXML4JException, ParserConfigurationException, SAXException {

			ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(this.xlsxPackage);
			XSSFReader xssfReader = new XSSFReader(this.xlsxPackage);
			StylesTable styles = xssfReader.getStylesTable();
			XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
			int index = -1;
			while (iter.hasNext()) {
				InputStream stream = iter.next();
				String sheetName = iter.getSheetName();
				index++;
				if(this.data.WorkSheetName.equals("") ? 
					 !(this.data.WorkSheetNo == 0 || index == this.data.WorkSheetNo-1) : 
					 !this.data.WorkSheetName.equals(sheetName)) {
					stream.close();
					continue;
				}
				try {
					processSheet(styles, strings, stream);
				} finally {
					stream.close();
				}
			}
			return li;
		}

	}

	private String LoadExcel(Common.MyData data) throws Exception {
		StringBuilder sb = new StringBuilder();
		HSSFWorkbook workBook = new HSSFWorkbook(new FileInputStream(new File(data.filePath)));
		HSSFSheet sheet = null;
		HSSFRow row = null;
		HSSFCell cell = null;
		DecimalFormat df = new DecimalFormat("#.#################");

		int rows; // No of rows
		int cells; // No of columns
		String TheDoubleText = "";
		String TheLongText = "";
		String TheDateText = "";
		boolean isDate = false;

		int sheetNum = workBook.getNumberOfSheets();
		for (int k = 0; k < sheetNum; k++) {
			if(data.WorkSheetName.equals("") ? 
				 (data.WorkSheetNo == 0 || k == data.WorkSheetNo-1) : 
				 data.WorkSheetName.equals(workBook.getSheetName(k))) {

				sheet = workBook.getSheetAt(k);

				rows = sheet.getLastRowNum();

				data.UsedCol  = new boolean[512];

				for (int r = 0 ; r < data.SaveName.length ; r++) {
					data.fileSaveName[r]     = new String[512];
					data.fileUserSaveName[r] = new String[512];
					data.fileRecordType[r]   = new String[512];
					data.fileRecordFormat[r] = new String[512];
					data.fileDatePattern[r]  = new String[512];
				}

				for (int r = (data.StartRow - 1); r <= rows && (data.EndRow == 0 || r <= (data.EndRow - 1)); r++) {
					row = sheet.getRow(r);
					cells = 0;
					if (row != null) {
						cells = row.getLastCellNum();
					}

					if (r >= data.headerRows + data.StartRow - 1) {
						sb.append("{");
					}
					if (r >= data.headerRows + data.StartRow - 1 && (!(data.Mode.equals("NoHeader") || data.Mode.equals("NOHEADER")) || r != data.StartRow - 1)) {

						if (cells<=0) {
							if (!data.StatusCol.equals("")) {
								sb.append("\"" + (isDirect_ ? JSONValue.escape(data.StatusCol) : common.jsonReplace(data.StatusCol)) + "\"" + ":" + "\"I\"");
							}
						}
					}

					data.isFirst = true;
					for (short c = 0; c < cells; c++) {
						isDate = false;
						if (row != null) {
							TheDoubleText = "";
							TheLongText = "";
							TheDateText = "";

							cell = row.getCell(c);

							if(cell == null) {
								TheDoubleText = "";
								TheLongText = "";
								TheDateText = "";
							} else {
								switch (cell.getCellType()) {
									case HSSFCell.CELL_TYPE_NUMERIC:
										//Date type
										if (HSSFDateUtil.isCellDateFormatted(cell)) {
											isDate = true;
										}
									case HSSFCell.CELL_TYPE_STRING:
									case HSSFCell.CELL_TYPE_FORMULA:
									case HSSFCell.CELL_TYPE_BLANK:
									case HSSFCell.CELL_TYPE_ERROR: 
										TheDoubleText = "";
										TheLongText = "";
										TheDateText = "";
										//String type
										try {
											TheDoubleText = cell.getStringCellValue() + "";
											TheLongText = TheDoubleText;
										} catch (IllegalStateException e) {
											//Numeric type
											try {
												TheDateText = cell.getDateCellValue().getTime() + "";
												isDate = true;
											} catch (Exception ee) {}
											try {
												cell.setCellType(HSSFCell.CELL_TYPE_STRING);
												TheDoubleText = cell.getStringCellValue() + "";
												TheLongText = TheDoubleText;
												//expand exponent notation such as 1.23E+15
												if(TheDoubleText.length()>4 && TheDoubleText.indexOf("E")>-1 && (TheDoubleText + "  ").substring(1,2).equals(".") && TheDoubleText.substring(TheDoubleText.length()-4, TheDoubleText.length()).indexOf("E")>-1) {
													TheDoubleText = df.format(Double.parseDouble(TheDoubleText));
													TheLongText = TheDoubleText;
												}
											} catch (Exception ee) {
												TheDoubleText = "";
												TheLongText = "";
												TheDateText = "";
											}
										}
										break;
									case HSSFCell.CELL_TYPE_BOOLEAN:
										TheDoubleText = Boolean.toString(cell.getBooleanCellValue());
										break;
								}
							}

							sb.append(common.mCellMap(data, r, c, TheDoubleText, TheLongText, TheDateText, isDate, isDirect_));
						}
					}

					if (r >= data.headerRows + data.StartRow - 1) {
						data.LoadRowCount++;
						sb.append("},");
					}

				}
			}
		}


		return sb.toString();
	}

	private String LoadExcelx_old(Common.MyData data) throws Exception {
		StringBuilder sb = new StringBuilder();
		File excelFile = new File(data.filePath);
		if( excelFile.exists() && excelFile.isFile() && excelFile.canRead() ) {
			XSSFWorkbook workBook = new XSSFWorkbook(new FileInputStream(excelFile));

			XSSFSheet sheet = null;
			XSSFRow row = null;
			XSSFCell cell = null;
			DecimalFormat df = new DecimalFormat("#.#################");

			int rows; // No of rows
			int cells; // No of columns
			String TheDoubleText = "";
			String TheLongText = "";
			String TheDateText = "";
			boolean isDate = false;

			int sheetNum = workBook.getNumberOfSheets();
			for (int k = 0; k < sheetNum; k++) {
				if(data.WorkSheetName.equals("") ? 
					 (data.WorkSheetNo == 0 || k == data.WorkSheetNo-1) : 
					 data.WorkSheetName.equals(workBook.getSheetName(k))) {

					sheet = workBook.getSheetAt(k);

					rows = sheet.getLastRowNum();
	
					data.UsedCol  = new boolean[512];
					
					for (int r = 0 ; r < data.SaveName.length ; r++) {
						data.fileSaveName[r]     = new String[512];
						data.fileUserSaveName[r] = new String[512];
						data.fileRecordType[r]   = new String[512];
						data.fileRecordFormat[r] = new String[512];
						data.fileDatePattern[r]  = new String[512];
					}
	
					for (int r = (data.StartRow - 1); r <= rows && (data.EndRow == 0 || r <= (data.EndRow - 1)); r++) {
						row = sheet.getRow(r);
						cells = 0;
						if (row != null) {
							cells = row.getLastCellNum();
						}
	
						if (r >= data.headerRows + data.StartRow - 1) {
							sb.append("{");
						}
						if (r >= data.headerRows + data.StartRow - 1 && (!(data.Mode.equals("NoHeader") || data.Mode.equals("NOHEADER")) || r != data.StartRow - 1)) {
	
							if (cells<=0) {
								if (!data.StatusCol.equals("")) {
									sb.append(data.StatusCol + ":\"I\"");
								}
							}
						}
	
						data.isFirst = true;
						for (short c = 0; c < cells; c++) {
							isDate = false;
							if (row != null) {
								cell = row.getCell(c);
	
								if(cell == null) {
									TheDoubleText = "";
									TheLongText = "";
									TheDateText = "";
								} else {
									switch (cell.getCellType()) {
										case XSSFCell.CELL_TYPE_NUMERIC:
											//Date type
											if (HSSFDateUtil.isCellDateFormatted(cell)) {
												isDate = true;
											}
										case XSSFCell.CELL_TYPE_STRING:
										case XSSFCell.CELL_TYPE_FORMULA:
										case XSSFCell.CELL_TYPE_BLANK:
										case XSSFCell.CELL_TYPE_ERROR: 
											TheDoubleText = "";
											TheLongText = "";
											TheDateText = "";
											//String type
											try {
												TheDoubleText = cell.getStringCellValue() + "";
												TheLongText = TheDoubleText;
											} catch (IllegalStateException e) {
												//Numeric type
												try {
													TheDateText = cell.getDateCellValue().getTime() + "";
												} catch (Exception ee) {}
												try {
													cell.setCellType(XSSFCell.CELL_TYPE_STRING);
													TheDoubleText = cell.getStringCellValue() + "";
													TheLongText = TheDoubleText;
													if(TheDoubleText.length()>4 && TheDoubleText.indexOf("E")>-1 && (TheDoubleText + "  ").substring(1,2).equals(".") && TheDoubleText.substring(TheDoubleText.length()-4, TheDoubleText.length()).indexOf("E")>-1) {
														TheDoubleText = df.format(Double.parseDouble(TheDoubleText));
														TheLongText = TheDoubleText;
													}
												} catch (Exception ee) {
													TheDoubleText = "";
													TheLongText = "";
													TheDateText = "";
												}
											}
											break;
										case XSSFCell.CELL_TYPE_BOOLEAN:
											TheDoubleText = Boolean.toString(cell.getBooleanCellValue());
											break;
									}
								}
	
								sb.append(common.mCellMap(data, r, c, TheDoubleText, TheLongText, TheDateText, isDate, isDirect_));
							}
						}
	
						if (r >= data.headerRows + data.StartRow - 1) {
							data.LoadRowCount++;
							sb.append("},");
						}
	
					}
				}
			}
		} else {
			throw new IOException(data.filePath);
		}
		return sb.toString();
	}

	public enum xssfDataType {
		BOOL,
		ERROR,
		FORMULA,
		INLINESTR,
		SSTINDEX,  //index into the shared string table
		NUMBER
	}

}
