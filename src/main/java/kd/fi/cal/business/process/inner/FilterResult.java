/*
 * Holds one business bill's filter outcome: the entries that passed and an accumulated failure
 * text.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一张业务单据按同步规则过滤条件的检查结果：通过条件的分录，及不通过时的原因
 */
public class FilterResult {

    private DynamicObject billHead;
    private List<DynamicObject> validEntries = new ArrayList<>(16);
    private StringBuilder errorInfo = new StringBuilder();

    public FilterResult(DynamicObject billHead) {
        this.billHead = billHead;
    }

    public DynamicObject getBillHead() {
        return billHead;
    }

    public void addValidEntry(DynamicObject entry) {
        validEntries.add(entry);
    }

    public boolean hasValidEntry() {
        return !validEntries.isEmpty();
    }

    public void appendErrorInfo(String msg) {
        // Null messages are ignored, and a message already contained anywhere in the text is
        // skipped, so a row failure reported by many entries appears once; messages are appended
        // with no separator.
        if (msg == null || errorInfo.indexOf(msg) >= 0) {
            return;
        }
        errorInfo.append(msg);
    }

    public String getErrorInfo() {
        return errorInfo.toString();
    }
}
