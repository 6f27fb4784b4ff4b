/*
 * Pairs inbound and outbound rows within one group and emits transfer records, each naming one
 * side's own storage location together with its counterpart's. reduce first sorts the group's rows
 * by calbilltype into an IN map keyed by bizbillentryid and two OUT maps, one keyed by
 * bizbillentryid and one by srcbizbillentryid. It then walks the IN rows to find a partner and
 * builds output rows in the fixed layout from getResultRowMeta. OUT rows without an IN partner
 * produce nothing, and output order follows HashMap iteration.
 */
package kd.fi.cal.business.fallprice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.util.StringUtils;

public class DealTranBillSrcTgtFunction extends ReduceGroupFunction {

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iter) {
        List<Object[]> dataList = new ArrayList<>(16);
        RowMeta resultRowMeta = getResultRowMeta();

        // Indexes come from the output layout, while the input rows are read by field name.
        int transTypeIndex = resultRowMeta.getFieldIndex("transtype");
        int inGroupIndex = resultRowMeta.getFieldIndex("ingroup");
        int inWarehouseIndex = resultRowMeta.getFieldIndex("inwarehouse");
        int inLocationIndex = resultRowMeta.getFieldIndex("inlocation");
        int inOwnerIndex = resultRowMeta.getFieldIndex("inowner");
        int bizBillEntryidIndex = resultRowMeta.getFieldIndex("bizbillentryid");
        int materialIndex = resultRowMeta.getFieldIndex("materialid");
        int calBillTypeIndex = resultRowMeta.getFieldIndex("calbilltype");
        int billNoIndex = resultRowMeta.getFieldIndex("billno");
        int outGroupIndex = resultRowMeta.getFieldIndex("outgroup");
        int outWarehouseIndex = resultRowMeta.getFieldIndex("outwarehouse");
        int outLocationIndex = resultRowMeta.getFieldIndex("outlocation");
        int outOwnerIndex = resultRowMeta.getFieldIndex("outowner");
        int outCostAcctIndex = resultRowMeta.getFieldIndex("outcostaccountnumber");

        // IN rows keyed by their own bizbillentryid; a later row with the same key replaces an
        // earlier one, and the same holds for both OUT maps.
        Map<Long, Row> inBizBillEntryIdRowMap = new HashMap<>(16);
        // out单据的bizbillentryid和对应的row
        Map<Long, Row> outBizBillEntryIdSrcRowMap = new HashMap<>(16);
        // out单据的srcbizbillentryid和对应的row
        Map<Long, Row> outSrcBizBillEntryIdSrcRowMap = new HashMap<>(16);

        while (iter.hasNext()) {
            Row srcRow = iter.next();
            String calBillType = srcRow.getString("calbilltype");
            // Any calbilltype other than "IN", including null, is treated as outbound.
            boolean isInCalBill = "IN".equals(calBillType);
            Long bizBillEntryId = srcRow.getLong("bizbillentryid");
            Long srcBizBillEntryId = srcRow.getLong("srcbizbillentryid");
            if (isInCalBill) {
                inBizBillEntryIdRowMap.put(bizBillEntryId, srcRow);
            } else {
                outBizBillEntryIdSrcRowMap.put(bizBillEntryId, srcRow);
                outSrcBizBillEntryIdSrcRowMap.put(srcBizBillEntryId, srcRow);
            }
        }

        for (Map.Entry<Long, Row> entry : inBizBillEntryIdRowMap.entrySet()) {
            Long inBizBillEntryId = entry.getKey();
            Row tgtInRow = entry.getValue();
            // First tries an OUT row with the same bizbillentryid; only if none exists does it
            // fall back to an OUT row that shares the IN row's srcbizbillentryid.
            Row srcOutRow = outBizBillEntryIdSrcRowMap.get(inBizBillEntryId);
            if (srcOutRow == null) {
                Long srcBizBillEntryId = tgtInRow.getLong("srcbizbillentryid");
                // HashMap accepts null keys, so an IN row and an OUT row that both lack
                // srcbizbillentryid also pair here.
                srcOutRow = outSrcBizBillEntryIdSrcRowMap.get(srcBizBillEntryId);
            } else {
                // Same-entry match: this record is from the OUT row's side, with the OUT row's own
                // warehouse data in the in columns and the IN row's data, including its
                // costaccountnumber, in the out columns.
                Object[] newRow = new Object[resultRowMeta.getFieldCount()];
                newRow[transTypeIndex] = srcOutRow.getString("transtype");
                newRow[inGroupIndex] = srcOutRow.getLong("warehousegroup");
                newRow[inWarehouseIndex] = srcOutRow.getLong("warehouse");
                newRow[inLocationIndex] = srcOutRow.getLong("location");
                newRow[inOwnerIndex] = srcOutRow.getLong("owner");
                newRow[bizBillEntryidIndex] = srcOutRow.getLong("bizbillentryid");
                newRow[materialIndex] = srcOutRow.getLong("materialid");
                newRow[calBillTypeIndex] = srcOutRow.getString("calbilltype");
                newRow[billNoIndex] = srcOutRow.getString("billno");

                newRow[outGroupIndex] = tgtInRow.getLong("warehousegroup");
                newRow[outWarehouseIndex] = tgtInRow.getLong("warehouse");
                newRow[outLocationIndex] = tgtInRow.getLong("location");
                newRow[outOwnerIndex] = tgtInRow.getLong("owner");
                newRow[outCostAcctIndex] = tgtInRow.getLong("costaccountnumber");

                String transType = (String) newRow[transTypeIndex];
                // Records without a transtype are dropped.
                if (StringUtils.isNotEmpty(transType)) {
                    dataList.add(newRow);
                }
            }

            // Reached for both kinds of match, so a same-entry pair yields two records, one per
            // side, and a source-entry pair yields only this IN-side record.
            if (srcOutRow != null) {
                // IN-side record: the IN row's own data fills the in columns and the OUT row's
                // data fills the out columns.
                Object[] newRow = new Object[resultRowMeta.getFieldCount()];
                newRow[transTypeIndex] = tgtInRow.getString("transtype");
                newRow[inGroupIndex] = tgtInRow.getLong("warehousegroup");
                newRow[inWarehouseIndex] = tgtInRow.getLong("warehouse");
                newRow[inLocationIndex] = tgtInRow.getLong("location");
                newRow[inOwnerIndex] = tgtInRow.getLong("owner");
                newRow[bizBillEntryidIndex] = tgtInRow.getLong("bizbillentryid");
                newRow[materialIndex] = tgtInRow.getLong("materialid");
                newRow[calBillTypeIndex] = tgtInRow.getString("calbilltype");
                newRow[billNoIndex] = tgtInRow.getString("billno");

                newRow[outGroupIndex] = srcOutRow.getLong("warehousegroup");
                newRow[outWarehouseIndex] = srcOutRow.getLong("warehouse");
                newRow[outLocationIndex] = srcOutRow.getLong("location");
                newRow[outOwnerIndex] = srcOutRow.getLong("owner");
                newRow[outCostAcctIndex] = srcOutRow.getLong("costaccountnumber");

                String transType = (String) newRow[transTypeIndex];
                if (StringUtils.isNotEmpty(transType)) {
                    dataList.add(newRow);
                }
            }
        }

        return dataList.iterator();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Fourteen columns; input fields that reduce does not copy, such as srcbizbillentryid, do
        // not appear in the output.
        Field[] fields = new Field[]{new Field("transtype", DataType.StringType),
                new Field("ingroup", DataType.LongType),
                new Field("outgroup", DataType.LongType),
                new Field("inwarehouse", DataType.LongType),
                new Field("outwarehouse", DataType.LongType),
                new Field("inlocation", DataType.LongType),
                new Field("outlocation", DataType.LongType),
                new Field("inowner", DataType.LongType),
                new Field("outowner", DataType.LongType),
                new Field("outcostaccountnumber", DataType.LongType),
                new Field("bizbillentryid", DataType.LongType),
                new Field("materialid", DataType.LongType),
                new Field("calbilltype", DataType.StringType),
                new Field("billno", DataType.StringType),
        };
        return new RowMeta(fields);
    }
}
