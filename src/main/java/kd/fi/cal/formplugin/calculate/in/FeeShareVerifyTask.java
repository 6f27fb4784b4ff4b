/*
 * Runs a manual fee share. Each selected payable bill line's amount and tax are converted to the
 * share currency and spread over all selected cost detail lines by the chosen standard. One result
 * row for each pair of payable line and cost detail line is collected and passed to
 * FeeShareCostAdjustBillHelper, which builds and runs the share. The cost details are loaded once
 * and reused for every payable line, so their currency is set before the loop.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.in.FeeShareCostAdjustBillHelper;
import kd.fi.cal.business.sharemodel.AmtShareModel;
import kd.fi.cal.business.sharemodel.AmtShareParams;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;

/**
 * 手工费用分摊后台任务：参数为 FeeshareVerifyHelper.resolveParams 的结果；每条主单（财务应付单）分录的金额、税额
 * 按分摊标准分摊到所选核算成本记录分录，交给 FeeShareCostAdjustBillHelper 生成分摊记录并执行分摊
 */
public class FeeShareVerifyTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(FeeShareVerifyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        JSONArray mainSet = JSON.parseArray((String) map.get("mainSetArray"));
        // Only the first inner array of asstSetArray is read, as the list of cost detail entry
        // ids.
        List<Long> calentryids = JSON.parseArray((String) map.get("asstSetArray")).getJSONArray(0).toJavaList(Long.class);
        String sharestandard = (String) map.get("sharestandard");
        // The share currency and exchange rate table arrive as JSON numbers and are parsed to Long
        // ids; the exchange object converts bill amounts into standard amounts.
        DynamicObject sharecurrency = BusinessDataServiceHelper.loadSingleFromCache(JSON.parseObject((String) map.get("sharecurrency"), Long.class), "bd_currency");
        StandardAmtExchange exchange = new StandardAmtExchange(sharecurrency, JSON.parseObject((String) map.get("exratetable"), Long.class));
        Date sharedate = TypeUtils.castToDate(map.get("sharedate"));
        // 被分摊的核算成本记录分录，币别取上级的本位币（同 AutoCostEstimateHandler）
        Collection<DynamicObject> details = BusinessDataServiceHelper.loadFromCache("cal_costdetail",
                new QFilter("calentryid", "in", calentryids).toArray()).values();
        for (DynamicObject detail : details) {
            // Sets each detail's currency to its parent's localcurrency before any sharing, so the
            // share model sees that currency for every payable line.
            detail.set("currency", detail.getDynamicObject("parent").getDynamicObject("localcurrency"));
        }
        // The first array of mainSetArray holds payable bill ids and the second holds payable
        // detail entry ids; the filter requires both, so only the listed lines of the listed bills
        // come back.
        QFilter apFilter = new QFilter("id", "in", mainSet.getJSONArray(0).toJavaList(Long.class));
        apFilter.and("detailentry.id", "in", mainSet.getJSONArray(1).toJavaList(Long.class));
        Set<Map<String, Object>> rows = new LinkedHashSet<>(16);
        // The query returns one row per matching detail entry, so a bill with two selected lines
        // yields two rows and two separate shares.
        for (DynamicObject ap : QueryServiceHelper.query("ap_finapbill",
                "id,currency,detailentry.id,detailentry.e_amount,detailentry.e_taxamount", apFilter.toArray())) {
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(ap.getLong("currency"), "bd_currency");
            // 匹配条件 matchingcondition 的格式在本模块的代码中无从得知：每条主单分录都分摊到所选的全部核算成本记录分录
            AmtShareParams param = new AmtShareParams();
            param.setBizdate(sharedate);
            param.setDividestandard(sharestandard);
            param.setExchange(exchange);
            param.setSourcecurrency(currency);
            param.setSharebills(new ArrayList<>(details));
            // The line amount and tax amount are converted from the bill currency at the share
            // date before sharing.
            param.setTotalstandardamt(exchange.exchangeToStandardAmt(ap.getBigDecimal("detailentry.e_amount"), currency, sharedate));
            param.setTotalstandardtaxamt(exchange.exchangeToStandardAmt(ap.getBigDecimal("detailentry.e_taxamount"), currency, sharedate));
            AmtShareModel sharemodel = new AmtShareModel(param);
            // With 2 payable lines and 3 cost details, this adds 6 rows; each row carries the
            // amount shared to that detail, requested in the payable bill's currency.
            for (DynamicObject detail : details) {
                Map<String, Object> row = new HashMap<>(8);
                row.put("apbillid", ap.getLong("id"));
                row.put("apbillentryid", ap.getLong("detailentry.id"));
                row.put("bizbillid", detail.getDynamicObject("parent").getLong("bizbillid"));
                row.put("bizbillentryid", detail.getLong("bizbillentryid"));
                row.put("currency", currency.getLong("id"));
                row.put("e_amount", sharemodel.getSharedBillAmt(detail.getPkValue(), currency));
                row.put("e_taxamount", sharemodel.getSharedBillTaxAmt(detail.getPkValue(), currency));
                // Rows are maps in a LinkedHashSet, so two rows with equal keys and values
                // collapse into one, while insertion order is kept.
                rows.add(row);
            }
        }
        logger.info("FeeShareVerifyTask calorg=" + map.get("calorgnum") + ", shareNum=" + map.get("shareNum") + ", rows=" + rows.size());
        // Called once after every payable line is processed, even when rows is empty.
        new FeeShareCostAdjustBillHelper(rows).createBill();
    }
}
