/*
 * Contract for repair plugins that receive a list of ExceptionObj rows to handle.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.List;

import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * @Description: 检查项的数据修复插件
 */
public interface IDataRepair {

    void dealExceptionObj(List<ExceptionObj> exceptionList);
}
