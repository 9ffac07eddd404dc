// Stand-in for the maker's framework class com.brinofen.database.HiResultSet, which can't be had.
package com.brinofen.database;

import java.util.List;

/**
 * The rows a query read, each value as text; rows and columns are counted from 0.
 */
public class HiResultSet {
	private final List<String[]> _rows;

	HiResultSet(List<String[]> rows) {
		_rows = rows;
	}

	public int size() {
		return _rows.size();
	}

	public String getValue(int row, int col) {
		return _rows.get(row)[col];
	}

	public int getInt(int row, int col) {
		return Integer.parseInt(getValue(row, col).trim());
	}
}
