package kd.fi.cal.business.executeitems.itask;

/**
 * @Description: 关联结算接口 <br>
 */

public interface ICalcSettleRefTask {

    /**
     * 执行【关联结算】流程（结算接口）
     * @param calcparam
     */
    String doExecute(String calcparam);

    /**
     * 获取来源单据数据字符串（来源单据接口）
     * @param calcparam
     */
    String getSourcePageParam(String calcparam);

    /**
     * 获取【关联结算】进度
     */
    default int getProgress() {
        return 0;
    }

    /**
     * 是否可显示进度条
     */
    default boolean enableProgress() {
        return false;
    }
}
