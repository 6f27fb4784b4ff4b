package kd.sdk.fi.cal.extpoint.writeoff;

import kd.bos.orm.query.QFilter;

/**
 * 扩展点（FI_CAL_WRITEOFF_QFILTER）：核销拆分核算成本记录时，追加过滤核算成本记录的条件
 */
public interface ICalWriteOffFilter {

    /**
     * @return 追加的核算成本记录过滤条件，无则返回 null
     */
    QFilter getExtQfilter();
}
