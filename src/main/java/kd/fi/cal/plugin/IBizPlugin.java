package kd.fi.cal.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务扩展插件（取价插件、分组插件、队列拦截插件等），按类名配置并加载
 */
public interface IBizPlugin {

    /**
     * 执行插件
     *
     * @param params   插件参数，插件也可把结果放回其中
     * @param bizBills 处理的单据，可为空
     * @return 插件结果，含义由调用方约定
     */
    Object doPlugin(Map params, DynamicObject[] bizBills);
}
