package com.calnelin.sp.ibsheet7.ibsheet.text;

import com.calnelin.sp.ibsheet7.ibsheet.util.Common;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;

public class LoadText {
    
    private HttpServletRequest request_;
    private HttpServletResponse response_;
    private String pageEncoding_ = "";
    private String tempFolder_ = "";
    private Common common = new Common();

    public void setPageEncoding(String encoding) {
        this.pageEncoding_ = encoding;
    }

    public void setTempFolder(String path) {
        this.tempFolder_ = path;
    }

    public LoadText(HttpServletRequest request, HttpServletResponse response) {
        request_ = request;
        response_ = response;
    }

    public String LoadText() throws Exception {
        
        String MustDeletePath = "";
        StringBuffer sb = new StringBuffer();
        StringBuffer jsonData = new StringBuffer();

        try {
            response_.setHeader("Cache-Control", "no-store");
            response_.setHeader("Pragma", "no-cache");
            response_.setDateHeader("Expires", 0);
            if (request_.getProtocol().equals("HTTP/1.1")) {
                response_.setHeader("Cache-Control", "no-cache");
            }

            final String contentType = request_.getContentType();
            request_.setCharacterEncoding("utf-8");
            if (contentType == null) {
                return "<script>try{parent.document.getElementById('IBSheetLoadTextFileFinder').click();}catch(e){ window.parent.postMessage('IBSheetLoadTextFileFinder', '*'); }</script>";
            } else if (contentType != null && (contentType.indexOf("multipart/form-data") >= 0)) {
                Common.MyData data = common.new MyData();
                
                final DataInputStream in = new DataInputStream(request_.getInputStream());
                final int formDataLength = request_.getContentLength();

                data.dataBytes = new byte[formDataLength];
                data.LoadRowCount = 0;

                int byteRead = 0;
                int totalBytesRead = 0;
                String rdata = "";
                while (totalBytesRead < formDataLength) {
                    byteRead = in.read(data.dataBytes, totalBytesRead, formDataLength - totalBytesRead);
                    if (byteRead < 0) {
                        throw new EOFException();
                    }
                    totalBytesRead += byteRead;
                }
                
                if(pageEncoding_.toLowerCase().equals("utf-8")) {
                    rdata = new String(data.dataBytes, "UTF-8");
                }
                else {
                    rdata = new String(data.dataBytes);
                }
                
                int lastIndex = contentType.lastIndexOf("=");
                String boundary = contentType.substring(lastIndex + 1, contentType.length());

                String ColumnTagValue = rdata.substring(rdata.indexOf("name=\"ColumnTag\"") + 20);
                ColumnTagValue = ColumnTagValue.substring(0, ColumnTagValue.indexOf(boundary));

                String SheetID = common.getPropValue(ColumnTagValue, "SheetID");
                String CrossDomain = common.getPropValue(ColumnTagValue, "CrossDomain");
                String FileExt = common.getPropValue(ColumnTagValue, "FileExt");

                if (CrossDomain.equals("1")) {
                    String url = request_.getRequestURI();
                    url = url.substring(url.lastIndexOf("/") + 1);

                    ColumnTagValue = common.replace(ColumnTagValue, "CrossDomain", "CrossDomainChecked");

                    sb.append("<form id=iform action='"+escapeHtml(url)+"' enctype='multipart/form-data' method='post'>\r\n");
                    sb.append("<textarea name='columnTag'>"+escapeHtml(ColumnTagValue)+"</textarea>\r\n");
                    sb.append("<input type=file name=file id=IBSheetLoadTextFileFinder>\r\n");
                    sb.append("<input type=submit>\r\n");
                    sb.append("</form>\r\n");
                    
                    sb.append("<iframe id='ifrm' name='ifrm' width='300px' height='300px' src='"+escapeHtml(url)+"'></iframe>\r\n");

                    sb.append("<script type='text/javascript'>\r\n");
                    sb.append("	var targetWnd = null;\r\n");
                    sb.append("	if (opener!=null) {\r\n");
                    sb.append("		targetWnd = opener;\r\n");
                    sb.append("	} else {\r\n");
                    sb.append("		targetWnd = parent;\r\n");
                    sb.append("	}\r\n");
                    sb.append("	var D = document.getElementById('iform');\r\n");
                    sb.append("	setTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
                    sb.append("	function IBSheet_mLoadExcelCheck2(D)\r\n");
                    sb.append("	{\r\n");
                    sb.append("		var ff = document.getElementById('IBSheetLoadTextFileFinder');\r\n");
                    sb.append("		if (ff) {\r\n");
                    sb.append("			var TheFileExt    = ff.value;\r\n");
                    sb.append("			var allowFileType = {};\r\n");
                    sb.append("			var allowfileExt  = '"+escapeJs(FileExt)+"';\r\n");
                    sb.append("			if (TheFileExt != '')\r\n");
                    sb.append("			{\r\n");
                    sb.append("				if (allowfileExt != '') {\r\n");
                    sb.append("					var allowfileExtArr = allowfileExt.split('|');\r\n");
                    sb.append("					for (var i = 0, max = allowfileExtArr.length ; i < max ; i++) {\r\n");
                    sb.append("						allowFileType['.' + allowfileExtArr[i]] = 1;\r\n");
                    sb.append("					}\r\n");
                    sb.append("				} else {\r\n");
                    sb.append("					allowFileType = {'.txt':1};\r\n");
                    sb.append("				}\r\n");
                    sb.append("				if (TheFileExt.indexOf('.') > -1)\r\n");
                    sb.append("				{\r\n");
                    sb.append("					var filename = TheFileExt;\r\n");
                    sb.append("					TheFileExt = TheFileExt.substring(TheFileExt.lastIndexOf('.'),TheFileExt.length).toLowerCase();\r\n");
                    sb.append("					if (allowFileType[TheFileExt])\r\n");
                    sb.append("					{");
                    sb.append("						D.submit();\r\n");
                    
                    sb.append("						try {\r\n");
                    sb.append("							if (targetWnd.Grids.OnLoadFileSelect) {\r\n");
                    sb.append("								targetWnd.Grids.OnLoadFileSelect(targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID], 'TEXT', filename);\r\n");
                    sb.append("							}\r\n");
                    sb.append("						} catch(e) {\r\n");
                    sb.append("							window.parent.postMessage('IBSheetLoadFileSelect^TEXT^" + escapeJs(SheetID) + "\\x03' + filename, '*');\r\n");
                    sb.append("						}\r\n");
                    sb.append("					} else {\r\n");
                    sb.append("						try {\r\n");
                    sb.append("							targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].Alert('InvalidTextFileExtension');\r\n");
                    sb.append("						} catch(e) {\r\n");
                    sb.append("							window.parent.postMessage('IBSheetLoadFileExtError^TEXT^" + escapeJs(SheetID) + "', '*');\r\n");
                    sb.append("						}\r\n");
                    sb.append("					}\r\n");
                    sb.append("				} else {\r\n");
                    sb.append("					try {\r\n");
                    sb.append("						targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].Alert('InvalidTextFileExtension');\r\n");
                    sb.append("					} catch(e) {\r\n");
                    sb.append("						window.parent.postMessage('IBSheetLoadFileExtError^TEXT^" + escapeJs(SheetID) + "', '*');\r\n");
                    sb.append("					}\r\n");
                    sb.append("				}\r\n");
                    sb.append("			} else {\r\n");
                    sb.append("				setTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
                    sb.append("			}\r\n");
                    sb.append("		} else {\r\n");
                    sb.append("			setTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
                    sb.append("		}\r\n");
                    sb.append("	};\r\n");
                    sb.append("</script>\r\n");
                    return sb.toString();
                }

                String UploadFileName = rdata.substring(rdata.indexOf("filename=\"") + 10);
                UploadFileName = UploadFileName.substring(0, UploadFileName.indexOf("\n"));
                UploadFileName = UploadFileName.substring(UploadFileName.lastIndexOf("/") + 1, UploadFileName.indexOf("\""));

                int startPos = common.mGetPos(0, data.dataBytes, "name=\"file\"; filename=".getBytes("8859_1"));
                startPos = common.mGetPos(startPos, data.dataBytes, "\r\n\r\n".getBytes("8859_1"));
                int endPos = common.mGetPos(startPos, data.dataBytes, boundary.getBytes("8859_1")) - boundary.length() - 4;

                String UploadFileExt = UploadFileName.substring(UploadFileName.lastIndexOf(".") + 1).toLowerCase();

                Random rnd = new Random();
                int UniqNo = rnd.nextInt(1073741824);

                String SaveFileName = UniqNo + "." + UploadFileExt;

                MustDeletePath = tempFolder_ + SaveFileName;
                
                FileOutputStream fileOut = new FileOutputStream(tempFolder_ + SaveFileName);
                try {
                    fileOut.write(data.dataBytes, startPos, endPos - startPos);
                    fileOut.flush();
                } finally {
                    fileOut.close();
                }

                data.ColList = ColumnTagValue;

                data.Deli = common.getPropValue(data.ColList, "Deli");
                data.Mode = common.getPropValue(data.ColList, "Mode");
                data.SearchMode = common.getPropValue(data.ColList, "SearchMode");
                data.MaxCols = Integer.parseInt(common.getPropValue(data.ColList, "MaxCols"));

                data.filePath = tempFolder_ + SaveFileName;

                data.headerRows = Integer.parseInt(common.getPropValue(data.ColList, "HeaderRows"));

                if (data.Mode.equals("NoHeader") || data.Mode.equals("NOHEADER")) {
                    data.headerRows = 0;
                }

                data.ColumnMapping = common.getPropValue(data.ColList, "ColumnMapping").split("\\|");

                data.StatusCol = common.getPropValue(data.ColList, "StatusCol");

                if ( (common.getPropValue(data.ColList, "ColumnMapping")).equals("") ) {
                    data.isColumnMapping = false;
                } else {
                    data.isColumnMapping = true;
                }

                // Escape the delimiter so it can be used as a regex in String.split
                if ( data.Deli.equals("\\t") || data.Deli.equals("\\n") || data.Deli.equals("\\r") ||
                     data.Deli.equals("\\b") || data.Deli.equals("\\f"))
                {
                    data.Deli ="\\" + data.Deli;
                }
                if ( data.Deli.equals("+") || data.Deli.equals("*") || data.Deli.equals("?") ||
                     data.Deli.equals("$") || data.Deli.equals("^") || data.Deli.equals(".") ||
                     data.Deli.equals("\\")|| data.Deli.equals("'") || data.Deli.equals("|") ||
                     data.Deli.equals("\""))
                {
                    data.Deli = "\\" + data.Deli;
                }
                

                String HeaderText = common.getPropValue(data.ColList, "HeaderText");
                String SaveName = common.getPropValue(data.ColList, "SaveName");
                String RecordType = common.getPropValue(data.ColList, "RecordType");
                String RecordFormat = common.getPropValue(data.ColList, "RecordFormat");
                String DatePattern = common.getPropValue(data.ColList, "DatePattern");
                String Append = common.getPropValue(data.ColList, "Append");
                SheetID = common.getPropValue(data.ColList, "SheetID");

                String[] temp;
                int r = 0;

                temp = RecordType.split("\\^");
                data.SaveName = new String[temp.length][];
                data.RecordType = new String[temp.length][];
                data.RecordFormat = new String[temp.length][];
                data.DatePattern = new String[temp.length][];
                for (final String temp2 : temp) {
                    data.RecordType[r++] = temp2.split("\\|", data.MaxCols);
                }

                r = 0;
                temp = RecordFormat.split("\\^");
                for (final String temp2 : temp) {
                    data.RecordFormat[r++] = temp2.split("\\|", data.MaxCols);
                }

                r = 0;
                temp = DatePattern.split("\\^");
                for (final String temp2 : temp) {
                    data.DatePattern[r++] = temp2.split("\\|", data.MaxCols);
                }

                r = 0;
                temp = SaveName.split("\\^");
                for (final String temp2 : temp) {
                    data.SaveName[r++] = temp2.split("\\|", data.MaxCols);
                }

                temp = HeaderText.split("\\^");
                data.HeaderText = new String[temp.length][];
                r = 0;
                for (final String temp2 : temp) {
                    data.HeaderText[r++] = temp2.split("\\|", data.MaxCols);
                }

                sb.append("<html><head><script>var targetWnd = null; if(opener!=null) {targetWnd = opener;} else {targetWnd = parent;} targetWnd.gJson='");

                jsonData.append("{data:[[");
                jsonData.append(LoadText(data));
                jsonData.append("]]}");

                common.mDeleteFile(MustDeletePath);
                String sUnMatchColumn = "";

                if (!SheetID.equals("")) {
                    sb.setLength(0);
                    sb.append("<html><head><script>window.parent.postMessage('IBSheetOnLoadExcel^" + escapeJs(SheetID) + "^" + data.LoadRowCount + "^TEXT^Append=" + escapeJs(Append) + "\u0003"+ jsonData.toString() +"', '*'); </script></head></html>");
                } else {
                    sb.append(jsonData.toString());
                    sb.append("';" + (data.SearchMode.equals("3") ? "targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].SetTotalRows("+ data.LoadRowCount +");" : "") + "targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].DoSearchScript('gJson',{type:'TEXT', Append:'" + escapeJs(Append) + "'});");
    
                    if (data.bUnMatchColHidden == 1) {
                        sb.append("targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].mUnMatchColHidden('" + sUnMatchColumn + "');");
                    }
                    sb.append("</script></head></body></html>");
                }
            }
        } catch(Exception e) {
        	e.printStackTrace();
        	throw e;
        } catch(Error e) {
        	e.printStackTrace();
        	throw e;
        } finally {
            common.mDeleteFile(MustDeletePath);
        }

        return sb.toString();
    }

    String LoadText(Common.MyData data) throws Exception {
        BufferedReader in = null;
        
        if(pageEncoding_.toLowerCase().equals("utf-8")) {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(data.filePath), "UTF-8"));
        }
        else {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(data.filePath)));
        }
        
        String line;
        StringBuffer sb = new StringBuffer();

        int dataRows = data.RecordType.length;
        int rowNumber = 0;
        int textLineNumber = 0;

        try {
            while ((line = in.readLine()) != null){
                String[] cell = line.split(data.Deli, data.MaxCols);

                if( (textLineNumber == (data.headerRows - 1)) && (data.Mode.toLowerCase()).equals("headermatch") ) {
                    for( int col = 0; col < cell.length; col++ ) {
                        String headerText = cell[col];
                        headerText = headerText.replace("(*)", "");
                        if( ! headerText.equals( data.HeaderText[data.headerRows - 1][col] ) ) {
                            for(int j = (col + 1); j < (data.HeaderText[data.headerRows - 1]).length; j++) {
                                if( headerText.equals(data.HeaderText[data.headerRows - 1][j]) ) {
                                    common.swap(data, col, j);
                                }
                            }
                        }
                    }
                }
            
                textLineNumber ++;
            
                if( textLineNumber <= data.headerRows ) {
                    continue;
                }

                sb.append("{");

                if (!data.StatusCol.equals("")) {
                    sb.append(StringEscapeUtils.escapeEcmaScript(data.StatusCol) + ":\"I\",");
                }
            
                rowNumber = (textLineNumber - data.headerRows - 1) % dataRows;

                for (int col = 0; col < cell.length; col++) {
                
                    if ((" Status ").indexOf(" " + data.RecordType[rowNumber][col] + " ") > -1) {
                        continue;
                    } else {
                        if ((" CheckBox Radio DelCheck ").indexOf(" " + data.RecordType[rowNumber][col] + " ") > -1) {
                            if (cell[col].equals("0.0")) {
                                cell[col] = "0";
                            }
                        }
                    
                        if ( "date".equals( data.RecordType[rowNumber][col].toLowerCase() ) ) {
                            if (!"".equals( cell[col]) ) {
                                try {
                                    SimpleDateFormat df = new SimpleDateFormat(data.RecordFormat[rowNumber][col]);
                                    Date date = df.parse(cell[col]);
                                    cell[col] = common.getDateString(date, data.DatePattern[rowNumber][col]);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                    cell[col] = "";
                                }
                            }
                        }
                    
                        sb.append(StringEscapeUtils.escapeEcmaScript(data.SaveName[0][col]) + ":\""
                                + cell[col].replace("\\", "\\\\\\\\").replace("\r", "\\\\r").replace("\n", "\\\\n").replace("\"", "\\\\\"").replace("'", "\\'")
                                .replace("<", "\\x3c").replace(">", "\\x3e") + "\"");
                    
                        if (col < (cell.length - 1)) {
                            sb.append(",");
                        }
                    }
                }
                data.LoadRowCount++;
                sb.append("},");
            }
        } finally {
            in.close();
        }
        return sb.toString();
    }

    private static String escapeHtml(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String escapeJs(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '<': out.append("\\x3c"); break;
                case '>': out.append("\\x3e"); break;
                case '&': out.append("\\x26"); break;
                case '\r': out.append("\\r"); break;
                case '\n': out.append("\\n"); break;
                case '\u2028': out.append("\\u2028"); break;
                case '\u2029': out.append("\\u2029"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
