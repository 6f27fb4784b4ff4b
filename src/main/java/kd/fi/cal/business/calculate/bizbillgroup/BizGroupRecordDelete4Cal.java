/*
 * Removes business-group record links for a set of business bill ids and refreshes the groups that
 * remain. Ids are merged across forms and split into chunks of 1000. For each chunk, the
 * im_bgrecord headers with a matching entry row are loaded and the qualifying entry rows are
 * dropped. Each header is then either deleted, or has its completion flag and update time
 * recomputed from what is left. Each chunk's deletes and saves commit in their own new
 * transaction.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BizGroupRecordDelete4Cal {
	private static Log log = LogFactory.getLog(BizGroupRecordDelete4Cal.class);

	/**
	 * Only these properties are loaded, so the fields read below must appear in this list.
	 */
	private static final String SELECT_FIELDS = "id,groupvalue,iscompleted,updatetime,entryentity.id,entryentity.type,entryentity.formid,entryentity.bizbillid,entryentity.bizentryid,entryentity.baseqty,entryentity.islastentry,entryentity.isdel,entryentity.ischargeoffed";

	/**
	 * Returns the bizbillid of every entry row scanned in the loaded records. This includes rows
	 * that are removed and rows whose bill ids were not in the input.
	 */
	public static Set<Long> deleteRecord(Map<String, Set<Long>> formId2BizbillidMap, boolean recreate) {
		Set<Long> bizBillIds = BizGroupRecordDelete4Cal.getAllBizBillIds(formId2BizbillidMap);
		Set<Long> allBizBillIds = new HashSet<>(16);
		// A chunk commits before the next one loads. If a later chunk fails, the chunks already
		// processed stay committed.
		Lists.partition(new ArrayList<>(bizBillIds), 1000).forEach((list) -> {
			Set<Long> curPartBizBillids = new HashSet<>(1000);
			curPartBizBillids.addAll(list);
			Set<Long> deleteRecordIds = new HashSet<>(16);
			List<Object[]> deleteRecordEntryIds = new ArrayList<>(16);
			Date maxUpdateTime = null;
			Set<DynamicObject> updateRecords = new HashSet<>(16);
			QFilter filter = new QFilter("entryentity.bizbillid", "in", list);
			DynamicObject[] records = BusinessDataServiceHelper.load("im_bgrecord", SELECT_FIELDS, filter.toArray());

			for (DynamicObject record : records) {
				DynamicObjectCollection entry = record.getDynamicObjectCollection("entryentity");
				Iterator<DynamicObject> iterator = entry.iterator();

				while (iterator.hasNext()) {
					DynamicObject entryRow = iterator.next();
					Long bizbillid = entryRow.getLong("bizbillid");
					boolean isDel = entryRow.getBoolean("isdel");
					allBizBillIds.add(bizbillid);
					// This reads as recreate || (isDel && in this chunk). With recreate, every row
					// of every loaded record is removed, so each of those records ends up with no
					// source or target rows and is deleted below.
					if (recreate || isDel && curPartBizBillids.contains(bizbillid)) {
						deleteRecordEntryIds.add(new Object[]{entryRow.getLong("id")});
						// The row is removed only in memory, so the second loop sees just the
						// surviving rows. Its database row is deleted later through
						// deleteEntrySave2DB.
						iterator.remove();
					}
				}

				boolean hasSrc = false;
				boolean hasDest = false;
				boolean destHasPos = false;
				boolean destHasNeg = false;
				BigDecimal srcQty = BigDecimal.ZERO;
				BigDecimal destQty = BigDecimal.ZERO;
				boolean islastentry = false;
				boolean hasChargeOff = false;

				for (DynamicObject entryRow : entry) {
					boolean isDel = entryRow.getBoolean("isdel");
					String formid = entryRow.getString("formid.id");
					if (!isDel) {
						boolean ischargeoffed = entryRow.getBoolean("ischargeoffed");
						String type = entryRow.getString("type");
						islastentry = islastentry || entryRow.getBoolean("islastentry");
						BigDecimal baseqty = entryRow.getBigDecimal("baseqty");
						// Type "1" is a target row and any other type is a source row. Only type
						// "0" adds to srcQty.
						if ("1".equals(type)) {
							if (baseqty.signum() > 0) {
								destHasPos = true;
							} else if (baseqty.signum() < 0) {
								destHasNeg = true;
							}

							hasDest = true;
						} else {
							hasSrc = true;
						}

						// charged-off target entries are only counted for transfer-in bills
						if (!"1".equals(type) || !ischargeoffed || "im_transinbill".equals(formid)) {
							if ("1".equals(type) && ischargeoffed) {
								hasChargeOff = true;
							}

							if ("0".equals(type)) {
								srcQty = srcQty.add(baseqty);
							} else if ("1".equals(type)) {
								destQty = destQty.add(baseqty);
							}
						}
					}
				}

				if (hasSrc && hasDest) {
					// Example: srcQty 10 and destQty -6 give |6| < |10|, so the result is false
					// unless some row is the last entry. destQty 10 gives true. Mixed target
					// signs, or any counted charge-off, force false.
					boolean iscompleted = islastentry || destQty.abs().compareTo(srcQty.abs()) >= 0;
					if (destHasNeg && destHasPos) {
						iscompleted = false;
					}

					if (hasChargeOff) {
						iscompleted = false;
					}

					record.set("iscompleted", iscompleted);
					record.set("updatetime", TimeServiceHelper.now());
					updateRecords.add(record);
				} else {
					// A record without both a source and a target row is deleted. maxUpdateTime
					// tracks the newest updatetime among the deleted records.
					deleteRecordIds.add(record.getLong("id"));
					Date updateTime = record.getDate("updatetime");
					if (updateTime != null && (maxUpdateTime == null || maxUpdateTime.before(updateTime))) {
						maxUpdateTime = updateTime;
					}
				}
			}

			try {
				// The header deletes, entry deletes and updates share one new transaction. On
				// error it is marked for rollback and the error is rethrown, and any error from
				// close is attached as suppressed.
				TXHandle tx = TX.requiresNew();
				Throwable primaryError = null;

				try {
					BizGroupRecordDelete4Cal.deleteSave2DB(deleteRecordIds, maxUpdateTime);
					BizGroupRecordDelete4Cal.deleteEntrySave2DB(deleteRecordEntryIds);
					BizGroupRecordDelete4Cal.updateSave2DB(updateRecords);
				} catch (Throwable error) {
					tx.markRollback();
					primaryError = error;
					throw error;
				} finally {
					if (tx != null) {
						if (primaryError != null) {
							try {
								tx.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							tx.close();
						}
					}

				}
			} catch (Exception e) {
				BizGroupRecordDelete4Cal.log.error("删除业务成组关系失败", e);
				throw e;
			}
		});
		return allBizBillIds;
	}

	/**
	 * Each Object[] holds one entry id bound to the placeholder. Rows are deleted with plain SQL
	 * on the scm route, 1000 per batch.
	 */
	private static void deleteEntrySave2DB(List<Object[]> deleteRecordEntryIds) {
		Lists.partition(deleteRecordEntryIds, 1000).forEach((list) -> {
			DB.executeBatch(new DBRoute("scm"), "delete from t_im_bgrecorde where fentryid = ? ", list);
		});
	}

	private static void updateSave2DB(Set<DynamicObject> updateRecords) {
		if (updateRecords != null && !updateRecords.isEmpty()) {
			Lists.partition(new ArrayList<>(updateRecords), 1000).forEach((list) ->
					SaveServiceHelper.save(list.toArray(new DynamicObject[0])));
		}
	}

	private static void deleteSave2DB(Set<Long> deleteRecordIds, Date maxUpdateTime) {
		// Nothing is deleted when every chosen record had a null updatetime. The updatetime <=
		// maxUpdateTime filter skips any chosen record whose stored time is later than that
		// maximum.
		if (deleteRecordIds != null && !deleteRecordIds.isEmpty() && maxUpdateTime != null) {
			Lists.partition(new ArrayList<>(deleteRecordIds), 1000).forEach((list) -> {
				QFilter idFilter = new QFilter("id", "in", list);
				idFilter.and("updatetime", "<=", maxUpdateTime);
				DeleteServiceHelper.delete("im_bgrecord", idFilter.toArray());
			});
		}
	}

	/**
	 * Form keys are ignored, and ids shared by several forms collapse into one entry.
	 */
	private static Set<Long> getAllBizBillIds(Map<String, Set<Long>> formId2BizbillidMap) {
		Set<Long> bizBillIds = new HashSet<>(16);

		for (Set<Long> value : formId2BizbillidMap.values()) {
			bizBillIds.addAll(value);
		}

		return bizBillIds;
	}
}
