/*
 * Turns an HTTP request body into a PDF download. down2pdf() reads the request text through Common
 * in the page encoding and splits off a header block holding the FileName and DPI settings. It
 * then sets the attachment headers and passes the remaining HTML to convert(), which renders it
 * with Flying Saucer and iText into the response stream. Call the setters before down2pdf(),
 * because convert() reads the font folder and DPI from fields. Each instance is bound to the one
 * request and response given to its constructor.
 */
package com.calnelin.sp.ibsheet7.ibsheet.pdf;

import com.calnelin.sp.ibsheet7.ibsheet.util.Common;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.pdf.ITextUserAgent;

public class Down2Pdf extends HttpServlet{

    private HttpServletRequest request_;
    private HttpServletResponse response_;
    private String data_ = "";
    private String ttfFolder_ = "";
    private String pageEncoding_ = "euc-kr";
    /*
     * DPI를 지정하지 않으면 2000으로 설정됩니다.
     * */
    private Integer dpi_ = 2000; 

    private Common common = new Common();

    public Down2Pdf(HttpServletRequest request, HttpServletResponse response) {
        request_ = request;
        response_ = response;
    }

    public void setPageEncoding(String encoding) {
        pageEncoding_ = encoding;
    }
    
    /**
     * Makes sure the folder ends with a separator so font file names can be appended directly. For
     * example, "C:\fonts" becomes "C:\fonts/" and "/fonts/" stays as is. An empty string fails in
     * substring(-1).
     */
    public void setFontFolder(String path) {
        if(!"\\".equals(path.substring(path.length()-1)) && !"/".equals(path.substring(path.length()-1)))
            path = path+"/";
        
        ttfFolder_ = path;
    }
    
    public void setDPI(Integer dpi) {
        dpi_ = dpi;
    }

    public void down2pdf() throws IOException, DocumentException {
        try{
            String data = common.getData(request_, pageEncoding_);
            data_ = data.substring(0, data.length() - 3);
            // Without DELIM_ROW, indexOf gives -1 and substring throws, and the catch below turns
            // that into an IOException.
            int delimPos = data_.indexOf(Common.DELIM_ROW);
            String info = data_.substring(0, delimPos);
            // The body starts one character past the first delimiter, so only that first delimiter
            // is consumed and any later ones stay in the HTML.
            data = data_.substring(delimPos + 1);
            String downFileName = common.getPropValue(info, "FileName");
            String dpi = common.getPropValue(info, "DPI");
            // A non-numeric DPI throws NumberFormatException, which the catch below rethrows as an
            // IOException.
            if(dpi != null) {
                
                setDPI(Integer.parseInt(dpi));
            }

            if(downFileName == null) {
                downFileName = "IBSheet.pdf";

            } else {
                // Any ".pdf" anywhere in the name counts, so "report" becomes "report.pdf" but
                // "a.pdf.txt" is left unchanged.
                if(downFileName.indexOf(".pdf") == -1) {
                    downFileName = downFileName+".pdf";

                }
                
            }
            String browserName = common.getBrowser(request_);

            String encodingFileName = common.getEncodedFilename(downFileName, browserName);

            if("Opera".equals(browserName)) {
                response_.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
            } else {
                response_.setHeader("Content-Type", "application/octet-stream");
            }

            response_.setHeader("Content-Disposition", "attachment;filename=\""+encodingFileName+"\";");

            response_.setHeader("Content-Description", "IBSheet Generated Data");

            ServletOutputStream output = response_.getOutputStream();

            convert(data, output);

            output.flush();
            output.close();

        }catch(Exception e){
            // Every failure, including DocumentException and runtime errors, leaves this method as
            // an IOException with the cause attached.
            throw new IOException(e);
        }
    }

    private void convert(String input, OutputStream os) throws IOException {
        
        try {
            ITextRenderer renderer = new ITextRenderer();
            // 보낸 문서가 가리키는 서버의 파일이나 외부 주소(스타일시트, 이미지 등)는 읽지 않는다. (data: 이미지는 그린다)
            ITextUserAgent userAgent = new ITextUserAgent(renderer.getOutputDevice()) {
                protected InputStream resolveAndOpenStream(String uri) {
                    return null;
                }
            };
            // The custom user agent must share the renderer's context and be registered as its
            // callback before the document is set; otherwise the renderer keeps its own default
            // agent.
            userAgent.setSharedContext(renderer.getSharedContext());
            renderer.getSharedContext().setUserAgentCallback(userAgent);
            ITextFontResolver resolver = renderer.getFontResolver();
            
            File font;
            
            // Each font is registered only if its file exists. IDENTITY_H lets Unicode text use
            // the font, and NOT_EMBEDDED leaves the font out of the PDF.
            font = new File(ttfFolder_+"malgun.ttf"); if (font.exists()) { resolver.addFont(ttfFolder_+"malgun.ttf", BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED); }
            font = new File(ttfFolder_+"gulim.ttf"); if (font.exists()) { resolver.addFont(ttfFolder_+"gulim.ttf", BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED); }
            font = new File(ttfFolder_+"gungshu.ttf"); if (font.exists()) { resolver.addFont(ttfFolder_+"gungshu.ttf", BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED); }
            
            renderer.setDocumentFromString(input);
            SharedContext sc = renderer.getSharedContext();
            // The DPI is applied after the document is loaded and before layout() and createPDF().
            sc.setDPI(dpi_);
            renderer.layout();
            renderer.createPDF(os);
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }
}
