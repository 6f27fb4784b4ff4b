/*
 * Rebuilds business-bill group records for bills picked by bill number or booking date. The lookup
 * reads enabled cal_calbillrule field mappings to learn, per source form, which field holds billno
 * and bookdate, then unions one ORM query per form into a map of form id to bill ids.
 * reCreateBizGroupRecord deletes the existing records and cost-domain groups for those ids,
 * recreates the records through the remote createRecord service, then inserts and updates
 * cost-domain groups. The filterGroupAcct flag lives in the shared CostDomainGroupHelper, so set
 * it before any of these calls.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class BizGroupRecordHelper {

    private static Log log = LogFactory.getLog(BizGroupRecordHelper.class);
    /**
     * One helper per instance, shared by the delete and update steps, so a flag set through
     * setFilterGroupAcct applies to both.
     */
    private CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
    private boolean filterGroupAcct = false;

    /**
     * The steps run in a fixed order: delete first, then create, with the cost-domain update last.
     * The result is the union of deleted and created ids, so an id that was both deleted and
     * recreated appears once.
     */
    public Set<Long> reCreateBizGroupRecord(Set<String> formids, Set<String> billnos, Date startBookDate, Date endBookDate) {
        Map<String, Set<Long>> formId2BizbillidMap = getFormId2BizbillidMapByBillnoBookdate(formids, billnos, startBookDate,
                endBookDate);
        Set<Long> allDelBizBillIds = deleteBizGroupRecordUpdateCostDomin(formId2BizbillidMap, true);
        Set<Long> allCreateBizBillids = createBizGroupRecord(formId2BizbillidMap);
        updateCostDomin(formId2BizbillidMap);
        Set<Long> allGroupBizBillIds = new HashSet<>(16);
        allGroupBizBillIds.addAll(allDelBizBillIds);
        allGroupBizBillIds.addAll(allCreateBizBillids);
        return allGroupBizBillIds;
    }

    private void updateCostDomin(Map<String, Set<Long>> formId2BizbillidMap) {
        costDomainGroupHelper.insertAndUpdateCostDomainGroupByBizBill(formId2BizbillidMap);
    }

    public static Set<Long> createBizGroupRecord(Map<String, Set<Long>> formId2BizbillidMap) {
        // When this parameter is true, each form gets a second createRecord call with the flag
        // false, and its ids join the result.
        Boolean isBySrc = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZGROUPBILL_ISBYSRC);
        Set<Long> allCreateBizBillIds = new HashSet<>(16);
        for (Map.Entry<String, Set<Long>> setEntry : formId2BizbillidMap.entrySet()) {
            String entity = setEntry.getKey();
            Set<Long> bizBillIds = setEntry.getValue();
            // Each form runs in its own new transaction. A failure is logged and rethrown, so the
            // remaining forms are not processed.
            try (TXHandle tx = TX.requiresNew()) {
                log.info("调用库存接口生成成组关系");
                Set<Long> ids1 = (Set<Long>) DispatchServiceHelper.invokeBizService("scmc", "im", "BizGroupRecordService",
                        "createRecord", new Object[] { Collections.singletonMap(entity, bizBillIds), true });
                allCreateBizBillIds.addAll(ids1);
                if (isBySrc) {
                    Set<Long> ids2 = (Set<Long>) DispatchServiceHelper.invokeBizService("scmc", "im", "BizGroupRecordService",
                            "createRecord", new Object[] { Collections.singletonMap(entity, bizBillIds), false });
                    allCreateBizBillIds.addAll(ids2);
                }
            } catch (Exception ex) {
                log.error("调用库存接口生成成组关系失败", ex);
                throw ex;
            }
        }
        return allCreateBizBillIds;
    }

    public Set<Long> deleteBizGroupRecordUpdateCostDomin(Map<String, Set<Long>> formId2BizbillidMap, boolean recreate) {
        costDomainGroupHelper.deleteAndUpdateCostDomainGroupByBizBill(formId2BizbillidMap);
        // The recreate flag is passed straight to the delete routine; reCreateBizGroupRecord
        // passes true.
        Set<Long> allDelBizBillIds = BizGroupRecordDelete4Cal.deleteRecord(formId2BizbillidMap, recreate);
        return allDelBizBillIds;
    }

    private Map<String, Set<Long>> getFormId2BizbillidMapByBillnoBookdate(Set<String> formids, Set<String> billnos,
                                                                          Date startBookDate,
                                                                          Date endBookDate) {
        QFilter settingFilter = new QFilter("enable", "=", "1");
        if (formids != null && !formids.isEmpty()) {
            settingFilter.and("sourcebill", "in", formids);
        }
        // Only mapping rows for the billno and bookdate calc fields are read.
        settingFilter.and("fieldmap.calfield", "in", new String[] { "billno", "bookdate" });
        Map<String, Map<String, String>> calBillRuleMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
                "sourcebill,fieldmap.calfield,fieldmap.sourcefield", settingFilter.toArray(), null)) {
            for (Row row : dataSet) {
                String sourcebill = row.getString("sourcebill");
                String calfield = row.getString("fieldmap.calfield");
                String sourcefield = row.getString("fieldmap.sourcefield");
                // Rows lacking either field name are skipped, so a form with no usable mapping
                // never gets an entry.
                if (StringUtils.isEmpty(calfield) || StringUtils.isEmpty(sourcefield)) {
                    continue;
                }

                // Builds, per source form, a calfield-to-sourcefield map such as billno mapped to
                // that form's own bill-number field.
                Map<String, String> map = calBillRuleMap.computeIfAbsent(sourcebill, k -> new HashMap<>(4));
                map.put(calfield, sourcefield);
            }
        }
        List<Input> inputs = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, String>> mapEntry : calBillRuleMap.entrySet()) {
            String formid = mapEntry.getKey();
            Map<String, String> fieldMap = mapEntry.getValue();
            QFilter filter1 = null;
            // Bill numbers take precedence over dates. With no bill numbers and no start date,
            // filter1 stays null and the form is skipped.
            if (billnos != null && !billnos.isEmpty()) {
                filter1 = new QFilter(fieldMap.get("billno"), "in", billnos);

            } else if (startBookDate != null) {
                // The date range is half-open: a start date with end date E keeps bookdate >=
                // start and < E. Without an end date, only the lower bound applies.
                filter1 = new QFilter(fieldMap.get("bookdate"), ">=", startBookDate);
                if (endBookDate != null) {
                    filter1.and(fieldMap.get("bookdate"), "<", endBookDate);
                }
            }
            if (filter1 != null) {
                // Forms whose id contains im_mdc_ are further limited to rows whose bill type
                // points back to the same form id.
                if (formid.contains("im_mdc_")) {
                    filter1.and("billtype.billformid", "=", formid);
                }
                // The quoted form id becomes a constant column, so each row in the unioned data
                // set can be traced to its form.
                Input input = new OrmInput(this.getClass().getName(), formid,
                        "'" + formid + "' as formid,id", filter1.toArray());
                inputs.add(input);
            }
        }
        Map<String, Set<Long>> map = new HashMap<>(16);
        // When no form produced a filter, an empty map is returned and the later steps loop over
        // nothing.
        if (!inputs.isEmpty()) {
            try (DataSet dataSet = Algo.create(this.getClass().getName())
                    .createDataSet(inputs.toArray(new Input[0]))) {
                for (Row row : dataSet) {
                    String formid = row.getString("formid");
                    Long id = row.getLong("id");
                    Set<Long> ids = map.computeIfAbsent(formid, k -> new HashSet<>());
                    ids.add(id);
                }
            }
        }
        return map;
    }

    /**
     * Also forwarded to the cost-domain helper, so it must be called before the delete or update
     * steps to take effect there.
     */
    public void setFilterGroupAcct(boolean filterGroupAcct) {
        this.filterGroupAcct = filterGroupAcct;
        costDomainGroupHelper.setFilterGroupAcct(this.filterGroupAcct);
    }
}
