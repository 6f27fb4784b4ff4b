/*
 * Builds a DataCheckTask from the cached "cal_datacheck_task" record and throws a business
 * exception if that record is not found. Each enabled entry row maps its check item's primary key
 * to an alarm level. The matching "cal_datacheck_item" records then supply the plugin class name
 * and tips, giving one task entry per loaded item.
 */
package kd.fi.cal.business.datacheck;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 工厂类，用于创建检查任务
 */
public class DataCheckTaskFactory {

    /**
    * @Description: 创建检查任务
    * @Param: [taskId]
    * @return: kd.fi.cal.business.datacheck.DataCheckTask
    */
    public static DataCheckTask createDataCheckTask(Long taskId){
        DynamicObject e = BusinessDataServiceHelper.loadSingleFromCache(taskId, "cal_datacheck_task");
        if(e == null){
            throw new KDBizException(ResManager.loadKDString("巡检计划运行失败，请先选择检查任务。", "DataCheckPlanRunPlugin_0", "fi-cal-opplugin", new Object[0]));
        }

        DataCheckTask task = new DataCheckTask();
        task.setTaskId(e.getLong("id"));
        Map<Object,AlarmLevel> levelMap = new HashMap<Object,AlarmLevel>();
        for(DynamicObject tmp : e.getDynamicObjectCollection("entryentity")){
            // Disabled rows are skipped, so their check items are never loaded and never get a
            // task entry.
            if(!tmp.getBoolean("entryenable")){
                continue;
            }
            // If two enabled rows name the same check item, HashMap.put keeps the level from the
            // later row.
            levelMap.put(tmp.getDynamicObject("checkitem").getPkValue(),AlarmLevel.getByValue(tmp.getString("level")));
        }

        // Only plugin and tips are fetched, and only for ids gathered above; with no enabled rows
        // the filter's id set is empty.
        Map<Object,DynamicObject> checkItemMap = BusinessDataServiceHelper.loadFromCache("cal_datacheck_item",
                                                    "plugin,tips",
                                                    new QFilter("id","in",levelMap.keySet()).toArray());
        for(Map.Entry<Object,DynamicObject> checkItemEntry : checkItemMap.entrySet()){
            DynamicObject checkItem = checkItemEntry.getValue();
            // Casting the key assumes check item primary keys are Long, matching the lookup into
            // levelMap.
            Long checkItemId = (Long)checkItemEntry.getKey();
            task.addDataCheckTaskEntry(new DataCheckTaskEntry(checkItemId,checkItem.getString("plugin"),checkItem.getString("tips"),levelMap.get(checkItemId)));
        }

        return task;
    }
}
