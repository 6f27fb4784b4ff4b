/*
 * Builds an unsaved cal_account_grouprecord object. The constructor fills the header. addSrcEntry
 * and addTargetEntry append an entry through addEntry and then fill its bill fields through
 * setBillInfo. isValid checks the collected entries, and saving obj is left to the caller.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 账簿级成组记录（cal_account_grouprecord）：由一条业务成组记录按账簿类型生成，分录为源单（type 0）和目标单（type 1）
 */
public class GroupRecord {

    private static final String SRC = "0";
    private static final String TARGET = "1";

    /**
     * Package-visible so code in this package can read and save the built object.
     */
    DynamicObject obj;
    private boolean isInGroup;
    private boolean hasSrc;
    private boolean hasTarget;
    /**
     * Distinct cost accounts across all entries, used by isValid.
     */
    private Set<Long> costAccountIds = new HashSet<>(4);

    public GroupRecord(Long bizGroupId, Long booktype, String groupsettingtype, Long groupsetting, Date updatetime,
            Boolean iscompleted, Boolean isingroup, String costcolumn, String costfields, String groupvalue) {
        // A null isingroup or iscompleted is treated as false.
        this.isInGroup = Boolean.TRUE.equals(isingroup);
        obj = BusinessDataServiceHelper.newDynamicObject("cal_account_grouprecord");
        obj.set("bizgrouprecordid", bizGroupId);
        obj.set("costaccounttype", booktype);
        obj.set("groupsettingtype", groupsettingtype);
        obj.set("groupsetting", groupsetting);
        obj.set("updatetime", updatetime);
        obj.set("iscompleted", Boolean.TRUE.equals(iscompleted));
        obj.set("costcolumn", costcolumn);
        obj.set("costfields", costfields);
        obj.set("groupvalue", groupvalue);
        obj.set("createtime", TimeServiceHelper.now());
    }

    public void addSrcEntry(Long costAccountId, Long calentryid, Long entryid, Long period, Long materialid,
            boolean isBeforePeriod, BigDecimal baseqty, Boolean ischargeoffed, BigDecimal weight, BigDecimal occupiedqty,
            Long groupno, Long bizBillId, Long calBillid, String billno, Date bookdate, String islastentry, Long owner) {
        addEntry(SRC, costAccountId, calentryid, entryid, period, materialid, isBeforePeriod, weight, occupiedqty, groupno);
        // setBillInfo writes to the last entry, so it has to run right after addEntry.
        setBillInfo(baseqty, ischargeoffed, bizBillId, calBillid, billno, bookdate, islastentry, owner);
    }

    public void addTargetEntry(Long costAccountId, Long calentryid, Long entryid, Long period, Long materialid,
            boolean isBeforePeriod, BigDecimal baseqty, Boolean ischargeoffed, BigDecimal weight, BigDecimal occupiedqty,
            Long groupno, Long bizBillId, Long calBillid, String billno, Date bookdate, String islastentry, Long owner) {
        addEntry(TARGET, costAccountId, calentryid, entryid, period, materialid, isBeforePeriod, weight, occupiedqty, groupno);
        setBillInfo(baseqty, ischargeoffed, bizBillId, calBillid, billno, bookdate, islastentry, owner);
    }

    /** 目标单的记账日期 */
    public void setDestBookDate(Date bookdate) {
        obj.set("bookdate", bookdate);
    }

    /**
     * 有源单和目标单，且不跨账簿成组时分录属于同一成本账簿
     */
    public boolean isValid() {
        // For example, source and target entries on accounts 1 and 2 are invalid when isingroup is
        // false and valid when it is true. Source entries alone are always invalid.
        return hasSrc && hasTarget && (isInGroup || costAccountIds.size() <= 1);
    }

    protected DynamicObject addEntry(String type, Long costAccountId, Long calentryid, Long entryid, Long period,
            Long materialid, boolean isBeforePeriod, BigDecimal weight, BigDecimal occupiedqty, Long groupno) {
        // Any type other than "1" counts as a source.
        if (TARGET.equals(type)) {
            hasTarget = true;
        } else {
            hasSrc = true;
        }
        costAccountIds.add(costAccountId);
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entries.addNew();
        // seq is the 1-based position, read after addNew has grown the collection.
        entry.set("seq", entries.size());
        entry.set("type", type);
        entry.set("costaccount", costAccountId);
        entry.set("calentryid", calentryid);
        entry.set("costrecordentryid", entryid);
        entry.set("period", period);
        entry.set("material", materialid);
        entry.set("isbeforeperiod", isBeforePeriod);
        entry.set("weight", weight);
        entry.set("occupiedqty", occupiedqty);
        entry.set("groupno", groupno);
        return entry;
    }

    private void setBillInfo(BigDecimal baseqty, Boolean ischargeoffed, Long bizBillId, Long calBillid, String billno,
            Date bookdate, String islastentry, Long owner) {
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        // Requires at least one entry. The last one is the entry just added by addEntry.
        DynamicObject entry = entries.get(entries.size() - 1);
        entry.set("baseqty", baseqty);
        entry.set("ischargeoffed", Boolean.TRUE.equals(ischargeoffed));
        entry.set("bizbillid", bizBillId);
        entry.set("calbillid", calBillid);
        entry.set("billno", billno);
        entry.set("bookdate", bookdate);
        entry.set("islastentry", islastentry);
        entry.set("owner", owner);
    }
}
