/*
 * Hands out single zero-padded sequence numbers kept in a caller-named table column, caching a
 * block of _getNumPer plus one numbers per table, column and condition. Each HiSqnContent is
 * guarded by its own lock, and creating a missing entry is serialised on this object. When a block
 * runs out, getSeqNoFromDB reserves a new one by reading and rewriting the column. init must run
 * before use.
 */
package com.brinofen.sqn1;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.database.HiResultSet;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.util.HiStringUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.Lock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantLock;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class HiSeqNoInfo {
	private Logger _log;
	private ConcurrentHashMap<String, HiSqnContent> sqnInfo;
	private int _getNumPer = 1000;
	private Lock globalLock;

	/**
	 * Returns one number padded to maxLen; with _getNumPer 1000, a new entry reserves 1001 numbers
	 * starting at the stored value, returns that value and keeps 1000 for the next calls.
	 */
	public String getSeqNoFromMem(String tblName, String seqCol,
			String cndSts, String cndStsDef, int maxLen, boolean circled)
			throws HiException {
		int remainNum = 0;
		int nextSeqNo = 1;
		String key = tblName + '\0' + seqCol + '\0' + cndStsDef;
		HiSqnContent sqnContent = null;
		try {
			sqnContent = sqnInfo.get(key);
			if (sqnContent != null) {
				if (sqnContent.getLock() == null) {
					throw new HiException("222221", "获取记录锁出错");
				}
				sqnContent.getLock().lock();
				nextSeqNo = sqnContent.getNextSeqNo();
				remainNum = sqnContent.getRemainNum();
			} else {
				// The monitor on this covers the check-and-create, so two threads cannot install
				// different entries for one key.
				synchronized(this) {
					sqnContent = sqnInfo.get(key);
					if(sqnContent == null) {
						sqnContent = new HiSqnContent();
						sqnContent.createLock();
						sqnContent.setNextSeqNo(1);
						sqnContent.setRemainNum(0);
						sqnInfo.put(key, sqnContent);
					}
				}
				
				sqnContent.getLock().lock();
				nextSeqNo = sqnContent.getNextSeqNo();
				remainNum = sqnContent.getRemainNum();
			}

			// Refills only when nothing remains, then takes one number from the new block.
			if (remainNum < 1) {
				nextSeqNo = getSeqNoFromDB(this._getNumPer + 1, tblName, seqCol,
						cndSts, cndStsDef, maxLen, circled);
				remainNum = this._getNumPer + 1;
			}

			nextSeqNo += 1;
			remainNum -= 1;

			sqnContent.setNextSeqNo(nextSeqNo);
			sqnContent.setRemainNum(remainNum);
			_log.info("sqnContent:" + sqnContent);
			sqnInfo.put(key, sqnContent);
			_log.info("get seq from DB:" + nextSeqNo);
			_log.info("remain:" + remainNum);
			return StringUtils.leftPad(
					String.valueOf(nextSeqNo - 1), maxLen, '0');
		} catch (HiException e) {
			e.printStackTrace();
			throw e;
		} finally {
			sqnContent.getLock().unlock();
		}
	}

	/**
	 * Reserves num numbers from the single row matched by cndStsDef, or the whole table when it is
	 * empty, and returns the first; table, column and condition go into the SQL as given.
	 */
	private int getSeqNoFromDB(int num, String tblName, String seqCol,
			String cndSts, String cndStsDef, int maxLen, boolean circled)
			throws HiException {
		if ((num > 0) && (num < 999999999)) {
			HiDataBaseUtil dbUtil = new HiDataBaseUtil();
			try {
				String sqlCmd;
				if (StringUtils.isEmpty(cndStsDef)) {
					sqlCmd = "SELECT %s FROM %s";
					sqlCmd = HiStringUtils
							.format(sqlCmd, seqCol, tblName);
				} else {
					sqlCmd = "SELECT %s FROM %s WHERE %s ";
					sqlCmd = HiStringUtils.format(sqlCmd, seqCol,
							tblName, cndStsDef);
				}
				String sqlCmd1 = null;
				if (StringUtils.isEmpty(cndStsDef)) {
					sqlCmd1 = "UPDATE %s SET %s = %s";
					sqlCmd1 = HiStringUtils.format(sqlCmd1, tblName,
							seqCol, seqCol);
				} else {
					sqlCmd1 = "UPDATE %s SET %s = %s WHERE %s ";
					sqlCmd1 = HiStringUtils.format(sqlCmd1, tblName,
							seqCol, seqCol, cndStsDef);
				}
				int seqNo = 0;
				// The no-op update write-locks the row in this transaction before it is read.
				dbUtil.execUpdate(sqlCmd1);
				HiResultSet rs = dbUtil.execQuerySQL(sqlCmd);
				// Unlike pubtseq, no row is created here: a missing row is an error.
				if (rs.size() == 0) {
					throw new HiException("220040", sqlCmd);
				}
				if (rs.size() > 1) {
					throw new HiException("220026", "SeqCnd条件没有输入");
				}

				seqNo = rs.getInt(0, 0);
				int nextSeqNo = seqNo + num;
				// With maxLen 3, value 500 and num 1001, next is 1501, four digits: without
				// circled this fails, otherwise numbering restarts at 1 and stores 1002.
				if (String.valueOf(nextSeqNo).length() > maxLen) {
					if (!circled) {
						throw new HiException("220062", tblName,
								seqCol,
								String.valueOf(nextSeqNo));
					}
					seqNo = 1;
				}

				nextSeqNo = seqNo + num;
				// Even after a restart, the stored next value may not exceed 1000000000.
				if (nextSeqNo > 1000000000) {
					throw new HiException("241008", "1000000000");
				}
				if (StringUtils.isEmpty(cndStsDef)) {
					sqlCmd = "UPDATE %s SET %s = '%s'";
					String value = StringUtils.leftPad(
							String.valueOf(nextSeqNo), maxLen, "0");
					sqlCmd = HiStringUtils.format(sqlCmd, tblName,
							seqCol, value);
				} else {
					sqlCmd = "UPDATE %s SET %s = '%s' WHERE %s ";
					String value = StringUtils.leftPad(
							String.valueOf(nextSeqNo), maxLen, "0");
					sqlCmd = HiStringUtils.format(sqlCmd, tblName,
							seqCol, value, cndStsDef);
				}

				int rc = dbUtil.execUpdate(sqlCmd);
				// An update that matched no row fails as 211007 and is rolled back by the catch
				// below.
				if (rc == 0) {
					throw new HiException("211007");
				}
				return seqNo;
			} catch (HiException e) {
				dbUtil.rollback();
				throw e;
			} finally {
				dbUtil.commit();
				dbUtil.close();
			}
		}
		throw new HiException("241005", String.valueOf(num),
				"0-9223372036854775807");
	}

	public void setLogger(Logger log) {
		this._log = log;
	}

	public void setGetNumPer(int num) {
		this._getNumPer = num;
	}

	public void init() throws HiException {
		sqnInfo = new ConcurrentHashMap<String, HiSqnContent>();
		globalLock = new ReentrantLock();
	}
}
