/*
 * Fills business time and book date on business-log rows from the business bills they refer to,
 * matching each log's bizbillid to a bill's primary key.
 */
package kd.fi.cal.business.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 核算业务日志的业务时间：取日志对应业务单据的业务日期（biztime，无则 bizdate、auditdate）与记账日期（bookdate，无则业务日期）
 */
public class LogBizTimeResolver {

    private static final String[] BIZ_TIME_FIELDS = {"biztime", "bizdate", "auditdate"};

    private String actionName;
    private List<DynamicObject> logs;
    private DynamicObject[] bizBills;

    public LogBizTimeResolver(String actionName, List<DynamicObject> logs, DynamicObject[] bizBills) {
        this.actionName = actionName;
        this.logs = logs;
        this.bizBills = bizBills;
    }

    public void setBizTime() {
        // With no bills or no logs there is nothing to match, so the logs stay unchanged.
        if (bizBills == null || bizBills.length == 0 || logs == null) {
            return;
        }
        Map<Object, DynamicObject> billMap = new HashMap<>(bizBills.length);
        for (DynamicObject bill : bizBills) {
            if (bill != null) {
                billMap.put(bill.getPkValue(), bill);
            }
        }
        for (DynamicObject log : logs) {
            DynamicObject bill = billMap.get(log.get("bizbillid"));
            if (bill == null) {
                continue;
            }
            Date bizTime = null;
            // Takes the first field that exists on the bill's entity and holds a Date. For
            // example, a bill with no biztime property but a bizdate gets its bizdate copied into
            // the log's biztime.
            for (String field : BIZ_TIME_FIELDS) {
                bizTime = getDate(bill, field);
                if (bizTime != null) {
                    break;
                }
            }
            Date bookDate = getDate(bill, "bookdate");
            if (bizTime != null) {
                log.set("biztime", bizTime);
            }
            // Book date falls back to the business time; when neither is found, both log fields
            // are left as they were.
            if (bookDate != null || bizTime != null) {
                log.set("bookdate", bookDate != null ? bookDate : bizTime);
            }
        }
    }

    private Date getDate(DynamicObject bill, String field) {
        IDataEntityType type = bill.getDataEntityType();
        // Checked first because a bill type without the property would not allow reading it.
        if (!type.getProperties().containsKey(field)) {
            return null;
        }
        Object value = bill.get(field);
        return value instanceof Date ? (Date) value : null;
    }
}
