/*
 * Compares each balance row's period inbound and issued quantity and actual cost with totals
 * rebuilt from cal_balance_updaterecord. addSelectedFields aliases the balance columns to inqty,
 * incost, outqty and outcost so that both sides share names. collectExceptionObj queries the
 * update records through buildBalanceUpdateRecoordSet and sums them per dimension fields and
 * period into columns with an r prefix. It left-joins these sums onto the balance set and reports
 * every row where any of the four pairs differ.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

import org.apache.commons.lang.StringUtils;

/**
 * 核算余额与余额表明细变动核对
 *
 */
public class BalanceUpdateRecordCheck extends BalanceDataCheck {


    /**
     * 核算余额核算元素、期间汇总，与余额表明细变动（cal_balance_updaterecord）过滤同样信息进行汇总进行对比数据
     * 核对数据“收入数量、收入金额；发出数量、发出金额”
     */
    @Override
    protected void addSelectedFields(Set<String> fields) {
        // The aliases make the later sums under the same names (inqty, outqty, incost, outcost)
        // line up with the balance values read in the comparison loop.
        Set<String> fs = fields;
        fs.add("periodinqty as inqty");
        fs.add("periodinactualcost as incost");
        fs.add("periodissueqty as outqty");
        fs.add("periodissueactualcost as outcost");
    }



    @Override
    public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
        Set<String> dimFields = parser.getDimFields();
        List<String> groupByFields = new ArrayList<>();
        groupByFields.addAll(dimFields);
        groupByFields.add("period");

        // The record query selects exactly the parser's dimension fields plus period, so the
        // groupBy fields below are all present in it.
        DataSet recordSet = buildBalanceUpdateRecoordSet(param,dimFields);
        //根据核算元素，按期间汇总余额表更新记录表数据
        recordSet = recordSet.groupBy(groupByFields.toArray(new String[groupByFields.size()])).sum("inqty", "rinqty")
                .sum("outqty", "routqty").sum("incost", "rincost").sum("outcost", "routcost").finish();

				// The join keys are chained one on() call per dimension field. The selection then
				// keeps every balance column and appends only the four summed columns.
				JoinDataSet tempDataSet = dataSet.join(recordSet, JoinType.LEFT);
				for (String dimField:dimFields){
					tempDataSet = tempDataSet.on(dimField,dimField);
				}
			DataSet balanceUpdateSet = tempDataSet.select(dataSet.getRowMeta().getFieldNames(),"rinqty,routqty,rincost,routcost".split(",")).finish();


        List<ExceptionObj> objList = new ArrayList<>();
        while (balanceUpdateSet.hasNext()) {
            Row row = balanceUpdateSet.next();
            // Null is read as zero, so a balance row with no matching records is checked against
            // zero totals. For example, a balance inqty of 5 with no records is reported with
            // rinqty 0.
            BigDecimal inqty = row.getBigDecimal("inqty") == null ? BigDecimal.ZERO : row.getBigDecimal("inqty");
            BigDecimal outqty = row.getBigDecimal("outqty") == null ? BigDecimal.ZERO : row.getBigDecimal("outqty");
            BigDecimal incost = row.getBigDecimal("incost") == null ? BigDecimal.ZERO : row.getBigDecimal("incost");
            BigDecimal outcost = row.getBigDecimal("outcost") == null ? BigDecimal.ZERO : row.getBigDecimal("outcost");
            BigDecimal rinqty = row.getBigDecimal("rinqty") == null ? BigDecimal.ZERO : row.getBigDecimal("rinqty");
            BigDecimal routqty = row.getBigDecimal("routqty") == null ? BigDecimal.ZERO : row.getBigDecimal("routqty");
            BigDecimal rincost = row.getBigDecimal("rincost") == null ? BigDecimal.ZERO : row.getBigDecimal("rincost");
            BigDecimal routcost = row.getBigDecimal("routcost") == null ? BigDecimal.ZERO : row.getBigDecimal("routcost");
            // A row is skipped only when all four pairs match. Otherwise a single exception lists
            // all eight values together.
            if (inqty.compareTo(rinqty) == 0 && outqty.compareTo(routqty) == 0 &&
                    incost.compareTo(rincost) == 0 && outcost.compareTo(routcost) == 0) {
                continue;
            }
            ExceptionObj obj = new ExceptionObj(row.getLong("id"),"cal_balance");
            // stripTrailingZeros followed by toPlainString prints 5.000 as 5 and avoids exponent
            // notation, for example 1E+2 prints as 100.
            String errorMsg = String.format(ResManager.loadKDString(
                    "余额表收入数量：%1$s 流水收入数量：%2$s  余额表发出数量：%3$s  流水发出数量：%4$s  " +
                            "余额表收入成本：%5$s  流水收入成本：%6$s 余额表发出成本：%7$s  流水发出成本：%8$s  "
                    , "BalanceUpdateRecordCheck_0", "fi-cal-business"),
                    inqty.stripTrailingZeros().toPlainString(), rinqty.stripTrailingZeros().toPlainString(),
                    outqty.stripTrailingZeros().toPlainString(), routqty.stripTrailingZeros().toPlainString(),
                    incost.stripTrailingZeros().toPlainString(), rincost.stripTrailingZeros().toPlainString(),
                    outcost.stripTrailingZeros().toPlainString(), routcost.stripTrailingZeros().toPlainString());

            StringBuilder execDesc = getExceptionDesc(row, new StringBuilder(errorMsg),false);
            obj.setDescription(execDesc.toString());

            objList.add(obj);
        }
        return objList;
    }


    /**
     * 构建余额表更新记录表数据集
     */
    private DataSet buildBalanceUpdateRecoordSet(DataCheckParam param, Set<String> dimFields) {

        //获取余额表更新记录的范围过滤条件
        DataEntityDataCheck recordCheck = new DataEntityDataCheck() {

            // The anonymous subclass exists only so that analyseBizRangeFilter builds its range
            // filter against cal_balance_updaterecord. Its other overrides return null.
            @Override
            protected String getDataEntityType() {
                return "cal_balance_updaterecord";
            }

            @Override
            protected Set<String> getSelectedFields() {
                return null;
            }

            @Override
            public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
                return null;
            }
        };
        List<QFilter> filterList = recordCheck.analyseBizRangeFilter(param);

        String fields = StringUtils.join(dimFields, ",");
        // Each record's baseqty and actualcost go into the in columns when inorout is 'IN' and
        // into the out columns for any other value. For example, a record with inorout OUT and
        // baseqty 3 gives inqty 0 and outqty 3.
        fields += ",period,case when inorout = 'IN' then baseqty else 0 end as inqty,case when inorout = 'IN' " +
                "then 0 else baseqty end as outqty," +
                "case when inorout = 'IN' then actualcost else 0 end as incost," +
                "case when inorout = 'IN' then 0 else actualcost end as outcost";


        return QueryServiceHelper.queryDataSet(BalanceUpdateRecordCheck.class.getName(),
                "cal_balance_updaterecord",fields, filterList.toArray(new QFilter[filterList.size()]),null);

    }
}
