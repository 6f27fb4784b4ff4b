/*
 * Turns a mapping rule into field pairs and a column list for reading a business bill into a cost
 * bill. getFieldMapping walks the rule's "fieldmap" rows and resolves each cost-bill field and
 * source field against their entity metadata. It records each pair along with whether the field
 * sits in a header, an entry or a subentry, and it picks out the owner and company-org sources.
 * getBizBillSelector then joins the business-side fields into a comma-separated selector and adds
 * the id columns the query needs.
 */
package kd.fi.cal.business.builder;

import java.util.Collection;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.business.process.inner.Field;
import kd.fi.cal.business.process.inner.FieldMappingResult;

public class CreateCostRecordHelper {
    /**
     * Ends with a KDBizException when no row maps to the owner field, so a usable result always
     * carries an owner source.
     */
    public static FieldMappingResult getFieldMapping(DynamicObject rule, String calBillNumber, MainEntityType bizbillentitytype, CalBillInfo calBillInfo, String bizbillentrykey) {
        FieldMappingResult result = new FieldMappingResult();
        Iterator ruleEntryIterator = rule.getDynamicObjectCollection("fieldmap").iterator();
        while (true) {
            String calFieldName;
            String bizFieldName;
            DynamicObject ruleEntry;
            // Rows with an empty source field are passed over here, and the exhaustion check sits
            // inside the same loop so the owner check runs once all rows are consumed.
            do {
                if (!ruleEntryIterator.hasNext()) {
                    if (!result.hasOwnerField()) {
                        String msg = String.format(ResManager.loadKDString("%1$s映射规则没有配置货主字段。", "SyncBizBill4AuditServiceProcess_5", "fi-cal-business", new Object[0]), calBillNumber);
                        throw new KDBizException(msg);
                    }
                    return result;
                }
                ruleEntry = (DynamicObject) ruleEntryIterator.next();
                bizFieldName = ruleEntry.getString("sourcefield");
            } while (StringUtils.isEmpty(bizFieldName));
            calFieldName = ruleEntry.getString("calfield");
            IDataEntityProperty calEntity = calBillInfo.getType().findProperty(calFieldName);
            // Only the first dotted segment is looked up, so a source such as "material.number"
            // resolves to the "material" property while the full path stays in the Field.
            IDataEntityProperty bizEntity = bizbillentitytype.findProperty(bizFieldName.split("\\.")[0]);
            if (calEntity != null && bizEntity != null) {
                IDataEntityType parentyCalEntity = calEntity.getParent();
                IDataEntityType parentBizEntity = bizEntity.getParent();
                // Rows are dropped silently if either property is missing or lives in a link
                // entry.
                if (!(parentyCalEntity instanceof LinkEntryType) && !(parentBizEntity instanceof LinkEntryType)) {
                    Field calField;
                    if (parentyCalEntity instanceof EntryType) {
                        calField = new Field(calFieldName, true, calBillInfo.getEntrykey(), calEntity);
                    } else {
                        calField = new Field(calFieldName, false, null, calEntity);
                    }

                    Field bizField = null;
                    if (parentBizEntity instanceof SubEntryType) {
                        // A subentry field is keyed under its parent entry, for example entry key
                        // "billentry" and subentry "sub" give "billentry.sub".
                        bizField = new Field(bizFieldName, true, bizbillentrykey + "." + parentBizEntity.getName(), bizEntity);
                    } else if (parentBizEntity instanceof EntryType) {
                        bizField = new Field(bizFieldName, true, bizbillentrykey, bizEntity);
                    } else {
                        bizField = new Field(bizFieldName, false, null, bizEntity);
                    }

                    // A row whose cost field total key equals the cost entry key plus ".owner"
                    // becomes the owner source, and one ending in ".companyorg" becomes the org
                    // source. Both rows are still added as ordinary mappings.
                    if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".owner")) {
                        result.setOwnerField(bizField);
                    }

                    if (calField.getTotalkey().equals(calBillInfo.getEntrykey() + ".companyorg")) {
                        result.setCalOrgField(bizField);
                    }
                    result.addMapping(calField, bizField);
                }
            }
        }
    }

    /**
     * The collection must not be empty, because trimming the trailing comma would set the length
     * to -1. For total keys "org" and "entry.qty" with entry key "entry", the result is
     * "id,entry.id,org,entry.qty".
     */
    public static String getBizBillSelector(Collection<Field> bizFields, String bizbillentrykey, String bizbillentityname) {
        StringBuilder bizSelectorsSb = new StringBuilder();

        Iterator fieldIterator = bizFields.iterator();

        Field bizField;
        while (fieldIterator.hasNext()) {
            bizField = (Field) fieldIterator.next();
            bizSelectorsSb.append(bizField.getTotalkey()).append(',');
        }
        //增加关联字段
        bizSelectorsSb.setLength(bizSelectorsSb.length() - 1);
        String fields = bizSelectorsSb.toString();
        // The entry id column is prepended only when the joined text does not already contain it.
        if (!fields.contains(bizbillentrykey + ".id")) {
            fields = bizbillentrykey + ".id," + fields;
        }
        // The header "id" column is added for every bill except "im_initbill".
        if (!"im_initbill".equals(bizbillentityname)) {
            fields = "id," + fields;
        }

        return fields;
    }
}
