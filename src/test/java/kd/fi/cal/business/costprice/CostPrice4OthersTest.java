/*
 * Calls getPrice4MoveAddAverage for one cost record entry with a filter that picks the
 * sale-outbound price configuration and one id, 883. It checks the single result's entry id,
 * source bill number and unit actual cost.
 */
package kd.fi.cal.business.costprice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * 出库核算取价：销售出库分录按出库取价配置取到最近一笔入库的单位成本及其来源单据
 */
public class CostPrice4OthersTest {

    @Test
    public void outboundEntryTakesTheLatestReceiptPrice() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "price.json");
        CostPriceResultInfo[] infos = new CostPrice4Others().getPrice4MoveAddAverage(Collections.singletonList(3000008831L),
                QFilter.of("priceobject = 'C' and entityobject = 'im_saloutbill'"), new Long[] {883L});

        assertEquals(1, infos.length);
        assertEquals(3000008831L, infos[0].getEntryId());
        // The source bill is the receipt the price was taken from.
        assertEquals("CR-IN-882", infos[0].getSrcBillno());
        // The unit cost is read from the entry's map under "unitactualcost".
        assertEquals(0, new BigDecimal("13").compareTo(infos[0].getEntryUnitcostMap().get("unitactualcost")));
    }
}
