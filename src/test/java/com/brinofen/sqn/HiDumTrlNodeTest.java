/*
 * Checks that HiDumTrlNode, with its list filled directly, returns the entries in list order and
 * restarts at the first after the last.
 */
package com.brinofen.sqn;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HiDumTrlNodeTest {
	@Test
	public void handsOutTellersInTurnAndWrapsRound() {
		HiDumTrlNode node = new HiDumTrlNode();
		node._trlList.addAll(Arrays.asList("T1", "T2"));
		assertEquals("T1", node.getDumTrl());
		assertEquals("T2", node.getDumTrl());
		assertEquals("T1", node.getDumTrl());
	}
}
