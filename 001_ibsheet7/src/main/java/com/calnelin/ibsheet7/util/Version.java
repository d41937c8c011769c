/*
 * Builds a plain-text report of the library jars this code runs against, for printing or
 * diagnostics. getVersion joins two parts: getJarVersion, a banner followed by one block per
 * sample class read from its jar manifest, and getPOIVersion, the jar locations of two POI classes
 * found through their class loaders. The main method prints both parts.
 */
package com.calnelin.ibsheet7.util;

import java.io.File;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.POIXMLDocument;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.xmlbeans.XmlBeans;
import org.dom4j.Document;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbookPr;

public final class Version
{
	
	private static final String jar_version_ = "ibsheet7-1.1.83";
	private static final String sheet_version_ = "IBSheet(H) 7.0.13.58-20160630-13~";
	private static final String chart_version_ = "IBCahrt(H) 7.0.0.0-20130808-15~";
	
	private static final String delim_ = "********************************************************************************\n";
	/**
	 * Banner layout: a star delimiter line, one "# " line each for the jar, sheet and chart
	 * strings, then a closing delimiter.
	 */
	private static final String version_ = delim_+
			"# "+jar_version_+"\n# "+sheet_version_+"\n# "+chart_version_+"\n"+delim_;
	
	public static String getVersion() throws Exception {
		return getJarVersion() + getPOIVersion();
	}
	
	public static void main(String[] arg) throws Exception{
		System.out.println(getJarVersion());
		System.out.println(getPOIVersion());
	}
	
	public static String getPOIVersion() throws Exception {
		
		String ret = "";
		
		ClassLoader classloader = POIFSFileSystem.class.getClassLoader();  
		
		URL res = classloader.getResource( "org/apache/poi/poifs/filesystem/POIFSFileSystem.class" );  
		// The resource URL path of a class inside a jar looks like
		// "file:/lib/poi.jar!/org/apache/poi/...".
		String path = res.getPath();
		// cut the resource path back to the containing jar
		if(path.indexOf(".jar") > -1){
			// Keeps everything through ".jar", so the example becomes "file:/lib/poi.jar"; a path
			// with no ".jar" is reported whole.
			path = path.substring(0,path.indexOf(".jar") + 4);
		}
		ret += "POI Core Library " + path;
		
		classloader = POIXMLDocument.class.getClassLoader();
		
		res = classloader.getResource( "org/apache/poi/POIXMLDocument.class" );  
		path = res.getPath();
		if(path.indexOf(".jar") > -1){
			path = path.substring(0,path.indexOf(".jar") + 4);
		}
		ret += "\nPOI OOXML Library " + path;
		
		return ret;
	}
	
	public static String getJarVersion() throws Exception {
		
		StringBuilder sb = new StringBuilder();
		
		String requiredVersion = "POI 3.8 beta3 or later";
		
		sb.append(getJarInfo(requiredVersion,Workbook.class));
		sb.append(getJarInfo(requiredVersion,POIXMLDocument.class));
		sb.append(getJarInfo(requiredVersion,CTWorkbookPr.class));
		sb.append(getJarInfo(requiredVersion,CTWorkbook.class));
		
		requiredVersion = "XMLBeans 2.3.0 or later";
		sb.append(getJarInfo(requiredVersion,XmlBeans.class));
		
		// An empty requirement makes getJarInfo leave out the "Required Version" line for this
		// library.
		requiredVersion = "";
		sb.append(getJarInfo(requiredVersion,Document.class));
		
		requiredVersion = "";
		sb.append(getJarInfo(requiredVersion,DigestUtils.class));
		
		return version_ + sb.toString();
		
	}
	
	private static String getJarInfo(String requiredVersion,Class classInfo) throws Exception
	{
		// Uses the location the class was loaded from; toURI().getPath() decodes escapes such as
		// "%20" so File gets a usable filesystem path.
		String jarPath = classInfo.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
	    
		// Throws if the class came from a directory rather than a jar, so the whole report fails.
		JarFile jarFile = new JarFile(new File(jarPath));
		Manifest manifest = jarFile.getManifest();
		jarFile.close();
		Attributes attributes = manifest.getMainAttributes();
        String jar_version = attributes.getValue("Implementation-Version");
        String jar_title = attributes.getValue("Implementation-Title");
		StringBuilder sb = new StringBuilder();
		
		// Missing manifest attributes print as empty text instead of "null", so a jar without them
		// shows "jar Version :" followed by spaces.
		if(jar_version == null) jar_version = "";
		if(jar_title == null) jar_title = "";
		
		sb.append("Class Info  : " + classInfo.getName() + "\n");
        sb.append("jar path    : " + jarPath + "\n");
        sb.append("jar Version : " + jar_title + " " + jar_version + "\n" );
        if(!requiredVersion.equals("")){
        	sb.append("Required Version : " + requiredVersion + "\n" );
        }
        // Each block ends with the delimiter, so blocks appended one after another stay visually
        // separated.
        sb.append(delim_);
        
        return sb.toString();
        
	}
	
}
