/*
 * Re-runs logged accounting service calls. The operation first asks for each log's service,
 * action, business entity, parameter JSON and business bill id. After the operation's transaction
 * it groups the logs by the first four of these values. It then makes one doService call per
 * group, with all of that group's bills loaded together. Groups are dispatched in the order their
 * first log appears.
 */
package kd.fi.cal.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 核算业务日志重新执行（cal_businesslog 的操作 excute）：日志按业务域、动作、业务单据类型与参数分组，
 * 每组的业务单据一起交日志所记的核算服务重新执行，日志由 CalProcessLogHandle 更新
 */
public class CalServiceReExcuteOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adding these keys makes the fields load on the log entities, so
        // afterExecuteOperationTransaction can read them.
        List<String> fields = e.getFieldKeys();
        fields.add("bizentityobject");
        fields.add("servicetype");
        fields.add("actionname");
        fields.add("parammap");
        fields.add("bizbillid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The key is the list [service, action, entity key, parameter JSON]. List equality
        // compares element by element, so logs that agree on all four share a group. The parameter
        // JSON is compared as raw text.
        Map<List<String>, List<Object>> groupBillIdsMap = new LinkedHashMap<>(16);
        for (DynamicObject log : e.getDataEntities()) {
            DynamicObject entity = log.getDynamicObject("bizentityobject");
            // A log without a business entity puts null in the key, and its group later receives
            // null bills. For example, logs (S, A, im_purinbill, "{}") for bills 1 and 2 plus (S,
            // A, none, "{}") for bill 3 give two calls.
            List<String> group = Arrays.asList(log.getString("servicetype"), log.getString("actionname"),
                    entity == null ? null : (String) entity.getPkValue(), log.getString("parammap"));
            groupBillIdsMap.computeIfAbsent(group, k -> new ArrayList<>(16)).add(log.get("bizbillid"));
        }
        for (Map.Entry<List<String>, List<Object>> entry : groupBillIdsMap.entrySet()) {
            List<String> group = entry.getKey();
            // Bills are loaded in one batch, using the entity type looked up by the key's entity
            // value.
            DynamicObject[] bizBills = group.get(2) == null ? null : BusinessDataServiceHelper.load(entry.getValue().toArray(),
                    MetadataServiceHelper.getDataEntityType(group.get(2)));
            Map params = SerializationUtils.fromJsonString(group.get(3), Map.class);
            // The arguments are positional: action, the parsed parameter map, then the bills.
            DispatchServiceHelper.invokeBizService("fi", "cal", group.get(0), "doService",
                    new Object[]{group.get(1), params, bizBills});
        }
    }
}
