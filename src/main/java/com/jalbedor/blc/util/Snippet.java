/*
 * Provides an empty main method that does nothing when run.
 */
package com.jalbedor.blc.util;

public class Snippet {
	public static void main(String[] args) {
	}
}
