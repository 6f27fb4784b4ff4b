/*
 * Seeds cost-domain group relations from prices/sort.json, runs the asynchronous sort for ids 21
 * and 22, and reads cal_sortresult in groupseq order. The expected order 13, 11, 12 puts the
 * source domain ahead of the domains it flows into. The two cal_costdomaingroup rows end up
 * sharing one sort value.
 */
package kd.fi.cal.business.calculate.billgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;

/**
 * 智能排序：成本域成组关系经排序队列排出计算顺序，流入同一成本域的源成本域排在前面
 */
public class AutoSortServicTest {

    @Test
    public void asyncSortOrdersDomainsAlongTheCostFlow() throws Exception {
        Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/prices/sort.json")), "UTF-8"));
        new AutoSortServic().sortByAsync(new HashSet<>(Arrays.asList(21L, 22L)));

        List<Long> order = new ArrayList<>();
        // Rows come back by groupseq, so the list holds each entry's dimension in calculation
        // sequence.
        for (DynamicObject row : QueryServiceHelper.query("cal_sortresult", "groupseq, entryentity.dimension", null, "groupseq")) {
            order.add(row.getLong("entryentity.dimension"));
        }
        assertEquals(Arrays.asList(13L, 11L, 12L), order);
        List<DynamicObject> groups = QueryServiceHelper.query("cal_costdomaingroup", "sort", null);
        // Both group rows must point at the same sort result.
        assertEquals(groups.get(0).getLong("sort"), groups.get(1).getLong("sort"));
    }
}
