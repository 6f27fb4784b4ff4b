/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Bill numbers from the code rules in the data (entity bos_coderule: bill entity, organisation (0
 * = any), prefix, length of the sequence part (0 = as is), next sequence number). A number is the
 * prefix and the next sequence number, zero-padded to the length; the rule's next number moves on.
 * An entity with no enabled rule has no number: null.
 */
public class CodeRuleServiceHelper {

    /**
     * This stub ignores bill, so no part of the number can come from the bill's fields as platform
     * code rules allow.
     */
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        String[] numbers = take(entity, orgId, 1);
        return numbers == null ? null : numbers[0];
    }

    public static List<String> getNumbers(String entity, List<DynamicObject> bills) {
        String[] numbers = take(entity, null, bills.size());
        if (numbers == null) {
            return null;
        }
        List<String> list = new ArrayList<>(numbers.length);
        for (String number : numbers) {
            list.add(number);
        }
        return list;
    }

    public static String[] getBatchNumber(String entity, DynamicObject bill, String orgId, int count) {
        String[] numbers = take(entity, orgId, count);
        return numbers == null ? new String[0] : numbers;
    }

    private static synchronized String[] take(String entity, String orgId, int count) {
        long org = orgId == null || orgId.trim().isEmpty() ? 0L : Long.parseLong(orgId.trim());
        QFilter filter = new QFilter("billentity", "=", entity).and(new QFilter("org", "in", new Long[] {org, 0L}))
                .and(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject rule = null;
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_coderule", "billentity,org,prefix,seqlength,nextno,enable",
                filter.toArray())) {
            if (rule == null || row.getLong("org") == org) {
                rule = row;
            }
        }
        if (rule == null) {
            return null;
        }
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix").trim();
        int length = rule.getInt("seqlength");
        long next = Math.max(rule.getLong("nextno"), 1L);
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            StringBuilder seq = new StringBuilder(String.valueOf(next++));
            while (seq.length() < length) {
                seq.insert(0, '0');
            }
            numbers[i] = prefix + seq;
        }
        rule.set("nextno", next);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return numbers;
    }
}
