/*
 * Checks business bills against a serialized filter condition and reports, per bill id, why the
 * bill failed or that it no longer exists. Bills must be loaded with loadSyncBillsByID or
 * setInvBills before checking, and the condition comes from the JSON given to the three-argument
 * constructor or to setFilterStr. The deepest entry level named by the filter decides which rows
 * are tested. Each bill is walked down through its entry and sub-entry collections, and every row
 * at that level is evaluated with one compiled expression. A bill with no passing row gets the
 * description of its first failing sub-condition, and ids missing after loading are reported once
 * per checker instance.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.process.impl.SyncConditionCompiler;

public class FilterInfoChecker {

    private String entity = "";
    private String filterStr = "";
    /**
     * Parsed from filterStr; it stays null after the two-argument constructor until setFilterStr
     * is called, and doCheckErrorInfo reads it first.
     */
    private FilterCondition filterCondition;
    private MainEntityType bizbillentitytype;
    /**
     * Null until loadSyncBillsByID or setInvBills is called; both check methods iterate it.
     */
    private DynamicObject[] invBills; // 源数据
    /**
     * Ids this instance has already reported as deleted, so later doCheckErrorInfo calls do not
     * report them again.
     */
    private HashSet<Long> deletedBillIds = new HashSet<Long>(16);
    private Set<Long> bizBillIds;
    private String bizSelector;


    /**
     * This constructor leaves filterCondition unset, so setFilterStr must be called before
     * doCheckErrorInfo.
     */
    public FilterInfoChecker( String entity,Set<Long>bizBillIds) {
        this.bizBillIds = bizBillIds;
        this.entity =entity;
        bizbillentitytype = EntityMetadataCache.getDataEntityType(this.entity);
    }

    public FilterInfoChecker(String entity, Set<Long>  bizBillIds,String filterStr) {
        this.entity = entity;
        this.bizbillentitytype = EntityMetadataCache.getDataEntityType(entity);
        this.filterStr = filterStr;
        this.bizBillIds = bizBillIds;
        this.filterCondition = SerializationUtils.fromJsonString(this.filterStr, FilterCondition.class);
    }

    /**
     * Only rows at the deepest entry level named by the filter are evaluated, and the bills come
     * from invBills.
     */
    public List<FilterResult> doCheckFilterResult() {
        String entryName = getMaxEntryPrefix();
        List<FilterResult> checkRs = checkBizBillsByRule(entryName, invBills);//定位条件过滤
        return  checkRs;
    }
    /**
     * 执行校验器，返回错误信息
     */
    public Map<Long,String> doCheckErrorInfo(){
        Map<Long,String> unValidIdMap = new HashMap<Long,String>(16);
        // With no filter rows nothing is checked, and deleted bills are not reported either.
        if (filterCondition.getFilterRow().isEmpty()){
            return unValidIdMap;
        }
        List<FilterResult> filterResults = doCheckFilterResult();
        for (FilterResult rs : filterResults) {
            // A bill fails when none of its rows at the checked level passed, and its id maps to
            // the error text collected for it.
            if (!rs.hasValidEntry()  ) {
                unValidIdMap.put(rs.getBillHead().getLong("id"), rs.getErrorInfo());
            }
        }

        // 删除的
        Set<Long> existBillIds = new HashSet<Long>(16);

        for (DynamicObject invBillDyc : invBills) {
            existBillIds.add((Long)invBillDyc.getPkValue());
        }
        // Deleted ids are the requested ids minus the loaded ones minus those already reported;
        // requested {1,2,3}, loaded {1} and previously reported {2} give {3}, which is then
        // remembered.
        HashSet<Long> curDeletedBillIds = new HashSet<Long>(bizBillIds);
        curDeletedBillIds.removeAll(existBillIds);
        curDeletedBillIds.removeAll(deletedBillIds);
        deletedBillIds.addAll(curDeletedBillIds);
        //上次已经记录过的删除单据不再生成日志
        String notExistLog = ResManager.loadKDString("业务单据已删除。", "CalServiceReExcuteOP_5",
                "fi-cal-opplugin", new Object[0]);
        for (Long item : curDeletedBillIds) {
            unValidIdMap.put(item,notExistLog);
        }

        return unValidIdMap;
    }

    /**
     * 根据过滤条件 检测业务单据分录是否通过
     */
    private List<FilterResult> checkBizBillsByRule(String entryPrefix, final DynamicObject[] billDycs) {
        // With no bills the result is an empty list; otherwise the first bill's type is used for
        // the row model.
        if (billDycs.length < 1) {
            return new ArrayList<FilterResult>(0);
        }
        MainEntityType mainType = (MainEntityType) billDycs[0].getDataEntityType();

        // 只有实体，则不需要迭代
        List<String> entryKeyList = new ArrayList<String>(3);
        entryKeyList.add(entity);

        // Extends the path from the bill down to the deepest level, so the prefix
        // "entry.subentry." gives [entity, entry, subentry]; split drops the trailing empty part.
        if (!StringUtils.isEmpty(entryPrefix)) {
            String[] entryArr = entryPrefix.split("\\.");
            for (String entryKey : entryArr) {
                entryKeyList.add(entryKey);
            }
        }


        FilterBuilder builder = new FilterBuilder(bizbillentitytype, filterCondition);
        // Only the first script from the builder is evaluated, and the row model is bound to the
        // last key in the path so that field references resolve at that level.
        String[] script = builder.buildFilterScript();


        BOSExpression expr = new BOSExpression(script[0]);
        RowDataModel rowModel = new RowDataModel(entryKeyList.get(entryKeyList.size() - 1), mainType);
        BOSExpressionContext expContext = new BOSExpressionContext(rowModel);

        List<FilterResult> resultList = new ArrayList<FilterResult>(billDycs.length);

        // Each bill gets its own FilterResult, which the recursion fills with passing rows and
        // error text.
        for (DynamicObject bill : billDycs) {
            FilterResult result = new FilterResult(bill);
            resultList.add(result);
            recursionCheck(entryKeyList, bill, filterCondition, expr, expContext, result);
        }

        return resultList;
    }

    /**
     * 找出单据头
     */
    public DynamicObject[] loadSyncBillsByID() {
        //获取数据
        invBills = BusinessDataServiceHelper.load(bizBillIds.toArray(), bizbillentitytype);//获取业务数据
        // The loaded array is kept in invBills for the check methods, and requested ids missing
        // from it are later reported as deleted.
        return invBills;
    }

    /**
     * 获取最大的分录名前缀
     *
     * @return 最长的分录前缀，如entry.subentry.
     */
    private String getMaxEntryPrefix() {
        String maxEntryPrefix = "";
        // Only the part of each field name before the first "." is looked up. Rows on a header
        // field and on a sub-entry field give "" and "entry.subentry.", and the longer one is
        // kept, so the walk reaches the deepest level that any row needs.
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {// 找到最长的entry
            String fieldName = row.getFieldName();
            String firstKey = fieldName.contains(".") ? fieldName.split("\\.")[0] : fieldName;

            String entryPrefix = getParentEntryName(firstKey);
            if (entryPrefix.length() > maxEntryPrefix.length()) {
                maxEntryPrefix = entryPrefix;
            }
        }
        return maxEntryPrefix;
    }

    private String getParentEntryName(String fieldKey) {

        // The prefix is built from the property's parent type: a sub-entry gives its parent
        // entry's name and its own name, an entry gives its own name, and a header field gives "".
        IDataEntityType parentProperty = bizbillentitytype.findProperty(fieldKey).getParent();
        if (parentProperty instanceof SubEntryType) {
            return   parentProperty.getParent().getName() + "." + parentProperty.getName() + ".";
        } else if (parentProperty instanceof EntryType) {
            return parentProperty.getName() + ".";
        }
        return "";
    }

    /**
     * 递归检查 找到过滤不通过的分录和单据，记录到result
     *
     * @param filterCondition 过滤条件
     * @param expr            表达式
     * @param expContext      表达式上下文
     * @param result          结果
     */
    private void recursionCheck(List<String> entryKeyList, DynamicObject bill, FilterCondition filterCondition, BOSExpression expr,
                                BOSExpressionContext expContext, FilterResult result) {
        String lastEntryKey = entryKeyList.get(entryKeyList.size() - 1);
        String currentEntry = bill.getDataEntityType().getName();
        // Rows whose type name is the last key are evaluated; any other object steps into the
        // collection named by the key after its own type name, so a bill with entries and
        // sub-entries checks each sub-entry row.
        if (currentEntry.equals(lastEntryKey)) {
            checkValid(filterCondition, expr, expContext, result, bill);
        } else {
            String nextEntry = entryKeyList.get(entryKeyList.indexOf(currentEntry) + 1);
            for (DynamicObject entry : bill.getDynamicObjectCollection(nextEntry)) {
                recursionCheck(entryKeyList, entry, filterCondition, expr, expContext, result);
            }
        }
    }

    private void checkValid(FilterCondition filterCondition, BOSExpression expr, BOSExpressionContext expContext,
                            FilterResult result, DynamicObject entry) {
        // The shared context is pointed at this row before each evaluation, so the same expression
        // serves every row.
        expContext.getRowDataModel().setRowContext(entry, 0);
        Boolean exprValue = (Boolean) CalcExprParser.getExpressionValue(expr, expContext, FunctionManage.get());
        if (!exprValue) {
            // On failure the condition is compiled into sub-conditions and each is evaluated on
            // the same row; only the first failing sub-condition's description is appended, one
            // for each failing row.
            SyncConditionCompiler compiler = new SyncConditionCompiler();
            compiler.compileSubCondition(filterCondition, bizbillentitytype);
            List<SyncConditionCompiler> rs = compiler.getSubCondCompilers();
            for (SyncConditionCompiler syncConditionCompiler : rs) {
                Boolean rowCheckRs = (Boolean) CalcExprParser.getExpressionValue(syncConditionCompiler.getFullExpression(), expContext,
                        FunctionManage.get());
                if (!rowCheckRs) {
                    // 记录第一个不满足的子条件描述
                    String errorMsg = syncConditionCompiler.getDescription();
                    result.appendErrorInfo(errorMsg);
                    break;
                }
            }

        } else {
            // Any passing row makes the bill count as valid in doCheckErrorInfo.
            result.addValidEntry(entry);
        }
    }

    public DynamicObject[] getInvBills() {
        return invBills;
    }

    public void setInvBills(DynamicObject[] invBills) {
        this.invBills = invBills;
    }

    public Set<Long>  getBizBillIds() {
        return bizBillIds;
    }

    public void setBizBillIds(Set<Long>  bizBillIds) {
        this.bizBillIds = bizBillIds;
    }

    public void setBizSelector(String bizSelector) {
        this.bizSelector = bizSelector;
    }

    public String getFilterStr() {
        return filterStr;
    }

    public String getBizSelector() {
        return bizSelector;
    }

    /**
     * Sets the filter string and converts it to the filterCondition object.
     * @param filterStr The String contains filter informations
     */
    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
        // The string is parsed again at once, so the condition matches the latest filter string.
        this.filterCondition = SerializationUtils.fromJsonString(this.filterStr, FilterCondition.class);
    }
}
