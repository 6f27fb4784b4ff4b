/*
 * Checks audited cost adjustment bills: for each bill entry, the adjustment amount must equal the
 * sum of the sub-entry adjustment amounts. getDataEntityType, addDataCheckFilter and
 * getSelectedFields describe the rows to read. collectExceptionObj takes those flattened rows and
 * builds an entry-level total on each side, then joins the two. It adds organization and cost
 * account numbers for the message and reports every entry whose amounts differ.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * @Description 成本调整单单据调整金额检查
 * 单据分录上的调整金额应该与子单据体上的调整金额之和相等
 */
public class CostAdjustBillDataCheck extends DataEntityDataCheck implements IDataRepair {

    @Override
    public void dealExceptionObj(List<ExceptionObj> exceptionList) {

    }

    @Override
    protected String getDataEntityType() {
        return "cal_costadjust_subentity";
    }

    @Override
    protected void addDataCheckFilter(List<QFilter> fList) {
        super.addDataCheckFilter(fList);
        // 增加单据状态为C的查询条件
        QFilter qFilter = new QFilter("billstatus", "=", Character.valueOf('C'));
        fList.add(qFilter);
    }

    @Override
    protected Set<String> getSelectedFields() {
        // The aliases adjustamt, subadjustamt, entryid, costaccountid and calorgid are the column
        // names that collectExceptionObj groups and joins on.
        String fields = "id,costaccount as costaccountid,calorg as calorgid,billno,entryentity.id as entryid,entryentity.adjustamt as adjustamt, "
                +"entryentity.subentryentity.sub_adjustamt as subadjustamt,billstatus";
        return new HashSet(Arrays.asList(fields.split(",")));
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        List<ExceptionObj>  list = new ArrayList<>();
        ExceptionObj exceObj = null;
        String fields = "id,costaccountid,calorgid,billno,entryid,adjustamt";
        // Each flattened row is one sub-entry, so the entry's adjustamt repeats on each row;
        // grouping on all entry columns, adjustamt included, leaves one row per entry.
        DataSet adjustamtDataSet = dataSet.copy().groupBy(fields.split(",")).finish().select(fields);
        // Sums the sub-entry amounts per entry; for example, sub rows of 60 and 30 give 90, which
        // is compared against an entry amount of 100 and reported.
        DataSet subadjustamtDataSet = dataSet.copy().groupBy(new String[]{"id","costaccountid","calorgid","billno","entryid"})
                .sum("subadjustamt")
                .finish()
                .select("id,costaccountid,calorgid,billno,entryid,subadjustamt");
        // An inner join on all five keys pairs each entry with its sub-entry total.
        dataSet = adjustamtDataSet.join(subadjustamtDataSet).on("id","id")
                .on("billno","billno")
                .on("entryid","entryid")
                .on("costaccountid","costaccountid")
                .on("calorgid","calorgid")
                .select(fields.split(","),new String[]{"subadjustamt"})
                .finish();
        
        // Both lookups are read without a filter, so every cost account and organization is
        // available to the left joins below.
        DataSet costaccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_costaccount", "id,number as costaccountnumber",
                null, null);

        DataSet calorgDaSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org",
                "id,number as calorgnumber", null, null);

        // The fields string grows after each join, so the next select keeps all earlier columns.
        fields = fields+",subadjustamt";
        dataSet = dataSet.leftJoin(costaccountDataSet).on("costaccountid","id")
                .select(fields.split(","), new String[]{"costaccountnumber"})
                .finish();
        fields = fields+",costaccountnumber";
        dataSet = dataSet.leftJoin(calorgDaSet).on("calorgid","id")
                .select(fields.split(","), new String[]{"calorgnumber"})
                .finish();
        for(Row row:dataSet){
            Long id = row.getLong("id");
            String billno = row.getString("billno");
            String calorgnumber = row.getString("calorgnumber");
            String costaccountnumber = row.getString("costaccountnumber");
            BigDecimal adjustamt = BigDecimal.ZERO;
            BigDecimal subadjustamt = BigDecimal.ZERO;
            // A null on either side counts as zero, so a null amount against a zero total is not
            // reported.
            if(row.getBigDecimal("adjustamt")!=null){
                adjustamt = row.getBigDecimal("adjustamt");
            }
            if(row.getBigDecimal("subadjustamt")!=null){
                subadjustamt = row.getBigDecimal("subadjustamt");
            }

            if(adjustamt.compareTo(subadjustamt) != 0){
                // The exception carries the bill id, so a bill with several mismatched entries is
                // reported once per entry.
                exceObj = new ExceptionObj(id, "cal_costadjust_subentity");
                String msg = String.format(ResManager.loadKDString("核算组织：%1$s，成本账簿：%2$s，单据编号：%3$s 的调整金额：%4$s，明细实际成本(之和)：%5$s",
                        "CostAdjustBillDataCheck_5", "fi-cal-business"), calorgnumber,
                        costaccountnumber, billno,adjustamt,subadjustamt);
                exceObj.setDescription(msg);
                list.add(exceObj);
            }
        }
        return list;
    }
}
