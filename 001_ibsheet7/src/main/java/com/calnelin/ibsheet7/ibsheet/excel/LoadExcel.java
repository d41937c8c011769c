package com.calnelin.ibsheet7.ibsheet.excel;

import com.calnelin.ibsheet7.util.Common;
import com.calnelin.ibsheet7.util.IBLog;
import com.calnelin.ibsheet7.util.IBPacketParser;
import com.calnelin.ibsheet7.util.LoadExcelCallbackInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class LoadExcel {
    
    public final static String DELIM_CELL_DATA4SVR   = "\u0001";
    public final static String DELIM_HEADER_APPENDER = "\u0001";
    public final static String DELIM_CELL_DATE2DUEL  = "\u001e";
    public final static String DEFAULT_DATE_FORMAT   = "yyyy-MM-dd";
    private HttpServletRequest request_;
    private HttpServletResponse response_;

    private enum xssfDataType {
        BOOL,
        ERROR,
        FORMULA,
        INLINESTR,
        SSTINDEX,
        NUMBER
    }
    
    private String pageEncoding_ = "";          // @param : pageEncoding_ == setPageEncoding
    private String tempFolder_ = "d:/";         // @param : tempFolder_ == setTempFolder
    private boolean isDirectLoad_ = false;      // @param : isDirectLoad_ == setDirect
    private boolean null2Blank_ = false;        // @param : setNull2Blank
    private boolean strictHeaderMatch_ = false; // @param : setStrictHeaderMatch
    private String columnTagValue_ = "";        // @param : setColumnTagValue
    private String uploadFileName_ = "";
    private String boundary_ = "";
    private String uploadFileExt_ = "";
    private String saveFileName_ = "";
    private String fullSaveFileName_ = "";
    private String resultString_ = "Result : {Code:1, Message:\"ExcelDone\"},"; 
    HashMap<String, String> extendParamMap_ = null;
    
    private StringBuilder jsonIBSheetData_ = new StringBuilder(1024);

    private Common common = new Common();
    
    private Common.LoadSheetInfo sheetInfo_ = common.new LoadSheetInfo();   
    private Sheet sheet_ = null;

    private int maxRows_ = 0;     // @param : maxRows_ == setMaxRows
    private int maxColumns_ = 0;     // @param : maxColumns_ == setMaxColumns
    private String delimSheet = "\u0003"; // @param : 하나 이상의 시트에서 데이터 처리할 때 사용
    public void setDelimSheet(String delimSheet) { this.delimSheet = delimSheet; } // @param : delimSheet 외부에서 입력 데이터
    
    /*******************************************************************************************************
     * EXCEL 관련 특수문자 대체 단위를 변경
     *******************************************************************************************************/
    private String delimSheetAlter = "\u0003_\u0003";
    public void setDelimMode(int delimMode) { // @param : Excel 셀안에 Client 에서 사용하는 Escape 된 문자관련하여 변경이 필요할 경우 delim 을 변경한다.
        if (delimMode == 0) setDelimSheet("\u0003");
        else if (delimMode == 1) setDelimSheet(this.delimSheetAlter);
    }
    
    HashMap<String, String> mergeInfo_ = null;

    private LoadExcelCallbackInterface callbackEvent;

    public void setService(HttpServletRequest request,HttpServletResponse response) {
        request_ = request;
        response_ = response;
    }

    public void setDirect(boolean direct) {
        isDirectLoad_ = direct;
    }
    
    public void setPageEncoding(String encoding){
        pageEncoding_ = encoding;
    }
    
    public void setTempFolder(String path){
        tempFolder_ = path;
    }

    public void setMaxRows(int max){
        maxRows_ = max;
    }

    public void setMaxColumns(int max){
        maxColumns_ = max;
    }

    public void setColumnTagValue(String columnTagValue){
        columnTagValue_ = columnTagValue;
    }
    
    public void setFileName(String fullSaveFileName){
    	fullSaveFileName_ = fullSaveFileName;
    }

    public void setNull2Blank(boolean flag){
        null2Blank_ = flag;
    }

    public String getUploadFileName() throws Exception{
    	return  fullSaveFileName_;
    }
    public String getUploadFileNameOrg() throws Exception{ // originalFileName
    	return  uploadFileName_; 
    }
    
    public String getExtendParam() throws Exception{
        return sheetInfo_.ExtendParam;
    }

    public void setStrictHeaderMatch(boolean flag){
        strictHeaderMatch_ = flag;
    }

    public String getExtendParam(String key) throws Exception{
        if( extendParamMap_ == null ) {
            extendParamMap_ = new HashMap<String,String>();
            if (!"".equals(sheetInfo_.ExtendParam)) {
                String params[] = sheetInfo_.ExtendParam.split("&");
                for( int i=0;i<params.length;i++ ) {
                    String param[] = params[i].split("=");
                    String value = "";
                    if (param.length > 1) value = param[1];
                    extendParamMap_.put(param[0], value);
                }
            }
        }
        return extendParamMap_.get(key);
    }

    public void parseIBSheetInfo(int idxLoadSheetInfo) throws Exception{
        try{
            String[] columnTagValue = columnTagValue_.split(delimSheet, -1); 
            String columnTag =  columnTagValue[idxLoadSheetInfo];

            common.setGlobalLoadSheetInfo(sheetInfo_,columnTag, fullSaveFileName_);

        }catch(Exception e){
            throw e;
        }
    }
    
    public void setDebug(boolean mode){
        common.SetDebug(mode);
    }
    
    public LoadExcel() {
        
    }

    public void EventRegistration(LoadExcelCallbackInterface event) {
        callbackEvent = event;
    }

    public String getLoadFrm() throws Exception{
        try{
            StringBuffer sbResponse = new StringBuffer(1024);
            String rawdata="";
            String contentType = request_.getContentType();

            response_.setHeader("Cache-Control", "no-store");
            response_.setHeader("Pragma", "no-cache");
            response_.setDateHeader("Expires", 0);
        
            if(request_.getProtocol().equals("HTTP/1.1")){
                 response_.setHeader("Cache-Control", "no-cache");
            }
            
            if(contentType != null){
                if(contentType != null && contentType.indexOf("multipart/form-data") >= 0){
                    byte[] buf = new byte[1024];
                    int bytesRead;
                    InputStream is = request_.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((bytesRead = is.read(buf)) > 0){
                        baos.write(buf, 0, bytesRead);
                    }

                    byte[] rawDataBytes= baos.toByteArray();
                    if(pageEncoding_.toLowerCase().equals("utf-8")){
                        rawdata = new String(rawDataBytes,"UTF-8");
                    }else{
                        rawdata = new String(rawDataBytes,pageEncoding_);
                    }
                    int lastIndex = contentType.lastIndexOf("=");
                    boundary_ = contentType.substring(lastIndex + 1,contentType.length());

                    try{
                        columnTagValue_ =  rawdata.substring(rawdata.indexOf("name=\"ColumnTag\"") + 20);
                        columnTagValue_ =  columnTagValue_.substring(0,columnTagValue_.indexOf(boundary_));
                    }catch(Exception e){
                        IBLog.printlnLog(1, "LoadExcel Error!!! columnTagValue is not valid.");
                        throw e;
                    }
                    
                    parseIBSheetInfo(0);
            
                    
                    String CrossDomain = common.getPropValue(columnTagValue_, "CrossDomain");
                    String SheetID     = common.getPropValue(columnTagValue_, "SheetID");
                    String FileExt     = common.getPropValue(columnTagValue_, "FileExt");
                    String ServerFile  = common.getPropValue(columnTagValue_, "ServerFile");

                    if ((CrossDomain.equals("1")) && (ServerFile.equals(""))) {
                        String url     = common.getPropValue(columnTagValue_, "LoadExcelUrl");
                        if (url.equals("")) {
                            url = request_.getRequestURI();
                            url = url.substring(url.lastIndexOf("/") + 1);
                        }
                        columnTagValue_    = common.replace(columnTagValue_, "CrossDomain", "CrossDomainChecked");
    
                        String LoadExcelSheetIDList = "";
                        String LoadExcelSheetID[] = common.getPropValue(columnTagValue_, "LoadExcelSheetID").split("\\^");
                        for(int i=0;i<LoadExcelSheetID.length;i++){
                            if (i > 0) { LoadExcelSheetIDList += ","; }
                            // XSS 처리: 스크립트 문자열 안의 값
                            LoadExcelSheetIDList += "'"+StringEscapeUtils.escapeEcmaScript(LoadExcelSheetID[i])+"'";
                        }
        
                        // XSS 처리: textarea 와 속성(작은따옴표)에 쓰는 값은 HTML 이스케이프, 스크립트 문자열 안의 값은 스크립트 이스케이프
                        String sXSScolumnTagValue = StringEscapeUtils.escapeHtml4(columnTagValue_);
                        url     = StringEscapeUtils.escapeHtml4(url).replace("'", "&#39;");
                        SheetID = StringEscapeUtils.escapeEcmaScript(SheetID);
                        FileExt = StringEscapeUtils.escapeEcmaScript(FileExt);
                        
                        sbResponse.append("<form id=iform action='" + url + "' enctype='multipart/form-data' method='post'>\r\n");
                        sbResponse.append("<textarea name='columnTag'>" + sXSScolumnTagValue + "</textarea>\r\n");
                        sbResponse.append("<input type=file name=file id=IBSheetLoadExcelFileFinder>\r\n");
                        sbResponse.append("<input type=submit>\r\n");
                        sbResponse.append("</form>\r\n");
                        sbResponse.append("<iframe id='ifrm' name='ifrm' width='300px' height='300px' src='" + url + "'></iframe>\r\n");
                
                        sbResponse.append("<script type='text/javascript'>\r\n");
                        sbResponse.append("\tvar targetWnd = null;\r\n");
                        sbResponse.append("\tif (opener!=null) {\r\n");
                        sbResponse.append("\t\ttargetWnd = opener;\r\n");
                        sbResponse.append("\t} else {\r\n");
                        sbResponse.append("\t\ttargetWnd = parent;\r\n");
                        sbResponse.append("\t}\r\n");
           
                        sbResponse.append("\tvar D = document.getElementById('iform');\r\n");
                        sbResponse.append("\tsetTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
                        sbResponse.append("\tfunction IBSheet_mLoadExcelCheck2(D)\r\n");
                        sbResponse.append("\t{\r\n");
                        sbResponse.append("\t\tvar ff = document.getElementById('IBSheetLoadExcelFileFinder');\r\n");
                        sbResponse.append("\t\tif (ff) {\r\n");
                        sbResponse.append("\t\t\tvar TheFileExt    = ff.value;\r\n");
                        sbResponse.append("\t\t\tvar allowFileType = {};\r\n");
                        sbResponse.append("\t\t\tvar allowfileExt  = '" + FileExt + "';\r\n");
                        sbResponse.append("\t\t\tif (TheFileExt != '')\r\n");
                        sbResponse.append("\t\t\t{\r\n");
                        sbResponse.append("\t\t\t\tif (allowfileExt != '') {\r\n");
                        sbResponse.append("\t\t\t\t\tvar allowfileExtArr = allowfileExt.split('|');\r\n");
                        sbResponse.append("\t\t\t\t\tfor (var i = 0, max = allowfileExtArr.length ; i < max ; i++) {\r\n");
                        sbResponse.append("\t\t\t\t\t\tallowFileType['.' + allowfileExtArr[i]] = 1;\r\n");
                        sbResponse.append("\t\t\t\t\t}\r\n");
                        sbResponse.append("\t\t\t\t} else {\r\n");
                        sbResponse.append("\t\t\t\t\tallowFileType = {'.xls':1, '.xlsx':1};\r\n");
                        sbResponse.append("\t\t\t\t}\r\n");
                        sbResponse.append("\t\t\t\tif (TheFileExt.indexOf('.') > -1)\r\n");
                        sbResponse.append("\t\t\t\t{\r\n");
                        sbResponse.append("\t\t\t\t\tvar filename = TheFileExt;\r\n");
                        sbResponse.append("\t\t\t\t\tTheFileExt = TheFileExt.substring(TheFileExt.lastIndexOf('.'), TheFileExt.length).toLowerCase();\r\n");
                        sbResponse.append("\t\t\t\t\tif (allowFileType[TheFileExt])\r\n");
                        sbResponse.append("\t\t\t\t\t{");
                        if(!"DirectLoadExcel".equals(request_.getParameter("SheetWork"))){
                            sbResponse.append("\t\t\t\t\t\ttry {\r\n");
                            sbResponse.append("\t\t\t\t\t\t\tvar LoadExcelSheetIDList = [" + LoadExcelSheetIDList + "];\r\n");
                            sbResponse.append("\t\t\t\t\t\t\tfor (var i=0; i<LoadExcelSheetIDList.length; i++) {\r\n");
                            sbResponse.append("\t\t\t\t\t\t\t\ttargetWnd.Grids[LoadExcelSheetIDList[i]].ShowProcessDlg('Upload');\r\n");
                            sbResponse.append("\t\t\t\t\t\t\t}\r\n");
                            sbResponse.append("\t\t\t\t\t\t} catch(e) {\r\n");
                            sbResponse.append("\t\t\t\t\t\t\twindow.parent.postMessage('IBSheetLoadExcelShowProcessDlg', '*');\r\n");
                            sbResponse.append("\t\t\t\t\t\t}\r\n");
                        }
                        sbResponse.append("\t\t\t\t\t\tD.submit();\r\n");
                        sbResponse.append("\t\t\t\t\t\ttry {\r\n");
                        sbResponse.append("\t\t\t\t\t\t\tif (targetWnd.Grids.OnLoadFileSelect) {\r\n");
                        sbResponse.append("\t\t\t\t\t\t\t\ttargetWnd.Grids.OnLoadFileSelect(targetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID], 'EXCEL', filename);\r\n");
                        sbResponse.append("\t\t\t\t\t\t\t}\r\n");
                        sbResponse.append("\t\t\t\t\t\t} catch(e) {\r\n");
                        sbResponse.append("\t\t\t\t\t\t\twindow.parent.postMessage('IBSheetLoadFileSelect^EXCEL^" + SheetID + "\\x03' + filename, '*');\r\n");
                        sbResponse.append("\t\t\t\t\t\t}\r\n");
                        sbResponse.append("\t\t\t\t\t} else {\r\n");
                        sbResponse.append("\t\t\t\t\t\ttry {\r\n");
                        sbResponse.append("\t\t\t\t\t\t\ttargetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID].Alert('InvalidExcelFileExtension');\r\n");
                        sbResponse.append("\t\t\t\t\t\t} catch(e) {\r\n");
                        sbResponse.append("\t\t\t\t\t\t\twindow.parent.postMessage('IBSheetLoadFileExtError^EXCEL^" + SheetID + "', '*');\r\n");
                        sbResponse.append("\t\t\t\t\t\t}\r\n");
                        sbResponse.append("\t\t\t\t\t}\r\n");
                        sbResponse.append("\t\t\t\t} else {\r\n");
                        sbResponse.append("\t\t\t\t\ttry {\r\n");
                        sbResponse.append("\t\t\t\t\t\ttargetWnd.Grids[targetWnd.Grids.g_targetExcelSheetID].Alert('InvalidExcelFileExtension');\r\n");
                        sbResponse.append("\t\t\t\t\t} catch(e) {\r\n");
                        sbResponse.append("\t\t\t\t\t\twindow.parent.postMessage('IBSheetLoadFileExtError^EXCEL^" + SheetID + "', '*');\r\n");
                        sbResponse.append("\t\t\t\t\t}\r\n");
                        sbResponse.append("\t\t\t\t}\r\n");
                        sbResponse.append("\t\t\t} else {\r\n");
                        sbResponse.append("\t\t\t\tsetTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
                        sbResponse.append("\t\t\t}\r\n");
                        sbResponse.append("\t\t} else {\r\n");
                        sbResponse.append("\t\t\tsetTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
                        sbResponse.append("\t\t}\r\n");
                        sbResponse.append("\t};\r\n");

                   
                        sbResponse.append("</script>\r\n");
                        return sbResponse.toString();
                    } else if (!ServerFile.equals("")) {
	                        if (!isInsideFolder(tempFolder_, ServerFile)) {
	                            IBLog.printlnLog(1, "LoadExcel Error!!! ServerFile is not valid.");
	                            throw new IOException("ServerFile is not valid.");
	                        }
	                        uploadFileName_ = ServerFile;
	                        uploadFileName_ = uploadFileName_.substring(uploadFileName_.lastIndexOf("/") + 1);
	                        uploadFileExt_ = uploadFileName_.substring(uploadFileName_.lastIndexOf(".") + 1).toLowerCase();
	                        fullSaveFileName_ = tempFolder_ + ServerFile;
	                        return "";
                    }

                    int startPos = 0;
                    int endPos = 0;
        
                    // 파일 업로드
                    startPos = common.getPos(0, rawDataBytes, "name=\"file\"; filename=".getBytes("8859_1"));
                    startPos = common.getPos(startPos, rawDataBytes, "\r\n\r\n".getBytes("8859_1"));
                    endPos = common.getPos(startPos, rawDataBytes, boundary_.getBytes("8859_1")) - boundary_.length() - 4;
        
                    uploadFileName_ = rawdata.substring(rawdata.indexOf("filename=\"") + 10);
                    uploadFileName_ = uploadFileName_.substring(0, uploadFileName_.indexOf("\n"));
                    uploadFileName_ = uploadFileName_.substring(uploadFileName_.lastIndexOf("/") + 1, uploadFileName_.indexOf("\""));
                    uploadFileExt_ = uploadFileName_.substring(uploadFileName_.lastIndexOf(".") + 1).toLowerCase();
                    int UniqNo = Common.getRandomValue(1073741824);
                    saveFileName_ = UniqNo + "." + uploadFileExt_;
                    if (!isInsideFolder(tempFolder_, saveFileName_)) {
                        IBLog.printlnLog(1, "LoadExcel Error!!! upload file name is not valid.");
                        throw new IOException("upload file name is not valid.");
                    }
        
                    FileOutputStream fileOut = new FileOutputStream(tempFolder_ + saveFileName_);
                    try {
                        fileOut.write(rawDataBytes, startPos, endPos - startPos);
                        fileOut.flush();
                    } finally {
                        fileOut.close();
                    }

                    fullSaveFileName_ = tempFolder_ + saveFileName_ ; 
                    return "";
                } else {
                    return "";
                }
            }
        }catch(Exception e){
            throw e;
        }catch(Error e){
            throw e;
        }
        return "<script type='text/javascript'>try { parent.document.getElementById('IBSheetLoadExcelFileFinder').click();} catch(e) { window.parent.postMessage('IBSheetLoadExcelFileFinder', '*'); }</script>";
    }

    public String LoadExcelFile() throws Exception {
        return LoadExcelFile(true);
    }

    private static boolean isInsideFolder(String baseFolder, String name) throws IOException {
        File base = new File(baseFolder + "_").getAbsoluteFile().getParentFile().getCanonicalFile();
        File target = new File(baseFolder + name).getCanonicalFile();
        for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
            if (f.equals(base)) return true;
        }
        return false;
    }
    
    public String LoadExcelFile(boolean isSkipEmptyRow) throws Exception
    {
        long t1 = 0; 
        long t2 = 0;
        if (IBLog.nLogLevel >= 5) t1 = System.currentTimeMillis();
        
        StringBuilder sbResponse = new StringBuilder(1024);
        LinkedList<HashMap<String, String>> dataList = null;
        
        try{
            IBLog.printlnLog(4, "[LoadExcelFile] Start Job");
            String[] columnTagValue = columnTagValue_.split(delimSheet, -1); // @param : 하나 이상의 시트에서 데이터 처리할 때 사용
            for (int i=0; i<columnTagValue.length; i++) {
                columnTagValue_ = columnTagValue[i];

                common.setLoadSheetInfo(sheetInfo_,columnTagValue_, fullSaveFileName_);
                IBLog.printlnLog(4, "[LoadExcelFile] LoadSheetInfo completes.");

                if ((isSkipEmptyRow)&&(sheetInfo_.Merge == 2)) sheetInfo_.Merge = 1;
                
                jsonIBSheetData_.setLength(0);
                sheet_ = null; // 시트마다 그 시트의 병합 정보를 읽는다.

                try{
                    LinkedList<HashMap<Integer,String>> rawDataList;
                    if(uploadFileExt_.indexOf("xlsx") >= 0 ){
                        if(sheetInfo_.UseDOM == 0){
                              rawDataList = LoadExcelSXSSF(isSkipEmptyRow,sheetInfo_.headerRows);
                        }else{
                              rawDataList = LoadExcelHSSF(isSkipEmptyRow,sheetInfo_.headerRows);
                        }
                    }else{
                        rawDataList = LoadExcelHSSF(isSkipEmptyRow,sheetInfo_.headerRows);
                    }
                    IBLog.printlnLog(4, "[LoadExcelFile] LoadExcel-Header completes.");
                    if (IBLog.nLogLevel>=6) { for (int j=0; j<rawDataList.size(); j++) {
                        IBLog.printlnLog(6, "rawDataList:" + new TreeMap(rawDataList.get(j)));
                    } } // Log

                    mergeInfo_ = null;
                    if(sheetInfo_.Merge != 0){
                        mergeInfo_ = getMergeInfo(rawDataList,isSkipEmptyRow,sheetInfo_.headerRows);
                    }else{
                        mergeInfo_ = new HashMap<String,String>();
                    }
                    IBLog.printlnLog(4, "[LoadExcelFile] Parsing MergeInfo for Header completes.");

                    if(arrangeColumnOrder(rawDataList) < 0){
                        dataList = new LinkedList<HashMap<String, String>>();
                    }else{
                        if(uploadFileExt_.indexOf("xlsx") >= 0 ){
                            if(sheetInfo_.UseDOM == 0){
                                rawDataList = LoadExcelSXSSF(isSkipEmptyRow); 
                                for(Map<Integer,String> map : rawDataList){
                                    if( !map.containsKey(map.size()))
                                      map.put(map.size(), "S" + LoadExcel.DELIM_CELL_DATA4SVR);// 읽어오는 데이터에 STATUS 추가
                                }
                            }else{
                                rawDataList = LoadExcelHSSF(isSkipEmptyRow);
                            }
                        }else{
                            rawDataList = LoadExcelHSSF(isSkipEmptyRow);
                        }

                        IBLog.printlnLog(4, "[LoadExcelFile] LoadExcel-Data completes");
                        if (IBLog.nLogLevel==6) { for (int j=0; j<rawDataList.size(); j++) {
                            IBLog.printlnLog(6, "rawDataListAll[" + j + "]:" + new TreeMap(rawDataList.get(j)));
                        } } // Log
                        
                        // Check Max Row
                        if( maxRows_ >0 && rawDataList.size() > maxRows_ ){
                            IBLog.printlnLog(3,"LoadExcel Error!!! Data size over Max Row.");
                            resultString_ = "Result : {Code:-1, Message:\"OverMaxRow\"},";
                        }else{
                             // Then get merge information for all rows
                            if(sheetInfo_.Merge != 0 ){
                                mergeInfo_ = getMergeInfo(rawDataList,isSkipEmptyRow,-1); 
                            }
                            IBLog.printlnLog(4, "[LoadExcelFile] Parsing all MergeInfo completes.");

                            // @return : Parsing Cell Values for each
                            dataList = processData(rawDataList);
                            IBLog.printlnLog(4, "[LoadExcelFile] processData completes.");
                        }
                    }
                }catch(MaxColumnOverException e){
                    IBLog.printlnLog(3, "LoadExcel Error!!! Data size over Max Column.");
                    resultString_ ="Result : {Code:-3, Message:\"OverMaxColumn\"},";
                }

                if (!isDirectLoad_){
                    String sUnMatchColumn = "";
                    // XSS 처리: 스크립트 문자열 안의 값은 스크립트 이스케이프, 문자열 밖의 Append 는 글자와 숫자만 쓴다.
                    String sIBSheetID = StringEscapeUtils.escapeEcmaScript(sheetInfo_.IBSheetID);
                    String sAppend = StringEscapeUtils.escapeEcmaScript(sheetInfo_.Append);
                    if(!sheetInfo_.SheetID.equals("")){
                        sbResponse.append("<!doctype html><head>");
                        sbResponse.append("<script>window.parent.postMessage(");
                        sbResponse.append("'IBSheetOnLoadExcel" + "^" + sIBSheetID + "^" + sheetInfo_.LoadRowCount + "^EXCEL^Append="+sAppend);
                        sbResponse.append("\u0003");
                        sbResponse.append("{" + resultString_ + "data:[["+jsonIBSheetData_.toString()+"]]}', '*'); </script>");
                        sbResponse.append("</head></html>");
                    }else{
                        sbResponse.append("<!doctype html><head>");
                        sbResponse.append("<script>var targetWnd = null; ");
                        sbResponse.append("if (opener!=null) {targetWnd = opener;} else {targetWnd = parent;} ");
                        sbResponse.append("targetWnd['" + sIBSheetID + "_gJson']='{" + resultString_ + "data:[["+jsonIBSheetData_.toString()+"]]}';");

                        if ((sheetInfo_.SearchMode.equals("3"))||(sheetInfo_.SearchMode.equals("4"))) {
                            sbResponse.append("targetWnd['" + sIBSheetID + "'].SetTotalRows(" + sheetInfo_.LoadRowCount + ", " + sheetInfo_.Append.replaceAll("\\W", "") + ");");
                        }
                        sbResponse.append("targetWnd['" + sIBSheetID + "'].DoSearchScript('" + sIBSheetID + "_gJson', {Type:'EXCEL', Append:'"+sAppend+"'});");
                        
                        if (sheetInfo_.bUnMatchColHidden==1) {
                            sbResponse.append("targetWnd['" + sIBSheetID + "'].mUnMatchColHidden('" + sUnMatchColumn + "');");
                        }
                        sbResponse.append("</script></head></body></html>");
                    }
                    IBLog.printlnLog(4, "[LoadExcelFile] json creation completes.");
                }
            }
        }
        catch(Exception e)
        {
            throw e;
        }
        catch(Error e)
        {
            throw e;
        }
        finally
        {
            try
            {
                if (sheetInfo_.ServerFile.equals("")) common.mDeleteFile(fullSaveFileName_);
            }catch(Exception e){e.printStackTrace();}
        }
        if (IBLog.nLogLevel>=5) {
            t2 = System.currentTimeMillis();
            IBLog.printlnLog(5, "[LoadExcelFile] elapsed time(ms): "+(t2-t1));
        }
        if(isDirectLoad_){
            try{
                request_.setAttribute("SHEETDATA", dataList);
                String tParam = common.GetExcelParam(sheetInfo_.ColumnTag, "ExtendParam"); 
                common.SetPropValue(tParam, request_);
                String forwardPath = (String)request_.getAttribute("FP");

                if(forwardPath == null || "".equals(forwardPath))
                    IBLog.printlnLog(1,"DirectLoadExcel Error!!! FP is NULL");
                else{
                    request_.getRequestDispatcher(forwardPath + "?IBResult="+resultString_).forward(request_, response_);
                }
            }
            catch(Exception e){
                e.printStackTrace();
                throw e;
            }            
            return "";
        }else{
            return sbResponse.toString();
        }
    }

    private LinkedList<HashMap<Integer,String>> LoadExcelSXSSF(boolean isSkipEmptyRow) throws Exception{
        return LoadExcelSXSSF(isSkipEmptyRow,-1);
    }

    private LinkedList<HashMap<Integer,String>> LoadExcelSXSSF(boolean isSkipEmptyRow, int nStopCount) throws Exception{
        int minColumns = 2;
        OPCPackage p = OPCPackage.open(sheetInfo_.filePath, PackageAccess.READ);
        try {
            XLSX2CSV xlsx2csv = new XLSX2CSV(p, minColumns,sheetInfo_);
            LinkedList<HashMap<Integer,String>> li = xlsx2csv.process(isSkipEmptyRow,nStopCount);
            xlsx2csv = null;
            return li;
        } finally {
            p.close();
            p = null;
        }
    }

    private void getSheet() throws Exception{
        getSheet(false);
    }    

    private void getSheet(boolean isFirst) throws Exception{
            IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] Enter getSheet()" );
            File f = new File(sheetInfo_.filePath);
            IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a File object is Created" );
            Workbook workBook = null;
            NPOIFSFileSystem npoifs = null;
            OPCPackage pkg = null;
            try{
                    npoifs = new NPOIFSFileSystem(f);
                    IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a NPOIFSFileSystem object is Created" );
                    workBook = WorkbookFactory.create(npoifs);
                    IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a WorkbookFactory object is Created" );
            }catch (OfficeXmlFileException ofe){
                  pkg = OPCPackage.open(f);
                  IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a OPCPackage object is Created" );
                  workBook = WorkbookFactory.create(pkg);
                  IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a WorkbookFactory object is Created" );
            }
            int sheetNum = workBook.getNumberOfSheets();
            int k = 0;
              for(k=0;k<sheetNum;k++){
                    if(!sheetInfo_.WorkSheetName.equals("")){
                        if(sheetInfo_.WorkSheetName.equals(workBook.getSheetName(k))){
                            sheet_ = workBook.getSheetAt(k);
                    if(isFirst){
                        try{
                        int lastCellNum = sheet_.getRow(0).getLastCellNum();
                        if(lastCellNum > 0) sheet_.getRow(0).createCell(lastCellNum+1).setCellValue("");
                            } catch(Exception e){}
                    }
                    IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a matching sheet is found" );
                        }
                    }else if(sheetInfo_.WorkSheetNo == 0 || k == (sheetInfo_.WorkSheetNo - 1)){
                        sheet_ = workBook.getSheetAt(k);
                        // 첫 행의 마지막 셀 뒤에 빈 셀을 추가한다.
                        if(isFirst){
                            try{
                                int lastCellNum = sheet_.getRow(0).getLastCellNum();
                                if(lastCellNum > 0) sheet_.getRow(0).createCell(lastCellNum+1).setCellValue("");
                            } catch(Exception e){}
                        }
                        IBLog.printlnLog(5, "[SHEET_LOAD_ELAPSE] a matching sheet is found" );
                    }
              }
            if (npoifs != null) npoifs.close();
            if (pkg != null) pkg.close();
    }
    
    // @return : Excel 열에 대응하는 컬럼의 DatePattern 이 "Format" 으로 끝나면 Date Type 으로 처리한다.
    boolean checkAdjustedColDate(int nExcelColIdx) {
        int nAdustedColIdx = 0;
        boolean isSet = false;
        for (nAdustedColIdx=0; nAdustedColIdx<sheetInfo_.ColOrder.length; nAdustedColIdx++) {
            if (sheetInfo_.ColOrder[nAdustedColIdx] == nExcelColIdx) break;
        }
        if (nAdustedColIdx >= sheetInfo_.ColOrder.length) {
            isSet = false;  // Not Found
        } else {
            if (sheetInfo_.DatePattern[0][nAdustedColIdx].endsWith("Format")) isSet = true;
        }
        return isSet;
    }

    // @return : Excel 열에 대응하는 컬럼의 RecordFormat
    String getAdjustedColFormat(int nExcelColIdx) {
        int nAdustedColIdx = 0;
        String sColFormat = "";
        for (nAdustedColIdx=0; nAdustedColIdx<sheetInfo_.ColOrder.length; nAdustedColIdx++) {
            if (sheetInfo_.ColOrder[nAdustedColIdx] == nExcelColIdx) break;
        }
        if (nAdustedColIdx >= sheetInfo_.ColOrder.length) {
            sColFormat = "";  // Not Found
        } else {
            sColFormat = sheetInfo_.RecordFormat[0][nAdustedColIdx];
        }
        return sColFormat;
    }

    String getAdjustedColType(int nExcelColIdx) {
        int nAdustedColIdx = 0;
        String sColType = "";
        for (nAdustedColIdx=0; nAdustedColIdx<sheetInfo_.ColOrder.length; nAdustedColIdx++) {
            if (sheetInfo_.ColOrder[nAdustedColIdx] == nExcelColIdx) break;
        }
        if (nAdustedColIdx >= sheetInfo_.ColOrder.length) {
            sColType = "";  // Not Found
        } else {
            sColType = sheetInfo_.RecordType[0][nAdustedColIdx];
        }
        return sColType;
    }

    private String parseExcelNumber(String sCellValue, String sCellFormat, int nCellIdx) {
        String sRetValue = "";
        String sIBColType = getAdjustedColType(nCellIdx);
        if ((sIBColType.equalsIgnoreCase("Int"))||(sIBColType.equalsIgnoreCase("Float"))) {
            sRetValue = new DecimalFormat("0.################").format(Double.parseDouble(sCellValue));
            String recordFormat = getAdjustedColFormat(nCellIdx);
            if (recordFormat.indexOf(".")>-1 && sCellValue.indexOf(".")>-1) {
                try {
                    int nDecimalPlaces = recordFormat.split("\\.")[1].length();
                    String valueParts[] = sCellValue.split("\\.");
                    if (valueParts[1].length() > nDecimalPlaces) {
                        sRetValue = String.format("%." + nDecimalPlaces + "f", Double.parseDouble(sRetValue));
                    }
                } catch(Exception e) {

                }
            }
        } else {
            // scientific format 처리
            if ((sCellFormat!=null)&&(sCellFormat.contains("E+"))) {
                sRetValue = new DecimalFormat(sCellFormat.replace("E+", "E")).format(Double.parseDouble(sCellValue));
                if (!sRetValue.contains("E-")) sRetValue = sRetValue.replace("E", "E+");
            } else {
                sRetValue = new DecimalFormat("0.########").format(Double.parseDouble(sCellValue));
            }
        }
        return sRetValue;
    }
    
    private LinkedList<HashMap<Integer,String>> LoadExcelHSSF(boolean isSkipEmptyRow) throws Exception{
        return LoadExcelHSSF(isSkipEmptyRow,-1);
    }

    private LinkedList<HashMap<Integer,String>> LoadExcelHSSF(boolean isSkipEmptyRow, int nStopCount) throws Exception
    {
        Row row = null;
        Cell cell = null;
        DecimalFormat df = new DecimalFormat("#.#################");
        String cellValue = "";
        String type = "S"; // @return : S(String), N(Number), D(Date), D2(Duel-Date)
        int cells = 0;
        int cellIdx = 0;
        int rows = 0;
        int c = 0;
        boolean isHeaderStage = true;
        int nCurRowCnt = 0;
        String sCellFormat = "";

        HashMap<Integer,String> mapColData = null;
        LinkedList<HashMap<Integer,String>> listRowData = new LinkedList<HashMap<Integer,String>>();

        if(nStopCount == -1 ) getSheet();
        else getSheet(true);
        rows = sheet_.getLastRowNum();

        // endRow를 '0'으로 설정한 경우 시트의 맨 뒤까지 읽어온다.
        if(sheetInfo_.EndRow != 0 && rows > sheetInfo_.EndRow - 1){
            rows = sheetInfo_.EndRow - 1;
        }

        for(int r = sheetInfo_.StartRow - 1; r <= rows; r++)
        {
            if ((nStopCount >0)&&(nStopCount <= nCurRowCnt)) break;
            if (isHeaderStage && nCurRowCnt >= sheetInfo_.headerRows) isHeaderStage = false;
            
            row = sheet_.getRow(r);
            if(row != null)
            {				
                cells = row.getLastCellNum(); 
                if( (maxColumns_ > 0) && (maxColumns_ < cells) )
                    throw new MaxColumnOverException("maxColums[" + maxColumns_ +"] over"); 

                mapColData = new HashMap<Integer, String>();

                // @return : getLastCellNum() 까지 처리, cell이 null이면 빈 Column으로 처리한다.
                for(c = sheetInfo_.StartCol - 1; c <= cells; c++)
                {
                    type = "S";
                    cellValue = ""; 
                    cellIdx = c - (sheetInfo_.StartCol-1);
                    sCellFormat = "";

                    cell = row.getCell(c);
                    if(cell != null){
                        // getStringCellValue 제대로 처리 되기 위해 CellType 정의 필요 
                        sCellFormat = cell.getCellStyle().getDataFormatString();
                        if( sCellFormat != null && sCellFormat.equals("General")){
                            cell.setCellType(Cell.CELL_TYPE_STRING);
                        }
                        
                        switch (cell.getCellType())
                        {
                            case Cell.CELL_TYPE_NUMERIC:
                                if ((isHeaderStage)&&(DateUtil.isCellDateFormatted(cell))) {
                                    type = "D";
                                    cellValue = String.valueOf(cell.getDateCellValue().getTime());
                                    if (sCellFormat.equals("m/d/yy")) {
                                        type = "D2";
                                        cellValue += LoadExcel.DELIM_CELL_DATE2DUEL;
                                        // 동일한 날짜 포맷으로 처리한다.
                                        cellValue += new SimpleDateFormat(LoadExcel.DEFAULT_DATE_FORMAT).format(cell.getDateCellValue()); 
                                    }
                                } else if ( (!isHeaderStage)&&(checkAdjustedColDate(cellIdx)) ) {
                                    type = "D";
                                    cellValue = String.valueOf(cell.getDateCellValue().getTime());
                                } else {
                                    if ((!isHeaderStage)&&(DateUtil.isCellDateFormatted(cell))) {
                                        type = "D";
                                        cellValue = String.valueOf(cell.getDateCellValue().getTime());
                                        if (sCellFormat.equals("m/d/yy")) {
                                            type = "D2";
                                            cellValue += LoadExcel.DELIM_CELL_DATE2DUEL;
                                            // 동일한 날짜 포맷으로 처리한다.
                                            cellValue += new SimpleDateFormat(LoadExcel.DEFAULT_DATE_FORMAT).format(cell.getDateCellValue()); 
                                        }
                                    } else {
                                        type = "N";
                                        cell.setCellType(Cell.CELL_TYPE_STRING);
                                        cellValue = cell.getStringCellValue();
                                        // DecimalFormat text scientific notation ...
                                        cellValue = parseExcelNumber(cellValue, sCellFormat, cellIdx);
                                    }
                                }
                                break;

                            case Cell.CELL_TYPE_STRING:
                            case Cell.CELL_TYPE_FORMULA:
                            case Cell.CELL_TYPE_BLANK:
                            case Cell.CELL_TYPE_ERROR:
                                cellValue = "";
                                try{
                                    cellValue = cell.getStringCellValue();
                                    type = "S";
                                }catch(IllegalStateException ise){
                                    try{
                                        cell.setCellType(Cell.CELL_TYPE_STRING);
                                        cellValue = cell.getStringCellValue();
                                        type = "S";
                                    // 셀타입이 Formula인 경우 지수 형태값+수식인 셀에 대한 예외처리
                                        if( cellValue.length() > 4 && cellValue.indexOf("E") > -1 && (cellValue + "  ").substring(1,2).equals(".") && cellValue.substring(cellValue.length() - 4,cellValue.length()).indexOf("E") > -1){
                                            cellValue = df.format(Double.parseDouble(cellValue));
                                            type = "N";
                                        }
                                  }catch(Exception e2){
                                        type = "S";
                                        cellValue = "" ;
                                    }
                                }
                                break;

                            case Cell.CELL_TYPE_BOOLEAN:
                                cellValue = Boolean.toString(cell.getBooleanCellValue());
                                break;

                            default:
                                break;
                        }
                    }else{
                        cellValue = ""; // Cell is Null
                    }
                    mapColData.put(cellIdx, type + LoadExcel.DELIM_CELL_DATA4SVR + cellValue);
                }

                // @param : Add row Items to List Object.
                listRowData.add(mapColData);
                nCurRowCnt++;
            }else{
                if (!isSkipEmptyRow) {
                    listRowData.add(new HashMap<Integer,String>());
                    nCurRowCnt++;
                }
            }
        }
        
        return listRowData;
    }

    private HashMap<String, String> getMergeInfo(LinkedList<HashMap<Integer,String>> li, boolean isSkipEmptyRow, int nStopCount) throws Exception 
    {
        int lastC = 0;
        String val = "";        

        String cn = "";
        String span = "";

        boolean bProcMergeInfo = (sheetInfo_.Merge==2)&&(sheetInfo_.UseJsonAttribute==1)&&(!isSkipEmptyRow);
        if(sheet_ == null) getSheet(true); 
        int max = sheet_.getNumMergedRegions();
        IBLog.printlnLog(5, "get Merge Count :" + max);
        HashMap<String,String> mergeInfo = new HashMap<String,String>();

        if(max == 0)
        {
            return mergeInfo;
        }

        for(int i=0; i<max; i++)
        {
            CellRangeAddress merged = sheet_.getMergedRegion(i);
            int firstR = merged.getFirstRow() - (sheetInfo_.StartRow - 1);
            int lastR = merged.getLastRow() - (sheetInfo_.StartRow - 1); 
            int firstC = merged.getFirstColumn() - (sheetInfo_.StartCol - 1);
            lastC = merged.getLastColumn() - (sheetInfo_.StartCol - 1);
            if (!(firstR >= 0 && firstC >= 0 )) continue;
            if (nStopCount>=0) {
                if (lastR >= nStopCount) continue;
            }
            span = "";
            if (bProcMergeInfo) {
                if (firstC > sheetInfo_.UserSaveName[0].length-1) continue;
                cn = sheetInfo_.UserSaveName[0][firstC];
                int r = lastR - firstR + 1;
                int c = lastC - firstC + 1;
                if(r > 1) span = "\"" + common.jsonReplace(cn) + "#RowSpan\":\"" + r + "\"";
                if(c > 1) { 
                    span = (r>1? ", " + span : span);
                    span = "\"" + common.jsonReplace(cn) + "#ColSpan\":\"" + c + "\"" + span;
                }
                // @return : Merge 정보는 첫 Row index와 ColumnName 으로 저장
                mergeInfo.put(firstR + "_" + cn, span);
            } else {
                val = li.get(firstR).get(firstC);
                if (val==null) val = "S" + LoadExcel.DELIM_CELL_DATA4SVR;
                for(int r = firstR; r <= lastR; r++){
                    for(int c = firstC; c <= lastC; c++){
                        mergeInfo.put(r+"_"+c,val);
                    }

                }
            }
        }
        IBLog.printlnLog(6, "mergeInfo:" + new TreeMap(mergeInfo));
        return mergeInfo;
    }

    private int arrangeColumnOrder(LinkedList<HashMap<Integer,String>> li){
        int iRetVal = 0;
        int i = 0;
        int j = 0;
        String mKey = "";
        int startRow = 0;
        if(sheetInfo_.Mode.equals("headermatch") && !sheetInfo_.isColumnMapping){
            if (li.size() == 0 || li.size() < sheetInfo_.headerRows ) {
                iRetVal = -1;
                return iRetVal;
            }            
            startRow = sheetInfo_.headerRows;
            int matchedCnt = 0;
            int headerTextLen = sheetInfo_.HeaderText.length - 1;
            String headerTextFull = "";
            String[] headerTextIBS = new String[sheetInfo_.MaxCols]; // @param : 헤더 배열 선언한 크기 = MaxCols
            HashMap<Integer,String> headerTextXLS = new HashMap<Integer,String>();
            HashMap<Integer,String> mapRawExcel = null;            
            Iterator<Integer> iteratorCurRow = null;
            Iterator<Integer> iteratorAllRow = null;
            Integer keyColIdx = null;
            String valueCell = null;
            int nOldHeaderCnt = 0;

            // 엑셀 헤더 추출 
            for(j=0; j<sheetInfo_.headerRows; j++){
                mapRawExcel = new HashMap<Integer,String>(li.get(j)); // Keep Origin row data...

                // 헤더 계산시.. 누락된 헤더 인덱스 보완.
                iteratorAllRow = headerTextXLS.keySet().iterator();
                while(iteratorAllRow.hasNext()){
                    keyColIdx = iteratorAllRow.next();
                    valueCell = headerTextXLS.get(keyColIdx);
                    if (!mapRawExcel.containsKey(keyColIdx)) mapRawExcel.put(keyColIdx, "S" + LoadExcel.DELIM_CELL_DATA4SVR);
                }
                // @return : 헤더 계산시.. 누락된 셀에 대해 Merge처리
                iteratorCurRow = mapRawExcel.keySet().iterator();
                while(iteratorCurRow.hasNext()){
                    keyColIdx = iteratorCurRow.next();
                    valueCell = mapRawExcel.get(keyColIdx);
                    // @param : Merge 된 헤더는 첫번째 헤더 텍스트로 치환(merge)
                    mKey = j + "_" + keyColIdx;
                    if (mergeInfo_.containsKey(mKey)) valueCell = mergeInfo_.get(mKey);

                    if (valueCell==null) IBLog.printlnLog(5, "NULL"); 
                    
                    // Append Header Text
                    String[] values = valueCell.split(LoadExcel.DELIM_CELL_DATA4SVR, 2);
                    String headerText = common.replace(values[1],"(*)","");
                    headerTextFull = headerTextXLS.get(keyColIdx);
                    if (headerTextFull==null) {
                        nOldHeaderCnt = 0;
                        headerTextFull = "";
                    } else nOldHeaderCnt = headerTextFull.split(LoadExcel.DELIM_CELL_DATA4SVR, -1).length;
                    for (int k=nOldHeaderCnt; k<j; k++) {
                        headerTextFull += LoadExcel.DELIM_HEADER_APPENDER;
                    }
                    headerTextFull += LoadExcel.DELIM_HEADER_APPENDER;
                    headerTextFull += headerText;
                    headerTextXLS.put(keyColIdx, headerTextFull);
                } // ~ while문
            }   //~for문 
            IBLog.printlnLog(6, "mergeInfo_ [" + new TreeMap(mergeInfo_) + "]");
            IBLog.printlnLog(6, "headerTextXLS [" + new TreeMap(headerTextXLS) + "]");

            // 에디터 헤더 추출 
            IBLog.printLog(6, "headerTextIBS [");
            for (i=0; i<sheetInfo_.HeaderText.length; i++) {
                for(j=0; j<sheetInfo_.HeaderText[i].length;j++){
                    if (i==0) headerTextIBS[j] = "";
                    String s = headerTextIBS[j];
                    // @param : 다중라인 헤더의 줄바꿈 문자("\r\n")를 "\n" 으로 통일한다.
                    headerTextIBS[j] = s + LoadExcel.DELIM_HEADER_APPENDER + common.replace(sheetInfo_.HeaderText[i][j],"\r\n","\n");
                    if (i==sheetInfo_.HeaderText.length-1) IBLog.print(6, headerTextIBS[j] + ",");
                }
            }
            IBLog.println(6, "]");

            sheetInfo_.UsedCol = new boolean[sheetInfo_.MaxCols];
            iteratorCurRow = headerTextXLS.keySet().iterator();
            while(iteratorCurRow.hasNext()){
                keyColIdx = iteratorCurRow.next();
                valueCell = headerTextXLS.get(keyColIdx);
                String headerText = common.replace(valueCell,"\r\n","\n");
                for(i=0; i<headerTextIBS.length;i++){
                    if(headerTextIBS[i].equals(headerText) && !sheetInfo_.UsedCol[i]){
                        sheetInfo_.ColOrder[i] = keyColIdx ;
                        sheetInfo_.UsedCol[i] = true;  // @param : 중복되어 배열에 있는 값에 대한 처리를 막기 위함.
                        matchedCnt++;
                        break;
                    }
                }
		        boolean isNotEmpty = false;
                for(int k=0;k<sheetInfo_.ColOrder.length;k++){
                    if(sheetInfo_.ColOrder[k] == keyColIdx.intValue()){
                        isNotEmpty = true;
                        break;
                    }
                }

            }

            if(strictHeaderMatch_ && matchedCnt != sheetInfo_.HeaderText[headerTextLen].length){
                li.clear();
                resultString_ = "Result : {Code:-2, Message:\"NoMatchedHeader\"},";
                iRetVal = -1;
                return iRetVal;
            }
            
        }else if(sheetInfo_.Mode.equals("headerskip") || sheetInfo_.Mode.equals("noheader")){
            if(sheetInfo_.Mode.equals("headerskip")) startRow = sheetInfo_.headerRows;
            if(!sheetInfo_.isColumnMapping) {
                for(i = 0; i < sheetInfo_.MaxCols; i++){
                    sheetInfo_.ColOrder[i] = i;
                }
            }           
        }
        if(sheetInfo_.isColumnMapping){
            startRow = sheetInfo_.headerRows;
            for(i= 0 ; i < sheetInfo_.ColumnMapping.length; i++){
                int col = -1;
                try{
                  col = Integer.parseInt(sheetInfo_.ColumnMapping[i]) - 1 ;
                }catch(Exception e){
                  col = -1 ;
                }
                sheetInfo_.ColOrder[i] = col ;
            }
            return iRetVal;
        }
        return iRetVal;
    }

    private LinkedList<HashMap<String, String>> processData(LinkedList<HashMap<Integer,String>> li) throws Exception {
        int i = 0;
        String mKey = "";
        
        LinkedList<HashMap<String, String>> datalist = new LinkedList<HashMap<String, String>>();
        int startRow = sheetInfo_.headerRows;

        // 가져온 엑셀 데이터에서 Header만큼 제거
        for(i = 0; i < startRow; i++){
            if(li.size() > 0) li.remove(0);
        }
        
        sheetInfo_.LoadRowCount = li.size();

        int row = startRow;
        
        int col = -1;
        int rowNumber = 0;
        boolean isDate = false;
        String cellValue = "";
        String value = "";
        String key = "";
        String[] values = new String[2];
        String cName = "";

        while(!li.isEmpty()){

            rowNumber = ((row - sheetInfo_.headerRows) + sheetInfo_.StartRow - 1) % (sheetInfo_.RecordType.length);
 
            HashMap<Integer, String> map = li.get(0);
            HashMap<String, String> datamap = new HashMap<String, String>();

            for(i=0; i< sheetInfo_.MaxCols; i++){
                // @return : 상태
                if (sheetInfo_.StatusCol.equals("C"+(i+1))) continue;
                
                isDate = false;
                cellValue = "";
                col = sheetInfo_.ColOrder[i];
                cName = sheetInfo_.UserSaveName[rowNumber][i];
                value = null;
                if(col != -1){
                    value = map.get(col);

                    mKey = row+"_"+col;
                    if (mergeInfo_.containsKey(mKey)&&(sheetInfo_.Merge!=2)) {
                        value = mergeInfo_.get(mKey);
                    }
                }

                if(value != null)
                {
                    values = value.split(LoadExcel.DELIM_CELL_DATA4SVR, 2);
                    if(values[0].startsWith("D")){ // @return : gubun D or D2
                        isDate = true;
                    }
                    cellValue = values[1];
                }

                // 정수일 경우 Long 값으로 표시
                if(("I".equals(sheetInfo_.RecordTypeKind[rowNumber][i]) || "C".equals(sheetInfo_.RecordTypeKind[rowNumber][i])) && !cellValue.equals("")){
                    try{
                        cellValue = String.valueOf((long)Double.parseDouble(cellValue));
                    }catch(Exception e){
                        ;
                    }

                // 날짜형식의 경우 날짜변수 생성
                }else if(isDate && !"".equals(cellValue)){
                    if (sheetInfo_.dateFormat[rowNumber][i] != null) {
                        if (values[0].equals("D2")) cellValue = cellValue.split(LoadExcel.DELIM_CELL_DATE2DUEL, 2)[0];
                        cellValue = sheetInfo_.dateFormat[rowNumber][i].format(new Date(Long.parseLong(cellValue)));
                    } else {
                        if (values[0].equals("D2")) cellValue = cellValue.split(LoadExcel.DELIM_CELL_DATE2DUEL, 2)[1];
                    }
                }
                
                cellValue = common.replace(cellValue,"<","&lt;");
                cellValue = common.replace(cellValue,">","&gt;");
                if(isDirectLoad_){
                    if(col != -1 || null2Blank_){
                        datamap.put(sheetInfo_.UserSaveName[0][i], cellValue);
                    }
                }else{
                    datamap.put(cName , cellValue);
                }
            }
            if(!isDirectLoad_){
                // @return : 상태 컬럼의 값은 항상 I 로 설정한다.
                if (sheetInfo_.StatusColIndex > -1) {
                    datamap.put(sheetInfo_.UserSaveName[rowNumber][sheetInfo_.StatusColIndex], "I");
                }                
                if (callbackEvent!=null) { 
                    callbackEvent.callback(datamap);
                }

                jsonIBSheetData_.append("{");
                for(i=0; i< sheetInfo_.MaxCols; i++)
                {
                    key = sheetInfo_.UserSaveName[0][i];
                    if (i != 0) jsonIBSheetData_.append(",");
                    jsonIBSheetData_.append("\""+common.jsonReplace(key)+"\":\"" + common.jsonReplace(datamap.get(key))+"\"");    
                    mKey = row+"_"+key;
                    if (mergeInfo_.containsKey(mKey)&&(sheetInfo_.Merge == 2)&&(sheetInfo_.UseJsonAttribute==1)) {
                        jsonIBSheetData_.append("," + mergeInfo_.get(mKey));
                    }
                }
                jsonIBSheetData_.append("}");
            } else {
                datalist.add(datamap);
            }
            
            li.remove(0);
            if(!li.isEmpty()) jsonIBSheetData_.append(",");  // no comma after the last row
            row++;
        }
        return datalist;
    }

    public class XLSX2CSV {

        class BreakSAXException extends SAXException {
            private static final long serialVersionUID = 8850886373280356415L;

            public BreakSAXException(String msg) {
                super(msg);
            }
        }

        /**
         * Uses SAX to parse the Sheet XML and collects
         * the cell values of each row into the list.
         */
        class MyXSSFSheetHandler extends DefaultHandler {
        	
        	int nLastRowCount = 0;
        	int nFirstRowIdx  = 0;
        	boolean bPreRowAdd = false;
        	int nPreEmptyRowCnt = -1;
        	int nCurRowIdx = 0;
        	int nAddDummyRow = 0;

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
            // The last column printed to the output stream
            private int prevColumn = -1;
            private int lastColumnNumber = -1;

            // Gathers characters as they are seen.
            private StringBuffer value;
            LinkedList<HashMap<Integer,String>> li = new LinkedList<HashMap<Integer,String>>();
            HashMap<Integer,String> mp = new HashMap<Integer,String>();
            private boolean isSkipEmptyRow  = true;

            private int nStopCount = -1;
            
            /**
             * Accepts objects needed while parsing.
             *
             * @param styles
             *            Table of styles
             * @param strings
             *            Table of shared strings
             * @param cols
             *            Minimum number of columns to show
             * @param target
             *            Sink for output
             */
            public MyXSSFSheetHandler(
                    StylesTable styles,
                    ReadOnlySharedStringsTable strings,
                    int cols,
                    StringBuffer target,
                    LinkedList<HashMap<Integer,String>> li,
                    boolean isSkipEmptyRow) {
                this.stylesTable = styles;
                this.sharedStringsTable = strings;
                this.minColumnCount = cols;
                this.output = target;
                this.value = new StringBuffer();
                this.nextDataType = xssfDataType.NUMBER;
                this.formatter = new HSSFDataFormatter();
                this.li = li;
                this.isSkipEmptyRow = isSkipEmptyRow;
            }
            
            public void startElement(String uri, String localName, String name,
                    Attributes attributes) throws SAXException {
                if ("v".equals(name) ||
                    "t".equals(name)) {
                    vIsOpen = true;
                    // Clear contents cache
                    value.setLength(0);
                } else if ("c".equals(name)) {
                    // Get the cell reference
                    String r = attributes.getValue("r");
                    int firstDigit = -1;
                    for (int c = 0; c <= r.length(); ++c) {
                        if (Character.isDigit(r.charAt(c))) {
                            firstDigit = c;
                            break;
                        }
                    }
                    thisColumn = nameToColumn(r.substring(0, firstDigit));
                    if ((maxColumns_ > 0) && (maxColumns_ <= thisColumn)) {
                        throw new MaxColumnOverException("maxColums[" + maxColumns_ +"] over"); 
                    }
                    
                    // @return : Determine Cell Type
                    this.nextDataType = xssfDataType.NUMBER;
                    this.formatIndex = -1;
                    this.formatString = null;
                    String cellType = attributes.getValue("t");
                    String cellStyleStr = attributes.getValue("s");
                    if ("b".equals(cellType)) nextDataType = xssfDataType.BOOL;
                    else if ("e".equals(cellType)) nextDataType = xssfDataType.ERROR;
                    else if ("inlineStr".equals(cellType)) nextDataType = xssfDataType.INLINESTR;
                    else if ("s".equals(cellType)) nextDataType = xssfDataType.SSTINDEX;
                    else if ("str".equals(cellType)) nextDataType = xssfDataType.FORMULA;
                    else if (cellStyleStr != null) {
                        // It's a number, but almost certainly one
                        //  with a special style or format 
                        int styleIndex = Integer.parseInt(cellStyleStr);
                        XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
                        this.formatIndex = style.getDataFormat();
                        this.formatString = style.getDataFormatString();
                        if (this.formatString == null)
                            this.formatString = BuiltinFormats.getBuiltinFormat(this.formatIndex);
                    }
                }

                if(!isSkipEmptyRow){
                    // (Full Excel) row 처리
                    if("row".equals(name)){
                        try {
                            nCurRowIdx = Integer.parseInt(attributes.getValue("r"), 10);
                        } catch(NumberFormatException nfe) {
                            String sErrMsg = "row-r value is not NumberFormat [nLastRowCount:" + nLastRowCount + "]";
                            throw new SAXException(sErrMsg);
                        }
                        // row 시작위치가 StartRow 이하인 경우는 무시.
                        if (data.StartRow > nCurRowIdx) {
                            nLastRowCount += nCurRowIdx - nLastRowCount;
                            return;
                        }
                        
                        // @param : stop Parsing
                        if ((nStopCount >0)&&(nStopCount <= (nLastRowCount-(data.StartRow-1)))) {
                            throw new BreakSAXException("Complete to StopCount["+nStopCount+"/"+(nLastRowCount-(data.StartRow-1))+"]; Last Row-Count[" + nLastRowCount +"]");
                        }
                        // @param : EndRow 를 고려해서 처리. stop Parsing;
                        else if (((data.EndRow!=0)&&(data.EndRow<=nLastRowCount))) {
                            throw new BreakSAXException("Complete to EndRow["+data.EndRow+"]; Last Row-Count[" + nLastRowCount +"]");
                        }
                        // 바로전과 연속이 아닐 경우 처리
                        else if ((data.StartRow <= nCurRowIdx) && (nCurRowIdx > nLastRowCount)) {
                        	if (data.StartRow > nLastRowCount) nAddDummyRow = nCurRowIdx - data.StartRow;
                        	else nAddDummyRow = (nCurRowIdx - nLastRowCount) - 1;
                        	for (int j=1; j<=nAddDummyRow; j++) {                        		
                        		li.add(mp);
                        		mp = new HashMap<Integer,String>();
                        		IBLog.printlnLog(5, "nCurRowIdx:"+nCurRowIdx+", nLastRowCount:"+nLastRowCount+" >>> EMPTY ROW ["+(nLastRowCount+j)+"] ADD");
                        		if ((nStopCount >0)&&(nStopCount <= ((nLastRowCount+j)-(data.StartRow-1)))) {
                        			throw new BreakSAXException("Complete to StopCount(Add Empty)["+nStopCount+"/"+((nLastRowCount+j)-(data.StartRow-1))+"]; Row-Count[" + (nLastRowCount+j) +"]");
                        		} else if (((data.EndRow!=0)&&(data.EndRow<=(nLastRowCount+j)))) {
                        			if (data.EndRow == (nLastRowCount+j)) break;
                        			throw new BreakSAXException("Complete to EndRow(Add Empty)["+data.EndRow+"]; Row-Count[" + (nLastRowCount+j) +"]");
                        		}
                        	}
                        }
                        nLastRowCount += nCurRowIdx - nLastRowCount; 
                    }
                }
                
            }

            public void endElement(String uri, String localName, String name)
                    throws SAXException {
                String thisStr = null;
                String type = "S";

                // v => contents of a cell
                if ("v".equals(name) || "t".equals(name)) {
                    // Process the value contents as required.
                    // Do now, as characters() may be called more than once
                    switch (nextDataType) {
                        case BOOL:
                            char first = value.charAt(0);
                            thisStr = first == '0' ? "FALSE" : "TRUE";
                            break;
                        case ERROR:
                            thisStr = value.toString();
                            break;
                        case FORMULA:
                            // A formula could result in a string value
                            thisStr = value.toString();
                            break;
                        case INLINESTR:
                            thisStr = value.toString(); 
                            break;
                        case SSTINDEX:
                            String sstIndex = value.toString();
                            try {
                                int idx = Integer.parseInt(sstIndex);
                                XSSFRichTextString rtss = new XSSFRichTextString(sharedStringsTable.getEntryAt(idx));
                                thisStr = rtss.toString();
                            }
                            catch (NumberFormatException e) {
                            }
                            break;
                        case NUMBER:
                            type = "N";
                            String n = value.toString();
                            if (this.formatString != null) {
                                if (DateUtil.isADateFormat(this.formatIndex, this.formatString)) {
                                    type = "D";
                                    thisStr = String.valueOf(DateUtil.getJavaDate(Double.parseDouble(n)).getTime());
                                    if (this.formatString.equals("m/d/yy")) {
                                        type = "D2";
                                        thisStr += LoadExcel.DELIM_CELL_DATE2DUEL;
                                        // 동일한 날짜 포맷으로 처리한다.
                                        thisStr += new SimpleDateFormat(LoadExcel.DEFAULT_DATE_FORMAT).format(DateUtil.getJavaDate(Double.parseDouble(n))); 
                                     }
                                } else {
                                    thisStr = parseExcelNumber(n, this.formatString, thisColumn - (data.StartCol-1));
                                }
                            } else if ((this.formatIndex>-1)&&(this.formatString == null)) {
                                type = "D";
                                thisStr = String.valueOf(DateUtil.getJavaDate(Double.parseDouble(n)).getTime());
                            } else {
                                // 엑셀 포맷 형식이 Text 이지만 숫자에 대한 처리 추가.
                                if (n.endsWith(".0")) {
                                    thisStr = n.substring(0, n.length()-2);
                                } else {
                                    // DecimalFormat text scientific notation ...
                                    thisStr = parseExcelNumber(n, this.formatString, thisColumn - (data.StartCol-1));
                                }
                            }
                            break;
                        default:
                            thisStr = "( Unexpected type: " + nextDataType + ")";
                            break;
                    }
                    
                    if (this.lastColumnNumber == -1) this.lastColumnNumber = 0; 
                    if (this.lastColumnNumber == 0 && thisColumn > 0 && !mp.containsKey(0)) mp.put(0, "S" + LoadExcel.DELIM_CELL_DATA4SVR);
                    if (this.lastColumnNumber < this.thisColumn) {
                        for (int i=this.lastColumnNumber; i<this.thisColumn; i++) {
                            if ((!mp.containsKey(i))&&(i>=0)) mp.put(i, "S" + LoadExcel.DELIM_CELL_DATA4SVR);
                        }
                    }
					try{
						if((thisColumn - (data.StartCol-1))>=0){
	                        mp.put(thisColumn - (data.StartCol-1),type+LoadExcel.DELIM_CELL_DATA4SVR+thisStr);
						}
					}catch(Exception e){
                        e.printStackTrace();
                    }

                    if (this.thisColumn > -1)
                        this.lastColumnNumber = this.thisColumn;

                } else if ("row".equals(name)) {
                    if (isSkipEmptyRow){
                    	// @return : Add Skip Empty Row here!(isSkipEmptyRow is turning ON!)
                        if(countrows >=  data.StartRow - 1 && (data.EndRow == 0 || (data.EndRow != 0 && countrows < data.EndRow)) ){ 
                             li.add(mp);
                        }
                    } else {
                    	// @return : Add Real Empty Row here!(isSkipEmptyRow is turning OFF!)
                    	if (data.StartRow <= nCurRowIdx) {
                        	if (nLastRowCount >= data.StartRow-1) { 
                                 if(data.EndRow == 0 || (data.EndRow != 0 && nLastRowCount <= data.EndRow) ){ 
                                      li.add(mp);
                                 }
                        	}
                        }
                    }
                    mp = new HashMap<Integer,String>();
                    if (minColumnCount > 0 && lastColumnNumber == -1) lastColumnNumber = 0;
                    countrows++;
                    lastColumnNumber = -1;
                } else if ("c".equals(name) && lastColumnNumber< this.thisColumn) {// 빈 cell 처리.
                    int i = 0;
                    for(i = lastColumnNumber; i < this.thisColumn  ; i ++){
                        if((!mp.containsKey(i))&&(i>=0)) mp.put(i, "S" +LoadExcel.DELIM_CELL_DATA4SVR);
                    }
                    lastColumnNumber = i;
                }
            }
    
            /**
             * Captures characters only if a suitable element is open.
             * Originally was just "v"; extended for inlineStr also.
             */
            public void characters(char[] ch, int start, int length)
                    throws SAXException {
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

            // @return : row count after which parsing stops
            public void setRowIdxToBreak(int nStopCount) {
            	this.nStopCount = nStopCount;
            }
        }
    
        private OPCPackage xlsxPackage;
        private int minColumns;
        private StringBuffer output;
        private Common.LoadSheetInfo data;
        public XLSX2CSV(OPCPackage pkg, int minColumns ,Common.LoadSheetInfo data){
                this.xlsxPackage = pkg;
                this.output = new StringBuffer();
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
                InputStream sheetInputStream,
                boolean isSkipEmptyRow,
                int nStopCount) 
                throws IOException, ParserConfigurationException, SAXException {

            InputSource sheetSource = new InputSource(sheetInputStream);
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            // external entities are not resolved
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxFactory.newSAXParser();
            XMLReader sheetParser = saxParser.getXMLReader();
            MyXSSFSheetHandler handler = new MyXSSFSheetHandler(styles, strings, this.minColumns, this.output, this.li, isSkipEmptyRow);

            handler.setRowIdxToBreak(nStopCount);
            // @param : Set to the handler
            sheetParser.setContentHandler(handler);
            try {
            	sheetParser.parse(sheetSource);
            	
            } catch(BreakSAXException e) {
                IBLog.printlnLog(5, "Stop Parsing to reach the enough count. -- "+e.getMessage());
 
            }
        }
        LinkedList<HashMap<Integer,String>> li = new LinkedList<HashMap<Integer,String>>();
        int countrows = 0;
        /**
         * Initiates the processing of the XLSX workbook file.
         *
         * @throws IOException
         * @throws OpenXML4JException
         * @throws ParserConfigurationException
         * @throws SAXException
         */
        public LinkedList<HashMap<Integer,String>> process(boolean isSkipEmptyRow, int nStopCount)
                throws IOException, OpenXML4JException, ParserConfigurationException, SAXException {

            ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(this.xlsxPackage);
            XSSFReader xssfReader = new XSSFReader(this.xlsxPackage);
            StylesTable styles = xssfReader.getStylesTable();
            XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
            int index = -1;
            while (iter.hasNext()) {
                InputStream stream = iter.next();
                try {
                    String sheetName = iter.getSheetName();           
                    ++index;
                    if (!data.WorkSheetName.equals("") ? !data.WorkSheetName.equals(sheetName) : !(data.WorkSheetNo == 0 || index == (data.WorkSheetNo - 1))) continue;
                    
                    this.processSheet(styles, strings, stream, isSkipEmptyRow, nStopCount);
                } finally {
                    stream.close();
                }
            }
            return li;
        }        
    }

    class MaxColumnOverException extends SAXException{
		private static final long serialVersionUID = -3980986555681140000L;
		public MaxColumnOverException(String msg){
           super(msg);
        }
    }
    
    /**
     * <h4>IBPacketParser 마크업언어 구분자 설정</h4>
     */
    public void setMarkupTagDelimiter( String st1, String st2, String ct1, String ct2){
    	IBPacketParser.setMarkupTagDelimiter( st1, st2, ct1, ct2);
    }
}
