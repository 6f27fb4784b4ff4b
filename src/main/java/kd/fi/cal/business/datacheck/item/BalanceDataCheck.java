/*
 * Base for data checks that read the balance table as their source: it picks the balance entity
 * name, selects the balance fields, builds a query filter for each cost account at its current
 * period, and writes an exception text from a result row. One parser instance is shared by field
 * selection and by the description builder. Subclasses add fields through the empty hook and can
 * pass extra detail into the description.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.common.constant.DataCheckConstant;

/**
 * 以期初、收发存为底稿的检查项基础类
 */
public abstract class BalanceDataCheck extends DataEntityDataCheck {
    /**
     * The parser's dimension order also sets the order of the extra dimensions in
     * getExceptionDesc.
     */
    protected final BalanceDimFieldParser parser = new BalanceDimFieldParser();

    @Override
    protected String getDataEntityType() {
        // The inherited isNewBalance flag chooses between the two balance entity names.
        if (isNewBalance) {
            return "cal_bal";
        }
        return "cal_balance";
    }


    @Override
    protected Set<String> getSelectedFields() {
        // A subclass hook then adds fields to this same set, so the set must be modifiable.
        Set<String> fields = parser.getBalanceFields(true, true);
        addSelectedFields(fields);
        return fields;
    }

    /**
     * Empty by default; subclasses add the extra columns their check reads directly into the given
     * set.
     */
    protected void addSelectedFields(Set<String> fields) {
    }

    /**
     * 按成本账簿及其当前期间构建底稿过滤条件
     *
     * @param param 参数
     * @return 过滤条件
     */
    @Override
    protected QFilter analyseCostAccountFilter(DataCheckParam param) {
        //获取成本账簿过滤条件
        IDataEntityProperty accountProperty = entityType.findProperty("costaccount");
        Set<Long> costaccount = param.getCostAccount();
        // An entity without a costaccount property gets no filter at all, even when accounts were
        // passed in.
        if (accountProperty == null) {
            return null;
        }
        //无账簿过滤条件，使用全部有效账簿
        if (costaccount == null || costaccount.isEmpty()) {
            // A null or empty selection falls back to every valid cost account.
            costaccount = getAllValidCostAccount();
        }
        List<QFilter> fList = new ArrayList<>(costaccount.size());
        String costAccountName = analyseFieldName(accountProperty);
        for (Long costAccountId : costaccount) {
            QFilter filter = new QFilter(costAccountName, "=", costAccountId);
            //获取当前期间
            DynamicObject period = getCurrentPeriod(costAccountId);
            // An account with no current period is left out, so none of its rows can match.
            if (period == null) {
                //当前期间未获取到则跳过该账簿
                continue;
            }
            // The period key is periodyear*100+periodnumber, so period 7 of year Y matches the
            // stored value Y*100+7.
            filter = filter.and("period", "=",
                    period.getInt("periodyear") * 100
                            + period.getInt("periodnumber"));
            fList.add(filter);
        }
        // This happens when the account set is empty or when every account was skipped for lacking
        // a current period.
        if (fList.isEmpty()) {
            // 无过滤条件，返回不匹配任何记录的条件
            return new QFilter("id", "=", 0);
        }
        QFilter firstFilter = fList.get(0);
        // The result reads (account A and period pA) or (account B and period pB) and so on, so
        // each account is checked only at its own current period.
        for (int i = 1; i < fList.size(); i++) {
            firstFilter = firstFilter.or(fList.get(i));
        }

        return firstFilter;
    }

    /**
     * 构建异常描述
     *
     * @param row              带有检查信息的row
     * @param middle           附加描述
     * @param balDetailCheck   是否收发存明细校验
     * @return 异常描述
     */
    protected StringBuilder getExceptionDesc(Row row, StringBuilder middle, boolean balDetailCheck) {
        StringBuilder exceptionDesc = new StringBuilder();
        // Balance detail checks leave out the organisation part here and the other-information
        // part below.
        if(!balDetailCheck){
            exceptionDesc.append(ResManager.loadKDString("核算组织：", "BalanceDataCheck_2", "fi-cal-business", new Object[0])).append(row.get("calorgnumber")).append("+").append(row.get("calorgname")).append(DataCheckConstant.SEPERATOR);
        }
        exceptionDesc.append(ResManager.loadKDString("成本账簿：", "BalanceDataCheck_3", "fi-cal-business", new Object[0])).append(row.get("costaccountnumber")).append("+").append(row.get("costaccountname")).append(DataCheckConstant.SEPERATOR);
        exceptionDesc.append(ResManager.loadKDString("期间：", "BalanceDataCheck_0", "fi-cal-business", new Object[0]));
        Integer period = row.getInteger("period");
        // Both null and 0 count as no period and print the localized empty text.
        if (period != null && period != 0) {
            exceptionDesc.append(period).append(DataCheckConstant.SEPERATOR);
        } else {
            exceptionDesc.append(getNullZhString()).append(DataCheckConstant.SEPERATOR);
        }
        exceptionDesc.append(ResManager.loadKDString("物料：", "BalanceDataCheck_4", "fi-cal-business", new Object[0])).append(row.get("materialnumber")).append("+").append(row.get("materialname")).append(DataCheckConstant.SEPERATOR);
        // The caller's extra text goes after the material part, so the separator comes before the
        // comma.
        if (middle != null) {
            exceptionDesc.append(", ");
            exceptionDesc.append(middle);
        }
        if(!balDetailCheck){
            exceptionDesc.append(ResManager.loadKDString("其他信息：", "BalanceDataCheck_5", "fi-cal-business", new Object[0]));
            // Seeding five labels with null values fixes them first and in this order. A later put
            // with the same display name fills in the value and keeps the position. Seeded labels
            // that never get a value are skipped below.
            LinkedHashMap<String, Object> sortMap = new LinkedHashMap<>();
            //展示维度按顺序展示
            sortMap.put(ResManager.loadKDString("库存组织", "BalanceDataCheck_6", "fi-cal-business", new Object[0]), null);
            sortMap.put(ResManager.loadKDString("仓库", "BalanceDataCheck_7", "fi-cal-business", new Object[0]), null);
            sortMap.put(ResManager.loadKDString("仓位", "BalanceDataCheck_8", "fi-cal-business", new Object[0]), null);
            sortMap.put(ResManager.loadKDString("库存类型", "BalanceDataCheck_9", "fi-cal-business", new Object[0]), null);
            sortMap.put(ResManager.loadKDString("库存状态", "BalanceDataCheck_10", "fi-cal-business", new Object[0]), null);
            Set<String> dimFields = parser.getDimFields();
            for (String dimField : dimFields) {
                //过滤掉已展示字段
                if (dimField.equals("assist") || dimField.equals("owner") || dimField.equals("ownertype")|| dimField.equals("costaccount")|| dimField.equals("material")) {
                    continue;
                }
                // The parser maps each dimension to the row column that holds its display value.
                Object fieldValue = row.get(parser.getFieldDisplayField(dimField));
                if (fieldValue == null || (fieldValue instanceof String && ((String) fieldValue).trim().isEmpty())) {
                    continue;
                }
                String fieldDisplayName = parser.getFieldName(dimField);
                sortMap.put(fieldDisplayName, fieldValue);
            }
            for (Map.Entry<String, Object> fieldObj : sortMap.entrySet()) {
                Object fieldValue = fieldObj.getValue();
                //跳过空值字段
                if (fieldValue == null || (fieldValue instanceof String && ((String) fieldValue).trim().isEmpty())) {
                    continue;
                }
                exceptionDesc.append(fieldObj.getKey())
                        .append(DataCheckConstant.COLON_ZH).append(fieldObj.getValue())
                        .append(DataCheckConstant.SEPERATOR);
            }
        }
        return exceptionDesc;
    }


    /**
     * Used when the row has no usable period.
     */
    private String getNullZhString() {
        return ResManager.loadKDString("空", "BalanceDataCheck_1", "fi-cal-business", new Object[0]);
    }

}
