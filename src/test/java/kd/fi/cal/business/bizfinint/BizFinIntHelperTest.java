/*
 * Runs a purchase inbound bill through submit and audit, passing each step to CalBizService so
 * that a cost record exists, and then reverses request R1 through BizFinIntHelper. Afterwards the
 * cost record of bill 1001 is gone, an UN_AUDIT business log reads success 1, and only R2 remains
 * in im_bizfinint_coor. The parameter check also throws, because the integration is enabled.
 * BizFinIntOrderRedisLockTest reuses both seed and act.
 */
package kd.fi.cal.business.bizfinint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.business.service.CalBizService;

import org.junit.jupiter.api.Test;

/**
 * 业财一体化冲回请求：请求 R1 的采购入库反审核（删除核算成本记录），删除其协同表登记；R2 的登记留下；已启用时拒绝手工功能
 */
public class BizFinIntHelperTest {

    /** 采购入库 1001、1002（billsync 的种子），业财一体化已启用，协同表登记 R1:1001、R2:1002 */
    static void seed() throws Exception {
        // Seeds base data first, then purchase inbound bills 1001 and 1002, then the coordination
        // records, each read as UTF-8.
        for (String f : new String[] {"billsync/base.json", "billsync/purin.json", "wfplug/bizfinint.json"}) {
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/" + f)), "UTF-8"));
        }
    }

    /**
     * Executes the platform operation on one im_purinbill. It then reloads the bill and passes it
     * to CalBizService with the matching action name and an empty parameter map.
     */
    static void act(String op, String action, Long id) {
        OperationServiceHelper.executeOperate(op, "im_purinbill", new Object[] {id});
        new CalBizService().doService(action, new HashMap<>(),
                BusinessDataServiceHelper.load(new Object[] {id}, MetadataServiceHelper.getDataEntityType("im_purinbill")));
    }

    @Test
    public void reverseUnAuditsTheRequestsBills() throws Exception {
        seed();
        act("submit", "SUBMIT", 1001L);
        act("audit", "AUDIT", 1001L);
        // Only bill 1001 is passed with request R1, so only its coordination row and cost record
        // are expected to go.
        new BizFinIntHelper().doReverseByReqId("R1", Collections.singleton(1001L));

        assertFalse(QueryServiceHelper.exists("cal_costrecord", new QFilter("bizbillid", "=", 1001L).toArray()));
        assertEquals("1", QueryServiceHelper.queryOne("cal_businesslog", "success",
                new QFilter("actionname", "=", "UN_AUDIT").toArray()).getString("success"));
        // The coordination table must list exactly one request id, R2, once R1 is removed.
        assertEquals("[R2]", QueryServiceHelper.query("im_bizfinint_coor", "requestid", null).stream()
                .map(r -> r.getString("requestid")).collect(java.util.stream.Collectors.toList()).toString());
        // 已启用业财一体化时拒绝
        assertThrows(kd.bos.exception.KDBizException.class, () -> new BizFinIntHelper().checkBizFinIntParam());
    }
}
