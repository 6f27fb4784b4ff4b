/*
 * Splits the FCREATETIME range of T_CL_WRITEOFFGROUP_CALTEMP into date windows and dispatches one
 * realtime sub-task per window. It then polls the "cal" app cache every two minutes until each
 * window's batch key holds a non-empty value. A lock named after the class makes a second
 * concurrent run fail at once. Whatever the outcome, the finally block saves a cal_dbparam record
 * under the caller's taskKey, holding "success" or an error trace id.
 */
package kd.fi.cal.business.extsysupgrade.easwriteoffrecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

public class EASWriteoffRecordCreateMainTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(EASWriteoffRecordCreateMainTask.class);

    /**
     * Shared with the dispatched sub-tasks. A non-empty value under a batch key is read as that
     * window being finished.
     */
    private IAppCache CACHE = AppCache.get("cal");

    /**
     * Filled by dispatchTask and drained by the polling loop; it holds the keys still outstanding.
     */
    List<String> allTaskBatchKeyList = new ArrayList<String>(4);
    private String taskKey = "";
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    //默认分割天数
    private int splitDay = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EAS_SYNC_SPLIT_DAY);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        //获取任务注册传递过来的参数
        taskKey = (String) map.get("taskKey");

        // Stays "success" on the early return for an empty table, so the finally block records
        // success in that case too.
        String msg = "success";
        logger.info("EASWriteoffRecordCreateMainTask-lock");
        // A failed tryLock throws inside the try. The catch turns it into an error trace id that
        // is saved in finally and then rethrown.
        try (DLock lock = DLock.create(EASWriteoffRecordCreateMainTask.class.getName())) {
            if (!lock.tryLock()) {
                throw new KDBizException("The task is already running");
            }

            Date minCreateTime = null;
            Date maxCreateTime = null;
            // The aggregate returns a single row; both values are null when the table is empty.
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(), "SELECT min(FCREATETIME) mintime,max(FCREATETIME) maxtime from T_CL_WRITEOFFGROUP_CALTEMP")) {
                for (Row row : dataSet) {
                    minCreateTime = row.getDate("mintime");
                    maxCreateTime = row.getDate("maxtime");
                }
            }
            if (minCreateTime == null || maxCreateTime == null) {
                return;
            }
            //获取任务分发列表
            List<Date[]> splitDate = DateUtils.getSplitDate(minCreateTime, maxCreateTime, splitDay, true);
            //分发任务
            dispatchTask(splitDate);
            int size = allTaskBatchKeyList.size();
            logger.info("EASWriteoffRecordCreateMainTask-allTask：" + size);
            int successTaskCount = 0;
            // The loop ends only once every dispatched key has reported, and there is no time
            // limit on it.
            while (successTaskCount < size) {
                try {
                    // The first check happens only after a full wait. An interrupt is logged and
                    // polling continues.
                    Thread.sleep(2 * 60 * 1000);//每两分钟
                } catch (InterruptedException ie) {
                    logger.error(ie);
                }
                Iterator<String> iterator = allTaskBatchKeyList.iterator();
                while (iterator.hasNext()) {
                    String taskBatchKey = iterator.next();
                    String value = CACHE.get(taskBatchKey, String.class);
                    // Removing the key from both the list and the cache after counting means each
                    // batch is counted once.
                    if (StringUtils.isNotEmpty(value)) {
                        successTaskCount++;
                        iterator.remove();
                        CACHE.remove(taskBatchKey);
                    }
                }
            }
            logger.info("EASWriteoffRecordCreateMainTask-success");
        } catch (Exception e) {
            // The trace id of the current request is stored so the saved failure can be matched
            // with logs.
            msg = "error-traceid:" + RequestContext.get().getTraceId();
            logger.error(e);
            throw e;
        } finally {
            DynamicObject param = BusinessDataServiceHelper.newDynamicObject("cal_dbparam");
            param.set("key", taskKey);
            param.set("value", msg);
            SaveServiceHelper.save(new DynamicObject[]{param});
        }
    }

    /**
     * @Description 分发任务
     */
    private void dispatchTask(List<Date[]> splitDate) {
        // Batches are numbered from 1. i is read for the batch key and then incremented while
        // building the job name, so both strings carry the same number.
        int i = 1;
        int size = splitDate.size();
        for (Date[] date : splitDate) {
            //目标任务
            JobInfo job = new JobInfo();
            Map<String, Object> map = new HashMap<String, Object>(4);
            String content = String.format(ResManager.loadKDString("EAS-苍穹_存货核算_核销记录", "EASWriteoffRecordCreateMainTask_1", "fi-cal-business", new Object[0]));
            String enddateStr = null;
            // A window may have no end date. The key then shows "null" as its end, and no enddate
            // parameter is sent.
            if (date[1] != null) {
                enddateStr = sdf.format(date[1]);
            }
            // For example, taskKey "k" with three windows gives "k-[1/3]-[start-end]" for the
            // first. This exact string is both the cache key polled later and the BATCHSTR
            // parameter.
            String batchStr = String.format("%s-[%s/%s]-[%s-%s]", taskKey, i, size, sdf.format(date[0]), enddateStr);
            map.put("BATCHSTR", batchStr);
            map.put("taskKey", taskKey);
            // Bounds travel as epoch milliseconds in string form.
            map.put("begindate", date[0].getTime() + "");
            if (date[1] != null) {
                map.put("enddate", date[1].getTime() + "");
            }
            //分发子线程的标志，用于后续任务未完成的轮询
            allTaskBatchKeyList.add(batchStr);
            String name = String.format("%s-[%s/%s]-[%s-%s]", content, i++, size, sdf.format(date[0]), enddateStr);
            job.setName(name);
            //job类型为临时任务
            job.setJobType(JobType.REALTIME);
            //传递目标任务所需参数
            job.setParams(map);
            job.setAppId("cal");
            //设置目标类的名称(类名需设置为全限定名)
            job.setTaskClassname("kd.fi.cal.business.extsysupgrade.easwriteoffrecord.EASWriteoffRecordCreateSubTask");
            //设置操作员的语种
            job.setRunByLang(Lang.get());
            //分发任务
            JobClient.dispatch(job);
        }
    }
}
