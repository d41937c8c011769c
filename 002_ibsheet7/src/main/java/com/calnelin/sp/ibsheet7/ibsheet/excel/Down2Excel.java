/*
 * Builds an Apache POI workbook from the delimited text given to setData and adds a download-token
 * cookie to the response. makeExcel splits the text into sheet chunks, has Common parse each
 * chunk's head into a SheetInfo and styles, and writes title, header and data rows cell by cell
 * through Common's helpers. Only the first chunk sets the response headers, file name, row limit
 * and format; later chunks add sheets to the same workbook. Setters must run before makeExcel, and
 * getSheetName keeps sheet names unique across the workbook.
 */
package com.calnelin.sp.ibsheet7.ibsheet.excel;

import com.calnelin.sp.ibsheet7.ibsheet.util.Common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class Down2Excel extends HttpServlet {

    private HttpServletRequest request_;
    private HttpServletResponse response_;
    private String WebRoot_                = "";
    private String PageEncoding_           = "";
    private String TreeChar_               = Common.TREE_CHAR;
    private short DefaultFontSize_         = 11;
    private String DefaultFontName_        = "";
    /**
     * Zero, empty and null here mean no global override; they are passed to Common as they are.
     */
    private short GlobalFontSize_          = 0;
    private String GlobalFontName_         = "";
    private Boolean GlobalWordWrap_        = null;
    private String downloadExcelFileName_  = "";
    private String Data_                   = "";
    /**
     * Lowercased names already used, each followed by "//", e.g. "sheet//sheet (2)//".
     */
    private String SheetNames_             = "";
    /**
     * Next suffix for a duplicate name; it starts at 2 and is shared by all names, so the first
     * clash gives "name (2)".
     */
    private int    sheetindex_             = 2;
    private boolean isDirect_              = false;
	private Common common                  = new Common();

    public Down2Excel(HttpServletRequest request, HttpServletResponse response) {
        request_ = request;
        response_ = response;
    }

    public void setPageEncoding(String encoding) {
        PageEncoding_ = encoding;
    }

    public void setWebRoot(String path) {
        WebRoot_ = path;
    }

    public void setTreeChar(String treeChar) {
        TreeChar_ = treeChar;
    }

    public void setDefaultFontName(String fontName) {
        DefaultFontName_ = fontName;
    }

    public void setDefaultFontSize(short fontSize) {
        DefaultFontSize_ = fontSize;
    }

    public String getDownloadFileName() {
        return downloadExcelFileName_;
    }

    public void setDebug(boolean mode) {
        common.SetDebug(mode);
    }
    
    public String getData() throws Exception {
        return common.getData(request_, PageEncoding_);
    }
    
    public void setData(String data) throws Exception {
        Data_ = data;
    }

    public void SetDirect(boolean mode) {
        isDirect_ = mode;
    }
    
    public ServletOutputStream getOutputStream() throws Exception {
        return response_.getOutputStream();
    }

    public void setFontName(String FontName) {
        GlobalFontName_ = FontName;
    }

    public void setFontSize(short FontSize) {
        GlobalFontSize_ = FontSize;
    }

    public void setWordWrap(boolean WordWrap) {
        GlobalWordWrap_ = WordWrap;
    }

    public Workbook makeExcel() throws Exception {
        Common.SheetInfo sheetInfo;
        Common.SheetStyle sheetStyle;

        String downloadTokenValue = "";
        List<String> rowData;
        String cells[];
        int rowNumber = 0;
        int dataRowLen;
        int colLen;
        int rowHeightCnt;

        Row row = null;
        Cell cell;
        Workbook workbook;
        Sheet sheet = null;
        int newSheetNo = 0;
        int maxRowLimit = Common.MAX_ROW_LIMIT_XLS;

        // Starts as a streaming XLSX workbook holding DEFAULT_WINDOW_SIZE (100) rows in memory; it
        // is replaced by an HSSFWorkbook below, before any sheet exists, if the first sheet asks
        // for xls.
        workbook = new SXSSFWorkbook(SXSSFWorkbook.DEFAULT_WINDOW_SIZE);

        try {
            HashMap<String, Integer> imageList = new HashMap<String, Integer>();
            String[] sheetData = Data_.split(Common.DELIM_SHEET);
            int pos;
            String head = "";
            String body = "";
            int max = sheetData.length;
            for(int i=0;i<max;i++){
	            // head is the text before the first row delimiter; body keeps that delimiter, so
	            // splitting body yields an empty first element. A chunk without a row delimiter
	            // gives -1 and substring throws.
	            pos = sheetData[i].indexOf(Common.DELIM_ROW);
	            head = sheetData[i].substring(0, pos);
	            body = sheetData[i].substring(pos);
	            sheetData[i] = null;
	
	            sheetInfo = common.new SheetInfo();
	            common.setSheetInfo(sheetInfo, head, i, imageList, TreeChar_, WebRoot_, DefaultFontName_, DefaultFontSize_, GlobalFontName_, GlobalFontSize_);
	            // Read from every chunk, so the cookie carries the last sheet's token.
	            downloadTokenValue = common.getPropValue(head, "downloadTokenValue");
	            head = null;
	
	            if (i == 0) {
		            common.setExcelDownLoadHeader(request_, response_, sheetInfo);
		            downloadExcelFileName_ = sheetInfo.downloadFileName;
		
		            if (sheetInfo.downloadFileName.indexOf(".xlsx") != -1) {
		                maxRowLimit = Common.MAX_ROW_LIMIT_XLSX;
		            }
		
		            if (sheetInfo.ExcelFormat.equals("xls")) {
		                workbook = new HSSFWorkbook();
		            }
	            }
	
	            if(sheetInfo.sheetName.equals(""))
	                sheetInfo.sheetName = "sheet";
	
	            // colType holds one array per record type, and data rows cycle through them;
	            // colType[0] gives the column count.
	            dataRowLen = sheetInfo.colType.length;
	            colLen = sheetInfo.colType[0].length;
	            sheetStyle = common.new SheetStyle();
	            common.SetDefaultStyle(workbook, sheetInfo, sheetStyle, GlobalWordWrap_);
	
	            rowHeightCnt = sheetInfo.rowHeight.length;
	
	            if(!sheetInfo.titleText.equals("")) {
	                // A title of two delimited lines gives titleRowCnt 2; the prefixed delimiter
	                // puts those lines at indexes 1 and 2 after the split, ahead of the header and
	                // data rows.
	                sheetInfo.titleRowCnt = sheetInfo.titleText.split(Common.DELIM_ROW).length;
	                sheetInfo.titleText = Common.DELIM_ROW + sheetInfo.titleText;
	            }
	
	            body = sheetInfo.titleText + body;
	            // The -1 limit keeps trailing empty strings; the loop then reads indexes 1 to
	            // size-2, skipping the leading empty element and the last one.
	            rowData = new LinkedList<String>(Arrays.asList( body.split(Common.DELIM_ROW, -1) ));
	            body = null;
	
	            if(isDirect_) {
	            	common.getDirectDown2ExcelData((List)request_.getAttribute("SHEETDATA"), rowData, sheetInfo, colLen);
	            }
	
	            sheet = null;
	            row = null;
	            rowNumber = 0;
	            int maxRow = rowData.size() -1;
	            // A size of 1 or 2 leaves no row between the skipped first and last elements, so
	            // only an empty named sheet is added.
	            if(maxRow == 0 || maxRow == 1) {
	                sheet = workbook.createSheet();
	                String newSheetName = getSheetName(sheetInfo.sheetName);
	                workbook.setSheetName(newSheetNo, newSheetName);
	                newSheetNo++;
	            } else {
		            sheetInfo.cellMaxLen = new int[colLen];
		            sheetInfo.cellMaxStr = new String[colLen];
		            for(int j=1; j < maxRow; j++) {
		                if(j == 1) {
		                    if(sheetInfo.reportData != null) {
		                        if(!"".equals(sheetInfo.reportData.StartRow)) {
		                            // A StartRow of "5" makes rowNumber 4 + 1 = 5, so the first
		                            // row lands at index 4.
		                            rowNumber = Integer.parseInt(sheetInfo.reportData.StartRow) - 1;
		                        }
		                    }
		                    rowNumber = rowNumber + j;
		                }
		
		                // A sheet is opened for the first row and whenever rowNumber passes a
		                // multiple of the limit: with a limit of 1000, rowNumber 1001 opens a new
		                // sheet and is written at index (1001-1) % 1000 = 0.
		                if(j == 1 || rowNumber % maxRowLimit == 1) {
		                    sheet = workbook.createSheet();
		                    String newSheetName = getSheetName(sheetInfo.sheetName);
		                    workbook.setSheetName(newSheetNo, newSheetName);
		                    newSheetNo++;
		                    for (int k = 0; k < colLen; k++) {
		                        sheetInfo.cellMaxLen[k] = 0;
		                    }
		                }
		                cells = rowData.get(j).split(Common.DELIM_CELL, -1);
		                row = sheet.getRow((rowNumber-1) % maxRowLimit);
		                if (row == null) {
		                    row = sheet.createRow((rowNumber-1) % maxRowLimit);
		                }
		
		                int cellCnt = colLen;
		                // Title rows write as many cells as they hold; other rows write colLen
		                // cells, and missing ones are filled with empty strings.
		                if (j <= sheetInfo.titleRowCnt) cellCnt = cells.length;
		
		                String rowType = "";
		                if (j == 1) {
		                    common.setReportData(sheetInfo, cellCnt, workbook, sheet, rowNumber);
		                }
		
		                // With titleRowCnt 1, headerRows 2 and two record types, the first data
		                // row j = 4 gives (3-2+1) % 2 = 0 and j = 5 gives 1, so data rows
		                // alternate between styleCol sets.
		                int recordTypeIndex = ((j-1)-(sheetInfo.headerRows) + sheetInfo.titleRowCnt) % dataRowLen;
		                for(int k = 0; k < cellCnt; k++) {
		                    cell = row.createCell(k);
		                    if (j <= sheetInfo.titleRowCnt) {
		                        rowType = "TITLE";
		                        cell.setCellStyle(sheetStyle.styleTitle);
		                    } else if ((sheetInfo.titleRowCnt < j) && j <= (sheetInfo.headerRows + sheetInfo.titleRowCnt)) {
		                        rowType = "HEAD";
		                        cell.setCellStyle(sheetStyle.styleHead);
		                    } else {
		                        rowType = "DATA";
		                        cell.setCellStyle(sheetStyle.styleCol[recordTypeIndex][k]);
		                    }
		
		                    if (k < cells.length) {
		                        common.setCellValue(workbook, sheet, sheetInfo, sheetStyle, cell, rowType, cells[k], rowNumber, recordTypeIndex, k);
		                    } else {
		                        cell.setCellValue("");
		                    }
		                }
		
		                common.setRowHeight(sheetInfo, row, j, isDirect_, rowHeightCnt);
		
		                // Merges, column widths and report sizes are applied when rowNumber equals
		                // the limit or on the last row.
		                if((rowNumber == maxRowLimit) || (j == (maxRow-1))) {
		                	common.setMergeCell(sheetInfo, sheet);
		                	common.setCellWidth(sheetInfo, workbook, sheet, row, rowNumber, sheetStyle);
		                    common.setReportColumnRowSize(sheetInfo.reportData, cellCnt, sheet, rowNumber);
		                }
		
		                common.setReportLabelBorderSet(sheetInfo, workbook, sheet);
		                common.setReportDataDataPattern(sheetInfo, workbook, row, cells, cellCnt);
		
		                rowNumber++;
		
		                cells = null;
		            }
	            }
            }

            // Added only after every sheet is built, so a failure leaves no token cookie.
            Cookie cookie = new Cookie("fileDownloadToken", downloadTokenValue);
            cookie.setPath("/");
            response_.addCookie(cookie);
            return workbook;
        } catch (Exception e) {
            // Disposing deletes the SXSSF temporary files; Errors are rethrown without it.
            if (workbook instanceof SXSSFWorkbook) {
                ((SXSSFWorkbook) workbook).dispose();
            }
            throw(e);
        } catch (Error e) {
            throw(e);
        }
    }

    private String getSheetName(String name) {
        String newSheetName = name;

        while (true) {
            // Wrapping names in "//" matches whole names only: with SheetNames_ "ab//", the name
            // "b" looks for "//b//" in "//ab//" and finds nothing. Names are compared in
            // lowercase, so "Sheet" followed by "sheet" gives "sheet (2)".
            if (("//" + SheetNames_).indexOf("//" + newSheetName.toLowerCase() + "//") == -1) {
                break;
            }
            newSheetName = name + " (" + sheetindex_++ + ")";
        }
        SheetNames_ = SheetNames_ + newSheetName.toLowerCase() + "//";

        return newSheetName;
    }
}
