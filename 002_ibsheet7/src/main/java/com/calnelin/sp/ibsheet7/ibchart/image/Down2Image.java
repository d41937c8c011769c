/*
 * Receives SVG chart markup posted as a multipart form, converts it to PDF, PNG or JPEG or keeps
 * it as SVG, and streams the result to the browser as an attachment. DownloadImage writes the SVG
 * to a per-request temp file and runs the matching ChartCommon transcoder into a second temp file.
 * It then sets headers using the browser name from getBrowser and the name from
 * getEncodedFilename, copies the file to the response, and removes both temp files through
 * mDeleteFile in its finally block.
 */
package com.calnelin.sp.ibsheet7.ibchart.image;

import com.calnelin.ibsheet7.ibchart.util.ChartCommon;
import com.calnelin.sp.ibsheet7.ibsheet.util.Common;
import com.oreilly.servlet.MultipartRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.fop.svg.PDFTranscoder;

/**
 * 다운로드용 image 처리
 */
 public class Down2Image {

	/**
	 * Expects a non-empty TempFolder and a numeric width parameter; a missing or unparsable width
	 * throws before any temp file is written.
	 */
	public void DownloadImage(HttpServletRequest request,
			HttpServletResponse response, String TempFolder, boolean isUTF8)
			throws Exception {

		if (isUTF8) {
			request.setCharacterEncoding("utf-8");
		} else {
			request.setCharacterEncoding("euc-kr");
		}

		MultipartRequest multi = null;
		String type = "utf-8";
		// Upload limit of 5 MB (5,242,880 bytes); MultipartRequest throws when the posted body is
		// larger.
		int size = 1024 * 1024 * 5;

		if (!isUTF8) {
			type = "euc-kr";
		}
		multi = new MultipartRequest(request, TempFolder, size, type);

		String SVG = multi.getParameter("svg");
		String FileName = multi.getParameter("filename");
		if (FileName != null) {
			// Only the last path segment is kept, e.g. "dir/chart" becomes "chart", so the output
			// name is appended directly to the temp path.
			FileName = new File(FileName).getName();
		}
		String ImageWidth = multi.getParameter("width");
		String ImageType = multi.getParameter("type");

		// Width is capped at 8000, e.g. 12000 becomes 8000 while 640 passes unchanged; the capped
		// value feeds the PNG and JPEG width hints.
		Float fImageWidth = new Float(ImageWidth);
		final float maxWidth = 8000;
		if (fImageWidth > maxWidth){
			fImageWidth = maxWidth;
		}

	    String browserName = getBrowser(request);
		
		// Appends "/" unless the folder already ends in a slash or backslash, e.g. "/tmp/chart"
		// becomes "/tmp/chart/"; an empty TempFolder makes substring throw.
		if ( !("\\".equals(TempFolder.substring(TempFolder.length() - 1)) || 
				"/".equals(TempFolder.substring(TempFolder.length() - 1)) )	){
			TempFolder += "/";
		}
		
		// 동시 요청끼리 임시 파일이 겹치지 않도록 요청마다 고유한 이름을 쓴다.
		String TempPath = TempFolder + Common.getUniqueId();
		String MustDeletePath = TempPath + ".svg";

		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(MustDeletePath), "UTF8"));
		writer.append(SVG);
		writer.flush();
		writer.close();

		String DestFileName = "";
		
		String svgURI = new File(MustDeletePath).toURL().toString();
		TranscoderInput input = new TranscoderInput(svgURI);
		// 변환기는 SVG 에 data: 로 담긴 자원만 쓰고, SVG 가 가리키는 서버의 파일이나 외부 주소는 읽지 않는다.
		OutputStream ostream = null;
		TranscoderOutput output = null;
		File readFile = null;

		try {
			// The type checks are separate ifs, so a type value naming several formats runs every
			// matching branch; DestFileName, and so the file sent, come from the last match.
			if ((ImageType.indexOf("application/pdf")) > -1) {
				DestFileName = FileName + ".pdf";
				ostream = new FileOutputStream(TempPath + DestFileName);
				output = new TranscoderOutput(ostream);
				PDFTranscoder pdfTranscoder = ChartCommon.newPdfTranscoder();
				pdfTranscoder.transcode(input, output);
				ostream.flush();
				ostream.close();
			}

			if ((ImageType.indexOf("image/png")) > -1) {
				DestFileName = FileName + ".png";
				ostream = new FileOutputStream(TempPath + DestFileName);
				output = new TranscoderOutput(ostream);
				PNGTranscoder pngTranscoder = ChartCommon.newPngTranscoder();
				// Only the width is hinted; Batik derives the height from the SVG's aspect ratio.
				pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, fImageWidth);
				pngTranscoder.transcode(input, output);
				ostream.flush();
				ostream.close();
			}

			if ((ImageType.indexOf("image/jpeg")) > -1) {
				DestFileName = FileName + ".jpg";
				ostream = new FileOutputStream(TempPath + DestFileName);
				output = new TranscoderOutput(ostream);
				JPEGTranscoder jpegTranscoder = ChartCommon.newJpegTranscoder();
				jpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(1.0));
				jpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_WIDTH, fImageWidth);
				jpegTranscoder.transcode(input, output);
				ostream.flush();
				ostream.close();
			}

			if ((ImageType.indexOf("image/svg")) > -1) {
				DestFileName = FileName + ".svg";
			}

			if ((ImageType.indexOf("image/svg")) > -1) {
				readFile = new File(MustDeletePath);
			} else {
				readFile = new File(TempPath + DestFileName);
			}
		

			DestFileName = getEncodedFilename(DestFileName,browserName);

			// Opera gets the raw UTF-8 bytes of the name from getEncodedFilename, and only Opera
			// has a charset added to the content type.
			if ("Opera".equals(browserName)){
			response.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");			
			}else{
			response.setHeader("Content-Type", "application/octet-stream");
			}
		
			response.setHeader("Content-Disposition", "attachment;filename="+ DestFileName +";");
			response.setHeader("Content-Description", "JSP Generated Data");

			byte[] buffer = new byte[1024];

			// If no output file exists, e.g. when type matches none of the formats, the headers
			// are still set but no body is written.
			if (readFile.isFile()) {
				BufferedInputStream fin = new BufferedInputStream(
						new FileInputStream(readFile));
				try {
					BufferedOutputStream out = new BufferedOutputStream(
							response.getOutputStream());
					int read = 0;
					while ((read = fin.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}

					out.flush();
					out.close();
				} finally {
					fin.close();
				}
			}
		} finally {
			// 변환이나 전송이 실패해도 스트림을 닫고 임시 파일을 지운다.
			if (ostream != null) {
				ostream.close();
			}
			mDeleteFile(MustDeletePath);
			// 생성된 임시 파일은 인코딩 전의 파일명으로 삭제한다.
			mDeleteFile(readFile != null ? readFile.getPath() : TempPath + DestFileName);
		}
	}

	/**
	 * An empty path is skipped; File.delete reports failure by returning false, which is
	 * discarded, so a leftover file raises nothing.
	 */
	void mDeleteFile(String file) throws Exception {
		if (file.equals(""))
			return;
		try {
			File myFile = new File(file);
			myFile.delete();

		} catch (Exception e) {
			// 삭제 실패는 에러 메시지를 표시하자 않는다.
		}
	}
	
	/**
	 * 브라우저 구분 얻기.
	 *
	 * @param request
	 * @return
	 */
	 private String getBrowser(HttpServletRequest request) {
	          // The order of checks settles overlaps: Chrome agents also mention Safari, so Chrome
	          // is tested first, and any agent containing "Chrome" is reported as Chrome even if
	          // it also says Opera. Unmatched agents fall through to "Firefox".
	          String header = request.getHeader("User-Agent");
	          if (header.indexOf("MSIE") > -1 || header.indexOf("Trident") > -1) {
	               return "MSIE";
	          } else if (header.indexOf("Chrome") > -1) {
	               return "Chrome";
	          } else if (header.indexOf("Opera") > -1) {
	               return "Opera";
	          } else if (header.indexOf("Safari") > -1) {
	                  return "Safari";
	             }
	          return "Firefox";
	 }

	 /**
	 * Disposition 지정하기.
	 *
	 * @param filename
	 * @param browser
	 * @return
	 * @throws Exception
	 */
	 private String  getEncodedFilename(String filename, String browser) throws Exception {
	               
	  String encodedFilename = "";      
	     if (browser.equals("MSIE")) {
	          // Spaces become + in URL encoding and are then rewritten to %20, e.g. "my chart.png"
	          // becomes "my%20chart.png".
	          encodedFilename = URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20");
	     } else if (browser.equals("Firefox") || browser.equals("Safari") || browser.equals("Opera")){
	          // The UTF-8 bytes are reinterpreted as ISO-8859-1, one char per byte, so a container
	          // writing headers in ISO-8859-1 emits the original UTF-8 bytes.
	          encodedFilename = new String(filename.getBytes("UTF-8"), "8859_1");
	     } else if (browser.equals("Chrome")) {
	          StringBuffer sb = new StringBuffer();
	          for (int i = 0; i < filename.length(); i++) {
	               char c = filename.charAt(i);
	               // Characters above '~' (0x7E) are percent-encoded one at a time as UTF-8;
	               // ASCII, including spaces, is left as is.
	               if (c > '~') {
	                    sb.append(URLEncoder.encode("" + c, "UTF-8"));
	               } else {
	                    sb.append(c);
	               }
	          }
	          encodedFilename = sb.toString();
	     } else {
	          encodedFilename = new String(filename.getBytes("UTF-8"), "8859_1");
	     }
	     
	     return encodedFilename;
	 } 

}
