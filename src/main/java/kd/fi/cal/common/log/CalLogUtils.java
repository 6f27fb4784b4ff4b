/*
 * Turns operation results into log lines. buildCalAppLog stamps a CalLogInfo with the current time
 * and user, and addBatchLog writes each entry at error or info level.
 */
package kd.fi.cal.common.log;

import java.text.SimpleDateFormat;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 核算应用日志：关账、结账等操作按组织记录结果
 */
public class CalLogUtils {

    private static final Log logger = LogFactory.getLog(CalLogUtils.class);

    private CalLogUtils() {
    }

    /**
     * 构建一条应用日志
     *
     * @param isError 操作是否失败
     * @param formId 业务对象（如 cal_closeaccount）
     * @param msg 操作描述
     * @param orgId 组织id
     */
    public static CalLogInfo buildCalAppLog(boolean isError, String formId, String msg, Long orgId) {
        // The time comes from TimeServiceHelper.now() and the user is the current user of
        // RequestContext.
        return new CalLogInfo(formId, msg, orgId, isError, TimeServiceHelper.now(), RequestContext.get().getCurrUserId());
    }

    /**
     * 批量写应用日志
     */
    public static void addBatchLog(List<CalLogInfo> logInfos) {
        // A null list writes nothing; an empty list just loops zero times.
        if (logInfos == null) {
            return;
        }
        // The formatter is created per call and not shared, since SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (CalLogInfo info : logInfos) {
            String result = info.isError()
                    ? ResManager.loadKDString("失败", "CalLogUtils_0", "fi-cal-business", new Object[0])
                    : ResManager.loadKDString("成功", "CalLogUtils_1", "fi-cal-business", new Object[0]);
            // Produces text like "[<time>] cal_closeaccount org=100 user=5: <description>
            // <result>", with the localized success or failure word at the end.
            String log = String.format("[%s] %s org=%s user=%s: %s %s", format.format(info.getOpTime()),
                    info.getFormId(), info.getOrgId(), info.getUserId(), info.getOpDescription(), result);
            // Failed operations go to error level and the rest to info level.
            if (info.isError()) {
                logger.error(log);
            } else {
                logger.info(log);
            }
        }
    }
}
