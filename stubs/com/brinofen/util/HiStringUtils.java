// Stand-in for the maker's framework class com.brinofen.util.HiStringUtils, which can't be had.
package com.brinofen.util;

public class HiStringUtils {
	/**
	 * Fills each %s in turn with the next value; a null value is written as empty text.
	 */
	public static String format(String pattern, String... values) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (String value : values) {
			int at = pattern.indexOf("%s", from);
			if (at < 0) {
				break;
			}
			sb.append(pattern, from, at).append(value == null ? "" : value);
			from = at + 2;
		}
		return sb.append(pattern.substring(from)).toString();
	}
}
