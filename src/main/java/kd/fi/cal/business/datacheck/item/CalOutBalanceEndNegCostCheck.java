/*
 * Flags balance rows whose period-end unit actual cost is negative, replacing only the
 * row-processing step of CalOutBalanceEndZeroCostCheck. It derives unit price as end cost divided
 * by end quantity, keeps negative results, and writes one message per remaining row. Any
 * calculation dimensions are turned into readable text using field display names from the balance
 * entity metadata.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

public class CalOutBalanceEndNegCostCheck extends CalOutBalanceEndZeroCostCheck {

    @Override
    protected List<ExceptionObj> dealExceptionObject(DataSet dataSet) {
        // The entity whose metadata supplies dimension display names depends on which balance
        // model is active.
        String balanceEntity = CalBalanceModelHelper.isNewBalance()?"cal_bal":"cal_balance";
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(balanceEntity);
        List<ExceptionObj> exceptiodObjList = new ArrayList<ExceptionObj>(16);
        // Rows where both end quantity and end cost are zero are dropped. The case expression
        // turns zero quantity into price 0. Example: qty 10 and cost -50 give -5 and are kept,
        // while qty 0 and cost -50 give 0 and are removed by the next filter.
        dataSet = dataSet.filter("periodendqty <> 0 or periodendactualcost <> 0");
        dataSet = dataSet.select(
                "caldimensionstr,calrangenumber,costaccount,costaccountnumber,material,materialnumber,case when periodendqty != 0 then periodendactualcost/periodendqty else 0 end as periodendprice");
        dataSet = dataSet.filter("periodendprice < 0");
        IDataEntityProperty pro;
        // Localized text shown in place of a dimension value that is missing, blank or the literal
        // "null".
        String nullstr = ResManager.loadKDString("为空","CalOutBalanceEndNegCostCheck_02", "fi-cal-business");;
        for (Row row : dataSet) {
            String costaccountnumber = row.getString("costaccountnumber");
            String materialnumber = row.getString("materialnumber");
            String calrangenumber = row.getString("calrangenumber");
            BigDecimal periodEndPrice = row.getBigDecimal("periodendprice");
            if (periodEndPrice.compareTo(BigDecimal.ZERO)==0) {
                periodEndPrice = BigDecimal.ZERO;
            }
            String caldimensionstr = row.getString("caldimensionstr");
            String msg;
            StringBuilder caldimensionSb = new StringBuilder();//核算维度
            // An empty string or "0" means no dimensions, and the shorter message is used.
            if (StringUtils.isNotEmpty(caldimensionstr) && !"0".equals(caldimensionstr)) {
                String[] caldimensionsAll = caldimensionstr.split(",");
                if (caldimensionsAll != null && caldimensionsAll.length > 0) {
                    // Each comma-separated piece has the form key:value. Empty pieces and keys
                    // with no matching property are skipped. Example: "a:1,b:" with both keys
                    // known yields "<a name>:1;<b name>:<nullstr>;".
                    for (String caldimensions : caldimensionsAll) {// 格式：字段标识:值
                        if (StringUtils.isEmpty(caldimensions)) {// 去除没有设置，或没有值的
                            continue;
                        }
                        String[] caldimensionvs = caldimensions.split(":");
                        if (null == caldimensionvs || caldimensionvs.length == 0
                                || StringUtils.isEmpty(caldimensionvs[0])) {
                            continue;
                        }
                        pro = entitytype.findProperty(caldimensionvs[0]);
                        if (pro == null) {
                            continue;
                        }
                        caldimensionSb.append(pro.getDisplayName()).append(":");// 字段名:
                        if (caldimensionvs.length < 2 || StringUtils.isBlank(caldimensionvs[1])
                                || "null".equals(caldimensionvs[1])) {
                            caldimensionSb.append(nullstr).append(";");
                        } else {
                            caldimensionSb.append(caldimensionvs[1]).append(";");
                        }
                    }
                }
            }
            msg = " ";
            // The choice of message template depends on whether any dimension text was produced,
            // not on whether caldimensionstr was non-empty.
            if (caldimensionSb.length() > 0) {
                //成本账簿“XX”核算范围“XX”核算维度“XX”下存在期末结存单位实际成本“XX”小于0的物料“XXXX。”
                caldimensionstr = caldimensionSb.toString();
                msg = String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”核算维度“%3$s”下存在期末结存单位实际成本“%4$s”小于0的物料“%5$s。”",
                        "CalOutBalanceEndNegCostCheck_0", "fi-cal-business")
                        ,costaccountnumber, calrangenumber,caldimensionstr, periodEndPrice, materialnumber);
            } else {
            	//成本账簿“XXX”核算范围“XXX”下存在期末结存单位实际成本“X”小于0的物料“XXXX”。
                msg = String.format(ResManager.loadKDString("成本账簿“%1$s”核算范围“%2$s”下存在期末结存单位实际成本“%3$s”小于0的物料“%4$s”。",
                        "CalOutBalanceEndNegCostCheck_01", "fi-cal-business")
                        , costaccountnumber, calrangenumber, periodEndPrice, materialnumber);
            }
            // The selected columns carry no record id, so the exception uses id 0 with entity name
            // cal_balance whichever balance entity is active.
            ExceptionObj exceptionObj = new ExceptionObj(0l, "cal_balance");
            exceptionObj.setDescription(msg);
            exceptiodObjList.add(exceptionObj);
        }
        return exceptiodObjList;
    }

}
