/*
 * Tests the write-down provision extraction against the base and write-down fixtures. param builds
 * the extraction input with one material-level setting. Each test seeds the data itself, runs
 * FallPriceExtractor.extract, and reads the saved provision bills back through QueryServiceHelper.
 * The first test checks how the balance is split into age bands. The second checks that an earlier
 * open provision is linked and topped up, and that its entry is closed in the current period.
 */
package kd.fi.cal.business.fallprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 跌价准备提取：结存 10 件/120 元按库龄分段（近 30 天入库 4 件），按段的可变现单价计提；
 * 已有上期计提时只补提差额并结束上期明细
 */
public class FallPriceExtractorTest {

    /** 当期 2024-01 的提取参数，含一个按物料计提的设置 */
    public static FallPriceExtractParam param(long settingId, int maxAge, boolean shelfLife) {
        // The setting id is also the query key: the first test reads provision bills by accsetting
        // equal to the id passed in here.
        FallPriceSettingParam setting = new FallPriceSettingParam();
        setting.setSettingId(settingId);
        setting.setSeetingName("S" + settingId);
        setting.setExtractWay("material");
        // maxAge is the band boundary. With 30, the first test gets the 4 recently received units
        // in a band ahead of the remaining 6.
        setting.setMaxAge(maxAge);
        setting.setEnableShelfLife(shelfLife);
        FallPriceExtractParam param = new FallPriceExtractParam();
        param.setCostAccountId(400L);
        param.setCostAccountName("主账簿");
        param.setCalOrgId(100L);
        param.setCurrencyId(1L);
        param.setCurrentPeriodId(202401L);
        param.setCurrentPeriodNum(202401);
        // Period bounds are java.sql.Date values built from ISO strings. valueOf throws
        // IllegalArgumentException for any other format.
        param.setCurPeriodLastDay(java.sql.Date.valueOf("2024-01-31"));
        param.setStartPeriodFirstDate(java.sql.Date.valueOf("2024-01-01"));
        param.setEntityAgeFieldMap(Collections.emptyMap());
        param.setMatFallPriceParam(Collections.singletonList(setting));
        return param;
    }

    @Test
    public void ageBandsSplitTheBalanceByReceiptDate() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "fallprice.json");
        FallPriceExtractor extractor = new FallPriceExtractor();
        extractor.setFallPriceExtractParam(param(2801L, 30, false));
        // Only the DJ- prefix of the returned message is checked, so the sequence part of the bill
        // number can change without failing the test.
        assertTrue(extractor.extract().contains("DJ-"));

        // Ordering by entry.invageto puts the youngest band first. Index 0 is therefore the 4
        // recent units and index 1 the older band.
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_price_provbill",
                "entry.invageto, entry.baseQty, entry.amount, entry.requireamount",
                new QFilter("accsetting", "=", 2801L).toArray(), "entry.invageto");
        // compareTo is used instead of equals so that a scale difference such as 4 against 4.00
        // does not fail. At 120 / 10 = 12 per unit, the older 6 units carry 6 × 12 = 72.
        assertEquals(0, new BigDecimal("4").compareTo(rows.get(0).getBigDecimal("entry.baseQty")));
        assertEquals(0, new BigDecimal("4").compareTo(rows.get(0).getBigDecimal("entry.requireamount")));
        assertEquals(0, new BigDecimal("72").compareTo(rows.get(1).getBigDecimal("entry.amount")));
        assertEquals(0, new BigDecimal("24").compareTo(rows.get(1).getBigDecimal("entry.requireamount")));
    }

    @Test
    public void earlierProvisionIsToppedUpAndClosed() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "fallprice.json");
        // Provision bills from the fixture are cleared first. The earlier-period bill DJ-OLD is
        // then seeded by hand with an open entry (endperiod 999999) that already provides 30.
        DeleteServiceHelper.delete("cal_price_provbill", null);
        Runner.seed("{\"cal_price_provbill\":[{\"id\":2850,\"billno\":\"DJ-OLD\",\"costaccount\":400,\"period\":202312,"
                + "\"entry\":[{\"id\":28501,\"material\":1001,\"invagefrom\":0,\"invageto\":999999,\"endperiod\":999999,\"requireamount\":30}]}]}");
        FallPriceExtractor extractor = new FallPriceExtractor();
        extractor.setFallPriceExtractParam(param(2800L, 0, false));
        // The setting id 2800 and maxAge 0 keep this run separate from the banded setting of the
        // other test.
        extractor.extract();

        QFilter current = new QFilter("period", "=", 202401);
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_price_provbill",
                "entry.preentryid, entry.hasamount, entry.replenishamount", current.toArray());
        // The new entry points back to entry 28501 through preentryid. It carries the 30 already
        // provided and replenishes 10, so the requirement for the period works out to 30 + 10 =
        // 40.
        assertEquals(28501L, rows.get(0).getLong("entry.preentryid"));
        assertEquals(0, new BigDecimal("30").compareTo(rows.get(0).getBigDecimal("entry.hasamount")));
        assertEquals(0, new BigDecimal("10").compareTo(rows.get(0).getBigDecimal("entry.replenishamount")));
        // The earlier entry's end period moves from 999999 to the current period, which closes it.
        assertEquals(202401, QueryServiceHelper.queryOne("cal_price_provbill", "entry.endperiod",
                new QFilter("entry.id", "=", 28501L).toArray()).getInt("entry.endperiod"));
    }
}
