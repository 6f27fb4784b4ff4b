/*
 * Runs the check items of an inventory-costing data-check task one after another and hands each
 * outcome to a DataCheckResult. It may then send a message-center notice about the run. Both
 * commitSync overloads follow the same path for each entry: beginRun, create the plugin, run it
 * inside its own Algo context, then classify the outcome as exception, error, warning or success.
 * The last entry is flagged when its outcome is handed to the result. The distinct statuses
 * gathered across all items then drive sendMsgAfterCheck, which decides whether a notice goes out
 * and which one. commit runs the single-parameter path once on a thread pool.
 */
package kd.fi.cal.business.datacheck;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.business.datacheck.item.IDataCheck;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Keeps no instance state, so one executor can serve many tasks; everything a run needs arrives
 * through the method parameters.
 */
public class DataCheckTaskExecutor {

    private static final Log logger = LogFactory.getLog(DataCheckTaskExecutor.class);
    /**
     * Matched as a substring of each entry's plugin name; on a match the current check item id is
     * set on the parameter before the check runs.
     */
    private static final String CUSTOMPLUGINNAME = "CustomDataCheck";
    
    /**
    * @Description: 同步执行任务，返回结果
    * @Param: [task, param]
    * @return: kd.fi.cal.business.datacheck.DataCheckResult
    */
    public DataCheckResult commitSync(DataCheckTask task,DataCheckParam param){

        // One result object is built from the task and shared by every entry of the run.
        DataCheckResult result = new DataCheckResult(task);
        List<DataCheckTaskEntry> entryList = task.getCheckTaskEntry();
        // Holds distinct status values, not counts: three warnings plus one success give a
        // two-element set.
        Set<String> resultStatusSet = new HashSet<String>(16);//检查结果
        int size = entryList.size();
        for (int i = 0; i < size; i++) {
            // True only for the final index; with an empty entry list the loop never runs and the
            // message step gets an empty set, which sends nothing.
            boolean isLastItem = (i == (size - 1));
            DataCheckTaskEntry entry = entryList.get(i);
            logger.info("存货核算检查项" + entry.getPlugin() + "-start");
            Long startTime = System.currentTimeMillis();

            List<ExceptionObj> objList = null;
            // Called before the plugin is created, so an item whose plugin fails to load is still
            // registered in the result.
            result.beginRun(entry.getCheckItemId());
            IDataCheck dataCheck = null;
            try{
                // If creation throws, dataCheck stays null, so the catch below records the failure
                // but writes no error log.
                dataCheck = entry.createDataCheck();
                if(entry.getPlugin().contains(CUSTOMPLUGINNAME)){
                    // The param is shared across entries, so the id set here stays on it for every
                    // later item.
                    param.setCurrentItemId(entry.getCheckItemId());
                }
                // 在独立的算法上下文中执行检查
                try (AlgoContext context = Algo.newContext()) {
                    objList = dataCheck.collectExceptionObj(param);
                }
            }catch (Throwable e){
                String msg = null;
                // A missing plugin class gets the fixed localized text, a KDBizException gets the
                // text from CommonUtils.getLogMessage(e, 160), and anything else gets the same
                // text prefixed with the exception class name.
                if(e instanceof ClassNotFoundException){
                    msg = ResManager.loadKDString("巡检计划的检查任务中的检查项配置的插件不存在。", "DataCheckTaskExecutor_0", "fi-cal-business", new Object[0]);
                    result.dealRuntimeException(entry.getCheckItemId(),msg,isLastItem);
                }else if(e instanceof KDBizException){
                    msg = CommonUtils.getLogMessage(e, 160);
                    result.dealRuntimeException(entry.getCheckItemId(),msg,isLastItem);
                }else {
                    msg = CommonUtils.getLogMessage(e, 160);
                    result.dealRuntimeException(entry.getCheckItemId(),e.getClass().getName() + ":" + msg,isLastItem);
                }
                if(dataCheck != null){
                    logger.error("存货核算检查项检查插件" + dataCheck.getClass().getName() + "运行异常", e);
                }
                resultStatusSet.add(ResultStatus.EXCEPTION.getValue());
                // Skips status classification and the end-timing log for this entry.
                continue;
            }

            ResultStatus status = null;
            // A null list and an empty list both mean success. A non-empty list gives ERROR only
            // when the alarm level is ERROR, otherwise WARNING: five objects at a warning level
            // give WARNING.
            if(objList != null && !objList.isEmpty()){
                if(AlarmLevel.ERROR == entry.getAlarmLevel()){
                    status = ResultStatus.ERROR;
                }else {
                    status = ResultStatus.WARNING;
                }
                result.afterRun(entry.getCheckItemId(),status,entry.getTips(),objList,isLastItem);
            }else {
                status = ResultStatus.SUCCESS;
                result.afterRun(entry.getCheckItemId(),status,entry.getTips(),objList,isLastItem);
            }
            resultStatusSet.add(status.getValue());
            // Integer division of the elapsed milliseconds, so 1999 ms logs as 1s and anything
            // under a second logs as 0s.
            logger.info("存货核算检查项" + entry.getPlugin() + "-end-" + (System.currentTimeMillis() - startTime) / 1000 + "s");
         }

        // Runs once after all entries, using the same param's receivers and message statuses.
        sendMsgAfterCheck(param,resultStatusSet,result);
        return result;
    }

    /**
     * @see DataCheckTaskExecutor#commitSync(kd.fi.cal.business.datacheck.DataCheckTask, kd.fi.cal.business.datacheck.DataCheckParam)
     */
    public DataCheckResult commitSync(DataCheckTask task,List<DataCheckParam> paramList){

        // Same flow as the single-parameter overload. Every param gets the current item id, the
        // plugin receives the whole list, and no branch treats KDBizException separately, so
        // business errors also get the class-name prefix.
        DataCheckResult result = new DataCheckResult(task);
        List<DataCheckTaskEntry> entryList = task.getCheckTaskEntry();
        int size = entryList.size();
        Set<String> resultStatusSet = new HashSet<String>(16);//检查结果
        for (int i = 0; i < size; i++) {
            boolean isLastItem = (i == (size - 1));
            DataCheckTaskEntry entry = entryList.get(i);
            logger.info("存货核算检查项" + entry.getPlugin() + "-start");
            Long startTime = System.currentTimeMillis();

            List<ExceptionObj> objList = null;
            result.beginRun(entry.getCheckItemId());
            IDataCheck dataCheck = null;
            try{
                dataCheck = entry.createDataCheck();
                if(entry.getPlugin().contains(CUSTOMPLUGINNAME)){
                    for(DataCheckParam param : paramList){
                        param.setCurrentItemId(entry.getCheckItemId());
                    }
                }
                // 在独立的算法上下文中执行检查
                try (AlgoContext context = Algo.newContext()) {
                    objList = dataCheck.collectExceptionObj(paramList);
                }
            }catch (Throwable e){
                String msg = null;
                if(e instanceof ClassNotFoundException){
                    msg = ResManager.loadKDString("巡检计划的检查任务中的检查项配置的插件不存在。", "DataCheckTaskExecutor_0", "fi-cal-business", new Object[0]);
                    result.dealRuntimeException(entry.getCheckItemId(),msg,isLastItem);
                }else {
                    msg = CommonUtils.getLogMessage(e, 160);
                    result.dealRuntimeException(entry.getCheckItemId(),e.getClass().getName() + ":" + msg,isLastItem);
                }
                if(dataCheck != null){
                    logger.error("存货核算检查项检查插件" + dataCheck.getClass().getName() + "运行异常", e);
                }
                resultStatusSet.add(ResultStatus.EXCEPTION.getValue());
                continue;
            }

            ResultStatus status = null;
            if(objList != null && !objList.isEmpty()){
                if(AlarmLevel.ERROR == entry.getAlarmLevel()){
                    status = ResultStatus.ERROR;
                }else {
                    status = ResultStatus.WARNING;
                }
                result.afterRun(entry.getCheckItemId(),status,entry.getTips(),objList,isLastItem);
            }else {
                status = ResultStatus.SUCCESS;
                result.afterRun(entry.getCheckItemId(),status,entry.getTips(),objList,isLastItem);
            }
            resultStatusSet.add(status.getValue());
            logger.info("存货核算检查项" + entry.getPlugin() + "-end-" + (System.currentTimeMillis() - startTime) / 1000 + "s");
        }

        // Receivers and message statuses come only from the first param; an empty paramList makes
        // get(0) throw IndexOutOfBoundsException.
        sendMsgAfterCheck(paramList.get(0),resultStatusSet,result);
        return result;
    }


    /**
     * Returns without sending when there are no receivers or msgStatus is blank. Otherwise it
     * reads the check time, task name and user name from the saved result row, picks a title and
     * body, and sends one message that links to the result form.
     */
    private void sendMsgAfterCheck(DataCheckParam param,Set<String> resultStatusSet,DataCheckResult result){
        Set<Long> msgReceiverIds = param.getMsgReceiver();
        String msgStatus = param.getMsgStatus();
        if(msgReceiverIds == null || msgReceiverIds.isEmpty() || msgStatus == null || msgStatus.trim().isEmpty()){
            return;
        }
        // Depends on the result entity already carrying the id of its cal_datacheck_result record;
        // the query below filters on it.
        Long resultId = result.getResult().getLong("id");
        DataSet resultDs = QueryServiceHelper.queryDataSet(getClass().getName(),
                "cal_datacheck_result",
                "checktime,checktask.name,user.name",
                new QFilter("id","=",resultId).toArray(),
                null);

        String checkTimeStr = "";
        String taskName = "";
        String checkUserName="";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // If several rows match, the last one wins; if none match, the three strings stay
            // empty and the messages are still formatted with empty fields.
            for(Row row : resultDs){
                checkTimeStr = sdf.format(row.getDate("checktime"));
                taskName = row.getString("checktask.name");
                checkUserName=row.getString("user.name");
            }
        } finally {
            // Closes the dataset even when date formatting or a getter throws.
            resultDs.close();
        }
        boolean isSend = false;
        String msgTitle = null;
        String msgContent = null;
        String successTitle = String.format(ResManager.loadKDString("“%1$s”巡检“%2$s”检查成功。", "DataCheckTaskExecutor_1", "fi-cal-business", new Object[0]),
                checkTimeStr,
                taskName);

        String successMsg = String.format(ResManager.loadKDString("“%1$s”巡检“%2$s”检查成功。检查用户“%3$s”请到“财务云>存货核算>后台监控>检查结果”查看详细信息进行处理。", "DataCheckTaskExecutor_4", "fi-cal-business", new Object[0]),
                checkTimeStr,
                taskName,
                checkUserName);

        // These templates stay unformatted until the level name is known.
        String otherTitle = ResManager.loadKDString("“%1$s”巡检“%2$s”发现有“%3$s”数据，请处理。", "DataCheckTaskExecutor_2", "fi-cal-business", new Object[0]);
        String otherMsg = ResManager.loadKDString("“%1$s”巡检“%2$s”发现有“%3$s”数据，检查用户“%4$s”请到“财务云>存货核算>后台监控>检查结果”查看详细信息进行处理。", "DataCheckTaskExecutor_3", "fi-cal-business", new Object[0]);
        // 全部成功时，仅在要求发送成功消息时发送成功消息；否则按出现的结果状态发送
        if(resultStatusSet.size() != 1 || !resultStatusSet.contains(ResultStatus.SUCCESS.getValue())){
            for(String resultStatus : resultStatusSet){
                if(msgStatus.contains(resultStatus)){
                    isSend = true;
                    break;
                }
            }
            if(isSend){
                String levelName = "";
                // The most severe level present names the message: exception over error over
                // warning. For example, the set {warning, error} with msgStatus containing only
                // the warning value still sends, titled with the error name.
                if(resultStatusSet.contains(ResultStatus.EXCEPTION.getValue())){
                    levelName = ResultStatus.EXCEPTION.getName();
                }else if(resultStatusSet.contains(ResultStatus.ERROR.getValue())){
                    levelName = ResultStatus.ERROR.getName();
                }else if(resultStatusSet.contains(ResultStatus.WARNING.getValue())){
                    levelName = ResultStatus.WARNING.getName();
                }
                msgTitle = String.format(otherTitle,checkTimeStr,taskName,levelName);
                msgContent = String.format(otherMsg,checkTimeStr,taskName,levelName,checkUserName);
            }
        }else  if(msgStatus.contains(ResultStatus.SUCCESS.getValue())){
            isSend = true;
            msgTitle = successTitle;
            msgContent = successMsg;
        }

        // Covers both the no-match case and a success-only run whose msgStatus lacks the success
        // value.
        if(!isSend || msgTitle == null){
            return;
        }

        MessageInfo msgInfo = new MessageInfo();
        // Copies the receiver ids into a list; the message goes through the MC channel.
        msgInfo.setUserIds(Arrays.asList(msgReceiverIds.toArray(new Long[]{})));
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(msgTitle);
        msgInfo.setContent(msgContent);

        String formId = "cal_datacheck_result";
        String mobFormId = formId;

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("src", "cal");
        // The link comes from the "data" entry of the built map; src=cal is passed along with the
        // result id.
        Map<String, Object> builMessageUrl = MessageCenterServiceHelper.builMessageUrl(formId, mobFormId, resultId, paramMap);
        String url = (String)builMessageUrl.get("data");

        msgInfo.setContentUrl(url);
        // The business data id and entity number tie the message to the checked result record.
        msgInfo.setBizDataId(resultId);
        msgInfo.setEntityNumber(formId);
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }
    /**
    * @Description: 创建线程异步执行
    * @Param: [task, param]
    * @return: void
    */
    public void commit(final DataCheckTask task, final DataCheckParam param){
        // executeOnce submits one task on the pool named after this class. The DataCheckResult
        // that commitSync returns is dropped, so the caller gets nothing back, and any exception
        // from commitSync surfaces on the pool thread.
        ThreadPools.executeOnce(DataCheckTaskExecutor.class.getName(), new Runnable() {
            @Override
            public void run() {
                commitSync(task,param);
            }
        });
    }


}
