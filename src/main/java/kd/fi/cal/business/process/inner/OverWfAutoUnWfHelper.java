/*
 * Reverses the write-off for cost records whose write-off record no longer exists, for business
 * data that has been written off more than once. Both entry points run the same chain.
 * getCostRecordADs finds split-created cost records in write-off status 'A' for a set of business
 * bill ids. getWfDs then looks up which of their write-off ids still exist in the write-off record
 * entity. invokeAction left-joins the two data sets and sends the unmatched write-offs to
 * CalCheckService. The array entry point takes the bill type, entity and ids from the given
 * records and sends those records for write-off again afterwards. The filter entry point groups
 * the matching cost records by source entity and processes them in chunks, and failures in either
 * path are only logged.
 */
package kd.fi.cal.business.process.inner;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 业务数据多核销时自动反核销
 */
public class OverWfAutoUnWfHelper {

    private static final Log logger = LogFactory.getLog(OverWfAutoUnWfHelper.class);

    /**
     * 根据核销记录自动反核销
     *
     * @param wfDycs：付款核销记录或收款核销记录
     */
    public void autoUnWf(DynamicObject[] wfDycs) {
        // TX.requiresNew opens a transaction of its own, separate from any transaction of the
        // caller, and the trace span wraps the whole run.
        try (TraceSpan span = Tracer.create("autoUnWf", "autoUnWf");TXHandle tx = TX.requiresNew()) {
            doAutoUnWf(wfDycs);
        }
    }

    private void doAutoUnWf(DynamicObject[] wfDycs) {
        // Null or empty input does nothing. Otherwise the first record alone decides both the
        // business bill entity (its billtype) and the write-off record entity, so every record is
        // handled as if it matched the first.
        if (wfDycs == null || wfDycs.length < 1) {
            return;
        }
        try (AlgoContext context = Algo.newContext()) {
            String mainBillEntity = wfDycs[0].getString("billtype");
            String wfRecordEntity = wfDycs[0].getDataEntityType().getName();
            //核销记录中的业务单据id集合
            Set<Long> bizBillIds = getBizBillIds(wfDycs);
            //获取使用了该业务单据的成本记录
            DataSet costRecDs = getCostRecordADs(mainBillEntity, bizBillIds);
            //查询成本记录上核销单id对应的现存核销记录
            DataSet wfDs = getWfDs(wfRecordEntity, costRecDs);
            //反核销
            invokeAction(wfRecordEntity, costRecDs, wfDs, wfDycs);
        } catch (Throwable e) {
            // Any failure, including one from the remote services, is only logged and never
            // reaches the caller.
            logger.error("业务数据多核销-自动反核销失败", e);
        }

    }

    /**
     * Deduplicates the cost rows on all their fields, left-joins them to the existing write-off
     * records on wfid = id and keeps the rows with no match. Example: the cost rows carry wfid 5
     * and 7 but only 5 is found in wfDs; the row for 7 keeps a null id and becomes one
     * un-write-off request, while 5 is left untouched.
     */
    private void invokeAction(String wfRecordEntity, DataSet costRecDs, DataSet wfDs, DynamicObject[] wfDycs) {
        // 去重
        costRecDs = costRecDs.groupBy(costRecDs.getRowMeta().getFieldNames()).finish();
        //获取核销单已不存在的成本记录
        DataSet diffDs = costRecDs.leftJoin(wfDs)
                .on("wfid", "id")
                .select(new String[]{"wfid", "bizbillid"}, new String[]{"id"})
                .finish()
                .filter("id is null");
        // Request objects use a reduced type of the write-off record entity that holds only id,
        // billid, billno and entry.
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(wfRecordEntity, Arrays.asList("id", "billid", "billno", "entry"));
        List<DynamicObject> needUnWfDycs = new ArrayList<>(16);
        //构造业务对象
        for (Row row : diffDs) {
            Long wfId = row.getLong("wfid");
            // A cost row without a write-off id (null or 0) has nothing to reverse.
            if (wfId == null || wfId.equals(0L)) {
                continue;
            }
            Long bizbillid = row.getLong("bizbillid");
            DynamicObject verifyRecord = new DynamicObject(subDataEntityType);
            verifyRecord.set("id", wfId);
            verifyRecord.set("billid", bizbillid);
            // billno receives the business bill id as text, not a bill number.
            verifyRecord.set("billno", bizbillid.toString());
            needUnWfDycs.add(verifyRecord);
        }
        if (needUnWfDycs.size() > 0) {
            logger.info("核算自动反核销开始");
            String actionNmae = ActionEnum.PUR_UN_WRITEOFF.getValue();
            String posActionName = ActionEnum.PUR_WRITEOFF.getValue();
            // Purchase actions are the default, and only ar_verifyrecord and cal_salwfrecord
            // switch to the sale pair.
            if ("ar_verifyrecord".equals(wfRecordEntity) || "cal_salwfrecord".equals(wfRecordEntity)) {
                actionNmae = ActionEnum.SALE_UN_WRITEOFF.getValue();
                posActionName = ActionEnum.SALE_WRITEOFF.getValue();
            }
            Map param = new HashMap<>(16);
            // nolock is set only when write-off records were passed in, that is from the array
            // entry point; the batch path passes null and sends an empty parameter map.
            if (wfDycs != null && wfDycs.length > 0) {
                param.put("nolock", "TRUE");
            }
            Map map = (Map) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCheckService", "doService",
                    new Object[]{actionNmae, param, needUnWfDycs.toArray(new DynamicObject[0])});
            // Order matters here: the orphaned write-offs are reversed first, and only then are
            // the given records sent to CalBizService for write-off again, with retry set to 1.
            if (wfDycs != null && wfDycs.length > 0) {
                //先反核销，后调用pos核销
                Map<String, String> posParam = new HashMap<>(16);
                posParam.put("retry", "1");
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                        new Object[]{posActionName, posParam, wfDycs});
            }
            // A non-empty result map from the check service holds failures; it is logged at info
            // level and not thrown.
            if (map != null && !map.isEmpty()) {
                logger.info("核算自动反核销失败==>{}", map);
            }
            logger.info("核算自动反核销结束");
        }
    }

    /**
     * Iterates a copy so that the caller's costRecDs stays available for the join in invokeAction.
     * Returns only the id column of write-off records whose id appears as a non-zero wfid.
     */
    private DataSet getWfDs(String wfRecordEntity, DataSet costRecDs) {
        costRecDs = costRecDs.copy();
        Set<Long> wfIds = new HashSet<>(16);
        for (Row row : costRecDs) {
            Long wfId = row.getLong("wfid");
            if (wfId == null || wfId.equals(0L)) {
                continue;
            }
            wfIds.add(wfId);
        }
        QFilter wfIdsF = new QFilter("id", "in", wfIds);
        DataSet wfDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                wfRecordEntity,
                "id",
                wfIdsF.toArray(),
                null);
        return wfDs;
    }

    /**
     * Selects each cost record entry's write-off id (aliased wfid) together with the record's
     * bizbillid. Only split-created records in write-off status 'A' from the given source entity
     * are included, and a record with several entries yields one row per entry.
     */
    private DataSet getCostRecordADs(String mainBillEntity, Set<Long> bizBillIds) {
        QFilter costRecF = new QFilter("bizbillid", "in", bizBillIds);
        costRecF.and("issplitcreate", "=", Character.valueOf('1'));
        costRecF.and("writeoffstatus", "=", Character.valueOf('A'));
        costRecF.and("bizentityobject", "=", mainBillEntity);
        DataSet costRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord",
                "entry.writeoffid wfid,bizbillid",
                costRecF.toArray(),
                null);
        return costRecDs;
    }

    /**
     * Collects the header billid and every entry's e_billid. A record pointing at bill 100 in its
     * header and bill 101 in an entry contributes both ids, and the set drops duplicates.
     */
    private Set<Long> getBizBillIds(DynamicObject[] wfDycs) {
        Set<Long> bizBillIds = new HashSet<>(16);
        for (DynamicObject wfRecordDyc : wfDycs) {
            bizBillIds.add(wfRecordDyc.getLong("billid"));
            for (DynamicObject wfEntryDyc : wfRecordDyc.getDynamicObjectCollection("entry")) {
                bizBillIds.add(wfEntryDyc.getLong("e_billid"));
            }
        }
        return bizBillIds;
    }

    /**
     * 批量同步时，使用过滤条件自动反核销
     *
     * @param costRecF 在原有条件基础上补充条件issplitcreate = true AND writeoffstatus = 'A'
     */
    public void autoUnWf(QFilter costRecF) {
        if (costRecF == null) {
            return;
        }
        logger.info("批量同步-核算自动反核销开始");
        try (TXHandle tx = TX.requiresNew();AlgoContext context = Algo.newContext()) {
            // A null filter does nothing. These two conditions are added to the caller's own
            // QFilter object, so the caller sees them afterwards.
            costRecF.and("issplitcreate", "=", Boolean.TRUE);
            costRecF.and("writeoffstatus", "=", Character.valueOf('A'));
            DataSet srcCostRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord",
                    "bizbillid,bizentityobject",
                    costRecF.toArray(),
                    null);
            // Groups business bill ids by source entity, because each entity maps to its own
            // write-off record entity.
            Map<String, Set<Long>> mainEntityBizBillIdsMap = new HashMap<>(16);
            for (Row row : srcCostRecDs) {
                String entity = row.getString("bizentityobject");
                Long bizBillId = row.getLong("bizbillid");
                Set<Long> bizBillIds = mainEntityBizBillIdsMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                bizBillIds.add(bizBillId);
            }
            // The chunk size comes from a system parameter. Guava's partition rejects a size below
            // 1, which would end the whole run in the catch block. Example: 2500 ids with size
            // 1000 give chunks of 1000, 1000 and 500.
            int size = CalDbParamServiceHelper.getInteger("wf_split_mainbill_size");
            for (Map.Entry<String, Set<Long>> entry : mainEntityBizBillIdsMap.entrySet()) {
                String mainBillEntity = entry.getKey();
                Set<Long> bizBillIds = entry.getValue();
                // Purchase-type inbound entities use ap_verifyrecord and sales outbound uses
                // ar_verifyrecord; any other entity is skipped.
                boolean isApWf = "im_purinbill".equals(mainBillEntity) || "im_mdc_ominbill".equals(mainBillEntity) || "im_ospurinbill".equals(mainBillEntity);
                boolean isArWf = "im_saloutbill".equals(mainBillEntity);
                String wfEntity = "";
                if (isApWf) {
                    wfEntity = "ap_verifyrecord";
                } else if (isArWf) {
                    wfEntity = "ar_verifyrecord";
                }
                if (StringUtils.isEmpty(wfEntity)) {
                    continue;
                }
                String wfRecordEntity = wfEntity;
                // Each chunk gets its own Algo context and trace span. It passes null records, so
                // no nolock flag is set and no repeat write-off follows.
                Lists.partition(new ArrayList<>(bizBillIds), size).forEach(list -> {
                    try (AlgoContext batchContext = Algo.newContext();
                         TraceSpan span = Tracer.create("CalBatchSyncFormPlugin-autoUnWf", "CalBatchSyncFormPlugin-autoUnWf")) {
                        DataSet costRecDs = getCostRecordADs(mainBillEntity, new HashSet<>(list));
                        DataSet wfDs = getWfDs(wfRecordEntity, costRecDs);
                        invokeAction(wfRecordEntity, costRecDs, wfDs, null);
                    }
                });
            }
        } catch (Throwable e) {
            // A failure in any chunk stops all remaining chunks and entities, and it is only
            // logged.
            logger.error("批量同步-核算自动反核销失败", e);
        }
        logger.info("批量同步-核算自动反核销结束");
    }

}
