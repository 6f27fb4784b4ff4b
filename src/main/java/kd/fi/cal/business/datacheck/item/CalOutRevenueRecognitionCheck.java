/*
 * Reports revenue recognition bills that already have a voucher, reaching them from sales outbound
 * bills through receivable verification records. Both collectExceptionObj entry points call
 * getRevDataSet for each organization and date range, union the non-empty results and turn each
 * row into an ExceptionObj. Each exception is keyed by the recognition bill id and carries a
 * localized message naming the bill number. The list form takes its dates from each parameter. The
 * single form reads each organization's current period from getSysCtrlEntity when the parameter
 * carries no dates.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * @Description 销售出库单收入确认检查
 * 查找期间内已核销的销售出库单，通过应收核销记录找到对应的收入确认单，
 * 若收入确认单已审核、未冲销、已核销且已生成凭证，则记为异常.
 */
public class CalOutRevenueRecognitionCheck extends DataEntityDataCheck {

    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        List<ExceptionObj> result = new ArrayList<>();
        DataSet resultDs = null;
        for (DataCheckParam dataCheckParam : paramList) {
            // Only the first organization of each parameter is passed to getRevDataSet.
            List<Long> orgList = new ArrayList<>(dataCheckParam.getCalorg());

            DataSet revDataSet =  getRevDataSet(orgList.get(0), dataCheckParam.getStartDate(), dataCheckParam.getEndDate());
            if (revDataSet == null || revDataSet.isEmpty()) {
                continue;
            }
            // The first non-empty result seeds the union, so a run with no matches leaves resultDs
            // null and returns an empty list.
            if (resultDs == null) {
                resultDs = revDataSet;
                continue;
            }
            resultDs = resultDs. union (revDataSet);
        }
        if(resultDs != null && !resultDs.isEmpty()){
            // Grouping on id and billno collapses a bill found under several parameters into one
            // row, so each bill is reported once here.
            resultDs = resultDs.groupBy(new String[]{"id", "billno"}).finish();
            Iterator<Row> iterator = resultDs.iterator();
            while (iterator.hasNext())
            {
                Row next = iterator.next();
                ExceptionObj exceptionObj = new ExceptionObj(next.getLong("id"), "ar_revcfmbill");
                exceptionObj.setDescription(String.format(ResManager.loadKDString("应收单据检查异常，单据“%1$s”的收入确认单已经生成凭证。", "CalOutRevenueRecognitionCheck_1", "fi-cal-business", new Object[0]), next.getString("billno")));
                result.add(exceptionObj);
            }
        }
        return result;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        List<ExceptionObj> result = new ArrayList<>();
        // Each row is one system control entry matching the parameter's organizations and cost
        // accounts, and each row drives one getRevDataSet query.
        DynamicObjectCollection dynamicObjects = getSysCtrlEntity(param.getCalorg(), param.getCostAccount());
        DataSet revDataSet = null;

        for (DynamicObject dynamicObject : dynamicObjects) {
            Date startDate = param.getStartDate();
            Date endDate = param.getEndDate();
            // Period dates from the row are used only when the parameter has neither date; if just
            // one date is set, the parameter's pair is kept, null included.
            if(startDate == null && endDate == null){
                startDate = dynamicObject.getDate("startDate");
                endDate = dynamicObject.getDate("endDate");
            }
            DataSet dataSet = getRevDataSet(dynamicObject.getLong("org"), startDate, endDate);
            if (dataSet == null || dataSet.isEmpty()) {
                continue;
            }
            if (revDataSet == null) {
                revDataSet = dataSet;
                continue;
            }
            revDataSet = revDataSet.union(dataSet);
        }
        if (revDataSet != null && !revDataSet.isEmpty()) {
            Iterator<Row> iterator = revDataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                ExceptionObj exceptionObj = new ExceptionObj(next.getLong("id"), "ar_revcfmbill");
                exceptionObj.setDescription(String.format(ResManager.loadKDString("应收单据检查异常，单据“%1$s”的收入确认单已经生成凭证。", "CalOutRevenueRecognitionCheck_1", "fi-cal-business", new Object[0]), next.getString("billno")));
                result.add(exceptionObj);
            }
        }
        return result;
    }

    /**
     * Chains three queries: sales outbound bill ids for the organization and dates, then the
     * revenue recognition bill ids that receivable verification records link to those bills, then
     * the subset of those recognition bills that match cfmFilter. Returns null when the first or
     * second query finds nothing, and both callers treat null like an empty set.
     */
    private DataSet getRevDataSet(long calOrg, Date startDate, Date endDate) {
        QFilter salOutFilter = new QFilter("bookdate", ">=", startDate);
        salOutFilter.and(new QFilter("bookdate", "<=", endDate));
        salOutFilter.and(new QFilter("org", "in", calOrg));
        // Restricts to bills whose entries have a nonzero verified quantity and are not flagged as
        // logistics bills.
        salOutFilter.and(new QFilter("billentry.verifyqty", "!=", BigDecimal.ZERO));
        salOutFilter.and(new QFilter("billentry.logisticsbill", "=", false));
        DataSet calOutDataSet = QueryServiceHelper.queryDataSet("CalOutRevenueRecognitionChecksSalOut", "im_saloutbill", "id", new QFilter[]{salOutFilter}, null);
        if (!calOutDataSet.isEmpty()) {
            // The ids go into a set, so a bill with several matching entries is passed to the
            // verification filter once.
            Set<Long> salOutBillIds = new HashSet<>();
            Iterator<Row> iterator = calOutDataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                salOutBillIds.add(next.getLong("id"));
            }
            QFilter verFilter = new QFilter("org", "in", calOrg);
            // Keeps records whose source is a sales outbound bill and whose entries point at
            // revenue recognition bills; entry.e_billid is then read back as the recognition bill
            // id.
            verFilter.and(new QFilter("billtype", "=", "im_saloutbill"));
            verFilter.and(new QFilter("entry.e_billtype", "=", "ar_revcfmbill"));
            verFilter.and(new QFilter("billid", "in", salOutBillIds));
            DataSet verifyRecordDs = QueryServiceHelper.queryDataSet("CalOutRevenueRecognitionCheckVerRecode", "ar_verifyrecord", "entry.e_billid as id", new QFilter[]{verFilter}, null);
            if (!verifyRecordDs.isEmpty()) {
                // A set again removes repeats when several verification records lead to the same
                // recognition bill.
                Set<Long> revCfmIds = new HashSet<>();
                Iterator<Row> reIterator = verifyRecordDs.iterator();
                while (reIterator.hasNext()) {
                    Row next = reIterator.next();
                    revCfmIds.add(next.getLong("id"));
                }
                //过滤条件： 已审核、未冲销、已核销、已生成凭证的收入确认单
                QFilter cfmFilter = new QFilter("id", "in", revCfmIds);
                cfmFilter.and(new QFilter("billstatus", "=", "C"));
                cfmFilter.and(new QFilter("hadwrittenoff", "=", false));
                cfmFilter.and(new QFilter("iswrittenoff", "=", false));
                cfmFilter.and(new QFilter("verifystatus", "=", "verified"));
                cfmFilter.and(new QFilter("isvoucher", "in", true));
                return QueryServiceHelper.queryDataSet("CalOutRevenueRecognitionCheckVerRev", "ar_revcfmbill", "id,billno", new QFilter[]{cfmFilter}, null);
            }
        }
        return null;
    }

    @Override
    protected String getDataEntityType() {
        return "ar_revcfmbill";
    }

    @Override
    protected Set<String> getSelectedFields() {
        return null;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        return null;
    }

    /**
     * Reads cal_sysctrlentity filtered by both organization and cost account, one row per matching
     * entry, with the current period's begin and end dates aliased startDate and endDate for
     * collectExceptionObj(DataCheckParam).
     */
    public static DynamicObjectCollection getSysCtrlEntity(Set<Long> orgs, Set<Long> costAccounts) {
        DynamicObject retValue = null;

        QFilter filter = new QFilter("org", "in", orgs);
        filter.and("entry.costaccount.id", "in", costAccounts);

        String fields = "org,entry.costaccount as costaccount,entry.currentperiod.begindate as startDate,entry.currentperiod.enddate as endDate";
        return QueryServiceHelper.query("cal_sysctrlentity", fields, new QFilter[]{filter});
    }
}
