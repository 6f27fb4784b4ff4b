package kd.fi.cal.business.process;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <p>
 * 业务单据同步动作的处理器
 * </p>
 */
public interface IBizProcessor {

    /**
     * 处理一批业务单据，错误记入处理器的错误列表
     *
     * @param params   动作参数
     * @param bizBills 业务单据
     */
    void doProcessor(Map params, DynamicObject[] bizBills) throws Exception;
}
