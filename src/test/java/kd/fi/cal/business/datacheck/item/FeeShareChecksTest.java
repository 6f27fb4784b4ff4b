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
 * 单据行被多次分摊的检查：分摊记录 FT-1、FT-2 的主单据行相同，FT-3 的主单据行只分摊一次
 */
public class FeeShareChecksTest {

    @BeforeAll
    public static void seed() throws Exception {
        DataCheckRun.seed("base", "feeshare");
    }

    @Test
    public void feeShareRecordsSharingOneMainBillRowAreFlaggedOnce() throws Exception {
        DynamicObject entry = run(802, "{}");
        assertEquals(List.of(32L), flaggedIds(entry));
        assertEquals(List.of("FT-2"), flagged(entry));
    }
}
