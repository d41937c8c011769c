/*
 * Converts a local HTML file to a PDF file from the command line. main() takes the input path,
 * output path and font folder, plus an optional DPI that defaults to 4000, and convert() renders
 * the document with Flying Saucer and iText into the output file. The renderer may open only the
 * input file's own URL, and fonts are taken from the folder when their files are present.
 */
package com.calnelin.sp.ibsheet7.ibsheet.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.pdf.ITextUserAgent;

public class Down2Pdf4Net {
    
    public static void main (String[] args) throws IOException, DocumentException{
        
        // Fewer than three arguments throw ArrayIndexOutOfBoundsException before any work starts.
        String input = args[0];
        String output = args[1];
        
        String ttfFolder = args[2];
        Integer dpi = 4000; 
        if(args.length > 3 && args[3] != null){
            dpi = Integer.parseInt(args[3]);
        }
        
        convert(input, output, ttfFolder, dpi);
    }
        
    
    private static void convert(String input, String output, String ttfFolder, Integer dpi) throws IOException {
        
        OutputStream os = null;
        try {
            
            // This file URL is both the document address and the one URI the user agent below will
            // open. It is final so the anonymous class can read it.
            final String url = new File(input).toURI().toURL().toString();
            
            
            os = new FileOutputStream(output); 

            ITextRenderer renderer = new ITextRenderer();
            // 입력 파일 말고, 문서가 가리키는 파일이나 외부 주소(스타일시트, 이미지 등)는 읽지 않는다. (data: 이미지는 그린다)
            ITextUserAgent userAgent = new ITextUserAgent(renderer.getOutputDevice()) {
                protected InputStream resolveAndOpenStream(String uri) {
                    return url.equals(uri) ? super.resolveAndOpenStream(uri) : null;
                }
            };
            userAgent.setSharedContext(renderer.getSharedContext());
            renderer.getSharedContext().setUserAgentCallback(userAgent);

            ITextFontResolver resolver = renderer.getFontResolver();
            
            File font;
            
            // The folder is prefixed exactly as given, so it must end with a separator: "fonts/"
            // gives "fonts/malgun.ttf", while "fonts" gives "fontsmalgun.ttf".
            font = new File(ttfFolder+"malgun.ttf"); if (font.exists()) { resolver.addFont(ttfFolder+"malgun.ttf", BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED); }
            font = new File(ttfFolder+"gulim.ttf"); if (font.exists()) { resolver.addFont(ttfFolder+"gulim.ttf", BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED); }
            font = new File(ttfFolder+"gungshu.ttf"); if (font.exists()) { resolver.addFont(ttfFolder+"gungshu.ttf", BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED); }
            
            renderer.setDocument(url);
            SharedContext sc = renderer.getSharedContext();
            sc.setDPI(dpi);
            
            renderer.layout();
            renderer.createPDF(os); 
            
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // Closes the output file on success and on failure. os is still null when the failure
            // happened before the file was opened.
            if (os != null) {
                os.close();
            }
        }
                
    }
}
