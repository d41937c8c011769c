package com.calnelin.ibsheet7.ibchart.util;

public class ChartCommon {
	public String makePdf(String dest, String svgURI) throws Exception { throw new UnsupportedOperationException("TODO"); }
	public String makePng(String dest, String svgURI, Float width) throws Exception { throw new UnsupportedOperationException("TODO"); }
	public String makeJpg(String dest, String svgURI, Float width) throws Exception { throw new UnsupportedOperationException("TODO"); }
	public String makeExcel(String dest, String imagePath) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
