package com.calnelin.ibsheet7.ibsheet.text;

import com.calnelin.ibsheet7.util.Common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class Down2Text extends HttpServlet {

	private HttpServletRequest  request_;
	private HttpServletResponse response_;
	
	// parameters
	private String pageEncoding_ = "";
	private String downEncoding_ = "";
	
	
	/* Variable Declarations */
	private Common common = new Common();


	/**
	 * Constructor
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	public Down2Text(HttpServletRequest request, HttpServletResponse response) {
		request_  = request;
		response_ = response;
	}
	
	
	/**
	 * Set the encoding of the HttpServletRequest.
	 * @param encoding Request encoding
	 */
	public void setPageEncoding(String encoding) {
		pageEncoding_ = encoding.toUpperCase();
	}

	
	/**
	 * Set Content Encoding
	 * @param charset Download encoding
	 */
	public void setDownEncoding(String charset) {
		downEncoding_ = charset.toUpperCase();
	}

	
	/**
	 * Setting which byte order mark is written before the content
	 */
	/*
	Value		Definition
	0			Do not use 
	1			Use UTF-8
	2			Use UTF-16 BE
	3			Use UTF-16 LE
	4			Use UTF-32 BE
	5			Use UTF-32 LE
	6			Use SCSU 
	7			Use UTF-EBCDIC
	8			Use BOCU-1
	*/
	private int typeBOM = 0;
	public void setBomType(int typeBOM){
		this.typeBOM = typeBOM;		// Encoding scheme type setting
	}
	
	
	/**
	 * Add and extend some features. 
	 * If true is set, additional features are activated. 
	 * If "false option" is selected, it is a conventional method.
	 */
	private boolean chkFullSize = true;		// Count characters outside printable ASCII as two. default = true
	private boolean putCellDelim  = true;	// Enter the delimiter also for blank cells. default = true
	private boolean putAlignStr = false;	// Indicate whether to enter blank spaces for cells because of multiple bytes. default = false
	private boolean isNewStyle = false;		// Determine method type. default = false
	private String  emptyStr = " ";			// Placeholder for empty cells
	
	public void setNewStyle(boolean newStyle) {
		this.isNewStyle = newStyle;
	}

	private void writeBOM(OutputStream out) throws Exception{
		switch(typeBOM){
			case 0:	/*Do not use */
				break;
			case 1:	/*UTF-8*/
				out.write(0xEF);
				out.write(0xBB);
				out.write(0xBF);
				break;
			case 2:	/*UTF-16 Unicode Byte order mark*/
				out.write(0xFE);
				out.write(0xFF);
				break;
			case 3:	/*UTF-16 little endian Byte order mark*/
				out.write(0xFF);
				out.write(0xFE);
				break;
			case 4:	/*UTF-32 Unicode Byte order mark*/
				out.write(0x00);
				out.write(0x00);
				out.write(0xFE);
				out.write(0xFF);
				break;
			case 5:	/*UTF-32 little endian Byte order mark*/
				out.write(0xFF);
				out.write(0xFE);
				out.write(0x00);
				out.write(0x00);
				break;
			case 6:	/*UTF-SCSU*/
				out.write(0x0E);
				out.write(0xFE);
				out.write(0xFF);
				break;
			case 7:	/*UTF-EBCDIC*/
				out.write(0xDD);
				out.write(0x73);
				out.write(0x66);
				out.write(0x73);
				break;
			case 8:	/*BOCU-1*/
				out.write(0xFB);
				out.write(0xEE);
				out.write(0x28);
				break;
		}
	}
	
	
	/***
	 * Reads the posted sheet data and writes it to the response as a text file.
	 * @throws Exception
	 */
	public void down2Text() throws Exception
	{
		StringBuffer sb = new StringBuffer();
		
	    try {
			BufferedReader br = null;
			// Determine the encoding type.
			if (!pageEncoding_.equals("")){
				br = new BufferedReader (new InputStreamReader(request_.getInputStream(), pageEncoding_));
			} else {
				br = new BufferedReader (new	InputStreamReader(request_.getInputStream()));
			}
			int NewSheetNo = 0;
			String sHeader = "";
			String sData = "";
			StringBuffer sbData = new StringBuffer();
			String str, LastBufferPack = "";
			//로딩 후 Post된 Data를 읽어드린다.
			boolean isHeaderParse = true;
		    while ((str = br.readLine()) != null) {		/* Split the posted body into header and data */
		        str += "\r\n";
		        if (isHeaderParse) {
		        	if (str.indexOf("\u007f") >= 0 && str.indexOf("\u0005") >= 0) {
		        		isHeaderParse = false;
		        		sHeader += str.substring(0, str.indexOf("\u0005"));
		        		sbData.append(str.substring(str.indexOf("\u0005")));
		        	} else {
		        		sHeader += str;
		        	}
		        } else {
		        	sbData.append(str);
		        }
		    }
		    br.close();
		    sData = sbData.toString();
		    
	    	sHeader = sHeader.substring(sHeader.indexOf("\u0004") + 1);
	    	sData = sData.substring(0, sData.lastIndexOf("\u0005") + 1);
	
		    LastBufferPack = sHeader + sData;
	
		    // Split the data into sheets.
	    	String[] SheetDatas = LastBufferPack.split(delimSheet);
	    	
	    	int kLoop = 1;
			if (LastBufferPack.indexOf(delimSheet)!=-1){
				kLoop = SheetDatas.length;
			}
		    for (int k = 0; k < kLoop; k ++) {			//Process each Sheet
		        sHeader = SheetDatas[k].substring(0, SheetDatas[k].indexOf("\u0005"));
		        sData = SheetDatas[k].substring(SheetDatas[k].indexOf("\u0005"));
		        SheetDatas[k] = "";
		        //Sets the number of columns to be downloaded.
		        int arrSize = 0;	//Column Count
	
		        // Set each property value(Format of Header data).
		    	String ColDelim = common.getPropValue(sHeader, "ColDelim");			// Columns Delimiter
		        String RowDelim = common.getPropValue(sHeader, "RowDelim");			// Rows Delimiter
		        String TitleText = common.getPropValue(sHeader, "TitleText");		// Text to display on top margin
		        String sColVisibles = common.getPropValue(sHeader, "ColVisibles");	// Hidden information array string
		        String TheDownloadFileName = common.getPropValue(sHeader, "FileName");//Name of the file to be downloaded
		        String TheSheetName = common.getPropValue(sHeader, "SheetName");	// SheetName
		        String RecordTypes = common.getPropValue(sHeader, "RecordTypes");	// Type when downloaded to Excel
		        String RecordFormats = common.getPropValue(sHeader, "RecordFormats");	//Format when downloaded to Excel
		         String RecordOrgFormats = common.getPropValue(sHeader, "RecordOrgFormats");	//Format when downloaded to Excel
	
		        String downloadTokenValue = common.getPropValue(sHeader, "downloadTokenValue");  //Setting the Cookie name
	
	
		        String[] arrColVisibles = sColVisibles.split("\\|");
		        String[] arrRecordType  = RecordTypes.split("\\|");
		        String[] arrRecordFormat= RecordTypes.split("\\|");
		        String[] arrRecordDataType = RecordTypes.split("\\|");
		        String[] arrRecordOrgFormat= RecordFormats.split("\\|");
	
		        String[] arrRecordAlign	= RecordOrgFormats.split("\\|");
		        String[] arrMergedData 	= RecordTypes.split("\\|");
	
		        TitleText = TitleText.replace(delimTitle, "\u0005");
	
		        int HeaderRows = Integer.parseInt("0" + common.getPropValue(sHeader, "HeaderRows"));
		        int DownHeader = Integer.parseInt("0" + common.getPropValue(sHeader, "DownHeader"));
	
	
	
		        if (RowDelim.equals("")) RowDelim = "\r\n";				// Row delimiter
		        if (ColDelim.equals("")) ColDelim = " ";			// Column delimiter
	
		        if (TheDownloadFileName.indexOf(".") == -1) TheDownloadFileName = TheDownloadFileName + ".txt";	//Save file name
	
		        if (k == 0) {
		        	String browserName = common.getBrowser(request_);
		        	String encodingFileName = common.getEncodedFilename(TheDownloadFileName, browserName);
		        	if ("Opera".equals(browserName)){
		        		response_.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
		        	} else {
		        		response_.setHeader("Content-Type", "application/octet-stream");
		        	}
		        	response_.setHeader("Content-Disposition", "attachment;filename=\"" + encodingFileName + "\";");
		        }
	
		        if (TheSheetName == "") TheSheetName = "sheet";
	
		        int sTitleRow = 0;
		        sData = ("".equals(TitleText) ? "" : "\u0005" + TitleText) + sData; 		// Data combination for Text file.
		        String[] lines = (sData).split("\u0005");
		        
		        boolean isFirst = true;
		        
		        /*Start New StyleType..*/
		        if(isNewStyle) {
			        Map<Integer, Integer> colLength = new HashMap<Integer, Integer>();
			        List<List<String>> dataList = new ArrayList<List<String>>();
			        
			        for (int iR = 1; iR < lines.length; iR++) {
			        	if (iR % 65536 == 1) {
			        		long SheetNo = (iR-1)/65536 + 1;
			        		if (SheetNo != 1){
			        			TheSheetName = TheSheetName + SheetNo;
			        		}
			        		NewSheetNo++;
			        	}
	        		
			        	List<String> lineData = new ArrayList<String>();
			    		
			        	if(lines[iR].indexOf(delimTitle) < 0){
				    		String[] cells = lines[iR].split("\u007f", -1);
				    		for(String cellData : cells) {
				    			if(!"".equals(cellData)) {
				    				lineData.add(cellData.trim());
				    			} else {
				    				lineData.add(emptyStr);
				    			}
				    		}
				    		
				    		for(int i = 0; i < lineData.size(); i ++) {
				    			if(!colLength.containsKey(i) || getLength(lineData.get(i), chkFullSize) > colLength.get(i)){
				    				colLength.put(i, getLength(lineData.get(i), chkFullSize));
				    			}
				    		}
				    		
				    		if(iR > 1) {
				    			if(lineData.size() < dataList.get(0).size()) {
				    				while(lineData.size() < dataList.get(0).size()) {
				    					lineData.add(emptyStr);
				    				}
				    			}
				    		}
			        	}
			        	
			        	dataList.add(lineData);
			        }
			        
			        for(int idx = 0; idx < dataList.size(); idx ++) {
			        	List<String> lineData = dataList.get(idx);
			        	
			        	for(int i = 0; i < lineData.size(); i ++) {
			        		if(colLength.containsKey(i)) {
			        			
			        			if(putAlignStr) {
			        				lineData.set(i, toLength(lineData.get(i), colLength.get(i)));
			        			} else {
			        				lineData.set(i, lineData.get(i));
			        			}
			        			
			        			if(i > 0) {
			        				if(idx == 0) {
			        					sb.append(ColDelim);
			        				} else {
				        				if(putCellDelim) sb.append(ColDelim);
			        				}
			        			}
			        			
			        			sb.append(lineData.get(i));
			        		}
			        	}
			        	
			        	if(idx < dataList.size() - 1) sb.append(RowDelim);
			        }
		        } 
		        /* End New StyleType..*/
		        else if(!isNewStyle) {
		        	
			        for (int iR = 1; iR < lines.length; iR++) {
			        	if (iR % 65536 == 1) {
			        		long SheetNo = (iR-1)/65536 + 1;
			        		if (SheetNo != 1){
			        			TheSheetName = TheSheetName + SheetNo;
			        		}
			        		NewSheetNo++;
			        	}
	        		
			        	if (lines[iR].indexOf(delimTitle) != -1) lines[iR] = " ";
	    	     	
			    		String[] cells = lines[iR].split("\u007f", -1);
	
				      	arrSize = arrRecordType.length;
				      	if (iR <= sTitleRow) arrSize = cells.length;
			    		
			    		isFirst = true;
	
						for (int iC = 0; iC < arrSize; iC++) {
							// Columns beyond the row's cells are left empty.
							if (iC < cells.length) {
			    				if (!isFirst) {
			    					sb.append(ColDelim);
			    				}
			    				
								sb.append(cells[iC]);
			    				isFirst = false;
							} else {
								sb.append("");
							}
						}
	
						if (iR < lines.length - 1) sb.append(RowDelim);
			        }
		        }
	
		    	if (k < kLoop - 1) sb.append(RowDelim);
		    	
		    	// Cookie option
			    Cookie cookie = new Cookie("fileDownloadToken", downloadTokenValue);   // file download finished!
			    // Setting the path, You can receive only within the effective range if the cookie only.
			    cookie.setPath("/");
			    response_.addCookie(cookie);
		    	
		    }
	
		} catch (Exception e) {
	    	throw e;
		}
	    
	    // Resets the contents of a buffer except a header.
	    response_.resetBuffer();
		ServletOutputStream out = response_.getOutputStream();
		
		byte[] data;
    	// Determine the encoding type.
    	if (!downEncoding_.equals("")){
    		data = (sb.toString()).getBytes(downEncoding_);
    	} else {
    		data = (sb.toString()).getBytes();
    	}
    	
		InputStream in = new ByteArrayInputStream(data);
        
		byte[] outputByte = new byte[4096];		// Copy binary contents to ouput stream
        int bytesRead = 0;						// copy binary content to output stream

		// Determine the BOM procedure.
        writeBOM(out);
        
        while ((bytesRead = in.read(outputByte, 0, 4096)) != -1)
        {
			out.write(outputByte, 0, bytesRead);
        }
       	
        in.close();
		out.flush();
        out.close();
	}
	
	
	private String toLength(String src, int maxLength, boolean rightAppend) {
		String ret = src;
		
		if(src == null) ret = "";
		
		while(getLength(ret, chkFullSize) < maxLength) {
			if(rightAppend) {
				ret = ret + " ";
			} else {
				ret = " " + ret;
			}
		}
		
		return ret;
	}

	private String toLength(String src, int maxLength) {
		return toLength(src, maxLength, false);
	}
	
	private int getLength(String src, boolean checkFullSize) {
		if(src == null) return 0;
		int ret = 0;
		
		if(checkFullSize) {
			for(int i = 0; i < src.length(); i ++) {
				char c = src.charAt(i);
				
				if((33 <= c) && (c <= 126) || c == 32) {
					ret ++;
				} else {
					ret += 2;
				}
			}
			
			return ret;
		}
		
		ret = src.length();
		
		return ret;
	}

	private int getLength(String src) {
		return getLength(src, true);
	}
	
	/**
	 * Setting property of Sheet and title	
	 * @param delimSheet		String :	Value gathering Each sheet Value
	 * @param delimTitle		String :	Title name	
	 */
	private String delimSheet = "\u0003";
	public void setDelimSheet(String delimSheet) {
		this.delimSheet = delimSheet;
	}

	
	private String delimTitle = "\u0002";	
	public void setDelimTitle(String delimTitle) {
		this.delimTitle = delimTitle;
	}

	
	// New delimiter settings 
	private String delimSheetAlter = "\u0003_\u0003";
	private String delimTitleAlter = "\u0002_\u0002";
	// delimMode = 0 ; Set original default delimiter.
	// delimMode = 1 ; Set new delimiter. 
	public void setDelimMode(int delimMode) {
		if(delimMode == 0) {
			setDelimSheet("\u0003");		// Value gathering Each sheet Value.
			setDelimTitle("\u0002"); 		// Title name	
		} else if (delimMode == 1) {
			setDelimSheet(delimSheetAlter);	
			setDelimTitle(delimTitleAlter);
		}
	}

}
