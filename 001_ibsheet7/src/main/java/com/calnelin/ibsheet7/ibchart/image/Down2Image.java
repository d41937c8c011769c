/*
 * Takes a multipart upload holding SVG markup, a file name, a width and a type string, turns the
 * SVG into a file in the temp folder, and can stream that file back as an attachment. Call
 * setPageEncoding and setPath first, because parseRequest reads the charset flag and the temp
 * folder. Then down2Image runs makeImage, which parses the request and calls svg2Image, and then
 * sendImage. sendImage must follow svg2Image, because it takes the download name from
 * destFileName_, which svg2Image sets. The temporary SVG and the sent file are both deleted on the
 * way out.
 */
package com.calnelin.ibsheet7.ibchart.image;

import com.calnelin.ibsheet7.ibchart.util.ChartCommon;
import com.calnelin.ibsheet7.ibsheet.hwpml.HMLHelper;
import com.calnelin.ibsheet7.util.Common;
import com.oreilly.servlet.MultipartRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Down2Image extends HttpServlet {
	private Common common = new Common();
	private ChartCommon chartCommon = new ChartCommon();
	
	private HttpServletRequest request_;
	private HttpServletResponse response_;
	/**
	 * Chooses the charset in parseRequest: true means utf-8, false means euc-kr. It stays true
	 * until setPageEncoding is called.
	 */
	private boolean isUTF8_ = true;
	private String encoding_ = "";
	private String tempFolder_ = "";
	/**
	 * Set by svg2Image to the output name with its extension, then replaced in sendImage by its
	 * browser-encoded form.
	 */
	private String destFileName_ = "";
	private String imageType_ = "";
	private String svg_ = "";
	private String fileName_ = "";
	/**
	 * Capped at 8000 by parseRequest; used as the pixel width for PNG and JPEG output.
	 */
	private Float imageWidth_ = 0F;

	private boolean isLandscape = true;
	
	public Down2Image(HttpServletRequest request, HttpServletResponse response) {
		request_ = request;
		response_ = response;
		
	}
	public void setPageEncoding(String encoding) {
		encoding_ = encoding;
		// The comparison ignores case, so "UTF-8" also counts as utf-8. A null encoding throws
		// here.
		if (encoding.toLowerCase().equals("utf-8")) {
			isUTF8_ = true;
		} else {
			isUTF8_ = false;
		}
	}
	public String getPageEncoding() {
		return encoding_;
	}
	public void setPath(String path) {
		tempFolder_ = path;
	}
	public String getPath() {
		return tempFolder_;
	}

	private void parseRequest() throws Exception {
		String charset = "utf-8";
		// Maximum request size handed to MultipartRequest: 5 * 1024 * 1024 = 5,242,880 bytes.
		int size = 5 * 1024 * 1024;
		
		if (isUTF8_) {
			request_.setCharacterEncoding("utf-8");
		} else {
			request_.setCharacterEncoding("euc-kr");
			charset = "euc-kr";
		}
		
		MultipartRequest multi = new MultipartRequest(request_, tempFolder_, size, charset);
		svg_ = multi.getParameter("svg");
		 
		fileName_ = multi.getParameter("filename");
		String imageWidth = multi.getParameter("width");
		// If the width parameter is missing or not a number, this throws and the conversion is
		// abandoned.
		imageWidth_ = new Float(imageWidth);
		imageType_ = multi.getParameter("type");
		
		// For example, a width of 12000 becomes 8000, and 640 is kept as it is.
		if (imageWidth_ > 8000) {
			imageWidth_ = 8000F;
		}
	}
	
	public void down2Image() throws Exception {
		
		String path = makeImage("");
		
		sendImage(path);
	}
	
	public String makeImage(String forceFileName) throws Exception {
		parseRequest();
		
		String fileName = fileName_;
		// An empty string means the uploaded file name is used; any other value replaces it.
		if (!forceFileName.equals("")) {
			fileName = forceFileName;
		}
		
		return svg2Image(fileName);
	}
	
	public String svg2Image(String fileName) throws Exception {
		return svg2Image(svg_, tempFolder_, fileName, imageType_, imageWidth_);
	}
	
	/**
	 * The SVG is first written to a uniquely named temp file because the converters read it by
	 * file URI. That file is deleted at the end, whichever branch ran and also when it fails.
	 */
	public String svg2Image(String svg, String path, String fileName, String imgType, Float imgWidth) throws Exception {
		// Adds a trailing slash unless the path already ends in "/" or "\", so "/tmp" becomes
		// "/tmp/". An empty path throws here.
		if (!("\\".equals(path.substring(path.length() - 1)) || "/".equals(path.substring(path.length() - 1)))) {
			path = path + "/";
		}
		String tmpFullPath = path + Common.getUniqueId() + ".svg";
		String result = "";
		// The SVG is always written as UTF-8, whatever the page encoding.
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFullPath), "UTF8"));
		writer.append(svg);
		writer.flush();
		writer.close();
		
		String svgURI = new File(tmpFullPath).toURL().toString();
		
		try {
			// The type is matched by substring, and the first match wins, in the order pdf, png,
			// jpeg, xls, svg, hml; only the hml test ignores case. If no branch matches, result
			// stays "" and no output file is made.
			if (imgType.indexOf("application/pdf") > -1) {                              // pdf
				fileName += ".pdf";
				// Every branch checks the final name against the folder before writing anything,
				// so a name that resolves outside the folder throws instead.
				checkInFolder(path, path + fileName);
				result = chartCommon.makePdf(path + fileName, svgURI);
			} else if (imgType.indexOf("image/png") > -1) {                             // png
				fileName += ".png";
				checkInFolder(path, path + fileName);
				result = chartCommon.makePng(path + fileName, svgURI, imgWidth);
			} else if (imgType.indexOf("image/jpeg") > -1) {                    // jpeg
				fileName += ".jpg";
				checkInFolder(path, path + fileName);
				result = chartCommon.makeJpg(path + fileName, svgURI, imgWidth);
			} else if (imgType.indexOf("application/xls") > -1) {       // excel
				// Excel output embeds a JPEG made under its own unique name, deleted once embedded.
				String imgFileName = Common.getUniqueId() + ".jpg";
				fileName += ".xls";
				checkInFolder(path, path + fileName);
				String imgFilePath = chartCommon.makeJpg(path + imgFileName, svgURI, imgWidth);
				result = chartCommon.makeExcel(path + fileName, imgFilePath);
				this.deleteFile(imgFilePath);
				
			} else if (imgType.indexOf("image/svg") > -1) {        // svg
				fileName += ".svg";
				checkInFolder(path, path + fileName);
				// For SVG output, the temporary file is copied byte for byte under the requested
				// name; no conversion takes place.
				InputStream in  = new FileInputStream(tmpFullPath);
				OutputStream out = null;
				try {
					out = new FileOutputStream(path + fileName);
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					in.close();
					if (out != null) {
						out.close();
					}
				}
				
				result = path + fileName;
				
			} else if (imgType.toLowerCase().indexOf("hml") > -1) {	                // hml
				fileName += ".hml";
				checkInFolder(path, path + fileName);
				
				HMLHelper helper = new HMLHelper(encoding_, isLandscape);
				helper.makeHml();
				// Every occurrence of the text "undefined" in the SVG is replaced by "100" before
				// it is embedded.
				String nsvg = svg.replace("undefined", "100");
				helper.addLine("");
				helper.addSvgImage(nsvg, 1D);
				helper.addLine("");
				helper.saveFile(path + fileName);
				
				result = (path + fileName); 
			}
			
			
			// Reached only when no exception was thrown; sendImage uses this name in the
			// Content-Disposition header.
			destFileName_ =  fileName;
		} finally {
			this.deleteFile(tmpFullPath);
		}
		return result;
	}
	
	public void sendImage(String filePath) throws Exception {
		// The detected browser decides how the file name is encoded, and whether Opera gets an
		// explicit charset.
		String browserName = common.getBrowser(request_);
		
		destFileName_ = common.getEncodedFilename(destFileName_, browserName);
		
		if ("Opera".equals(browserName)) {
			response_.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
		} else {
			response_.setHeader("Content-Type", "application/octet-stream");
		}
		
		response_.setHeader("Content-Disposition", "attachment;filename=" + destFileName_ + ";");
		response_.setHeader("Content-Description", "JSP Generated Data");
		
		
		byte[] buffer = new byte[1024];
		File readFile = new File(filePath);

		// If the file is missing, the headers are still sent with an empty body; the delete below
		// runs in any case, also when the client aborts the download.
		try {
			if (readFile.isFile()) {
				BufferedInputStream fin = new BufferedInputStream(new FileInputStream(readFile));
				try {
					// Closing this stream also closes the servlet response output.
					BufferedOutputStream out = new BufferedOutputStream(response_.getOutputStream());
					int read = 0;
					while ((read = fin.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					out.flush();
					out.close();
				} finally {
					fin.close();
				}
			}
		} finally {
			// delete file
			this.deleteFile(filePath);
		}
	}
	
	public void deleteFile(String filePath) throws Exception {
		common.mDeleteFile(filePath);
	}

	private static void checkInFolder(String folder, String target) throws IOException {
		// Canonical paths resolve "." and ".." segments. Folder /tmp/x with target /tmp/x/../y.png
		// gives /tmp/y.png, which lacks the prefix "/tmp/x/" and so throws.
		String base = new File(folder).getCanonicalPath();
		String full = new File(target).getCanonicalPath();
		// The trailing separator stops a sibling folder such as /tmp/xy from passing as if it were
		// inside /tmp/x.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!full.startsWith(prefix)) {
			throw new IOException("Invalid file name: " + target);
		}
	}



    // 가로로 설정.
    public void setLandscape(boolean isLandscape) {
        // Read only when the hml branch builds its HMLHelper; the default is true.
        this.isLandscape = isLandscape;
    }
}
