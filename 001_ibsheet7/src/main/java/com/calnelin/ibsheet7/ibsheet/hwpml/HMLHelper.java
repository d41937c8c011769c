package com.calnelin.ibsheet7.ibsheet.hwpml;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * HWPML 2.x (.hml) 문서를 만든다: 글 줄, 표, 그림(BINDATA 에 base64 로 포함).
 * 용지는 A4, 길이 단위는 HWPUNIT(1/7200 inch), 색은 0x00BBGGRR 정수.
 * </pre>
 */
public class HMLHelper {
	// A4 용지와 좌우 여백
	private static final int PAGE_WIDTH = 59528;
	private static final int PAGE_HEIGHT = 84188;
	private static final int MARGIN_SIDE = 8504;
	// 화면 1px = 75 HWPUNIT (96 dpi)
	private static final int PIXEL = 75;

	// MAPPINGTABLE 안의 Id
	private static final int CHAR_DATA = 0, CHAR_HEADER = 1;
	private static final int PARA_LEFT = 0, PARA_CENTER = 1, PARA_RIGHT = 2;
	private static final int BORDER_NONE = 1, BORDER_CELL = 2, BORDER_HEADER = 3;
	private static final String[] LANGS = { "Hangul", "Latin", "Hanja", "Japanese", "Other", "Symbol", "User" };

	private String encoding_;
	private boolean landscape_;
	private String headerBgColor_ = "#FFFFFF";
	private String headerFontColor_ = "#000000";
	private boolean headerFontBold_ = false;
	private String fontDataName_ = "함초롬돋움";
	private short fontDataHeight_ = 10;
	private String fontHeaderName_ = "함초롬돋움";
	private short fontHeaderHeight_ = 10;

	private StringBuilder body_ = new StringBuilder();
	private List<byte[]> images_ = new ArrayList<byte[]>();
	private int zOrder_ = 0;

	public HMLHelper(String encoding, boolean landscape) {
		encoding_ = (encoding == null || "".equals(encoding)) ? "UTF-8" : encoding;
		landscape_ = landscape;
	}

	public void setHeaderBgColor(String color) {
		headerBgColor_ = color;
	}

	public void setHeaderFontColor(String color) {
		headerFontColor_ = color;
	}

	public void setHeaderFontBold(boolean bold) {
		headerFontBold_ = bold;
	}

	public void setFontDataName(String name) {
		fontDataName_ = name;
	}

	public void setFontDataHeight(short height) {
		fontDataHeight_ = height;
	}

	public void setFontheaderName(String name) {
		fontHeaderName_ = name;
	}

	public void setFontHeaderHeight(short height) {
		fontHeaderHeight_ = height;
	}

	/**
	 * 빈 문서로 시작한다.
	 */
	public void makeHml() throws Exception {
		body_ = new StringBuilder();
		images_ = new ArrayList<byte[]>();
		zOrder_ = 0;
	}

	public void addLine(String text) throws Exception {
		addLine(text, "left");
	}

	/**
	 * "\u0005" 로 나뉜 줄마다 문단 하나. align 은 left, center, right (대소문자 무관).
	 */
	public void addLine(String text, String align) throws Exception {
		String[] lines = (text == null ? "" : text).split("\u0005", -1);
		for (int i = 0; i < lines.length; i++) {
			body_.append(paragraph(paraShape(align), CHAR_DATA, chars(lines[i]), body_.length() == 0));
		}
	}

	/**
	 * SVG 를 PNG 로 그려 문서에 넣는다. 크기는 그림 픽셀 * scale, 본문 너비를 넘으면 비율대로 줄인다.
	 */
	public void addSvgImage(String svg, double scale) throws Exception {
		SVGHelper helper = new SVGHelper(new StringReader(svg));
		helper.setBackgroundColor(Color.white);
		BufferedImage image = helper.createBufferedImage();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bos);
		images_.add(bos.toByteArray());

		long width = Math.round(image.getWidth() * PIXEL * scale);
		long height = Math.round(image.getHeight() * PIXEL * scale);
		int maxWidth = (landscape_ ? PAGE_HEIGHT : PAGE_WIDTH) - MARGIN_SIDE * 2;
		if (width > maxWidth) {
			height = height * maxWidth / width;
			width = maxWidth;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<PICTURE Reverse=\"false\">");
		sb.append(shapeObject("Figure", width, height, 0));
		sb.append("<SHAPECOMPONENT CurHeight=\"").append(height).append("\" CurWidth=\"").append(width)
				.append("\" GroupLevel=\"0\" HorzFlip=\"false\" OriHeight=\"").append(height).append("\" OriWidth=\"").append(width)
				.append("\" VertFlip=\"false\" XPos=\"0\" YPos=\"0\">");
		sb.append("<ROTATIONINFO Angle=\"0\" CenterX=\"").append(width / 2).append("\" CenterY=\"").append(height / 2).append("\"/>");
		sb.append("<RENDERINGINFO>").append(matrix("TRANSMATRIX")).append(matrix("SCAMATRIX")).append(matrix("ROTMATRIX")).append("</RENDERINGINFO>");
		sb.append("</SHAPECOMPONENT>");
		sb.append("<IMAGERECT X0=\"0\" X1=\"").append(width).append("\" X2=\"").append(width).append("\" X3=\"0\" Y0=\"0\" Y1=\"0\" Y2=\"")
				.append(height).append("\" Y3=\"").append(height).append("\"/>");
		sb.append("<IMAGECLIP Bottom=\"").append(height).append("\" Left=\"0\" Right=\"").append(width).append("\" Top=\"0\"/>");
		sb.append("<INSIDEMARGIN Bottom=\"0\" Left=\"0\" Right=\"0\" Top=\"0\"/>");
		sb.append("<IMAGE Alpha=\"0\" BinItem=\"").append(images_.size()).append("\" Bright=\"0\" Contrast=\"0\" Effect=\"RealPic\"/>");
		sb.append("</PICTURE>");
		body_.append(paragraph(PARA_CENTER, CHAR_DATA, sb.toString(), body_.length() == 0));
	}

	/**
	 * header 행은 머리글 색, 글꼴, 굵기와 가운데 정렬, data 행은 열 정렬.
	 */
	public void addtable(HmlTable table) throws Exception {
		int colSize = table.getColSize();
		int rowSize = table.cells_.size();
		long width = 0, height = 0;
		for (int c = 0; c < colSize; c++) {
			width += table.getCellWidth(c);
		}
		for (int r = 0; r < rowSize; r++) {
			height += table.heights_.get(r);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<TABLE BorderFill=\"").append(BORDER_CELL).append("\" CellSpacing=\"0\" ColCount=\"").append(colSize)
				.append("\" PageBreak=\"Cell\" RepeatHeader=\"true\" RowCount=\"").append(rowSize).append("\">");
		sb.append(shapeObject("Table", width, height, 283));
		sb.append("<INSIDEMARGIN Bottom=\"141\" Left=\"510\" Right=\"510\" Top=\"141\"/>");
		for (int r = 0; r < rowSize; r++) {
			boolean header = table.headers_.get(r);
			String[] cells = table.cells_.get(r);
			sb.append("<ROW>");
			for (int c = 0; c < colSize; c++) {
				String text = c < cells.length ? cells[c] : "";
				sb.append("<CELL BorderFill=\"").append(header ? BORDER_HEADER : BORDER_CELL).append("\" ColAddr=\"").append(c)
						.append("\" ColSpan=\"1\" HasMargin=\"false\" Header=\"").append(header).append("\" Height=\"").append(table.heights_.get(r))
						.append("\" RowAddr=\"").append(r).append("\" RowSpan=\"1\" Width=\"").append(table.getCellWidth(c)).append("\">");
				sb.append("<PARALIST LineWrap=\"Break\" TextDirection=\"0\" VertAlign=\"Center\">");
				sb.append(paragraph(header ? PARA_CENTER : paraShape(table.aligns_.get(c)), header ? CHAR_HEADER : CHAR_DATA, chars(text), false));
				sb.append("</PARALIST></CELL>");
			}
			sb.append("</ROW>");
		}
		sb.append("</TABLE>");
		body_.append(paragraph(PARA_LEFT, CHAR_DATA, sb.toString(), body_.length() == 0));
	}

	/**
	 * 문서를 response 에 쓴다. 응답 헤더는 호출하는 쪽이 정한다.
	 */
	public void toStream(HttpServletRequest request, HttpServletResponse response, String fileName) throws Exception {
		OutputStream out = response.getOutputStream();
		out.write(getXML().getBytes(encoding_));
		out.flush();
	}

	public String getXML() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding_).append("\" standalone=\"no\"?>\n");
		sb.append("<HWPML Style=\"embed\" SubVersion=\"8.0.0.0\" Version=\"2.8\">");
		sb.append("<HEAD SecCnt=\"1\">");
		sb.append("<DOCSETTING><BEGINNUMBER Endnote=\"1\" Equation=\"1\" Footnote=\"1\" Page=\"1\" Picture=\"1\" Table=\"1\"/>");
		sb.append("<CARETPOS List=\"0\" Para=\"0\" Pos=\"0\"/></DOCSETTING>");
		sb.append("<MAPPINGTABLE>");
		if (!images_.isEmpty()) {
			sb.append("<BINDATALIST Count=\"").append(images_.size()).append("\">");
			for (int i = 1; i <= images_.size(); i++) {
				sb.append("<BINITEM BinData=\"").append(i).append("\" Format=\"png\" Type=\"Embedding\"/>");
			}
			sb.append("</BINDATALIST>");
		}
		// 글꼴: 0 = data, 1 = header (이름이 다를 때만)
		boolean oneFont = fontDataName_.equals(fontHeaderName_);
		sb.append("<FACENAMELIST>");
		for (int i = 0; i < LANGS.length; i++) {
			sb.append("<FONTFACE Count=\"").append(oneFont ? 1 : 2).append("\" Lang=\"").append(LANGS[i]).append("\">");
			sb.append("<FONT Id=\"0\" Name=\"").append(escape(fontDataName_)).append("\" Type=\"ttf\"/>");
			if (!oneFont) {
				sb.append("<FONT Id=\"1\" Name=\"").append(escape(fontHeaderName_)).append("\" Type=\"ttf\"/>");
			}
			sb.append("</FONTFACE>");
		}
		sb.append("</FACENAMELIST>");
		sb.append("<BORDERFILLLIST Count=\"3\">");
		sb.append(borderFill(BORDER_NONE, "None", null));
		sb.append(borderFill(BORDER_CELL, "Solid", null));
		sb.append(borderFill(BORDER_HEADER, "Solid", headerBgColor_));
		sb.append("</BORDERFILLLIST>");
		sb.append("<CHARSHAPELIST Count=\"2\">");
		sb.append(charShape(CHAR_DATA, 0, fontDataHeight_, "#000000", false));
		sb.append(charShape(CHAR_HEADER, oneFont ? 0 : 1, fontHeaderHeight_, headerFontColor_, headerFontBold_));
		sb.append("</CHARSHAPELIST>");
		sb.append("<TABDEFLIST Count=\"1\"><TABDEF AutoTabLeft=\"false\" AutoTabRight=\"false\" Id=\"0\"/></TABDEFLIST>");
		sb.append("<PARASHAPELIST Count=\"3\">");
		sb.append(paraShapeDef(PARA_LEFT, "Left")).append(paraShapeDef(PARA_CENTER, "Center")).append(paraShapeDef(PARA_RIGHT, "Right"));
		sb.append("</PARASHAPELIST>");
		sb.append("<STYLELIST Count=\"1\"><STYLE CharShape=\"").append(CHAR_DATA).append("\" EngName=\"Normal\" Id=\"0\" LangId=\"1042\" Name=\"바탕글\" NextStyle=\"0\" ParaShape=\"")
				.append(PARA_LEFT).append("\" Type=\"Para\"/></STYLELIST>");
		sb.append("</MAPPINGTABLE></HEAD>");
		sb.append("<BODY><SECTION Id=\"0\">");
		sb.append(body_.length() == 0 ? paragraph(PARA_LEFT, CHAR_DATA, "", true) : body_.toString());
		sb.append("</SECTION></BODY>");
		if (!images_.isEmpty()) {
			sb.append("<TAIL><BINDATASTORAGE>");
			for (int i = 0; i < images_.size(); i++) {
				byte[] data = images_.get(i);
				sb.append("<BINDATA Encoding=\"Base64\" Id=\"").append(i + 1).append("\" Size=\"").append(data.length).append("\">");
				sb.append(Base64.getEncoder().encodeToString(data)).append("</BINDATA>");
			}
			sb.append("</BINDATASTORAGE></TAIL>");
		}
		sb.append("</HWPML>");
		return sb.toString();
	}

	public void saveFile(String path) throws Exception {
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(getXML().getBytes(encoding_));
		} finally {
			out.close();
		}
	}

	/**
	 * 문단. 문서의 첫 문단은 구역 정의(용지)를 함께 갖는다.
	 */
	private String paragraph(int paraShape, int charShape, String content, boolean first) {
		StringBuilder sb = new StringBuilder();
		sb.append("<P ParaShape=\"").append(paraShape).append("\" Style=\"0\"><TEXT CharShape=\"").append(charShape).append("\">");
		if (first) {
			sb.append("<SECDEF CharGrid=\"0\" FirstBorder=\"false\" FirstFill=\"false\" LineGrid=\"0\" OutlineShape=\"1\" SpaceColumns=\"1134\" TabStop=\"8000\" TextDirection=\"0\">");
			sb.append("<STARTNUMBER Equation=\"0\" Figure=\"0\" Page=\"0\" PageStartsOn=\"Both\" Table=\"0\"/>");
			sb.append("<HIDE Border=\"false\" EmptyLine=\"false\" Fill=\"false\" Footer=\"false\" Header=\"false\" MasterPage=\"false\" PageNumPos=\"false\"/>");
			// Width, Height 는 용지 크기, Landscape="1" 이면 가로로 놓는다.
			sb.append("<PAGEDEF GutterType=\"LeftOnly\" Height=\"").append(PAGE_HEIGHT).append("\" Landscape=\"").append(landscape_ ? 1 : 0)
					.append("\" Width=\"").append(PAGE_WIDTH).append("\">");
			sb.append("<PAGEMARGIN Bottom=\"4252\" Footer=\"4252\" Gutter=\"0\" Header=\"4252\" Left=\"").append(MARGIN_SIDE).append("\" Right=\"")
					.append(MARGIN_SIDE).append("\" Top=\"5668\"/></PAGEDEF></SECDEF>");
			sb.append("<COLDEF Count=\"1\" Layout=\"Left\" SameGap=\"0\" SameSize=\"true\" Type=\"Newspaper\"/>");
		}
		sb.append(content).append("</TEXT></P>");
		return sb.toString();
	}

	private String chars(String text) {
		return "".equals(text) ? "" : "<CHAR>" + escape(text) + "</CHAR>";
	}

	private String shapeObject(String numberingType, long width, long height, int margin) {
		return "<SHAPEOBJECT Lock=\"false\" NumberingType=\"" + numberingType + "\" TextFlow=\"BothSides\" TextWrap=\"TopAndBottom\" ZOrder=\"" + (zOrder_++) + "\">"
				+ "<SIZE Height=\"" + height + "\" HeightRelTo=\"Absolute\" Protect=\"false\" Width=\"" + width + "\" WidthRelTo=\"Absolute\"/>"
				+ "<POSITION AffectLSpacing=\"false\" AllowOverlap=\"false\" FlowWithText=\"true\" HoldAnchorAndSO=\"false\" HorzAlign=\"Left\" HorzOffset=\"0\""
				+ " HorzRelTo=\"Para\" TreatAsChar=\"true\" VertAlign=\"Top\" VertOffset=\"0\" VertRelTo=\"Para\"/>"
				+ "<OUTSIDEMARGIN Bottom=\"" + margin + "\" Left=\"" + margin + "\" Right=\"" + margin + "\" Top=\"" + margin + "\"/>"
				+ "</SHAPEOBJECT>";
	}

	private String matrix(String name) {
		return "<" + name + " E1=\"1.00000\" E2=\"0.00000\" E3=\"0.00000\" E4=\"0.00000\" E5=\"1.00000\" E6=\"0.00000\"/>";
	}

	private String borderFill(int id, String lineType, String faceColor) {
		StringBuilder sb = new StringBuilder();
		sb.append("<BORDERFILL BackSlash=\"0\" BreakCellSeparateLine=\"0\" CenterLine=\"0\" CounterBackSlash=\"0\" CounterSlash=\"0\" CrookedSlash=\"0\" Id=\"")
				.append(id).append("\" Shadow=\"false\" Slash=\"0\" ThreeD=\"false\">");
		String[] sides = { "LEFTBORDER", "RIGHTBORDER", "TOPBORDER", "BOTTOMBORDER" };
		for (int i = 0; i < sides.length; i++) {
			sb.append("<").append(sides[i]).append(" Color=\"0\" Type=\"").append(lineType).append("\" Width=\"0.12mm\"/>");
		}
		sb.append("<DIAGONAL Color=\"0\" Type=\"None\" Width=\"0.1mm\"/>");
		if (faceColor != null) {
			sb.append("<FILLBRUSH><WINDOWBRUSH Alpha=\"0\" FaceColor=\"").append(color(faceColor, 0xFFFFFF)).append("\" HatchColor=\"0\" HatchStyle=\"-1\"/></FILLBRUSH>");
		}
		sb.append("</BORDERFILL>");
		return sb.toString();
	}

	private String charShape(int id, int fontId, short size, String textColor, boolean bold) {
		StringBuilder sb = new StringBuilder();
		sb.append("<CHARSHAPE Height=\"").append(size * 100).append("\" Id=\"").append(id).append("\" ShadeColor=\"4294967295\" SymMark=\"0\" TextColor=\"")
				.append(color(textColor, 0)).append("\" UseFontSpace=\"false\" UseKerning=\"false\">");
		sb.append(langValues("FONTID", fontId)).append(langValues("RATIO", 100)).append(langValues("CHARSPACING", 0))
				.append(langValues("RELSIZE", 100)).append(langValues("CHAROFFSET", 0));
		if (bold) {
			sb.append("<BOLD/>");
		}
		sb.append("</CHARSHAPE>");
		return sb.toString();
	}

	private String langValues(String name, int value) {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (int i = 0; i < LANGS.length; i++) {
			sb.append(" ").append(LANGS[i]).append("=\"").append(value).append("\"");
		}
		return sb.append("/>").toString();
	}

	private String paraShapeDef(int id, String align) {
		return "<PARASHAPE Align=\"" + align + "\" Id=\"" + id + "\" Level=\"0\" TabDef=\"0\">"
				+ "<PARAMARGIN Indent=\"0\" Left=\"0\" LineSpacing=\"160\" LineSpacingType=\"Percent\" Next=\"0\" Prev=\"0\" Right=\"0\"/>"
				+ "</PARASHAPE>";
	}

	private int paraShape(String align) {
		if ("center".equalsIgnoreCase(align)) {
			return PARA_CENTER;
		} else if ("right".equalsIgnoreCase(align)) {
			return PARA_RIGHT;
		}
		return PARA_LEFT;
	}

	/**
	 * "#RRGGBB" 를 HWPML 색(0x00BBGGRR)으로. 읽을 수 없으면 def.
	 */
	private static int color(String hex, int def) {
		try {
			int rgb = Integer.parseInt(hex.trim().replace("#", ""), 16);
			return ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * XML 특수문자를 바꾸고 XML 에 쓸 수 없는 제어문자는 뺀다.
	 */
	private static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
