/*
 * Holds the inputs of one fall-price provision extraction: cost account, period, currency,
 * material range filters, the three lists of setting parameters and, in split mode, one inventory
 * organization. The constructor fills the two dimension sets from the metadata of the
 * cal_fallprice_setting entity. Every other field is filled through setters and read back by
 * FallPriceExtractor and the calculators it builds. The whole object is serialized to Base64 when
 * a background job is dispatched, so every field must hold serializable values. In split mode one
 * instance is changed and serialized again for each inventory organization.
 */
package kd.fi.cal.business.fallprice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;

public class FallPriceExtractParam implements Serializable {

    private static final long serialVersionUID = -3838808763660103155L;

    private Long costAccountId = null;
    private String costAccountName = "";

    private Long calOrgId = null;
    /**
     * Defaults to 0 rather than null, unlike the other ids here.
     */
    private Long currencyId = 0L;
    private Long currentPeriodId = null;
    private Date curPeriodLastDay = null;
    /**
     * Bound twice into the t_cal_bal query as the current period, against fperiod and fendperiod,
     * when split dispatch looks for organizations that have balances.
     */
    private int currentPeriodNum = 0;
    private List<String> matGroupLNums = new ArrayList<String>(16);
    /**
     * Only the size matters to the material filter: one id switches to a number >= materialFromNum
     * comparison, two or more to an id "in" list, and an empty or null list adds no lower bound.
     */
    private List<Long> materialFromIds = new ArrayList<Long>(16);
    private String materialFromNum = null;
    private String materialToNum = null;

    // 维度集
    private Set<String> allDims = new HashSet<>(16);
    /**
     * Holds aliased select expressions built by the constructor, not raw dimension values.
     */
    private Set<String> entryDims = new HashSet<>(16);
    
    /**
     * extract() processes this list first, then the material-group list, then the ware-group list,
     * and each setting adds its own message.
     */
    private List<FallPriceSettingParam> matFallPriceParam = new ArrayList<FallPriceSettingParam>(16);
    private List<FallPriceSettingParam> matGroupFallPriceParam = new ArrayList<FallPriceSettingParam>(16);
    private List<FallPriceSettingParam> wareGroupFallPriceParam = new ArrayList<FallPriceSettingParam>(16);
    // （计提关联范围）物料分组过滤
    private List<Long> matGroupIds = new ArrayList<Long>(16);

    private Date startPeriodFirstDate;
    private Map<String, String> entityAgeFieldMap;

    // （计提关联范围）物料类别过滤
    private List<Long> matCategoryIds = new ArrayList<Long>(16);
    
    // 按库存组织拆分任务
    private Long invOrgId;
    /**
     * Set together with invOrgId for each dispatched task, and used in the job's batch label; it
     * is "0" when no organization was found.
     */
    private String invOrgNum;
    private String costAccountNum;
    /**
     * Starts as null, and split dispatch calls isEmpty() and add() on it directly, so it must
     * first be set to a mutable set. Organizations found by the balance query are added into this
     * same set.
     */
    private Set<Long> selInvOrgIds;

	public FallPriceExtractParam() {
        // Reads the combo items of the multi-select field setdimension and skips the value "x".
        // Each other value goes into allDims unchanged and into entryDims as an aliased entry
        // field, so a value abc becomes "entry.abc as abc".
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cal_fallprice_setting");
        List<ValueMapItem> setDimensions = ((MulComboProp) dataEntityType.getAllFields().get("setdimension")).getComboItems();
        for (ValueMapItem dim : setDimensions) {
            if ("x".equals(dim.getValue())) {
                continue;
            }
            allDims.add(dim.getValue());
            entryDims.add("entry." + dim.getValue() + " as " + dim.getValue());
        }
    }
    //商品分组计提参数列表
	public List<FallPriceSettingParam> getWareGroupFallPriceParam() {
		return wareGroupFallPriceParam;
	}
    
	public void setWareGroupFallPriceParam(List<FallPriceSettingParam> wareGroupFallPriceParam) {
		this.wareGroupFallPriceParam = wareGroupFallPriceParam;
	}
	
	public Set<String> getAllDims() {
		return allDims;
	}

	public void setAllDims(Set<String> allDims) {
		this.allDims = allDims;
	}

	public Set<String> getEntryDims() {
		return entryDims;
	}

	public void setEntryDims(Set<String> entryDims) {
		this.entryDims = entryDims;
	}

	public Object getCalOrgId() {
		// The Long field is returned typed as Object.
		return calOrgId;
	}

	public void setCalOrgId(Long calOrgId) {
		this.calOrgId = calOrgId;
	}

	public Long getCurrentPeriodId() {
		return currentPeriodId;
	}

	public void setCurrentPeriodId(Long currentPeriodId) {
		this.currentPeriodId = currentPeriodId;
	}
	
    public int getCurrentPeriodNum() {
		return currentPeriodNum;
	}

	public void setCurrentPeriodNum(int currentPeriodNum) {
		this.currentPeriodNum = currentPeriodNum;
	}

    // 成本账簿名称
	public String getCostAccountName() {
		return costAccountName;
	}

	public void setCostAccountName(String costAccountName) {
		this.costAccountName = costAccountName;
	}
	//成本账簿ID
	public Object getCostAccountId() {
		// Returned as Object; the value is bound as the fcostaccountid query parameter and
		// formatted into the extraction lock key.
		return costAccountId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}
	
	//物料计提参数列表
	public List<FallPriceSettingParam> getMatFallPriceParam() {
        // Returns the field itself, so a caller that changes the list changes this parameter.
        return matFallPriceParam;
    }
    
	public void setMatFallPriceParam(List<FallPriceSettingParam> matFallPriceParam) {
        this.matFallPriceParam = matFallPriceParam;
    }
    //物料分组计提参数列表
	public List<FallPriceSettingParam> getMatGroupFallPriceParam() {
        return matGroupFallPriceParam;
    }
    
	public void setMatGroupFallPriceParam(List<FallPriceSettingParam> matGroupFallPriceParam) {
        this.matGroupFallPriceParam = matGroupFallPriceParam;
    }

	//起始物料，为空表示不作为过滤条件
    public List<Long> getMaterialFromIds() {
        return materialFromIds;
    }

    public void setMaterialFromIds(List<Long> materialFromIds) {
        this.materialFromIds = materialFromIds;
    }

	public String getMaterialToNum() {
		// A null or empty value adds no upper bound to the material filter.
		return materialToNum;
	}

	public void setMaterialToNum(String materialToNum) {
		this.materialToNum = materialToNum;
	}

	//起始物料编码
	public String getMaterialFromNum() {
		// Read only when materialFromIds has exactly one element.
		return materialFromNum;
	}

	public void setMaterialFromNum(String materialFromNum) {
		this.materialFromNum = materialFromNum;
	}

    public List<String> getMatGroupLNums() {
        return matGroupLNums;
    }

    public void setMatGroupLNums(List<String> matGroupLNums) {
        this.matGroupLNums = matGroupLNums;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

	public Date getCurPeriodLastDay() {
		return curPeriodLastDay;
	}

	public void setCurPeriodLastDay(Date curPeriodLastDay) {
		this.curPeriodLastDay = curPeriodLastDay;
	}
	
	public void setMatGroupIds(List<Long> matGroupIds) {
        this.matGroupIds = matGroupIds;
    }

	public List<Long> getMatGroupIds() {
		return matGroupIds;
	}

	public void setStartPeriodFirstDate(Date startPeriodFirstDate) {
        this.startPeriodFirstDate = startPeriodFirstDate;
    }

    public Date getStartPeriodFirstDate() {
        return startPeriodFirstDate;
    }
    
    public void setEntityAgeFieldMap(Map<String, String> entityAgeFieldMap) {
        this.entityAgeFieldMap = entityAgeFieldMap;
    }

    public Map<String, String> getEntityAgeFieldMap() {
        return entityAgeFieldMap;
    }

    public void setMatCategoryIds(List<Long> matCategoryIds) {
        this.matCategoryIds = matCategoryIds;
    }

    public List<Long> getMatCategoryIds() {
        return matCategoryIds;
    }

	public void setInvOrgId(Long invOrgId) {
		// Overwritten for each task in split mode. The value 0 marks the single task sent when no
		// organization was found. doExtract appends this value to the lock key.
		this.invOrgId = invOrgId;
	}
	
	public Long getInvOrgId() {
		return invOrgId;
	}

	public void setInvOrgNum(String invOrgNum) {
		this.invOrgNum = invOrgNum;
	}

	public String getInvOrgNum() {
		return invOrgNum;
	}
	
	public void setCostAccountNum(String costAccountNum) {
		this.costAccountNum = costAccountNum;
	}
	
	public String getCostAccountNum() {
		return costAccountNum;
	}
	
	public void setSelInvOrgIds(Set<Long> selInvOrgIds) {
		this.selInvOrgIds = selInvOrgIds;	
	}
	
	public Set<Long> getSelInvOrgIds() {
		return selInvOrgIds;	
	}
	
}
