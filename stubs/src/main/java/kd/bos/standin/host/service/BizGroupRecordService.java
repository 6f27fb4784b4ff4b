/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.host.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.host.Host;

/**
 * Stand-in of the inventory application's service scmc/im BizGroupRecordService: it groups
 * business bills into im_bgrecord by the enabled ordinary group settings (im_bizgroupsetting,
 * grouptype A), whose bill rows name the source bills (type 0) and the target bills (type 1). A
 * target bill entry joins the group of the source entry it was made from (billentry.srcbillentity,
 * srcbillentryid); the group value is that source entry's id. With byTarget the given bills are
 * targets, else sources whose targets are looked up. A group is completed when the targets take at
 * least the sources' quantity. The answer is the ids of the business bills grouped.
 */
public class BizGroupRecordService {

    private static final String ENTRY = "billentry";

    public Set<Long> createRecord(Map<String, Set<Long>> entityBillIds, boolean byTarget) {
        Set<Long> grouped = new HashSet<>();
        for (Map.Entry<String, Set<Long>> bills : entityBillIds.entrySet()) {
            String entity = bills.getKey();
            for (DynamicObject setting : BusinessDataServiceHelper.load("im_bizgroupsetting", "id,grouptype,groupbillentry.formid,groupbillentry.type",
                    new QFilter[] {new QFilter("grouptype", "=", "A"), new QFilter("enable", "=", true)})) {
                Set<String> srcForms = new HashSet<>();
                Set<String> tgtForms = new HashSet<>();
                for (DynamicObject row : setting.getDynamicObjectCollection("groupbillentry")) {
                    ("1".equals(row.getString("type")) ? tgtForms : srcForms).add(row.getString("formid_id"));
                }
                if (!(byTarget ? tgtForms : srcForms).contains(entity)) {
                    continue;
                }
                for (DynamicObject[] pair : pairs(entity, bills.getValue(), byTarget, srcForms, tgtForms)) {
                    addToGroup(setting, pair[0], pair[1], grouped);
                }
            }
        }
        Host.record("service", "scmc.im.BizGroupRecordService.createRecord " + entityBillIds + (byTarget ? " as targets" : " as sources")
                + ": bills grouped " + grouped);
        return grouped;
    }

    /** Source entry and target entry, each a row of its bill's billentry. */
    private List<DynamicObject[]> pairs(String entity, Set<Long> billIds, boolean byTarget, Set<String> srcForms, Set<String> tgtForms) {
        List<DynamicObject[]> pairs = new ArrayList<>();
        if (byTarget) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "*", new QFilter[] {new QFilter("id", "in", billIds)})) {
                for (DynamicObject tgt : bill.getDynamicObjectCollection(ENTRY)) {
                    String srcForm = tgt.getString("srcbillentity");
                    if (srcForms.contains(srcForm)) {
                        DynamicObject src = entry(srcForm, new QFilter(ENTRY + ".id", "=", tgt.getLong("srcbillentryid")), tgt.getLong("srcbillentryid"));
                        if (src != null) {
                            pairs.add(new DynamicObject[] {src, tgt});
                        }
                    }
                }
            }
            return pairs;
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "*", new QFilter[] {new QFilter("id", "in", billIds)})) {
            for (DynamicObject src : bill.getDynamicObjectCollection(ENTRY)) {
                for (String tgtForm : tgtForms) {
                    QFilter f = new QFilter(ENTRY + ".srcbillentryid", "=", src.getLong("id"));
                    for (DynamicObject tgtBill : BusinessDataServiceHelper.load(tgtForm, "*", new QFilter[] {f})) {
                        for (DynamicObject tgt : tgtBill.getDynamicObjectCollection(ENTRY)) {
                            if (tgt.getLong("srcbillentryid") == src.getLong("id")) {
                                pairs.add(new DynamicObject[] {src, tgt});
                            }
                        }
                    }
                }
            }
        }
        return pairs;
    }

    private DynamicObject entry(String form, QFilter filter, long entryId) {
        for (DynamicObject bill : BusinessDataServiceHelper.load(form, "*", new QFilter[] {filter})) {
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                if (row.getLong("id") == entryId) {
                    return row;
                }
            }
        }
        return null;
    }

    private void addToGroup(DynamicObject setting, DynamicObject src, DynamicObject tgt, Set<Long> grouped) {
        String groupValue = String.valueOf(src.getPkValue());
        DynamicObject record = BusinessDataServiceHelper.loadSingle("im_bgrecord", "*",
                new QFilter[] {new QFilter("bgsetting", "=", setting.getPkValue()), new QFilter("groupvalue", "=", groupValue)});
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("im_bgrecord");
            record.set("bgsetting", setting.getPkValue());
            record.set("groupvalue", groupValue);
            record.set("createtime", new Date());
        }
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
        add(rows, "0", src);
        add(rows, "1", tgt);
        BigDecimal srcQty = BigDecimal.ZERO;
        BigDecimal tgtQty = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if ("0".equals(row.getString("type"))) {
                srcQty = srcQty.add(row.getBigDecimal("baseqty"));
            } else {
                tgtQty = tgtQty.add(row.getBigDecimal("baseqty"));
            }
            grouped.add(row.getLong("bizbillid"));
        }
        record.set("iscompleted", tgtQty.abs().compareTo(srcQty.abs()) >= 0);
        record.set("updatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    private void add(DynamicObjectCollection rows, String type, DynamicObject billEntry) {
        for (DynamicObject row : rows) {
            if (type.equals(row.getString("type")) && row.getLong("bizentryid") == billEntry.getLong("id")) {
                return;
            }
        }
        DynamicObject bill = (DynamicObject) billEntry.getParent();
        DynamicObject row = rows.addNew();
        row.set("type", type);
        row.set("formid", bill.getDataEntityType().getName());
        row.set("bizbillid", bill.getPkValue());
        row.set("bizentryid", billEntry.getPkValue());
        row.set("billno", bill.getString("billno"));
        row.set("bookdate", bill.getDate("bookdate"));
        String owner = billEntry.getDataEntityType().getProperty("owner") != null ? "owner" : "outowner";
        row.set("owner", billEntry.get(owner) instanceof DynamicObject ? billEntry.getDynamicObject(owner).getPkValue() : billEntry.get(owner));
        row.set("material", billEntry.get("material") instanceof DynamicObject ? billEntry.getDynamicObject("material").getPkValue() : billEntry.get("material"));
        row.set("baseqty", billEntry.getBigDecimal("baseqty"));
    }
}
