/*
 * Command-line counterpart of the chart conversion: the four required arguments are the SVG path,
 * output path, width and a type string. The SVG is read through its file URI and transcoded with
 * ChartCommon's PDF, PNG or JPEG transcoder straight into the output path. The type checks are
 * separate ifs on substrings, so a type naming several formats rewrites the same file once per
 * match and the last one wins.
 */
package com.calnelin.sp.ibsheet7.ibchart.image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.calnelin.ibsheet7.ibchart.util.ChartCommon;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.fop.svg.PDFTranscoder;

/**
 * SVG 파일을 명령행 인자로 받아 PDF, PNG, JPEG 파일로 변환 출력.
 */
public class Down2Image4Net {

    public static void main(String args[]) throws Exception {

	String svgFile = args[0];
	String fileName = args[1];
	String width = args[2];
	String type = args[3];

	// A non-numeric width throws NumberFormatException; the capped value is used only by the PNG
	// and JPEG hints.
	Float fImageWidth = new Float(width);
	final float maxWidth = 8000;
	if (fImageWidth > maxWidth) {
	    fImageWidth = maxWidth;
	}

	String svgURI = new File(svgFile).toURI().toString();

	TranscoderInput input = new TranscoderInput(svgURI);
	// 변환기는 SVG 에 data: 로 담긴 자원만 쓰고, SVG 가 가리키는 파일이나 외부 주소는 읽지 않는다.
	OutputStream ostream = null;
	TranscoderOutput output = null;

	if ((type.indexOf("application/pdf")) > -1) {

	    ostream = new FileOutputStream(fileName);
	    output = new TranscoderOutput(ostream);
	    PDFTranscoder pdfTranscoder = ChartCommon.newPdfTranscoder();
	    pdfTranscoder.transcode(input, output);
	    ostream.flush();
	    ostream.close();
	}

	if ((type.indexOf("image/png")) > -1) {

	    ostream = new FileOutputStream(fileName);
	    output = new TranscoderOutput(ostream);
	    PNGTranscoder pngTranscoder = ChartCommon.newPngTranscoder();
	    pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, fImageWidth);
	    pngTranscoder.transcode(input, output);
	    ostream.flush();
	    ostream.close();
	}

	if ((type.indexOf("image/jpeg")) > -1) {

	    ostream = new FileOutputStream(fileName);
	    output = new TranscoderOutput(ostream);
	    JPEGTranscoder jpegTranscoder = ChartCommon.newJpegTranscoder();
	    jpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(1.0));
	    jpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_WIDTH, fImageWidth);
	    jpegTranscoder.transcode(input, output);

	    ostream.flush();
	    ostream.close();
	}

    }
}
