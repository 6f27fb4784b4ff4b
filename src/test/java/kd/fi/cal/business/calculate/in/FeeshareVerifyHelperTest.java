/*
 * Seeds only the base data and calls doFeeShare for organisation 101, expecting a KDBizException
 * whose message names the organisation.
 */
package kd.fi.cal.business.calculate.in;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 费用分摊核销：核算组织没有主账簿时拒绝分摊
 */
public class FeeshareVerifyHelperTest {

    @Test
    public void organisationWithoutMainAccountIsRefused() throws Exception {
        CalcTestData.seed("base.json");
        Map<String, Object> para = new HashMap<>();
        para.put("mainbillids", Collections.singletonList(6001L));
        para.put("mainbillentryids", Collections.singletonList(6101L));
        // This filter selects by cost account 400 rather than by business bill id.
        para.put("asstqfilter", new QFilter("costaccount", "=", 400L));
        para.put("calorg", 101L);
        // calorgnum is the text the refusal message quotes, and calorg is the id the check runs
        // on.
        para.put("calorgnum", "ORG02");
        KDBizException e = assertThrows(KDBizException.class, () -> new FeeshareVerifyHelper().doFeeShare(para));
        // The message embeds "ORG02" verbatim, so changing calorgnum changes the expected text.
        assertEquals("核算组织“ORG02”未设置主账簿。", e.getMessage());
    }
}
