/*
 * Result bean for the settlement workbench, holding a status code, a remark, a confirmation flag
 * and the pages that can be opened. No field is validated: strings and the list start null, and
 * confirm starts false.
 */
package kd.fi.cal.business.executeitems.model;

import java.util.List;

/**
 * @Description: 关联结算执行结果，以 JSON 返回给结算工作台 <br>
 */
public class CalcSettleResult {
    /** 结算状态，见 CalcSettleEnum */
    private String status;
    private String remark;
    /** 是否需要人工确认 */
    private boolean confirm;
    /**
     * Null until set; the setter stores the caller's list as given.
     */
    private List<SettleJumpPage> jumpPages;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public List<SettleJumpPage> getJumpPages() {
        return jumpPages;
    }

    public void setJumpPages(List<SettleJumpPage> jumpPages) {
        this.jumpPages = jumpPages;
    }
}
