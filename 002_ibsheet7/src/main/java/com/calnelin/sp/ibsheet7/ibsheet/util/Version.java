/*
 * Holds one fixed version string, returned by getVersion and printed to standard output by main.
 */
package com.calnelin.sp.ibsheet7.ibsheet.util;

public class Version 
{
	private static final String version_ = "1.1.11 (IBSheet(H) 7.0.0.0-20131018-17~)";
	
	public static String getVersion()
	{
		return version_;
	}
	public static void main(String[] arg)
	{	
		System.out.println(version_);
	}
}
