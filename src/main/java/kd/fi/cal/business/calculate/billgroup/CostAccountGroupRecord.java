/*
 * Account-level group record with a null groupvalue. Its entry overloads call addEntry with type 0
 * or 1 but never setBillInfo, so bill fields such as baseqty, billno and owner stay unset on these
 * entries.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 账簿级成组记录，业务单据分组模式下由业务成组记录生成，分录只记核算维度信息（单据信息见 GroupRecord）
 */
public class CostAccountGroupRecord extends GroupRecord {

    public CostAccountGroupRecord(Long bizGroupId, Long booktype, String groupsettingtype, Long groupsetting,
            Date updatetime, Boolean iscompleted, Boolean isingroup, String costcolumn, String costfields) {
        super(bizGroupId, booktype, groupsettingtype, groupsetting, updatetime, iscompleted, isingroup, costcolumn,
                costfields, null);
    }

    public void addSrcEntry(Long costAccountId, Long calentryid, Long entryid, Long period, Long materialid,
            boolean isBeforePeriod, BigDecimal weight, BigDecimal occupiedqty, Long groupno) {
        // The source/target flags and the cost-account set are still updated, so isValid behaves
        // as in GroupRecord.
        addEntry("0", costAccountId, calentryid, entryid, period, materialid, isBeforePeriod, weight, occupiedqty, groupno);
    }

    public void addTargetEntry(Long costAccountId, Long calentryid, Long entryid, Long period, Long materialid,
            boolean isBeforePeriod, BigDecimal weight, BigDecimal occupiedqty, Long groupno) {
        addEntry("1", costAccountId, calentryid, entryid, period, materialid, isBeforePeriod, weight, occupiedqty, groupno);
    }
}
