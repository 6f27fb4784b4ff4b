/*
 * Contract for check-item plugins: one method takes a single parameter set and the other takes a
 * list. DataCheckTaskEntry creates implementations by class name.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.List;

import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * @Description: 检查项插件：收集异常数据，返回空集合表示检查通过
 */
public interface IDataCheck {

    List<ExceptionObj> collectExceptionObj(DataCheckParam param);

    List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList);
}
