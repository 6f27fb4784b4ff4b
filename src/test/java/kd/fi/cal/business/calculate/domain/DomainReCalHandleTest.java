package kd.fi.cal.business.calculate.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 成本域重算：无明细的计算范围带划分依据值（库存组织_仓库_）及计算维度值（批号），无范围的只有账簿_0_物料_
 */
public class DomainReCalHandleTest {

    static String key(long entryId) {
        return QueryServiceHelper.queryOne("cal_costrecord", "entry.costdomainkey as k", new QFilter("entry.id", "=", entryId).toArray()).getString("k");
    }

    @Test
    public void domainKeysOfCostRecords() throws Exception {
        CalcTestData.seed("base.json", "moveavg.json", "domain.json");
        DomainReCalHandle handle = new DomainReCalHandle();
        handle.setCostActIds(Collections.singletonList(400L));
        handle.setStartDate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"));
        handle.setEndDate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-01"));
        handle.handle("cal_costrecord");

        assertEquals(4, handle.getEntryCount());
        assertEquals("400_330_500_100_520_L1_", key(1104L));
        assertEquals("400_0_500_", key(1101L));
    }
}
