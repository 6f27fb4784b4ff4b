/*
 * Turns the rows a user picked on a settle-account form into one realtime scheduled job per cost
 * account, either closing or reopening that account's current period. The setters choose the
 * direction, background mode and query scheme. setSelectedRowIndexs must be called before
 * dispatch, because dispatchSingleTask sizes its work on that array. dispatchSingleTask resolves
 * each cost account's current, next and previous periods into a SimpleSettleAccountParam, and adds
 * the ticked check items through setCheckParam only when settling. It then hands the whole array
 * to doJob, which serializes each parameter to JSON and submits it through JobClient.
 */
package kd.fi.cal.business.account;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

public class SettleAccountTaskDispatcher {

    private final static Log logger = LogFactory.getLog(SettleAccountTaskDispatcher.class);
    /**
     * Form data holding the "entryentity" rows, which carry the cost accounts, and the
     * "checkentry" rows of check items; this class reads it but never changes it.
     */
    private final DynamicObject settleAccountDyc;
    /**
     * Positions into "entryentity"; each index yields one job parameter, so a repeated index
     * produces a repeated job.
     */
    private int[] selectedRowIndexs;
    //true:结账 false:反结账
    private boolean settleAccout = true;
    /**
     * When true, a cost account without a current period is logged and skipped instead of aborting
     * the whole dispatch.
     */
    private boolean backgroundInvoke = false;
    private Long querySchemeId = 0L;

    public SettleAccountTaskDispatcher(DynamicObject settleAccountDyc) {
        this.settleAccountDyc = settleAccountDyc;
    }

    public void dispatch(){
        this.dispatchSingleTask();
    }

    private void dispatchSingleTask(){
        // A slot stays null when its cost account has no current period; doJob skips those slots.
        SimpleSettleAccountParam[] params = new SimpleSettleAccountParam[selectedRowIndexs.length];
        DynamicObjectCollection settleAcctEntryDycs = settleAccountDyc.getDynamicObjectCollection("entryentity");
        Set<String> logPeriodMsgs = new HashSet<>(16);
        for (int i = 0; i < selectedRowIndexs.length; i++) {
            SimpleSettleAccountParam param = new SimpleSettleAccountParam();
            int rowIndex = selectedRowIndexs[i];
            DynamicObject costAccount = settleAcctEntryDycs.get(rowIndex).getDynamicObject("costaccount");
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            if(period == null){
                String periodMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”未设置启用期间。", "SettleAccountFacade_41", "fi-cal-business", new Object[0]), costAccount.getString("name"));
                logPeriodMsgs.add(periodMsg);
                // In the foreground the exception is thrown before doJob runs, so no job is
                // dispatched for any row, including rows already processed.
                if(!this.isBackgroundInvoke()){
                    throw new KDBizException(periodMsg);
                }
            }else{
                DynamicObject nexPeriod = PeriodHelper.getNextPeriod(period.getPkValue());
                DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(period.getPkValue());
                param.setCostAccountId(costAccount.getLong("id"));
                param.setCostAccountName(costAccount.getString("name"));
                param.setCostAccountNum(costAccount.getString("number"));
                param.setCurrentPeriodId(period.getLong("id"));
                param.setCurrentPeriodNum(period.getString("number"));
                // A next or previous period may be absent, for example at either end of the period
                // range; its id and number are then left unset on the parameter.
                if(nexPeriod != null){
                    param.setNextPeriodId(nexPeriod.getLong("id"));
                    param.setNextPeriodNum(nexPeriod.getString("number"));
                }
                if(previousPeriod != null){
                    param.setPreviousPeriodId(previousPeriod.getLong("id"));
                    param.setPreviousPeriodNum(previousPeriod.getString("number"));
                }
                // Check items and the bill-update flags are set only when settling; unsettle
                // parameters carry none.
                if(settleAccout){
                    this.setCheckParam(param);
                }
                param.setQuerSchemeId(this.getQuerySchemeId());
                params[i] = param;
            }

        }
        this.doJob(params, this.settleAccout);
        // The set is filled only in background mode, where it lists every cost account skipped for
        // lacking a current period.
        logger.info("SettleAccountTaskDispatcher-logPeriodMsgs==>{}", logPeriodMsgs);
    }

    private void setCheckParam(SimpleSettleAccountParam param){
        DynamicObjectCollection checkEntryDycs = this.settleAccountDyc.getDynamicObjectCollection("checkentry");
        int entryRowCount = checkEntryDycs.size();
        // Keyed by purpose, then by check item id mapped to its level. If two ticked rows share
        // the same purpose and item, the later row's level wins. Unticked rows and rows without a
        // check item are left out.
        Map<String, Map<Long, String>> allCheckItemMap = new HashMap<>(16);
        for (int j = 0; j < entryRowCount; j++) {
            DynamicObject checkEntryDyc = checkEntryDycs.get(j);
            Boolean ischeck = checkEntryDyc.getBoolean("ischeck");
            if (ischeck) {
                DynamicObject checkItemDyc = checkEntryDyc.getDynamicObject("checkitem");
                if (checkItemDyc != null) {
                    Long itemId = checkItemDyc.getLong("id");
                    String level = checkEntryDyc.getString("level");
                    String purpose = checkEntryDyc.getString("purpose");
                    Map<Long, String> checkItemMap = allCheckItemMap.get(purpose);
                    if (checkItemMap == null) {
                        checkItemMap = new HashMap<>(16);
                    }
                    checkItemMap.put(itemId, level);
                    allCheckItemMap.put(purpose, checkItemMap);
                }
            }
        }
        param.setCheckItems(allCheckItemMap);
        //核算项目 是否启用成本计算控制时，是否更新，已保存、已提交未审核单据的计算顺序日期
        param.setUpdateSaveBill(isUpdateInvDate(this.settleAccountDyc, "A"));
        param.setUpdateSubmitBill(isUpdateInvDate(this.settleAccountDyc,"B"));
    }

    public void setSelectedRowIndexs(int[] selectedRowIndexs) {
        this.selectedRowIndexs = selectedRowIndexs;
    }

    /**
     * Scans every "checkentry" row for the check item chosen by billStatus ("A" selects one fixed
     * id, any other value selects the other). It returns TRUE when a row for that item exists and
     * is not ticked; if the item is absent or ticked, the result stays FALSE.
     */
    public static Boolean isUpdateInvDate(DynamicObject settleAccountDyc, String billStatus){
        long itemId;
        if("A".equals(billStatus)){
            itemId = 1271579450798102528L;
        }else{
            itemId = 1255062234141420544L;
        }
        Boolean isUpdateInvDate = Boolean.FALSE;
        DynamicObjectCollection checkEntry = settleAccountDyc.getDynamicObjectCollection("checkentry");
        for (DynamicObject checkItem : checkEntry) {
            DynamicObject checkItemDyc = checkItem.getDynamicObject("checkitem");
            if(checkItemDyc == null){
                continue;
            }
            Long  nowItemId = checkItemDyc.getLong("id");
            // itemId is a primitive long, so nowItemId is unboxed and compared by value rather
            // than by reference.
            if((itemId == nowItemId) && !checkItem.getBoolean("ischeck")){
                isUpdateInvDate = Boolean.TRUE;
            }
        }
        return isUpdateInvDate;

    }

    /**
     * @param isSettle: true:结账，false:反结账
     **/
    private void doJob(SimpleSettleAccountParam[] params, boolean isSettle) {
        for (SimpleSettleAccountParam param : params) {
            // 未设置启用期间的成本账簿没有参数，跳过
            if (param == null) {
                continue;
            }
            Map<String, Object> jobParams = new HashMap<>(16);
            // A serialization failure stops the loop. Jobs already submitted for earlier cost
            // accounts stay dispatched, and later ones are not sent.
            try {
                jobParams.put("param", JSONUtils.toString(param));
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            jobParams.put("isSettle", isSettle);
            jobParams.put("backgroundInvoke", this.backgroundInvoke);
            JobInfo job = new JobInfo();
            String OpName = String.format(ResManager.loadKDString("存货核算结账-成本账簿编码:%1$s,成本账簿名称:%2$s,期间%3$s结账到%4$s", "SettleAccountFacade_42", "fi-cal-business", new Object[0]),
                    param.getCostAccountNum(), param.getCostAccountName(),
                    param.getCurrentPeriodNum(), param.getNextPeriodNum());
            // The job name shows the target period: the next period when settling, the previous
            // one when unsettling.
            if(!isSettle){
                OpName = String.format(ResManager.loadKDString("存货核算反结账-成本账簿编码:%1$s,成本账簿名称:%2$s,期间%3$s反结账到%4$s", "SettleAccountFacade_43",
                        "fi-cal-business", new Object[0]), param.getCostAccountNum(), param.getCostAccountName(),
                        param.getCurrentPeriodNum(), param.getPreviousPeriodNum());
            }
            job.setName(OpName);
            job.setTaskDefineId("2TEDX/U6F3VT");
            job.setJobType(JobType.REALTIME);
            job.setParams(jobParams);
            job.setAppId("cal");
            job.setTaskClassname("kd.fi.cal.formplugin.account.SettleAccountTask");
            // The job is tagged with the caller's current language.
            job.setRunByLang(Lang.get());
            JobClient.dispatch(job);
        }
    }

    public void setSettleAccout(boolean settleAccout) {
        this.settleAccout = settleAccout;
    }

    public void setBackgroundInvoke(boolean backgroundInvoke) {
        this.backgroundInvoke = backgroundInvoke;
    }

    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }

    public Long getQuerySchemeId() {
        return querySchemeId;
    }

    public boolean isBackgroundInvoke(){
        return backgroundInvoke;
    }
}
