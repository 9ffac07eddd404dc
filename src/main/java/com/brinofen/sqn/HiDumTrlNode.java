/*
 * Cycles through _trlList round-robin: getDumTrl returns the entry at _nextPos, then advances it,
 * wrapping to zero after the last entry.
 */
package com.brinofen.sqn;

import java.util.ArrayList;

class HiDumTrlNode {
	String _brNo;
	String _txnCnl;
	String _cnlSub;
	private int _nextPos;
	ArrayList _trlList = new ArrayList();

	public String getDumTrl() {
		String dumTlr;
		synchronized (_trlList) {
			dumTlr = (String) _trlList.get(_nextPos);
			_nextPos += 1;
			if (_nextPos == _trlList.size()) {
				_nextPos = 0;
			}

		}

		return dumTlr;
	}

}
