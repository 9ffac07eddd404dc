/*
 * Tests HiSeqNoInfo on counters kept in ordinary tables that each test creates. Numbers start from
 * the value in the row that the condition picks, and a condition matching no row or several rows
 * fails. Overflow is refused unless the circle flag is set.
 */
package com.brinofen.sqn1;

import static com.brinofen.sqn1.HiPubSeqNoInfoTest.assertFails;
import static org.junit.Assert.assertEquals;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;

import org.junit.Test;

public class HiSeqNoInfoTest {
	private static HiSeqNoInfo newInfo() throws HiException {
		HiSeqNoInfo info = new HiSeqNoInfo();
		info.setLogger(new Logger());
		info.setGetNumPer(2);
		info.init();
		return info;
	}

	/** Makes a counter table with one row (id, seq_no) per value given. */
	private static void counterTable(String name, String... values) throws HiException {
		// The table name and values go straight into the SQL text, so only plain names and values
		// without quotes work. Ids count from 1, and the commit keeps the rows before the
		// connection closes.
		HiDataBaseUtil db = new HiDataBaseUtil();
		db.execUpdate("CREATE TABLE " + name + " (id INT, seq_no VARCHAR(10))");
		for (int i = 0; i < values.length; i++) {
			db.execUpdate("INSERT INTO " + name + " VALUES (" + (i + 1) + ", '" + values[i] + "')");
		}
		db.commit();
		db.close();
	}

	@Test
	public void handsOutNumbersFromTheCounterRow() throws HiException {
		counterTable("ctr_a", "5");
		counterTable("ctr_b", "100", "200");
		HiSeqNoInfo info = newInfo();
		// With getNumPer 2, four calls give 5 to 8 in order, starting from the stored 5.
		for (String expected : new String[] { "00000005", "00000006", "00000007", "00000008" }) {
			assertEquals(expected, info.getSeqNoFromMem("ctr_a", "seq_no", "1", "id = 1", 8, false));
		}
		// Same column and condition in another table: that table's own counter, the row that
		// cndStsDef picks even when cndSts is empty.
		assertEquals("00000100", info.getSeqNoFromMem("ctr_b", "seq_no", "", "id = 1", 8, false));
	}

	@Test
	public void noRowOrSeveralRowsFail() throws HiException {
		counterTable("ctr_c", "1", "1");
		final HiSeqNoInfo info = newInfo();
		assertFails("220040", () -> info.getSeqNoFromMem("ctr_c", "seq_no", "1", "id = 9", 8, false));
		assertFails("220026", () -> info.getSeqNoFromMem("ctr_c", "seq_no", "1", "id > 0", 8, false));
	}

	@Test
	public void overflowFailsUnlessCircledAndNeverPassesTheLimit() throws HiException {
		counterTable("ctr_d", "98", "999999999");
		final HiSeqNoInfo info = newInfo();
		assertFails("220062", () -> info.getSeqNoFromMem("ctr_d", "seq_no", "1", "id = 1", 2, false));
		assertEquals("01", info.getSeqNoFromMem("ctr_d", "seq_no", "1", "id = 1", 2, true));
		// Row 2 holds nine digits and the length is 10, yet the call fails with 241008 instead of
		// handing out a number.
		assertFails("241008", () -> info.getSeqNoFromMem("ctr_d", "seq_no", "1", "id = 2", 10, false));
	}
}
