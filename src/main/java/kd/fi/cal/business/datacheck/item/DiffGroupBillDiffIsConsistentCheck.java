/*
 * Checks, per cost account, the adjustment amounts on difference bills generated with createtype W
 * against the account group records that their cost record entries belong to. For each cost
 * account in scope, it finds the entry ids of status-C bills in the date range and loads the
 * matching group rows in batches. It keeps only groups spanning a single period and joins the
 * bills' adjustment rows to those groups. Each group is then handed to DiffGroupBillDiffFunction,
 * which receives the shared result list. Group rows come from the business group model or from
 * cal_account_grouprecord, depending on AcctGroupModelHelper.isBizGroupModel.
 */
package kd.fi.cal.business.datacheck.item;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.funtion.DiffGroupBillDiffFunction;
import kd.fi.cal.business.datacheck.helper.DiffAllocationCheckHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 差异单与差异合并单，的差异表是否一致
 */
public class DiffGroupBillDiffIsConsistentCheck implements IDataCheck {
  private static Log logger = LogFactory.getLog(DiffGroupBillDiffIsConsistentCheck.class);

  /**
   * 450000 ids per batch; e.g. 1,000,000 entry ids run as batches of 450000, 450000 and 100000.
   */
  private static final Integer batchSize = 45_0000;

  @Override
  public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
    // When no cost account is given, all valid cost accounts from DiffAllocationCheckHelper are
    // checked, and the param is updated with them.
    if (param.getCostAccount() == null || param.getCostAccount().isEmpty()) {
      param.setCostAccount(DiffAllocationCheckHelper.getAllValidCostAccount());
    }
    List<ExceptionObj> result = new ArrayList<>();
    for (Long costAccount : param.getCostAccount()) {
      // 成本账簿是否是本组织的
      long calOrg = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg", new QFilter[] {new QFilter("id", "=", costAccount)}).getLong("calorg");
      // When a calorg list is given, accounts whose own org is not in it are skipped; a null or
      // empty list checks every account.
      if (param.getCalorg() != null && param.getCalorg().size() > 0 && !param.getCalorg().contains(calOrg)) { // 跳过非本组织的成本账簿
        continue;
      }
      QFilter filter = getCommonFilter(param, costAccount);
      filter.and("createtype", "=", "W");
      filter.and("billstatus", "=", "C");
      DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_stdcostdiffbill", "entryentity.invbillentryid invbillentryid", new QFilter[] {filter});
      // invbillentryid holds a cost record entry id; it is matched against costrecordentryid in
      // the group lookup.
      List<Long> invEntryIds = dynamicObjects.stream().map(r -> r.getLong("invbillentryid")).collect(Collectors.toList());
      if (invEntryIds.isEmpty()) {
        continue;
      }
      List<List<Long>> partition = Lists.partition(invEntryIds, batchSize);
      for (List<Long> idList : partition) {
        DataSet accountGrpDs = getGroupDataSet(idList, costAccount);
        // null means no material or no group record was found for this batch.
        if (accountGrpDs == null) {
          continue;
        }
        // 只保留仅涉及一个期间的分组

        DataSet periodDs = accountGrpDs.copy().groupBy(new String[] {"groupid", "period"}).finish().groupBy(new String[] {"groupid"}).count("periodcount").finish()
          .filter("periodcount = 1");
        // periodDs counts distinct periods per group and keeps groups with exactly one; e.g. a
        // group G with rows in P1, P1 and P2 first becomes (G,P1),(G,P2), counts 2 and is dropped.
        // The inner join keeps only rows of the surviving groups, with the original columns.
        accountGrpDs = accountGrpDs.join(periodDs).on("groupid", "groupid").select(accountGrpDs.getRowMeta().getFieldNames()).finish();
        if (accountGrpDs.isEmpty()) {
          continue;
        }

        // 获取目标调整单的金额
        List<Long> recordIds = new ArrayList<>(16);
        // A copy is iterated so accountGrpDs remains usable in the join below.
        for (Row row : accountGrpDs.copy()) {
          recordIds.add(row.getLong("invbillentryid"));
        }
        QFilter stdFilter = new QFilter("entryentity.invbillentryid", "in", recordIds);
        stdFilter.and("createtype", "=", "W");
        stdFilter.and("billstatus", "=", "C");
        String stdSelFields = "calorg.number calorg,costaccount.number costaccount,period.number periodnumber,billno,entryentity.material.number material,entryentity.invbillentryid invbillentryid,entryentity.adjustamt adjustamt";

        // 查询调整单金额
        DataSet stdBillDataset = QueryServiceHelper.queryDataSet("DiffGroupBillDiffIsConsistentCheck_getTargetStdBill_2", "cal_stdcostdiffbill", stdSelFields, new QFilter[] {stdFilter}, null);
        // Each bill row takes the group id, completion flag, type, weight and base quantity of its
        // group row; bill rows without a kept group drop out.
        stdBillDataset = stdBillDataset.join(accountGrpDs).on("invbillentryid", "invbillentryid")
          .select(stdBillDataset.getRowMeta().getFieldNames(), new String[] {"groupid", "iscompleted", "type", "weight", "baseqty"}).finish();
        // result is passed into the reduce function, so exceptions are added there rather than
        // read from the returned rows; the count of reduced rows is only logged.
        stdBillDataset = stdBillDataset.groupBy(new String[] {"groupid"})
          .reduceGroup(new DiffGroupBillDiffFunction(stdBillDataset.getRowMeta(), result));
        int totalCount = stdBillDataset.count("groupid", false);
        logger.info("DiffGroupBillDiffIsConsistentCheck_collectExceptionObj_count==>{}", totalCount);
      }
    }

    return result;
  }

  @Override public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> param) {
    return null;
  }

  private QFilter getCommonFilter(DataCheckParam param, Long costAccount) {
    QFilter filter = DiffAllocationCheckHelper.getCommonFilter("cal_stdcostdiffbill", param, costAccount);
    // An explicit date range needs both ends. Otherwise the current period's begin and end dates
    // bound bookdate, and with no current period no date bound is added.
    if (param.getStartDate() != null && param.getEndDate() != null) {
      filter.and("bookdate", ">=", param.getStartDate());
      filter.and("bookdate", "<=", param.getEndDate());
    } else {
      DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount);
      if (period != null) {
        filter.and("bookdate", ">=", period.getDate("begindate"));
        filter.and("bookdate", "<=", period.getDate("enddate"));
      }
    }
    return filter;
  }

  private DataSet getGroupDataSet(List<Long> costrecordentryid, Long costaccount) {
    DataSet accountGrpDs;
    // Collects the materials of the given cost record entries and loads all of this cost account's
    // group records for those materials, renaming columns to match the other branch.
    if (AcctGroupModelHelper.isBizGroupModel()) { // 业务组模型
      QFilter filter = new QFilter("entry.id", "in", costrecordentryid);
      DataSet dataSet = QueryServiceHelper.queryDataSet("DiffGroupBillDiffIsConsistentCheck_getGroupDataSet", "cal_costrecord", "entry.material as material", new QFilter[] {filter}, null);
      Set<Object> materials = new HashSet<>(1000);
      for (Row row : dataSet) {
        materials.add(row.getLong("material"));
      }
      if (materials.isEmpty()) {
        return null;
      }
      Map<Long, Set<Object>> paramMap = new HashMap<>(16);
      paramMap.put(costaccount, materials);
      BizGroupRecordBuilder groupHelper = new BizGroupRecordBuilder();
      DataSet ds = groupHelper.getAllGroupRecordDataSetByCostAccount(paramMap);
      accountGrpDs = ds.select("period,groupid,iscompleted,costrecordentryid as invbillentryid,type,weight,occupiedqty as baseqty");
    } else {
      // Finds the ids of group records containing any of the entries, then loads all entries of
      // those groups, so rows for entries outside the batch are included too.
      QFilter grpFilter = new QFilter("entryentity.costrecordentryid", "in", costrecordentryid);
      DynamicObjectCollection grpObjects = QueryServiceHelper.query("cal_account_grouprecord", "id", new QFilter[] {grpFilter});
      Set<Long> groupIds = grpObjects.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
      if (groupIds.isEmpty()) {
        return null;
      }
      QFilter accountGrpFilter = new QFilter("id", "in", groupIds);
      String selectFields = "entryentity.period as period,id as groupid,iscompleted,entryentity.costrecordentryid invbillentryid,entryentity.type type,entryentity.weight weight,entryentity.occupiedqty baseqty";
      accountGrpDs = QueryServiceHelper.queryDataSet("DiffGroupBillDiffIsConsistentCheck_getTargetStdBill_1", "cal_account_grouprecord", selectFields, new QFilter[] {accountGrpFilter}, null);
    }
    return accountGrpDs;
  }
}
