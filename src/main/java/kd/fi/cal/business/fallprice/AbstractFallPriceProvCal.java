/*
 * Computes inventory fall-price provisions: it reads a fall-price setting, loads period-end
 * balances, matches them to setting rows and open provision entries, and fills provision bill
 * heads and entries. The setting is loaded first. getSettingDs fills the material-id caches, and
 * queryDataSetSplitMatConc reads those caches to restrict every later balance and bill query. The
 * joined rows then feed setFixEntryInfo, setZeroValue and calRealAmt, which write the realizable,
 * required, already-provisioned and replenish amounts onto an entry. All methods share
 * fallPriceParam, whose provision dimensions init may extend with storageorgunit and
 * removeStorgOrgDimIfAdd may shrink again.
 */
package kd.fi.cal.business.fallprice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.formula.StandGroupBaseDataConverter;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MaterialCategoryHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * Abstract base that holds the per-run caches and query helpers for provision calculation. The
 * base getExtractDataSet returns null.
 */
public abstract class AbstractFallPriceProvCal implements IFallPriceProvCal {

    /**
     * Period, cost account, calculation organization, currency and material filters of this run;
     * read by almost every query below.
     */
    protected final FallPriceExtractParam fallPriceExtractParam;

    /**
     * 跌价准备设置参数
     */
    protected FallPriceSettingParam fallPriceParam;

    /**
     * 是否包含差异
     */
    protected boolean isContainDiffer = false;

    /**
     * 是否添加库存组织为跌价准备的维度
     */
    protected boolean isAddStorOrg = false;

    /**
     * 用户选择的物料
     */
    protected Set<Long> userSelMatIdsCache = null;

    /**
     * 当前准备计算的设置里面的物料
     */
    private Set<Long> curSettingUserSelMatIdsCache;

    /**
     * 当前设置计提的物料
     */
    protected Set<Long> curSettingProvMatIdsCache;

    /**
     * 当前计提的库存组织
     */
    protected Set<Long> curProvInvOrgIds;

    /**
     * 不按仓库组计提时的分组字段
     */
    private static final String[] calNoWareGroups = new String[] {"balmatgroup", "baseunit", "balgrouplnum", "balmaterial", "balbaseunit"};
    /**
     * 按仓库组计提时的分组字段
     */
    private static final String[] calHasWareGroups = new String[] {"balmatgroup", "balwaregroup", "baseunit", "balgrouplnum", "balwaregrouplnum", "balmaterial", "balbaseunit"};
    /**
     * 根据物料id过滤数据时，过滤的每组id的长度
     */
    private int batchSize = 100000;
    /**
     * 当前期间最后一天
     */
    protected Date curPeriodLastDay;

    /**
     * Serves both as the end-period value that marks an open provision entry and as the upper
     * bound of the whole inventory-age range.
     */
    protected static final int MAX_AGETO = 999999;

    /**
     * This constant and the two below are extraction-way values and also field names on the
     * setting and the entry.
     */
    protected static final String MATERIAL = "material";

    protected static final String MATERIALGROUP = "materialgroup";

    protected static final String WAREHOUSEGROUP = "warehousegroup";

    /**
     * 构造方法
     *
     * @param fallPriceParam        跌价准备设置参数
     * @param fallPriceExtractParam 跌价准备提取参数
     */
    public AbstractFallPriceProvCal(FallPriceSettingParam fallPriceParam, FallPriceExtractParam fallPriceExtractParam) {
        // Both parameters are assigned before init runs, because init reads each of them.
        this.fallPriceParam = fallPriceParam;
        this.fallPriceExtractParam = fallPriceExtractParam;
        // init is overridable and runs inside the constructor, so a subclass override runs before
        // that subclass's own field initializers.
        init();
    }

    /**
     * 初始化计提性参数
     */
    protected void init() {
        // 初始化是否包含差异参数
        this.isContainDiffer = (boolean) ParamsHelper.getAppParam((Long) this.fallPriceExtractParam.getCalOrgId(), "iscontaindiffer");

        // 计提准备计提维度时，需要考虑参与计算范围的维度
        String[] curProvDims = this.fallPriceParam.getProvDims();
        // The union of provision and calculation dimensions is built only to test whether
        // storageorgunit is already among them.
        Set<String> curProvDimSets = new HashSet<>(Arrays.asList(curProvDims));
        curProvDimSets.addAll(Arrays.asList(this.fallPriceParam.getCurDims()));
        //如果计提维度和参与计算范围中没有库存组织时，需要默认添加
        if (curProvDimSets.add("storageorgunit")) {
            this.fallPriceParam.setProvDims(ArrayUtils.concatAll(this.fallPriceParam.getProvDims(), new String[][] {{"storageorgunit"}}));
            this.isAddStorOrg = true;
        }

        // 当前期间最后一天
        this.curPeriodLastDay = DateUtils.getDayEndTime(this.fallPriceExtractParam.getCurPeriodLastDay());
    }

    @Override
    public DataSet getExtractDataSet() {
        return null;
    }

    /**
     * 填充跌价基础数据信息
     *
     * @param seq      分录序号
     * @param row      一行数据
     * @param entryDyc 分录动态对象
     */
    protected void setFixEntryInfo(int seq, Row row, DynamicObject entryDyc) {
        // By default the entry's material group and warehouse group are copied from same-named row
        // columns.
        String materialGroupf = MATERIALGROUP;
        String warehouseGroupf = WAREHOUSEGROUP;
        //按物料组计提时，计提的物料组按明细层记录
        if (MATERIALGROUP.equals(this.fallPriceParam.getExtractWay())) {
            // In material-group mode the entry records the leaf group that getSettingDs attached
            // to each material, not the possibly higher group of the setting row.
            materialGroupf = "detailmatgroup";
        }
        entryDyc.set(MATERIALGROUP, row.get(materialGroupf));
        entryDyc.set(WAREHOUSEGROUP, row.get(warehouseGroupf));
        // Material and base unit come from the balance side of the join (bal* aliases), not from
        // the setting side.
        entryDyc.set(MATERIAL, row.get("balmaterial"));
        entryDyc.set("baseunit", row.get("balbaseunit"));
        // 保质期起止
        Integer expiryDateFrom = row.getInteger("expirydatefrom");
        Integer expiryDateTo = row.getInteger("expirydateto");
        entryDyc.set("expirydatefrom", expiryDateFrom);
        entryDyc.set("expirydateto", expiryDateTo);

        // 库龄起止
        Integer invAgeFrom = row.getInteger("invagefrom");
        Integer invAgeTo = row.getInteger("invageto");
        entryDyc.set("invagefrom", invAgeFrom);
        entryDyc.set("invageto", invAgeTo);

        // 结束期间
        entryDyc.set("endperiod", MAX_AGETO);
        // Together with the end period set just above (MAX_AGETO), this marks the entry as open
        // and owned by an organization, as the balance filters expect.
        entryDyc.set("ownertype", "bos_org");

        // 参与计算维度
        for (String dim : this.fallPriceParam.getCurDims()) {
            // Blank dimension names are skipped. Each remaining dimension is copied by name, so
            // the row must contain a column for it.
            if (!"".equals(dim)) {
                entryDyc.set(dim, row.get(dim));
            }
        }

        // 计提维度
        for (String dim : this.fallPriceParam.getProvDims()) {
            if (!"".equals(dim)) {
                entryDyc.set(dim, row.get(dim));
            }
        }

        // 分录序号
        entryDyc.set("seq", seq);
    }

    /**
     * 计算实际金额，可变现金额
     *
     * @param row        一行数据
     * @param entryDyc   动态对象
     */
    protected void calRealAmt(Row row, DynamicObject entryDyc) {
        // Precondition: the entry already holds baseQty, amount and baseprice, for example written
        // by setZeroValue and the caller.
        int amtPrecision = this.fallPriceParam.getCurrencyAmtPrecision();
        BigDecimal unitRealPrice = row.getBigDecimal("unitrealizableamount");

        //计算跌价比例
        BigDecimal fallPriceScale = row.getBigDecimal("fallpricescale").divide(new BigDecimal(100), 4, RoundingMode.HALF_UP);
        // The entry field is read as "baseQty" with a capital Q, the same name setZeroValue
        // writes.
        BigDecimal baseQty = entryDyc.getBigDecimal("baseQty");
        BigDecimal amount = entryDyc.getBigDecimal("amount");
        // A zero or negative quantity yields a unit realizable amount of zero, which avoids
        // dividing by zero.
        boolean qtyLessEqualZero = baseQty.compareTo(BigDecimal.ZERO) <= 0;
        //设定了跌价比例，根据比例计算
        if (fallPriceScale.compareTo(BigDecimal.ZERO) > 0) {
            // Ratio path: the scale is a percentage divided by 100 to four places. With scale 20
            // and amount 1000 the realizable amount is 800, and with quantity 50 the unit amount
            // is 16.
            entryDyc.set("fallpricescale", row.getBigDecimal("fallpricescale"));
            entryDyc.set("realizableamount", amount.multiply(BigDecimal.ONE.subtract(fallPriceScale)).setScale(amtPrecision, RoundingMode.HALF_UP));
            if (qtyLessEqualZero) {
                entryDyc.set("unitrealizableamount", BigDecimal.ZERO);
            } else {
                entryDyc.set("unitrealizableamount", entryDyc.getBigDecimal("realizableamount").divide(baseQty, 10, RoundingMode.HALF_UP));
            }
        } else {
            // Price path: with baseprice 20 and unit realizable 16, the scale is (20-16)/20 =
            // 0.2000 times 100 = 20.0000, and the realizable amount is 50 × 16 = 800.
            BigDecimal basePrice = entryDyc.getBigDecimal("baseprice");
            // A zero base price would make the scale division fail, so the scale is set to zero
            // instead.
            if (basePrice.compareTo(BigDecimal.ZERO) == 0) {
                entryDyc.set("fallpricescale", BigDecimal.ZERO);
            } else {
                entryDyc.set("fallpricescale", (basePrice.subtract(unitRealPrice)).divide(basePrice, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)));
            }
            entryDyc.set("unitrealizableamount", unitRealPrice);
            entryDyc.set("realizableamount", baseQty.multiply(unitRealPrice).setScale(amtPrecision, RoundingMode.HALF_UP));
        }

        // 需计提金额 = 期末成本 - 可变现金额
        BigDecimal reqAmount = amount.subtract(entryDyc.getBigDecimal("realizableamount"));

        // 已提：存在前次计提明细时 = 前次需计提金额 - 抵冲金额
        BigDecimal hasAmount = BigDecimal.ZERO;

        // 补提 = 需计提金额 - 已提
        BigDecimal repAmount;
        // Required amount is period-end cost minus realizable amount; in the examples above, 1000
        // - 800 = 200.
        entryDyc.set("requireamount", reqAmount);

        // entryid comes from the left join in matBalAccJoinProvBillDs. It is null or 0 when no
        // open earlier entry matched.
        Long preEntryId = row.getLong("entryid");

        boolean exitPreEntry = preEntryId != null && !preEntryId.equals(0L);
        if (exitPreEntry) {
            entryDyc.set("preentryid", preEntryId);
            // Already provisioned is the earlier required amount minus its offset amount. For 150
            // and 30 that gives 120, so the replenishment is 200 - 120 = 80. Initial bills supply
            // their hasamount as requireamount.
            hasAmount = row.getBigDecimal("requireamount").subtract(row.getBigDecimal("rushamount"));
            entryDyc.set("hasamount", hasAmount);
        }
        repAmount = reqAmount.subtract(hasAmount);

        entryDyc.set("replenishamount", repAmount);
    }

    /**
     * 填充单据头信息
     *
     * @param provDyc       动态对象
     * @param number        单据编号
     */
    protected void setBillHeadInfo(DynamicObject provDyc, String number) {
        // Business date and booking date use the start of the period's last day, while the
        // curPeriodLastDay field holds its end.
        int curPeriodNum = this.fallPriceExtractParam.getCurrentPeriodNum();
        provDyc.set("costaccount", this.fallPriceExtractParam.getCostAccountId());
        provDyc.set("org", this.fallPriceExtractParam.getCalOrgId());
        provDyc.set("billno", number);
        provDyc.set("periodid", this.fallPriceExtractParam.getCurrentPeriodId());
        provDyc.set("period", curPeriodNum);
        provDyc.set("bizdate", DateUtils.getDayStartTime(this.fallPriceExtractParam.getCurPeriodLastDay()));
        provDyc.set("bookdate", DateUtils.getDayStartTime(this.fallPriceExtractParam.getCurPeriodLastDay()));
        provDyc.set("accsetting", this.fallPriceParam.getSettingId());
        provDyc.set("currency", this.fallPriceExtractParam.getCurrencyId());
        // New bills start with status "A" and are not initial bills. Creator and modifier are the
        // current request user.
        provDyc.set("billstatus", "A");
        provDyc.set("isinitbill", false);
        provDyc.set("creator", RequestContext.get().getUserId());
        provDyc.set("createtime", new Date());
        provDyc.set("modifier", RequestContext.get().getUserId());
        provDyc.set("modifytime", new Date());
    }

    /**
     * 批量更新已计提明细的结束期间
     *
     * @param entryIds 每行为结束期间和分录id
     */
    protected void updateLastProvEndPeriod(List<Object[]> entryIds) {
        // Each Object[] must hold the end period first and the entry id second, matching the
        // placeholder order.
        String updateLastProvSQL = "update t_cal_price_proventry set fendperiod = ? where fentryid = ?";
        DB.executeBatch(DBRoute.of("cal"), updateLastProvSQL, entryIds);
    }

    /**
     * 匹配计提单
     *
     * @param matBalAccDs 余额账连接装配ds
     * @return DataSet
     */
    protected DataSet matBalAccJoinProvBillDs(DataSet matBalAccDs) {
        // 构造匹配计提单基本信息
        DataSet proBillDs = getProvBillDs();

        // 按物料、保质期、库龄、参与计算维度、计提维度关联计提单
        JoinDataSet matBalAccProBillDs = matBalAccDs.leftJoin(proBillDs);
        // A left join keeps every balance row. Rows with no open provision entry get null entryid,
        // requireamount and rushamount.
        matBalAccProBillDs.on("balmaterial", MATERIAL);
        // Warehouse group is a key only in warehouse-group mode. Otherwise material and the
        // dimensions below decide the match.
        if (WAREHOUSEGROUP.equals(this.fallPriceParam.getExtractWay())) {
            matBalAccProBillDs.on(WAREHOUSEGROUP, WAREHOUSEGROUP);
        }

        // Calculation dimensions and then provision dimensions must match exactly, blank names
        // excluded.
        String[] joinDims = getSetAndProvDims();
        joinOnDims(joinDims, matBalAccProBillDs);

        // Age and expiry ranges must be equal, so a setting whose range changed will not match
        // entries made under the old range.
        matBalAccProBillDs.on("invagefrom", "invagefrom");
        matBalAccProBillDs.on("invageto", "invageto");
        matBalAccProBillDs.on("expirydatefrom", "expirydatefrom");
        matBalAccProBillDs.on("expirydateto", "expirydateto");
        // The result keeps all balance columns plus the three earlier-entry columns that
        // calRealAmt reads.
        matBalAccDs = matBalAccProBillDs.select(matBalAccDs.getRowMeta().getFieldNames()
                                              , new String[] {"entryid"
                                                            , "requireamount"
                                                            , "rushamount"}).finish();
        return matBalAccDs;
    }


    /**
     * 排除本期已计提或已收集的物料
     *
     * @param matBalDs     物料余额数据
     * @param curProvRevDs 本次计提单或本次收集表中的物料
     * @return DataSet
     */
    protected DataSet setBalJoinCurProvRevDs(DataSet matBalDs, DataSet curProvRevDs) {
        // Left join from balances to materials already in this period's provision or collection
        // bills.
        JoinDataSet mstJoinCurProvRevDs = matBalDs.leftJoin(curProvRevDs);
        Boolean isSplitInvOrg = CalDbParamServiceHelper.getBoolean("fallprice_split_invorg");
        // When the database parameter splits provisions by inventory organization, a material
        // counts as handled only within the same organization.
        if (isSplitInvOrg) {
            mstJoinCurProvRevDs = mstJoinCurProvRevDs.on("storageorgunit", "storageorgunit");
        }
        // 排除本次已生成的或收集的物料
        matBalDs = mstJoinCurProvRevDs.on("balmaterial", "billmaterial")
                .select(matBalDs.getRowMeta().getFieldNames(), new String[] {"billmaterial"})
                .finish().filter("billmaterial is null");
        // Balance rows whose material matched carry a non-null billmaterial and are dropped. Only
        // materials not yet provisioned or collected this period remain.
        return matBalDs;
    }

    /**
     * 获取按物料分组时，分组维度字段
     *
     * @param settingDsFields 设置数据集ds中的字段
     * @return 分组字段
     */
    protected Set<String> getSetAndBalGroupDims(String[] settingDsFields) {
        // Warehouse-group mode adds the warehouse-group columns to the grouping keys.
        String[] calGroups = calNoWareGroups;
        if (WAREHOUSEGROUP.equals(this.fallPriceParam.getExtractWay())) {
            calGroups = calHasWareGroups;
        }

        // 计提维度 + 设置数据集ds中的字段 + 按物料或按组合的分组字段
        String[] groupFields = ArrayUtils.concatAll(this.fallPriceParam.getProvDims()
                , new String[][] {(String[]) ArrayUtils.concatAll(settingDsFields, new String[][] {calGroups})});
        // The set removes duplicates, for example a dimension that appears both in the provision
        // dimensions and in the setting fields.
        return new HashSet<>(Arrays.asList(groupFields));
    }

    /**
     * 获取参与计算范围和计提维度
     *
     * @return 维度字段
     */
    protected String[] getSetAndProvDims() {
        // Calculation dimensions come first and provision dimensions after, which is the order
        // joinOnDims applies them as join keys.
        String[] joinDims = ArrayUtils.concatAll(this.fallPriceParam.getCurDims(), new String[][] {this.fallPriceParam.getProvDims()});
        return joinDims;
    }

    private void removeStorgOrgDimIfAdd(Set<String> groupFieldDists) {
        // This undoes the storageorgunit added by init, both on the shared fallPriceParam and in
        // the given set. Later getProvDims calls no longer return it.
        if (this.isAddStorOrg) {
            List<String> newProDims = new ArrayList<>(Arrays.asList(this.fallPriceParam.getProvDims()));
            newProDims.remove("storageorgunit");
            this.fallPriceParam.setProvDims(newProDims.toArray(new String[0]));
            groupFieldDists.remove("storageorgunit");
        }
    }

    /**
     * 关联设置集和余额账
     *
     * @param settingDs 设置数据集
     * @param balDs 余额账
     * @param groupFieldDists 分组字段
     * @return DataSet
     */
    protected DataSet settingJoinBalDs(DataSet settingDs, Set<String> groupFieldDists, DataSet balDs) {
        // The setting columns are captured before the join so they lead the selected output.
        String[] settingDsFields = settingDs.getRowMeta().getFieldNames();
        // This is an inner join, so setting rows without balances and balances outside the setting
        // are both dropped.
        JoinDataSet settingJoinBalDs = settingDs.join(balDs);

        // Warehouse-group settings match on the balance warehouse group. Other settings match on
        // material, which in material-group mode is the expanded material from getSettingDs.
        if (WAREHOUSEGROUP.equals(this.fallPriceParam.getExtractWay())) {
            settingJoinBalDs.on(WAREHOUSEGROUP, "balwaregroup");
        } else {
            settingJoinBalDs.on(MATERIAL, "balmaterial");
        }

        joinOnDims(this.fallPriceParam.getCurDims(), settingJoinBalDs);

        // 获取计提的维度
        String[] provDims = this.fallPriceParam.getProvDims();

        // Provision dimensions already among the calculation dimensions are taken from the setting
        // side, so only the rest are selected from the balance side.
        Set<String> provDimDists = new HashSet<>(Arrays.asList(provDims));
        provDimDists.removeAll(Arrays.asList(this.fallPriceParam.getCurDims()));

        //库龄范围为全部时取备份的期末实际成本
        String periodEndActCost = "case when invagefrom = 0 and invageto = 999999 then periodendactualcostbak else periodendactualcost end as periodendactualcost";
        // When the age range spans 0 to MAX_AGETO, the untouched backup column
        // periodendactualcostbak replaces periodendactualcost.
        DataSet matBalDs = settingJoinBalDs.select(settingDsFields
                        , ArrayUtils.concatAll(provDimDists.toArray(new String[0])
                                , new String[][] {{periodEndActCost
                                                 , "periodendstandardcost"
                                                 , "periodendqty"
                                                 , "balmatgroup"
                                                 , "balwaregroup"
                                                 , "baseunit"
                                                 , "balgrouplnum"
                                                 , "balwaregrouplnum"
                                                 , "balmaterial"
                                                 , "balbaseunit"
                                                 , "accounttype"}}))
                .finish();

        //按分组字段和核算类型汇总
        matBalDs = matBalDs.groupBy(ArrayUtils.concatAll(groupFieldDists.toArray(new String[0]), new String[][] {{"accounttype"}}))
                .sum("periodendactualcost").sum("periodendstandardcost").sum("periodendqty")
                .finish();

        // The sums are grouped by the given fields plus accounttype, so standard-cost (D) rows and
        // actual-cost rows stay separate.
        return matBalDs;
    }

    /**
     * 获取余额表数据
     *
     * @return DataSet
     */
    protected DataSet getPeriodBalDs() {
        // Both balance models return the same aliases: periodendactualcost,
        // periodendactualcostbak, periodendstandardcost, periodendqty and the bal* fields.
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        DataSet balDs;
        if (isNewBalance) {
            balDs = getNewBalDs(this.isContainDiffer);
        } else {
            balDs = getBalDs(this.isContainDiffer);
        }
        return balDs;
    }

    /**
     * Builds extra select terms for the setting entry; dimensions {"project", ""} give
     * ",entry.project as project".
     */
    private String getEntrySetDimSelectsStr(FallPriceSettingParam fallPriceParam) {
        String[] curDims = fallPriceParam.getCurDims();
        StringBuilder select = new StringBuilder();
        for (String curDim : curDims) {
            if (!"".equals(curDim)) {
                select.append(",entry.").append(curDim).append(" as ").append(curDim);
            }
        }
        return select.toString();
    }

    /**
     * 获取设置数据集
     *
     * @return DataSet
     */
    @SuppressWarnings("unchecked")
    protected DataSet getSettingDs() {
        // 设置当前有效使用的用户选择物料
        cacheCurSettingUserSelMatIds();

        //获取物料组层级码分隔符
        String matGroupDLM = FallPriceHelper.getMatGroupDLM();

        // The user-selection cache is rebuilt at the top of this method, before any query uses it.
        String entryDimSelects = getEntrySetDimSelectsStr(this.fallPriceParam);
        QFilter settingIdf = new QFilter("id", "=", this.fallPriceParam.getSettingId());
        // A null or zero material-group standard on the setting falls back to a fixed standard id,
        // so the join on standard below always has a key.
        String mgsSel = String.format("case when (materialgroupstandard is null or materialgroupstandard = 0) then %s else materialgroupstandard end as materialgroupstandard", 730148448254487552L);
        String selectFields = "id settingid,provisionway,calorg,costaccount,costaccount.costtype setcosttype,currency,entry.materialgroup materialgroup, entry.materialgroup.longnumber grouplnum"
                + ",entry.warehousegroup warehousegroup, entry.warehousegroup.longnumber warehousegrouplnum"
                + ",entry.material material,entry.invagefrom invagefrom,entry.invageto invageto,entry.expirydatefrom expirydatefrom,entry.expirydateto expirydateto"
                + ",entry.fallpricescale fallpricescale,entry.unitrealizableamount unitrealizableamount" + entryDimSelects + "," + mgsSel;

        //选择了物料，取选择的物料和entry中物料的交集
        if (MATERIAL.equals(this.fallPriceParam.getExtractWay()) && curSettingUserSelMatIdsCache != null) {
            // In material mode the setting entries are restricted to the effective user-selected
            // materials. A null cache means no restriction.
            settingIdf.and("entry.material", "in", curSettingUserSelMatIdsCache);
        }
        DataSet settingDs = QueryServiceHelper.queryDataSet("FallPriceExtractor.getSettingDscal_fallprice_setting", "cal_fallprice_setting", selectFields, new QFilter[] {settingIdf}, null);

        if (MATERIALGROUP.equals(this.fallPriceParam.getExtractWay())) {
            List<Long> matGroupIds = new ArrayList<>(16);
            // Iterates over a copy so that settingDs can still be joined afterwards.
            for(Row row : settingDs.copy()) {
                matGroupIds.add(row.getLong(MATERIALGROUP));
            }

            // 获取设置里面的物料
            DataSet materialDataSet = getMatIdsByStandGroup(matGroupIds, curSettingUserSelMatIdsCache);
            // Null means the setting listed no groups, so settingDs keeps its own material column.
            if (materialDataSet != null) {
                //明细层的物料组，或有下层时包含下层的物料组
                String format = "matgrouplnum = grouplnum or StartsWith(matgrouplnum,grouplnum + '%s')";
                // For group long number 01, the filter keeps materials whose group is 01 or starts
                // with 01 plus the separator, so 010 is not treated as a child.
                format = String.format(format, matGroupDLM);
                // The setting's material column is removed so that each material comes from the
                // group detail instead.
                List<String> settingFields = new ArrayList<>(Arrays.asList(settingDs.getRowMeta().getFieldNames()));
                // 物料替换为物料组下物料
                settingFields.remove("material");
                // Every setting row pairs with every material of the same standard, and the filter
                // then keeps those under the row's group.
                settingDs = settingDs.join(materialDataSet)
                        .on("materialgroupstandard", "standard")
                        .select(settingFields.toArray(new String[0]), new String[] {"material", "matgrouplnum", "detailmatgroup"})
                        .finish()
                        .filter(format);
            }
        }
        // 获取设置中有效使用的物料
        cacheCurSettingMatIds(settingDs);
        // Before returning, the provision material and inventory-organization caches have been
        // refreshed from this dataset.
        return settingDs;
    }

    private void cacheCurSettingMatIds(DataSet settingDs) {
        // Both caches are rebuilt on every call. An empty material set later makes
        // queryDataSetSplitMatConc return no rows.
        this.curSettingProvMatIdsCache = new HashSet<>(16);
        this.curProvInvOrgIds = new HashSet<>(16);

        // 按组合计提，取用户选择的物料
        if (this.fallPriceParam.getExtractWay().equals(WAREHOUSEGROUP)) {
            // Warehouse-group rows carry no material, so the effective user selection is used.
            // When it is null, balance queries run without a material filter.
            if (this.curSettingUserSelMatIdsCache != null) {
                this.curSettingProvMatIdsCache = this.curSettingUserSelMatIdsCache;
            } else {
                this.curSettingProvMatIdsCache = null;
            }
        } else {
            // Organization ids are collected only when the setting dataset has a storageorgunit
            // column.
            boolean isConInvOrg = Arrays.asList(settingDs.getRowMeta().getFieldNames()).contains("storageorgunit");
            for(Row row : settingDs.copy()) {
                Long materialId = row.getLong("material");
                // Rows with a null or zero material are ignored, together with their organization.
                if (materialId != null && !materialId.equals(0L)) {
                    this.curSettingProvMatIdsCache.add(materialId);
                    if (!isConInvOrg) {
                        continue;
                    }
                    Long storageorgunit = row.getLong("storageorgunit");
                    if (storageorgunit != null && !storageorgunit.equals(0L)) {
                        this.curProvInvOrgIds.add(storageorgunit);
                    }
                }
            }
        }
    }

    private void cacheCurSettingUserSelMatIds() {
        // Null here means no restriction. A later empty set means nothing matched.
        this.curSettingUserSelMatIdsCache = null;
        if (this.userSelMatIdsCache != null) {
            // A copy is taken so that retainAll below leaves the caller's set unchanged.
            this.curSettingUserSelMatIdsCache = new HashSet<>(16);
            this.curSettingUserSelMatIdsCache.addAll(this.userSelMatIdsCache);
        }
        // Materials under the groups chosen for this run, limited by the user's selection.
        DataSet matDs = getMatIdsByStandGroup(this.fallPriceExtractParam.getMatGroupIds(), this.userSelMatIdsCache);
        if (matDs != null) {
            Set<Long> matGroupMatIds = new HashSet<>(16);
            for(Row row : matDs) {
                matGroupMatIds.add(row.getLong(MATERIAL));
            }
            // Without a user selection the group materials are used alone. Otherwise the two are
            // intersected: {1,2,3} and {2,3,4} give {2,3}.
            if (this.curSettingUserSelMatIdsCache == null) {
                this.curSettingUserSelMatIdsCache = matGroupMatIds;
            } else {
                this.curSettingUserSelMatIdsCache.retainAll(matGroupMatIds);
            }
        }

        // 按物料分类过滤物料
        filterMatCat();
    }

    private DataSet getNewBalDs(Boolean isContainDiffer) {
        StringBuilder balSelects = new StringBuilder();
        // Balance fields are aliased bal* so they do not collide with the setting's material and
        // group columns after the join.
        balSelects.append("accounttype,material balmaterial,material.baseunit balbaseunit, material.group balmatgroup, material.group.longnumber balgrouplnum,");
        balSelects.append("warehouse.group balwaregroup, warehouse.group.longnumber balwaregrouplnum,").append("baseunit").append(",calrange");
        balSelects.append(",caldimension.caldimension as caldimensionstr,baseqty_bal as periodendqty,");


        //期末实际成本同时存入备份字段
        String periodEndActCostSel = "case when accounttype <> 'D' then actualcost_bal else 0 end as ";
        // Non-D rows carry actual cost. D rows carry 0 here and put standard cost, plus cost
        // difference when isContainDiffer, in periodendstandardcost.
        balSelects.append(periodEndActCostSel).append("periodendactualcost").append(",");
        balSelects.append(periodEndActCostSel).append("periodendactualcostbak").append(",");
        if (isContainDiffer) {
            balSelects.append("case when accounttype = 'D' then standardcost_bal + costdiff_bal else 0 end as ").append("periodendstandardcost").append(",");
        } else {
            balSelects.append("case when accounttype = 'D' then standardcost_bal else 0 end as ").append("periodendstandardcost").append(",");
        }

        String dimStr = CalBalanceModelHelper.getDimFields(false);
        // 保证查询字段里面有核算组织
        if (!dimStr.contains("calorg")) {
            // calorg is always grouped on below, so it is selected even when the dimension list
            // lacks it.
            balSelects.append("calorg,");
        }
        balSelects.append(dimStr);
        // 构建余额账表filter,期间小于等于当前期间，结束期间大于当前期间
        List<QFilter> balFilter = new ArrayList<>(16);
        // A balance row is valid for the current period when it started at or before that period
        // and ends after it. A row from period 3 with end period 6 is read for periods 3 to 5.
        QFilter periodf = new QFilter("period", "<=", this.fallPriceExtractParam.getCurrentPeriodNum());
        periodf.and(new QFilter("endperiod", ">", this.fallPriceExtractParam.getCurrentPeriodNum()));
        QFilter acctf = new QFilter("costaccount", "=", this.fallPriceExtractParam.getCostAccountId());
        balFilter.add(periodf);
        balFilter.add(acctf);
        QFilter ownerTypef = new QFilter("ownertype", "=", "bos_org");
        balFilter.add(ownerTypef);

        // The three computed case columns are declared BigDecimal in the row meta that the split
        // query uses.
        RowMeta rowMeta = ORM.create().createRowMeta("cal_bal", balSelects.toString());
        rowMeta.getField("periodendactualcost").setDataType(DataType.BigDecimalType);
        rowMeta.getField("periodendactualcostbak").setDataType(DataType.BigDecimalType);
        rowMeta.getField("periodendstandardcost").setDataType(DataType.BigDecimalType);

        // 按分批拆分查询
        DataSet balDs = queryDataSetSplitMatConc("cal_bal", balSelects.toString(), balFilter, MATERIAL, rowMeta, "storageorgunit");

        // 按物料、物料组、参与计算维度、计量单位分组累加余额表
        List<String> groupDims = new ArrayList<>(Arrays.asList(dimStr.split(",")));
        groupDims.add("baseunit");
        groupDims.add("balmaterial");
        groupDims.add("balbaseunit");
        groupDims.add("balmatgroup");
        groupDims.add("balgrouplnum");
        groupDims.add("balwaregroup");
        groupDims.add("balwaregrouplnum");
        groupDims.add("calrange");
        groupDims.add("caldimensionstr");
        groupDims.add("calorg");
        groupDims.add("accounttype");

        // Within a group the quantity takes the maximum, while the cost columns are summed.
        balDs = balDs.groupBy(groupDims.toArray(new String[0]))
                .max("periodendqty")
                .sum("periodendactualcost")
                .sum("periodendactualcostbak")
                .sum("periodendstandardcost")
                .finish();
        return balDs;
    }

    /**
     * All balance and bill loads go through this method, so they share its material and
     * organization restrictions.
     */
    protected DataSet queryDataSetSplitMatConc(String entity, String selects, List<QFilter> otherFilters, String matField, RowMeta rowMeta, String invOrgField) {
        // 设置物料为空，返回空的数据集
        if (this.curSettingProvMatIdsCache != null && this.curSettingProvMatIdsCache.isEmpty()) {
            // An empty but non-null cache means the setting matched no material. An empty dataset
            // with the given row meta is returned and nothing is queried.
            DataSet emptyDs = Algo.create(getClass().getName()).createDataSet(new ArrayList(16), rowMeta);
            return emptyDs;
        }
        Boolean isSplitInvOrg = CalDbParamServiceHelper.getBoolean("fallprice_split_invorg");
        // 根据参数控制新增库存组织过滤条件
        if (isSplitInvOrg && StringUtils.isNotEmpty(invOrgField)) {
            // The organization filter is appended to the caller's list, so it also applies to any
            // later use of that list.
            otherFilters.add(new QFilter(invOrgField, "=", this.fallPriceExtractParam.getInvOrgId()));
        }

        List<OrmInput> billOIs = new ArrayList<>(16);
        // Without a material cache a single unrestricted query is built.
        if (this.curSettingProvMatIdsCache == null) {
            OrmInput billOI = new OrmInput(getClass().getName(), entity, selects, otherFilters.toArray(new QFilter[0]), rowMeta);
            billOIs.add(billOI);
        } else {
            // 按每批batchSize个物料进行in查询
            List<List<Long>> materialIds = Lists.partition(new ArrayList<>(this.curSettingProvMatIdsCache), this.batchSize);
            // Material ids are split into batches of batchSize. 250000 ids give three inputs of
            // 100000, 100000 and 50000, each with an IN filter plus the shared filters.
            materialIds.forEach(list -> {
                List<QFilter> curFilters = new ArrayList<>(16);
                curFilters.add(new QFilter(matField, "in", list));
                curFilters.addAll(otherFilters);
                OrmInput billOI = new OrmInput(getClass().getName(), entity, selects, curFilters.toArray(new QFilter[0]), rowMeta);
                billOIs.add(billOI);
            });
        }

        // All inputs are read into one combined dataset through the algo engine.
        Algo algo = Algo.create(getClass().getName());
        DataSet dataSet = algo.createDataSet(billOIs.toArray(new OrmInput[billOIs.size()]));
        return dataSet;
    }

    private DataSet getBalDs(Boolean isContainDiffer) {
        StringBuilder balSelects = new StringBuilder();
        // The old balance model also selects costaccount and a plain material column, which
        // buildGetStdParams reads.
        balSelects.append("accounttype,calorg,costaccount,material,material balmaterial,material.baseunit balbaseunit, material.group balmatgroup, material.group.longnumber balgrouplnum,");
        balSelects.append("warehouse.group balwaregroup, warehouse.group.longnumber balwaregrouplnum, baseunit,calrange,caldimension.caldimension as caldimensionstr,periodendqty,");
        //期末实际成本同时存入备份字段
        String periodEndActCostSel = "case when accounttype <> 'D' then periodendactualcost else 0 end as ";
        balSelects.append(periodEndActCostSel).append("periodendactualcost").append(",");
        balSelects.append(periodEndActCostSel).append("periodendactualcostbak").append(",");
        if (isContainDiffer) {
            balSelects.append("case when accounttype = 'D' then periodendstandardcost + periodendcostdiff else 0 end as ").append("periodendstandardcost").append(",");
        } else {
            balSelects.append("case when accounttype = 'D' then periodendstandardcost else 0 end as ").append("periodendstandardcost").append(",");
        }

        String[] dimFields = this.fallPriceExtractParam.getAllDims().toArray(new String[0]);
        balSelects.append(StringUtils.join(dimFields, ","));
        // Calculation dimensions used by standard cost are appended. A name is skipped when it
        // already occurs anywhere in the select text, even as part of another field.
        getCostCalDimensionStr(balSelects, StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr()));
        // 构建余额账表filter,期间小于等于当前期间，结束期间大于当前期间
        List<QFilter> balFilter = new ArrayList<>(16);
        QFilter periodf = new QFilter("period", "<=", this.fallPriceExtractParam.getCurrentPeriodNum());
        periodf.and(new QFilter("endperiod", ">", this.fallPriceExtractParam.getCurrentPeriodNum()));
        QFilter acctf = new QFilter("costaccount", "=", this.fallPriceExtractParam.getCostAccountId());
        balFilter.add(periodf);
        balFilter.add(acctf);
        QFilter ownerTypef = new QFilter("ownertype", "=", "bos_org");
        balFilter.add(ownerTypef);

        RowMeta rowMeta = ORM.create().createRowMeta("cal_balance", balSelects.toString());
        rowMeta.getField("periodendactualcost").setDataType(DataType.BigDecimalType);
        rowMeta.getField("periodendactualcostbak").setDataType(DataType.BigDecimalType);
        rowMeta.getField("periodendstandardcost").setDataType(DataType.BigDecimalType);
        // 按分批拆分查询
        DataSet balDs = queryDataSetSplitMatConc("cal_balance", balSelects.toString(), balFilter, MATERIAL, rowMeta, "storageorgunit");

        return balDs;
    }

    private void getCostCalDimensionStr(StringBuilder select, Set<String> calDimensionSet) {
        if (calDimensionSet != null && calDimensionSet.size() > 0) {
            String tempStr = select.toString();
            for (String calDimension : calDimensionSet) {
                if (!tempStr.contains(calDimension)) {
                    select.append(",");
                    select.append(calDimension);
                }
            }
        }
    }

    /**
     * Blank names are skipped, and each remaining dimension joins on a same-named column on both
     * sides.
     */
    protected void joinOnDims(String[] curDims, JoinDataSet settingJoinBalDs) {
        for (String dimStr : curDims) {
            if (!"".equals(dimStr)) {
                settingJoinBalDs.on(dimStr, dimStr);
            }
        }
    }

    /**
     * 获取按物料分组的本计算期间关联的计提或收集信息
     *
     * @return DataSet 无数据返回空数据集
     */
    protected DataSet getCurPeriodProvRecMatDs() {
        List<QFilter> accRecordFilter = new ArrayList<>(16);
        QFilter periodNumf = new QFilter("period", "=", this.fallPriceExtractParam.getCurrentPeriodNum());
        QFilter acctf = new QFilter("costaccount", "=", this.fallPriceExtractParam.getCostAccountId());
        accRecordFilter.add(periodNumf);
        accRecordFilter.add(acctf);
        // Only material and inventory organization are needed, because the result serves as an
        // exclusion list in setBalJoinCurProvRevDs.
        String selectFields = "entry.material billmaterial,entry.storageorgunit storageorgunit";
        RowMeta rowMeta = ORM.create().createRowMeta("cal_price_provbill", selectFields);
        DataSet provDs = queryDataSetSplitMatConc("cal_price_provbill", selectFields, accRecordFilter, "entry.material", rowMeta, "entry.storageorgunit");
        Boolean isRevAndProv = (Boolean) ParamsHelper.getAppParam((Long) this.fallPriceExtractParam.getCalOrgId(), "revandprov");
        // When the revandprov parameter is false, this period's collection bills are excluded as
        // well as provision bills.
        if (!isRevAndProv) {
            RowMeta revRowMeta = ORM.create().createRowMeta("cal_price_revbill", selectFields);
            DataSet recDs = queryDataSetSplitMatConc("cal_price_revbill", selectFields, accRecordFilter, "entry.material", revRowMeta, "entry.storageorgunit");
            provDs = provDs.union(recDs);
        }
        // Grouping without aggregates yields distinct material and organization pairs.
        provDs = provDs.groupBy(new String[] {"billmaterial", "storageorgunit"}).finish();
        return provDs;
    }

    /**
     * 获取计提单基本信息
     *
     * @return DataSet
     */
    private DataSet getProvBillDs() {
        String entryDimSelects = StringUtils.join(this.fallPriceExtractParam.getEntryDims().toArray(new String[0]), ",");

        // 构建计提单基本信息
        List<QFilter> accRecordFilter = new ArrayList<>(16);
        // Only open entries are read, meaning those whose end period is still MAX_AGETO and not
        // yet closed by updateLastProvEndPeriod.
        QFilter periodNumf = new QFilter("entry.endperiod", "=", MAX_AGETO);
        QFilter acctf = new QFilter("costaccount", "=", this.fallPriceExtractParam.getCostAccountId());
        accRecordFilter.add(periodNumf);
        accRecordFilter.add(acctf);

        // 期初单据取已提金额作为需计提金额
        String proBillSelects = "entry.id as entryid, entry.material material,entry.warehousegroup as warehousegroup,case when isinitbill = '1' then entry.hasamount else entry.requireamount end as requireamount,entry.rushamount rushamount,"
                + "entry.invagefrom invagefrom,entry.invageto invageto,entry.expirydatefrom expirydatefrom,entry.expirydateto expirydateto," + entryDimSelects;
        RowMeta rowMeta = ORM.create().createRowMeta("cal_price_provbill", proBillSelects);
        // requireamount is a case expression, so its type is set to BigDecimal explicitly.
        rowMeta.getField("requireamount").setDataType(DataType.BigDecimalType);
        return queryDataSetSplitMatConc("cal_price_provbill", proBillSelects, accRecordFilter, "entry.material", rowMeta, "entry.storageorgunit");
    }

    /**
     * 获取标准成本数据
     *
     * @param matBalAccDs    余额账连接装配ds
     * @param settingBalGroupDims 按物料计提时需要分组的总维度
     * @param paramsMap      获取标准成本的参数
     * @return DataSet
     */
    @SuppressWarnings("unchecked")
    protected DataSet getStdMatCost(DataSet matBalAccDs, Set<String> settingBalGroupDims, Map<String, List<Map<String, Object>>> paramsMap) {
        //按物料计提时可能出现添加了库存组织，提取中需要移除
        removeStorgOrgDimIfAdd(settingBalGroupDims);
        // 包含差异时直接按分组维度累加期末成本和期末数量
        if (this.isContainDiffer) {
            // With differences included, the balance columns already hold the full cost, so no
            // standard price lookup is done. The input must already carry baseqty, actualamount
            // and standardamount.
            matBalAccDs = matBalAccDs.groupBy(settingBalGroupDims.toArray(new String[0]))
                    .sum("periodendactualcost").sum("periodendstandardcost")
                    .sum("periodendqty").sum("baseqty")
                    .sum("actualamount").sum("standardamount")
                    .finish();
            return matBalAccDs;
        }
        Date currPeriodLastDay = this.fallPriceExtractParam.getCurPeriodLastDay();
        Long calOrgId = (Long)fallPriceExtractParam.getCalOrgId();
        // In multi-factory accounting, standard prices are matched per inventory organization, so
        // the organizations in the balance rows are collected.
        boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calOrgId);
        Set<Long> storageIds = new HashSet<>(16);
        if(multifactoryaccountFlag){
            for(Row row:matBalAccDs.copy()){
                storageIds.add(row.getLong("storageorgunit"));
            }
        }
        // Cost types are those in effect on the period's last day: effective date on or before it
        // and invalid date after it.
        QFilter costtypeFilter = new QFilter("costaccount", "=", this.fallPriceExtractParam.getCostAccountId());
        costtypeFilter.and("effectdate", "<=", currPeriodLastDay);
        costtypeFilter.and("invaliddate", ">", currPeriodLastDay);
        if (multifactoryaccountFlag) {
        	costtypeFilter.and("storageorgunit", "in", storageIds);
        }

        DataSet costTypeData = QueryServiceHelper.queryDataSet("", "cal_bd_costtypeorg",
                "costaccount.id as costaccountId,storageorgunit.id as storageorgunitId,costtype.id as costtypeId",
                costtypeFilter.toArray(), null);
        DataSet costInfoSet = new StandardCostHelper().getStandardCost(paramsMap, false);
        // Grouping on every field removes duplicate rows before prices are summed per cost type
        // and material. Two distinct rows priced 5 and 7 give 12.
        costInfoSet = costInfoSet.groupBy(new String[] { "costtype", "material","effectdate", "expdate","id","standardprice" }).finish();
        GroupbyDataSet costInfoSetGroupDatatSet = costInfoSet.groupBy(new String[] { "costtype", "material" });
        costInfoSetGroupDatatSet.sum("standardprice");
        costInfoSet = costInfoSetGroupDatatSet.finish();
        // Each cost-type organization row is paired with the material prices of its cost type.
        JoinDataSet joinDataSet = costTypeData.leftJoin(costInfoSet).on("costtypeId", "costtype");
        DataSet matCostDataSet = joinDataSet.select(new String[] { "costaccountId", "storageorgunitId" },
                new String[] { MATERIAL, "standardprice" }).finish();
        // Balances match prices on material, and also on inventory organization in multi-factory
        // mode.
        joinDataSet = matBalAccDs.leftJoin(matCostDataSet).on("balmaterial","material");
        if (multifactoryaccountFlag) {
        	joinDataSet = joinDataSet.on("storageorgunit","storageorgunitId");
        }
        matCostDataSet = joinDataSet.select(matBalAccDs.getRowMeta().getFieldNames(),new String[] { "standardprice" }).finish();
        String[] fieldNames = matBalAccDs.getRowMeta().getFieldNames();
        String[] newFieldNames = new String[fieldNames.length];
        // Rebuilds the column list, replacing standardamount with price × quantity for D rows and
        // 0 otherwise. A price of 12 and a quantity of 5 give 60.
        for (int i = 0; i < fieldNames.length; i++) {
            String item = fieldNames[i];
            if("standardamount".equals(item)) {
                item = "case when accounttype = 'D' then standardprice*baseqty else 0.0 end as standardamount";
            }
            newFieldNames[i] = item;
        }
        matCostDataSet = matCostDataSet.select(newFieldNames);
        // The totals are grouped by the dimensions that removeStorgOrgDimIfAdd trimmed at the
        // start.
        matCostDataSet = matCostDataSet.groupBy(settingBalGroupDims.toArray(new String[0]))
                .sum("periodendactualcost").sum("periodendstandardcost")
                .sum("periodendqty").sum("baseqty")
                .sum("actualamount").sum("standardamount")
                .finish();
        return matCostDataSet;
    }

    /**
     * 获取设置物料物料组下的物料的物料id
     *
     * @param matGroupIds 设置物料物料组id
     * @param matIds      设置的物料
     * @return DataSet
     */
    private DataSet getMatIdsByStandGroup(List<Long> matGroupIds, Set<Long> matIds) {
        DataSet materialDataSet = null;
        // An empty id list yields null, which callers treat as no group expansion.
        if (matGroupIds.isEmpty()) {
            return null;
        } else {
            // 物料组明细对应的物料id、层级码
            StandGroupBaseDataConverter baseDataParser = new StandGroupBaseDataConverter("bd_materialgroupdetail", "material");

            // 限制下物料id，避免过大
            baseDataParser.setBaseIds(matIds);
            // matgrouplnum and detailmatgroup feed the long-number filter in getSettingDs and the
            // entry group in setFixEntryInfo.
            String matSelField = "standard,material,group.longnumber as matgrouplnum,group detailmatgroup";
            materialDataSet = baseDataParser.getBaseDataDs(this.fallPriceParam.getMGS(), matGroupIds, matSelField);
        }
        return materialDataSet;
    }

    /**
     * 设置用户选择的物料
     *
     * @param userSelMatIdsCache 用户选择的物料
     */
    @Override
    public void setUserSelMatIdsCache(Set<Long> userSelMatIdsCache) {
        // The reference is stored as given, and getSettingDs copies it on its next call. Null
        // means the user chose no materials.
        this.userSelMatIdsCache = userSelMatIdsCache;
    }

    /**
     * 满足条件时清零跌价比例及相关金额，或根据参数仅清零跌价比例并重算单价，并设置分录金额和数量
     *
     * @param provAll             是否计提全部
     * @param entryDyc            计提分录
     * @param baseQty             数量
     * @param endAmount           期末金额
     * @param reqAmount           需计提金额
     */
    protected void setZeroValue(Boolean provAll, DynamicObject entryDyc, BigDecimal baseQty, BigDecimal endAmount, BigDecimal reqAmount) {
        // When provAll is false nothing is written, not even amount and baseQty.
        if (!provAll) {
            return;
        }
        // 需计提金额小于等于0
        boolean endAmtLessEqualZero = reqAmount.compareTo(BigDecimal.ZERO) <= 0;
        // 期末数量不等于0且期末成本小于等于0
        boolean qtyNotZeroAmtLessZero = baseQty.compareTo(BigDecimal.ZERO) != 0 && endAmount.compareTo(BigDecimal.ZERO) <= 0;
        // 期末数量等于0且期末成本不等于0
        boolean qtyZeroAmtLessZero = baseQty.compareTo(BigDecimal.ZERO) == 0 && endAmount.compareTo(BigDecimal.ZERO) != 0;

        // Clears when the required amount is 0 or less, when quantity is non-zero with cost 0 or
        // less (quantity 10, cost -5), or when quantity is zero with non-zero cost.
        if (provAll && (endAmtLessEqualZero || qtyNotZeroAmtLessZero || qtyZeroAmtLessZero)) {
            Boolean onlyClearScale  = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.FALLPRICE_ONLY_CLEAR_SCALE);
            entryDyc.set("fallpricescale", BigDecimal.ZERO);
            // When only the scale is cleared, the base price is recomputed from cost: 100 / 8 =
            // 12.5000000000. A zero quantity gives price 0.
            if (onlyClearScale) {
                BigDecimal price = BigDecimal.ZERO;
                boolean baseQtyNotZero = baseQty.compareTo(BigDecimal.ZERO) != 0;
                if (baseQtyNotZero) {
                    price = endAmount.divide(baseQty, 10, RoundingMode.HALF_UP);
                }
                entryDyc.set("baseprice", price);
            } else {
                // Otherwise realizable, unit realizable and replenish amounts are all zeroed.
                entryDyc.set("realizableamount", BigDecimal.ZERO);
                entryDyc.set("unitrealizableamount", BigDecimal.ZERO);
                entryDyc.set("replenishamount", BigDecimal.ZERO);
            }
        }
        // When provAll is true, amount and baseQty are written whether or not clearing happened.
        entryDyc.set("amount", endAmount);
        entryDyc.set("baseQty", baseQty);

    }

    private void filterMatCat() {
        // Narrows curSettingUserSelMatIdsCache to the chosen material categories. No categories
        // leaves it as it is.
        List<Long> matCategoryIds = this.fallPriceExtractParam.getMatCategoryIds();
        // 未选择物料分类
        if (matCategoryIds == null || matCategoryIds.isEmpty()) {
            return;
        }

        Set<Long> acctIds = new HashSet<>(1);
        acctIds.add((Long) this.fallPriceExtractParam.getCostAccountId());
        // 物料为空，取分类下所有物料
        if (this.curSettingUserSelMatIdsCache == null) {
            // Without a prior selection, all materials of the chosen categories become the
            // selection.
            MaterialCategoryHelper matCatHelper = MaterialCategoryHelper.getMaterialCategoryHelperByMatCat(acctIds, null, new HashSet<>(matCategoryIds));
            Set<Long> catMaterialIds = matCatHelper.getMaterialIds();
            // 将物料分类下物料作为交集条件id
            this.curSettingUserSelMatIdsCache = catMaterialIds;
        } else {
            // 移除不在所选物料分类中的物料
            MaterialCategoryHelper matCatHelper = MaterialCategoryHelper.getMaterialCategoryHelperByMat(acctIds, null, this.curSettingUserSelMatIdsCache);
            Map<Long, Map<Long, Long>> org2Material2CategoryMap = matCatHelper.getOrg2Material2Category();
            Map<Long, Long> matIdCatIdMap = new HashMap<>(16);

            // 物料 -分类
            for (Map<Long, Long> matIdCatIdMapEnt : org2Material2CategoryMap.values()) {
                // The per-organization maps are merged. If a material appears in several
                // organizations, the last map's category wins.
                matIdCatIdMap.putAll(matIdCatIdMapEnt);
            }

            for (Map.Entry<Long, Long> matIdCatIdEnt : matIdCatIdMap.entrySet()) {
                Long matId = matIdCatIdEnt.getKey();
                Long matCatId = matIdCatIdEnt.getValue();
                // Only materials found in the map can be removed, so materials with no category
                // mapping stay selected.
                if (!matCategoryIds.contains(matCatId)) {
                    this.curSettingUserSelMatIdsCache.remove(matId);
                }
            }
        }
    }

    /**
     * 构造获取标准成本的参数
     *
     * @param balDs 余额账
     * @return Map<String, List <Map<String, Object>>>
     */
    protected Map<String, List <Map<String, Object>>> buildGetStdParams(DataSet balDs) {
        Map<String, List <Map<String, Object>> > paramsMap = new HashMap<>(16);
        // With differences included, getStdMatCost skips the standard price lookup, so an empty
        // map is enough.
        if (this.isContainDiffer) {
            return paramsMap;
        }
        Object costAcctId = this.fallPriceExtractParam.getCostAccountId();
        // Cost accounts without the standard-cost account type need no parameters.
        boolean isHasStdAcct = AccountingSysHelper.isHasAcctType(Collections.singleton((Long) costAcctId), Collections.singleton(AccountTypeEnum.STANDARDCOST.getValue()));
        if (!isHasStdAcct) {
            return paramsMap;
        }

        Set<String> calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
        Map<String, Map<String, Object>> acctInvOrgMatDimParamMap = new HashMap<>(16);
        //获取唯一的id
        IDGenerator idGenerator = new IDGenerator("");
        for (Row row : balDs.copy()) {
            StringBuilder invOrgMatDimKeySb = new StringBuilder();
            Map<String, Object> param = new HashMap<>(16);
            Long costAccountId = row.getLong("costaccount");
            Long storageorgId = row.getLong("storageorgunit");
            param.put("invorg", storageorgId);
            param.put("date", this.fallPriceExtractParam.getCurPeriodLastDay());
            param.put(MATERIAL, row.getLong("material"));
            // The key is cost account, organization, material and each dimension value joined by
            // "_", for example 11_22_33_0_.
            invOrgMatDimKeySb.append(costAccountId).append("_").append(storageorgId).append("_").append(row.getLong("material")).append("_");
            if (calDimensionSet != null && calDimensionSet.size() > 0) {
                // 由于维度是标准成本参与计算参数，动态对象取主键值
                for (String calDimension : calDimensionSet) {
                    //获取维度字段对应值
                    Object value = row.get(calDimension);
                    if (value != null) {
                        // Entity values are replaced by their primary key, and missing values by
                        // 0L, so keys and parameters stay comparable.
                        if (value instanceof DynamicObject) {
                            param.put(calDimension, ((DynamicObject) value).getPkValue());
                        } else {
                            param.put(calDimension, value);
                        }
                    } else {
                        param.put(calDimension, 0L);
                    }
                    invOrgMatDimKeySb.append(param.get(calDimension)).append("_");
                }
            }
            String key = invOrgMatDimKeySb.toString();
            // The first row per key wins and receives a unique id. Later rows with the same key
            // are skipped.
            if (!acctInvOrgMatDimParamMap.containsKey(key)) {
                param.put("uniqueID", idGenerator.getId());
                acctInvOrgMatDimParamMap.put(key, param);
            }
        }

        for (Map.Entry<String, Map<String, Object>> entry : acctInvOrgMatDimParamMap.entrySet()) {
            // Every parameter goes under one key made of calculation organization and cost
            // account.
            String paramKey = this.fallPriceExtractParam.getCalOrgId() + "_" + this.fallPriceExtractParam.getCostAccountId();
            List<Map<String, Object>> params = paramsMap.computeIfAbsent(paramKey, k -> new ArrayList<>(16));
            Map<String, Object> param = entry.getValue();
            params.add(param);
        }
        return paramsMap;
    }

}
