/*
 * Runs the data-check items 861 to 864 against seeded difference-bill data through
 * DataCheckRun.run. Each test reads back the flagged row ids and the exact flagged messages. One
 * shared seed serves every test.
 */
package kd.fi.cal.business.datacheck.item;

import static kd.fi.cal.business.datacheck.DataCheckRun.flagged;
import static kd.fi.cal.business.datacheck.DataCheckRun.flaggedIds;
import static kd.fi.cal.business.datacheck.DataCheckRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.business.datacheck.DataCheckRun;

/**
 * 标准成本差异单上的检查项（开启差异单合并，分摊维度为账簿+物料）：入库差异单 CY-1 两行各差异 20，出库差异单 CY-2 为
 * M01 8、M02 6（应为 10）；CY-2 符合合并配置 HB01 且已合并入 HB-1，CY-3 符合而未合并；合并单 HB-1 与其差异单一致，HB-2 无差异单，HB-3 为 20 而差异单合计 40；
 * 出库成本记录 CR-O (M02) 无差异单，CR-O2 (M01) 在业务组中
 */
public class DiffChecksTest {

    /**
     * Limits each check to accounting org 100 and cost account 400.
     */
    private static final String PARAM = "{\"calorg\":[100],\"costAccount\":[400]}";

    @BeforeAll
    public static void seed() throws Exception {
        DataCheckRun.seed("base", "diff");
    }

    @Test
    public void outDiffDifferingFromTheAllocationRateIsFlagged() throws Exception {
        DynamicObject entry = run(861, PARAM);
        assertEquals(List.of(662L), flaggedIds(entry));
        // CY-2 gives M02 an out-difference of 6 where 10 is expected. 6 − 10 is −4, and the
        // balance takes the other +4.
        assertEquals(List.of("核算组织：ORG01，成本账簿：ZB01，期间：202402，物料：M02，库存组织：null，跟踪号：空，配置号：空，发出差异差额：-4.00，结存差异差额：4.00。"), flagged(entry));
    }

    @Test
    public void unmergedDiffBillMatchingAMergeSettingIsFlagged() throws Exception {
        DynamicObject entry = run(862, PARAM);
        assertEquals(List.of(663L), flaggedIds(entry));
        assertEquals(List.of("核算组织“ORG01”，成本账簿“ ZB01”，单据编号“CY-3”，符合差异单合并配置“ HB01”，却未生成合并单。"), flagged(entry));
    }

    @Test
    public void mergedBillWithoutDiffBillsOrWithOtherAmountsIsFlagged() throws Exception {
        DynamicObject entry = run(863, PARAM);
        // Two merged bills are flagged. The second message is HB-3, whose amount of 20 differs
        // from its difference bills' total of 40. HB-1 matches and is not flagged.
        assertEquals(List.of(682L, 683L), flaggedIds(entry));
        assertEquals("核算组织：ORG01，成本账簿：ZB01，差异单对应合并单单据编号：HB-3， 存在合并单金额与差异单金额不一致的数据：adjustamt：合并单（20.00） 差异单（40.00）"
                + "diff_g：合并单（0.00） 差异单（40.00）",
                flagged(entry).get(1));
    }

    @Test
    public void outRecordWithDiffButNoDiffBillIsFlagged() throws Exception {
        // Only CR-O is reported. CR-O2 sits in a business group, so it needs no difference bill of
        // its own.
        assertEquals(List.of("核算组织“ORG01”，成本账簿“ZB01”，期间“202402”，物料“M02”，核算成本记录单号“CR-O”未生成差异单。"), flagged(run(864, PARAM)));
    }
}
