package com.obdenor.basketcoach.utils;

// SKELETON: to be written (issue 3).
public class Utils {
	public static byte[] readFile(String path) { return null; }
}
