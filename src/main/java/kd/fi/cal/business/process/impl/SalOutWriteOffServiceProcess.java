/*
 * Splits the cost records of sales outbound bills according to receivable verification records
 * loaded from ar_verifyrecord. doProcessor rejects records listed in the shared cache or already
 * split, then, in a new transaction with a sharding hint on business bill ids, splits each cost
 * record into an A record carrying the verified quantity and a B record keeping the rest.
 * Relations in the self-verification or written-off group get a second pass driven by the
 * verification entry rows instead of the headers. The cost-element details follow the same split:
 * parent details are keyed by "ancestorEntryId_costSubElementId", A details are rebuilt from them,
 * and B details take parent minus A. Any failure rolls the transaction back and attaches an error
 * message to every reloaded record rather than rethrowing.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.process.inner.CostRecordAuditInvoker;
import kd.fi.cal.business.process.inner.OverWfAutoUnWfHelper;
import kd.fi.cal.chargeoff.CalChargeOffHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;

/**
 * 销售出库拆单
 */
public class SalOutWriteOffServiceProcess extends AbstractWriteOffServiceProcess {

    private static final Log logger = LogFactory.getLog(SalOutWriteOffServiceProcess.class);

    /**
     * Sets the inherited calBillType to "OUT" for every instance.
     */
    public SalOutWriteOffServiceProcess() {
        calBillType = "OUT";
    }

    @Override
    public void doProcessor(Map params, DynamicObject[] writeOffInfos) {
        // An empty or null batch only logs and returns: no transaction is opened and nothing is
        // marked as failed.
        if (writeOffInfos == null || writeOffInfos.length < 1) {
            logger.info("销售出库核销拆单失败：传递参数为空");
            return;
        }

        this.writeOffInfos = writeOffInfos;
        actionName = ActionEnum.SALE_WRITEOFF.getValue();
        IAppCache cache = AppCache.get("cal");
        // The "cal" app cache holds, under the inherited lock_key, a single string of record ids.
        // Each incoming id is checked with a plain substring test on that string, and one hit
        // aborts the whole batch.
        String unwriteoff_ids = cache.get(lock_key, String.class);
        if (unwriteoff_ids != null) {
            for (DynamicObject info : writeOffInfos) {
                boolean isUnWriteOff = unwriteoff_ids.contains(String.valueOf(info.getLong("id")));
                if (isUnWriteOff) {
                    throw new KDBizException(new ErrorCode("5", ResManager.loadKDString(
                        "该核销记录正在反核销或者已经反核销结束。", "PurWriteOffServiceProcess_5", "fi-cal-business",
                        new Object[0])));
                }
            }
        }
        // The audit check and the reload run before the transaction and the try block. An
        // exception from either leaves doProcessor directly, without adding error messages to the
        // records.
        checkBillAudit();
        DynamicObject[] reLoadInfos = this.reLoadWriteRecord(writeOffInfos);
        // These business bill ids feed the sharding hint below, so cost-record queries in the try
        // block are routed only to the shards holding these bills.
        Set<Long> allBizBillIds = this.getAllBizBillIds(writeOffInfos);

        // The requires-new transaction is committed or rolled back when it is closed in the outer
        // finally. Only the two catch blocks mark it for rollback, so an early return inside the
        // try still closes it normally.
        TXHandle h = TX.requiresNew();
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
            new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, allBizBillIds)})) {
            ctx.set();
            try {
                Set<Long> salOutIds = new HashSet(128);
                // Fills salOutIds with the outbound bill ids and returns the verification headers
                // keyed by outbound entry id. Only headers whose billtype is im_saloutbill
                // contribute.
                Map<Long, DynamicObject> groupMap = this.buildGroupRecord(reLoadInfos, salOutIds);

                // When no header points at a sales outbound bill, the method returns with nothing
                // split.
                if (salOutIds.isEmpty() || reLoadInfos == null || groupMap == null) {
                    return;
                }
                Map<String, Date> dateMap = new HashMap(16);
                Map<Long, Long> billIdMap = new HashMap(16);
                // The first reloaded record decides verifytype and verifyrelation for the whole
                // batch; the other records' values are not read here.
                DynamicObject wrireOff = reLoadInfos[0];
                verifytype = wrireOff.getString("verifytype");
                // 核销发起系统为外部系统时，先处理核销记录id的变更
                if ("extsys".equals(verifytype)) {
                    this.queryCalWriteoffRecordIdChange(reLoadInfos);
                }

                String verifyrelation = wrireOff.getString("verifyrelation");
                // The normal pass goes once per outbound bill. dateMap collects each split
                // record's writeoffdate under "billId_costAccountId" (for example "5001_77"), and
                // the red pass below reads it.
                for (Long salOutId : salOutIds) {
                    salWriteOff(salOutId, groupMap, verifyrelation, dateMap);
                }
                // For self verification, written-off verification and the listed numeric relation
                // id, the headers' entry rows are split again as red bills. groupMap and salOutIds
                // are rebuilt from the entries, and billIdMap links each entry's bill id to its
                // header's bill id.
                if ("salself".equals(verifyrelation)
                    || "arfinself".equals(verifyrelation)
                    || "saloutwrittenoff".equals(verifyrelation)
                    || "salreturnwrittenoff".equals(verifyrelation)
                    || "1363799584391826432".equals(verifyrelation)) {
                    salOutIds.clear();
                    groupMap.clear();
                    groupMap = this.buildRedGroupRecord(reLoadInfos, salOutIds, billIdMap);
                    for (Long salOutId : salOutIds) {
                        salRedWriteOff(salOutId, groupMap, dateMap, billIdMap);
                    }
                }
                // These steps run only after both passes have succeeded. auditVoucherCostRecordIds
                // is passed to the audit invoker and then to the split plugin event.
                this.setWriteOffEndPeriod();
                new CostRecordAuditInvoker().invoke(auditVoucherCostRecordIds);
                // 调用核算拆单的插件
                CalCustomEventCallHelper.calSalesSplitOrderEventCall(auditVoucherCostRecordIds);
                // After a red pass groupMap holds verification entry rows rather than headers, so
                // the charge-off helper receives whichever set the last pass built.
                Collection<DynamicObject> wfRecordDycs = groupMap.values();
                new CalChargeOffHelper().autoInvokeCharge(wfRecordDycs, "ar_verifyrecord");
            } catch (KDBizException bizEx) {
                h.markRollback();
                for (DynamicObject info : reLoadInfos) {
                    this.addErrorMsg(info, "3", this.getErrorMsg(bizEx));
                }
            } catch (Exception ex) {
                h.markRollback();
                for (DynamicObject info : reLoadInfos) {
                    this.addErrorMsg(info, "4", this.getErrorMsg(ex));
                }
            }
        } finally {
            h.close();
        }
    }

    // 重取核销记录
	private DynamicObject[] reLoadWriteRecord(DynamicObject[] writeOffInfos) {
		// Reloads the records by primary key with the fields from getWriteOffFields. It retries
		// when nothing is found, rejects records that already have split cost records, and queues
		// the batch for later when the records still cannot be found.
		int cSize = writeOffInfos.length;
		List<Long> ids = new ArrayList(cSize);
		for (DynamicObject writeOffInfo : writeOffInfos) {
			ids.add((Long) writeOffInfo.getPkValue());
		}
		QFilter filter = new QFilter("id", "in", ids);
		String fields = getWriteOffFields();
		DynamicObject[] infos = BusinessDataServiceHelper.load("ar_verifyrecord", fields,
				new QFilter[] { filter });
		// Up to three extra loads at 100 ms intervals, about 300 ms in all, are made while the
		// result is empty. The loop breaks at the first non-empty result.
		for (int i = 0; i < 3; i++) {
			if ((infos == null || infos.length == 0)) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException interrupted) {
					// An interrupted sleep is only logged; the retry loop goes on.
					logger.info("SalOutWriteOffServiceProcess reLoadWriteRecord : ",interrupted);
				}
				infos = BusinessDataServiceHelper.load("ar_verifyrecord", fields, new QFilter[] { filter });
				continue;
			}
			break;

		}

		logger.info(writeOffInfos[0].getString("billno") + "重取核销记录结果："
				+ ((infos == null || infos.length == 0)
						? ResManager.loadKDString("核销记录不存在。", "SalOutWriteOffServiceProcess_0", "fi-cal-business",
								new Object[0])
						: infos[0].get("billno") + "," + infos[0].get("id")));

		if (infos != null && infos.length != 0) {
            if (infos[0].getString("billno").startsWith("test_delay")) {
                logger.info("核销测试,三分钟延时中");
                try {
                    Thread.sleep(1000 * 60 * 3);
                } catch (InterruptedException interrupted) {
                	logger.info("SalOutWriteOffServiceProcess reLoadWriteRecord : ",interrupted);
                }
            }

			// A batch counts as already split when any cal_costrecord has an entry whose
			// writeoffid is one of these record ids and a bizbillid among the records' business
			// bills. Both filters are combined with and.
			Set<Long> bizBillIds = this.getBizBillIdByWfRecord(infos);
			QFilter q = new QFilter("entry.writeoffid", "in", ids);
			QFilter bizBillIdFilter = new QFilter("bizbillid", "in", bizBillIds);
			q.and(bizBillIdFilter);
			if (QueryServiceHelper.exists("cal_costrecord", q.toArray())) {
				throw new KDBizException(
						new ErrorCode("5", ResManager.loadKDString("核销记录已拆单。", "PurWriteOffServiceProcess_4",
								"fi-cal-business", new Object[0])));
			}
			return infos;
		} else {
			// 查出到的核销记录为空时,放到延迟队列中
			this.addQueue();
			throw new KDBizException(new ErrorCode("5",
					ResManager.loadKDString("核销记录不存在。", "SalOutWriteOffServiceProcess_0", "fi-cal-business", new Object[0])));
		}
    }

    /**
     * Builds the comma-separated field selector for loading ar_verifyrecord. It holds header
     * fields (used by the normal pass and the checks) and entry.* fields (used by the red pass),
     * including e_verifybaseqty, e_billid and e_billentryid.
     */
    private String getWriteOffFields() {
        StringBuilder selector = new StringBuilder();
        selector.append("id");
        selector.append(",");
        selector.append("verifyseq");
        selector.append(",");
        selector.append("verifytype");
        selector.append(",");
        selector.append("billtype");
        selector.append(",");
        selector.append("billid");
        selector.append(",");
        selector.append("billno");
        selector.append(",");
        selector.append("billentryid");
        selector.append(",");
        selector.append("verifybaseqty");
        selector.append(",");
        selector.append("billdate");
        selector.append(",");
        selector.append("verifyrelation");
        selector.append(",");
        selector.append("asstacttype");
        selector.append(",");
        selector.append("asstact");
        selector.append(",");
        selector.append("currency");
        selector.append(",");
        selector.append("entry");
        selector.append(",");
        selector.append("entry");
        selector.append(".");
        selector.append("id");
        selector.append(",");
        selector.append("entry.e_billtype");
        selector.append(",");
        selector.append("entry.e_verifyamount");
        selector.append(",");
        selector.append("entry.e_verifybaseqty");
        selector.append(",");
        selector.append("entry.e_asstacttype");
        selector.append(",");
        selector.append("entry.e_asstact");
        selector.append(",");
        selector.append("entry.e_currency");
        selector.append(",");
        selector.append("entry.e_billdate");
        selector.append(",");
        selector.append("entry.e_billno");
        selector.append(",");
        selector.append("entry.e_billid");
        selector.append(",");
        selector.append("entry.e_billentryid");
        selector.append(",");
        selector.append("entry.e_hadwrittenoff");
        selector.append(",");
        selector.append("entry.e_iswrittenoff");
        selector.append(",");
        selector.append("entry.e_writtenoffremark");

        return selector.toString();
    }

    /**
     * Returns null for null input, which makes doProcessor stop. The map is keyed by billentryid,
     * so two headers on the same outbound entry keep only the later one.
     */
    private Map<Long, DynamicObject> buildGroupRecord(DynamicObject[] writeOffInfos, Set<Long> salOutIds) {
        if (writeOffInfos == null) {
            return null;
        }
        int cSize = writeOffInfos.length;

        Map<Long, DynamicObject> groupMap = new HashMap<>(cSize);

        Long salOutID;
        Long salOutEntryID;

        for (DynamicObject writeOffInfo : writeOffInfos) {
            String billTypeName = writeOffInfo.getString("billtype");
            // Headers pointing at other bill types are ignored here and take part only in the red
            // pass.
            if ("im_saloutbill".equals(billTypeName)) {
                salOutID = writeOffInfo.getLong("billid");
                salOutEntryID = writeOffInfo.getLong("billentryid");
                groupMap.put(salOutEntryID, writeOffInfo);
                salOutIds.add(salOutID);
            }
        }
        return groupMap;
    }

    /**
     * Unlike buildGroupRecord, this reads every entry row of every header whatever the header's
     * bill type. It keys rows by e_billentryid, and a later row on the same entry replaces the
     * earlier one.
     */
    private Map<Long, DynamicObject> buildRedGroupRecord(DynamicObject[] writeOffInfos,
                                                         Set<Long> purIds,
                                                         Map<Long, Long> billIdMap) {
        if (writeOffInfos == null) {
            return null;
        }
        int cSize = writeOffInfos.length;

        Map<Long, DynamicObject> groupMap = new HashMap<>(cSize);

        Long purID;
        Long purEntryID;
        for (DynamicObject writeOffInfo : writeOffInfos) {
            DynamicObjectCollection writeEntryColl = writeOffInfo.getDynamicObjectCollection("entry");
            if (writeEntryColl != null && !writeEntryColl.isEmpty()) {
                for (DynamicObject writeOffEntry : writeEntryColl) {
                    purID = writeOffEntry.getLong("e_billid");
                    purEntryID = writeOffEntry.getLong("e_billentryid");
                    groupMap.put(purEntryID, writeOffEntry);
                    // Maps the entry's own bill id to the bill id on its header; salRedWriteOff
                    // forwards this map into splitCostRecord.
                    billIdMap.put(purID, writeOffInfo.getLong("billid"));
                    purIds.add(purID);
                }
            }
        }
        return groupMap;
    }

    /**
     * 销售核销拆单（核销逻辑）
     */
    private void salWriteOff(Long salOutId, Map<Long, DynamicObject> groupMap,
                              String verifyRelation,
                              Map<String, Date> dateMap) {
        // Loads the outbound bill's cost records, narrowed to the entry ids in groupMap. Each one
        // is split in normal (non-red) mode, and the original record is then saved with whatever
        // the split left on it.
        DynamicObject[] costRecords = this.getAllCostRecordByBizBillID(salOutId, groupMap.keySet());

        int size = costRecords.length;
        Set<Long> ancestorIds = new HashSet(size);

        for (int i = 0; i < size; i++) {
            DynamicObject costRecordInfo = costRecords[i];
            DynamicObject subCostRecordInfo = this.splitCostRecord(costRecordInfo, groupMap, false, false, null, null);

            // The key combines the outbound bill id with the split record's cost account id; a
            // second record with the same account overwrites the date.
            dateMap.put(salOutId + "_" + subCostRecordInfo.getDynamicObject("costaccount").getLong("id"),
                subCostRecordInfo.getDate("writeoffdate"));
            this.saveCostRecordInfo(costRecordInfo);

            // For the AR outbound/return relations, the AP purchase relations and the listed
            // numeric relation id, the ancestor bill of the split record's first entry is
            // collected. The other relations skip the flag update.
            if ("arsalout".equals(verifyRelation) || "arsalreturn".equals(verifyRelation)
                || "appurin".equals(verifyRelation) || "appurreturn".equals(verifyRelation)
                || "1363792412954068992".equals(verifyRelation)) {
                DynamicObjectCollection recordInfoEntrys = subCostRecordInfo.getDynamicObjectCollection("entry");
                if (recordInfoEntrys != null && recordInfoEntrys.size() > 0) {
                    ancestorIds.add(recordInfoEntrys.get(0).getLong("ancestorbillid"));
                }
            }
        }

        if (ancestorIds.size() > 0) {
            // Sets fissubbillinvoiceverify from '0' to '1' on all collected ancestor records in
            // one statement. With ids {101, 102} the condition reads "fid in (101,102)", and rows
            // already at '1' are left alone.
            DB.execute(
                DBRoute.of("cal"),
                "update t_cal_calcostrecord set fissubbillinvoiceverify = '1' where fid in ("
                    + StringUtils.join(ancestorIds.toArray(), ',')
                    + ") and fissubbillinvoiceverify = '0'");
        }
    }

    /**
     * 红字核销拆单
     */
    private void salRedWriteOff(Long purID, Map<Long, DynamicObject> groupMap,
            Map<String, Date> dateMap,
            Map<Long, Long> billIdMap) {
        // Red pass for one bill: its cost records are split with isRedBill true, so dealRecordA
        // and dealRecordB read e_verifybaseqty from entry rows. The original record is saved after
        // each split.
        DynamicObject[] costRecords = this.getAllCostRecordByBizBillID(purID, groupMap.keySet());
        int size = costRecords.length;

        for (int i = 0; i < size; i++) {
          DynamicObject costRecordInfo = costRecords[i];
          this.splitCostRecord(costRecordInfo, groupMap, false, true, dateMap, billIdMap);
          this.saveCostRecordInfo(costRecordInfo);
        }
    }

    @Override
    protected void setABillVoucherFlag(DynamicObject newCostRecordA) {

        // Clears voucher numbers and ids on the split A record so that it carries none of the
        // source record's voucher links. A null record is ignored.
        if (newCostRecordA == null) {
            return;
        }

        newCostRecordA.set("carryovervouchernum", null);
        newCostRecordA.set("fivouchernum", null);
        newCostRecordA.set("fivoucherid", null);
    }

    @Override
    protected void setBBillVoucherFlag(DynamicObject newCostRecordB, boolean istempVoucher) {
        // Same clearing as for the A record; istempVoucher does not change what is cleared.
        if (newCostRecordB == null) {
            return;
        }

        newCostRecordB.set("carryovervouchernum", null);
        newCostRecordB.set("fivouchernum", null);
        newCostRecordB.set("fivoucherid", null);

    }

    @Override
    protected void dealRecordA(DynamicObject newRecordA, Map<Long, DynamicObject> groupMap, boolean writeBack, boolean isRedBill) {
        // Red splits are always type A. Otherwise the type comes from the verifyrelation of
        // whichever value the map iterator returns first, so groupMap must not be empty. AR
        // outbound/return relations give B, the self and written-off group gives A, and any other
        // relation keeps the default B.
        String writeofftype = "B";
        if (isRedBill) {
            writeofftype = "A";
        } else {
            Map.Entry<Long, DynamicObject> mapEntry = groupMap.entrySet().iterator().next();
            DynamicObject wrireOff = mapEntry.getValue();
            String verifyrelation = wrireOff.getString("verifyrelation");
            if ("arsalout".equals(verifyrelation)
                || "arsalreturn".equals(verifyrelation)) {
                writeofftype = "B";
            } else if ("salself".equals(verifyrelation)
                || "arfinself".equals(verifyrelation)
                || "saloutwrittenoff".equals(verifyrelation) //销售出库与销售出库核销
                || "salreturnwrittenoff".equals(verifyrelation) //销售退货与销售退货核销
                || "1363799584391826432".equals(verifyrelation)
            ) {
                writeofftype = "A";
            }
        }
        newRecordA.set("writeofftype", writeofftype);
        DynamicObjectCollection entrys = newRecordA
            .getDynamicObjectCollection("entry");
        IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecordentry",
            entrys.size());

        // Walks backwards so that removing an entry by index does not shift the entries still to
        // be visited. Entries whose business entry has no verification record are dropped from the
        // A record.
        for (int i = entrys.size() - 1; i >= 0; i--) {
            DynamicObject entry = entrys.get(i);
            Long purEntryID = entry.getLong("bizbillentryid");

            DynamicObject writeOffInfo = groupMap.get(purEntryID);
            if (writeOffInfo == null) {
                entrys.remove(i);
                continue;
            }
            // Each kept entry gets a fresh id from a generator sized to the entry count, so the A
            // record never reuses the source record's entry ids.
            entry.set("id", idGenerator.getId());
            String baseQtyField = "verifybaseqty";
            if (isRedBill) {
                // In the red pass the map values are entry rows, so the quantity is read from the
                // entry-level field.
                baseQtyField = "e_verifybaseqty";
            }
            BigDecimal writeOffqty = writeOffInfo.getBigDecimal(baseQtyField);
            BigDecimal baseqty = entry.getBigDecimal("baseqty");

            // When the verified quantity differs from the entry quantity, each amount is
            // recomputed as unit cost times verified quantity, rounded half-up to the local
            // currency's amount precision. For example, baseqty 10, verified 4 and unitactualcost
            // 2.345 at precision 2 give actualcost 9.38. When the quantities are equal the amounts
            // are kept unchanged.
            if (writeOffqty.compareTo(baseqty) != 0) {
                DynamicObject localcurrency = newRecordA
                    .getDynamicObject("localcurrency");
                int amtPrecision = localcurrency.getInt("amtprecision");
                BigDecimal unitActualCost = entry
                    .getBigDecimal("unitactualcost");
                BigDecimal actualCost = writeOffqty
                    .multiply(unitActualCost)
                    .setScale(amtPrecision,
                        BigDecimal.ROUND_HALF_UP);
                entry.set("actualcost", actualCost);

                BigDecimal oldUnitMaterialCost = entry
                    .getBigDecimal("unitmaterialcost");
                BigDecimal oldUnitFee = entry.getBigDecimal("unitfee");
                BigDecimal oldUnitProcessCost = entry.getBigDecimal("unitprocesscost");
                BigDecimal oldUnitManufactureCost = entry.getBigDecimal("unitmanufacturecost");
                BigDecimal oldUnitResource = entry.getBigDecimal("unitresource");
                BigDecimal oldUnitStandardCost = entry.getBigDecimal("unitstandardcost");

                entry.set("materialcost", oldUnitMaterialCost
                    .multiply(writeOffqty).setScale(
                        amtPrecision, BigDecimal.ROUND_HALF_UP));
                entry.set("fee", oldUnitFee.multiply(writeOffqty)
                    .setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
                entry.set("processcost", oldUnitProcessCost.multiply(writeOffqty)
                    .setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
                entry.set("manufacturecost", oldUnitManufactureCost.multiply(writeOffqty)
                    .setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
                entry.set("resource", oldUnitResource.multiply(writeOffqty)
                    .setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
                entry.set("standardcost", oldUnitStandardCost.multiply(writeOffqty)
                    .setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));

                // There is no unit tax, so tax is prorated by the quantity ratio taken to 10
                // decimals. With the same numbers, localtax 12.34 becomes 0.4 × 12.34 = 4.936,
                // rounded to 4.94.
                BigDecimal localTax = entry.getBigDecimal("localtax");
                localTax = writeOffqty.divide(baseqty, 10,
                    BigDecimal.ROUND_HALF_UP).multiply(localTax)
                    .setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                entry.set("localtax", localTax);
            }
            entry.set("baseqty", writeOffqty);
            // In red mode the link points at the parent header of the verification entry row; in
            // normal mode it points at the header itself.
            if (isRedBill) {
                entry.set("writeoffid", ((DynamicObject) writeOffInfo.getParent()).getLong("id"));
            } else {
                entry.set("writeoffid", writeOffInfo.getLong("id"));
            }
        }
    }

    @Override
    protected void dealRecordB(DynamicObject newRecordA, DynamicObject newRecordB, Map<Long, DynamicObject> groupMap, boolean isRedBill) {
        // The B record keeps the unverified remainder: quantity minus the verified quantity, and
        // each amount minus the matching A entry's amount. A entries are matched by bizbillentryid
        // with a linear scan that takes the first hit.
        DynamicObjectCollection entrys = newRecordB.getDynamicObjectCollection("entry");
        DynamicObjectCollection entryAs = newRecordA.getDynamicObjectCollection("entry");
        IDGenerator idGenerator = new IDGenerator("t_cal_calcostrecordentry", entrys.size());
        Set<Long> allBPurEntryids = new HashSet(4);
        for (int i = entrys.size() - 1; i >= 0; i--) {
            DynamicObject entry = entrys.get(i);
            long purEntryID = entry.getLong("bizbillentryid");
            // Every B entry's business entry id is recorded before any skip or removal, so an
            // entry removed below for reaching zero still counts as covered in the final check.
            allBPurEntryids.add(purEntryID);
            DynamicObject entryA = null;
            for (DynamicObject entryInfo : entryAs) {
                long purEntryIDA = entryInfo.getLong("bizbillentryid");
                if (purEntryID == purEntryIDA) {
                    entryA = entryInfo;
                    break;
                }
            }

            DynamicObject writeOffInfo = groupMap.get(Long.valueOf(purEntryID));
            if (writeOffInfo == null) {
                // B entries with no verification record are left exactly as they are.
                continue;
            }

            String baseQtyField = "verifybaseqty";
            if (isRedBill) {
                baseQtyField = "e_verifybaseqty";
            }
            BigDecimal oldBaseQty = entry.getBigDecimal("baseqty");
            BigDecimal writeOqty = writeOffInfo.getBigDecimal(baseQtyField);
            BigDecimal newQty = oldBaseQty.subtract(writeOqty);

            // A remainder of exactly zero removes the B entry; for example, old quantity 4 with 4
            // verified leaves the whole line on the A record.
            if (BigDecimal.ZERO.compareTo(newQty) == 0) {
            	entrys.remove(i);
            } else {
                // 按绝对值比较，负数数量同样适用
                if ((oldBaseQty.abs().compareTo(writeOqty.abs()) < 0) ) {
                    // Verifying more than the entry holds, for example 3 on hand against 5
                    // verified, undoes the verification for the whole batch and aborts. The
                    // absolute-value test also covers negative return quantities.
                    new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
                    throw new KDBizException(new ErrorCode("5", ResManager.loadKDString("业务数据多核销，请检查核销记录。",
                        "AbstractWriteOffServiceProcess_2", "fi-cal-business", new Object[0])));
                }

                // Entries without an id get one from the generator; entries that already have an
                // id keep it.
                if (entry.getLong("id") == 0L) {
                    entry.set("id", idGenerator.getId());
                }

                // With a source actualcost of 23.45 and an A actualcost of 9.38, the B entry keeps
                // 14.07. Tax is split the same way, so A plus B always adds back up to the source
                // amounts.
                BigDecimal bActualcost = entry.getBigDecimal("actualcost")
                    .subtract(
                        entryA == null ? BigDecimal.ZERO
                            : entryA.getBigDecimal("actualcost"));
                entry.set("actualcost", bActualcost);
                BigDecimal localTaxB = entry.getBigDecimal("localtax")
                    .subtract(
                        entryA == null ? BigDecimal.ZERO
                            : entryA.getBigDecimal("localtax"));
                entry.set("localtax", localTaxB);
                entry.set("baseqty", newQty);

                BigDecimal oldMaterialCost = entry.getBigDecimal("materialcost");
                BigDecimal oldFee = entry.getBigDecimal("fee");
                BigDecimal oldProcessCost = entry.getBigDecimal("processcost");
                BigDecimal oldManufactureCost = entry.getBigDecimal("manufacturecost");
                BigDecimal oldResource = entry.getBigDecimal("resource");
                BigDecimal oldStandardCost = entry.getBigDecimal("standardcost");

                BigDecimal materialCost = (entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal(
                    "materialcost"));
                BigDecimal fee = entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal(
                    "fee");
                BigDecimal processCost = entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal(
                    "processcost");
                BigDecimal manufactureCost = entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal(
                    "manufacturecost");
                BigDecimal resource = entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal(
                    "resource");
                BigDecimal standardCost = entryA == null ? BigDecimal.ZERO : entryA.getBigDecimal(
                    "standardcost");

                entry.set("materialcost", oldMaterialCost.subtract(materialCost));
                entry.set("fee", oldFee.subtract(fee));
                entry.set("processcost", oldProcessCost.subtract(processCost));
                entry.set("manufacturecost", oldManufactureCost.subtract(manufactureCost));
                entry.set("resource", oldResource.subtract(resource));
                entry.set("standardcost", oldStandardCost.subtract(standardCost));
            }
        }
        // Every A entry must have a B entry for the same business entry. An A line without one
        // means more was verified than exists, so the batch's verification is undone and the split
        // aborted.
        for (DynamicObject entryInfo : entryAs) {
            long purEntryIDA = entryInfo.getLong("bizbillentryid");
            if (!allBPurEntryids.contains(purEntryIDA)) {
                new OverWfAutoUnWfHelper().autoUnWf(writeOffInfos);
                throw new KDBizException(
                    new ErrorCode("5", ResManager.loadKDString("业务数据多核销，请检查核销记录。",
                        "AbstractWriteOffServiceProcess_2", "fi-cal-business", new Object[0])));
            }
        }
    }

    /**
     * 处理成本记录单明细
     *
     * @param oldCostRecordInfo        父成本记录单
     * @param newRecordA               子成本记录单
     * @param oldCostRecordDetailMap   父成本记录单明细
     * @param costRecordADetailMap     子成本记录单明细
     */
    @Override
    protected void dealSalOutCostRecordDetal(DynamicObject oldCostRecordInfo,
                                             DynamicObject newRecordA, Map<String, DynamicObject> oldCostRecordDetailMap,
                                             Map<String, DynamicObject> costRecordADetailMap) {
        // Runs the inherited detail handling first. Then, under a sharding hint on the parent
        // record's id, it creates the A record's cost elements, gathers the parent details and
        // rebuilds the A details from them.
        super.dealSalOutCostRecordDetal(oldCostRecordInfo, newRecordA, oldCostRecordDetailMap,
            costRecordADetailMap);

        try (ShardingHintContext ctx = ShardingHintContext
            .create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{
                    new ShardingHintContext.ShardingHintCondition("fid", FilterType.eq, oldCostRecordInfo.getLong("id"))})) {
            ctx.set();
            DynamicObject[] costRecordDetailArry = new DynamicObject[]
                {
                    newRecordA};
            CostElementHelper.insertCostElements(costRecordDetailArry);
            // 收集父成本记录单的明细
            buildFatherDetails(oldCostRecordInfo, oldCostRecordDetailMap);
            // 处理子成本记录单A的明细
            buildCostRecordADetail(oldCostRecordDetailMap, costRecordADetailMap,
                newRecordA);
        }
    }

    /**
     * 处理核销B成本记录单的明细
     *
     * @param oldCostRecordDetailMap 父成本记录单的明细集合
     * @param costRecordADetailMap   子成本记录A单的明细集合
     * @param newRecordB             子成本记录B单
     * @param isNewB                 是否是新增的子成本记录B单
     */
    @Override
    protected void buildCostRecordBDetail(Map<String, DynamicObject> oldCostRecordDetailMap,
                                          Map<String, DynamicObject> costRecordADetailMap, DynamicObject newRecordB, boolean isNewB) {
        // A null B record or one with no entries has no details to adjust.
        if (newRecordB == null) {
            return;
        }

        DynamicObjectCollection costRecordEntry = newRecordB.getDynamicObjectCollection("entry");

        if (costRecordEntry == null || costRecordEntry.isEmpty()) {
            return;
        }

        // Cost elements are created only for a newly created B record; an existing B record keeps
        // its detail rows, which are adjusted below.
        if (isNewB) {
            DynamicObject[] costRecordDetailArry = new DynamicObject[]
                {
                    newRecordB};
            CostElementHelper.insertCostElements(costRecordDetailArry);
        }

        int cSize = costRecordEntry.size();

        Set<Long> entryIds = new HashSet(cSize);
        Map<Long, Long> relationIdMap = new HashMap(cSize);
        Map<Long, BigDecimal> qtyMap = new HashMap(cSize);
        // Each B entry id is mapped to its ancestor entry id, which builds the parent-detail key,
        // and to its current quantity, which is copied onto existing details.
        for (DynamicObject entry : costRecordEntry) {
            long entryId = entry.getLong("id");
            entryIds.add(entryId);
            relationIdMap.put(entryId, entry.getLong("ancestorentryid"));
            qtyMap.put(entryId, entry.getBigDecimal("baseqty"));
        }

        DynamicObject[] costRecordBDetailArray;
        Long bizBillId = newRecordB.getLong("bizbillid");
        try (ShardingHintContext ctx = ShardingHintContext
            .create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{
                    new ShardingHintContext.ShardingHintCondition("fbizbillid",
                        FilterType.eq, bizBillId)})) {
            ctx.set();
            // Loads the B details under a hint on the B record's business bill, by the ids of the
            // B entries.
            costRecordBDetailArray = BusinessDataServiceHelper.load(
                "cal_costrecord_detail",
                "id,entryid,costsubelement,actualcost,unitactualcost,costsubelement.id,baseqty,standardcost,unitstandardcost",
                new QFilter("entryid", "in", entryIds).toArray());
        }
        if (costRecordBDetailArray == null) {
            return;
        }

        for (DynamicObject dynamic : costRecordBDetailArray) {
            long entryId = dynamic.getLong("entryid");
            long ancestorEntryid = relationIdMap.get(entryId).longValue();
            long detailCostSubElemnetId = dynamic.getLong("costsubelement.id");

            // 根据父分录的ID查询父成本记录单明细
            DynamicObject oldCostRecordDetail = oldCostRecordDetailMap.get(ancestorEntryid + "_"
                + detailCostSubElemnetId);

            // Details whose ancestor entry and cost sub-element pair has no parent detail are
            // saved unchanged.
            if (oldCostRecordDetail != null) {

                BigDecimal oldUnitActualCost = oldCostRecordDetail
                    .getBigDecimal("unitactualcost");

                BigDecimal oldActualCost = oldCostRecordDetail.getBigDecimal("actualcost");

                BigDecimal oldUnitStandardCost = oldCostRecordDetail.getBigDecimal(
                    "unitstandardcost");
                BigDecimal oldStandardCost = oldCostRecordDetail.getBigDecimal("standardcost");

                // For an existing B record the starting amounts are the detail's own values rather
                // than the parent's, and its quantity is refreshed from the entry.
                if (!isNewB) {
                    // 获取当前明细的单个成本、金额
                    oldUnitActualCost = dynamic.getBigDecimal("unitactualcost");
                    oldActualCost = dynamic.getBigDecimal("actualcost");

                    oldUnitStandardCost = dynamic.getBigDecimal("unitstandardcost");
                    oldStandardCost = dynamic.getBigDecimal("standardcost");

                    dynamic.set("baseqty", qtyMap.get(entryId));
                }

                DynamicObject costRecordADetail = costRecordADetailMap.get(
                    ancestorEntryid + "_" + detailCostSubElemnetId);
                // Without an A detail for the same key, B takes the starting amounts whole.
                // Otherwise B takes starting minus A: a parent actualcost of 23.45 with an A
                // detail of 9.38 leaves 14.07, and the unit costs are kept.
                if (costRecordADetail == null) {
                    // 直接用父成本记录单的明细成本/金额
                    dynamic.set("actualcost", oldActualCost);
                    dynamic.set("unitactualcost", oldUnitActualCost);

                    dynamic.set("standardcost", oldStandardCost);
                    dynamic.set("unitstandardcost", oldUnitStandardCost);
                } else {
                    BigDecimal aActualCost = costRecordADetail.getBigDecimal("actualcost");
                    BigDecimal aStandardCost = costRecordADetail.getBigDecimal("standardcost");
                    dynamic.set("actualcost", oldActualCost.subtract(aActualCost));
                    dynamic.set("unitactualcost", oldUnitActualCost);

                    dynamic.set("standardcost", oldStandardCost.subtract(aStandardCost));
                    dynamic.set("unitstandardcost", oldUnitStandardCost);
                }
            }
        }

        try (ShardingHintContext ctx = ShardingHintContext
            .create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{
                    new ShardingHintContext.ShardingHintCondition("fbizbillid",
                        FilterType.eq, bizBillId)})) {
            ctx.set();
            // Saves all loaded B details, changed or not, under the same business-bill hint.
            SaveServiceHelper.save(costRecordBDetailArray);
        }

    }

    /**
     * 处理单据父子关联的子成本记录单A的明细
     *
     * @param oldCostRecordDetailMap 父成本记录单的明细集合
     * @param costRecordADetailMap   子成本记录A单的明细集合
     * @param newRecordA             子成本记录A单
     * @return Map<String, DynamicObject>
     */
    private Map<String, DynamicObject> buildCostRecordADetail(
        Map<String, DynamicObject> oldCostRecordDetailMap,
        Map<String, DynamicObject> costRecordADetailMap, DynamicObject newRecordA) {
        // The local currency's amount precision sets the rounding of the recomputed A amounts.
        DynamicObjectCollection costRecordEntry = newRecordA
            .getDynamicObjectCollection("entry");

        DynamicObject localcurrency = newRecordA
            .getDynamicObject("localcurrency");
        int amtPrecision = localcurrency.getInt("amtprecision");

        int cSize = costRecordEntry.size();

        Set<Long> entryIds = new HashSet(cSize);
        Map<Long, Long> relationIdMap = new HashMap(cSize);
        for (DynamicObject entry : costRecordEntry) {
            long entryId = entry.getLong("id");
            entryIds.add(entryId);
            relationIdMap.put(entryId, entry.getLong("ancestorentryid"));
        }

        // 根据子分录的ID查询子成本记录单的明细
        DynamicObject[] costRecordADetailArray = BusinessDataServiceHelper
            .load("cal_costrecord_detail",
                "id,entryid,costsubelement,actualcost,unitactualcost,costsubelement.id,baseqty,standardcost,unitstandardcost",
                new QFilter("entryid", "in", entryIds).toArray());
        for (DynamicObject dynamic : costRecordADetailArray) {
            long entryId = dynamic.getLong("entryid");
            long ancestorEntryid = relationIdMap.get(entryId).longValue();
            long detailCostSubElemnetId = dynamic.getLong("costsubelement.id");

            // 根据父分录的ID查询父成本记录单明细
            DynamicObject oldCostRecordDetail = oldCostRecordDetailMap.get(
                ancestorEntryid + "_" + detailCostSubElemnetId);

            if (oldCostRecordDetail != null) {
                BigDecimal oldBaseqty = oldCostRecordDetail.getBigDecimal("baseqty");
                BigDecimal baseqty = dynamic.getBigDecimal("baseqty");

                BigDecimal oldUnitActualCost = oldCostRecordDetail
                    .getBigDecimal("unitactualcost");

                BigDecimal oldActualCost = oldCostRecordDetail.getBigDecimal("actualcost");

                BigDecimal oldUnitStandardCost = oldCostRecordDetail.getBigDecimal(
                    "unitstandardcost");
                BigDecimal oldStandardCost = oldCostRecordDetail.getBigDecimal("standardcost");

                // When the A detail quantity equals the parent's, the parent amounts are copied as
                // they are, so no rounding applies. Otherwise the amount is unit cost times
                // quantity: parent unit 2.345 and A quantity 4 give 9.38 at precision 2.
                if (baseqty.compareTo(oldBaseqty) == 0) {
                    dynamic.set("actualcost", oldActualCost);
                    dynamic.set("standardcost", oldStandardCost);
                } else {
                    dynamic.set("actualcost",
                        oldUnitActualCost.multiply(baseqty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
                    dynamic.set("standardcost",
                        oldUnitStandardCost.multiply(baseqty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
                }
                dynamic.set("unitactualcost", oldUnitActualCost);
                dynamic.set("unitstandardcost", oldUnitStandardCost);

                // 更新子成本记录单A的单明细
                costRecordADetailMap.put(ancestorEntryid + "_" + detailCostSubElemnetId, dynamic);
            }
        }
        // All A details are saved, including any without a parent match.
        SaveServiceHelper.save(costRecordADetailArray);
        return costRecordADetailMap;
    }

    /**
     * Collects the source record's details by "ancestorEntryId_costSubElementId". Because the key
     * uses the source entry's ancestor rather than its own id, it lines up with the
     * ancestorentryid carried by A and B entries.
     */
    private void buildFatherDetails(DynamicObject oldCostRecordInfo,
                                    Map<String, DynamicObject> oldCostRecordDetailMap) {
        DynamicObjectCollection costRecordEntry = oldCostRecordInfo.getDynamicObjectCollection("entry");

        if (costRecordEntry == null) {
            return;
        }

        int cSize = costRecordEntry.size();

        Set<Long> entryIds = new HashSet(cSize);
        Map<Long, Long> relationIdMap = new HashMap(cSize);
        for (DynamicObject entry : costRecordEntry) {
            entryIds.add(entry.getLong("id"));
            relationIdMap.put(entry.getLong("id"), entry.getLong("ancestorentryid"));
        }

        // A read-only query is enough here: these rows only supply parent quantities and amounts
        // and are never saved.
        DynamicObjectCollection allCostRecordDetails = QueryServiceHelper
            .query("cal_costrecord_detail",
                "entryid,costelement.id,costsubelement.id,baseunit.id,baseqty,unitactualcost,actualcost,currency.priceprecision,standardcost,unitstandardcost",
                new QFilter("entryid", "in", entryIds).toArray());

        if (allCostRecordDetails == null) {
            return;
        }

        for (DynamicObject dynamic : allCostRecordDetails) {
            long detailEntryId = dynamic.getLong("entryid");
            long detailCostSubElemnetId = dynamic.getLong("costsubelement.id");
            // Two source entries sharing an ancestor and cost sub-element end up under one key,
            // and the later row replaces the earlier.
            oldCostRecordDetailMap
                .put(relationIdMap.get(detailEntryId) + "_" + detailCostSubElemnetId, dynamic);
        }
    }
}
