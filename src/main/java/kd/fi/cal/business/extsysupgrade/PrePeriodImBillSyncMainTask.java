/*
 * Runs as a scheduled task that splits the copy of opening-period inventory cost data into
 * sub-jobs and blocks until each one reports back. execute takes a named lock and turns a
 * configured period number into an end date. It finds the earliest start period among enabled cost
 * accounts, caches the cost temp table, and then dispatches one initial-bill job plus a run of
 * cost-record jobs over date slices. Each dispatched job's batch key goes into
 * allTaskBatchKeyList, and the wait loop empties the list as values for those keys appear in the
 * cache. The outcome, either success or an error tagged with the trace id, is saved in a finally
 * block under the task key.
 */
package kd.fi.cal.business.extsysupgrade;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 期初期间采购入库单同步主任务
 */
public class PrePeriodImBillSyncMainTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(PrePeriodImBillSyncMainTask.class);
    /**
     * One application cache for the "cal" app holds both the cached data-set id and the per-batch
     * completion markers.
     */
    private IAppCache CACHE = AppCache.get("cal");

    /**
     * Batch keys of dispatched jobs that have not yet reported; dispatchTask fills it and the wait
     * loop removes each finished entry.
     */
    List<String> allTaskBatchKeyList = new ArrayList<>(4);
    /**
     * Set from the job parameters when execute starts; it prefixes every batch key and cache key
     * and names the status record.
     */
    private String taskKey = "";
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        taskKey = (String) paramMap.get("taskKey");
        String msg = "success";
        logger.info("PrePeriodImBillSyncMainTask-lock");
        // The lock is named after this class, so a second concurrent run fails at once instead of
        // waiting, and that failure is still written by the finally block.
        try (DLock lock = DLock.create(PrePeriodImBillSyncMainTask.class.getName())) {
            if (!lock.tryLock()) {
                throw new KDBizException("The task is already running");
            }
            Integer period = CalDbParamServiceHelper.getInteger("PrePeriodImBillSyncPeriod");
            // With no period configured nothing runs, yet the finally block still saves "success".
            if (period == null) {
                return;
            }
            Calendar calendar = Calendar.getInstance();
            // For example, 202304 gives year 2023 and Calendar month 3 (April), so endDate is
            // 2023-04-01 00:00:00.000 in the default time zone.
            calendar.set(period / 100, period % 100 - 1, 1, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date endDate = calendar.getTime();

            logger.info("PrePeriodImBillSyncMainTask-timeRange");
            Date startDate = getStartDate();
            // Work happens only when the start date lies before now; getStartDate returns the
            // current time when no enabled cost account exists.
            if (startDate != null && startDate.before(TimeServiceHelper.now())) {
                logger.info("PrePeriodImBillSyncMainTask-initCommonData");
                // Must run before dispatch so that the cache id is stored before any job starts.
                initCommonData();
                logger.info("PrePeriodImBillSyncMainTask-dispatchTask");
                int splitDay = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EAS_SYNC_SPLIT_DAY);
                // Slices startDate to endDate by the configured day count; each slice becomes one
                // cost-record job.
                List<Date[]> dates = DateUtils.getSplitDate(startDate, endDate, splitDay, false);
                // 调度子任务进行数据的同步
                dispatchTask(startDate, dates);
                // 检查子任务执行情况，等待任务完成
                int size = allTaskBatchKeyList.size();
                // Equals dates.size() + 2: the two fixed jobs plus one job per slice.
                logger.info("PrePeriodImBillSyncMainTask-allTask：" + size);
                int successTaskCount = 0;
                // Polls every two minutes with no upper limit on the wait. A job counts as done
                // once its batch key holds any non-empty cache value; the key is then removed from
                // the list and the cache, so it is counted only once.
                while (successTaskCount < size) {
                    try {
                        // An interruption is only logged, and polling goes on.
                        Thread.sleep(1000 * 60 * 2);
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }
                    Iterator<String> iterator = allTaskBatchKeyList.iterator();
                    while (iterator.hasNext()) {
                        String taskBatchKey = iterator.next();
                        String value = CACHE.get(taskBatchKey, String.class);
                        if (StringUtils.isNotEmpty(value)) {
                            successTaskCount++;
                            iterator.remove();
                            CACHE.remove(taskBatchKey);
                        }
                    }
                }
            }
            logger.info("PrePeriodImBillSyncMainTask-success");
        } catch (Exception e) {
            // Any failure, including the lock refusal, is recorded with the trace id and then
            // rethrown.
            msg = "error-traceid:" + RequestContext.get().getTraceId();
            logger.error(e);
            throw e;
        } finally {
            DynamicObject tlCurrencysyncStatus = BusinessDataServiceHelper.newDynamicObject("cal_dbparam");
            tlCurrencysyncStatus.set("key", taskKey);
            tlCurrencysyncStatus.set("value", msg);
            SaveServiceHelper.save(new DynamicObject[]{tlCurrencysyncStatus});
        }

    }

    /**
     * Numbers the jobs 1..N, where N = dates.size() + 2; with three slices the keys run from
     * taskKey-[1/5] to taskKey-[5/5]. Job 1 syncs initial bills, job 2 covers cost records up to
     * startDate, and each later job covers one slice. The batch key is passed as BATCHSTR and is
     * also the entry the wait loop looks for.
     */
    private void dispatchTask(Date startDate, List<Date[]> dates) {
        int i = 1;
        int size = dates.size() + 2;
        JobInfo job = new JobInfo();
        Map<String, Object> map = new HashMap<>(4);
        String content = String
                .format(ResManager.loadKDString("EAS-苍穹_存货核算_初始核算单", "PrePeriodImBillSyncMainTask_0", "fi-cal-business"));
        String batchStr = String.format("%s-[%s/%s]", taskKey, i, size);
        map.put("BATCHSTR", batchStr);
        map.put("taskKey", taskKey);
        allTaskBatchKeyList.add(batchStr);
        String name = String.format("%s-[%s/%s]", content, i++, size);
        job.setName(name);
        job.setJobType(JobType.REALTIME);
        job.setParams(map);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.business.extsysupgrade.PrePeriodImInitBillSyncSubTask");
        job.setRunByLang(Lang.get());
        JobClient.dispatch(job);

        job = new JobInfo();
        map = new HashMap<>(4);
        content = String
                .format(ResManager.loadKDString("EAS-苍穹_存货核算_核算成本记录", "PrePeriodImBillSyncMainTask_1", "fi-cal-business"));
        // There is no lower bound, so this key reads like taskKey-[2/5]-[null-2023-01-01].
        batchStr = String.format("%s-[%s/%s]-[%s-%s]", taskKey, i, size, null, sdf.format(startDate));
        map.put("BATCHSTR", batchStr);
        map.put("taskKey", taskKey);
        map.put("begindate", null);
        // Dates travel to the jobs as epoch-millisecond strings, and begindate is an explicit
        // null.
        map.put("enddate", startDate.getTime() + "");
        allTaskBatchKeyList.add(batchStr);
        name = String.format("%s-[%s/%s]-[%s-%s]", content, i++, size, null, startDate);
        job.setName(name);
        job.setJobType(JobType.REALTIME);
        job.setParams(map);
        job.setAppId("cal");
        job.setTaskClassname("kd.fi.cal.business.extsysupgrade.PrePeriodImBillSyncSubTask");
        job.setRunByLang(Lang.get());
        JobClient.dispatch(job);

        for (Date[] date : dates) {
            job = new JobInfo();
            map = new HashMap<>(4);
            content = String.format(ResManager.loadKDString("EAS-苍穹_存货核算_核算成本记录", "PrePeriodImBillSyncMainTask_1", "fi-cal-business"));
            // Slice bounds are shown as yyyy-MM-dd in the key and passed as epoch-millisecond
            // strings.
            batchStr = String.format("%s-[%s/%s]-[%s-%s]", taskKey, i, size, sdf.format(date[0]), sdf.format(date[1]));
            map.put("BATCHSTR", batchStr);
            map.put("taskKey", taskKey);
            map.put("begindate", date[0].getTime() + "");
            map.put("enddate", date[1].getTime() + "");
            allTaskBatchKeyList.add(batchStr);
            name = String.format("%s-[%s/%s]-[%s-%s]", content, i++, size, sdf.format(date[0]), sdf.format(date[1]));
            job.setName(name);
            job.setJobType(JobType.REALTIME);
            job.setParams(map);
            job.setAppId("cal");
            job.setTaskClassname("kd.fi.cal.business.extsysupgrade.PrePeriodImBillSyncSubTask");
            job.setRunByLang(Lang.get());
            JobClient.dispatch(job);
        }

    }

    /**
     * 获取初始化单同步的起始日期
     */
    private Date getStartDate() {
        // Only entries whose cost account is enabled count toward the start date.
        QFilter capFilter = new QFilter("entry.costaccount.enable", "=", "1");
        DataSet dataSet = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "cal_sysctrlentity", "entry.startperiod.begindate", capFilter.toArray(), "entry.startperiod.begindate");
        Date startDate = TimeServiceHelper.now();
        // Rows are sorted by begin date, so the first row gives the earliest start period.
        if (!dataSet.isEmpty()) {
            startDate = dataSet.iterator().next().getDate("entry.startperiod.begindate");
        }
        return startDate;
    }

    /**
     * 加载采购入库单的核算成本数据到缓存中
     */
    private void initCommonData() {
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("cal"),
                "select fbizbillentryid,fpurchasefee,fmaterialcost,factualcost,fbizdate from t_im_purinwarehsentry_caltemp");
        CacheHint cacheHint = new CacheHint();
        CachedDataSet cache = dataSet.cache(cacheHint);
        String cacheId = cache.getCacheId();
        // Stores only the cache id, under taskKey + "#PURCOSTINFO", so the cached rows can be
        // found from the task key alone.
        CACHE.put(taskKey + "#PURCOSTINFO", cacheId);
    }

}
