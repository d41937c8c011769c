/*
 * Delegates to a LoadExcel created from the request and response, passing each setting straight
 * through.
 */
package com.calnelin.sp.ibsheet7.ibsheet.excel;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectLoadExcel {
    LoadExcel excel;
    public DirectLoadExcel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        excel = new LoadExcel(request, response);
    }
    
    public void setPageEncoding(String encoding) {
        excel.setPageEncoding(encoding);
    }
    
    public void setTempFolder(String path) {
        excel.setTempFolder(path); 
    }
    
    public void setDebug(boolean mode) {
        excel.setDebug(mode);
    }

    public String getLoadFrm() throws Exception {
        return excel.getLoadFrm();
    }

    public String getUploadFileName() throws Exception {
        return excel.getUploadFileName();
    }

    public String directLoadExcel() throws Exception {
        // Direct mode is switched on right before LoadExcel runs, so settings made earlier through
        // this wrapper apply to that run.
        excel.setDirect(true);
        return excel.LoadExcel();
    }

}
