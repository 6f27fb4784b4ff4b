/*
 * Matches master bills against assistant bills by the field pairs of a cal_matchrule record. A
 * constructor loads the rule and initAlgorithm turns each rule row into a master Field and an
 * assistant Field, kept at the same index in two lists, and may set the entry key for either side.
 * matchRules checks both bill types, wraps each bill, or each entry row when an entry key is set,
 * into a DynamicObjectWrapper holding its field values as strings. It then pairs every master
 * wrapper with the assistant wrappers whose joined value string is identical.
 */
package kd.fi.cal.business.matchrule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * kd.fi.cal.business.matchrule
 * 匹配规则
 */
public class MatchRuleAlgorithm {

    /**
     * Resolved from the number of the rule's write-off type master bill; checkBillType compares
     * incoming bills against its name.
     */
    private MainEntityType masterbilltype;

    private MainEntityType asstbilltype;

    //主方字段集合
    private List<Field> masterfiledlist = new ArrayList<>();

    /**
     * Parallel to masterfiledlist: index i of both lists comes from the same rule row, so both
     * sides' value strings line up position by position.
     */
    private List<Field> asstfiledlist = new ArrayList<>();

    /**
     * Null or empty means whole bills are wrapped; otherwise each row of this entry is wrapped.
     * initAlgorithm overwrites a constructor value whenever a rule field lies in an entry, and the
     * last such field wins.
     */
    private String masterentrykey;

    private String asstentrykey;

    /**
     * 构造方法
     *
     * @param matchruleid 匹配规则id
     */
    public MatchRuleAlgorithm(Object matchruleid) {
        // The cached copy is tried first and the database is read only when the cache returns
        // null.
        DynamicObject matchrule = BusinessDataServiceHelper.loadSingleFromCache(matchruleid, "cal_matchrule");
        if (matchrule == null) {
            matchrule = BusinessDataServiceHelper.loadSingle(matchruleid, "cal_matchrule");
        }
        initAlgorithm(matchrule);
    }

    /**
     * 匹配规则
     *
     * @param matchruleid matchruleid
     * @param masterentrykey 主方对应单据体名称
     * @param asstentrykey 辅助方对应单据体名称
     */
    public MatchRuleAlgorithm(Object matchruleid, String masterentrykey, String asstentrykey) {
        this.masterentrykey = masterentrykey;
        this.asstentrykey = asstentrykey;
        DynamicObject matchrule = BusinessDataServiceHelper.loadSingleFromCache(matchruleid, "cal_matchrule");
        if (matchrule == null) {
            matchrule = BusinessDataServiceHelper.loadSingle(matchruleid, "cal_matchrule");
        }
        initAlgorithm(matchrule);
    }


    /**
     * For each rule row, billfield is resolved on the master type and rbillfield on the assistant
     * type. If fields sit in different entries, the entry key ends up as that of the last row's
     * field.
     */
    private void initAlgorithm(DynamicObject matchrule) {
        DynamicObject writeofftype = matchrule.getDynamicObject("writeofftype");
        masterbilltype = EntityMetadataCache.getDataEntityType(writeofftype.getDynamicObject("masterbill").getString("number"));
        asstbilltype = EntityMetadataCache.getDataEntityType(writeofftype.getDynamicObject("asstbill").getString("number"));
        for (DynamicObject entry : matchrule.getDynamicObjectCollection("entryentity")) {
            Field masterfield = getWholeField(entry.getString("billfield"), masterbilltype);
            if (masterfield.isentryfield) {
                masterentrykey = masterfield.entrykey;
            }
            masterfiledlist.add(masterfield);
            Field asstfield = getWholeField(entry.getString("rbillfield"), asstbilltype);
            if (asstfield.isentryfield) {
                asstentrykey = asstfield.entrykey;
            }
            asstfiledlist.add(asstfield);
        }
    }

    /**
     * Looks up the first path segment and walks up its owning types until the bill type is
     * reached, prefixing each non-entry type name to the path. It stops early at the first
     * EntryType and marks the field as an entry field. Example: "material.number" with material on
     * entry "billentry" gives name "material.number", entrykey "billentry". With material on the
     * header, the loop never runs and the name is unchanged.
     */
    private Field getWholeField(String fieldname, MainEntityType billtype) {
        String[] fields = fieldname.split("\\.");
        StringBuilder sb = new StringBuilder(fieldname);
        IDataEntityType parent;
        IDataEntityProperty property = billtype.findProperty(fields[0]);
        IDataEntityType entitytype = property.getParent();
        Field field = new Field();
        while (entitytype != null && !entitytype.getName().equals(billtype.getName())) {
            if (entitytype instanceof EntryType) {
                field.isentryfield = true;
                field.entrykey = entitytype.getName();
                field.name = sb.toString();
                return field;
            }
            sb.insert(0, entitytype.getName() + ".");
            parent = entitytype.getParent();
            entitytype = parent;
        }
        field.name = sb.toString();
        return field;
    }

    /**
     * Compares entity names. On a mismatch it returns with only an error message set and no
     * success flag, so callers stop before any wrapping.
     */
    private MatchResult checkBillType(DynamicObject masterbill, DynamicObject asstbill) {
        MatchResult result = new MatchResult();
        String masterbillname = masterbill.getDataEntityType().getName();
        String masterbilltypename = masterbilltype.getName();
        if (!masterbillname.equals(masterbilltypename)) {
            String msg = String.format(ResManager.loadKDString("主方单据类型“%1$s”与匹配规则的主方单据类型“%2$s”不匹配。", "MatchRuleAlgorithm_5", "fi-cal-business", new Object[0]), masterbillname, masterbilltypename);
            result.setErrormessage(msg);
            return result;
        }

        String asstbillname = asstbill.getDataEntityType().getName();
        String asstbilltypename = asstbilltype.getName();
        if (!asstbillname.equals(asstbilltypename)) {
            String msg = String.format(ResManager.loadKDString("辅方单据类型“%1$s”与匹配规则的辅方单据类型“%2$s”不匹配。", "MatchRuleAlgorithm_6", "fi-cal-business", new Object[0]), asstbillname, asstbilltypename);
            result.setErrormessage(msg);
            return result;
        }
        result.setIssucess(true);
        return result;
    }


    /**
     * With no entry key there is one wrapper per bill. With a key there is one wrapper per entry
     * row across all bills, and a bill with no rows contributes nothing.
     */
    private List<DynamicObjectWrapper> getWrapperList(Collection<DynamicObject> billlist, List<Field> fieldlist, String entryentitykey) {
        List<DynamicObjectWrapper> wrapperlist = new ArrayList<>();
        if (StringUtils.isEmpty(entryentitykey)) {
            for (DynamicObject bill : billlist) {
                wrapperlist.add(new DynamicObjectWrapper(bill, fieldlist, entryentitykey));
            }
        } else {
            for (DynamicObject bill : billlist) {
                for (DynamicObject entry : bill.getDynamicObjectCollection(entryentitykey)) {
                    wrapperlist.add(new DynamicObjectWrapper(entry, fieldlist, entryentitykey));
                }
            }
        }
        return wrapperlist;
    }

    private List<DynamicObjectWrapper> getWrapperList(DynamicObject bill, List<Field> fieldlist, String entryentitykey) {
        List<DynamicObjectWrapper> wrapperlist = new ArrayList<>();
        if (StringUtils.isEmpty(entryentitykey)) {
            wrapperlist.add(new DynamicObjectWrapper(bill, fieldlist, entryentitykey));
        } else {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryentitykey)) {
                wrapperlist.add(new DynamicObjectWrapper(entry, fieldlist, entryentitykey));
            }
        }
        return wrapperlist;
    }

    /**
     * 按匹配规则过滤单据。
     *
     * @param masterbilllist 主方单据列表
     * @param asstbilllist 辅方单据列表
     * @return 匹配后的单据列表
     */
    public MatchResult matchRules(Collection<DynamicObject> masterbilllist, Collection<DynamicObject> asstbilllist) {
        // Only the first bill of each collection is type-checked, so both collections must be
        // non-empty.
        MatchResult result = checkBillType(masterbilllist.iterator().next(), asstbilllist.iterator().next());
        if (!result.isIssucess()) {
            return result;
        }
        List<DynamicObjectWrapper> masterwrapperlist = getWrapperList(masterbilllist, masterfiledlist, masterentrykey);
        List<DynamicObjectWrapper> asstwrapperlist = getWrapperList(asstbilllist, asstfiledlist, asstentrykey);
        // The types come from the first wrapper's object, which is an entry row when an entry key
        // is set. At least one wrapper must exist on each side.
        result.setMastertype(masterwrapperlist.get(0).obj.getDataEntityType());
        result.setAssttype(asstwrapperlist.get(0).obj.getDataEntityType());
        result.setResultmap(matchRulesByWrappers(masterwrapperlist, asstwrapperlist));
        return result;
    }

    /**
     * 单主方单与多辅方单进行匹配
     *
     * @param masterbill 主方单
     * @param asstbilllist 辅方单列表
     * @return 匹配结果
     */
    public MatchResult matchRules(DynamicObject masterbill, Collection<DynamicObject> asstbilllist) {
        // Single-master variant: its wrappers come from this one bill, or from its rows when an
        // entry key is set.
        MatchResult result = checkBillType(masterbill, asstbilllist.iterator().next());
        if (!result.isIssucess()) {
            return result;
        }
        List<DynamicObjectWrapper> masterwrapperlist = getWrapperList(masterbill, masterfiledlist, masterentrykey);
        List<DynamicObjectWrapper> asstwrapperlist = getWrapperList(asstbilllist, asstfiledlist, asstentrykey);
        result.setMastertype(masterwrapperlist.get(0).obj.getDataEntityType());
        result.setAssttype(asstwrapperlist.get(0).obj.getDataEntityType());
        result.setResultmap(matchRulesByWrappers(masterwrapperlist, asstwrapperlist));
        return result;
    }

    /**
     * For each master wrapper, every assistant wrapper is compared, giving master count times
     * assistant count comparisons. The map holds every master object, including those with no
     * match.
     */
    private Map<DynamicObject, List<DynamicObject>> matchRulesByWrappers(List<DynamicObjectWrapper> masterwrapperlist, List<DynamicObjectWrapper> asstwrapperlist) {
        Map<DynamicObject, List<DynamicObject>> resultmap = new HashMap<>(masterwrapperlist.size());
        for (DynamicObjectWrapper master : masterwrapperlist) {
            Map<Field, String> masterfieldmap = master.fieldvaluemap;

            //字段值为空不允许参与匹配
            boolean fieldIsEmpty = false;
            if (masterfieldmap.size() != 0) {
                for (Map.Entry<Field, String> masterfieldEntry : masterfieldmap.entrySet()) {
                    if (StringUtils.isEmpty(masterfieldEntry.getValue())) {
                        fieldIsEmpty = true;
                        break;
                    }
                }
            }
            // A master with any empty rule value gets an empty list and is never compared.
            if (fieldIsEmpty) {
                resultmap.put(master.getObj(), new ArrayList<DynamicObject>(1));
                continue;
            }
            List<DynamicObject> asstbilllist = new ArrayList<>(16);
            for (DynamicObjectWrapper asst : asstwrapperlist) {
                // Equality is the identical joined value string, so every rule field must match at
                // its position. Example: "M001$10$" equals only another "M001$10$".
                if (master.equals(asst)) {
                    asstbilllist.add(asst.getObj());
                }
            }
            resultmap.put(master.getObj(), asstbilllist);
        }
        return resultmap;
    }

    /**
     * Field has no equals or hashCode, so each instance is its own map key. Wrappers built from
     * the same list use the same instances in the same order.
     */
    private static class Field {
        /**
         *字段key
         */
        private String name;
        /**
         * 是否为单据体字段
         */
        private boolean isentryfield = false;

        /**
         *单据体key
         */
        private String entrykey;
    }

    private static class DynamicObjectWrapper {

        private DynamicObject obj;

        /**
         * Insertion order follows the rule's field order, and toString relies on that order.
         */
        private Map<Field, String> fieldvaluemap = new LinkedHashMap<>(16);

        /**
         * Computed once on the first toString call. The value map is filled only in the
         * constructor, so the cached string stays valid.
         */
        private String valuestr = null;


        public DynamicObject getObj() {
            return obj;
        }

        public final void setObj(DynamicObject obj) {
            this.obj = obj;
        }


        private DynamicObjectWrapper(DynamicObject obj, List<Field> fields, String entryentitykey) {
            this.setObj(obj);
            for (Field field : fields) {
                // Each value is read from the wrapped object, or from its parent bill for header
                // fields, and stored as a string.
                fieldvaluemap.put(field, getFieldValue(getDynamicObject(obj, field, entryentitykey), field));
            }
        }

        /**
         * When rows are wrapped, header fields are read from the row's parent bill and entry
         * fields from the row itself. With no entry key, the wrapped object is used for every
         * field.
         */
        private DynamicObject getDynamicObject(DynamicObject obj, Field field, String entryentitykey) {
            DynamicObject o = null;

            if (StringUtils.isEmpty(entryentitykey)) {
                o = obj;
            } else {
                if (!field.isentryfield) {
                    o = (DynamicObject) obj.getParent();
                } else {
                    o = obj;
                }
            }
            return o;
        }

        /**
         * Descends through each segment while the value is a DynamicObject. The first other value
         * ends the walk and skips any remaining segments. A BigDecimal has trailing zeros
         * stripped, so 10.00 and 10 both give "10"; null gives "". If every segment yields a
         * DynamicObject, the last one's primary key is returned, so "material" alone compares
         * material ids.
         */
        private String getFieldValue(DynamicObject o, Field field) {
            String[] fieldkeys = field.name.split("\\.");
            Object value = null;
            for (String fieldkey : fieldkeys) {
                value = o.get(fieldkey);
                if (value instanceof DynamicObject) {
                    o = (DynamicObject) value;
                } else {
                    if (value instanceof BigDecimal) {
                        final BigDecimal b = (BigDecimal) value;
                        return b.stripTrailingZeros().toPlainString();
                    } else {
                        return value == null ? "" : value.toString();
                    }
                }
            }
            return o.getPkValue().toString();
        }


        @Override
        public String toString() {
            // Each value is followed by '$', e.g. values "M001" and "10" give "M001$10$".
            if (valuestr == null) {
                StringBuilder sb = new StringBuilder();
                final Iterator<Map.Entry<Field, String>> it = fieldvaluemap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Field, String> entry = it.next();
                    sb.append(entry.getValue());
                    sb.append('$');
                }
                valuestr = sb.toString();
            }
            return valuestr;
        }


        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DynamicObjectWrapper)) {
                return false;
            }
            return this.toString().equals(obj.toString());
        }

        /**
         * Consistent with equals, since both rest on the same cached string.
         */
        @Override
        public int hashCode() {
            return toString().hashCode();
        }

    }


}
