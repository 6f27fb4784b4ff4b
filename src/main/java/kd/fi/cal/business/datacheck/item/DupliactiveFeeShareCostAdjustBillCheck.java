package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.Date;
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
public class DupliactiveFeeShareCostAdjustBillCheck implements IDataCheck {
    /**
     * Each group of four key columns is one shared bill line, and MAX picks a single bill number
     * to report for the group.
     */
    private static final String SQL_NODATE = "SELECT  A.FFEESHAREFLAGID FFEESHAREFLAGID,MAX(A.fbillno) fbillno from t_cal_costadjustbill A join t_cal_costadjustbillentry B on A.fid= B.FID"
            + " WHERE A.FCREATETYPE in ('D','I') group by A.FFEESHAREFLAGID,B.FINVBILLID,B.FINVBILLENTRYID,B.FSRCBILLENTRYID HAVING count(1) > 1";
    /**
     * Same query as SQL_NODATE plus inclusive book-date bounds, bound in order as start date then
     * end date.
     */
    private static final String SQL_HASDATE = "SELECT A.FFEESHAREFLAGID FFEESHAREFLAGID,MAX(A.fbillno) fbillno from t_cal_costadjustbill A join t_cal_costadjustbillentry B on A.fid= B.FID"
            + " WHERE A.FCREATETYPE in ('D','I') AND A.FBOOKDATE >= ? AND A.FBOOKDATE <= ? group by A.FFEESHAREFLAGID,B.FINVBILLID,B.FINVBILLENTRYID,B.FSRCBILLENTRYID HAVING count(1) > 1";

    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        List<ExceptionObj> exceptionObjList = new ArrayList<>(16);
        // Results are appended in parameter order without removing duplicates, so a group matched
        // by two parameters is reported twice.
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
        // 判断日期
        final Date startDate = param.getStartDate();
        final Date endDate = param.getEndDate();
        DataSet ds = null;
        // If either date is null, the whole table is scanned, because a one-sided range is not
        // applied.
        if (startDate != null && endDate != null) {
            ds = DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(), SQL_HASDATE, new Object[] { startDate, endDate });
        }
        else {
            ds = DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(), SQL_NODATE);
        }
        List<ExceptionObj> excessiveBillNumbers = new ArrayList<>(16);
        try {
            for (Row row : ds) {
                Long feeshareid = row.getLong("FFEESHAREFLAGID");
                String fbillno = row.getString("fbillno");
                // The id is the fee-share flag id rather than the bill id.
                ExceptionObj obj = new ExceptionObj(feeshareid, "cal_costadjust_subentity");
                obj.setDescription(fbillno);
                excessiveBillNumbers.add(obj);
            }
        }
        finally {
            // Closing in finally releases the dataset even when reading a row throws.
            ds.close();
        }
        return excessiveBillNumbers;
    }
}
