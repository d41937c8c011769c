/*
 * Wraps a LoadExcel created in the constructor and passes each setting to it. directLoadExcelFile
 * turns direct mode on just before loading, so the flag is set at load time whatever was
 * configured earlier. setMarkupTagDelimiter instead calls a static method on IBPacketParser, so
 * its effect is not limited to this instance.
 */
package com.calnelin.ibsheet7.ibsheet.excel;

import com.calnelin.ibsheet7.util.IBPacketParser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * 
 * 직접 로딩 객체.
 * </pre>
 *
 */
public final class DirectLoadExcel {
    /**
     * Package-private and assigned only in the constructor; every method forwards to it.
     */
    LoadExcel excel;

    public DirectLoadExcel() throws Exception {
        excel = new LoadExcel();
    }

    public void setService(HttpServletRequest request, HttpServletResponse response) throws Exception {
        excel.setService(request, response);
    }

    public void setPageEncoding(String encoding) {
        excel.setPageEncoding(encoding);
    }

    public void setTempFolder(String path) {
        excel.setTempFolder(path);
    }

    public void setNull2Blank(boolean flag) {
        excel.setNull2Blank(flag);
    }

    public void setDebug(boolean mode) {
        excel.setDebug(mode);
    }

    public void setMaxRows(int max) {
        excel.setMaxRows(max);
    }

    public String getLoadFrm() throws Exception {
        return excel.getLoadFrm();
    }

    public String getUploadFileName() throws Exception {
        return excel.getUploadFileName();
    }

    public String getUploadFileNameOrg() throws Exception {
        return excel.getUploadFileNameOrg();
    }

    public String directLoadExcelFile() throws Exception {
        // Direct mode is set again on each call, immediately before LoadExcelFile runs.
        excel.setDirect(true);
        return excel.LoadExcelFile();
    }
    
    public void setDelimSheet(String delimSheet) {
        excel.setDelimSheet(delimSheet);
    }
    
    public void setDelimMode(int delimMode) {
        excel.setDelimMode(delimMode);
    }
    
    public void setMarkupTagDelimiter(String stag1, String stag2, String etag1, String etag2) {
    	// Static call: the delimiters change for every IBPacketParser user, not only this loader.
    	IBPacketParser.setMarkupTagDelimiter(stag1, stag2, etag1, etag2);
    }
    
}
