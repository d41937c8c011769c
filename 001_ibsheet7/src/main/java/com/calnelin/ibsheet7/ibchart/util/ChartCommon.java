package com.calnelin.ibsheet7.ibchart.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.batik.bridge.EmbededExternalResourceSecurity;
import org.apache.batik.bridge.ExternalResourceSecurity;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.util.ParsedURL;
import org.apache.commons.io.FileUtils;
import org.apache.fop.svg.PDFTranscoder;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <pre>
 * 차트 SVG(파일 URI)를 pdf, png, jpg 로 변환하고 jpg 를 담은 xls 를 만든다.
 * 각 메소드는 dest 에 파일을 쓰고 그 경로를 돌려준다.
 * 변환기는 SVG 에 data: 로 담긴 자원만 쓰고, SVG 가 가리키는 서버의 파일이나 외부 주소는 읽지 않는다.
 * </pre>
 */
public class ChartCommon {

	/**
	 * The PDF is written to dest, replacing any existing file there. If the conversion fails, dest
	 * is deleted.
	 */
	public String makePdf(String dest, String svgURI) throws Exception {
		return transcode(newPdfTranscoder(), dest, svgURI);
	}

	public String makePng(String dest, String svgURI, Float width) throws Exception {
		PNGTranscoder transcoder = newPngTranscoder();
		// A null width throws a NullPointerException while unboxing, before dest is opened.
		transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, new Float(width));
		return transcode(transcoder, dest, svgURI);
	}

	public String makeJpg(String dest, String svgURI, Float width) throws Exception {
		JPEGTranscoder transcoder = newJpegTranscoder();
		// Batik's quality runs from 0 to 1, so 1.0 is the highest quality.
		transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(1.0));
		// Only the width is set, so the height follows the SVG's aspect ratio.
		transcoder.addTranscodingHint(JPEGTranscoder.KEY_WIDTH, new Float(width));
		return transcode(transcoder, dest, svgURI);
	}

	/**
	 * 변환기는 SVG 에 data: 로 담긴 자원만 쓰고, SVG 가 가리키는 서버의 파일이나 외부 주소는 읽지 않는다.
	 * (002 의 Down2Image, Down2Image4Net 도 이 변환기를 쓴다)
	 */
	public static PDFTranscoder newPdfTranscoder() {
		// Each call builds a fresh transcoder. Its user agent comes from createUserAgent, so every
		// conversion gets this override.
		return new PDFTranscoder() {
			protected FOPTranscoderUserAgent createUserAgent() {
				return new FOPTranscoderUserAgent() {
					public ExternalResourceSecurity getExternalResourceSecurity(ParsedURL resourceURL, ParsedURL docURL) {
						// Returning this for every resource is what limits loading to data:
						// content. The PNG and JPEG factories must stay in step with this one.
						return new EmbededExternalResourceSecurity(resourceURL);
					}
				};
			}
		};
	}

	public static PNGTranscoder newPngTranscoder() {
		return new PNGTranscoder() {
			protected UserAgent createUserAgent() {
				return new SVGAbstractTranscoderUserAgent() {
					public ExternalResourceSecurity getExternalResourceSecurity(ParsedURL resourceURL, ParsedURL docURL) {
						return new EmbededExternalResourceSecurity(resourceURL);
					}
				};
			}
		};
	}

	public static JPEGTranscoder newJpegTranscoder() {
		return new JPEGTranscoder() {
			protected UserAgent createUserAgent() {
				return new SVGAbstractTranscoderUserAgent() {
					public ExternalResourceSecurity getExternalResourceSecurity(ParsedURL resourceURL, ParsedURL docURL) {
						return new EmbededExternalResourceSecurity(resourceURL);
					}
				};
			}
		};
	}

	/**
	 * jpg 이미지 한 장을 첫 시트의 A1 에 원래 크기로 넣은 xls
	 */
	public String makeExcel(String dest, String imagePath) throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		OutputStream os = null;
		try {
			HSSFSheet sheet = workbook.createSheet("Chart");
			int picIndex = workbook.addPicture(FileUtils.readFileToByteArray(new File(imagePath)), Workbook.PICTURE_TYPE_JPEG);
			HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
			// A default anchor starts at A1. resize() stretches it to the picture's own size.
			patriarch.createPicture(new HSSFClientAnchor(), picIndex).resize();
			// dest is opened only after the image is read, so a missing imagePath leaves no file
			// behind.
			os = new FileOutputStream(dest);
			workbook.write(os);
		} finally {
			if (os != null) {
				os.close();
			}
			// The workbook is closed even when writing fails.
			workbook.close();
		}
		return dest;
	}

	private String transcode(Transcoder transcoder, String dest, String svgURI) throws Exception {
		// If dest cannot be opened, nothing has been written, so there is nothing to clean up.
		OutputStream os = new FileOutputStream(dest);
		try {
			transcoder.transcode(new TranscoderInput(svgURI), new TranscoderOutput(os));
			os.flush();
		} catch (Exception e) {
			// 변환에 실패하면 반쯤 쓴 dest 도 지운다.
			os.close();
			// The stream is closed before delete, because some platforms refuse to delete an open
			// file.
			new File(dest).delete();
			throw e;
		} finally {
			// Runs again after the catch. A second close on a FileOutputStream does nothing.
			os.close();
		}
		return dest;
	}
}
