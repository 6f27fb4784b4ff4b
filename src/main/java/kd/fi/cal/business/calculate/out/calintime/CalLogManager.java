/*
 * Builds and saves cal_dblog records, but only for levels whose name appears in the DBLOG_LEVEL
 * database parameter. The appen methods add JSON fragments to a buffer, each tagged with the
 * milliseconds since the previous fragment. error, info and warn write one record that joins the
 * message with that buffer and saves it in its own new transaction.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.io.IOException;
import java.util.Date;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CalLogLevelEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.WriteLogHelper;

public class CalLogManager {
    private static final Log logger = LogFactory.getLog(CalLogManager.class);
    /**
     * Fixed at construction and used as the record start time and the base of its duration.
     */
    private final Date initTime;
    /**
     * Moves forward on each appended fragment, so each fragment's number is the gap since the
     * previous one.
     */
    private Long startTime;
    private StringBuilder logSB = new StringBuilder();

    /**
     * Read once per instance. Null disables all logging, and the check is a substring match on the
     * level value.
     */
    private String logLevels = CalDbParamServiceHelper.getString(CalDbParamConstant.DBLOG_LEVEL, null);

    public CalLogManager() {
        initTime = TimeServiceHelper.now();
        startTime = TimeServiceHelper.now().getTime();
    }

    public void error(String log, Object params, String type) {
        log(CalLogLevelEnum.ERROR.getValue(), log, params, type);

    }

    public void info(String log, Object params, String type) {
        log(CalLogLevelEnum.INFO.getValue(), log, params, type);
    }

    public void warn(String log, Object params, String type) {
        log(CalLogLevelEnum.WARN.getValue(), log, params, type);
    }

    /**
     * The message is wrapped only when non-empty. For example, "calc" with buffer "m1-12" becomes
     * "{sart-calcm1-12-end}". Short fields keep the first 250 characters, and the _tag fields keep
     * the full text. The buffer is never cleared, so later records repeat earlier fragments.
     */
    private void log(String level, String log, Object params, String type) {
        if (logLevels == null || !logLevels.contains(level)) {
            return;
        }
        Date endTime = TimeServiceHelper.now();
        String paramStr = null;
        try {
            paramStr = JSONUtils.toString(params);
        } catch (IOException e) {
            // The parameter text falls back to the exception class name, so the substring calls
            // below always get a value.
            paramStr = IOException.class.getName();
            WriteLogHelper.writeErrorLog(logger, "CalLogManager-log", e);
        }
        log = log + logSB.toString();
        log = log.length() > 0 ? "{sart-" + log + "-end}" : log;

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_dblog");
        DynamicObject newDyc = new DynamicObject(entityType);
        newDyc.set("starttime", initTime);
        newDyc.set("endtime", endTime);
        newDyc.set("creater", RequestContext.get().getCurrUserId());
        newDyc.set("traceid", RequestContext.get().getTraceId());
        newDyc.set("level", level);
        newDyc.set("log", log.substring(0, Math.min(log.length(), 250)));
        newDyc.set("log_tag", log);
        newDyc.set("param", paramStr.substring(0, Math.min(paramStr.length(), 250)));
        newDyc.set("param_tag", paramStr);
        newDyc.set("type", type);
        newDyc.set("time", endTime.getTime() - initTime.getTime());

        try (TXHandle txHandle = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{newDyc});
        }
    }

    public void appenInfo(Object msg) {
        appenLog(CalLogLevelEnum.INFO.getValue(), msg);
    }

    public void appenWarn(Object msg) {
        appenLog(CalLogLevelEnum.WARN.getValue(), msg);
    }

    public void appenError(Object msg) {
        appenLog(CalLogLevelEnum.ERROR.getValue(), msg);
    }

    /**
     * If serialization fails, the original object is appended through its string form. Fragments
     * are joined with commas, for example "m1-12,m2-3".
     */
    private void appenLog(String level, Object msg) {
        if (logLevels == null || !logLevels.contains(level)) {
            return;
        }
        try {
            msg = JSONUtils.toString(msg);
        } catch (IOException e) {
            WriteLogHelper.writeErrorLog(logger, "CalLogManager-appenLog", e);
        }
        if (logSB.length() > 0) {
            logSB.append(",");
        }
        logSB.append(msg);
        logSB.append("-");
        logSB.append(TimeServiceHelper.now().getTime() - startTime);

        startTime = TimeServiceHelper.now().getTime();
    }
}
