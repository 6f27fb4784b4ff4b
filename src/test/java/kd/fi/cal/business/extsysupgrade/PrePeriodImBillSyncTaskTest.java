/*
 * Runs the EAS upgrade sync tasks by dispatching jobs with the parameters they read from the job.
 * Results are then read back from the app cache, the data tables and the db params. The init-bill
 * sub task is dispatched twice with the same batch to show that a second run adds no bill. The
 * bill sub task takes an end date in epoch milliseconds. The main task, with no pre-period set up,
 * only records success under its task key.
 */
package kd.fi.cal.business.extsysupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * EAS升级：期初期间的库存初始化单生成核算初始化单并更新期初余额，期初期间之前的采购入库单按EAS的成本生成核算成本记录
 */
public class PrePeriodImBillSyncTaskTest {

    @BeforeAll
    public static void seed() throws Exception {
        Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/extsysupgrade/preperiod.json")), StandardCharsets.UTF_8));
    }

    /**
     * Builds the job parameters, dispatches the job and returns the outcome the task left in the
     * "cal" app cache under the batch string.
     */
    static String dispatch(Class<?> task, String batch, Long enddate) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskKey", "EAS");
        params.put("BATCHSTR", batch);
        // A null end date stays null in the parameters; otherwise its milliseconds are passed as a
        // string.
        params.put("enddate", enddate == null ? null : String.valueOf(enddate));
        JobInfo job = new JobInfo();
        job.setTaskClassname(task.getName());
        job.setParams(params);
        JobClient.dispatch(job);
        return AppCache.get("cal").get(batch, String.class);
    }

    @Test
    public void initBillsBecomeOpeningBillsOfTheCostAccountOnce() {
        assertEquals("success", dispatch(PrePeriodImInitBillSyncSubTask.class, "EAS-[1/3]", null));
        // A second dispatch with the same batch still reports success but must not create another
        // init bill.
        assertEquals("success", dispatch(PrePeriodImInitBillSyncSubTask.class, "EAS-[1/3]", null));
        DynamicObject init = QueryServiceHelper.queryOne("cal_initbill", "costaccount,period,billstatus", new QFilter("bizbillid", "=", 1101L).toArray());
        assertEquals(202401L, init.getLong("period"));
        assertEquals("C", init.getString("billstatus"));
        // Exactly one init bill exists after both runs.
        assertEquals(1, QueryServiceHelper.query("cal_initbill", "id", null).size());
        DynamicObject bal = QueryServiceHelper.queryOne("cal_bal", "period,baseqty_bal,actualcost_bal", null);
        // The updated opening balance carries period 0, while the init bill carries 202401.
        assertEquals(0, bal.getInt("period"));
        assertEquals(50, bal.getBigDecimal("actualcost_bal").doubleValue());
    }

    @Test
    public void earlierBillsGetCostRecordsWithTheirEasCostsButInitBillsDoNot() {
        // The end date is given in epoch milliseconds as a Long and is turned into a string by
        // dispatch.
        assertEquals("success", dispatch(PrePeriodImBillSyncSubTask.class, "EAS-[2/3]", 1704067200000L));
        DynamicObject record = QueryServiceHelper.queryOne("cal_costrecord", "entry.fee as fee,entry.actualcost as actualcost",
                new QFilter("bizbillid", "=", 1004L).toArray());
        // The EAS costs are carried over: fee 1 and actual cost 11 on the cost record of bill
        // 1004.
        assertEquals(1, record.getBigDecimal("fee").doubleValue());
        assertEquals(11, record.getBigDecimal("actualcost").doubleValue());
        // Only one cost record exists, so the init bill's source got no cost record.
        assertEquals(1, QueryServiceHelper.query("cal_costrecord", "id", null).size());
    }

    @Test
    public void theMainTaskWithoutAPrePeriodRecordsSuccessOnly() {
        Map<String, Object> params = new HashMap<>();
        params.put("taskKey", "EASMAIN");
        JobInfo job = new JobInfo();
        job.setTaskClassname(PrePeriodImBillSyncMainTask.class.getName());
        job.setParams(params);
        JobClient.dispatch(job);
        // The main task writes success to the db params under its own task key.
        assertEquals("success", CalDbParamServiceHelper.getString("EASMAIN", null));
    }
}
