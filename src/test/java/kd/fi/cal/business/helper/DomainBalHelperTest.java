/*
 * Seeds the domain-balance fixture and checks, on one DomainBalHelper instance, that
 * needUpdateDomainBal is true before disableDomainBal. After that call, both isDomainBalEnable and
 * needUpdateDomainBal must be false.
 */
package kd.fi.cal.business.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 领域余额开关：开启更新参数且领域余额表启用时需要更新；停用后不再需要
 */
public class DomainBalHelperTest {

    @Test
    public void disablingStopsDomainBalanceUpdates() throws Exception {
        BillGroupRelationHelperTest.seed("domainbal.json");
        DomainBalHelper helper = new DomainBalHelper();
        assertTrue(helper.needUpdateDomainBal());

        helper.disableDomainBal();
        assertFalse(helper.isDomainBalEnable());
        assertFalse(helper.needUpdateDomainBal());
    }
}
