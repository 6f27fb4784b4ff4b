/*
 * Balance-update transform. When the source data set has a noupdatecalfields column, it groups
 * rows by that column and hands each group to DealAlgoNoUpdateCalFields together with the source
 * row meta. The entity and balance numbers are used only for logging.
 */
package kd.fi.cal.business.balance;

import kd.bos.algo.DataSet;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.datacheck.funtion.DealAlgoNoUpdateCalFields;

/**
 * 余额更新前的数据转换：单据分录上不更新核算维度的字段（noupdatecalfields 的 setnull 列表）置为默认值，不参与余额维度
 */
public class DealNoUpdataCalFieldTransform implements IDataTransform {

    private static final Log logger = LogFactory.getLog(DealNoUpdataCalFieldTransform.class);
    private static final String NO_UPDATE_FIELD = "noupdatecalfields";

    private String entityNumber;
    private String balanceNo;

    public DealNoUpdataCalFieldTransform(String entityNumber, String balanceNo) {
        this.entityNumber = entityNumber;
        this.balanceNo = balanceNo;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // A negative field index means the column is absent. In that case, and for null input, the
        // data set passes through unchanged.
        if (srcData == null || srcData.getRowMeta().getFieldIndex(NO_UPDATE_FIELD, false) < 0) {
            return srcData;
        }
        logger.info("DealNoUpdataCalFieldTransform " + entityNumber + " -> " + balanceNo);
        // Rows sharing the same noupdatecalfields value are reduced together, and the output
        // schema comes from the reduce function.
        return srcData.groupBy(new String[]{NO_UPDATE_FIELD}).reduceGroup(new DealAlgoNoUpdateCalFields(srcData.getRowMeta()));
    }
}
