/*
 * Holds mutable static values shared across the app, all starting at zero or false.
 */
package com.jalbedor.blc.util;

/**
 * @comment 常量类
 */
public class Constant {
	public static int  ScreenWidth = 0 ;
	public static int  ScreenHeight = 0;

	public static int  currentTab = 0;
	
	public static Boolean Tabchufa = false;

	
	
}
