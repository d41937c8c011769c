package com.calnelin.sp.ibsheet7.ibsheet.text;

import com.calnelin.sp.ibsheet7.ibsheet.util.Common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Down2Text extends HttpServlet{
    private HttpServletRequest request_;
    private HttpServletResponse response_;
    private String pageEncoding_ = ""; // 입출력때 사용하는 인코딩 타입
    private String tempFolder_ = ""; // 임시폴더
    private Common common = new Common();

    public Down2Text(HttpServletRequest request, HttpServletResponse response) {
        request_ = request;
        response_ = response;
    }
    public void setPageEncoding(String encoding) {
        pageEncoding_ = encoding;
    }

    public void setTempFolder(String path) {
        tempFolder_ = path;
    }
    public void down2Text() throws Exception {
        StringBuffer sb = new StringBuffer();        
        try {
            BufferedReader br = null;     
            
            if(pageEncoding_.toLowerCase().equals("utf-8")){
                br = new BufferedReader(new InputStreamReader(request_.getInputStream(), "UTF-8"));
            }
            else{
                br = new BufferedReader(new InputStreamReader(request_.getInputStream()));
            }
            
            int NewSheetNo = 0;
            String sHeader = "";
            String sData = "";
            StringBuffer sbData = new StringBuffer();
            boolean isHeaderParse = true;
            
            String str;
            while ((str = br.readLine()) != null) {
                str = str+"\r\n";
                if (isHeaderParse) {
                    if (str.indexOf(Common.DELIM_CELL) >= 0 && str.indexOf(Common.DELIM_ROW) >= 0) { //header 끝을 행을 파싱하는 경우
                        //header 끝행 이전부분을 sHeader에 붙인다.
                        isHeaderParse = false;
                        sHeader += str.substring(0, str.indexOf(Common.DELIM_ROW));
                        
                        //header후 부분을 sData에 붙인다. 
                        sbData.append(str.substring(str.indexOf(Common.DELIM_ROW)));
                    }
                    else{
                        sHeader += str;
                    }
                }
                else {
                    sbData.append(str);
                }
            }
            br.close();
            sData = sbData.toString();
            
            //문서 시작 및 업로드 후의 문서 데이터를 제거한다.
            sHeader = sHeader.substring(sHeader.indexOf("\u0004")+1);
            sData = sData.substring(0, sData.lastIndexOf(Common.DELIM_ROW)+1); //data수집후 끝분분을 제거  

            String LastBufferPack = sHeader + sData;
            String[] SheetDatas = LastBufferPack.split(Common.DELIM_SHEET);
            int kLoop = 1;
            if(LastBufferPack.indexOf(Common.DELIM_SHEET) != -1){
                kLoop = SheetDatas.length;        
            }            
            for (int k = 0; k < kLoop; k++) {
                sHeader = SheetDatas[k].substring(0, SheetDatas[k].indexOf(Common.DELIM_ROW)); 
                sData = SheetDatas[k].substring(SheetDatas[k].indexOf(Common.DELIM_ROW)); 
                SheetDatas[k] = "";

                // Header 정보 처리
                int arrSize = 0;        
                String ColDelim = common.getPropValue(sHeader, "ColDelim");
                String RowDelim = common.getPropValue(sHeader, "RowDelim");
                String TitleText = common.getPropValue(sHeader, "TitleText");
                String sColVisibles = common.getPropValue(sHeader, "ColVisibles");
                String TheDownloadFileName = common.getPropValue(sHeader, "FileName");
                String TheSheetName = common.getPropValue(sHeader, "SheetName");
                String RecordTypes_ = common.getPropValue(sHeader, "RecordTypes");        
                String RecordFormats_ = common.getPropValue(sHeader, "RecordFormats");
                String RecordOrgFormats_ = common.getPropValue(sHeader, "RecordOrgFormats");
        
                sColVisibles.split("\\|");        
                String arrRecordType [] = RecordTypes_.split("\\|");  //Record Types
                RecordFormats_.split("\\|"); 
                RecordOrgFormats_.split("\\|");

                TitleText = TitleText.replace("\u0002", Common.DELIM_ROW);  //Title Text        

                int sTitleRow = 0;
    
                Integer.parseInt("0"+common.getPropValue(sHeader, "DownHeader"));
                Integer.parseInt("0"+common.getPropValue(sHeader, "HeaderRows"));
                if (RowDelim.equals("")){ RowDelim = "\r\n";}
                if (ColDelim.equals("")){ ColDelim = " ";}

                if (TheDownloadFileName .indexOf(".txt") == -1 ){
                    TheDownloadFileName = TheDownloadFileName+".txt";                    
                }
                if (k == 0){
                    String sEncodingFileName = new String (TheDownloadFileName .getBytes("euc-kr"),"8859_1");
                    response_.setHeader("Content-Type", "application/octet-stream");
                    response_.setHeader("Content-Disposition", "attachment;filename="+sEncodingFileName+";");
                    response_.setHeader("Content-Description", "IBSheet Generated Data");
                }
                if (TheSheetName == ""){ TheSheetName = "sheet";   }

                sData = ("".equals(TitleText) ? "" : Common.DELIM_ROW + TitleText) + sData;
                String[] lines = sData.split(Common.DELIM_ROW);
                boolean isFirst = true;
                for (int iR = 1; iR < lines.length; iR++){
                    // 65536행마다 시트 번호를 증가시킨다.
                    if ((iR % 65536) == 1){
                        long SheetNo = ((iR - 1) / 65536) + 1;
                        if(SheetNo != 1){
                            TheSheetName += SheetNo;
                        }
                        NewSheetNo ++;
                    }
                    
                    if (lines[iR].indexOf("\u0002") != -1) {
                        lines[iR] = " "; 
                    }
                    String[] cells = lines[iR].split(Common.DELIM_CELL);
                    arrSize =arrRecordType.length;
                    if (iR <= sTitleRow){
                        arrSize = cells.length;
                    }
                    isFirst = true;
                    for (int iC = 0; iC < arrSize; iC++){
                        if (iC < cells.length){
                            if(!isFirst) {
                                sb.append(ColDelim);
                            }
                            sb.append(cells[iC]);
                            isFirst = false;
                        }
                        else {
                            sb.append("");
                        }
                    }
                    if (iR < (lines.length - 1)){
                        sb.append(RowDelim);
                    }
                    
                }        
                
                //마지막 시트명의 시트는 RowDelim을 처리하지 않는다.
                if (k < (kLoop - 1)){
                    sb.append(RowDelim);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }        
        ServletOutputStream out = response_.getOutputStream();
        byte[] data;
        if(pageEncoding_.toLowerCase().equals("utf-8")) {
            data = sb.toString().getBytes("UTF-8");
        }
        else{ //플랫폼 기본 인코딩
            data = sb.toString().getBytes();    
        }
        InputStream  in = new ByteArrayInputStream(data);
        byte[] outputByte = new byte[4096];
        int bytesRead = 0;
        while((bytesRead = in.read(outputByte, 0, 4096)) != -1) {
            out.write(outputByte, 0, bytesRead);
        }
        in.close();        
        out.flush();
        out.close();
    }    
}
