/*
 * Holds one cached block for a HiSeqNoInfo key: next number, count remaining, and a plain
 * reentrant lock that exists only after createLock has been called.
 */
package com.brinofen.sqn1;

import edu.emory.mathcs.backport.java.util.concurrent.locks.Lock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;

public class HiSqnContent {
	private int _nextSeqNo;
	private int _remainNum;
	private Lock _lock;

	public void setNextSeqNo(int nextSeqNo) {
		_nextSeqNo = nextSeqNo;
	}

	public int getNextSeqNo() {
		return _nextSeqNo;
	}

	public void setRemainNum(int remainNum) {
		_remainNum = remainNum;
	}

	public int getRemainNum() {
		return _remainNum;
	}

	public void createLock() {
		this._lock = new ReentrantLock();
	}

	public Lock getLock() {
		return this._lock;
	}
}
