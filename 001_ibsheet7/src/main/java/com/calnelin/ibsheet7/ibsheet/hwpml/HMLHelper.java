package com.calnelin.ibsheet7.ibsheet.hwpml;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HMLHelper {
	public HMLHelper(String encoding, boolean landscape) { }
	public void setHeaderBgColor(String color) { throw new UnsupportedOperationException("TODO"); }
	public void setHeaderFontColor(String color) { throw new UnsupportedOperationException("TODO"); }
	public void setHeaderFontBold(boolean bold) { throw new UnsupportedOperationException("TODO"); }
	public void setFontDataName(String name) { throw new UnsupportedOperationException("TODO"); }
	public void setFontDataHeight(short height) { throw new UnsupportedOperationException("TODO"); }
	public void setFontheaderName(String name) { throw new UnsupportedOperationException("TODO"); }
	public void setFontHeaderHeight(short height) { throw new UnsupportedOperationException("TODO"); }
	public void makeHml() throws Exception { throw new UnsupportedOperationException("TODO"); }
	public void addLine(String text) throws Exception { throw new UnsupportedOperationException("TODO"); }
	public void addLine(String text, String align) throws Exception { throw new UnsupportedOperationException("TODO"); }
	public void addSvgImage(String svg, double scale) throws Exception { throw new UnsupportedOperationException("TODO"); }
	public void addtable(HmlTable table) throws Exception { throw new UnsupportedOperationException("TODO"); }
	public void toStream(HttpServletRequest request, HttpServletResponse response, String fileName) throws Exception { throw new UnsupportedOperationException("TODO"); }
	public String getXML() throws Exception { throw new UnsupportedOperationException("TODO"); }
	public void saveFile(String path) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
