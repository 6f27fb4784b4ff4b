/*
 * Drives the costing services the way a host would, for the process tests. Fixtures are loaded
 * from JSON on the classpath. A business operation is executed on the bills before CalBizService
 * receives the same action, and pre-checks go through CalCheckService. Results are read back from
 * the business log and cost record entities. Every helper addresses cost account 400 of the seeded
 * data. currentPeriod writes straight to the database, so tests that change control rows need to
 * restore them.
 */
package kd.fi.cal.business.process.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.business.service.CalBizService;
import kd.fi.cal.business.service.CalCheckService;

/**
 * 单据同步测试的启动：装入 billsync/ 下的种子数据；业务单据先做自身的操作，再交核算服务处理（如宿主所做）
 */
public final class BillSync {

    /**
     * Maps costing action names to business operation keys. Actions not listed here, such as
     * SETTLEACCOUNT, skip the business operation and go straight to CalBizService.
     */
    private static final Map<String, String> OPS = new HashMap<>();

    static {
        OPS.put("SUBMIT", "submit");
        OPS.put("AUDIT", "audit");
        OPS.put("UN_AUDIT", "unaudit");
    }

    public static void seed(String... names) throws IOException {
        for (String name : names) {
            // Fixtures are applied in argument order. getResourceAsStream returns null for a
            // missing name, so a misspelt fixture fails with a NullPointerException on
            // readAllBytes.
            try (InputStream in = BillSync.class.getResourceAsStream("/billsync/" + name + ".json")) {
                Runner.seed(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    public static DynamicObject[] bills(String entity, Long... ids) {
        // Loads the full bills by id through the entity's metadata type, and both services receive
        // them in that form.
        return BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType(entity));
    }

    /** 业务单据的操作（提交、审核、反审核），再由 CalBizService 执行同名核算动作 */
    public static void act(String action, String entity, Long... ids) {
        if (OPS.containsKey(action)) {
            OperationServiceHelper.executeOperate(OPS.get(action), entity, ids);
        }
        // A fresh empty parameter map is passed on every call. CalBizService runs even when no
        // business operation was mapped.
        new CalBizService().doService(action, new HashMap<>(), bills(entity, ids));
    }

    public static Map<Long, String> check(String action, Map<String, Object> params, String entity, Long... ids) {
        return new CalCheckService().doService(action, params, bills(entity, ids));
    }

    /** 成本账簿 400 期间结账（SETTLEACCOUNT，prePeriod -> curPeriod）、反结账（UNSETTLEACCOUNT，退出 curPeriod）的核算动作 */
    public static void settle(String action, Long prePeriod, long curPeriod) {
        Map<String, Object> params = new HashMap<>();
        params.put("costAccount", 400L);
        params.put("curPeriod", curPeriod);
        // prePeriod is optional. When null, the key is left out of the map rather than stored as
        // null.
        if (prePeriod != null) {
            params.put("prePeriod", prePeriod);
        }
        // No bills are passed for period actions, only the parameters.
        new CalBizService().doService(action, params, null);
    }

    /** 业务单据最近一次核算动作的业务日志：success、log */
    public static DynamicObject log(long bizBillId, String action) {
        return QueryServiceHelper.queryOne("cal_businesslog", "success,log", new QFilter[]{
                new QFilter("bizbillid", "=", bizBillId), new QFilter("actionname", "=", action)});
    }

    /** 成本账簿 400 的当前期间 */
    public static void currentPeriod(long periodId) {
        // Updates the system control entry table directly through the cal route, touching only the
        // row of cost account 400.
        DB.execute(DBRoute.of("cal"), "update t_cal_systemctrlentry set fcurrentperiodid = ? where fcostaccountid = 400", new Object[]{periodId});
    }

    public static DynamicObject record(long bizBillId, String fields) {
        // Returns null when the bill has no cost record. Tests use this to assert that a refused
        // bill produced none.
        return QueryServiceHelper.queryOne("cal_costrecord", fields, new QFilter("bizbillid", "=", bizBillId).toArray());
    }
}
