/*
 * Holds one cached block for a sequence key: the next number to hand out and how many remain.
 * getLock returns null until createLock runs, which stores the write half of a new read-write
 * lock.
 */
package com.brinofen.sqn1;

import edu.emory.mathcs.backport.java.util.concurrent.locks.Lock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

public class HiPubSqnContent {
	private int _nextSeqNo;
	private int _remainNum;
	private Lock _lock;

	public void setNextSeqNo(int nextSeqNo) {
		this._nextSeqNo = nextSeqNo;
	}

	public int getNextSeqNo() {
		return this._nextSeqNo;
	}

	public void setRemainNum(int remainNum) {
		this._remainNum = remainNum;
	}

	public int getRemainNum() {
		return this._remainNum;
	}

	public void createLock() {
		ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
		this._lock = rwl.writeLock();
	}

	public Lock getLock() {
		return this._lock;
	}
}
