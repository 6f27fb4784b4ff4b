/*
 * Builds AmtShareParams with actual cost as the share standard, a standard total of 40, a tax
 * total of 5.21 and two cost details, 20001 and 20002, then asks AmtShareModel for each detail's
 * shares.
 */
package kd.fi.cal.business.sharemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 金额分摊：40 美元按人民币成本 700:2100（汇率 7）分摊为 10 与 30 美元，折回人民币 70；末行取余额
 */
public class AmtShareModelTest {

    @Test
    public void amountStandardIsConvertedAndTheLastBillTakesTheRest() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "estimate.json");
        DynamicObject cny = BusinessDataServiceHelper.loadSingle(1L, "bd_currency");
        AmtShareParams params = new AmtShareParams();
        params.setDividestandard("actualcost");
        params.setBizdate(java.sql.Date.valueOf("2024-01-25"));
        params.setTotalstandardamt(new BigDecimal("40"));
        params.setTotalstandardtaxamt(new BigDecimal("5.21"));
        params.setExchange(new StandardAmtExchange(BusinessDataServiceHelper.loadSingle(2L, "bd_currency"), 1L));
        params.setSharebills(Arrays.asList(BusinessDataServiceHelper.loadSingle(20001L, "cal_costdetail"),
                BusinessDataServiceHelper.loadSingle(20002L, "cal_costdetail")));
        AmtShareModel model = new AmtShareModel(params);

        // compareTo is used instead of equals, so scale differences such as 70 against 70.00 do
        // not fail the check.
        assertEquals(0, new BigDecimal("70").compareTo(model.getSharedBillAmt(20001L, cny)));
        // Tax follows the same 1 to 3 ratio: 5.21 / 4 is 1.3025, kept as 1.30.
        assertEquals(0, new BigDecimal("1.30").compareTo(model.getSharedStandardTaxAmt(20001L)));
        assertEquals(0, new BigDecimal("30").compareTo(model.getSharedStandardAmt(20002L)));
        // The last detail takes the remainder, 5.21 minus 1.30, which is 3.91, so the parts always
        // add up to the total.
        assertEquals(0, new BigDecimal("3.91").compareTo(model.getSharedStandardTaxAmt(20002L)));
    }
}
