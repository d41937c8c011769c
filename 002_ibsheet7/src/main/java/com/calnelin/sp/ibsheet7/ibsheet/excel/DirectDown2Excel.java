/*
 * Wraps one Down2Excel built from the same request and response, switches it to direct mode at
 * construction, and forwards every call unchanged. Settings must be applied before
 * makeDirectExcel, which returns the workbook from makeExcel without writing it; the caller is
 * left to write it, e.g. to the response stream returned by getOutputStream.
 */
package com.calnelin.sp.ibsheet7.ibsheet.excel;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;

public class DirectDown2Excel {

    private HttpServletRequest request_;
    private HttpServletResponse response_;
    private Down2Excel down2excel_;

    public DirectDown2Excel(HttpServletRequest request, HttpServletResponse response) {
        request_ = request;
        response_ = response;
        down2excel_ = new Down2Excel(request_, response_);
        // In direct mode, makeExcel also merges the list in the request attribute "SHEETDATA" into
        // each sheet's rows.
        down2excel_.SetDirect(true);
    }

    public void setDefaultFontName(String fontName) {
        down2excel_.setDefaultFontName(fontName);
    }

    public void setDefaultFontSize(short fontSize) {
        down2excel_.setDefaultFontSize(fontSize);
    }

    public String getDownloadFileName() {
        return down2excel_.getDownloadFileName();
    }

    public void setWebRoot(String path) {
        down2excel_.setWebRoot(path);
    }

    public void setPageEncoding(String encoding) {
        down2excel_.setPageEncoding(encoding);
    }

    public void setTreeChar(String treeChar) {
        down2excel_.setTreeChar(treeChar);
    }

    public void setFontName(String fontName) {
        down2excel_.setFontName(fontName);
    }

    public void setFontSize(short fontSize) {
        down2excel_.setFontSize(fontSize);
    }

    public void setWordWrap(boolean isWrap) {
        down2excel_.setWordWrap(isWrap);
    }

    public void setDebug(boolean mode) {
        down2excel_.setDebug(mode);
    }
    
    public String getData() throws Exception {
        return down2excel_.getData();
    }
    
    public void setData(String data) throws Exception {
        down2excel_.setData(data);
    }

    public ServletOutputStream getOutputStream() throws Exception {
        return down2excel_.getOutputStream();
    }

    public Workbook makeDirectExcel() throws Exception {
        return down2excel_.makeExcel();
    }
}
