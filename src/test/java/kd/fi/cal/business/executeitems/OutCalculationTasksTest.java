/*
 * Drives the outbound pre-check task and the outbound accounting task by passing a JSON context
 * and parsing the JSON answer into CalcSettleResult. It also holds the read and run helpers that
 * the other workbench tests import statically, so changing their signatures affects those classes
 * too. Ordering matters: the pre-check test must run on unaudited data before the second test
 * seeds audited bills. The tests without an order run after the ordered ones and so see the
 * audited data.
 */
package kd.fi.cal.business.executeitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.alibaba.fastjson.JSON;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.bos.standin.host.Host;
import kd.fi.cal.business.executeitems.itask.ICalcSettleRefTask;
import kd.fi.cal.business.executeitems.model.CalcSettleResult;

/**
 * 结算工作台：出库核算前检查（WB1）与出库核算（WB2）
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class OutCalculationTasksTest {

    /**
     * Context template with org, cost account and fixed period 202401. The third placeholder is
     * inserted raw before the closing brace, so callers pass either an empty string or text that
     * starts with a comma.
     */
    static final String CONTEXT = "{\"orgId\":%d,\"costaccountId\":%d,\"periodId\":202401%s}";

    @BeforeAll
    public static void seed() throws Exception {
        Runner.seed(read("settle.json"));
    }

    static String read(String name) throws Exception {
        // The path is relative to the working directory, so tests must run from the module root.
        return new String(Files.readAllBytes(Paths.get("src/test/resources/periodend/" + name)), StandardCharsets.UTF_8);
    }

    static CalcSettleResult run(ICalcSettleRefTask task, long org, long acct, String more) {
        // Formats the context, calls the task and deserialises its JSON answer.
        return JSON.parseObject(task.doExecute(String.format(CONTEXT, org, acct, more)), CalcSettleResult.class);
    }

    @Test
    @Order(1)
    public void preCheckFailsOnTheUnauditedEstimateBill() {
        CalcSettleResult r = run(new BoundCalcDataCheckTask(), 100, 400, "");
        // The pre-check answers status "50" here, because the estimate bill is not audited.
        assertEquals("50", r.getStatus());
        // The first jump page carries the id of the stored check result.
        Object resultId = r.getJumpPages().get(0).getParam().get("id");
        // That result's flagged sub-entry points at object 602.
        assertEquals(602L, QueryServiceHelper.queryOne("cal_datacheck_result", "entryentity.subentryentity.objid objid",
                new QFilter("id", "=", resultId).toArray()).getLong("objid"));
    }

    @Test
    @Order(2)
    public void outCalculationRunsBetweenPassingChecks() throws Exception {
        Runner.seed(read("audited.json"));
        CalcSettleResult r = run(new OutboundAccountingTask(), 100, 400, "");
        assertEquals("40", r.getStatus());
        assertEquals("cal_calculateoutrpt", r.getJumpPages().get(0).getSourcepage());
        // The host journal must show the outbound calculation called with cost account 400.
        assertTrue(Host.journal().toString().contains("CalculateOutService.calculateOut [{costaccount=400}]"));
    }

    @Test
    public void aSchemesOutCalculationAnswersFromTheTaskOfItsRun() {
        // calcparam is itself a JSON string, escaped inside the context, naming a calculation
        // scheme.
        CalcSettleResult r = run(new OutboundAccountingTask(), 100, 400, ",\"calcparam\":\"{\\\"calscheme\\\":1300000000000000001}\"");
        assertEquals("40", r.getStatus());
        assertEquals("cal_calculateoutrpt", r.getJumpPages().get(0).getSourcepage());
    }

    @Test
    public void refusedWithoutPermissionOrForAnotherAccountsScheme() {
        // Org 101 lacks outbound calculation permission, so the pre-check refuses before checking
        // anything.
        assertEquals("当前用户无出库核算计算权限", run(new BoundCalcDataCheckTask(), 101, 400, "").getRemark());
        CalcSettleResult r = run(new OutboundAccountingTask(), 100, 401, ",\"calcparam\":\"{\\\"calscheme\\\":1300000000000000001}\"");
        // The scheme belongs to a different cost account than 401, so the task refuses.
        assertEquals("当前执行账簿与出库核算方案账簿不一致。", r.getRemark());
    }
}
