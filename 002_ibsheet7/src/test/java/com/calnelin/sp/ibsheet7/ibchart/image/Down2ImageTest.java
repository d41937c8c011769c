/*
 * Tests chart export from SVG. A helper posts an SVG with a file name, width and MIME type as
 * multipart form data to Down2Image.DownloadImage and returns the response, and
 * Down2Image4Net.main is also run on files. Cases check the PNG width, the PDF signature and the
 * Content-Disposition names. They also check that a stylesheet imported from a local file by URL
 * leaves the rendering unchanged. The last case checks that the gif type keeps the temp folder and
 * that parallel downloads each get their own SVG back.
 */
package com.calnelin.sp.ibsheet7.ibchart.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class Down2ImageTest {
	/**
	 * 200x100 canvas with a blue 150x50 rectangle at the origin, so pixel (50,20) lies inside the
	 * rectangle.
	 */
	static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\"><rect width=\"150\" height=\"50\" fill=\"blue\"/></svg>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** as /sp/down2Image.jsp: multipart svg, filename, width, type */
	private MockHttpServletResponse download(String svg, String type) throws Exception {
		String b = "sp7chart";
		StringBuilder sb = new StringBuilder();
		String[][] fields = { { "svg", svg }, { "filename", "chart" }, { "width", "300" }, { "type", type } };
		for (String[] f : fields) {
			// Each field becomes one part: boundary line, a Content-Disposition header naming the
			// field, a blank line, then the value.
			sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n").append(f[1]).append("\r\n");
		}
		sb.append("--").append(b).append("--\r\n");
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/sp/down2Image.jsp");
		req.addHeader("User-Agent", "Chrome");
		req.setContentType("multipart/form-data; charset=utf-8; boundary=" + b);
		req.setContent(sb.toString().getBytes("UTF-8"));
		MockHttpServletResponse res = new MockHttpServletResponse();
		new Down2Image().DownloadImage(req, res, tmp.getRoot().getPath(), true);
		return res;
	}

	@Test
	public void pngOfTheAskedWidthAndPdfAreSent() throws Exception {
		MockHttpServletResponse res = download(SVG, "image/png");
		assertEquals("attachment;filename=chart.png;", res.getHeader("Content-Disposition"));
		// The PNG must have the asked width 300, not the SVG's own width of 200.
		assertEquals(300, ImageIO.read(new ByteArrayInputStream(res.getContentAsByteArray())).getWidth());

		res = download(SVG, "application/pdf");
		assertEquals("attachment;filename=chart.pdf;", res.getHeader("Content-Disposition"));
		// A PDF file starts with the ASCII bytes %PDF.
		assertEquals("%PDF", new String(res.getContentAsByteArray(), 0, 4, "ISO-8859-1"));
	}

	@Test
	public void down2Image4NetWritesPngOfTheGivenWidth() throws Exception {
		File svg = tmp.newFile("c.svg"), png = new File(tmp.getRoot(), "c.png");
		Files.write(svg.toPath(), SVG.getBytes("UTF-8"));
		// Arguments in order: input SVG, output file, width and MIME type.
		Down2Image4Net.main(new String[] { svg.getPath(), png.getPath(), "640", "image/png" });
		assertEquals(640, ImageIO.read(png).getWidth());
	}

	@Test
	public void aStylesheetFileNamedByTheSvgIsNotRead() throws Exception {
		File css = tmp.newFile("g.css"), svg = tmp.newFile("s.svg"), png = new File(tmp.getRoot(), "s.png");
		Files.write(css.toPath(), "rect{fill:lime}".getBytes("UTF-8"));
		// The @import names the CSS file by a file: URI; had it been applied, the rectangle would
		// be lime.
		String s = SVG.replace("<rect", "<style>@import url(" + css.toURI() + ");</style><rect");
		MockHttpServletResponse res = download(s, "image/png");
		// 0xff0000ff is opaque blue in ARGB, the SVG's own fill, so the lime rule was not used.
		assertEquals(0xff0000ff, ImageIO.read(new ByteArrayInputStream(res.getContentAsByteArray())).getRGB(50, 20));
		Files.write(svg.toPath(), s.getBytes("UTF-8"));
		Down2Image4Net.main(new String[] { svg.getPath(), png.getPath(), "200", "image/png" });
		assertEquals(0xff0000ff, ImageIO.read(png).getRGB(50, 20));
	}

	@Test
	public void anUnknownTypeKeepsTheTempFolderAndParallelDownloadsGetTheirOwnChart() throws Exception {
		download(SVG, "image/gif");
		assertTrue(tmp.getRoot().isDirectory());
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> answers = new ArrayList<>();
		for (int i = 0; i < 24; i++) {
			// Each task draws a different rectangle width, 100 to 123, so a response belonging to
			// another task would not equal this SVG.
			final String svg = SVG.replace("150", String.valueOf(100 + i));
			// With image/svg the body is compared with the SVG sent; a task returns "" on a match
			// and its own SVG otherwise, so a failure shows which one went wrong.
			answers.add(pool.submit(() -> svg.equals(download(svg, "image/svg").getContentAsString()) ? "" : svg));
		}
		pool.shutdown();
		// get also rethrows any exception a task threw, so a failed download fails the test.
		for (Future<String> a : answers) {
			assertEquals("", a.get());
		}
	}
}
