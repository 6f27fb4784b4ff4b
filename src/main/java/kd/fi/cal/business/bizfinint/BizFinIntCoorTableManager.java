/*
 * Reads and deletes rows of the t_im_bizfinint_coor table on the scm route. Callers read a time
 * window ordered by creation time, process those bills, then delete the handled rows by request
 * id.
 */
package kd.fi.cal.business.bizfinint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 业财一体化的库存协同中间表：库存单据按请求号登记待核算同步的业务单据，核算按登记顺序加锁处理，处理后删除
 */
public class BizFinIntCoorTableManager {

    private static final String TABLE = "t_im_bizfinint_coor";
    private static final DBRoute ROUTE = new DBRoute("scm");

    /**
     * 指定时间段内登记的请求（FREQUESTID, FENTITYNUM, FBILLID, FCREATETIME），按登记时间排序
     */
    public DataSet getInvCoorTableDs(long fromTime, long toTime) {
        // The window excludes fromTime and includes toTime, so consecutive windows that share an
        // end point neither overlap nor skip rows.
        String sql = "select frequestid FREQUESTID, fentitynum FENTITYNUM, fbillid FBILLID, fcreatetime FCREATETIME from "
                + TABLE + " where fcreatetime > ? and fcreatetime <= ? order by fcreatetime";
        return DB.queryDataSet(getClass().getName(), ROUTE, sql, new Object[]{new Date(fromTime), new Date(toTime)});
    }

    /**
     * 删除请求已处理的业务单据登记
     */
    public void doDelInvCoorTable(String reqId, Set<Long> billIds) {
        // Null or empty bill ids delete every row of the request.
        if (billIds == null || billIds.isEmpty()) {
            DB.execute(ROUTE, "delete from " + TABLE + " where frequestid = ?", new Object[]{reqId});
            return;
        }
        List<Object[]> params = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            params.add(new Object[]{reqId, billId});
        }
        // Otherwise each bill id is deleted in its own batched statement, scoped to the request.
        DB.executeBatch(ROUTE, "delete from " + TABLE + " where frequestid = ? and fbillid = ?", params);
    }
}
