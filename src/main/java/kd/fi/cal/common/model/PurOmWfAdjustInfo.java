/*
 * Groups one outsourcing write-off adjustment: the write-off record id, the inbound bill's id,
 * number and line sequence, and the list of requisition bill lines to adjust. It is a plain
 * mutable holder, and the list is stored and returned as given.
 */
package kd.fi.cal.common.model;

import java.util.List;

/**
 * 委外核销调整参数：委外核销记录、委外入库单及要调整的领料单据行
 */
public class PurOmWfAdjustInfo {

    private Long omWfRecordId;
    private Long inBillId;
    private String inBillNo;
    private Integer inBillSeq;
    /**
     * Each element describes one requisition line with its own adjust type and quantities; the
     * list is null until set.
     */
    private List<PurOmWfReqOutBillInfo> reqBillList;

    public Long getOmWfRecordId() {
        return omWfRecordId;
    }

    public void setOmWfRecordId(Long omWfRecordId) {
        this.omWfRecordId = omWfRecordId;
    }

    public Long getInBillId() {
        return inBillId;
    }

    public void setInBillId(Long inBillId) {
        this.inBillId = inBillId;
    }

    public String getInBillNo() {
        return inBillNo;
    }

    public void setInBillNo(String inBillNo) {
        this.inBillNo = inBillNo;
    }

    public Integer getInBillSeq() {
        return inBillSeq;
    }

    public void setInBillSeq(Integer inBillSeq) {
        this.inBillSeq = inBillSeq;
    }

    public List<PurOmWfReqOutBillInfo> getReqBillList() {
        return reqBillList;
    }

    public void setReqBillList(List<PurOmWfReqOutBillInfo> reqBillList) {
        this.reqBillList = reqBillList;
    }
}
