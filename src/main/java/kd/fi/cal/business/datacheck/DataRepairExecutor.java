/*
 * Repairs the error data recorded in a check result. Each check item's plugin class name is turned
 * into an IDataRepair instance by reflection. That instance is then given the result's unrepaired
 * detail rows as ExceptionObj objects. The id overload loads the result, runs the object overload
 * to mark statuses in memory, and then saves them. The plugin overload repairs an explicit list
 * and turns a plugin creation failure into a business exception, while the result overload logs it
 * and moves on to the next entry.
 */
package kd.fi.cal.business.datacheck;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.datacheck.item.IDataRepair;

//修复异常数据
public class DataRepairExecutor {

    private static final Log logger = LogFactory.getLog(DataRepairExecutor.class);

    /**
    * @Description: 修复某个检查结果中的错误数据
    * @Param: [checkResultId]
    * @return: void
    */
    public void repairErrorData(Long checkResultId){
        // The property list limits loading to exactly the fields that
        // repairErrorData(DynamicObject) reads and writes.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(checkResultId,
                                                                        "cal_datacheck_result",
                                                                        "entryentity.checkitem.plugin,entryentity.checkitem.iserroritem,entryentity.entrystatus,entryentity.subentryentity.objid,entryentity.subentryentity.objtype,entryentity.subentryentity.objdes,entryentity.subentryentity.extralinfo,entryentity.subentryentity.isrepaired");
        repairErrorData(checkResult);
        // The status and isrepaired changes made in memory are persisted only by this save.
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
    }

    public void repairErrorData(DynamicObject checkResult) {
        for(DynamicObject resultEntry : checkResult.getDynamicObjectCollection("entryentity")){
            // Only entries whose status equals ERROR's code "B" are repaired; warnings, exceptions
            // and already repaired entries are left unchanged.
            if (!ResultStatus.ERROR.getValue().equals(resultEntry.getString("entrystatus"))) {
                continue;
            }
            IDataRepair repair = null;
            try{
                repair = createDataRepair(resultEntry.getDynamicObject("checkitem").getString("plugin"));
            }catch (ClassNotFoundException | InstantiationException | IllegalAccessException e){
                logger.error("初始化数据修复插件出现异常" + e.getClass().getName() + ":",e);
                // 如果是同时修复多个项，则不能抛出异常。
                continue;
            }
            List<ExceptionObj> exObjList = new ArrayList<>();
            for(DynamicObject resultDetail : resultEntry.getDynamicObjectCollection("subentryentity")){
                // 此行数据如果已修复跳过
                if (resultDetail.getBoolean("isrepaired")) {
                    continue;
                }

                // Each detail row not yet repaired becomes one ExceptionObj carrying its id, type,
                // description and extra info.
                ExceptionObj obj = new ExceptionObj(resultDetail.getLong("objid"),resultDetail.getString("objtype"));
                obj.setDescription(resultDetail.getString("objdes"));
                obj.setExtralInfo(resultDetail.getString("extralinfo"));
                exObjList.add(obj);
                // 将子项处理状态设置为已修复
                resultDetail.set("isrepaired", true);
            }

            // The plugin is called only when at least one detail row was collected. The entry is
            // still set to REPAIRED when every row was already repaired.
            if (exObjList.size() > 0) {
                repair.dealExceptionObj(exObjList);
            }

            // 调整此行为已修复
            resultEntry.set("entrystatus", ResultStatus.REPAIRED.getValue());
        }
    }

    /**
     * Unlike the result overload, a plugin creation failure here reaches the caller as a
     * KDBizException that names the plugin.
     */
    public void repairErrorData(String plugin,List<ExceptionObj> exObjList) {
        IDataRepair repair = null;
        try {
            repair = createDataRepair(plugin);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            logger.error("初始化数据修复插件出现异常" + e.getClass().getName() + ":", e);
            String msg = String.format(ResManager.loadKDString("初始化数据修复插件“%1$s”出现异常，详情请联系开发人员查看后台日志分析。", "DataRepairExecutor_2", "fi-cal-business", new Object[0]), plugin);
            throw new KDBizException(msg);
        }
        // The list is passed through as given, even when it is empty.
        repair.dealExceptionObj(exObjList);
    }

    /**
    * @Description: 创建数据修复类
    * @Param: [plugin]
    * @return: kd.fi.cal.business.datacheck.item.IDataRepair
    */
    private IDataRepair createDataRepair(String plugin) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // plugin must be a fully qualified class name with an accessible no-argument constructor.
        // A class that does not implement IDataRepair fails with a ClassCastException, which the
        // callers' catch clauses do not handle.
        Class<?> clazz = Class.forName(plugin);
        IDataRepair obj = (IDataRepair) clazz.newInstance();
        return obj;
    }
}
