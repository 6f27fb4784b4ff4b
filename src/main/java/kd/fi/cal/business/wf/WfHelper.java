/*
 * Groups verification or workflow record ids by the main bill they belong to, and sends them in
 * batches to the "doService" method of the fi/cal "CalBizService" business service.
 * invokeWfByBatch(Set, String) builds bill-id sets per bill entity and separate ap and ar maps of
 * main bill to record ids. It drops bills that fail the CalBillRuleCheckHelper check, then passes
 * each map to the map-based overload, which splits main bills by the "wf_split_mainbill_size"
 * parameter and sends record ids only. invokeBatchWfByIds instead streams id/billid pairs sorted
 * by billid and flushes to invokeWf, which loads full record objects before sending, so one main
 * bill's records stay in one batch.
 */
package kd.fi.cal.business.wf;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalBillRuleCheckHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class WfHelper {

    /**
     * 剔除未同步的单据对应的工作流记录行，剔除多个存放关联单据id与工作流id的集合
     *
     * @param mainBillEntityBillIdsMap 需要检验的单据
     * @param mainBillIdWfIdsMaps      多个存放关联单据id与工作流id的map
     */
    public void removeNotSyncCalWfIds(Map<String, Set<Long>> mainBillEntityBillIdsMap, Map<Long, Set<Long>>... mainBillIdWfIdsMaps) {
        // An empty input returns at once and leaves every id map unchanged.
        if (mainBillEntityBillIdsMap.isEmpty()) {
            return;
        }
        // 按单据分组检查
        for (Map.Entry<String, Set<Long>> entry : mainBillEntityBillIdsMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> billIds = entry.getValue();

            // Each entity's bill ids are checked on their own, with billstatus skipped; the
            // returned set holds the bill ids to drop.
            CalBillRuleCheckHelper calBillRuleCheckHelper = new CalBillRuleCheckHelper(entity, billIds);
            //跳过单据状态检查
            calBillRuleCheckHelper.addSkipProperty("billstatus");
            Set<Long> failBillIds = calBillRuleCheckHelper.check();

            // 剔除多个存放关联单据id与工作流id的map，单据同步失败的符合工作流条件Id
            for (Map<Long, Set<Long>> mainBillIdWfIdsMap : mainBillIdWfIdsMaps) {
                if (mainBillIdWfIdsMap.isEmpty()) {
                    continue;
                }
                // Removing through keySet drops the whole entry, so every record id of a failed
                // main bill goes. The caller's maps are changed in place, which is how the result
                // reaches it.
                mainBillIdWfIdsMap.keySet().removeAll(failBillIds);
            }
        }
    }

    /**
     * 根据核销记录按主单据id分组，剔除同步校验失败的单据后，分批执行对应的核销操作
     *
     * @param verifyRecords   核销单据集合
     * @param wfRecordEntity
     */
    public void invokeWfByBatch(Set<DynamicObject> verifyRecords, String wfRecordEntity) {

        // Null or empty input sends nothing to the service.
        if (null == verifyRecords || verifyRecords.isEmpty()) {
            return;
        }

        // 根据核销记录实体区分出应付、应收核销记录
        Map<String, Set<Long>> mainBillEntityBillIdsMap = new HashMap<>(16);//判断工作流记录对应单据是否同步成功
        Map<Long, Set<Long>> apMainBillIdWfIdsMap = new HashMap<>(16);//key主单据id, value核销记录id
        Map<Long, Set<Long>> arMainBillIdWfIdsMap = new HashMap<>(16);

        for (DynamicObject verifyRecord : verifyRecords) {
            //单行id
            Long wfId = verifyRecord.getLong("id");
            // Records of any other entity go into neither map and are never sent, though their
            // bills are still added to the check below.
            if ("ap_verifyrecord".equals(wfRecordEntity)) {
                // 区分出工作流记录关联的主单据id
                Set<Long> wfIds = apMainBillIdWfIdsMap.computeIfAbsent(verifyRecord.getLong("billid"), k -> new HashSet<>(16));
                wfIds.add(wfId);
            } else if ("ar_verifyrecord".equals(wfRecordEntity)) {
                // 区分出工作流记录关联的主单据id
                Set<Long> wfIds = arMainBillIdWfIdsMap.computeIfAbsent(verifyRecord.getLong("billid"), k -> new HashSet<>(16));
                wfIds.add(wfId);
            }

            // 以（主单据， 单据id）分组
            Object mainBillEntityObj = verifyRecord.get("billtype");
            String mainBillEntity;
            // billtype may come back as a loaded reference object or as a plain value; either way
            // its id string is used as the entity name for the check.
            if (mainBillEntityObj instanceof DynamicObject) {
                mainBillEntity = ((DynamicObject) mainBillEntityObj).getString("id");
            } else {
                mainBillEntity = mainBillEntityObj.toString();
            }
            Set<Long> billIds = mainBillEntityBillIdsMap.computeIfAbsent(mainBillEntity, k -> new HashSet<>(16));
            billIds.add(verifyRecord.getLong("billid"));
        }

        //剔除同步失败的单据
        removeNotSyncCalWfIds(mainBillEntityBillIdsMap, apMainBillIdWfIdsMap, arMainBillIdWfIdsMap);

        // 执行核销、工作流操作
        invokeWfByBatch(apMainBillIdWfIdsMap, ActionEnum.PUR_WRITEOFF.getValue(), "ap_verifyrecord");
        // Both calls always run; an empty map returns at once in the callee.
        invokeWfByBatch(arMainBillIdWfIdsMap, ActionEnum.SALE_WRITEOFF.getValue(), "ar_verifyrecord");
    }

    /**
     * 分批调用工作流操作
     *
     * @param mainBillIdWfIdsMap key:单据id，value:工作流记录id set
     * @param actionName
     * @param wfRecordEntity
     */
    public void invokeWfByBatch(Map<Long, Set<Long>> mainBillIdWfIdsMap, String actionName, String wfRecordEntity) {
        // 执行核销、工作流操作
        if (mainBillIdWfIdsMap.isEmpty()) {
            return;
        }
        // Example: with size 2 and main bills 10, 11 and 12, Lists.partition gives [10, 11] and
        // [12], so the service is called twice. Guava rejects a partition size below 1.
        int size = CalDbParamServiceHelper.getInteger("wf_split_mainbill_size");
        List<List<Long>> splitBillIds = Lists.partition(new ArrayList<>(mainBillIdWfIdsMap.keySet()),
                size);
        splitBillIds.forEach(list -> {
            Set<Long> allWfIds = new HashSet<>(16);
            for (Long billId : list) {
                Set<Long> wfIds = mainBillIdWfIdsMap.get(billId);
                // Each lookup finds a set, because the ids come from this map's own key set.
                allWfIds.addAll(wfIds);
            }
            // Only ids are sent here, with null as the second argument, while invokeWf sends
            // loaded record objects.
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService",
                    "doService", new Object[]{actionName, null, allWfIds, wfRecordEntity});
        });

    }

    /**
     * 主单据id，核销/流程单据id
     * 根据核销流程单据id批量获取工作流行记录数据，按主单据行分组，分批执行对应的核销/工作流操作
     *
     * @param actionName
     * @param entityName   核销记录实体
     * @param bizBillIds   核销记录id
     */
    public void invokeBatchWfByIds(String actionName, String entityName, Set<Long> bizBillIds) {
        // One OrmInput per 50,000 ids keeps each IN filter bounded, and all inputs feed one Algo
        // dataset.
        List<OrmInput> inputs = new ArrayList<>(16);
        // 批量查询
        List<List<Long>> partitionWfRecordIds = Lists.partition(new ArrayList<>(bizBillIds), 50000);

        partitionWfRecordIds.forEach(list -> {
            // 生成每行的查询过滤器
            QFilter wfIdF = new QFilter("id", "in", list);
            OrmInput input = new OrmInput(this.getClass().getName(), entityName, "id,billid",
                    wfIdF.toArray());
            inputs.add(input);
        });

        Algo algo = Algo.create(this.getClass().getName());
        DataSet srcDataSet = algo.createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
        DataSet totalDataSet = null;

        // 1. 核销记录分组读取，从而按照核销记录分组分批调用
        // 2. 按照单据分组调用工作流
        Long beforeMainBillId = 0L;
        Map<Long, Set<Long>> mainBillIdWfIdsMap = new HashMap<>(16);
        int size = CalDbParamServiceHelper.getInteger("wf_split_mainbill_size");
        try {
            // Sorting by billid keeps each main bill's rows together, which the flush rule below
            // depends on.
            totalDataSet = srcDataSet.orderBy(new String[]{"billid"});
            for (Row row : totalDataSet) {
                Long wfId = row.getLong("id");
                Long mainBillId = row.getLong("billid");
                // 主单据id为空或为0，跳过该行
                if (null == mainBillId || mainBillId.equals(0L)) {
                    continue;
                }
                boolean diffMainBillId = !mainBillId.equals(beforeMainBillId);
                // A batch is flushed only when a new bill arrives and the map already holds size
                // bills. Example: size 2, sorted billids 5, 5, 7, 9: at 9 the map holds {5, 7} and
                // is sent, and 9 starts a new map.
                if (diffMainBillId && mainBillIdWfIdsMap.size() >= size) {
                    // 主单据数量达到分批数量，执行本批工作流并重置结果集
                    invokeWf(mainBillIdWfIdsMap, actionName, entityName);
                    mainBillIdWfIdsMap = new HashMap<>(16);
                }

                Set<Long> wfIds = mainBillIdWfIdsMap.computeIfAbsent(mainBillId, k -> new HashSet<>(16));
                wfIds.add(wfId);
                beforeMainBillId = mainBillId;
            }
        } finally {
            // The datasets are closed in finally, so they are released even if a service call
            // throws.
            if (null != totalDataSet) {
                totalDataSet.close();
            }
            srcDataSet.close();
        }

        //最后再次执行一次
        invokeWf(mainBillIdWfIdsMap, actionName, entityName);
    }


    /**
     * 加载本批工作流记录数据包并调用结算服务
     *
     * @param mainBillIdWfIdsMap 参加工作流操作的主单据id与工作流关系
     * @param actionName         操作类型
     * @param entityName         业务实体名
     */
    private void invokeWf(Map<Long, Set<Long>> mainBillIdWfIdsMap, String actionName, String entityName) {
        Set<Long> allWfIds = new HashSet<>(16);
        for (Set<Long> wfIds : mainBillIdWfIdsMap.values()) {
            allWfIds.addAll(wfIds);
        }

        // No service call is made when there are no record ids.
        if (allWfIds.isEmpty()) {
            return;
        }

        // Header fields and the entry subentity fields are loaded, so the service gets complete
        // records.
        String wfRecordFields = "id,billid,verifyseq,billentryid,billtype,billno,verifyqty,billstatus";
        wfRecordFields += ",createtime,auditor,modifytime,auditdate,org";
        wfRecordFields += ",entry.e_billid,entry.e_billentryid,entry.e_billno,entry.e_billtype";

        // 查询对应的核销数据包
        DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityName, wfRecordFields, new QFilter("id", "in", allWfIds).toArray());
        // Full record objects go as the third argument here, unlike the id set sent by the
        // map-based invokeWfByBatch.
        DispatchServiceHelper.invokeBizService("fi", "cal",
                "CalBizService", "doService", new Object[]{actionName, null, bizBills});
    }

}
