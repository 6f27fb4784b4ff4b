/*
 * Fills in account-level group record entries from cost records, then copies group values from
 * business group records onto account group records whose value is blank. The single static method
 * runs these two phases in order, and each phase writes through raw SQL batches on the cal route
 * key. The first phase finds the cost accounts involved. It reads their cost records from the
 * current period onward, plus their initial bills. It then joins those rows to the group record
 * entries by cost record entry id. Any throwable is logged and rethrown.
 */
package kd.fi.cal.business.calculate.billgroup;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

public class AccGroupUpdateHelper {
	private static Log log = LogFactory.getLog(AccGroupUpdateHelper.class);
	/**
	 * Only accounts with at least one non-before-period entry that has no book date drive the
	 * first phase; if there are none, the method returns before the group value phase as well.
	 */
	private static final String QUERY_NOTBEFOREPERIOD_COSTACCOUNT_SQL = "select distinct fcostaccountid from t_cal_atgrouprecord_entry where fisbeforeperiod = '0' and fbookdate is null";
	/**
	 * Placeholder order puts the entry id last, and the parameter arrays built from the join must
	 * follow that order.
	 */
	private static final String GROUP_ENTRY_UPDATESQL = "update t_cal_atgrouprecord_entry set fbizbillid = ?,fcalbillid=?,fbillno=?,fbookdate=?,fownerid=?,fbaseqty=?,fislastentry=? where fentryid = ?";
	private static final String DESTBOOKDATE_UPDATESQL = "update t_cal_accountgrouprecord set fdestbookdate = ? where fid = ?";
	private static final String GROUP_VALUE_UPDATESQL = "update t_cal_accountgrouprecord set fgroupvalue = ? where fid = ?";
	/**
	 * Serves both as the row count per executeBatch call and as the size at which business ids are
	 * split into a new in-filter.
	 */
	private static final int BATCH_SIZE = 100000;

	public static void updateCostAccountGroupRecord() {
		try (AlgoContext context = Algo.newContext()) {
			Set<Long> costAccountIds = new HashSet(16);
			DataSet groupRecordPeriodDS = DB.queryDataSet(AccGroupUpdateHelper.class.getName(), CommonUtils.getCalDBRouteKey(), QUERY_NOTBEFOREPERIOD_COSTACCOUNT_SQL);
			// The error is kept so that a failure while closing the dataset is attached as
			// suppressed instead of replacing the original exception.
			Throwable periodError = null;

			try {
				Iterator periodIterator = groupRecordPeriodDS.iterator();

				while (periodIterator.hasNext()) {
					Row row = (Row) periodIterator.next();
					costAccountIds.add(row.getLong("fcostaccountid"));
				}
			} catch (Throwable e) {
				periodError = e;
				throw e;
			} finally {
				if (groupRecordPeriodDS != null) {
					if (periodError != null) {
						try {
							groupRecordPeriodDS.close();
						} catch (Throwable closeError) {
							periodError.addSuppressed(closeError);
						}
					} else {
						groupRecordPeriodDS.close();
					}
				}

			}

			// This early return also skips the group value phase below.
			if (costAccountIds.isEmpty()) {
				return;
			}

			List<Input> costRecordList = new ArrayList(16);
			Map<Long, DynamicObject> currentPeriods = PeriodHelper.getSysPeriods(costAccountIds);
			Iterator periodEntryIterator = currentPeriods.entrySet().iterator();

			while (periodEntryIterator.hasNext()) {
				Entry<Long, DynamicObject> entry = (Entry) periodEntryIterator.next();
				QFilter filter = new QFilter("costaccount", "=", entry.getKey());
				// A null current period leaves the first filter without a date bound, so every
				// cost record of that account is read.
				if (entry.getValue() != null) {
					filter.and("bookdate", ">=", (entry.getValue()).getDate("begindate"));
				}

				// Each account gets two inputs: records booked on or after the current period's
				// begin date, and initial bills of any date. An initial bill booked inside the
				// period matches both, giving two identical joined rows for its entry; both rows
				// write the same values.
				Input input = new OrmInput(AccGroupUpdateHelper.class.getName(), "cal_costrecord", "bizbillid,calbillid,billno,bookdate,entry.id as costrecordentryid,entry.owner as owner,entry.baseqty as baseqty,entry.islastentry as islastentry", filter.toArray());
				costRecordList.add(input);
				QFilter filter2 = new QFilter("costaccount", "=", entry.getKey());
				filter2.and("isinitbill", "=", true);
				Input input2 = new OrmInput(AccGroupUpdateHelper.class.getName(), "cal_costrecord", "bizbillid,calbillid,billno,bookdate,entry.id as costrecordentryid,entry.owner as owner,entry.baseqty as baseqty,entry.islastentry as islastentry", filter2.toArray());
				costRecordList.add(input2);
			}

			DataSet costRecordDS = Algo.create(AccGroupUpdateHelper.class.getName()).createDataSet(costRecordList.toArray(new Input[costRecordList.size()]));
			QFilter gFilter = new QFilter("entryentity.isbeforeperiod", "=", "0");
			DataSet groupBillRecordDS = QueryServiceHelper.queryDataSet(AccGroupUpdateHelper.class.getName(), "cal_account_grouprecord", "entryentity.id as entryid,entryentity.costrecordentryid as costrecordentryid", gFilter.toArray(), null);
			// The inner join leaves entries without a matching cost record unchanged; entryid
			// comes from the group side and every other column from the cost record side.
			DataSet dataSet = groupBillRecordDS.join(costRecordDS, JoinType.INNER).on("costrecordentryid", "costrecordentryid").select(new String[]{"entryid"}, new String[]{"bizbillid", "calbillid", "billno", "bookdate", "owner", "baseqty", "islastentry"}).finish();
			List<Object[]> updateParamsList = new ArrayList(100000);
			Iterator joinedIterator = dataSet.iterator();

			// The loop body runs once, because both exits below return.
			while (true) {
				while (joinedIterator.hasNext()) {
					Row row = (Row) joinedIterator.next();
					Long entryid = row.getLong("entryid");
					Long bizbillid = row.getLong("bizbillid");
					Long calbillid = row.getLong("calbillid");
					String billno = row.getString("billno");
					Date bookdate = row.getDate("bookdate");
					Long owner = row.getLong("owner");
					BigDecimal baseqty = row.getBigDecimal("baseqty");
					boolean islastentry = row.getBoolean("islastentry");
					updateParamsList.add(new Object[]{bizbillid, calbillid, billno, bookdate, owner, baseqty, islastentry, entryid});
				}

				// For example, 250000 rows become batches of 100000, 100000 and 50000.
				Lists.partition(updateParamsList, BATCH_SIZE).forEach((list) -> {
					DB.executeBatch(CommonUtils.getCalDBRouteKey(), GROUP_ENTRY_UPDATESQL, list);
				});
				// A single space marks an account group record whose value has not been filled
				// yet.
				QFilter atFilter = new QFilter("groupvalue", "=", " ");
				// Several account group records can point at one business group record, so each
				// business id maps to a set of account ids.
				Map<Long, Set<Long>> biz2AtMap = new HashMap(16);
				Set<Long> bizIds = new HashSet(16);
				List<Input> inputs = new ArrayList(16);
				DataSet ds = QueryServiceHelper.queryDataSet(AccGroupUpdateHelper.class.getName(), "cal_account_grouprecord", "id,bizgrouprecordid", atFilter.toArray(), null);
				Throwable groupRecordError = null;

				try {
					Iterator groupRecordIterator = ds.iterator();

					while (groupRecordIterator.hasNext()) {
						Row row = (Row) groupRecordIterator.next();
						Long id = row.getLong("id");
						Long bizgrouprecordid = row.getLong("bizgrouprecordid");
						Set<Long> ids = biz2AtMap.computeIfAbsent(bizgrouprecordid, (k) -> new HashSet(4));
						ids.add(id);
						bizIds.add(bizgrouprecordid);
						// For example, 250000 distinct business ids yield two full inputs here,
						// and the remaining 50000 are added after the loop.
						if (bizIds.size() >= BATCH_SIZE) {
							QFilter bizFilter = new QFilter("id", "in", bizIds);
							Input input = new OrmInput(AccGroupUpdateHelper.class.getName(), "cal_groupbillrecord", "id,groupvalue", bizFilter.toArray());
							inputs.add(input);
							bizIds = new HashSet(100000);
						}
					}
				} catch (Throwable e) {
					groupRecordError = e;
					throw e;
				} finally {
					if (ds != null) {
						if (groupRecordError != null) {
							try {
								ds.close();
							} catch (Throwable closeError) {
								groupRecordError.addSuppressed(closeError);
							}
						} else {
							ds.close();
						}
					}

				}

				if (!bizIds.isEmpty()) {
					QFilter bizFilter = new QFilter("id", "in", bizIds);
					Input input = new OrmInput(AccGroupUpdateHelper.class.getName(), "cal_groupbillrecord", "id,groupvalue", bizFilter.toArray());
					inputs.add(input);
				}

				// An empty input list means no record had a blank group value, so there is nothing
				// to write.
				if (inputs.isEmpty()) {
					return;
				}

				List<Object[]> params = new ArrayList(100000);
				DataSet ds1 = Algo.create(AccGroupUpdateHelper.class.getName()).createDataSet(inputs.toArray(new Input[0]));
				Throwable bizRecordError = null;

				try {
					Iterator bizRecordIterator = ds1.iterator();

					while (bizRecordIterator.hasNext()) {
						Row row = (Row) bizRecordIterator.next();
						Long bizId = row.getLong("id");
						String groupvalue = row.getString("groupvalue");
						Set<Long> atIds = biz2AtMap.get(bizId);
						// Every account record that shares this business record receives the same
						// group value, one update row each.
						if (atIds != null && !atIds.isEmpty()) {
							Iterator atIdIterator = atIds.iterator();

							while (atIdIterator.hasNext()) {
								Long atId = (Long) atIdIterator.next();
								params.add(new Object[]{groupvalue, atId});
							}
						}
					}
				} catch (Throwable e) {
					bizRecordError = e;
					throw e;
				} finally {
					if (ds1 != null) {
						if (bizRecordError != null) {
							try {
								ds1.close();
							} catch (Throwable closeError) {
								bizRecordError.addSuppressed(closeError);
							}
						} else {
							ds1.close();
						}
					}

				}

				Lists.partition(params, BATCH_SIZE).forEach((list) -> {
					DB.executeBatch(CommonUtils.getCalDBRouteKey(), GROUP_VALUE_UPDATESQL, list);
				});
				return;
			}
		} catch (Throwable e) {
			// The exception is logged here and then rethrown, so callers still see the failure.
			log.error("升级账簿级成组关系出现异常", e);
			throw e;
		}
	}
}
