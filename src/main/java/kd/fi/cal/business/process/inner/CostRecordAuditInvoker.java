package kd.fi.cal.business.process.inner;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 成本记录审核处理：成本记录由同步或核销直接置为已审核后，执行成本记录的审核操作，
 * 使挂在审核上的处理（生成凭证等）得以执行。出错时按业务单据报出。
 */
public class CostRecordAuditInvoker {

    private static final Log logger = LogFactory.getLog(CostRecordAuditInvoker.class);
    private static final int BATCH_SIZE = 1000;

    /** 成本记录id -> 业务单据id，用于错误提示 */
    private Map<Long, Long> costRecIdBizBillIdMap = new HashMap<>(16);

    public void setCostRecIdBizBillIdMap(Map<Long, Long> costRecIdBizBillIdMap) {
        this.costRecIdBizBillIdMap = costRecIdBizBillIdMap == null ? new HashMap<>(16) : costRecIdBizBillIdMap;
    }

    public void invoke(Collection<Long> costRecordIds) {
        if (costRecordIds == null || costRecordIds.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        StringBuilder msg = new StringBuilder();
        for (List<Long> ids : Lists.partition(new ArrayList<>(costRecordIds), BATCH_SIZE)) {
            OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costrecord", ids.toArray(), option);
            for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                msg.append(((OperateInfo) error).getMessage()).append('\n');
            }
            if (!result.isSuccess() && msg.length() == 0) {
                msg.append(result.getMessage()).append('\n');
            }
            if (msg.length() > 0) {
                List<Long> bizBillIds = new ArrayList<>(ids.size());
                for (Long id : ids) {
                    bizBillIds.add(costRecIdBizBillIdMap.getOrDefault(id, id));
                }
                logger.error("CostRecordAuditInvoker audit failed, bill ids:" + bizBillIds + "," + msg);
                throw new KDBizException(msg.toString());
            }
        }
    }
}
