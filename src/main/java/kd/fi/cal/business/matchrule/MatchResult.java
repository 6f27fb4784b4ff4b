/*
 * Holds the outcome of applying a match rule: a success flag, error text, the main and assistant
 * entity types, and a map from each main bill to its matched assistant bills. It is a plain bean;
 * nothing here fills or checks it.
 */
package kd.fi.cal.business.matchrule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 匹配规则的匹配结果：是否成功、错误信息、主方与辅方实体类型，及主方单据到匹配上的辅方单据
 */
public class MatchResult {

    /**
     * false until set, so an untouched result reads as failed.
     */
    private boolean issucess;
    private String errormessage;
    private IDataEntityType mastertype;
    private IDataEntityType assttype;
    /**
     * Starts as an empty map rather than null; setResultmap can replace it, including with null.
     */
    private Map<DynamicObject, List<DynamicObject>> resultmap = new HashMap<>(16);

    public boolean isIssucess() {
        return issucess;
    }

    public void setIssucess(boolean issucess) {
        this.issucess = issucess;
    }

    public String getErrormessage() {
        return errormessage;
    }

    public void setErrormessage(String errormessage) {
        this.errormessage = errormessage;
    }

    public IDataEntityType getMastertype() {
        return mastertype;
    }

    public void setMastertype(IDataEntityType mastertype) {
        this.mastertype = mastertype;
    }

    public IDataEntityType getAssttype() {
        return assttype;
    }

    public void setAssttype(IDataEntityType assttype) {
        this.assttype = assttype;
    }

    /**
     * Returns the live map, so callers may add entries to it directly.
     */
    public Map<DynamicObject, List<DynamicObject>> getResultmap() {
        return resultmap;
    }

    public void setResultmap(Map<DynamicObject, List<DynamicObject>> resultmap) {
        this.resultmap = resultmap;
    }
}
