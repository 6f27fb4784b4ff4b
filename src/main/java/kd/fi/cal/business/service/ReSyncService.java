/*
 * Finds business bills that cannot be re-synced because of their existing cost records. check
 * queries the bills' non-split cost records, leaving out group accounts, and fetches the current
 * period of each cost account involved. It then tests each record in turn: voucher generated, no
 * current period (unless that check is waived), or a period before the current one. For each bill,
 * only the first reason found is kept.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 重新同步服务（fi/cal ReSyncService）：重新同步前校验业务单据，已生成的核算成本记录要先删除再重新生成，
 * 删除不了的单据不能重新同步：核算成本记录已生成凭证、属于往期，或（不免校验账簿时）成本账簿没有当前期间
 */
public class ReSyncService {

    private static final Log logger = LogFactory.getLog(ReSyncService.class);

    /**
     * @param entity     业务单据标识，为空时不限
     * @param bizBillIds 业务单据id
     * @param params     nocheckacct 为 TRUE 时不校验成本账簿
     * @return 不能重新同步的业务单据id及原因
     */
    public Map<Long, String> check(String entity, Set<Long> bizBillIds, Map params) {
        Map<Long, String> result = new HashMap<>(16);
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return result;
        }
        // Account checks stay on unless params holds the string "TRUE" under nocheckacct; a
        // Boolean true does not waive them.
        boolean checkAcct = params == null || !"TRUE".equals(params.get("nocheckacct"));
        QFilter filter = new QFilter("bizbillid", "in", bizBillIds);
        filter.and("issplitcreate", "=", Boolean.FALSE);
        if (StringUtils.isNotEmpty(entity)) {
            filter.and("bizentityobject", "=", entity);
        }
        new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(filter);
        List<Object[]> records = new ArrayList<>(16);
        Set<Long> acctIds = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord",
                "bizbillid,billno,isvoucher,costaccount,costaccount.name as acctname,period.periodyear as year,period.periodnumber as num",
                filter.toArray(), null)) {
            for (Row row : ds) {
                // Record layout: 0 bill number, 1 voucher flag, 2 cost account, 3 account name, 4
                // period key, 5 business bill id. The key is year * 100 + period, so year 7 period
                // 12 gives 712, which sorts before 801 for year 8 period 1.
                records.add(new Object[]{row.getString("billno"), row.getBoolean("isvoucher"),
                        row.getLong("costaccount"), row.getString("acctname"), row.getInteger("year") * 100 + row.getInteger("num"),
                        row.getLong("bizbillid")});
                acctIds.add(row.getLong("costaccount"));
            }
        }
        Map<Long, DynamicObject> acctPeriods = PeriodHelper.getSysPeriods(acctIds);
        for (Object[] record : records) {
            DynamicObject period = acctPeriods.get((Long) record[2]);
            String msg = null;
            // Voucher status is tested first, so a record with a voucher is refused even when its
            // account has no current period.
            if (Boolean.TRUE.equals(record[1])) {
                msg = String.format(ResManager.loadKDString("核算成本记录“%1$s”已生成凭证，不能重新同步。", "ReSyncService_0",
                        "fi-cal-business", new Object[0]), record[0]);
            } else if (period == null) {
                // Without a current period the period comparison is skipped, so when checkAcct is
                // false such a record passes.
                if (checkAcct) {
                    msg = String.format(ResManager.loadKDString("成本账簿“%1$s”没有当前期间，不能重新同步。", "ReSyncService_1",
                            "fi-cal-business", new Object[0]), record[3]);
                }
            } else if ((Integer) record[4] < period.getInt("periodyear") * 100 + period.getInt("periodnumber")) {
                msg = String.format(ResManager.loadKDString("核算成本记录“%1$s”属于往期，不能重新同步。", "ReSyncService_2",
                        "fi-cal-business", new Object[0]), record[0]);
            }
            if (msg != null) {
                // Several records of one bill can fail; putIfAbsent keeps the message of the first
                // one.
                result.putIfAbsent((Long) record[5], msg);
            }
        }
        logger.info("ReSyncService.check: " + result.size() + " of " + bizBillIds.size() + " bills refused");
        return result;
    }
}
