/*
 * Runs month-end closing for one cost account as a step of a settlement task. doExecute checks the
 * user's closing permission and takes a distributed lock per cost account. It then builds the
 * closing parameters with buildSettleParam, dispatches a realtime scheduled job through
 * executeSettle, and polls the closing log every two seconds to turn its success flag into the
 * task status. doExecute and getSourcePageParam both attach the same closing log page from
 * getPages, and the lock is released in a finally block on every exit path.
 */
package kd.fi.cal.business.executeitems;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cal.business.executeitems.itask.ICalcSettleRefTask;
import kd.fi.cal.business.executeitems.model.CalcSettleContext;
import kd.fi.cal.business.executeitems.model.CalcSettleEnum;
import kd.fi.cal.business.executeitems.model.CalcSettleResult;
import kd.fi.cal.business.executeitems.model.SettleJumpPage;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

/**
 * 月末结账
 */
public class SettleAccountsTask implements ICalcSettleRefTask{
	private static final Log logger = LogFactory.getLog(SettleAccountsTask.class);

	@Override
	public String doExecute(String params) {
		CalcSettleResult result = new CalcSettleResult();
		CalcSettleContext context = JSON.parseObject(params, CalcSettleContext.class);
		// Pages are attached before any check, so even a failed result carries a link to the
		// closing log list.
		List<SettleJumpPage> jumpPages = getPages(context);
		//设置跳转页面
    	result.setJumpPages(jumpPages);
    	
		// A lock is added to this list only after it has been acquired, so the finally block
		// closes only locks this call holds.
		List<DLock> lockList = new ArrayList<>(16);
		try {
			long userId = Long.parseLong(RequestContext.get().getUserId());
            // A result of zero or less counts as no permission and ends the step as failed before
            // any lock is taken.
            int permission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", context.getOrgId(), "/KIUHEXROK3D", "cal_settleaccount", "4730fc9f000001ae");
            if (permission <= 0) { 
            	result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
            	result.setRemark(ResManager.loadKDString("当前用户无结账权限", "SettleAccountsTask_8", "fi-cal-business", new Object[0]));
            	return JSON.toJSONString(result);
            }
            // The lock is keyed by cost account id, so two closings of the same account exclude
            // each other while different accounts can close at the same time.
            String lockId = "doBizService_SettleAccount" + context.getCostaccountId();
            DLock lock = DLock.create(lockId, ResManager.loadKDString("结账锁", "SettleAccountsTask_1", "fi-cal-business", new Object[0]));
            boolean tryLock = lock.tryLock();
            if(!tryLock) {
            	// The account name is fetched only for the busy message shown to the user.
            	DynamicObject queryOne = QueryServiceHelper.queryOne("cal_bd_costaccount", "name", new QFilter[]{new QFilter("id", "=", context.getCostaccountId())});
            	String msgStr = String.format(ResManager.loadKDString("成本账簿【%1$s】正在进行结账，请稍后", "SettleAccountsTask_2", "fi-cal-business", new Object[0]), queryOne.getString("name"));
            	result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
            	result.setRemark(msgStr);
            	return JSON.toJSONString(result);
            }
			lockList.add(lock);
			SimpleSettleAccountParam param = buildSettleParam(context);
			// The time is taken before dispatch, so the poll below matches only log rows with
			// settle type A written after this run started.
			Date now = new Date();
            executeSettle(param);
            //轮询本次结账日志，直到任务结束或超过查询次数
            int i = 0;
            // Each pass queries a matching log row. When none is found, the counter rises, and
            // after eleven empty passes (about 22 seconds of sleeping) the status becomes confirm.
            // A row whose log text is a non-empty part of the running text means the job is still
            // going; those passes sleep and continue without counting, so polling lasts as long as
            // the log says running.
            while(true) {
            	QFilter filter = new QFilter("costaccount", "=", context.getCostaccountId());
            	filter.and("operationtime", ">", now);
            	filter.and("settletype", "=", "A");
            	DynamicObject queryOne = QueryServiceHelper.queryOne("cal_settleaccountlog", "log,success", new QFilter[]{filter});
            	if(queryOne != null) {
            		String checkResult = ResManager.loadKDString("运行中", "SettleAccountsTask_4", "fi-cal-business", new Object[0]);
            		String log = queryOne.getString("log");
            		if(checkResult.contains(log) && !"".equals(log)) {
            			try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							WriteLogHelper.writeErrorLog(logger, "SettleAccountsTask-doExecute2", e);
						}
            			continue;
            		}
            		// Once the log has left the running state, its success flag alone decides
            		// success or failure.
            		String calStatus = queryOne.getBoolean("success") ? CalcSettleEnum.SETTLESTATUS_SUCC.getValue() : CalcSettleEnum.SETTLESTATUS_FAIL.getValue();
            		result.setStatus(calStatus);
            		break;
            	}
            	i++;
            	try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					WriteLogHelper.writeErrorLog(logger, "SettleAccountsTask-doExecute1", e);
				}
            	if(i > 10) {
            		result.setStatus(CalcSettleEnum.SETTLESTATUS_CONFIRM.getValue());
            		result.setRemark(ResManager.loadKDString("未查询到结账日志，请手工确认。", "SettleAccountsTask_3", "fi-cal-business", new Object[0]));
            		break;
            	}
            }
		}catch (Exception e) {
			// Any exception, including a dispatch failure raised from executeSettle, becomes a
			// generic failure result instead of reaching the caller.
			logger.info("SettleAccountsTask Exception ==>{}", e);
			result.setStatus(CalcSettleEnum.SETTLESTATUS_FAIL.getValue());
			result.setRemark(ResManager.loadKDString("结账异常，请联系开发人员。", "SettleAccountsTask_5", "fi-cal-business", new Object[0]));
        } finally {
        	for (DLock lock : lockList) {
				if (lock != null) {
					lock.close();
				}
			}
        }
		return JSON.toJSONString(result);
	}
	
	//实时执行任务
	private void executeSettle(SimpleSettleAccountParam param) {
		// Dispatches the closing as a realtime job and returns without waiting for it. The
		// parameter object travels as a JSON string under the key param, and a serialization
		// failure becomes a KDBizException.
		Map<String, Object> jobParams = new HashMap<>(16);
    	try {
			jobParams.put("param", JSONUtils.toString(param));
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
    	jobParams.put("isSettle", true);
    	jobParams.put("backgroundInvoke", false);
		JobInfo job = new JobInfo();
    	// The job name carries the account number and name plus the current and next period
    	// numbers; the next period values are whatever buildSettleParam set, and it skips them
    	// when no next period exists.
    	String OpName = String.format(ResManager.loadKDString("存货核算结账-成本账簿编码:%1$s,成本账簿名称:%2$s,期间%3$s结账到%4$s", "SettleAccountsTask_6", "fi-cal-business", new Object[0]), 
    			param.getCostAccountNum(), param.getCostAccountName(), param.getCurrentPeriodNum(), param.getNextPeriodNum());
    	job.setName(OpName);
    	job.setTaskDefineId("2TEDX/U6F3VT");
    	job.setJobType(JobType.REALTIME);
    	job.setParams(jobParams);
		job.setAppId("cal");
    	job.setTaskClassname("kd.fi.cal.formplugin.account.SettleAccountTask");	//调用的任务类
    	job.setRunByLang(Lang.get());
        JobClient.dispatch(job);
	}
	
	/**
     * 组装结账参数
     * @param context  结账上下文
     * @return 结账参数
     */
    private SimpleSettleAccountParam buildSettleParam(CalcSettleContext context){
    	// Reads the account's number and name, then collects the enabled check items of data check
    	// tasks with purpose B, grouped as purpose to item id to level. Because the filter fixes
    	// the purpose, the outer map holds at most one key, and a repeated item id keeps the level
    	// of the last row read.
    	DynamicObject queryOne = QueryServiceHelper.queryOne("cal_bd_costaccount", "number,name", new QFilter[]{new QFilter("id", "=", context.getCostaccountId())});
    	QFilter filter = new QFilter("purpose", "=", "B");
        filter.and("entryentity.entryenable", "=", Boolean.TRUE);
    	DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_datacheck_task", "purpose,entryentity.checkitem id,entryentity.level level",
                                                                          new QFilter[]{filter});
        Map<String, Map<Long, String>> allCheckItemMap = new HashMap<>(16);
        for (DynamicObject dyo : dynamicObjects) {
            Long itemId = dyo.getLong("id");
            String level = dyo.getString("level");
            String purpose = dyo.getString("purpose");
            Map<Long, String> checkItemMap = allCheckItemMap.get(purpose);
            if (checkItemMap == null) {
                checkItemMap = new HashMap<>(16);
            }
            checkItemMap.put(itemId, level);
            allCheckItemMap.put(purpose, checkItemMap);
        }
    	SimpleSettleAccountParam param = new SimpleSettleAccountParam();
    	
    	// The current period comes from the cost account; the next and previous periods are looked
    	// up from it and copied into the param only when found.
    	DynamicObject period = PeriodHelper.getCurrentPeriod(context.getCostaccountId());
    	DynamicObject nexPeriod = PeriodHelper.getNextPeriod(period.getPkValue());
    	DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(period.getPkValue());
    	
    	param.setCostAccountId(context.getCostaccountId());
    	param.setCostAccountName(queryOne.getString("name"));
    	param.setCostAccountNum(queryOne.getString("number"));
    	
    	param.setCurrentPeriodId(period.getLong("id"));
    	param.setCurrentPeriodNum(period.getString("number"));
    	
    	if(nexPeriod != null) {
    		param.setNextPeriodId(nexPeriod.getLong("id"));
			param.setNextPeriodNum(nexPeriod.getString("number"));
    	}
    	if(previousPeriod != null) {
    		param.setPreviousPeriodId(previousPeriod.getLong("id"));
			param.setPreviousPeriodNum(previousPeriod.getString("number"));
    	}
    	param.setCheckItems(allCheckItemMap);
    	return param;
    }

	@Override
    public String getSourcePageParam(String params) {
		// Returns the same closing log page that doExecute attaches to its result.
		CalcSettleContext context = JSON.parseObject(params, CalcSettleContext.class);
    	List<SettleJumpPage> pages = getPages(context);
    	return JSON.toJSONString(pages);
    }

	private List<SettleJumpPage> getPages(CalcSettleContext context) {
		// Builds one list page on the closing log, filtered by cost account; the calc org
		// id-to-name map is added only when the org record exists.
		List<SettleJumpPage> jumpPages = new ArrayList<>(10);
    	SettleJumpPage page = new SettleJumpPage();
    	page.setName(ResManager.loadKDString("结账日志列表", "SettleAccountsTask_7", "fi-cal-business", new Object[0]));
    	page.setOpenType(CalcSettleEnum.OPTYPE_LIST.getValue());
    	page.setSourcepage("cal_settleaccountlog");
    	Map<String, Object> customParam = new HashMap<>(10);
    	QFilter q = new QFilter("costaccount", "=", context.getCostaccountId());
    	customParam.put("filter", q.toString());
    	DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "id,name", new QFilter[]{new QFilter("id", "=", context.getOrgId())});
    	if(dynamicObject != null) {
    		Map<String, String> map = new HashMap<>(16);
    		map.put(dynamicObject.getString("id"), dynamicObject.getString("name"));
    		customParam.put("calorg", map);
    	}
    	page.setParam(customParam);
    	jumpPages.add(page);
		return jumpPages;
	}
	
}
