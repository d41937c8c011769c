package com.calnelin.ibsheet7.ibsheet.hwpml;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.Reader;

public class SVGHelper {
	public SVGHelper(Reader svg) { }
	public void setBackgroundColor(Color color) { throw new UnsupportedOperationException("TODO"); }
	public void setImageWidth(int width) { throw new UnsupportedOperationException("TODO"); }
	public BufferedImage createBufferedImage() throws Exception { throw new UnsupportedOperationException("TODO"); }
}
