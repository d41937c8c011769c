/*
 * Wraps one Down2Excel that is always switched to direct mode, and passes each setting, data call
 * and callback registration straight to it. The wrapper keeps no state of its own beyond that
 * single instance, so the order of calls, and what each call does, are decided by the wrapped
 * object. Both constructors create the instance and set direct mode before any other method can
 * run.
 */
package com.calnelin.ibsheet7.ibsheet.excel;

import com.calnelin.ibsheet7.util.DirectDown2ExcelCallbackInterface;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;

public final class DirectDown2Excel {
    /**
     * Created in both constructors with direct mode on. Every method below acts on this instance
     * and returns its results unchanged.
     */
    private Down2Excel down2excel_;

    public DirectDown2Excel()  {
        // The no-argument constructor passes true, so it behaves like DirectDown2Excel(true).
        down2excel_ = new Down2Excel(true);
        // Direct mode is set in both constructors, before any setter, so callers never see the
        // wrapped object without it.
        down2excel_.SetDirect(true);
    }

    public DirectDown2Excel(boolean isXlsxMulti) {
        down2excel_ = new Down2Excel(isXlsxMulti);
        down2excel_.SetDirect(true);
    }

    public void setService(HttpServletRequest request, HttpServletResponse response) {
        // The request and response are passed through without a copy being kept here.
        down2excel_.setService(request, response);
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
    
    public Workbook makeDirectExcel() throws Exception{
    	// The name differs from the method it calls: makeDirectExcel calls makeExcel and returns
    	// its Workbook as given.
    	return down2excel_.makeExcel();
    }
    
    public void EventRegistration(DirectDown2ExcelCallbackInterface event){
    	// The callback is registered on the wrapped object, which decides when it is called.
    	down2excel_.EventRegistration(event);
    }

    public String getExtendParam() throws Exception {
      // The overload without a key returns whatever the wrapped object gives for the whole
      // extended parameter value.
      return down2excel_.getExtendParam();
    }
    
    /**
     * Get Parameter
     * @param key
     */
    public String getExtendParam(String key) throws Exception {
      // The keyed overload passes the key straight through and returns the wrapped object's lookup
      // result.
      return down2excel_.getExtendParam(key);
    }
    
    public void setDownFinish() throws Exception {
      down2excel_.setDownFinish();
    }

    public String getWorkbookPassword() {
    	// The password string comes back unchanged from the wrapped object.
    	return this.down2excel_.getWorkbookPassword();
    }

    /**
     * Header Font Bold
     * @param bHeaderFontBold
     */
    public void setHeaderFontBold(boolean bHeaderFontBold) {
        down2excel_.setHeaderFontBold(bHeaderFontBold); 
    }
    /**
     * Header Font Color
     * @param fontColor
     */
    public void setHeaderFontColor(String fontColor) {
        down2excel_.setHeaderFontColor(fontColor); 
    }
    /**
     * Header Back Color
     * @param bgColor
     */
    public void setHeaderBackColor(String bgColor) {
        down2excel_.setHeaderBackColor(bgColor); 
    }
    
    /**
     * 엑셀 데이터 시트 구분자
     * @param delimSheet
     */
    public void setDelimSheet(String delimSheet) {
    	down2excel_.setDelimSheet(delimSheet); 
    }
    /**
     * 엑셀 데이터 제목 구분자
     * @param delimTitle
     */
    public void setDelimTitle(String delimTitle) {
    	down2excel_.setDelimTitle(delimTitle); 
    }
    /**
     * 엑셀 데이터 구분 모드
     * @param mode
     */
    public void setDelimMode(int mode) {
    	down2excel_.setDelimMode(mode); 
    }
    
    public void setImageProcessType(int typ) {
        down2excel_.setImageProcessType(typ);
    }
    
    public void setDeleteTempFile(boolean deleteTempFile) {
        down2excel_.setDeleteTempFile(deleteTempFile);
    }
    
    public void setWebServerDomain(String domain) {
        down2excel_.setWebServerDomain(domain);
    }
}
