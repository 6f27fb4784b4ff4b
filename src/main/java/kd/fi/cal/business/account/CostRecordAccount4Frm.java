/*
 * Gathers, for a batch of cost record bills, the voucher ids tied to them, either stored on the
 * cost record itself or found through related downstream documents. getCacheId reads each cost
 * record row and appends every voucher id whose flag is set to builder. For a flag that is not
 * set, it sorts the row's business bill id into one of several id sets and records in a shared map
 * which cost record ids belong to each business bill. The query helpers then follow chains of
 * lookups (verification records, AP/AR bills, payable business bills, material collection and
 * allocation, finish cost transfer) to reach other entities' ids, carry the cost record ids along,
 * and pass the result to queryOtherBillVoucher. The helpers only read the shared map, so the loop
 * must fill it completely before any helper runs; getCacheId finally returns getDataSetCacheId().
 */
package kd.fi.cal.business.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.enums.DischargeTypeEnum;

/**
 * 成本记录单据获取凭证逻辑
 */
public class CostRecordAccount4Frm extends AbstractAccount4Frm{
    public CostRecordAccount4Frm(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    public Set<String> getCacheId() {
        // Each voucher kind (financial, temporary, discharge, carryover, fee) is read as a pair: a
        // flag, and the voucher id used when the flag is true.
        String selectFields = "id,bizbillid,bizentityobject,dischargetype,issplitcreate,writeoffstatus," +
                "isfivoucher,fivoucherid,istempvoucher,tempvoucherid,isdischargevoucher,dischargevoucherid,"
                +"iscostcarryover,carryovervoucherid,isfeevoucher,feevoucherid";
        DataSet billDS = getDataSetByPartition(billIds, selectFields, billType);

        // 需通过应付核销记录查找应付单的业务单据id
        Set<Long> purWFBizBillIds = new HashSet<>(16);
        // 需查找应付业务单的业务单据id
        Set<Long> busBillSrcBizBillIds = new HashSet<>(16);
        // 需通过应付核销记录查找应付业务单的业务单据id
        Set<Long> busChargedBillBizBillIds = new HashSet<>(16);
        // 销售出库单id
        Set<Long> saloutBillIds = new HashSet<>(16);
        // 业务单据为生产入库单的核算单id
        Set<Long> mftInBillCRIds = new HashSet<>(16);
        // 生产订单id
        Set<Long> mftProOrderIds = new HashSet<>(16);

        // key: 业务单据id；value: 核算单id
        Map<Long, Set<Long>> bizbill2CalBillIdsMap = new HashMap<>(4);

        // One row can feed several sets at once, and rows that share a business bill accumulate in
        // one map entry: cost records 11 and 12 with bizbillid 100 give 100 → {11, 12}.
        for (Row row : billDS) {
            Long id = row.getLong("id");
            Long bizbillid = row.getLong("bizbillid");
            String bizentityobject = row.getString("bizentityobject");
            String dischargetype = row.getString("dischargetype");
            boolean issplitcreate = row.getBoolean("issplitcreate");
            String writeoffstatus = row.getString("writeoffstatus");

            boolean isfivoucher = row.getBoolean("isfivoucher");
            Long fivoucherid = row.getLong("fivoucherid");

            boolean istempvoucher = row.getBoolean("istempvoucher");
            Long tempvoucherid = row.getLong("tempvoucherid");

            boolean isdischargevoucher = row.getBoolean("isdischargevoucher");
            Long dischargevoucherid = row.getLong("dischargevoucherid");

            boolean iscostcarryover = row.getBoolean("iscostcarryover");
            Long carryovervoucherid = row.getLong("carryovervoucherid");

            boolean isfeevoucher = row.getBoolean("isfeevoucher");
            Long feevoucherid = row.getLong("feevoucherid");

            // A set flag sends the stored voucher id to builder as (billType, voucher id, cost
            // record id); only an unset flag triggers a lookup through related documents.
            if (isfivoucher) {
                builder.append(new Object[]{billType, fivoucherid, id});
            } else {
                // Only split-created BILLCOMECLEAR rows whose writeoffstatus equals "A" take the
                // AP verification-record path; UNCLEAR rows take the AP business bill path
                // instead.
                if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargetype)
                        && issplitcreate && "A".equals(writeoffstatus)) {
                    purWFBizBillIds.add(bizbillid);
                    Set<Long> calBillIds = bizbill2CalBillIdsMap.computeIfAbsent(bizbillid, k -> new HashSet<>(4));
                    calBillIds.add(id);
                } else if (DischargeTypeEnum.UNCLEAR.getValue().equals(dischargetype)) {
                    busBillSrcBizBillIds.add(bizbillid);
                    Set<Long> calBillIds = bizbill2CalBillIdsMap.computeIfAbsent(bizbillid, k -> new HashSet<>(4));
                    calBillIds.add(id);
                }
            }

            // BILLCOMECLEAR rows that were not split-created also go to the AP business bill path,
            // so one bizbillid can arrive from both branches; the set keeps it once.
            if (istempvoucher) {
                builder.append(new Object[]{billType, tempvoucherid, id});
            } else {
                if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargetype)
                        && !issplitcreate) {
                    busBillSrcBizBillIds.add(bizbillid);
                    Set<Long> calBillIds = bizbill2CalBillIdsMap.computeIfAbsent(bizbillid, k -> new HashSet<>(4));
                    calBillIds.add(id);
                }
            }

            if (isdischargevoucher) {
                builder.append(new Object[]{billType, dischargevoucherid, id});
            } else {
                // This uses the same condition as the financial voucher branch, so a row lacking
                // both vouchers feeds both the AP bill path and the charged business bill path.
                if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargetype)
                        && issplitcreate && "A".equals(writeoffstatus)) {
                    busChargedBillBizBillIds.add(bizbillid);
                    Set<Long> calBillIds = bizbill2CalBillIdsMap.computeIfAbsent(bizbillid, k -> new HashSet<>(4));
                    calBillIds.add(id);
                }
            }

            if (iscostcarryover) {
                builder.append(new Object[]{billType, carryovervoucherid, id});
            } else {
                //业务单据为销售出库单时记录销售出库单id
                if ("im_saloutbill".equals(bizentityobject)) {
                    saloutBillIds.add(bizbillid);
                    Set<Long> calBillIds = bizbill2CalBillIdsMap.computeIfAbsent(bizbillid, k -> new HashSet<>(4));
                    calBillIds.add(id);
                }
            }

            // The fee voucher has no fallback lookup; it is used only when stored on the row.
            if (isfeevoucher) {
                builder.append(new Object[]{billType, feevoucherid, id});
            }

            // These checks depend on the financial voucher flag alone. Production orders register
            // their bizbillid in the map, while manufacturing inbound rows collect the cost record
            // id itself, because the finish cost transfer lookup matches on cost record ids
            // directly.
            if (!isfivoucher && "im_mdc_mftproorder".equals(bizentityobject)) {   //业务单据为生产订单
                mftProOrderIds.add(bizbillid);
                Set<Long> calBillIds = bizbill2CalBillIdsMap.computeIfAbsent(bizbillid, k -> new HashSet<>(4));
                calBillIds.add(id);
            } else if (!isfivoucher && "im_mdc_mftmanuinbill".equals(bizentityobject)) {   //业务单据为生产入库单
                mftInBillCRIds.add(id);
            }
        }

        // Every helper runs after the loop because each one reads entries from
        // bizbill2CalBillIdsMap that any row may have added.
        queryAPBillVoucher(purWFBizBillIds, bizbill2CalBillIdsMap);
        queryApBusBillVoucher(busBillSrcBizBillIds, bizbill2CalBillIdsMap);
        queryApChargeBusBillVoucher(busChargedBillBizBillIds, bizbill2CalBillIdsMap);
        //获取销售出库单应收凭证
        queryArBillVoucher(saloutBillIds, bizbill2CalBillIdsMap);
        queryMatAllocVoucher(mftProOrderIds, bizbill2CalBillIdsMap);
        queryFinCostTranVoucher(mftInBillCRIds, bizbill2CalBillIdsMap);

        return getDataSetCacheId();
    }

    /**
     * Finds finish cost transfer bills in the current org whose sourcebill is one of the given
     * cost record ids, and maps each transfer id to those cost record ids; the business bill map
     * is not read here.
     */
    private void queryFinCostTranVoucher(Set<Long> mftInBillCRIds, Map<Long, Set<Long>> bizbill2CalBillIdsMap) {
        if (mftInBillCRIds.isEmpty()) {
            return;
        }

        QFilter orgFilter = new QFilter("org", "=", orgId);
        List<Input> inputs = new ArrayList<>(4);
        // Ids are split into chunks of split_size, one OrmInput per chunk, and Algo unions all
        // inputs into one DataSet; with a chunk size of 1000, 2500 ids give inputs of 1000, 1000
        // and 500.
        Lists.partition(Arrays.asList(mftInBillCRIds.toArray(new Long[0])), split_size)
                .forEach(list -> {
                    QFilter filter = new QFilter("sourcebill", "in", list);
                    filter.and(orgFilter);

                    Input input = new OrmInput(this.getClass().getName(), "aca_finishcosttranfer", "id,sourcebill",
                            filter.toArray());
                    inputs.add(input);
                });

        DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));

        // key: 完工成本结转单id；value: 核算单id
        Map<Long, Set<Long>> finCostTran2calBillIdsMap = new HashMap<>(4);

        for (Row row : billDS) {
            Long calBillId = row.getLong("sourcebill");
            Long finCostTranId = row.getLong("id");
            // A transfer bill can list several source cost records, so its ids are merged into a
            // set rather than overwritten.
            Set<Long> curCalBillIds = finCostTran2calBillIdsMap.computeIfAbsent(finCostTranId, k -> new HashSet<>(4));
            curCalBillIds.add(calBillId);
        }

        queryOtherBillVoucher(Collections.singletonMap("aca_finishcosttranfer", finCostTran2calBillIdsMap.keySet()),
                finCostTran2calBillIdsMap);
    }

    /**
     * Two hops: production order → material use collection entries whose sourcebillid is the
     * order, then → material allocation rows whose matcollect holds one of those entry ids.
     */
    private void queryMatAllocVoucher(Set<Long> mftProOrderIds, Map<Long, Set<Long>> bizbill2CalBillIdsMap) {
        if (mftProOrderIds.isEmpty()) {
            return;
        }

        QFilter orgFilter = new QFilter("org", "=", orgId);
        List<Input> inputs = new ArrayList<>(4);
        Lists.partition(Arrays.asList(mftProOrderIds.toArray(new Long[0])), split_size)
                .forEach(list -> {
                    QFilter filter = new QFilter("sourcebillid", "in", list);
                    filter.and(orgFilter);

                    Input input = new OrmInput(this.getClass().getName(), "sca_matusecollect", "id,sourcebillid,entryentity.id",
                            filter.toArray());
                    inputs.add(input);
                });

        DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));

        // key: sca_matusecollect 分录id；value: 核算单id
        Map<Long, Set<Long>> matUseCollect2calBillIdsMap = new HashMap<>(4);

        // Each row is one collection entry, keyed by entry id rather than header id. Order 100 →
        // {11, 12} with entries 501 and 502 gives 501 → {11, 12} and 502 → {11, 12}.
        for (Row row : billDS) {
            Long bizbill = row.getLong("sourcebillid");
            Long matUseCollectEntryId = row.getLong("entryentity.id");
            Set<Long> calBillIds = bizbill2CalBillIdsMap.get(bizbill);
            Set<Long> curCalBillIds = matUseCollect2calBillIdsMap.computeIfAbsent(matUseCollectEntryId, k -> new HashSet<>(4));
            curCalBillIds.addAll(calBillIds);
        }

        // With no collection entries found there is nothing to match allocations against, so the
        // second query is skipped.
        if (matUseCollect2calBillIdsMap.isEmpty()) {
            return;
        }

        List<Input> inputs2 = new ArrayList<>(4);
        Lists.partition(Arrays.asList(matUseCollect2calBillIdsMap.keySet().toArray(new Long[0])), split_size)
                .forEach(list -> {
                    QFilter filter = new QFilter("matcollect", "in", list);
                    filter.and(orgFilter);

                    Input input = new OrmInput(this.getClass().getName(), "sca_matalloc", "id,matcollect",
                            filter.toArray());
                    inputs2.add(input);
                });

        DataSet matAllocDS = Algo.create(this.getClass().getName()).createDataSet(inputs2.toArray(new OrmInput[0]));

        // key: sca_matalloc id；value: 核算单id
        Map<Long, Set<Long>> matAlloc2calBillIdsMap = new HashMap<>(4);

        // An allocation inherits the cost record ids of the collection entry named in its
        // matcollect field.
        for (Row row : matAllocDS) {
            Long matUseCollectEntryId = row.getLong("matcollect");
            Long matAllocId = row.getLong("id");
            Set<Long> calBillIds = matUseCollect2calBillIdsMap.get(matUseCollectEntryId);
            Set<Long> curCalBillIds = matAlloc2calBillIdsMap.computeIfAbsent(matAllocId, k -> new HashSet<>(4));
            curCalBillIds.addAll(calBillIds);
        }

        // The same allocation ids and map are passed twice, once under sca_matalloc and once under
        // aca_matalloc.
        queryOtherBillVoucher(Collections.singletonMap("sca_matalloc", matAlloc2calBillIdsMap.keySet()),
                matAlloc2calBillIdsMap);

        queryOtherBillVoucher(Collections.singletonMap("aca_matalloc", matAlloc2calBillIdsMap.keySet()),
                matAlloc2calBillIdsMap);
    }

    /**
     * Sales outbound ids → AR verification records → revenue confirmation bills, whose ids and
     * cost record sets are handed on only when at least one is found.
     */
    private void queryArBillVoucher(Set<Long> saloutBillIds, Map<Long, Set<Long>> bizbill2CalBillIdsMap) {
        if (saloutBillIds.isEmpty()) {
            return;
        }

        // Passing ar_verifyrecord makes the shared helper filter on arsalout/arsalreturn relations
        // and follow written-off bills into ar_revcfmbill.
        Map<Long, Set<Long>> revcfmBill2calBillIdsMap =
                queryApArBill2CalBillidsMap(saloutBillIds, bizbill2CalBillIdsMap, "ar_verifyrecord");

        if (revcfmBill2calBillIdsMap.isEmpty()) {
            return;
        }

        queryOtherBillVoucher(Collections.singletonMap("ar_revcfmbill", revcfmBill2calBillIdsMap.keySet()),
                revcfmBill2calBillIdsMap);
    }

    /**
     * Business bill ids → AP verification records → AP bill ids, then queryApChareBusBill turns
     * that map into one whose keys are passed as ap_busbill ids.
     */
    private void queryApChargeBusBillVoucher(Set<Long> busChargedBillBizBillIds, Map<Long, Set<Long>> bizbill2CalBillIdsMap) {

        if (busChargedBillBizBillIds.isEmpty()) {
            return;
        }

        Map<Long, Set<Long>> apBill2calBillIdsMap =
                queryApArBill2CalBillidsMap(busChargedBillBizBillIds, bizbill2CalBillIdsMap, "ap_verifyrecord");

        if (apBill2calBillIdsMap.isEmpty()) {
            return;
        }

        Map<Long, Set<Long>> apBusBill2calBillIdsMap = queryApChareBusBill(apBill2calBillIdsMap);

        queryOtherBillVoucher(Collections.singletonMap("ap_busbill", apBusBill2calBillIdsMap.keySet()),
                apBusBill2calBillIdsMap);
    }

    /**
     * Looks up payable business bills raised directly from the business bills, in the current org,
     * leaving out adjustment and revaluation bills.
     */
    private void queryApBusBillVoucher(Set<Long> busBillSrcBizBillIds, Map<Long, Set<Long>> bizbill2CalBillIdsMap) {

        if (busBillSrcBizBillIds.isEmpty()) {
            return;
        }

        // orgFilter is built once and and-ed into every chunk's filter, so each chunk keeps the
        // org and both exclusions.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        orgFilter.and("isadjust", "=", false); // 排除调差单
        orgFilter.and("isrevaluation", "=", false); // 排除重估单

        List<Input> inputs = new ArrayList<>(4);
        Lists.partition(Arrays.asList(busBillSrcBizBillIds.toArray(new Long[0])), split_size)
                .forEach(list -> {
                    // sourcebillid on ap_busbill is matched as text, so each chunk's ids are
                    // converted to strings here and parsed back with Long.valueOf when rows are
                    // read.
                    Set<String> sourceBillIdStrs = new HashSet<>(4);
                    for (Long aLong : list) {
                        sourceBillIdStrs.add(aLong.toString());
                    }
                    QFilter filter = new QFilter("sourcebillid", "in", sourceBillIdStrs);
                    filter.and(orgFilter);

                    Input input = new OrmInput(this.getClass().getName(), "ap_busbill", "id,sourcebillid",
                            filter.toArray());
                    inputs.add(input);
                });

        DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));

        // key: 应付业务单id；value: 核算单id
        Map<Long, Set<Long>> apBill2calBillIdsMap = new HashMap<>(4);

        // Each payable business bill takes over the cost record ids of the business bill it was
        // created from.
        for (Row row : billDS) {
            Long bizbill = Long.valueOf(row.getString("sourcebillid"));
            Long apBillId = row.getLong("id");
            Set<Long> calBillIds = bizbill2CalBillIdsMap.get(bizbill);
            Set<Long> curCalBillIds = apBill2calBillIdsMap.computeIfAbsent(apBillId, k -> new HashSet<>(4));
            curCalBillIds.addAll(calBillIds);
        }

        queryOtherBillVoucher(Collections.singletonMap("ap_busbill", apBill2calBillIdsMap.keySet()),
                apBill2calBillIdsMap);
    }

    /**
     * Business bill ids → AP verification records → AP bills, whose ids are passed under
     * ap_finapbill.
     */
    private void queryAPBillVoucher(Set<Long> purWFBizBillIds, Map<Long, Set<Long>> bizbill2CalBillIdsMap) {
        if (purWFBizBillIds.isEmpty()) {
            return;
        }

        Map<Long, Set<Long>> apBill2calBillIdsMap =
                queryApArBill2CalBillidsMap(purWFBizBillIds, bizbill2CalBillIdsMap, "ap_verifyrecord");

        queryOtherBillVoucher(Collections.singletonMap("ap_finapbill", apBill2calBillIdsMap.keySet()),
                apBill2calBillIdsMap);
    }

    /**
     * @param bizBillIds            业务单据id
     * @param bizbill2CalBillIdsMap 业务单据id与核算单id的映射关系
     * @param veryEntity            核销记录实体
     * @return 应收应付单与核算单的映射关系
     */
    private Map<Long, Set<Long>> queryApArBill2CalBillidsMap(Set<Long> bizBillIds,
                                                            Map<Long, Set<Long>> bizbill2CalBillIdsMap, String veryEntity) {

        // All verification records are limited to the current org; the later source-bill query has
        // no org filter.
        QFilter orgFilter = new QFilter("org", "=", orgId);

        // Any entity other than ap_verifyrecord selects the AR side: ar_revcfmbill plus the
        // arsalout/arsalreturn relations.
        String billentity = "ap_verifyrecord".equals(veryEntity) ? "ap_finapbill" : "ar_revcfmbill";

        if ("ap_verifyrecord".equals(veryEntity)){
            orgFilter.and("verifyrelation", "in", new String[]{"appurin", "appurreturn"});
        } else{
            orgFilter.and("verifyrelation", "in", new String[]{"arsalout", "arsalreturn"});
        }

        List<Input> inputs = new ArrayList<>(4);
        Lists.partition(Arrays.asList(bizBillIds.toArray(new Long[0])), split_size)
                .forEach(list -> {
                    QFilter filter1 = new QFilter("billid", "in", list);
                    filter1.and(orgFilter);

                    // billid is the business bill, entry.e_billid the AP/AR bill it was verified
                    // against, and entry.e_hadwrittenoff marks that entry as written off.
                    Input input1 = new OrmInput(this.getClass().getName(), veryEntity, "billid,entry.e_billid,entry.e_hadwrittenoff",
                            filter1.toArray());
                    inputs.add(input1);
                });

        DataSet billDS = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new OrmInput[0]));

        // 核销记录中已核销标记的应付单/应收单id
        Set<Long> hadwriteoffBillIds = new HashSet<>(4);

        // key:应付单/应收单id；value: 核算单id
        Map<Long, Set<Long>> arapBill2calBillIdsMap = new HashMap<>(4);

        // Each verification entry is one row, so an AP/AR bill reached through several business
        // bills collects the cost record ids of all of them.
        for (Row row : billDS) {
            Long bizbill = row.getLong("billid");
            Long apBillId = row.getLong("entry.e_billid");
            boolean hadwrittenoff = row.getBoolean("entry.e_hadwrittenoff");
            Set<Long> calBillIds = bizbill2CalBillIdsMap.get(bizbill);
            Set<Long> curCalBillIds = arapBill2calBillIdsMap.computeIfAbsent(apBillId, k -> new HashSet<>(4));
            curCalBillIds.addAll(calBillIds);

            if (hadwrittenoff) {
                hadwriteoffBillIds.add(row.getLong("entry.e_billid"));
            }
        }

        // 以这些单据为来源的应付单/应收单也映射到相同的核算单
        if (!hadwriteoffBillIds.isEmpty()) {
            // Bills whose sourcebillid is a written-off bill get the cost record ids of that
            // source. AP bill 700 → {11}, written off, and bill 800 sourced from 700 gives 800 →
            // {11}.
            List<Input> arapInputs = new ArrayList<>(4);
            Lists.partition(Arrays.asList(hadwriteoffBillIds.toArray(new Long[0])), split_size)
                    .forEach(list -> {
                        QFilter filter1 = new QFilter("sourcebillid", "in", list);

                        Input input1 = new OrmInput(this.getClass().getName(), billentity, "id,sourcebillid",
                                filter1.toArray());
                        arapInputs.add(input1);
                    });
            DataSet apbillDS = Algo.create(this.getClass().getName()).createDataSet(arapInputs.toArray(new OrmInput[0]));

            for (Row row : apbillDS) {
                Long id = row.getLong("id");
                Long sourcebillid = row.getLong("sourcebillid");
                Set<Long> calBillIds = arapBill2calBillIdsMap.get(sourcebillid);
                // put stores the very set object of the source bill, so 800 and 700 share one set,
                // and any set already held for id is replaced.
                arapBill2calBillIdsMap.put(id, calBillIds);
            }
        }

        // The returned map holds both the verified bills and the bills sourced from written-off
        // ones.
        return arapBill2calBillIdsMap;
    }

}
