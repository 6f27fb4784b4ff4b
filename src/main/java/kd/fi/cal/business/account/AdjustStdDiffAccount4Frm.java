/*
 * Collects, for a set of cost adjustment bills, the related finance payable and business bills and
 * passes them to the parent's voucher lookup, returning the cache id of the resulting data set.
 * getCacheId reads the bills and splits them by voucher state and creation type. It then sorts
 * their source bills into payable ids, business bill ids and per-bill sets of adjustment ids.
 * Three helper queries follow charge-off, unclear-discharge and revaluation links, and a join
 * through cost records ties adjustment bills that share one business bill to each other's source
 * bills. Results build up in the parent's builder and in apBill2calBillIdsMap before
 * queryOtherBillVoucher runs.
 */
package kd.fi.cal.business.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.DischargeTypeEnum;

/**
 * 调整单取有效参数DataSet
 */
public class AdjustStdDiffAccount4Frm extends AbstractAccount4Frm{

    public AdjustStdDiffAccount4Frm(Map<String, Object> params) {
        super(params);
    }

    @Override
    public Set<String> getCacheId() {

        String selectFields = "id,calorg,createtype,isvoucher,voucherid,entryentity.invbillid as invbillid,entryentity.srcbillid as srcbillid,ischargeoff";
        // getDataSetByPartition, billIds and billType come from the parent. The query yields one
        // row per entry, so distinct removes entry rows that repeat the same ids.
        DataSet billDS = getDataSetByPartition(billIds, selectFields, billType);

        billDS = billDS.distinct();
        DataSet[] billDSs = billDS.splitByFilter(new String[]{"isvoucher = true","isvoucher = false and createtype in ('B','U','D')",
                "isvoucher = false and createtype in ('B-A1','I','J')"},false);

        // Bills that already have a voucher go straight to the parent's builder as bill type,
        // voucher id and bill id, and take no further part.
        for (Row row : billDSs[0]) {
            Long id = row.getLong("id");
            boolean isvoucher = row.getBoolean("isvoucher");
            Long voucherid = row.getLong("voucherid");
            if (isvoucher) {
                builder.append(new Object[]{billType, voucherid, id});
            }
        }

        // The sets and maps below are keyed by source bill id. adjuRowMeta rows record which cost
        // record (invbillid) links an adjustment bill to which source bill; they are turned into
        // business bill links later through cal_costrecord.
        Set<Long> CRIds = new HashSet<>(16);
        Set<Long> apBillIds = new HashSet<>(16);
        Set<Long> unclearApBillIds = new HashSet<>(16);
        Map<Long, Set<Long>> unclearApBill2AdjuIdsMap = new HashMap<>(16);
        Map<Long, Set<Long>> unclearApBill2CRidsMap = new HashMap<>(16);
        Set<Long> chargeoffApBillIds = new HashSet<>(16);
        Map<Long, Set<Long>> chargeoffApBill2AdjuIdsMap = new HashMap<>(16);
        Map<Long, Set<Long>> chargeoffApBill2CRidsMap = new HashMap<>(16);
        Map<Long, Set<Long>> apBill2calBillIdsMap = new HashMap<>(4);
        RowMeta adjuRowMeta = new RowMeta(new Field[]{
                new Field("adjid", DataType.LongType),
                new Field("invbillid", DataType.LongType),
                new Field("srcbillid", DataType.LongType)
        });

        DataSetBuilder adjBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(adjuRowMeta);

        for (Row row : billDSs[1]) {
            Long id = row.getLong("id");
            Long srcbillid = row.getLong("srcbillid");
            Long calorgid = row.getLong("calorg");
            Long invbillid = row.getLong("invbillid");
            String createtype = row.getString("createtype");
            boolean ischargeoff = row.getBoolean("ischargeoff");

            // In this group srcbillid is a finance payable bill id. Every row adds it and its cost
            // record id, whichever branch follows.
            apBillIds.add(srcbillid);
            CRIds.add(invbillid);
            // Charge-off rows wait until queryChargeOffApBill finds the payable bill that charges
            // each source bill off.
            if (ischargeoff) {
                chargeoffApBillIds.add(srcbillid);

               Set<Long> adjIds = chargeoffApBill2AdjuIdsMap.computeIfAbsent(srcbillid, k->new HashSet<>(4));
               adjIds.add(id);
               Set<Long> chargeoffCRids = chargeoffApBill2CRidsMap.computeIfAbsent(srcbillid, k->new HashSet<>(4));
               chargeoffCRids.add(invbillid);
                
            } else if(CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype) || CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createtype)){
                //核销生成的暂估调整单-采购暂估入库单
                adjBuilder.append(new Object[]{id,invbillid,srcbillid});
            } else {
                // Remaining rows link the source payable bill directly to this adjustment bill.
                Set<Long> adjIds = apBill2calBillIdsMap.computeIfAbsent(srcbillid, k->new HashSet<>(4));
                adjIds.add(id);
               
            }
            // This check is separate from the branch above, so a write-off row can land both in
            // adjBuilder and in the unclear maps. The discharge type is looked up by the row's
            // org.
            String dischargetype = getDisChargeType(calorgid);
            if(CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype) && DischargeTypeEnum.UNCLEAR.getValue().equals(dischargetype) ){ //非消耗类业务单据
                unclearApBillIds.add(srcbillid);

                Set<Long> adjIds = unclearApBill2AdjuIdsMap.computeIfAbsent(srcbillid, k->new HashSet<>(4));
                adjIds.add(id);
                Set<Long> unclearCRids = unclearApBill2CRidsMap.computeIfAbsent(srcbillid, k->new HashSet<>(4));
                unclearCRids.add(invbillid);
            }
        }
        // In group 2 srcbillid is a business bill id, so it goes to busBillIds rather than
        // apBillIds.
        Set<Long> busBillIds = new HashSet<>(16);
        Set<Long> busAdjBillIds = new HashSet<>(16);
        Map<Long, Set<String>> busAdjBillId2Adj_InvMap = new HashMap<>(16);

        for (Row row : billDSs[2]) {
            Long id = row.getLong("id");
            Long srcbillid = row.getLong("srcbillid");
            Long invbillid = row.getLong("invbillid");
            String createtype = row.getString("createtype");

            if(CostAdjustBilCreateTypeEnum.PUR_ADJUSTESTIMATE.getValue().equals(createtype)){
                //采购调暂估单
                adjBuilder.append(new Object[]{id,invbillid,srcbillid});

                busAdjBillIds.add(srcbillid);
                Set<String> adj_invs = busAdjBillId2Adj_InvMap.computeIfAbsent(srcbillid, k->new HashSet<>(4));
                // The adjustment id and cost record id are packed as id_invbillid so the pair can
                // live in a set. The revaluation loop below splits them apart again.
                adj_invs.add(id + "_" + invbillid);
            } else {
                Set<Long> adjIds = apBill2calBillIdsMap.computeIfAbsent(srcbillid, k->new HashSet<>(4));
                adjIds.add(id);
            }
            busBillIds.add(srcbillid);
            CRIds.add(invbillid);
        }
        // Each business bill found for an unclear payable bill gets one adjBuilder row per cost
        // record and adjustment bill. For example, 2 cost records, 3 business bills and 1
        // adjustment bill give 6 rows. Keys come from unclearApBillIds, so both map lookups find a
        // set.
        Map<Long, Set<Long>> apChareBusBillMap = queryApChareBusBill(unclearApBillIds);

        for (Map.Entry<Long, Set<Long>> entry : apChareBusBillMap.entrySet()) {
            Long finApBillId = entry.getKey();
            Set<Long> busBills = entry.getValue();
            Set<Long> adjIds = unclearApBill2AdjuIdsMap.get(finApBillId);
            Set<Long> finCRids = unclearApBill2CRidsMap.get(finApBillId);

            busBillIds.addAll(busBills);
            for (Long crid : finCRids) {
                for (Long busBill : busBills) {
                    for (Long adjId : adjIds) {
                        adjBuilder.append(new Object[]{adjId, crid, busBill});
                    }
                }
            }
        }
        
        Map<Long, Long> ap2ChargeoffApMap = queryChargeOffApBill(chargeoffApBillIds);
        for (Map.Entry<Long, Long> entry : ap2ChargeoffApMap.entrySet()) {
            Long finApBillId = entry.getKey();
            Long chargeOffApBill = entry.getValue();
            Set<Long> adjIds = chargeoffApBill2AdjuIdsMap.get(finApBillId);
            Set<Long> finCRids = chargeoffApBill2CRidsMap.get(finApBillId);
             // The charging-off payable bill joins apBillIds so its voucher is looked up too. It
             // replaces the source bill in the adjBuilder rows, and its keys come from
             // chargeoffApBillIds, so both lookups find a set.
             apBillIds.add(chargeOffApBill);

            for (Long crid : finCRids) {
                for (Long adjId : adjIds) {
                    adjBuilder.append(new Object[]{adjId, crid, chargeOffApBill});
                }
            }
        }

        //查询采调暂对应的重估业务单
        Map<Long, Set<Long>> busAdjMap = queryBusAdjMap(busAdjBillIds);
        // Each revaluation business bill replaces its original in new adjBuilder rows for every
        // packed adjustment and cost record pair, and is added to busBillIds.
        for (Map.Entry<Long, Set<Long>> entry : busAdjMap.entrySet()) {
            Long busid = entry.getKey();
            Set<Long> reBusids = entry.getValue();
            Set<String> adj_invs = busAdjBillId2Adj_InvMap.get(busid);
            for (String adj_inv : adj_invs) {
                String[] adj_invArr = adj_inv.split("_");
                for (Long reBusid : reBusids) {
                    busBillIds.add(reBusid);
                    adjBuilder.append(new Object[]{Long.valueOf(adj_invArr[0]), Long.valueOf(adj_invArr[1]), reBusid});
                }
            }
        }

        DataSet costRecordId2BizBillIdDS = getDataSetByPartition(CRIds, "id,bizbillid", "cal_costrecord");

        DataSet adjDS = adjBuilder.build();
        // The inner join drops rows whose cost record is not found. Each remaining row carries
        // that cost record's bizbillid.
        adjDS = adjDS.join(costRecordId2BizBillIdDS, JoinType.INNER)
                .on("invbillid", "id")
                .select(new String[]{"adjid", "srcbillid"}, new String[]{"bizbillid"})
                .finish();

        adjDS = adjDS.distinct();

        // Grouping by bizbillid links every source bill in a group with every adjustment bill in
        // it. For example, rows (adj 1, src 10) and (adj 2, src 11) on bizbillid 7 give adjids 1,2
        // and srcbillids 10,11, so both 10 and 11 map to {1, 2}. The distinct above keeps repeats
        // out of the joined lists.
        DataSet adj2ApbillDS = adjDS.groupBy(new String[]{"bizbillid"}).groupConcat("adjid", "adjids", ",")
                .groupConcat("srcbillid", "srcbillids", ",").finish();

        for (Row row : adj2ApbillDS) {
            String adjids = row.getString("adjids");
            String srcbillids = row.getString("srcbillids");
            Set<Long> adjIdSet = new HashSet<>(4);
            for(String adjid : adjids.split(",")){
                adjIdSet.add(Long.valueOf(adjid));
            }
            for(String srcbillid : srcbillids.split(",")){

                Set<Long> adjIds = apBill2calBillIdsMap.computeIfAbsent(Long.valueOf(srcbillid), k->new HashSet<>(4));
                adjIds.addAll(adjIdSet);
            }
        }
        // Keys are the entity names of the bill types whose ids are passed on.
        // queryOtherBillVoucher reads them together with apBill2calBillIdsMap.
        Map<String, Set<Long>> apEntity2ApBillidsMap = new HashMap<>(4);
        apEntity2ApBillidsMap.put("ap_finapbill", apBillIds);
        apEntity2ApBillidsMap.put("ap_busbill", busBillIds);

        queryOtherBillVoucher(apEntity2ApBillidsMap, apBill2calBillIdsMap);

        return getDataSetCacheId();
    }

    /**
     * 查询采调暂对应的重估业务单
     */
    private Map<Long, Set<Long>> queryBusAdjMap(Set<Long> busAdjBillIds){
        // For each business bill in busAdjBillIds, finds the business bills whose sourcebillid
        // equals its revaluasrcbusbillid. It does this with two queries and a join, and returns an
        // empty map at once for an empty input.
        Map<Long, Set<Long>> map = new HashMap<>(4);
        if (busAdjBillIds.isEmpty()) {
            return map;
        }

        List<Input> inputs = new ArrayList<>(4);
        //查询采调暂的单据的重估业务单
        RowMeta rowMeta = ORM.create().createRowMeta("ap_busbill",
                "id,TO_CHAR(revaluasrcbusbillid) as revaluasrcbusbillid");
        // The converted id is typed as a string so it matches the string ids used in the
        // sourcebillid filter and the join below.
        rowMeta.getField("revaluasrcbusbillid").setDataType(DataType.StringType);

        // Ids are queried in chunks of split_size, one OrmInput per chunk, and the chunks are
        // merged into a single DataSet.
        Lists.partition(Arrays.asList(busAdjBillIds.toArray(new Long[0])), split_size).forEach(list -> {
            QFilter filter = new QFilter("id", "in", list);
            Input input = new OrmInput(this.getClass().getName(), "ap_busbill",
                    "id,TO_CHAR(revaluasrcbusbillid) as revaluasrcbusbillid",
                    filter.toArray(), rowMeta);
            inputs.add(input);
        });

        DataSet busAdjDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        Set<String> sourcebillids = new HashSet<>(4);
        // A copy is iterated so that busAdjDS can still be used in the join below.
        for(Row row : busAdjDS.copy()){
            String idStr = row.getString("revaluasrcbusbillid");
            // Bills with no revaluation source are skipped. If none has one, reinputs stays empty
            // and an empty map is returned.
            if(StringUtils.isEmpty(idStr)){
                continue;
            }
            sourcebillids.add(idStr);
        }

        List<Input> reinputs = new ArrayList<>(4);

        Lists.partition(Arrays.asList(sourcebillids.toArray(new String[0])), split_size).forEach(list -> {
            QFilter filter = new QFilter("sourcebillid", "in", list);
            Input input = new OrmInput(this.getClass().getName(), "ap_busbill",
                    "id as reid,sourcebillid",
                    filter.toArray());
            reinputs.add(input);
        });
        if(reinputs.isEmpty()){
            return map;
        }

        DataSet rebusAdjDS = Algo.create(this.getClass().getName()).createDataSet(reinputs.toArray(new OrmInput[0]));

        // The join keeps reid from the revaluation bills and id from the original bills, giving
        // the original-to-revaluation pairs.
        DataSet dataSet = rebusAdjDS.join(busAdjDS,JoinType.INNER).on("sourcebillid", "revaluasrcbusbillid").select(new String[]{"reid"},new String[]{"id"}).finish();

        for (Row row : dataSet) {
            Long id = row.getLong("id");
            Long reid = row.getLong("reid");
            Set<Long> reids = map.computeIfAbsent(id, k->new HashSet<>(4));
            reids.add(reid);
        }
        return map;
    }


    /**
     * Maps each source payable bill to the finance payable bill whose sourcebillid points to it.
     * If several do, the last row read wins.
     */
    private Map<Long, Long> queryChargeOffApBill(Set<Long> chargeoffApBillIds) {
        Map<Long, Long> resultMap = new HashMap<>(4);

        if (chargeoffApBillIds.isEmpty()) {
            return resultMap;
        }
        List<Input> inputs = new ArrayList<>(4);
        Lists.partition(Arrays.asList(chargeoffApBillIds.toArray(new Long[0])), split_size).forEach(list -> {
            QFilter filter = new QFilter("sourcebillid", "in", list);
            Input input = new OrmInput(this.getClass().getName(), "ap_finapbill",
                    "id,sourcebillid", filter.toArray());
            inputs.add(input);
        });

        if(inputs.isEmpty()){
            return resultMap;
        }

        DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));

        for (Row row : billDS) {
            resultMap.put(row.getLong("sourcebillid"), row.getLong("id"));
        }
        return resultMap;
    }

    /**
     * 查询应付单对应的业务单
     */
    protected Map<Long, Set<Long>> queryApChareBusBill(Set<Long> unclearApBillIds) {
        // Only business bills of the parent's orgId are returned. With an empty input set no chunk
        // is built, so inputs stays empty and an empty map comes back without a query.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        List<Input> inputs = new ArrayList<>(4);
        Lists.partition(Arrays.asList(unclearApBillIds.toArray(new Long[0])), split_size).forEach(list -> {
            QFilter filter = new QFilter("srcfinbillid", "in", list);
            filter.and(orgFilter);
            Input input = new OrmInput(this.getClass().getName(), "ap_busbill",
                    "id,srcfinbillid", filter.toArray());
            inputs.add(input);
        });

        Map<Long, Set<Long>> finApBill2BusBillIds = new HashMap<>(4);

        if(inputs.isEmpty()){
            return finApBill2BusBillIds;
        }

        DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));
        for (Row row : billDS) {
            Long finapbill = row.getLong("srcfinbillid");
            Long busbill = row.getLong("id");
            Set<Long> busBillIds = finApBill2BusBillIds.computeIfAbsent(finapbill, k -> new HashSet<>(4));
            busBillIds.add(busbill);
        }
        return finApBill2BusBillIds;
    }
}
