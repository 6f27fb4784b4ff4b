/*
 * Reads distinct storage organization ids from the bills of a given entity. It first finds where
 * the storageorgunit field sits in the entity metadata, so the query path works for both head and
 * entry fields. The two public methods differ only in the entity and filter they pass to the
 * shared query.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询单据上的库存组织（storageorgunit），用于按库存组织取价
 */
public class QueryInvOrgHelper {

    private static final String INV_ORG = "storageorgunit";

    /**
     * 业务单据对应的核算成本记录的库存组织
     */
    public List<Long> getCostRecordBillInvOrgIdListByBizBill(Set<Long> bizBillIds) {
        // Cost records are matched by their business bill id, not by their own id.
        return queryInvOrg("cal_costrecord", new QFilter("bizbillid", "in", bizBillIds));
    }

    /**
     * 指定实体单据的库存组织，实体无库存组织字段时返回空集合
     */
    public List<Long> queryInvOrgByEntity(String entityName, Collection<Long> billIds) {
        return queryInvOrg(entityName, new QFilter("id", "in", billIds));
    }

    private List<Long> queryInvOrg(String entityName, QFilter filter) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        IDataEntityProperty property = entityType.findProperty(INV_ORG);
        List<Long> result = new ArrayList<>(16);
        if (property == null) {
            // An entity without the field returns an empty list without querying.
            return result;
        }
        // An entry-level field is queried through its entry; for example, an entry named billentry
        // gives billentry.storageorgunit.
        String path = property.getParent() instanceof EntryType ? property.getParent().getName() + "." + INV_ORG : INV_ORG;
        // The linked set removes duplicates coming from multiple entries while keeping first-seen
        // order.
        Set<Long> ids = new LinkedHashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityName, path + " as invorg",
                filter.toArray(), null)) {
            for (Row row : dataSet) {
                Long invOrgId = row.getLong("invorg");
                // Null and 0 ids are dropped, so bills without an organization add nothing.
                if (invOrgId != null && invOrgId != 0L) {
                    ids.add(invOrgId);
                }
            }
        }
        result.addAll(ids);
        return result;
    }
}
