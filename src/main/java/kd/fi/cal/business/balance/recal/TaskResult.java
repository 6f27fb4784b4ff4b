/*
 * Serializable result of one recalculation task, holding a cost account id, the number of
 * published message tasks and an optional error text; toString builds a localized summary and
 * appends the error when one is present.
 */
package kd.fi.cal.business.balance.recal;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class TaskResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long costAccountId;
	private int msgCount;
	private String error;

	/**
	 * Success means no error is set, so setError(null) makes the result count as successful again.
	 */
	public boolean isSuccess() {
		return error == null;
	}

	public TaskResult(Long costAccountId, int msgCount) {
		this.costAccountId = costAccountId;
		this.msgCount = msgCount;
	}

	public void setError(String msg) {
		this.error = msg;
	}

	public String toString() {
		String msg = String.format(ResManager.loadKDString("组织ID【%1$s】，共发布【%2$s】个消息任务", "TaskResult_0", "fi-cal-business", new Object[0]),
				costAccountId, msgCount);
		if (error != null) {
			msg = String.format(ResManager.loadKDString("%1$s，有异常：%2$s", "TaskResult_1", "fi-cal-business", new Object[0]), msg, error);
		}
		return msg;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	public int getMsgCount() {
		return msgCount;
	}
}
