/*
 * Builds an in-memory dataset of special group rows from cost records (cal_costrecord), for
 * single-record groups (setting type C) and charge-off groups (type B). The constructor loads the
 * enabled C and B settings once. It keeps a map from form id to relation type for each setting
 * type, plus the union of their form ids. getSpecialGroupRecord queries cost records, limited to
 * those form ids, and buildGroupRecordDS turns each record into zero, one or two group rows. An
 * optional second query re-reads the assembly, disassembly and adjustment bills by business bill
 * id. A final query adds the source or main records of the charge-off rows, and the result is
 * deduplicated.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class BizGroupRecordSpecialBuilder {

    /**
     * Only settings of these two group types are loaded: C fills the single-record maps and B the
     * charge-off maps.
     */
    private static final String[] SPECIAL_GROUPTYPE = { "C", "B" };

    /**
     * Column layout of the returned dataset; getRowObjectArr must produce values in exactly this
     * order and with these types.
     */
    private static final RowMeta rowMeta = new RowMeta(
            new Field[] {
                    new Field("id", DataType.LongType),
                    new Field("groupsetting", DataType.LongType),
                    new Field("iscompleted", DataType.BooleanType),
                    new Field("type", DataType.StringType),
                    new Field("bizbillid", DataType.LongType),
                    new Field("bgsetting.grouptype", DataType.StringType),
                    new Field("groupvalue", DataType.StringType),
                    new Field("billno", DataType.StringType),
                    new Field("owner", DataType.LongType),
                    new Field("bizentityobject", DataType.StringType),
                    new Field("billstatus", DataType.StringType),
                    new Field("invscheme.isinupdate", DataType.BooleanType),
                    new Field("invscheme.isoutupdate", DataType.BooleanType),
                    new Field("calbilltype", DataType.StringType),
                    new Field("bizbillentryid", DataType.LongType),
                    new Field("bookdate", DataType.DateType),
                    new Field("period", DataType.LongType),
                    new Field("periodenddate", DataType.DateType),
                    new Field("booktype", DataType.LongType),
                    new Field("isingroup", DataType.BooleanType),
                    new Field("calbillid", DataType.LongType),
                    new Field("calentryid", DataType.LongType),
                    new Field("costrecordentryid", DataType.LongType),
                    new Field("costaccount", DataType.LongType),
                    new Field("material", DataType.LongType),
                    new Field("baseqty", DataType.BigDecimalType),
                    new Field("weight", DataType.BigDecimalType),
                    new Field("accounttype", DataType.StringType),
                    new Field("isrework", DataType.BooleanType)});

    /**
     * Records of these entities put their bizbillid into the set used for the optional second
     * query.
     */
    private static final List<String> matChangeEntitys =
            Arrays.asList("im_assembbill", "im_disassemblebill", "im_adjustbill");


    /**
     * Aliases here (owner, bizbillentryid, calentryid and the rest) are the names getRowObjectArr
     * reads. The unaliased entry.srcbillid and related columns are read by their full path in
     * buildGroupRecordDS.
     */
    public static final String COSTRECORD_SELECTFIELDS =
            "id,billno,bizentityobject,ischargeoff,calbilltype,bizbillid,entry.srcbillid,"
                    + "entry.srcbillentryid,entry.mainbillid,entry.mainbillentryid,entry.owner as owner,billstatus,"
                    + "invscheme.isinupdate,invscheme.isoutupdate,entry.bizbillentryid as bizbillentryid,"
                    + "bookdate,period,period.enddate as periodenddate,costaccount.booktype as booktype,"
                    + "costaccount.booktype.isingroup as isingroup,calbillid,"
                    + "entry.calentryid as calentryid, entry.id as costrecordentryid,costaccount,"
                    + "entry.material as material,entry.baseqty as baseqty,entry.weight as weight,entry.accounttype as accounttype,"
                    + "entry.isrework as isrework";

    /**
     * Form id to relation type (A, B or C) for single-record grouping.
     */
    private Map<String, String> singleEnttity2RelTypeMap = new HashMap<>(16);
    /**
     * Form id to relation type (D or E) for charge-off grouping.
     */
    private Map<String, String> charegeoffEntity2RelTypeMap = new HashMap<>(16);
    /**
     * Form ids from both setting types; every cost record query is restricted to bizentityobject
     * in this set.
     */
    private Set<String> allformids = new HashSet<>(4);
    /**
     * Stays 0 when no enabled type C setting exists; every row from the type C branch carries this
     * value as groupsetting.
     */
    private Long singleBillSettingId = 0L;
    private Long chargeOffBillSettingId = 0L;


    public BizGroupRecordSpecialBuilder() {
        initBGSettings();
    }

    /**
     * If several enabled settings share a group type, the one iterated last sets the id, and a
     * form id repeated across them keeps the last relation type read.
     */
    private void initBGSettings() {
        QFilter filter = new QFilter("grouptype", "in", SPECIAL_GROUPTYPE);
        filter.and("enable", "=", "1");
        Map<Object, DynamicObject> settingMap =
                BusinessDataServiceHelper.loadFromCache("im_bizgroupsetting", "id,grouptype,formid,reltype",
                        filter.toArray());
        // With no settings, both maps and allformids stay empty and both setting ids stay 0.
        if (settingMap == null || settingMap.isEmpty()) {
            // 没有启用的特殊成组设置
            return;
        }
        for (DynamicObject setting : settingMap.values()) {
            String grouptype = setting.getString("grouptype");
            if ("C".equals(grouptype)) {
                singleBillSettingId = setting.getLong("id");
            } else if ("B".equals(grouptype)) {
                chargeOffBillSettingId = setting.getLong("id");
            }
            DynamicObjectCollection entry = setting.getDynamicObjectCollection("groupbillentry");
            for (DynamicObject entryRow : entry) {
                String formid = entryRow.getString("formid.id");
                allformids.add(formid);
                String reltype = entryRow.getString("reltype");
                if ("C".equals(grouptype)) {
                    singleEnttity2RelTypeMap.put(formid, reltype);
                } else if ("B".equals(grouptype)) {
                    charegeoffEntity2RelTypeMap.put(formid, reltype);
                }
            }
        }
    }

    /**
     * Each filter in spBgFilters becomes its own query, and the results are unioned. needQuerTwice
     * enables the extra query by bizbillid for assembly, disassembly and adjustment bills seen in
     * the first pass.
     */
    public DataSet getSpecialGroupRecord(Set<QFilter> spBgFilters, boolean needQuerTwice) {
        // Filled by buildGroupRecordDS with entity to source or main bill ids of charge-off
        // records; it drives the final query.
        Map<String, Set<Long>> chargeOffEntityIdMap = new HashMap<>(16);

        DataSet ds = getCostRecord(spBgFilters);
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        Set<Long> matChangeBizBillIds = new HashSet<>(16);
        // Group ids created in the first pass; the second pass only adds single-record rows whose
        // group id is already here.
        Set<Long> groupids = new HashSet<>(16);
        buildGroupRecordDS(chargeOffEntityIdMap, ds, builder, matChangeBizBillIds, groupids, false);
        if (needQuerTwice && !matChangeBizBillIds.isEmpty()) {
            // 组装、拆卸、调整单按业务单据id再查询一次
            Set<QFilter> twiceFilters = new HashSet<>(16);
            // Ids are split into chunks of 10000, one filter per chunk, so 25000 ids give three
            // filters that getCostRecord runs as separate inputs.
            Lists.partition(new ArrayList<>(matChangeBizBillIds), 10000).forEach(list -> {
                twiceFilters.add(new QFilter("bizbillid", "in", list));
            });
            ds = getCostRecord(twiceFilters);
            // The second pass reuses the same builder and sets. Its charge-off rows are appended
            // without the first-pass check, and it can add further ids to chargeOffEntityIdMap
            // before that map is queried.
            buildGroupRecordDS(chargeOffEntityIdMap, ds, builder, matChangeBizBillIds, groupids, true);
        }
        // 冲销记录对应的源单或主单记录
        DataSet chargeoffSrcBillDS = getCostRecord(chargeOffEntityIdMap);

        for (Row row : chargeoffSrcBillDS) {
            Long bizbillid = row.getLong("bizbillid");
            // groupvalue 为对应bizbillentryid
            Long bizbillentryid = row.getLong("bizbillentryid");
            String billno = row.getString("billno");
            Long owner = row.getLong("owner");
            String entity = row.getString("bizentityobject");
            // These rows get type 0 and their own bizbillentryid as group value. A charge-off row
            // uses srcbillentryid or mainbillentryid, so it lands in the same group when that id
            // equals this record's bizbillentryid.
            builder.append(getRowObjectArr(bizbillentryid, chargeOffBillSettingId, "0", "B", row));
        }

        // distinct drops identical rows, such as a record appended once in each pass.
        DataSet dataSet = builder.build().distinct();
        return dataSet;
    }

    /**
     * 根据核算记录生成单一记录成组和冲销成组的行
     *
     * @param isTwice 是否是第二次查询，如果是，则只追加第一次已出现过的单一成组
     */
    private void buildGroupRecordDS(Map<String, Set<Long>> chargeOffEntityIdMap, DataSet ds, DataSetBuilder builder,
                                    Set<Long> matChangeBizBillIds, Set<Long> groupids, boolean isTwice) {

        for (Row row : ds) {
            String entity = row.getString("bizentityobject");
            boolean ischargeoff = row.getBoolean("ischargeoff");
            Long bizbillid = row.getLong("bizbillid");
            Long bizbillentryid = row.getLong("bizbillentryid");
            Long srcbillid = row.getLong("entry.srcbillid");
            Long srcbillentryid = row.getLong("entry.srcbillentryid");
            Long mainbillid = row.getLong("entry.mainbillid");
            Long mainbillentryid = row.getLong("entry.mainbillentryid");
            String calbilltype = row.getString("calbilltype");
            String billno = row.getString("billno");
            Long owner = row.getLong("owner");
            entity = row.getString("bizentityobject");
            if (matChangeEntitys.contains(entity)) {
                // 记录需要第二次查询的业务单据
                matChangeBizBillIds.add(bizbillid);
            }
            // 单一记录
            String singelRelType = singleEnttity2RelTypeMap.get(entity);
            if (StringUtils.isNotEmpty(singelRelType)) {
                // Type is 1 for IN, 0 for OUT, and a single space when calbilltype is neither.
                String type = " ";
                Long groupId = 0L;
                if ("IN".equals(calbilltype)) {
                    type = "1";
                } else if ("OUT".equals(calbilltype)) {
                    type = "0";
                }
                // With relation type B, an IN record whose srcbillentryid is 501 gets group 501,
                // and the OUT record whose own bizbillentryid is 501 also gets 501, so the two are
                // grouped. Relation type C swaps which side uses srcbillentryid.
                if ("A".equals(singelRelType)) {
                    groupId = bizbillentryid;
                } else if ("B".equals(singelRelType)) {
                    if ("IN".equals(calbilltype)) {
                        groupId = srcbillentryid;
                    } else if ("OUT".equals(calbilltype)) {
                        groupId = bizbillentryid;
                    }
                } else if ("C".equals(singelRelType)) {
                    if ("IN".equals(calbilltype)) {
                        groupId = bizbillentryid;
                    } else if ("OUT".equals(calbilltype)) {
                        groupId = srcbillentryid;
                    }
                }
                // The group id stays 0 for an unknown relation type, or for type B or C when
                // calbilltype is neither IN nor OUT; no row is added then.
                if (groupId != 0L) {
                    // In the second pass, rows only join groups that the first pass created, so
                    // records found only through the extra query cannot start new single-record
                    // groups.
                    if (isTwice) {
                        if (groupids.contains(groupId)) {
                            builder.append(getRowObjectArr(groupId, singleBillSettingId, type, "C", row));
                        }
                    } else {
                        groupids.add(groupId);
                        builder.append(getRowObjectArr(groupId, singleBillSettingId, type, "C", row));
                    }
                }
            }
            // 冲销成组
            String charegeoffRelType = charegeoffEntity2RelTypeMap.get(entity);
            // Charge-off grouping needs both the record's ischargeoff flag and a type B setting
            // for its entity.
            if (ischargeoff && StringUtils.isNotEmpty(charegeoffRelType)) {
                Long groupId = 0L;
                if ("D".equals(charegeoffRelType)) {
                    // Relation D ties the record to its source bill: srcbillid is queued for the
                    // final query and srcbillentryid becomes the group value.
                    Set<Long> ids = chargeOffEntityIdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                    ids.add(srcbillid);
                    // groupvalue 为对应srcbillentryid
                    groupId = srcbillentryid;
                } else if ("E".equals(charegeoffRelType)) {
                    // Relation E does the same with the main bill id and main bill entry id.
                    Set<Long> ids = chargeOffEntityIdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                    ids.add(mainbillid);
                    groupId = mainbillentryid;
                }
                if (groupId != 0L) {
                    // The charge-off record itself gets type 1, and the source or main record
                    // added later gets type 0.
                    builder.append(getRowObjectArr(groupId, chargeOffBillSettingId, "1", "B", row));
                }
            }
        }
    }

    /**
     * The returned array follows rowMeta position by position. iscompleted is always true, and
     * groupvalue is the group id as text, for example 501 becomes "501".
     */
    private Object[] getRowObjectArr(Long groupId, Long groupSettingId, String type, String groupSettingType, Row row) {
        return new Object[] {groupId, groupSettingId, true, type, row.getLong("bizbillid"),
                groupSettingType, String.valueOf(groupId), row.getString("billno"),
                row.getLong("owner"), row.getString("bizentityobject"),
                row.getString("billstatus"),
                row.getBoolean("invscheme.isinupdate"), row.getBoolean("invscheme.isoutupdate"),
                row.getString("calbilltype"), row.getLong("bizbillentryid"), row.getDate("bookdate"),
                row.getLong("period"), row.getDate("periodenddate"), row.getLong("booktype"),
                row.getBoolean("isingroup"), row.getLong("calbillid"), row.getLong("calentryid"),
                row.getLong("costrecordentryid"), row.getLong("costaccount"), row.getLong("material"),
                row.getBigDecimal("baseqty"), row.getBigDecimal("weight"), row.getString("accounttype"),
                row.getBoolean("isrework")};
    }

    /**
     * Builds one filter per entity and per chunk of up to 10000 bill ids, combining bizbillid in
     * the chunk with bizentityobject equal to the entity.
     */
    private DataSet getCostRecord(Map<String, Set<Long>> formId2BizbillidMap) {
        // 按单据类型和业务单据id分批构造过滤条件
        Set<QFilter> costRecordFilters = new HashSet<>(16);
        for (Map.Entry<String, Set<Long>> mapEntry : formId2BizbillidMap.entrySet()) {
            String entity = mapEntry.getKey();
            Set<Long> bizBillids = mapEntry.getValue();
            Lists.partition(new ArrayList<>(bizBillids), 10000).forEach(list -> {
                QFilter filter = new QFilter("bizbillid", "in", list);
                filter.and("bizentityobject", "=", entity);
                costRecordFilters.add(filter);
            });
        }
        // An empty map yields no filters, so the overload below returns an empty dataset.
        DataSet costRecordDS = getCostRecord(costRecordFilters);
        return costRecordDS;
    }

    private DataSet getCostRecord(Set<QFilter> spBgFilters) {
        DataSet costRecordDS;
        // A single filter is queried directly with the issplitcreate and form id conditions added.
        if (spBgFilters.size() == 1) {
            costRecordDS =
                    QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                            COSTRECORD_SELECTFIELDS,
                            spBgFilters.iterator().next().and("issplitcreate", "=", false).and("bizentityobject",
                                    "in", allformids).toArray(), null);
        } else if (spBgFilters.size() > 1) {
            // With several filters, each becomes an OrmInput on the same entity and fields, and
            // Algo combines them into one dataset.
            List<Input> costRecordInputs = new ArrayList<>(16);
            for (QFilter filter : spBgFilters) {
                Input input = new OrmInput(this.getClass().getName(), "cal_costrecord",
                        COSTRECORD_SELECTFIELDS,
                        filter.and("issplitcreate", "=", false).and("bizentityobject",
                                "in", allformids).toArray());
                costRecordInputs.add(input);
            }
            costRecordDS = Algo.create(this.getClass().getName())
                    .createDataSet(costRecordInputs.toArray(new OrmInput[0]));
        } else {
            // With no filters, an empty dataset with the cal_costrecord row meta is returned, so
            // callers can iterate it and get no rows.
            RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord", COSTRECORD_SELECTFIELDS);
            costRecordDS =
                    Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
        }
        return costRecordDS;
    }

}
