package com.calnelin.ibsheet7.ibsheet.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class Down2TextTest {

	// raw body: header after \u0004, sheets split by \u0003, rows by \u0005, cells by \u007f
	private static final String HEAD = "<FileName>list</FileName><ColDelim>;</ColDelim><RowDelim>/</RowDelim><RecordTypes>Text|Text</RecordTypes>";
	private static final String BODY = "Data=\u0004" + HEAD + "<TitleText>T1\u0002T2</TitleText>\u0005a\u007fb\u0005 c \u007f\u0005\u0003" + HEAD + "\u0005e\u007ff\u0005g\u007fh\u0005";

	private byte[] down(int bom, boolean newStyle, MockHttpServletResponse res) throws Exception {
		return down(BODY, bom, newStyle, res);
	}

	private byte[] down(String body, int bom, boolean newStyle, MockHttpServletResponse res) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/down.jsp");
		req.setContent(body.getBytes("UTF-8"));
		Down2Text dt = new Down2Text(req, res);
		dt.setPageEncoding("utf-8");
		dt.setDownEncoding("utf-8");
		dt.setBomType(bom);
		dt.setNewStyle(newStyle);
		dt.down2Text();
		return res.getContentAsByteArray();
	}

	@Test
	public void writesBomAndDelimitersForEachSheet() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		byte[] out = down(1, false, res);
		assertArrayEquals(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, Arrays.copyOf(out, 3));
		assertEquals("T1/T2/a;b/ c ;/e;f/g;h", new String(out, 3, out.length - 3, "UTF-8"));
		assertTrue(res.getHeader("Content-Disposition").contains("list.txt"));

		// new style trims cells and writes " " for empty ones; BOM 3 = UTF-16 LE mark
		out = down(3, true, new MockHttpServletResponse());
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE }, Arrays.copyOf(out, 2));
		assertEquals("T1/T2/a;b/c; /e;f/g;h", new String(out, 2, out.length - 2, "UTF-8"));
	}

	@Test
	public void newStyleKeepsHeaderColumnsWithoutData() throws Exception {
		// a header row alone, and a header row wider than its data row
		String body = "\u0004" + HEAD + "\u0005a\u007fb\u0005\u0003" + HEAD + "\u0005a\u007fb\u007fc\u0005d\u007fe\u0005";
		assertEquals("a;b/a;b;c/d;e; ", new String(down(body, 0, true, new MockHttpServletResponse()), "UTF-8"));
	}
}
