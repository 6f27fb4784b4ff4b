/*
 * Reduce function for a grouped DataSet. Within each group it emits one row per distinct non-null
 * bizbillid, holding the group record id, the business group record id, the entity and the bill id
 * twice.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按账簿级成组记录分组（关联了成本记录的业务单据）：输出要删除的成组记录、其业务成组记录及需重建成组的业务单据
 * （groupid, bizgroupid, entity, bizbillid, bizbillidbak），每个业务单据一行
 */
public class BizGroupRecordUpdateFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 1L;
    private RowMeta sourceRowMeta;
    /**
     * bizbillidbak always carries the same value as bizbillid.
     */
    private RowMeta resultRowMeta = new RowMeta(new Field[]{new Field("groupid", DataType.LongType),
            new Field("bizgroupid", DataType.LongType), new Field("entity", DataType.StringType),
            new Field("bizbillid", DataType.LongType), new Field("bizbillidbak", DataType.LongType)});

    public BizGroupRecordUpdateFunction(RowMeta rowMeta) {
        this.sourceRowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // The dedup set is per reduce call, so a bill appearing in two groups yields a row in each
        // group.
        Set<Long> bizBillIds = new HashSet<>(16);
        // bizentityobject is optional in the source schema, and its entity output is null when the
        // column is absent.
        boolean hasEntity = sourceRowMeta.getFieldIndex("bizentityobject", false) >= 0;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long bizBillId = row.getLong("bizbillid");
            // Null bill ids and repeats are skipped. The first row seen for a bill supplies its id
            // and bizgrouprecordid.
            if (bizBillId == null || !bizBillIds.add(bizBillId)) {
                continue;
            }
            String entity = hasEntity ? row.getString("bizentityobject") : null;
            // A blank or whitespace entity is written as null.
            collector.collect(new Object[]{row.getLong("id"), row.getLong("bizgrouprecordid"),
                    entity == null || entity.trim().isEmpty() ? null : entity, bizBillId, bizBillId});
        }
    }
}
