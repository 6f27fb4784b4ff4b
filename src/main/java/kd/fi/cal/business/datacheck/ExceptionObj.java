/*
 * One abnormal data row found by a check. The id and entity are fixed at construction, while the
 * description and the repair info can be set later. The class is Serializable with a fixed version
 * id.
 */
package kd.fi.cal.business.datacheck;

import java.io.Serializable;

/**
 * @Description: 检查项发现的一条异常数据
 */
public class ExceptionObj implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 异常数据的id */
    private Long id;
    /** 异常数据的实体标识 */
    private String entityType;
    private String description;
    /** 修复时使用的附加信息 */
    private String extralInfo;

    /**
     * With this constructor the description stays null until setDescription is called.
     */
    public ExceptionObj(Long id, String entityType) {
        this.id = id;
        this.entityType = entityType;
    }

    public ExceptionObj(Long id, String entityType, String description) {
        this(id, entityType);
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtralInfo() {
        return extralInfo;
    }

    public void setExtralInfo(String extralInfo) {
        this.extralInfo = extralInfo;
    }
}
