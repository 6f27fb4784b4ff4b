/*
 * Re-runs accounting work for bills that have just been audited. It finds their failed business
 * logs and their write-off records that are still open, and re-runs them. It also re-estimates
 * revaluation payables and runs material write-off in batches for cost records that are not yet
 * grouped. handle takes a map from entity number to audited bill ids and runs four steps in a
 * fixed order. The payable and receivable steps both pass through writeOffBillReExcuter, which
 * widens the records found to every open record sharing a billid and verifyseq pair and then hands
 * them to WfHelper. The class has no fields, so calls share no state.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.wf.WfHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.SynBizBillHelper;

/**
 * 会计核算业务日志处理，单据审核后自动重新执行相关业务日志及核销
 */
public class CalProcessReExcuteHandle {

    /**
     * Each step reads only the map keys it knows, so a missing key or an empty list just skips
     * that step; the map itself must not be null.
     */
    public void handle(Map<String, List<Long>> auditBillIdMap){
        //物料核销记录的业务日志自动处理
        this.autoExeMatWfErrorLog(auditBillIdMap);

        //应付核销业务日志自动处理
        this.autoExeApWfErrorLog(auditBillIdMap);

        //应收核销业务日志自动处理
        this.autoExeArWfErrorLog(auditBillIdMap);

        //采购入库关联的重估应付单
        this.autoCostestimateBillErrorLog(auditBillIdMap);
    }

    /**
     * The ids of all entities are merged into one set, so an id listed under two entities is used
     * once; logs are found by bizbillid alone, whatever the entity.
     */
    public void autoExeCurBizBillErrorLog(Map<String, List<Long>> auditBillIdMap){
        Set<Long> bizBillIds = new HashSet<>(16);
        for(List<Long> auditBillIds : auditBillIdMap.values()){
            bizBillIds.addAll(auditBillIds);
        }
        QFilter bizBillIdsF = new QFilter("bizbillid", "in",bizBillIds);
        // This status list has one more value than the lists used for the write-off logs below.
        QFilter errorLogF = new QFilter("success","in",new String[]{"0","3","4","5"});
        List<Object> errorLongIds = QueryServiceHelper.queryPrimaryKeys("cal_businesslog",
                new QFilter[]{bizBillIdsF,errorLogF},null,-1);
        if(errorLongIds.isEmpty()){
            return;
        }
        // The ishasright variable is put on the option before executeOperate so that the excute
        // operation receives it; every re-run in this class builds the option the same way.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationServiceHelper.executeOperate("excute","cal_businesslog",
                errorLongIds.toArray(),option);

    }

    /**
     * 入库单审核后，自动重新执行对应物料核销记录的业务日志
     */
    private void autoExeMatWfErrorLog(Map<String, List<Long>> auditBillIdMap){
        // This is a two-hop lookup: audited bill ids give the write-off records whose entry billid
        // matches, and those record ids give the business logs whose bizbillid is a record id.
        List<Long> omInBillIds = auditBillIdMap.get("im_mdc_ominbill");
        if(omInBillIds != null && omInBillIds.size() > 0){
            QFilter omInBillIdF = new QFilter("entry.billid","in", omInBillIds);
            List<Object> matWfRecordId = QueryServiceHelper.queryPrimaryKeys("im_mdc_omwrfrecord",
                    omInBillIdF.toArray(), null, -1);
            QFilter wfIdF = new QFilter("bizbillid","in", matWfRecordId);
            QFilter errorLogF = new QFilter("success","in",new String[]{"0","3","4"});
            List<Object> errorWfLogId = QueryServiceHelper.queryPrimaryKeys("cal_businesslog",
                    new QFilter[]{wfIdF,errorLogF},null,-1);
            if(!errorWfLogId.isEmpty()){
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                OperationServiceHelper.executeOperate("excute","cal_businesslog",
                        errorWfLogId.toArray(),option);
            }

        }
        // This is the same lookup against im_oswfrecord for im_ospurinbill; the early return below
        // only skips the operation, because nothing follows this block.
        List<Long> osPurInBillIds = auditBillIdMap.get("im_ospurinbill");
        if(osPurInBillIds != null && osPurInBillIds.size() > 0){
            QFilter osPurInBillIdF = new QFilter("entry.billid","in", osPurInBillIds);
            List<Object> matWfRecordId = QueryServiceHelper.queryPrimaryKeys("im_oswfrecord",
                    osPurInBillIdF.toArray(), null, -1);
            QFilter wfIdF = new QFilter("bizbillid","in", matWfRecordId);
            QFilter errorLogF = new QFilter("success","in",new String[]{"0","3","4"});
            List<Object> errorWfLogId = QueryServiceHelper.queryPrimaryKeys("cal_businesslog",
                    new QFilter[]{wfIdF,errorLogF},null,-1);
            if(errorWfLogId.isEmpty()){
                return;
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            OperationServiceHelper.executeOperate("excute","cal_businesslog",
                    errorWfLogId.toArray(),option);
        }
    }

    /**
     * These are three separate ifs and not else-ifs, so ids from all three inbound entities are
     * gathered into one list for a single verify-record query.
     */
    private void autoExeApWfErrorLog(Map<String, List<Long>> auditBillIdMap){
        List<Long> allInBillIds = new ArrayList<>(16);
        List<Long> purInBIllIds = auditBillIdMap.get("im_purinbill");
        List<Long> omInBIllIds = auditBillIdMap.get("im_mdc_ominbill");
        List<Long> osPurInBIllIds = auditBillIdMap.get("im_ospurinbill");
        if (purInBIllIds != null && purInBIllIds.size() > 0){
            allInBillIds.addAll(purInBIllIds);
        } if (omInBIllIds != null && omInBIllIds.size() > 0){
            allInBillIds.addAll(omInBIllIds);
        } if (osPurInBIllIds != null && osPurInBIllIds.size() > 0){
            allInBillIds.addAll(osPurInBIllIds);
        }
        if(allInBillIds.size() > 0){
            QFilter allInBillIdF = new QFilter("billid", "in",allInBillIds);
            // Only verify records that have an entry not yet written off are kept, so records that
            // are already fully handled are not re-run.
            allInBillIdF.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE));
            Set<Long> apWfRecordIds = new HashSet<>(16);
            String apVerifyrecordEntity="ap_verifyrecord";
            // The ids go into a Set because a record matching on several entries can come back
            // more than once; try-with-resources closes the DataSet even if reading fails.
            try (DataSet apWfRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), apVerifyrecordEntity, "id",
                    allInBillIdF.toArray(), null,-1)) {
                for(Row row :apWfRecordDs){
                    apWfRecordIds.add(row.getLong("id"));
                }
            }
            // This is called even with an empty set; writeOffBillReExcuter then finds no billid
            // and returns before any write-off.
            this.writeOffBillReExcuter(apVerifyrecordEntity,apWfRecordIds,ActionEnum.PUR_WRITEOFF.getValue());
        }
    }

    /**
     * This mirrors the payable step, but it covers sales outbound bills only and uses the
     * receivable verify records and the sale write-off action.
     */
    private void autoExeArWfErrorLog(Map<String, List<Long>> auditBillIdMap){
        List<Long> salOutBillIds = auditBillIdMap.get("im_saloutbill");
        if(salOutBillIds != null && salOutBillIds.size() > 0){
            QFilter salOutBillIdF = new QFilter("billid", "in",salOutBillIds);
            salOutBillIdF.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE));
            Set<Long> arWfRecordIds = new HashSet<>(16);
            //获取未核销的核销记录
            String arVerifyrecordEntity = "ar_verifyrecord";
            try (DataSet apWfRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), arVerifyrecordEntity, "id",
                    salOutBillIdF.toArray(), null,-1)) {
                for(Row row :apWfRecordDs){
                    arWfRecordIds.add(row.getLong("id"));
                }
            }
            this.writeOffBillReExcuter(arVerifyrecordEntity,arWfRecordIds,ActionEnum.SALE_WRITEOFF.getValue());
        }
    }

    /**
     * This follows revaluation payables two levels down. Example: purchase-in bill 10 is the
     * source of busbill 20, and 20 is the source of busbill 30, which gives {20, 30}. A busbill
     * whose source is 30 is not picked up.
     */
    private void autoCostestimateBillErrorLog(Map<String, List<Long>> auditBillIdMap){
        Set<Long> allInBillIds = new HashSet<>(16);
        List<Long> purInBIllIds = auditBillIdMap.get("im_purinbill");
        String apBusBillEntity = "ap_busbill";
        if (purInBIllIds != null && purInBIllIds.size() > 0){
            QFilter apBusBillIdF = new QFilter("entry.e_srcbillid", "in",purInBIllIds);
            apBusBillIdF.and(new QFilter("isrevaluation", "=", Boolean.TRUE));
            Set<Long> apBusbillIds = new HashSet<>(16);
            try (DataSet apBusBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), apBusBillEntity, "id",
                    apBusBillIdF.toArray(), null,-1)) {
                for(Row row :apBusBillDs){
                    apBusbillIds.add(row.getLong("id"));
                }
            }
            if(apBusbillIds.size() > 0){
                Set<Long> revbillIds = new HashSet<>(16);
                // The second query uses the first level's ids as sources and again requires
                // isrevaluation, so non-revaluation children are left out.
                QFilter revbillIdF = new QFilter("entry.e_srcbillid", "in",apBusbillIds);
                revbillIdF.and(new QFilter("isrevaluation", "=", Boolean.TRUE));
                try (DataSet revbillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), apBusBillEntity, "id",
                        revbillIdF.toArray(), null,-1)) {
                    for(Row row :revbillDs){
                        revbillIds.add(row.getLong("id"));
                    }
                }
                allInBillIds.addAll(apBusbillIds);
                allInBillIds.addAll(revbillIds);
            }

            // allInBillIds can only be non-empty when the first-level query found rows, so the
            // re-estimate service is never called with nothing to do.
            if(allInBillIds.size() > 0){
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                        new Object[] { ActionEnum.REESTIMATE.getValue(),
                                null, allInBillIds,
                                "ap_busbill" });

            }
        }

    }

    /**
     * Given some verify record ids, this finds every open verify record that shares a billid and
     * verifyseq pair with them and starts batch write-off on those. Four DataSets are declared
     * outside the try so that the finally block can close whichever of them were opened.
     */
    public void writeOffBillReExcuter(String entityObject,Set<Long> writeOffBillIds,String actionname){
        DataSet allDataSet = null;
        DataSet writeOffBillDataSet = null;
        DataSet dataSet = null;
        DataSet dataSettemp = null;
        Set<Object> billIds = new HashSet<>(1024);
        try {
            QFilter q = new QFilter("id", "in", writeOffBillIds);
            writeOffBillDataSet = QueryServiceHelper.queryDataSet(
                    this.getClass().getName(), entityObject, "id,billid,verifyseq", q.toArray(), null);
            // The copy is the one iterated here, and writeOffBillDataSet itself is kept for the
            // join further down.
            dataSettemp = writeOffBillDataSet.copy();
            Set<Long> invBillIds = new HashSet<>(64);
            Set<Object> verifySeqs = new HashSet<>(64);
            for (Row row : dataSettemp) {
                Long invBillId = row.getLong("billId");
                Object verifySeq = row.get("verifyseq");
                // Rows with a null or zero bill id or a null verifyseq cannot be matched, so they
                // are skipped; if none remain, the method returns and the finally block still
                // closes the sets.
                if (invBillId == null || invBillId == 0 || verifySeq == null)
                    continue;
                invBillIds.add(invBillId);
                verifySeqs.add(verifySeq);
            }
            if (invBillIds.isEmpty() || verifySeqs.isEmpty())
                return;
            // The two in-filters match billid and verifyseq separately, so mixed pairs can come
            // back. Example: the originals are (A,1) and (B,2), and a record (A,2) also matches.
            // The inner join on both fields below drops it and keeps only exact pairs, original
            // records included.
            QFilter qFilter = new QFilter("billid", "in", invBillIds);
            qFilter.and("verifyseq", "in", verifySeqs);
            qFilter.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE));
            allDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityObject, "id,billid,verifyseq", qFilter.toArray(), null);
            dataSet = allDataSet.join(writeOffBillDataSet, JoinType.INNER).on("billid", "billid").on("verifyseq", "verifyseq")
                    .select(new String[]{"id", "billid"}, null).finish();
            // bizBillIds holds the invoice bill ids of the matched records, and it is passed
            // together with the record ids to the helper below.
            Set<Long> bizBillIds = new HashSet<>(16);
            for (Row row : dataSet) {
                billIds.add(row.get("id"));
                bizBillIds.add(row.getLong("billid"));
            }

            // billIds is the set read after this call, so the helper runs between collecting the
            // ids and dispatching them.
            SynBizBillHelper.removeHasWfIds(billIds, bizBillIds);
        }finally {
            // Each set is null-checked because an early return or an exception can leave later
            // sets unopened.
            if(allDataSet != null){
                allDataSet.close();
            }
            if(writeOffBillDataSet != null){
                writeOffBillDataSet.close();
            }
            if(dataSet != null){
                dataSet.close();
            }
            if(dataSettemp != null){
                dataSettemp.close();
            }
        }

        if (billIds.isEmpty())
            return;
        //自动核销
        Set<Long> wfIds = new HashSet<Long>(16);
        // The ids were collected as Object from row.get and are converted to Long for WfHelper.
        for (Object billId : billIds) {
            wfIds.add((Long) billId);
        }
        WfHelper wfh = new WfHelper();
        wfh.invokeBatchWfByIds(actionname, entityObject, wfIds);
    }

    /**
     * Material write-off runs only for entities listed in the ominbiztype setting. Records are
     * grouped into batches so that one bill's records never span two batches. Batches can be
     * larger than 100. Example: bill A has 60 records, B has 50 and C has 10. At B's first row the
     * batch holds 60, so nothing is flushed. At C's first row it holds 110, which is flushed, and
     * C's 10 go into the final call.
     */
    public void autoMatWriteOff(String entityName,Set<Long> billIds){
        if(billIds.isEmpty()){
            return ;
        }
        Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
        if(!omInBills.contains(entityName)){
            return ;
        }
        DataSet srcDataSet = getOmWfDs(billIds, omInBills);
        Set<Long> tmpWfRecordIds = new HashSet<>(16);
        Long preBillId = null;
        // The entity types are resolved once and reused by every batch.
        MainEntityType omPurWfEntityType = EntityMetadataCache.getDataEntityType("im_mdc_omwrfrecord");
        MainEntityType omSimpleWfEntityType = EntityMetadataCache.getDataEntityType("im_oswfrecord");
        // 按单据分批，同一单据的核销记录不拆到不同批次
        for(Row row : srcDataSet){
            Long curBillId = row.getLong("billid");
            // On the first row preBillId is null, so no flush can happen before at least one row
            // has been added.
            boolean diffBillId = preBillId != null && !curBillId.equals(preBillId);
            if(diffBillId && tmpWfRecordIds.size() >= 100){
                this.invokeMatWf(tmpWfRecordIds,omPurWfEntityType,omSimpleWfEntityType);
                tmpWfRecordIds = new HashSet<>(16);
            }
            tmpWfRecordIds.add(row.getLong("id"));
            preBillId = curBillId;
        }

        // This flushes the last batch, which is below the trigger or ends with the final bill.
        if(tmpWfRecordIds.size() > 0){
            this.invokeMatWf(tmpWfRecordIds,omPurWfEntityType,omSimpleWfEntityType);
        }

    }

    /**
     * This unions the rows of both write-off record entities under the same filter; a record with
     * several matching entries yields one row per entry, and the caller's Set removes the
     * duplicates.
     */
    private DataSet getOmWfDs(Set<Long> billIds, Set<String> omInBills) {
        QFilter billIdF = new QFilter("entry.billid", "in",billIds);
        QFilter entityF = new QFilter("entry.billtype", "in",omInBills);
        billIdF.and(entityF);
        List<OrmInput> inputs = new ArrayList<>(16);
        OrmInput omPurBillInput = new OrmInput(this.getClass().getName(),"im_oswfrecord","id,entry.billid billid",billIdF.toArray());
        OrmInput omSimpleBillInput = new OrmInput(this.getClass().getName(),"im_mdc_omwrfrecord","id,entry.billid billid",billIdF.toArray());
        inputs.add(omPurBillInput);
        inputs.add(omSimpleBillInput);
        DataSet srcDataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        // Sorting by billid puts each bill's rows next to each other, which the batching loop in
        // autoMatWriteOff relies on.
        srcDataSet = srcDataSet.orderBy(new String[]{"billid"});
        return srcDataSet;
    }

    /**
     * A batch mixes ids from both record entities, so the whole id set is loaded against each type
     * and the results are joined into one array for the MATERIALWRITEOFF service.
     */
    private void invokeMatWf(Set<Long> tmpWfRecordIds,MainEntityType omPurWfEntityType,
                             MainEntityType omSimpleWfEntityType){
        List<DynamicObject> wfDycs = new ArrayList<>(16);
        DynamicObject[] omPurWfDycs = BusinessDataServiceHelper.load(tmpWfRecordIds.toArray(),omPurWfEntityType);
        DynamicObject[] omSimpleWfDycs = BusinessDataServiceHelper.load(tmpWfRecordIds.toArray(),omSimpleWfEntityType);
        wfDycs.addAll(Arrays.asList(omPurWfDycs));
        wfDycs.addAll(Arrays.asList(omSimpleWfDycs));
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService",
                new Object[] { ActionEnum.MATERIALWRITEOFF.getValue(),
                        null, wfDycs.toArray(new DynamicObject[0]) });
    }

    /**
     * 自动日志处理，物料自动核销
     */
    public void autoMatWriteOffBatchSyc(QFilter costRecF){
        //只处理可能有物料核销的业务单据
        costRecF.and("bizentityobject","in",new String[]{"im_purinbill","im_mdc_ominbill"});
        //查询核算成本记录
        DataSet srcCostRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord", "bizbillid,bizentityobject", costRecF.toArray(), null);
        // Cost record ids are bucketed by entity for the group-record lookup; the loop reads a
        // copy so that srcCostRecDs can still be joined below.
        Map<String,Set<Long>> mainEntityBizBillIdsMap = new HashMap<>(16);
        for(Row row : srcCostRecDs.copy()){
            String entity = row.getString("bizentityobject");
            Long bizBillId = row.getLong("bizbillid");
            Set<Long> bizBillIds =mainEntityBizBillIdsMap.computeIfAbsent(entity, k -> new HashSet<>(16));
            bizBillIds.add(bizBillId);
        }
        DataSet groupDs = null;
        // In the business-group model the builder returns the group rows; otherwise the entity to
        // search is picked by isNewGroupModel.
        if(AcctGroupModelHelper.isBizGroupModel()){
            groupDs = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(mainEntityBizBillIdsMap);
        }else{
            Set<Long> allBizBillIds = new HashSet<>(16);
            for(Map.Entry<String,Set<Long>> entry : mainEntityBizBillIdsMap.entrySet()){
                Set<Long> bizBillIds = entry.getValue();
                allBizBillIds.addAll(bizBillIds);
            }
            QFilter tgtIdF = new QFilter("entryentity.bizbillid","in",allBizBillIds);
            String groupRecKey = AcctGroupModelHelper.isNewGroupModel() ? "cal_account_grouprecord" : "cal_groupbillrecord";
            String tgSelectFields = "id,entryentity.bizbillid as bizbillid";
            //查询已分组的业务单据
            groupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    groupRecKey, tgSelectFields, new QFilter[]{tgtIdF}, null);

        }
        //只保留未分组的业务单据
        srcCostRecDs = srcCostRecDs.leftJoin(groupDs).on("bizbillid","bizbillid")
                .select(new String[]{"bizbillid","bizentityobject"},new String[]{"bizbillid groupbizbillid"}).finish().filter("groupbizbillid is null");
        // The left join with the null filter keeps only cost records whose bill has no group row.
        // Example: cost records for bills 1 and 2, with bill 2 grouped, leave only bill 1 here for
        // material write-off.
        Map<String,Set<Long>> needMatWfMainEntityBizBillIdsMap = new HashMap<>(16);
        for(Row row : srcCostRecDs){
            String entity = row.getString("bizentityobject");
            Long bizBillId = row.getLong("bizbillid");
            Set<Long> bizBillIds =needMatWfMainEntityBizBillIdsMap.computeIfAbsent(entity, k -> new HashSet<>(16));
            bizBillIds.add(bizBillId);
        }

        for(Map.Entry<String,Set<Long>> entry : needMatWfMainEntityBizBillIdsMap.entrySet()){
            String entityName = entry.getKey();
            Set<Long> billIds = entry.getValue();
            // A fresh instance per entity works the same as this because the class holds no
            // fields.
            new CalProcessReExcuteHandle().autoMatWriteOff(entityName,billIds);
        }
    }
}
