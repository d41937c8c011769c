/*
 * Turns an uploaded text file into row data for a grid and returns an HTML or script fragment that
 * hands that data to the parent or opener window. A request with no content type gets a script
 * that clicks the parent's file-finder input. A multipart request is read by hand into a byte
 * array, and its ColumnTag field supplies every setting. When CrossDomain is 1, the response is a
 * self-posting form with an extension check. Otherwise the file part is written to the temporary
 * folder, parsed line by line by the package-private LoadText(data), and then deleted. The setters
 * must be called before LoadText(), because it reads the fields they fill.
 */
package com.calnelin.ibsheet7.ibsheet.text;

import com.calnelin.ibsheet7.util.Common;
import com.calnelin.ibsheet7.util.IBLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.text.StringEscapeUtils;

public final class LoadText {
	
	/**
	 * Held for one call of LoadText(); the object keeps per-request state and serves a single
	 * request.
	 */
	private javax.servlet.http.HttpServletRequest   request_  = null;
	private javax.servlet.http.HttpServletResponse  response_ = null;
	/**
	 * Used only to choose how the raw body is decoded. Any value other than "utf-8" (case ignored)
	 * falls back to the platform default charset.
	 */
	private java.lang.String 					    pageEncoding_  = "";
	/**
	 * When not empty, this takes priority over the Encoding property sent in ColumnTag.
	 */
	private java.lang.String 					    loadEncoding_  = "";
	/**
	 * Joined directly with the generated file name, so the path must end with a separator.
	 */
	private java.lang.String 					    tempFolder_  = "";
	private boolean 							    isRemoveBom_  = false;
	private Common  							    common = new Common();
	/**
	 * Placed between the Append value and the JSON in the postMessage string when a SheetID is
	 * present.
	 */
	private java.lang.String					    delimSheet = "\003";
	public void setDelimSheet(String delim){
		this.delimSheet = delim;
	}
	private java.lang.String					    delimSheetAlter = "\003_\003";
	/**
	 * Mode 0 selects the single control character and mode 1 the three-character form; any other
	 * mode leaves the current delimiter unchanged.
	 */
	public void setDelimMode(int mode){
		if (mode==0){
			setDelimSheet("\003");
		} else if (mode==1){
			setDelimSheet(delimSheetAlter);
		}
	}
	
	/**
	* 해당값을 설정하면 페이지 인코딩타입이 설정됩니다. 기본값은 없음 입니다.
	* @param encoding 설정값
	*/
	public void setPageEncoding(java.lang.String encoding)
	{
		pageEncoding_ = encoding;
	}
	
	/**
	* 로드되는 텍스트 데이터의 인코딩을 설정합니다. 기본값은 없음입니다.
	* @param encoding 설정값
	*/
	public void setLoadEncoding(java.lang.String encoding)
	{
		loadEncoding_ = encoding;
	}
	
	/**
	* 업로드된 텍스트 데이터를 작업할 임시폴더를 설정합니다. 
	* @param path 임시폴더 경로
	*/
	public void setTempFolder(java.lang.String path)
	{
		tempFolder_ = path;
	}
	
	/**
	* 해당값을 설정하면 BOM을 삭제할지, 오픈할지를 설정합니다. 기본값은 BOM 오픈입니다.
	* @param isRemove true:삭제, false:오픈
	*/
	public void setRemoveBom(boolean isRemove)
	{
		isRemoveBom_ = isRemove;
	}
	
	/**
	* 이 함수는 생성자입니다.
	*/
	public LoadText (
					 javax.servlet.http.HttpServletRequest  request, 
					 javax.servlet.http.HttpServletResponse response) 
	{
		request_ = request;
		response_ = response;
	}

	// 작은따옴표 JavaScript 문자열 안에 넣을 값을 이스케이프합니다.
	private static java.lang.String escapeScriptString(java.lang.String value)
	{
		// A null value is returned as is.
		if (value == null) return value;
		// Backslashes are doubled first so the escapes added afterwards are not doubled again. A
		// '<' becomes \x3c so the value cannot close the surrounding script element, and a value
		// such as a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
	}

	/**
	* 업로드 된 데이터를 이용하여 IBSheet가 읽을 수 있는 JSON 데이터를 리턴합니다. 
	* @throws Exception
	*/
	public java.lang.String LoadText() throws Exception
	{
		// Stays empty until the upload is saved; the finally block deletes whatever path it holds.
		java.lang.String MustDeletePath = "";
		StringBuffer sb = new StringBuffer();
		StringBuffer jsonData = new StringBuffer();
		try {
			response_.setHeader("Cache-Control", "no-store");
			response_.setHeader("Pragma", "no-cache");
			response_.setDateHeader("Expires", 0);
			// On HTTP/1.1 this overwrites the no-store Cache-Control value set two lines above.
			if (request_.getProtocol().equals("HTTP/1.1")) response_.setHeader("Cache-Control", "no-cache");
		    java.lang.String contentType = request_.getContentType();
			request_.setCharacterEncoding("utf-8");
			// No content type marks the first request; the returned script opens the parent's file
			// chooser, or posts a message when that cross-window access throws.
			if (contentType == null)
			{
				return "<script>try{parent.document.getElementById('IBSheetLoadTextFileFinder').click();}catch(e){ window.parent.postMessage('IBSheetLoadTextFileFinder', '*'); }</script>";
			}
			else if (contentType != null && contentType.indexOf("multipart/form-data") >= 0)
			{
				Common.LoadSheetInfo data = common.new LoadSheetInfo();
				DataInputStream in = new DataInputStream(request_.getInputStream());
				int formDataLength = request_.getContentLength();
				byte dataBytes[] = new byte[formDataLength];
				int byteRead = 0;
				int totalBytesRead = 0;
				java.lang.String rdata = "";
				// Reads in a loop because a single read may return fewer bytes than asked for. At
				// end of stream it stops early, and the rest of the array stays zero.
				while (totalBytesRead < formDataLength) {
					byteRead = in.read(dataBytes, totalBytesRead, formDataLength - totalBytesRead);
					if (byteRead < 0) break;
					totalBytesRead += byteRead;
				}
				if (pageEncoding_.toLowerCase().equals("utf-8"))
					rdata = new java.lang.String(dataBytes, "UTF-8");
				else
					rdata = new java.lang.String(dataBytes);

				java.lang.String ColumnTagValue = "";
				java.lang.String UploadFileName = "";
				
				// The boundary is everything after the last '=' in the Content-Type header.
				int lastIndex = contentType.lastIndexOf("=");
				java.lang.String boundary = contentType.substring(lastIndex + 1, contentType.length());
				// An offset of 20 skips name="ColumnTag" (16 characters) and the blank line after
				// it (4 characters), so the value starts at the field content. It is then cut
				// where the boundary text begins.
				ColumnTagValue = rdata.substring(rdata.indexOf("name=\"ColumnTag\"") + 20);
				ColumnTagValue = ColumnTagValue.substring(0, ColumnTagValue.indexOf(boundary));

				java.lang.String SheetID = common.getPropValue(ColumnTagValue, "SheetID");
				java.lang.String CrossDomain = common.getPropValue(ColumnTagValue, "CrossDomain");
				java.lang.String FileExt = common.getPropValue(ColumnTagValue, "FileExt");
				
				// Renames CrossDomain to CrossDomainChecked inside the echoed tag and returns a
				// form that posts the file back to the last segment of the request path.
				if (CrossDomain.equals("1")) {
					java.lang.String url = request_.getRequestURI();
					url = StringEscapeUtils.escapeHtml4(url.substring(url.lastIndexOf("/") + 1));
					ColumnTagValue = common.replace(ColumnTagValue,"CrossDomain","CrossDomainChecked");
					sb.append("<form id=iform action=\""+url+"\" enctype='multipart/form-data' method='post'>\r\n");
					sb.append("<textarea name='columnTag'>"+ColumnTagValue.replace("&", "&amp;").replace("<", "&lt;")+"</textarea>\r\n");
					sb.append("<input type=file name=file id=IBSheetLoadTextFileFinder>\r\n");
					sb.append("<input type=submit>\r\n");
					sb.append("</form>\r\n");

					sb.append("<iframe id='ifrm' name='ifrm' width='300px' height='300px' src=\""+url+"\"></iframe>\r\n");
					sb.append("<script type='text/javascript'>\r\n");
					sb.append("	var targetWnd = null;\r\n");
					sb.append("	if (opener!=null) {\r\n");
					sb.append("		targetWnd = opener;\r\n");
					sb.append("	} else {\r\n");
					sb.append("		targetWnd = parent;\r\n");
					sb.append("	}\r\n");
					sb.append("	var D = document.getElementById('iform');\r\n");
					// The script polls every 100 ms until a file is chosen, then checks the
					// extension before submitting the form.
					sb.append("	setTimeout(function(){IBSheet_mLoadExcelCheck2(D);},100);\r\n");
					
					sb.append("	function IBSheet_mLoadExcelCheck2(D)\r\n");
					sb.append("	{\r\n");
					sb.append("		var ff = document.getElementById('IBSheetLoadTextFileFinder');\r\n");
					sb.append("		if (ff) {\r\n");
					sb.append("			var TheFileExt    = ff.value;\r\n");
					sb.append("			var allowFileType = {};\r\n");
					sb.append("			var allowfileExt  = '"+escapeScriptString(FileExt)+"';\r\n");
					sb.append("			if (TheFileExt != '')\r\n");
					sb.append("			{\r\n");
					// By default only '.' (no extension) and '.txt' are allowed. A pipe-separated
					// FileExt replaces that set, so "csv|txt" allows '.csv' and '.txt'.
					sb.append("				allowFileType = {'.':1, '.txt':1};\r\n");
					// A name without a dot gets one appended so it maps to the '.' key; that
					// trailing dot is later removed from the reported file name.
					sb.append("				if (TheFileExt.indexOf('.') < 0) {\r\n");
					sb.append("					TheFileExt = TheFileExt + '.';\r\n");
					sb.append("				}\r\n");
					sb.append("				if (allowfileExt != '') {\r\n");
					sb.append("					var allowfileExtArr = allowfileExt.split('|');\r\n");
					sb.append("					allowFileType = {};\r\n");
					sb.append("					for (var i = 0, max = allowfileExtArr.length ; i < max ; i++) {\r\n");
					sb.append("						allowFileType['.' + allowfileExtArr[i]] = 1;\r\n");
					sb.append("					}\r\n");
					sb.append("				}\r\n");
					sb.append("				if (TheFileExt.indexOf('.') > -1)\r\n");
					sb.append("				{\r\n");
					sb.append("					var filename = TheFileExt;\r\n");
					sb.append("					TheFileExt = TheFileExt.substring(TheFileExt.lastIndexOf('.'),TheFileExt.length).toLowerCase();\r\n");
					sb.append("					if (TheFileExt == '.') {\r\n");
					sb.append("						filename = filename.substring(0, filename.lastIndexOf('.'));\r\n");
					sb.append("					}\r\n");
					sb.append("					if (allowFileType[TheFileExt])\r\n");
					sb.append("					{\r\n");
					sb.append("						D.submit();\r\n");
					sb.append("						try {\r\n");
					sb.append("							if (targetWnd.Grids.OnLoadFileSelect) {\r\n");
					sb.append("								targetWnd.Grids.OnLoadFileSelect(targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID], 'TEXT', filename);\r\n");
					sb.append("							}\r\n");
					sb.append("						} catch(e) {\r\n");
					sb.append("							window.parent.postMessage('IBSheetLoadFileSelect^TEXT^"+escapeScriptString(SheetID)+"\\x03' + filename, '*');\r\n");
					sb.append("						}\r\n");
					sb.append("					} else {\r\n");
					sb.append("						try {\r\n");
					sb.append("							targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].Alert('InvalidTextFileExtension');\r\n");
					sb.append("						} catch(e) {\r\n");
					sb.append("							window.parent.postMessage('IBSheetLoadFileExtError^TEXT^"+escapeScriptString(SheetID)+"', '*');\r\n");
					sb.append("						}\r\n");
					sb.append("					}\r\n");
					sb.append("				} else {\r\n");
					sb.append("					try {\r\n");
					sb.append("						targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].Alert('InvalidTextFileExtension');\r\n");
					sb.append("					} catch(e) {\r\n");
					sb.append("						window.parent.postMessage('IBSheetLoadFileExtError^TEXT^"+escapeScriptString(SheetID)+"', '*');\r\n");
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
				
				// Takes the first filename="..." up to the end of its line, then keeps the part
				// after the last '/' up to the closing quote. For example, filename="dir/a.txt"
				// yields a.txt.
				UploadFileName = rdata.substring(rdata.indexOf("filename=\"") + 10);
				UploadFileName = UploadFileName.substring(0,UploadFileName.indexOf("\n"));				
				UploadFileName = UploadFileName.substring(UploadFileName.lastIndexOf("/") + 1,
								   UploadFileName.indexOf("\""));
				
				// Content starts after the blank line that ends the file part's headers.
				int startPos = common.getPos(0, dataBytes, "name=\"file\"; filename=".getBytes("8859_1"));

				startPos = common.getPos(startPos, dataBytes, "\r\n\r\n".getBytes("8859_1"));
				// The end backs off by the boundary length plus 4, the CR, LF and two dashes that
				// come before a multipart boundary, so only the file content is written.
				int endPos = common.getPos(startPos, dataBytes, boundary.getBytes("8859_1")) - boundary.length() - 4;

				java.lang.String UploadFileExt = "";
				java.lang.String SaveFileName = "";
				// An extension is taken only when the dot comes after the first character, so
				// ".txt" alone gives no extension; the result is lower-cased.
				if (UploadFileName.indexOf(".") > 0) UploadFileExt = UploadFileName.substring(UploadFileName.lastIndexOf(".") + 1).toLowerCase();
				// The saved name is a random number below 2^30 plus the extension, for example
				// 5123.txt.
				int UniqNo = Common.getRandomValue(1073741824);
				SaveFileName = UniqNo + "." + UploadFileExt;
				MustDeletePath = tempFolder_ + SaveFileName;
				FileOutputStream fileOut = new FileOutputStream(tempFolder_ + SaveFileName);
				try {
					fileOut.write(dataBytes, startPos, endPos-startPos);
					fileOut.flush();
				} finally {
					fileOut.close();
				}
				
				data.ColumnTag = ColumnTagValue;
				
				data.Deli = common.getPropValue(data.ColumnTag, "Deli");
				data.Mode = common.getPropValue(data.ColumnTag, "Mode");
				data.SearchMode = common.getPropValue(data.ColumnTag, "SearchMode");
				
				// A missing or non-numeric MaxCols becomes 0. A split limit of 0 means no limit,
				// with trailing empty fields dropped.
				try {
					data.MaxCols = Integer.parseInt(common.getPropValue(data.ColumnTag, "MaxCols"));
				} catch (Exception ex) {
					data.MaxCols = 0;
				}
				
				data.Encoding = common.getPropValue(data.ColumnTag, "Encoding");
				data.filePath = tempFolder_ + SaveFileName;
				// Unlike MaxCols, a missing or non-numeric HeaderRows throws here and ends the
				// request.
				data.headerRows = Integer.parseInt(common.getPropValue(data.ColumnTag, "HeaderRows"));
				if (data.Mode.equals("NoHeader") || data.Mode.equals("NOHEADER")) data.headerRows = 0; 

				data.ColumnMapping = common.getPropValue(data.ColumnTag, "ColumnMapping").split("\\|");
				data.StatusCol = common.getPropValue(data.ColumnTag, "StatusCol");
				if( common.getPropValue(data.ColumnTag, "ColumnMapping").equals("") ) 	data.isColumnMapping = false;
				else data.isColumnMapping = true;

				if (data.Deli.equals("\\t") || data.Deli.equals("\\n") || data.Deli.equals("\\r") || data.Deli.equals("\\b") || data.Deli.equals("\\f")) {
					data.Deli = "\\" + data.Deli; 
				}
				// The delimiter is passed to String.split as a regex, so metacharacters get a
				// leading backslash; for example, "|" becomes \| and splits on a literal pipe.
				if (data.Deli.equals("+") || data.Deli.equals("*") || data.Deli.equals("?") || data.Deli.equals("$") || data.Deli.equals("^")
						|| data.Deli.equals(".") || data.Deli.equals("\\") || data.Deli.equals("'") || data.Deli.equals("|") || data.Deli.equals("\"")) {
					data.Deli = "\\" + data.Deli;
				}
				java.lang.String HeaderText = common.getPropValue(data.ColumnTag, "HeaderText");
				java.lang.String SaveName = common.getPropValue(data.ColumnTag, "SaveName");
				java.lang.String RecordType = common.getPropValue(data.ColumnTag, "RecordType");
				java.lang.String RecordFormat = common.getPropValue(data.ColumnTag, "RecordFormat");
				java.lang.String DatePattern = common.getPropValue(data.ColumnTag, "DatePattern");
				java.lang.String Append = common.getPropValue(data.ColumnTag, "Append");
				SheetID = common.getPropValue(data.ColumnTag, "SheetID");
				
				// In each property, '^' separates row templates and '|' separates columns. The
				// four arrays are sized by the number of RecordType templates.
				java.lang.String[] temp = RecordType.split("\\^");
				data.SaveName = new java.lang.String[temp.length][];
				data.RecordType = new java.lang.String[temp.length][];
				data.RecordFormat = new java.lang.String[temp.length][];
				data.DatePattern = new java.lang.String[temp.length][];
				int r = 0;
				for (java.lang.String temp2: temp){
					data.RecordType[r++] = temp2.split("\\|", data.MaxCols);
				}
				r=0;
				temp = RecordFormat.split("\\^");
				for (java.lang.String temp2: temp){
					data.RecordFormat[r++] = temp2.split("\\|", data.MaxCols);
				}
				r=0;
				temp = DatePattern.split("\\^");
				for (java.lang.String temp2: temp){
					data.DatePattern[r++] = temp2.split("\\|", data.MaxCols);
				}
				r=0;
				temp = SaveName.split("\\^");
				for (java.lang.String temp2: temp){
					data.SaveName[r++] = temp2.split("\\|", data.MaxCols);
				}
				temp = HeaderText.split("\\^");
				data.HeaderText = new java.lang.String[temp.length][];
				r = 0;
				for (java.lang.String temp2: temp){
					data.HeaderText[r++] = temp2.split("\\|", data.MaxCols);
				}

				// Starts a script that stores the data in the window's gJson variable.
				sb.append("<html><head><script>var targetWnd = null; if(opener!=null) {targetWnd = opener;} else {targetWnd = parent;} targetWnd.gJson='");
				try {
					// The parsed rows arrive as "{...}," pieces and are wrapped as {data:[[ ...
					// ]]}.
					jsonData.append("{data:[[");
					jsonData.append(LoadText(data));
					jsonData.append("]]}");
				} catch (Exception ex) {
					throw ex;
				}
				// Deletes the temporary file as soon as parsing ends; the finally block repeats
				// the delete for the error paths.
				common.mDeleteFile(MustDeletePath);
				
				java.lang.String sUnMatchColumn = "";
				
				// With a SheetID, the whole buffer is replaced by one postMessage string:
				// IBSheetOnLoadExcel^id^rowCount^TEXT^Append=value, then delimSheet, then the
				// JSON.
				if (!SheetID.equals("")){
					sb.setLength(0);
					sb.append("<html><head><script>window.parent.postMessage('IBSheetOnLoadExcel^"+ escapeScriptString(SheetID)+"^"+data.LoadRowCount+"^TEXT^Append="+escapeScriptString(Append)+delimSheet+jsonData.toString()+"'" + ", '*'); </script></head></html>");
				} else {
					sb.append(jsonData.toString());
					// SearchMode "3" sets the total row count before DoSearchScript loads gJson.
					sb.append("';"
							+ (data.SearchMode.equals("3") ? "targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].SetTotalRows("+data.LoadRowCount+");" : "")
							+ "targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].DoSearchScript('gJson',{type:'TEXT', Append:'"+escapeScriptString(Append)+"'});");
					if (data.bUnMatchColHidden==1) {
						sb.append("targetWnd.Grids[targetWnd.Grids.g_targetTextSheetID].mUnMatchColHidden('"+sUnMatchColumn+"');");
					}
					sb.append("</script></head></body></html>");
				}
			}
		} catch (Exception e) {
			throw e;
		} catch (Error e) {
			throw e;
		} finally {
			common.mDeleteFile(MustDeletePath);
		}
		return sb.toString();
	}
	
	/**
	 * Reads the saved file line by line. Each line is split on Deli (limited to MaxCols), header
	 * lines are skipped, and every data line becomes one {...}, object keyed by the first SaveName
	 * template. LoadRowCount is incremented for each data line.
	 */
	java.lang.String LoadText(Common.LoadSheetInfo data) throws Exception
	{
		BufferedReader in = null; 
		
		BOMInputStream bomIn = null;

		// fin is closed in the finally block; the reader is closed only when the loop completes.
		FileInputStream fin = new FileInputStream(data.filePath);
		try {
			// BOMInputStream's second argument decides whether a detected BOM stays in the stream
			// (true) or is dropped (false).
			if(isRemoveBom_){
				bomIn= new BOMInputStream(fin, false, 
						new TextOption.ByteOrderMark[] {TextOption.ByteOrderMark.UTF_8, TextOption.ByteOrderMark.UTF_16BE,
								TextOption.ByteOrderMark.UTF_16LE, TextOption.ByteOrderMark.UTF_32BE, TextOption.ByteOrderMark.UTF_32LE,
								TextOption.ByteOrderMark.UTF_EBCDIC, TextOption.ByteOrderMark.BOCU_1, TextOption.ByteOrderMark.SCSU });
			} else {
				bomIn = new BOMInputStream(fin, true, 
						new TextOption.ByteOrderMark[] {TextOption.ByteOrderMark.UTF_8, TextOption.ByteOrderMark.UTF_16BE,
								TextOption.ByteOrderMark.UTF_16LE, TextOption.ByteOrderMark.UTF_32BE, TextOption.ByteOrderMark.UTF_32LE,
								TextOption.ByteOrderMark.UTF_EBCDIC, TextOption.ByteOrderMark.BOCU_1, TextOption.ByteOrderMark.SCSU });
			}
		

			// Encoding precedence is loadEncoding_, then the Encoding property, then the platform
			// default.
			if (!"".equals(loadEncoding_) && null != loadEncoding_) {
				in = new BufferedReader(new InputStreamReader(bomIn, loadEncoding_));
			} else if (!"".equals(data.Encoding)) {
					in = new BufferedReader(new InputStreamReader(bomIn, data.Encoding));
			} else {
				in = new BufferedReader(new InputStreamReader(bomIn));
			}
			StringBuffer sb = new StringBuffer();
			int dataRows = data.RecordType.length;
			int rowNumber = 0;
			int textLineNumber = 0;
			// This is the zero-based index of the last header line. With HeaderRows 0 it is -1,
			// which no line number matches.
			int headerIndex = data.headerRows - 1;
			java.lang.String line;
			while ((line = in.readLine()) != null) {
				IBLog.printlnLog(6, "Line:"+line);
				java.lang.String[] cell = line.split(data.Deli, data.MaxCols);
				// In headermatch mode, each header cell (with "(*)" removed) is compared with the
				// expected text. On a mismatch, a later column with that text is swapped in
				// through common.swap; if none exists, the column's SaveName is cleared so its
				// data is skipped.
				if (textLineNumber==headerIndex && data.Mode.toLowerCase().equals("headermatch")) {
					for ( int col = 0 ; col < cell.length && col < data.HeaderText[headerIndex].length;col++ ){
						java.lang.String headerText = cell[col];
				 	    headerText = headerText.replace("(*)","");
						if( !headerText.equals(data.HeaderText[headerIndex][col]) ) {
							boolean isExist = false;
							for ( int j = col+1 ; j  < data.HeaderText[headerIndex].length;j++ ){
								if( headerText.equals(data.HeaderText[headerIndex][j]) ) {
									common.swap(data,col,j);
									isExist = true;
									break;
								}
							}
							if(!isExist) data.SaveName[0][col] = "";
						}
					}
				}

				textLineNumber++;
			
				if (textLineNumber <= data.headerRows) continue;

				sb.append("{");
			
				if(!data.StatusCol.equals("")) sb.append(escapeScriptString(data.StatusCol)+":\"I\",");
			
				rowNumber = (textLineNumber-data.headerRows-1) % dataRows;
			
				for ( int col = 0 ; col < cell.length;col++ ){
			
					// Columns past the SaveName list, columns with an empty name, and Status
					// columns produce no field.
					if( col >= data.SaveName[0].length || data.SaveName[0][col].equals("") ) continue;
					if( (" Status ").indexOf(" "+data.RecordType[rowNumber][col]+" ") > -1 ) continue;

					// A "0.0" value in a check-type column is normalised to "0".
					if( (" CheckBox Radio DelCheck ").indexOf(" "+data.RecordType[rowNumber][col]+" ") > -1 && cell[col].equals("0.0") )  cell[col] = "0";

					// A date is parsed with RecordFormat and re-rendered with DatePattern; a parse
					// failure leaves the cell empty.
					if("date".equals(data.RecordType[rowNumber][col].toLowerCase()) && !"".equals(cell[col]) ) {
						try{
							SimpleDateFormat df = new SimpleDateFormat(data.RecordFormat[rowNumber][col]);
							Date date = df.parse(cell[col]);
							cell[col] = common.getDateString(date,data.DatePattern[rowNumber][col]);
						} catch (Exception e) {
							e.printStackTrace();
							cell[col] = "";
						}
					}
				
					cell[col] = common.replace(cell[col], "<", "&lt;");
					cell[col] = common.replace(cell[col], ">", "&gt;");

					// The value sits inside JSON that is itself inside a single-quoted script
					// string, so escapes are doubled. A backslash becomes four backslashes (two
					// after the script string is read, one after the JSON is read), and a double
					// quote becomes \\" in the same way.
					sb.append(escapeScriptString(data.SaveName[0][col])+":\""+cell[col].replace( "\\", "\\\\\\\\" ).replace( "\r", "\\\\r" ).replace( "\n", "\\\\n" ).replace( "\"", "\\\\\"" ).replace( "'", "\\'" )+"\"");
					if (col < cell.length-1 ) sb.append(",");
				}
				// This count feeds the row count in the postMessage string and in SetTotalRows.
				data.LoadRowCount++;
				sb.append("},");
			}
			in.close();
			return sb.toString();
		} finally {
			fin.close();
		}
	}
}
