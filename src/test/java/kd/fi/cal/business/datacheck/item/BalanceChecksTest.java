package kd.fi.cal.business.datacheck.item;

import static kd.fi.cal.business.datacheck.DataCheckRun.flagged;
import static kd.fi.cal.business.datacheck.DataCheckRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.business.datacheck.DataCheckRun;

/**
 * 余额表（新余额模型 cal_bal）上的检查项：账簿 ZB01 当前期间 202402，物料 M01 正常，M02 异常
 */
public class BalanceChecksTest {

    private static final String PARAM = "{\"calorg\":[100],\"costAccount\":[400]}";

    @BeforeAll
    public static void seed() throws Exception {
        DataCheckRun.seed("base", "balance");
    }

    @Test
    public void recentCostDifferingFromBalanceEndCostIsFlagged() throws Exception {
        DynamicObject entry = run(801, PARAM);
        assertEquals("B", entry.getString("entrystatus"));
        assertEquals(List.of("核算组织【ORG01】成本账簿【ZB01】下存在余额表结存金额与最近及时结转成本不一致的物料【M02】"), flagged(entry));
    }
}
