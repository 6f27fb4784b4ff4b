/*
 * Makes the shared no-update-fields function available under this package. It adds only a
 * constructor that forwards the row metadata, plus a version id.
 */
package kd.fi.cal.business.datacheck.funtion;

import kd.bos.algo.RowMeta;
import kd.fi.cal.common.function.DealNoUpdateCalFieldsFunction;

/**
 * 不更新核算维度的字段（noupdatecalfields 的 setnull 列表）置为默认值，使其不参与按维度汇总；
 * 处理同 DealNoUpdateCalFieldsFunction
 */
public class DealAlgoNoUpdateCalFields extends DealNoUpdateCalFieldsFunction {

    private static final long serialVersionUID = 1L;

    public DealAlgoNoUpdateCalFields(RowMeta rowMeta) {
        super(rowMeta);
    }
}
