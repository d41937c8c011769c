/*
 * Builds multipart POST requests carrying an SVG chart, a file name, a width of 300 and a target
 * type, runs Down2Image against a temporary folder, and checks the bytes it sends back. The
 * download helper sets the page encoding and path before calling down2Image, then checks that
 * Content-Disposition is the file name plus the extension and that the folder is empty afterwards.
 * One test covers six output types by their leading bytes or by parsing them. The other checks
 * that a file name climbing out of the folder raises an IOException and writes nothing beside it.
 */
package com.calnelin.ibsheet7.ibchart.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class Down2ImageTest {
	static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\"><rect width=\"150\" height=\"50\" fill=\"blue\"/></svg>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static MockHttpServletRequest multipart(String fileName, String type) throws Exception {
		String b = "xYzBoundary";
		StringBuilder sb = new StringBuilder();
		// The width of 300 is what the png and jpg checks read back as the image width, although
		// the SVG itself declares 200.
		String[][] fields = { { "svg", SVG }, { "filename", fileName }, { "width", "300" }, { "type", type } };
		for (String[] f : fields) {
			// Each part is a boundary line, a Content-Disposition naming the field, a blank line,
			// then the value ended by CRLF.
			sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n").append(f[1]).append("\r\n");
		}
		// The boundary followed by "--" closes the multipart body; without it the parts are not
		// terminated.
		sb.append("--").append(b).append("--\r\n");
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/down2image.jsp");
		req.addHeader("User-Agent", "Chrome");
		// charset before the boundary: the mock appends one when Down2Image sets the encoding
		req.setContentType("multipart/form-data; charset=utf-8; boundary=" + b);
		req.setContent(sb.toString().getBytes("UTF-8"));
		return req;
	}

	byte[] download(String fileName, String type, String ext) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		Down2Image down = new Down2Image(multipart(fileName, type), res);
		down.setPageEncoding("utf-8");
		File dir = tmp.newFolder();
		down.setPath(dir.getPath());
		down.down2Image();
		assertEquals("attachment;filename=" + fileName + ext + ";", res.getHeader("Content-Disposition"));
		// the temp svg, the xls branch's jpg and the sent file are deleted
		assertEquals(Arrays.asList(), Arrays.asList(dir.list()));
		return res.getContentAsByteArray();
	}

	/**
	 * Arrays.copyOf pads with zeros when the data is shorter than n, so a short response fails the
	 * comparison instead of throwing.
	 */
	static byte[] head(byte[] data, int n) {
		return Arrays.copyOf(data, n);
	}

	@Test
	public void eachTypeIsMadeAndSent() throws Exception {
		assertEquals("%PDF", new String(head(download("chart", "application/pdf", ".pdf"), 4), "ISO-8859-1"));

		byte[] png = download("chart", "image/png", ".png");
		// The PNG signature starts with 0x89 followed by the letters PNG.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head(png, 4));
		assertEquals(300, ImageIO.read(new ByteArrayInputStream(png)).getWidth());

		byte[] jpg = download("chart", "image/jpeg", ".jpg");
		// The JPEG start-of-image marker is FF D8, followed by the FF of the next marker.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF }, head(jpg, 3));
		assertEquals(300, ImageIO.read(new ByteArrayInputStream(jpg)).getWidth());

		// The xls output is checked by opening it as a workbook that must hold exactly one
		// picture, stored as JPEG.
		HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(download("chart", "application/xls", ".xls")));
		assertEquals(1, xls.getAllPictures().size());
		assertEquals(Workbook.PICTURE_TYPE_JPEG, xls.getAllPictures().get(0).getFormat());
		xls.close();

		assertEquals(SVG, new String(download("chart", "image/svg+xml", ".svg"), "UTF-8"));

		// The hml output must parse as XML and contain exactly one PICTURE element.
		byte[] hml = download("chart", "hml", ".hml");
		assertEquals(1, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(hml))
				.getElementsByTagName("PICTURE").getLength());
	}

	@Test
	public void fileNameOutsideTheFolderIsRefused() throws Exception {
		File folder = tmp.newFolder("charts");
		Down2Image down = new Down2Image(multipart("../evil", "image/png"), new MockHttpServletResponse());
		down.setPageEncoding("utf-8");
		down.setPath(folder.getPath());
		try {
			down.down2Image();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Invalid file name"));
		}
		// From the charts folder, "../evil" with ".png" would land at the temp root as evil.png,
		// so its absence shows nothing was written outside.
		assertFalse(new File(tmp.getRoot(), "evil.png").exists());
	}
}
