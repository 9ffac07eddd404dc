// Stand-in for the maker's framework class com.brinofen.database.HiDataBaseUtil, which can't be
// had. It opens one JDBC connection from hidatabase.properties on the classpath.
package com.brinofen.database;

import com.brinofen.exception.HiException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One connection with auto-commit off; a SQLException becomes a HiException.
 */
public class HiDataBaseUtil {
	private final Connection _conn;

	public HiDataBaseUtil() throws HiException {
		Properties props = new Properties();
		try (InputStream in = HiDataBaseUtil.class.getResourceAsStream("/hidatabase.properties")) {
			if (in == null) {
				throw new HiException("DB", "hidatabase.properties not on the classpath");
			}
			props.load(in);
			_conn = DriverManager.getConnection(props.getProperty("url"),
					props.getProperty("user"), props.getProperty("password"));
			_conn.setAutoCommit(false);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	public int execUpdate(String sql) throws HiException {
		try (Statement st = _conn.createStatement()) {
			return st.executeUpdate(sql);
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	public HiResultSet execQuerySQL(String sql) throws HiException {
		try (Statement st = _conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			int cols = rs.getMetaData().getColumnCount();
			List<String[]> rows = new ArrayList<String[]>();
			while (rs.next()) {
				String[] row = new String[cols];
				for (int i = 0; i < cols; i++) {
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
			return new HiResultSet(rows);
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	public void commit() throws HiException {
		try {
			_conn.commit();
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	public void rollback() throws HiException {
		try {
			_conn.rollback();
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	public void close() throws HiException {
		try {
			_conn.close();
		} catch (SQLException e) {
			throw fail(e);
		}
	}

	private static HiException fail(Exception e) {
		return e instanceof HiException ? (HiException) e : new HiException("DB", e.toString());
	}
}
