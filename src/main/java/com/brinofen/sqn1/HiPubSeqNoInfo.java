/*
 * Hands out zero-padded sequence numbers from in-memory blocks reserved in table pubtseq. Each key
 * maps to a HiPubSqnContent with the next number and remaining count under its own lock, while
 * globalLock only serialises creating a missing entry. A request that does not fit triggers a new
 * block of _getNumPer plus the request, and the leftover is dropped. The n-methods key by
 * accounting date and restart the stored counter when the date period moves forward. init must run
 * before any getter.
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

public class HiPubSeqNoInfo {
	private Logger _log;
	private ConcurrentHashMap<String, HiPubSqnContent> sqnInfo;
	/**
	 * Numbers reserved per database trip on top of the request itself; larger values mean fewer
	 * trips but more numbers dropped along with a discarded block.
	 */
	private int _getNumPer = 1000;
	private Lock globalLock;

	/**
	 * Returns the first of seqCnt consecutive numbers padded to maxLen. With _getNumPer 1000 and a
	 * new entry, a request for 1 reserves 1001 numbers, say from 5, returns "000005" for maxLen 6,
	 * and leaves next 6 with 1000 remaining.
	 */
	public String getPubSeqNoFromMem(String brNo, String seqNam,
			String seqCnd, int seqCnt, int maxLen, boolean circled)
			throws HiException {
		int remainNum = 0;
		int nextSeqNo = 1;
		// '\0', which the parts do not hold, keeps e.g. "A"+"BC" and "AB"+"C" apart.
		String key = brNo + '\0' + seqNam + '\0' + seqCnd;
		HiPubSqnContent pubSqnContent = null;
		try {
			pubSqnContent = sqnInfo.get(key);
			if (pubSqnContent != null) {
				if (pubSqnContent.getLock() == null) {
					throw new HiException("222221", "获取记录锁出错");
				}
				pubSqnContent.getLock().lock();
				nextSeqNo = pubSqnContent.getNextSeqNo();
				remainNum = pubSqnContent.getRemainNum();
			} else {
				// globalLock covers only the lookup and create, and is released before the per-key
				// lock is taken, so waiting on one key does not hold up other keys.
				globalLock.lock();
				pubSqnContent = sqnInfo.get(key);
				if (pubSqnContent == null) {//避免在等锁的过程中，其它取号线程已经创建，造成重复创建
					pubSqnContent = new HiPubSqnContent();
					pubSqnContent.createLock();
					pubSqnContent.setNextSeqNo(1);
					pubSqnContent.setRemainNum(0);
					sqnInfo.put(key, pubSqnContent);
				}
				globalLock.unlock();
				pubSqnContent.getLock().lock();
				nextSeqNo = pubSqnContent.getNextSeqNo();
				remainNum = pubSqnContent.getRemainNum();
			}

			// A request is never split across blocks: with 3 remaining and seqCnt 5, a new block
			// is reserved and the 3 left over are never handed out.
			if (seqCnt > remainNum) {
				nextSeqNo = getPubSeqNoFromDB(brNo, seqNam, seqCnd,
						this._getNumPer + seqCnt, maxLen, circled);
				remainNum = this._getNumPer + seqCnt;
			}

			nextSeqNo += seqCnt;
			remainNum -= seqCnt;
			pubSqnContent.setNextSeqNo(nextSeqNo);
			pubSqnContent.setRemainNum(remainNum);
			sqnInfo.put(key, pubSqnContent);
			_log.info("get seq from DB:" + nextSeqNo);
			_log.info("remain:" + remainNum);
			return StringUtils.leftPad(
					String.valueOf(nextSeqNo - seqCnt), maxLen, '0');
		} catch (HiException e) {
			e.printStackTrace();
			throw e;
		} finally {
			pubSqnContent.getLock().unlock();
		}
	}

	//获取数据库中，并更新数据库中sel_val的值
	private int getPubSeqNoFromDB(String brNo, String seqNam, String seqCnd,
			int seqCnt, int maxLen, boolean circled) throws HiException {
		// Only block sizes from 1 to 999999998 reach the database; any other value ends in the
		// 241005 error below.
		if ((seqCnt > 0) && (seqCnt < 999999999)) {
			HiDataBaseUtil dbUtil = new HiDataBaseUtil();
			try {
				String sqlCmd = "select sel_val from pubtseq where br_no = '%s' and seq_nm = '%s' and ('%s' IS NULL or seq_cnd = '%s')";
				sqlCmd = HiStringUtils.format(sqlCmd, quoteLiteral(brNo),
						quoteLiteral(seqNam), quoteLiteral(seqCnd),
						quoteLiteral(seqCnd));
				int seqNo = 0;
				String sqlCmd1 = "update pubtseq set sel_val = sel_val where br_no = '%s' and seq_nm = '%s' and ('%s' IS NULL or seq_cnd = '%s')";
				sqlCmd1 = HiStringUtils.format(sqlCmd1, quoteLiteral(brNo),
						quoteLiteral(seqNam), quoteLiteral(seqCnd),
						quoteLiteral(seqCnd));
				// The no-op update runs before the select so the row is write-locked in this
				// transaction before sel_val is read, keeping concurrent reservations from reading
				// the same value.
				dbUtil.execUpdate(sqlCmd1);
				HiResultSet rs = dbUtil.execQuerySQL(sqlCmd);
				// No row yet: numbering starts at 1 and the new row stores seqCnt + 1, so a block
				// of 1001 returns 1 and stores 1002.
				if (rs.size() == 0) {
					seqNo = 1;
					sqlCmd = "INSERT INTO PUBTSEQ VALUES('%s', '%s', '%s', %s)";
					sqlCmd = HiStringUtils.format(sqlCmd, quoteLiteral(brNo),
							quoteLiteral(seqNam), quoteLiteral(seqCnd),
							String.valueOf(seqCnt + 1));
					dbUtil.execUpdate(sqlCmd);
				} else {
					if (rs.size() > 1) {
						throw new HiException("220026", "SeqCnd条件没有输入");
					}

					seqNo = rs.getInt(0, 0);
					int nextSeqNo = seqNo + seqCnt;
					// Overflow is judged by digit count: with maxLen 4, sel_val 9500 and a block
					// of 1001, next is 10501, five digits, so it fails unless circled, which
					// restarts at 1 and stores 1002.
					if (String.valueOf(nextSeqNo).length() > maxLen) {
						if (!circled) {
							dbUtil.rollback();
							throw new HiException("220062", "PUBTSEQ",
									seqNam, seqCnd, String.valueOf(nextSeqNo));
						}
						seqNo = 1;
						nextSeqNo = seqCnt + seqNo;
					}

					sqlCmd = "update pubtseq set sel_val = '%s' where br_no = '%s' and seq_nm = '%s' and ('%s' IS NULL or seq_cnd = '%s')";
					String value = StringUtils.leftPad(
							String.valueOf(nextSeqNo), maxLen, "0");
					sqlCmd = HiStringUtils.format(sqlCmd, value,
							quoteLiteral(brNo), quoteLiteral(seqNam),
							quoteLiteral(seqCnd), quoteLiteral(seqCnd));
					dbUtil.execUpdate(sqlCmd);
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
		throw new HiException("241005", String.valueOf(seqCnt), "0-999999999");
	}

	/**
	 * Same block scheme as getPubSeqNoFromMem, but the cache key uses acDate instead of a
	 * condition, so each accounting date gets its own in-memory entry; cycCnd only reaches the
	 * database step.
	 */
	public String nGetPubSeqNoFromMem(String brNo, String seqNam,
			String cycCnd, String acDate, int seqCnt, int maxLen, boolean circled)
			throws HiException {
		int nRemainNum = 0;
		int nNextSeqNo = 1;
		String key = brNo + '\0' + seqNam + '\0' + acDate;
		HiPubSqnContent pubSqnContent = null;
		
		try {
			pubSqnContent = sqnInfo.get(key);
			if (pubSqnContent != null) {
				if (pubSqnContent.getLock() == null) {
					throw new HiException("222221", "获取记录锁出错");
				}
				pubSqnContent.getLock().lock();
				nNextSeqNo = pubSqnContent.getNextSeqNo();
				nRemainNum = pubSqnContent.getRemainNum();
			} else {
				globalLock.lock();
				pubSqnContent = sqnInfo.get(key);
				if (pubSqnContent == null) {
					pubSqnContent = new HiPubSqnContent();
					pubSqnContent.createLock();
					pubSqnContent.setNextSeqNo(nNextSeqNo);
					pubSqnContent.setRemainNum(nRemainNum);
					sqnInfo.put(key, pubSqnContent);
				}
				globalLock.unlock();
				pubSqnContent.getLock().lock();
				nNextSeqNo = pubSqnContent.getNextSeqNo();
				nRemainNum = pubSqnContent.getRemainNum();
			}
			if (seqCnt > nRemainNum) {
				nNextSeqNo = nGetPubSeqNoFromDB(brNo, seqNam, cycCnd, acDate,
						this._getNumPer + seqCnt, maxLen, circled);
				// the old block is discarded, only the newly fetched block remains
				nRemainNum = this._getNumPer + seqCnt;
			}
			nNextSeqNo += seqCnt;
			nRemainNum -= seqCnt;
			pubSqnContent.setNextSeqNo(nNextSeqNo);
			pubSqnContent.setRemainNum(nRemainNum);
			sqnInfo.put(key, pubSqnContent);
			_log.info("get seq from DB:" + nNextSeqNo);
			_log.info("remain:" + nRemainNum);
			return StringUtils.leftPad(
					String.valueOf(nNextSeqNo - seqCnt), maxLen, '0');
		} catch (HiException e) {
			e.printStackTrace();
			throw e;
		} finally {
			pubSqnContent.getLock().unlock();
		}
	}
	
	
	/**
	 * Reserves seqCnt numbers from the pubtseq row for brNo and seqNam and returns the first,
	 * restarting at 1 when acDate falls in a later period than the stored seq_cnd and failing with
	 * 220061 for an earlier one.
	 */
	private int nGetPubSeqNoFromDB(String brNo, String seqNam, String cycCnd,
			String acDate, int seqCnt, int maxLen, boolean circled) throws HiException {
		if ((seqCnt > 0) && (seqCnt < 999999999)) {
			HiDataBaseUtil dbUtil = new HiDataBaseUtil();
			String seqCond = null;
			try {
				String sqlCmd = "select sel_val, seq_cnd from pubtseq where br_no = '%s' and seq_nm = '%s'";
				sqlCmd = HiStringUtils.format(sqlCmd, quoteLiteral(brNo),
						quoteLiteral(seqNam));
				int seqNo = 0;
				int ret = 0;
				String sqlCmd1 = "update pubtseq set sel_val = sel_val where br_no = '%s' and seq_nm = '%s'";
				sqlCmd1 = HiStringUtils.format(sqlCmd1, quoteLiteral(brNo),
						quoteLiteral(seqNam));
				dbUtil.execUpdate(sqlCmd1);
				HiResultSet rs = dbUtil.execQuerySQL(sqlCmd);
				if (rs.size() == 0) {
					seqNo = 1;
					sqlCmd = "INSERT INTO PUBTSEQ VALUES('%s', '%s', '%s', %s)";
					sqlCmd = HiStringUtils.format(sqlCmd, quoteLiteral(brNo),
							quoteLiteral(seqNam), quoteLiteral(acDate),
							String.valueOf(seqCnt + 1));
					dbUtil.execUpdate(sqlCmd);
				} else {
					seqNo = rs.getInt(0, 0);
					seqCond = rs.getValue(0, 1);
					// cycCnd sets how many leading characters are compared: Y 4, M 6, anything
					// else 8. The comparison is lexicographic, so both values need the same
					// fixed-width digit layout.
					if(StringUtils.equalsIgnoreCase(cycCnd, "Y")) {
						ret = StringUtils.substring(acDate, 0, 4).
								compareTo(StringUtils.substring(seqCond, 0, 4));
					} else if(StringUtils.equalsIgnoreCase(cycCnd, "M")){
						ret = StringUtils.substring(acDate, 0, 6).
								compareTo(StringUtils.substring(seqCond, 0, 6));
					} else {
						ret = StringUtils.substring(acDate, 0, 8).
								compareTo(StringUtils.substring(seqCond, 0, 8));
					}
					if(ret > 0) {
						seqNo = 1;
					} else if (ret < 0) {
						dbUtil.rollback();
						throw new HiException("220061", acDate, seqCond);
					}
				}
				// This check and the update below also run after an insert, so a new row's sel_val
				// is rewritten in padded form.
				int nextSeqNo = seqNo + seqCnt;
				if (String.valueOf(nextSeqNo).length() > maxLen) {
					if (!circled) {
						dbUtil.rollback();
						throw new HiException("220062", "PUBTSEQ",
								seqNam, seqCond, String.valueOf(nextSeqNo));
					}
					seqNo = 1;
					nextSeqNo = seqCnt + seqNo;
				}
				// seq_cnd is overwritten with acDate, so later calls compare against this period.
				sqlCmd = "update pubtseq set sel_val = '%s', seq_cnd = '%s' where br_no = '%s' and seq_nm = '%s'";
				String value = StringUtils.leftPad(String.valueOf(nextSeqNo),
						maxLen, "0");
				sqlCmd = HiStringUtils.format(sqlCmd, value,
						quoteLiteral(acDate), quoteLiteral(brNo),
						quoteLiteral(seqNam));
				dbUtil.execUpdate(sqlCmd);
				return seqNo;
			} catch (HiException e) {
				dbUtil.rollback();
				throw e;
			} finally {
				dbUtil.commit();
				dbUtil.close();
			}
		}
		throw new HiException("241005", String.valueOf(seqCnt), "0-999999999");
	}

	/**
	 * Doubles each single quote so the value stays inside its SQL string literal; commons-lang
	 * replace returns null for null.
	 */
	private static String quoteLiteral(String value) {
		return StringUtils.replace(value, "'", "''");
	}

	public void setLogger(Logger log) {
		this._log = log;
	}

	public void setGetNumPer(int num) {
		this._getNumPer = num;
	}

	public void init() throws HiException {
		sqnInfo = new ConcurrentHashMap<String, HiPubSqnContent>();
		globalLock = new ReentrantLock();
	}
}
