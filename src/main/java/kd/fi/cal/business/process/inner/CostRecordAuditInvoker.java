/*
 * Takes cost record ids, keeps only those already audited and writes them to the white list for
 * the cost record sub-entity. It then logs them together with their business bill ids; the
 * optional id map only feeds that log line.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.WhiteListHelper;

/**
 * 成本记录审核处理：成本记录的成本确定（同步审核、核销拆单、委外核销核算）后，
 * 把已审核的成本记录记入智能核算白名单，等待生成智能核算单（凭证）。
 */
public class CostRecordAuditInvoker {

    private static final Log logger = LogFactory.getLog(CostRecordAuditInvoker.class);

    /** 成本记录id -> 业务单据id，用于日志 */
    private Map<Long, Long> costRecIdBizBillIdMap = new HashMap<>(16);

    public void setCostRecIdBizBillIdMap(Map<Long, Long> costRecIdBizBillIdMap) {
        // A null map is replaced by an empty one so invoke can look up ids without a null check.
        this.costRecIdBizBillIdMap = costRecIdBizBillIdMap == null ? new HashMap<>(16) : costRecIdBizBillIdMap;
    }

    public void invoke(Collection<Long> costRecordIds) {
        if (costRecordIds == null || costRecordIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", costRecordIds);
        // Only records with status C are written; ids in another state, or ids that do not exist,
        // are silently left out.
        filter.and("billstatus", "=", "C");
        List<Long> auditedIds = new ArrayList<>(costRecordIds.size());
        List<Long> bizBillIds = new ArrayList<>(costRecordIds.size());
        for (DynamicObject record : QueryServiceHelper.query("cal_costrecord", "id", filter.toArray())) {
            Long id = record.getLong("id");
            auditedIds.add(id);
            // Ids missing from the map are logged as 0, so the two lists stay the same length and
            // aligned by position.
            bizBillIds.add(costRecIdBizBillIdMap.getOrDefault(id, 0L));
        }
        WhiteListHelper.writeWhiteList("cal_costrecord_subentity", auditedIds);
        logger.info("CostRecordAuditInvoker cost records " + auditedIds + " of bills " + bizBillIds);
    }
}
