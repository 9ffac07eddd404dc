// Stand-in for the maker's framework class com.brinofen.hilog4j.Logger, which can't be had.
package com.brinofen.hilog4j;

public class Logger {
	public void info(String msg) {
		System.err.println(msg);
	}
}
