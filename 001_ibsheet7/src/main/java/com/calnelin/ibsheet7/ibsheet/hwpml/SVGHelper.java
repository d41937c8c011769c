/*
 * Renders an SVG read from a Reader into an in-memory ARGB BufferedImage with Batik, without
 * writing any file. Set the options before calling createBufferedImage. An optional background
 * colour and a width above zero are passed as transcoding hints, and the height then follows the
 * SVG's aspect ratio.
 */
package com.calnelin.ibsheet7.ibsheet.hwpml;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.Reader;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * <pre>
 * SVG 문자열을 Batik 으로 그려 BufferedImage 로 돌려준다.
 * 너비를 주면 높이는 비율대로 정해진다.
 * </pre>
 */
public class SVGHelper {
	private Reader svg_;
	private Color backgroundColor_ = null;
	private int imageWidth_ = 0;

	public SVGHelper(Reader svg) {
		svg_ = svg;
	}

	public void setBackgroundColor(Color color) {
		backgroundColor_ = color;
	}

	public void setImageWidth(int width) {
		imageWidth_ = width;
	}

	public BufferedImage createBufferedImage() throws Exception {
		// A one-element array lets the anonymous transcoder hand the image back, because locals
		// captured by an inner class must be effectively final.
		final BufferedImage[] result = new BufferedImage[1];
		// 파일로 쓰지 않고 그려진 이미지만 받는다.
		ImageTranscoder transcoder = new ImageTranscoder() {
			public BufferedImage createImage(int width, int height) {
				return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			}

			public void writeImage(BufferedImage image, TranscoderOutput output) {
				result[0] = image;
			}
		};
		if (backgroundColor_ != null) {
			transcoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, backgroundColor_);
		}
		// A width of zero or less adds no hint, so the drawing keeps the size the SVG itself
		// declares.
		if (imageWidth_ > 0) {
			transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, new Float(imageWidth_));
		}
		transcoder.transcode(new TranscoderInput(svg_), new TranscoderOutput());
		return result[0];
	}
}
