/*
 * Creates a cal_datacheck_result record for one check task and keeps it up to date as the task's
 * items run. The constructor adds one entry per task entry, all WAITING, and saves at once. The
 * caller then calls beginRun for an item, which marks it RUNNING, followed by afterRun or
 * dealRuntimeException, which mark it COMPLETED with a result status. Every change is saved right
 * away, and the header moves from status A to B when the caller marks an item as last.
 */
package kd.fi.cal.business.datacheck;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class DataCheckResult {

	private static final String RUNNING_STATUS = "A";
	private static final String COMPLETED_STATUS = "B";

	/**
	 * Replaced by the saved object after every save, so later changes build on the persisted copy.
	 */
	private DynamicObject result;

	public DataCheckResult(DataCheckTask task) {
		this.result = BusinessDataServiceHelper.newDynamicObject("cal_datacheck_result");
		result.set("checkplan", task.getPlanId());
		result.set("checkplantype", task.getPlanType());
		result.set("checktask", task.getTaskId());
		result.set("user", RequestContext.get().getUserId());
		result.set("checktime", new Date());
		result.set("status", RUNNING_STATUS);
		result.set("calorg", task.getCalorg());
		result.set("costaccount", task.getCostaccount());

		result.set("owner", task.getOwner());
		result.set("purpose", task.getPurpose());

		DynamicObjectCollection col = result.getDynamicObjectCollection("entryentity");
		// Entry seq numbers start at 1 in task-entry order; a task with three entries gets 1, 2,
		// 3.
		int seq = 1;
		for (DataCheckTaskEntry entry : task.getCheckTaskEntry()) {

			DynamicObject resultEntry = col.addNew();
			resultEntry.set("seq", seq);
			resultEntry.set("checkitem", entry.getCheckItemId());
			resultEntry.set("runingstatus", RunningStatus.WAITING.getValue());
			seq++;
		}

		// Saves before any item runs, so a record exists with every entry WAITING.
		updateDB();
	}

	public void beginRun(Long checkItemId) {

		// 修改状态
		for (DynamicObject resultEntry : result.getDynamicObjectCollection("entryentity")) {
			// Unlike updateCheckResult, this loop does not stop at the first match, so every entry
			// with this check item ID is marked RUNNING; checkItemId must not be null.
			if (checkItemId.equals(resultEntry.getLong("checkitem_id"))) {
				resultEntry.set("runingstatus", RunningStatus.RUNNING.getValue());
			}
		}

		updateDB();
	}

	public void dealRuntimeException(Long checkItemId, String description, boolean isLastItem) {

		// Passes no exception list, so no detail rows are added, and the entry gets status
		// EXCEPTION with the given text.
		updateCheckResult(checkItemId, ResultStatus.EXCEPTION, RunningStatus.COMPLETED, description, null, isLastItem);
	}

	public void afterRun(Long checkItemId, ResultStatus status, String description, List<ExceptionObj> exceptionList,
			boolean isLastItem) {

		updateCheckResult(checkItemId, status, RunningStatus.COMPLETED, description, exceptionList, isLastItem);
	}

	private void updateCheckResult(Long checkItemId, ResultStatus status, RunningStatus runStatus, String description,
			List<ExceptionObj> exceptionList, boolean isLastItem) {

		for (DynamicObject resultEntry : result.getDynamicObjectCollection("entryentity")) {
			// Only the first entry whose check item matches is updated, because of the break
			// below; if none matches, only the header status and the save still apply.
			if (!checkItemId.equals(resultEntry.getLong("checkitem_id"))) {
				continue;
			}

			if (null != status) {
				resultEntry.set("entrystatus", status.getValue());
			}
			if (null != runStatus) {
				resultEntry.set("runingstatus", runStatus.getValue());
			}

			if (ResultStatus.SUCCESS == status) {
				// On SUCCESS the caller's description is discarded and replaced by the localised
				// success text.
				description = ResManager.loadKDString("数据校验成功。", "DataCheckResult_0", "fi-cal-business");
			}
			resultEntry.set("description", description);

			if (exceptionList != null && !exceptionList.isEmpty()) {
				DynamicObjectCollection resultDetail = resultEntry.getDynamicObjectCollection("subentryentity");
				// Detail seq restarts at 1 on each call, and rows are appended, so a second call
				// for the same item adds more rows numbered from 1 again.
				int seq = 1;
				for (ExceptionObj obj : exceptionList) {
					DynamicObject detail = resultDetail.addNew();
					detail.set("seq", seq);
					detail.set("objid", obj.getId());
					detail.set("objtype", obj.getEntityType());
					String desc = obj.getDescription();
					// Texts longer than 500 characters are cut to their first 499; a 600-character
					// text keeps 499, while one of exactly 500 is kept whole.
					if (!StringUtils.isEmpty(desc) && desc.length() > 500) {
						desc = desc.substring(0, 499);
					}
					detail.set("objdes", desc);
					detail.set("extralinfo", obj.getExtralInfo());
					// Every new detail row starts out as not repaired.
					detail.set("isrepaired", false);
					seq++;
				}
			}
			break;
		}
		// when last item completed, set ckeck result to completed
		if (isLastItem) {
			result.set("status", COMPLETED_STATUS);
		}
		updateDB();
	}

	private void updateDB() {

		try (TXHandle handle = TX.requiresNew()) {

			// 开启一个新的事物，再执行数据库操作
			this.result = (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { result })[0];
		}
	}

	/**
	 * Returns the object from the most recent save.
	 */
	public DynamicObject getResult() {
		return result;
	}

}
