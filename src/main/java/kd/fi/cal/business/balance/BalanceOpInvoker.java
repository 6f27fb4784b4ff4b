/*
 * Posts cost records to the balance model through a named operation and, when the setting is on,
 * writes an audit record for each posted cost record entry. The public entry points open an Algo
 * context and pass the operation key to the shared batch runner. The runner splits the ids into
 * batches and runs the operation on each batch. It collects every error, throws them together, and
 * only after a fully clean run builds the audit rows. Building the audit rows queries the cost
 * records, joins them with their detail rows, splits the amounts into inbound and outbound, and
 * saves one record per entry with one child line per detail row.
 */
package kd.fi.cal.business.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.ArrayUtils;

/**
 * Instances keep state between calls: the dimension lists are filled once by init, and entity and
 * billStatus are set by the caller before an invoke.
 */
public class BalanceOpInvoker {

    private static final Log logger = LogFactory.getLog(BalanceOpInvoker.class);
    private String billStatus;
    /**
     * Batch size for splitting ids, read from a cost parameter when the object is created; it is
     * passed to Lists.partition, which requires a positive size.
     */
    private Integer batch = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_BALUPDATE_BATCHSIZE);
    /**
     * When true, each batch runs in its own new transaction, except for the two cost adjustment
     * entities checked in invokeCostRecordBalOp.
     */
    Boolean isNewTx = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BALUPDATE_NEWTX);
    /**
     * Target entity of the balance operation; it defaults to the cost record sub entity and can be
     * replaced through setEntity.
     */
    private String entity = "cal_costrecord_subentity";

    /**
     * Dimension field names, in the same order as the aliases in costRecordAliasSelectsFields;
     * each name is copied from the query row onto the update record.
     */
    private List<String> dimFieldSet = new ArrayList<>();
    /**
     * Comma-joined form of dimFieldSet with a trailing comma, so that costElementFields can follow
     * it directly in the select list.
     */
    private String dimFields = "";
    private String costElementFields = "costelement,costsubelement";
    /**
     * Alias select fragment for the header query; it ends in a comma because enablestandardcost
     * follows it in the query string.
     */
    private StringBuilder costRecordAliasSelectsFields = new StringBuilder();


    /**
     * Posts the given cost record ids using the updatebal key; the Algo context is closed once the
     * batches and the audit step have finished.
     */
    public void invokeCostRecordUpdateBalOp(Set<Long> idSet, BalanceSourceEnum opAliasEnum) {
        String balOpKey = "updatebal";

        try (final AlgoContext context = Algo.newContext()) {
            invokeCostRecordBalOp(idSet, opAliasEnum, balOpKey);
        }
    }

    /**
     * Runs the same updatebal path as invokeCostRecordUpdateBalOp, against whatever entity has
     * been set.
     */
    public void invokeBalOp(Set<Long> idSet, BalanceSourceEnum opAliasEnum) {
        String balOpKey = "updatebal";
        try (final AlgoContext context = Algo.newContext()) {
            invokeCostRecordBalOp(idSet, opAliasEnum, balOpKey);
        }
    }

    /**
     * Reverses posting with the updatebal_reverse key; the audit step still runs on success and
     * uses the given source.
     */
    public void invokeCostRecordUpdateBalReverseOp(Set<Long> idSet, BalanceSourceEnum opAliasEnum) {
        String balOpKey = "updatebal_reverse";
        try (final AlgoContext context = Algo.newContext()) {
            invokeCostRecordBalOp(idSet, opAliasEnum, balOpKey);
        }
    }

    public void invokeBalReverseOp(Set<Long> idSet, BalanceSourceEnum opAliasEnum) {
        String balOpKey = "updatebal_reverse";
        try (final AlgoContext context = Algo.newContext()) {
            invokeCostRecordBalOp(idSet, opAliasEnum, balOpKey);
        }
    }

    /**
     * Shared runner: builds the operate options, runs every batch, and then either throws all
     * collected messages at once or writes the audit records.
     */
    private void invokeCostRecordBalOp(Set<Long> idSet, BalanceSourceEnum opAliasEnum, String balOpKey) {
        OperateOption option = OperateOption.create();
        // A null source falls back to OTHER, so the rest of the method and the audit step always
        // have a non-null source.
        opAliasEnum = opAliasEnum == null ? BalanceSourceEnum.OTHER : opAliasEnum;
        if (opAliasEnum != null) {
            String name = opAliasEnum.getName();
            name = balOpKey + name;

            // The alias is only passed when key plus source name is under 20 characters; for
            // example, "updatebal" (9) plus a 10-character name gives 19 and is passed, while with
            // "updatebal_reverse" (17) only names of at most 2 characters are passed.
            if (name.length() < 20) {
                option.setVariableValue("balance_update_op_alias", opAliasEnum.getName());
            }
        }
        // The wait options are only set when the parameter is positive; the interval is always the
        // fixed string "600" and the timeout is the parameter value.
        Integer balWaitTimeout = CalDbParamServiceHelper.getInteger("cal_bal_waittype_timeout");
        if (balWaitTimeout > 0) {
            option.setVariableValue("bal_waittype_interval", "600");
            option.setVariableValue("bal_waittype_timeout", String.valueOf(balWaitTimeout));
        }
        StringBuilder msg = new StringBuilder();
        // For the cost adjust sub entity and the standard cost difference bill, batches always run
        // in the caller's transaction, even when isNewTx is on.
        boolean notCostAdjust = !("cal_costadjust_subentity".equals(entity) || "cal_stdcostdiffbill".equals(entity));
        // With 250 ids and a batch of 100, this gives batches of 100, 100 and 50; a failing batch
        // does not stop the later ones, because its messages are only collected.
        Lists.partition(new ArrayList<>(idSet), batch).forEach(list -> {
            OperationResult result;
            // The new transaction handle is closed at the end of the try block, before the result
            // is inspected.
            if (isNewTx && notCostAdjust) {
                try (TXHandle handle = TX.requiresNew()) {
                    result = OperationServiceHelper.executeOperate(balOpKey, entity, list.toArray(), option);
                }
            } else {
                result = OperationServiceHelper.executeOperate(balOpKey, entity, list.toArray(), option);
            }
            // Every error or validation message is kept, one per line; the overall message is
            // added as well when the result reports failure.
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            if (!errors.isEmpty()) {
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
            }
            if (!result.isSuccess()) {
                msg.append(result.getMessage()).append('\n');
            }
        });

        // Any message from any batch fails the whole call, and in that case no audit record is
        // written, even for batches that succeeded.
        if (msg.length() > 0) {
            throw new KDBizException(msg.toString());
        } else {
            //过账成功才根据配置来记录生成过账记录
            addBalanceUpdateRecord(idSet, opAliasEnum);
        }
    }

    /**
     * Must be called before an invoke method to post a different entity; it also decides whether a
     * new transaction is allowed.
     */
    public void setEntity(String entity) {
        this.entity = entity;
    }

    /**
     * Writes audit records for the posted ids when the save-record parameter is on; any exception
     * is logged and swallowed, so a failure here never undoes the posting.
     */
    private void addBalanceUpdateRecord(Set<Long> idSet, BalanceSourceEnum sourceEnum) {
        //判断成本参数，是否打开过账记录开关
        Boolean saveBalRecord = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.SAVE_BAL_RECORD);
        if (!saveBalRecord) {//没有打开 则不进行过账记录保存
            return;
        }

        // The sharding hint limits the cost record table to the posted fids while the queries run;
        // it is cleared when the try block closes.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, idSet)})) {
            ctx.set();
            // init must run before getCostRecords, because the query strings are built from the
            // fields that init fills.
            init();
            DataSet costRecords = getCostRecords(idSet);
            createBalanceRecord4CostRecord(costRecords, sourceEnum);

        } catch (Exception e) {
            logger.info("新余额模型生成存货成本日志发生异常==>{}", e);
        }
    }

    /**
     * Expects rows sorted by entryid: each new entryid opens a header record, and each row adds
     * one child line. For example, entry 10 with detail costs 5 and 3, followed by entry 11 with
     * cost 2, gives two records with actualcost 8 and 2.
     */
    private void createBalanceRecord4CostRecord(DataSet recordset, BalanceSourceEnum source) {
        // Starts as null, so the first row always differs from it and opens the first record.
        Long entryid = null;//用：分录id变化 就新建一个行了
        DynamicObject updateRecord = null;
        List<DynamicObject> recordList = new LinkedList<>();
        String userId = RequestContext.get().getUserId();//当前登录账号id
        Date date = new Date();//当前时间
        // Headers are saved in chunks of this size so that the pending list does not grow without
        // limit.
        int batchSize = 100000;//每批保存10万条
        while (recordset.hasNext()) {
            Row row = recordset.next();
            // A change of entryid only marks a new group because the rows arrive ordered by
            // entryid; unsorted rows would split one entry into several records.
            if (!row.getLong("entryid").equals(entryid)) {
                entryid = row.getLong("entryid");//记录分录字段值

                updateRecord = BusinessDataServiceHelper.newDynamicObject("cal_balance_updaterecord");//新建 余额更新记录 对象
                updateRecord.set("billno", row.get("billno"));//成本计算单号
                updateRecord.set("billentity", "cal_costrecord_subentity");//单据实体 成本记录实体
                updateRecord.set("period", row.get("periodid"));//所属期间
                updateRecord.set("inorout", row.get("calbilltype"));//出入库
                updateRecord.set("billid", row.get("id"));//成本记录ID
                updateRecord.set("billentryid", row.get("entryid"));//记录分录ID
                updateRecord.set("user", userId);//当前登录用户id
                updateRecord.set("actualcost", BigDecimal.ZERO);//实际成本
                // Any bill type other than IN takes the outbound quantity, which the query sets to
                // baseqty for every non-IN row.
                BigDecimal baseqty = null;
                //数量 分入库和出库取值
                if ("IN".equals(updateRecord.getString("inorout"))) {
                    baseqty = row.getBigDecimal("inbaseqty");
                } else {
                    baseqty = row.getBigDecimal("outbaseqty");
                }
                updateRecord.set("baseqty", baseqty);//数量
                // For the abnormal cost source, rows keep that source only when billStatus is C or
                // the account type is C or E; every other row is recorded as cost record creation.
                if (source.getValue().equals(BalanceSourceEnum.DEAL_ABNORMAL_COST.getValue())) {
                    //单据状态为C时记录当前来源，否则仅核算类型为C/E的记录当前来源
                    if ("C".equals(this.getBillStatus())) {
                        updateRecord.set("source", source.getValue());
                    } else {
                        String accType = row.getString("acctype");
                        if ("C".equals(accType) || "E".equals(accType)) {
                            updateRecord.set("source", source.getValue());
                        } else {
                            updateRecord.set("source", BalanceSourceEnum.COSTRECORD_CREATE.getValue());
                        }
                    }
                } else {
                    updateRecord.set("source", source.getValue());//过账来源
                }
                updateRecord.set("updatetime", date);//更新时间 当前时间
                // Copies every dimension value by the same name, since the query aliases each
                // dimension to its field name.
                for (String s : dimFieldSet) {
                    //维度字段
                    updateRecord.set(s, row.get(s));
                }
                //每满10W条保存一批
                if (recordList.size() >= batchSize) {
                    // The size check runs before the new header is added, so every header already
                    // saved has had all of its rows read in.
                    SaveServiceHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
                    recordList.clear();
                }
                recordList.add(updateRecord);
            }

            // updateRecord is set on the first row, so later rows always have a header to add
            // their child lines to.
            if (updateRecord == null) {
                return;
            }
            // One child line is added for each joined detail row, holding its sub element and its
            // in or out actual cost.
            DynamicObject entry = updateRecord.getDynamicObjectCollection("entryentity").addNew();//分录
            entry.set("costsubelement", row.getLong("costsubelement"));//成本子要素
            BigDecimal subactualcost = null;//分录实际成本
            if ("IN".equals(updateRecord.getString("inorout"))) {
                subactualcost = row.getBigDecimal("inactualcost");
            } else {
                subactualcost = row.getBigDecimal("outactualcost");
            }
            entry.set("subactualcost", subactualcost);
            // Header actual cost is the running sum of its child lines, starting from the zero set
            // when the header was created.
            updateRecord.set("actualcost", updateRecord.getBigDecimal("actualcost").add(subactualcost));
        }
        //最后一批直接保存
        if (!recordList.isEmpty()) {
            // Saves the last partial chunk; an empty result set saves nothing.
            SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns one row per cost record detail, joined with its header and entry fields, with
     * amounts split by direction and sorted by entryid for createBalanceRecord4CostRecord.
     */
    private DataSet getCostRecords(Set<Long> idSet) {

        logger.info("BalanceCalculatorNew-开始查询成本记录：" + System.currentTimeMillis());
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord",
                "id,billno,bizdate,period as periodid,"
                        + "period.periodyear as year,period.periodnumber as month,"
                        + "calbilltype,costaccount.calsystem as calsystem,costaccount.calorg as calorg,"
                        + "costaccount.calpolicy as calpolicy,"
                        + "entry.id as entryid,"
                        + costRecordAliasSelectsFields
                        + "costaccount.enablestandardcost as enablestd,"
                        + "entry.accounttype as acctype,entry.baseunit as baseunit,entry.baseqty as baseqty,entry.calrange as calrange,entry.caldimension caldimension,"
                        + "invscheme.isforwardamount as isinvschecal,entry.invtype.isforwardamount as isinvtypecal",
                new QFilter("id", "in", idSet).toArray(), null);
        // Entry ids are collected in a separate query so that details can be filtered by entryid
        // rather than by header id.
        Set<Long> entryIds = new HashSet<>();
        DataSet entryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_costrecord",
                "entry.id as entryid",
                new QFilter("id", "in", idSet).toArray(), null);
        for (Row row : entryDataSet) {
            entryIds.add(row.getLong("entryid"));
        }

        // Detail rows are then inner joined on entryid, so an entry with no detail rows yields no
        // row and no audit record.
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_detail",
                "id,entryid,costelement,costsubelement,standardcost,actualcost",
                new QFilter("entryid", "in", entryIds).toArray(), null);

        // 按分录关联成本记录明细
        DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER)
                .on("entryid", "entryid")
                    .select((String[]) ArrayUtils.concatAll(new String[]{"id", "billno", "bizdate", "periodid", "year", "month", "calbilltype",
                                    "calsystem", "calorg", "calpolicy", "entryid", "baseunit", "baseqty", "acctype", "enablestd", "calrange", "caldimension",
                                    "isinvschecal", "isinvtypecal"},//识别invSchemeisForwardAmount和invTypeisForwardAmount
                            //加上辅助字段
                            new String[][]{dimFieldSet.toArray(new String[0])}),
                        new String[]{"id as detailid",
                                "costelement", "costsubelement",
                                "standardcost", "actualcost"}//costsubelement,子成本要素作为维度字段
                    ).finish();

        //按出入库拆分数量、标准成本和实际成本
        joinDataSet = joinDataSet.select("id,billno,bizdate,periodid,year,month,"
                + "calbilltype,calsystem,calorg,calpolicy,entryid,baseunit,baseqty,detailid,acctype,enablestd,calrange,caldimension,"
                + dimFields
                + costElementFields
                + ",standardcost as standardcost,actualcost as actualcost,case when calbilltype = 'IN' then baseqty else 0 end as inbaseqty,"
                + "case when calbilltype = 'IN' and (enablestd = TRUE or acctype = 'D') then standardcost else 0 end as instandardcost,"
                + "case when (calbilltype = 'IN' and acctype <> 'D') then actualcost when (calbilltype = 'IN' and (acctype = 'D' and isinvschecal and isinvtypecal)) then standardcost else 0 end as inactualcost,"
                + "case when calbilltype = 'IN' then 0 else baseqty end as outbaseqty,"
                + "case when calbilltype = 'IN' or (enablestd = FALSE and acctype <> 'D') then 0 else standardcost end as outstandardcost,"
                + "case when calbilltype = 'IN' then 0 when (calbilltype = 'OUT' and acctype <> 'D') then actualcost when (calbilltype = 'OUT' and (acctype = 'D' and isinvschecal and isinvtypecal)) then standardcost else 0 end as outactualcost,"
                + "0 as incostdiff,0 as outcostdiff");
        // Ordering by entryid is what createBalanceRecord4CostRecord relies on to group rows into
        // one record per entry.
        return joinDataSet.orderBy(new String[]{"entryid"});
    }


    /**
     * Fills the dimension list, the alias fragment and the joined field string only while they are
     * empty, so repeated calls on the same instance add nothing twice.
     */
    private void init() {
        if (dimFieldSet.isEmpty()) {
            dimFieldSet.add("costaccount");
            dimFieldSet.add("storageorgunit");
            dimFieldSet.add("ownertype");
            dimFieldSet.add("owner");
            dimFieldSet.add("material");
            dimFieldSet.add("assist");
            dimFieldSet.add("lot");
            dimFieldSet.add("warehouse");
            dimFieldSet.add("location");
            dimFieldSet.add("invtype");
            dimFieldSet.add("invstatus");
            dimFieldSet.add("project");
            dimFieldSet.add("mversion");
            dimFieldSet.add("configuredcode");
            dimFieldSet.add("tracknumber");
        }
        // The aliases must keep the order and names of dimFieldSet, because the join selects the
        // dimensions by those names.
        if (costRecordAliasSelectsFields.length() == 0) {
            costRecordAliasSelectsFields
                    .append("costaccount as costaccount,")
                    .append("storageorgunit as storageorgunit,")
                    .append("entry.ownertype as ownertype,")
                    .append("entry.owner as owner,")
                    .append("entry.material as material,")
                    .append("entry.assist as assist,")
                    .append("entry.lot as lot,")
                    .append("entry.warehouse as warehouse,")
                    .append("entry.location as location,")
                    .append("entry.invtype as invtype,")
                    .append("entry.invstatus as invstatus,")
                    .append("entry.project as project,")
                    .append("entry.mversion as mversion,")
                    .append("entry.configuredcode as configuredcode,")
                    .append("entry.tracknumber as tracknumber,");
        }

        // With the fifteen dimensions above, this gives "costaccount,...,tracknumber," with a
        // trailing comma.
        if (dimFields.isEmpty()) {
            for (String dimField : dimFieldSet) {
                dimFields += dimField + ",";
            }
        }

    }

    /**
     * Appends "source as target," for each direct field mapping in the given balance update rule,
     * so the result can be placed into a select list.
     */
    private void initBalanceFields(DynamicObject balRule, String entityName, StringBuilder aliasFields) {

        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
        MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        String balUpdateRuleId = balRule.getString("id");
        BalanceUpdateRuleMetadata ruleMetadata = reader.loadMeta(balUpdateRuleId, false);

        BalanceFieldMapPolicy fieldMapPolicy = ruleMetadata.getRuleElement().getFieldMapPolicy();
        for (BalanceFieldMapItem fieldMapItem : fieldMapPolicy.getBalanceFieldMapItems()) {
            String convertType = fieldMapItem.getConvertType();
            String targetField = fieldMapItem.getTargetField();
            // Only convert type "0" mappings that have a source field are added; other items are
            // skipped.
            if ("0".equals(convertType)) {
                String sourceField = fieldMapItem.getSourceField();
                if (sourceField != null) {
                    // Fields that belong to an entry get the entry name as a prefix, so the select
                    // reaches the entry property, such as entry.material.
                    if (bizEntityType.findProperty(sourceField).getParent() instanceof EntryType) {
                        sourceField = bizEntityType.findProperty(sourceField).getParent().getName() + "." + sourceField;
                    }
                    aliasFields.append(sourceField).append(" as ").append(targetField).append(',');
                }
            }
        }
    }

    /**
     * Read only by the abnormal cost branch of createBalanceRecord4CostRecord, where the value C
     * keeps the abnormal source for every row.
     */
    public String getBillStatus() {
        return billStatus;
    }

    /**
     * Set before invoking, because the audit step reads it after posting.
     */
    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

}
