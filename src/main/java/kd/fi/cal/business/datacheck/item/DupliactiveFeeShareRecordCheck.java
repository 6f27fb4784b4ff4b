/*
 * Finds fee records in which the same source bill and bill entry appear on more than one main-bill
 * entry (fismianbill = '1'). Each duplicate group is reported as an ExceptionObj against the fee
 * share record entity, using the group's largest record id and largest bill number. The parameter
 * is not used, so no date range applies.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 检查：单据行被多次分摊了
 */
public class DupliactiveFeeShareRecordCheck implements IDataCheck {
    /**
     * The two MAX values are computed independently, so fbillno and fid may come from different
     * records in the group.
     */
    private static final String SQL = "SELECT max(A.fbillno) fbillno, max(A.fid) fid from t_cal_feerecord A join t_cal_feerecordentry B on A.fid= B.FID"
            + " WHERE B.fismianbill ='1' group by B.fbillid,B.fbillentryid HAVING count(1) > 1";

    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        List<ExceptionObj> exceptionObjList = new ArrayList<>(16);
        // Each call runs the same unfiltered query, so with two parameters every duplicate group
        // appears twice in the result.
        for (DataCheckParam param : paramList) {
            List<ExceptionObj> exceptionObj = collectExceptionObj(param);
            if (exceptionObj != null && !exceptionObj.isEmpty()) {
                exceptionObjList.addAll(exceptionObj);
            }
        }
        return exceptionObjList;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        DataSet ds = null;
        ds = DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(), SQL);
        List<ExceptionObj> excessiveBillNumbers = new ArrayList<>(16);
        try {
            for (Row row : ds) {
                // The id is the group's largest fid, not a fee-share flag id.
                Long feeshareid = row.getLong("fid");
                String fbillno = row.getString("fbillno");
                ExceptionObj obj = new ExceptionObj(feeshareid, "cal_feeshare_newrecord");
                obj.setDescription(fbillno);
                excessiveBillNumbers.add(obj);
            }
        } finally {
            ds.close();
        }
        return excessiveBillNumbers;
    }
}
