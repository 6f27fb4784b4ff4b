package kd.fi.cal.business.fallprice;

import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * 跌价准备计提计算：取计提数据，生成计提单
 */
public interface IFallPriceProvCal {

    /** 用户选择范围内的物料，空表示不限 */
    void setUserSelMatIdsCache(Set<Long> userSelMatIdsCache);

    /** 需计提的物料余额及计提金额 */
    DataSet getExtractDataSet();

    /**
     * 生成跌价计提单
     *
     * @return 计提单编号，无需计提时为空字符串
     */
    String createProvBill(DataSet extractDataSet);
}
