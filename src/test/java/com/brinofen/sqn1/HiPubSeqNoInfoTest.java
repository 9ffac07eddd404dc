/*
 * Tests HiPubSeqNoInfo against its stored counters. Numbers run on across calls and across new
 * instances, and overflow is refused unless the circle flag is set. A missing condition must match
 * a single row, and period counters restart when the accounting date moves into a new year, month
 * or day. Failures are checked by the code that starts the exception message.
 */
package com.brinofen.sqn1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;

import org.junit.Test;

public class HiPubSeqNoInfoTest {
	/**
	 * Sets the logger and block size before init. Each call gives a separate instance, and the
	 * tests use this to make a fresh one read the stored counter.
	 */
	private static HiPubSeqNoInfo newInfo(int getNumPer) throws HiException {
		HiPubSeqNoInfo info = new HiPubSeqNoInfo();
		info.setLogger(new Logger());
		info.setGetNumPer(getNumPer);
		info.init();
		return info;
	}

	/**
	 * Passes only if the call throws a HiException whose message starts with the code and a space,
	 * so an exception built from the code alone would not match. The AssertionError from fail is
	 * not caught, so it ends the test.
	 */
	static void assertFails(String code, Call call) {
		try {
			call.run();
			fail("expected " + code);
		} catch (HiException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(code + " "));
		}
	}

	/**
	 * Lets a lambda throw the checked HiException, which Runnable cannot.
	 */
	interface Call {
		void run() throws HiException;
	}

	@Test
	public void handsOutConsecutiveNumbersAndContinuesAfterTheBlockOnRestart() throws HiException {
		HiPubSeqNoInfo info = newInfo(3);
		assertEquals("00000001", info.getPubSeqNoFromMem("P1", "N", "C", 1, 8, false));
		assertEquals("00000002", info.getPubSeqNoFromMem("P1", "N", "C", 1, 8, false));
		// Two numbers remain, too few for three: a new block starts at the stored 5.
		assertEquals("00000005", info.getPubSeqNoFromMem("P1", "N", "C", 3, 8, false));
		assertEquals("00000008", info.getPubSeqNoFromMem("P1", "N", "C", 1, 8, false));
		// A new instance gets 11, not 9, because the first instance never handed out 9 and 10.
		assertEquals("00000011", newInfo(3).getPubSeqNoFromMem("P1", "N", "C", 1, 8, false));
		// Parts that run together to the same text are still different sequences.
		assertEquals("00000001", info.getPubSeqNoFromMem("A", "BC", "C", 1, 8, false));
		assertEquals("00000001", info.getPubSeqNoFromMem("AB", "C", "C", 1, 8, false));
	}

	@Test
	public void overflowFailsUnlessCircled() throws HiException {
		final HiPubSeqNoInfo info = newInfo(5);
		assertEquals("01", info.getPubSeqNoFromMem("P2", "N", "C", 1, 2, false));
		assertFails("220062", () -> info.getPubSeqNoFromMem("P2", "N", "C", 90, 2, false));
		assertEquals("01", info.getPubSeqNoFromMem("P2", "N", "C", 90, 2, true));
	}

	@Test
	public void absentConditionOverSeveralRowsFails() throws HiException {
		newInfo(1).getPubSeqNoFromMem("P3", "N", "X", 1, 8, false);
		newInfo(1).getPubSeqNoFromMem("P3", "N", "Y", 1, 8, false);
		// Rows with conditions X and Y now exist under P3 and N, so a null condition matches two
		// of them.
		assertFails("220026", () -> newInfo(1).getPubSeqNoFromMem("P3", "N", null, 1, 8, false));
	}

	@Test
	public void periodNumbersRestartInANewYearMonthOrDay() throws HiException {
		String[][] cases = { { "Y", "20261231", "20270101" }, { "M", "20260131", "20260201" },
				{ "D", "20260101", "20260102" } };
		for (String[] c : cases) {
			HiPubSeqNoInfo info = newInfo(2);
			String brNo = "Q" + c[0];
			assertEquals("001", info.nGetPubSeqNoFromMem(brNo, "N", c[0], "20260101", 1, 3, false));
			// Within the period: the same day continues in memory, another day from the stored 4.
			String same = c[0].equals("D") ? "002" : "004";
			assertEquals(c[0], same, info.nGetPubSeqNoFromMem(brNo, "N", c[0], c[1], 1, 3, false));
			// c[2] is the first day of the next year, month or day, so each case restarts at 001.
			assertEquals(c[0], "001", info.nGetPubSeqNoFromMem(brNo, "N", c[0], c[2], 1, 3, false));
		}
	}

	@Test
	public void earlierDateThanTheStoredOneFails() throws HiException {
		final HiPubSeqNoInfo info = newInfo(2);
		info.nGetPubSeqNoFromMem("Q1", "N", "D", "20260102", 1, 8, false);
		assertFails("220061", () -> info.nGetPubSeqNoFromMem("Q1", "N", "D", "20260101", 1, 8, false));
	}
}
