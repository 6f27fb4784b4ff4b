/*
 * Adapts VoucherBaseDataCheck to purchase-side clearing records by overriding its filter,
 * voucher-type and date-field hooks.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * 检查采购清账的暂估凭证
 */
public class Voucher4PurBackDataCheck extends VoucherBaseDataCheck {

    @Override
    protected QFilter getBizQFilter() {
        Set<String> purBills = CommonSettingHelper.getBizEntityNumbers("purbiztype");
        // Entity numbers from both business-type settings are merged into one set, so the filter
        // matches entities of either kind.
        purBills.addAll(CommonSettingHelper.getBizEntityNumbers("ominbiztype"));
        QFilter bizQFilter = new QFilter("dischargetype", "in", new String[]{DischargeTypeEnum.BILLCOMECLEAR.getValue()});
        bizQFilter.and("bizentityobject", "in", purBills);
        bizQFilter.and("writeofftype", "=", "B");
        bizQFilter.and("writeoffstatus", "=", "A");
        bizQFilter.and("billstatus", "=", "C");
        bizQFilter.and("istempvoucher", "=", Boolean.TRUE);
        // Records whose entry actual cost is zero are excluded from the check.
        bizQFilter.and("entry.actualcost", "!=", BigDecimal.ZERO);
        return bizQFilter;
    }

    @Override
    protected String getCheckVoucherType() {
        return "C";
    }

    @Override
    protected String getDateName() {
        // The write-off date field is the date name returned to the base check.
        return "writeoffdate";
    }

}
