/*
 * One page the settlement workbench can open: a display name, an open-type code, the page's form
 * id and a map of opening parameters. It has getters and setters only.
 */
package kd.fi.cal.business.executeitems.model;

import java.util.Map;

/**
 * @Description: 结算工作台可联查的页面 <br>
 */
public class SettleJumpPage {
    /**
     * Display name of the page.
     */
    private String name;
    /** 打开方式，见 CalcSettleEnum.OPTYPE_* */
    private String openType;
    /** 页面的表单标识 */
    private String sourcepage;
    /** 打开页面的自定义参数 */
    private Map<String, Object> param;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getSourcepage() {
        return sourcepage;
    }

    public void setSourcepage(String sourcepage) {
        this.sourcepage = sourcepage;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        // The map is stored as given, so later changes by the caller are visible through getParam.
        this.param = param;
    }
}
