/*
 * Holds a default text together with its resource id and system type. getDescription loads the
 * text for the current language on each call through ResManager.loadKDString and passes the stored
 * text as the default.
 */
package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥接：保存中文描述与资源号，取描述时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
