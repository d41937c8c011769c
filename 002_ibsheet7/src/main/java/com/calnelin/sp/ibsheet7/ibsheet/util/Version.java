package com.calnelin.sp.ibsheet7.ibsheet.util;

/**
 * Holds one fixed version string; no instances are needed.
 */
public class Version 
{
	private static final String verstion_ = "1.1.11 (IBSheet(H) 7.0.0.0-20131018-17~)";
	
	public static String getVersion()
	{
		return verstion_;
	}
	/**
	 * Prints the same string getVersion returns, for command-line checks.
	 */
	public static void main(String[] arg)
	{	
		System.out.println(verstion_);
	}
}
