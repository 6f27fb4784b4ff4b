/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.balance;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.entity.balance.BizDataType;

/** The fields of a balance table by data type. */
public class BalanceServiceHelper {

    public static Map<BizDataType, Set<String>> loadBizData(String balance, Set<BizDataType> types) {
        BalanceTB tb = BalanceTB.getBalanceTB(balance);
        Map<BizDataType, Set<String>> map = new HashMap<>();
        for (BizDataType type : types) {
            Set<String> fields = new LinkedHashSet<>(tb.getColsByDataType(type));
            if (!fields.isEmpty()) {
                map.put(type, fields);
            }
        }
        return map;
    }
}
