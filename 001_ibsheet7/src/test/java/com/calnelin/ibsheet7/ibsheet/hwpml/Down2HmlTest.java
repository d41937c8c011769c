package com.calnelin.ibsheet7.ibsheet.hwpml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Down2HmlTest {
	static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\"><rect width=\"undefined\" height=\"50\" fill=\"red\"/></svg>";

	static String sheet(String head, String rows) {
		return head + "<HeaderRows>1</HeaderRows><RecordTypes>Text|Int</RecordTypes><ColAlign>Left|Right</ColAlign><ColWidths>100|60</ColWidths>"
				+ "<SaveNames>name|qty</SaveNames><downloadTokenValue>t1</downloadTokenValue><RowHeights>20|20|20</RowHeights>\u0005" + rows;
	}

	static MockHttpServletRequest request(String data) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/down2hml.jsp");
		req.addHeader("User-Agent", "Chrome");
		req.addParameter("Data", data);
		return req;
	}

	static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static String attr(Document doc, String tag, int i, String name) {
		return ((Element) doc.getElementsByTagName(tag).item(i)).getAttribute(name);
	}

	static String texts(Document doc) {
		StringBuilder sb = new StringBuilder();
		NodeList chars = doc.getElementsByTagName("CHAR");
		for (int i = 0; i < chars.getLength(); i++) {
			sb.append(chars.item(i).getTextContent()).append('|');
		}
		return sb.toString();
	}

	@Test
	public void twoSheetsGiveTitleTablesAndChartPicture() throws Exception {
		String data = sheet("<FileName>report</FileName><DocOrientation>Portrait</DocOrientation><TitleText>Sales\u0002Q4</TitleText><TitleAlign>Center</TitleAlign>"
				+ "<ExtendParam>svg=" + URLEncoder.encode(SVG, "UTF-8") + "</ExtendParam>",
				"Name\u007fQty\u0005Kim\u007f3\u0005Lee\u007f5\u0005")
				+ "\u0003" + sheet("<SheetName>two</SheetName>", "Item\u007fCount\u0005Pen\u007f7\u0005");
		MockHttpServletResponse res = new MockHttpServletResponse();
		Down2Hml hml = new Down2Hml(request(data), res, "UTF-8");
		hml.makeHML();
		hml.down2File();

		assertTrue(res.getHeader("Content-Disposition").startsWith("attachment;filename=\"report.hml\""));
		assertEquals("t1", res.getCookie("fileDownloadToken").getValue());
		Document doc = parse(res.getContentAsByteArray());
		assertEquals("HWPML", doc.getDocumentElement().getTagName());
		assertEquals("0", attr(doc, "PAGEDEF", 0, "Landscape"));
		assertEquals("Sales|Q4|Name|Qty|Kim|3|Lee|5|Item|Count|Pen|7|", texts(doc));
		assertEquals(2, doc.getElementsByTagName("TABLE").getLength());
		assertEquals("3", attr(doc, "TABLE", 0, "RowCount"));
		// header cells: header fill #4466AA (0x00BBGGRR), white bold header font
		assertEquals("true", attr(doc, "CELL", 0, "Header"));
		assertEquals("false", attr(doc, "CELL", 2, "Header"));
		Element headerFill = (Element) doc.getElementsByTagName("BORDERFILL").item(Integer.parseInt(attr(doc, "CELL", 0, "BorderFill")) - 1);
		assertEquals(String.valueOf(0xAA6644), ((Element) headerFill.getElementsByTagName("WINDOWBRUSH").item(0)).getAttribute("FaceColor"));
		Element headerChar = (Element) doc.getElementsByTagName("CHARSHAPE").item(1);
		assertEquals(String.valueOf(0xFFFFFF), headerChar.getAttribute("TextColor"));
		assertEquals(1, headerChar.getElementsByTagName("BOLD").getLength());
		assertEquals("8000", attr(doc, "CELL", 0, "Width"));
		assertEquals("1600", attr(doc, "CELL", 0, "Height"));
		// title centred, data column 2 right-aligned
		assertEquals("Center", attr(doc, "PARASHAPE", Integer.parseInt(attr(doc, "P", 0, "ParaShape")), "Align"));
		Element qty = (Element) ((Element) doc.getElementsByTagName("CELL").item(3)).getElementsByTagName("P").item(0);
		assertEquals("Right", attr(doc, "PARASHAPE", Integer.parseInt(qty.getAttribute("ParaShape")), "Align"));

		assertEquals(1, doc.getElementsByTagName("PICTURE").getLength());
		assertEquals(attr(doc, "BINITEM", 0, "BinData"), attr(doc, "IMAGE", 0, "BinItem"));
		byte[] png = Base64.getDecoder().decode(doc.getElementsByTagName("BINDATA").item(0).getTextContent());
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
	}

	@Test
	public void landscapeWithoutChartAndMarkupInCells() throws Exception {
		String data = sheet("<FileName>x.hml</FileName>", "A&B\u007f<b>\u0005x\u0001y\u007f\"1\"\u0005");
		Down2Hml hml = new Down2Hml(request(data), new MockHttpServletResponse(), "UTF-8");
		hml.makeHML();
		Document doc = parse(hml.down2String().getBytes("UTF-8"));
		assertEquals("1", attr(doc, "PAGEDEF", 0, "Landscape"));
		assertEquals("A&B|<b>|xy|\"1\"|", texts(doc));
		assertEquals(0, doc.getElementsByTagName("PICTURE").getLength());
		assertNotNull(doc.getElementsByTagName("SECDEF").item(0));
	}

	/** a chart alone, with no packet: its title line, then the picture */
	@Test
	public void chartAloneBecomesTitledPicture() throws Exception {
		Down2Hml hml = new Down2Hml();
		hml.makeHMLImage(URLEncoder.encode(SVG, "UTF-8"), "Chart", null);
		Document doc = parse(hml.down2String().getBytes("UTF-8"));
		assertEquals("Chart|", texts(doc));
		assertEquals(1, doc.getElementsByTagName("PICTURE").getLength());
	}
}
