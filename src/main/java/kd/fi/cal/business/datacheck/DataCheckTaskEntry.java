/*
 * Describes one check item of a task and creates its plugin by reflection from the stored class
 * name. Each call builds a new instance.
 */
package kd.fi.cal.business.datacheck;

import kd.fi.cal.business.datacheck.item.IDataCheck;

/**
 * @Description: 检查任务中的一个检查项
 */
public class DataCheckTaskEntry {

    private Long checkItemId;
    /** 检查项插件的类名 */
    private String plugin;
    private String tips;
    private AlarmLevel alarmLevel;

    public DataCheckTaskEntry(Long checkItemId, String plugin, String tips, AlarmLevel alarmLevel) {
        this.checkItemId = checkItemId;
        // A null plugin becomes an empty string, and trimming stops stray spaces from breaking
        // Class.forName.
        this.plugin = plugin == null ? "" : plugin.trim();
        this.tips = tips;
        this.alarmLevel = alarmLevel;
    }

    /**
     * 按插件类名创建检查项实例，每次调用返回新实例
     */
    public IDataCheck createDataCheck() throws ReflectiveOperationException {
        // An empty or unknown name throws ClassNotFoundException. A class without a no-argument
        // constructor throws NoSuchMethodException. A class that does not implement IDataCheck
        // fails with ClassCastException, which is not a ReflectiveOperationException.
        Class<?> clazz = Class.forName(plugin);
        return (IDataCheck) clazz.getDeclaredConstructor().newInstance();
    }

    public Long getCheckItemId() {
        return checkItemId;
    }

    public String getPlugin() {
        return plugin;
    }

    public String getTips() {
        return tips;
    }

    public AlarmLevel getAlarmLevel() {
        return alarmLevel;
    }
}
