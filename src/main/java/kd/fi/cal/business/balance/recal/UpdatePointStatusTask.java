/*
 * Polls cal_recal_msg for recalculation messages created at the given start time, running under
 * the request context of the thread that built it. Every ten minutes, for up to 30 checks, it
 * retries the messages in status B. It returns null once no message in status B, C or E is left,
 * and a message string on error or when the checks run out.
 */
package kd.fi.cal.business.balance.recal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class UpdatePointStatusTask implements Callable<String> {

	private volatile int count = 0;
	private static final int MAX_COUNT = 30;
	private Date start;
	private final RequestContext rc;

	public UpdatePointStatusTask(Date start) {
		this.start = start;
		// The context is captured on the constructing thread and installed in call, so call can
		// run on another thread with the same context.
		this.rc = RequestContext.get();
	}

	/**
	 * 定时检测重算任务状态，重试失败的任务，直到全部结束或超过最大检测次数
	 */
	@Override
	public String call() throws Exception {

		RequestContext.copyAndSet(rc);
		try {
			boolean over = false;
			while (count < MAX_COUNT) {
				// 60 * 10 * 1000
				Thread.sleep(600000);
				// Thirty checks at ten minutes each give the five hours named in the timeout
				// message.
				count++;

				// 检测任务是否结束，并重试失败的任务
				over = isOver();
				if (over) {
					return null;
				}
			}
		} catch (Exception e) {
			ReCalMonitorLog.error(
					ResManager.loadKDString("自动保存节点信息失败", "UpdatePointStatusTask_0", "fi-cal-business",
							new Object[0]), e);
			return String.format(
					ResManager.loadKDString("检测任务状态异常，请后续手工处理：%1$s", "UpdatePointStatusTask_1", "fi-cal-business",
							new Object[0]),
					e.getMessage());
		} finally {
			// Clearing the context in finally covers every exit path, including the early null
			// return.
			RequestContext.set(null);
		}
		return ResManager.loadKDString("已检测5小时，未得到执行结果，请手工处理", "UpdatePointStatusTask_2",
				"fi-cal-business", new Object[0]);

	}

	private boolean isOver() {
		QFilter fs = new QFilter("start", "=", start);
		// Statuses B, C and E count as unfinished; only B is retried below.
		fs.and("status", "in", new String[] { "B", "C", "E" });

		DynamicObjectCollection tasks = QueryServiceHelper.query("cal_recal_msg", "id,status", fs.toArray());

		boolean over = tasks.isEmpty();
		// 本期间没有任务消息，则不进行后续处理

		if (!over) {
			List<Object> faildTask = new ArrayList<>(tasks.size());
			for (DynamicObject task : tasks) {
				if ("B".equals(task.getString("status"))) {
					faildTask.add(task.getLong("id"));
				}
			}
			OperationServiceHelper.executeOperate("retry", "cal_recal_msg",
					faildTask.toArray(), OperateOption.create());
		}

		return over;
	}

}
