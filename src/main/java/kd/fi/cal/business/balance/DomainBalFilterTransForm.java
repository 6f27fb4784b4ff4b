/*
 * Joins area inventory balance rows with their source bills to fetch queue type, sign and related
 * flags, signs quantities and costs through DealDomainBalFunction, then projects back to the
 * original columns. For cost records it also finds whether each business bill appears in a group
 * record, through the business-group builder or a group record query chosen by the account group
 * model. For cost adjustment subentries it fills those flags with constants instead. Null input or
 * any other entity comes back unchanged, as does input with no rows.
 */
package kd.fi.cal.business.balance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

/**
 * 区域存货余额：关联成本记录/成本调整单的队列类型、凭证、重做及分组单据信息，
 * 处理数量金额正负及固定队列字段
 * */
public class DomainBalFilterTransForm implements IDataTransform {

	/**
	 * Entity number of the source bill; it chooses the path below and is also the entity that gets
	 * queried.
	 */
	private final String entity;

	public DomainBalFilterTransForm(String entity) {
		this.entity = entity;
	}

	@Override
	public DataSet doTransform(DataSet srcData) {
		if (srcData != null) {
			Set<Long> billIds = new HashSet<>(16);
			// Iterates a copy, leaving srcData itself for the joins that follow.
			for (Row row : srcData.copy()) {
				billIds.add(row.getLong("billId"));
			}
			if (billIds.isEmpty()) {
				return srcData;
			}
			RowMeta srcRowMeta = srcData.getRowMeta();
			// 成本记录
			if ("cal_costrecord_subentity".equals(entity)
					|| "cal_costrecord".equals(entity)) {
				String selectFields = "id vid,isvoucher visvoucher,bizbillid vbizbillid,"
						+ "calbilltype vcalbilltype,bizentityobject vbizentityobject,"
						+ "entry.isrework isrework,entry.subentrycostelement.id detailid,"
						+ "entry.queuetype as queuetype," + "entry.signnum as signnum,"
						+ "entry.id ventryid";
				DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selectFields,
						new QFilter("id", "in", billIds).toArray(), null);

				// Keyed by cost record id with the business bill id as value; only the values are
				// read later, as the bill ids to look up in group records.
				Map<Long, Long> bizBillIdRecIdMap = new HashMap<>(16);
				// Groups business bill ids by their business entity, the shape the group record
				// builder takes.
				Map<String, Set<Long>> form2BizbillIdMap = new HashMap<>(16);
				for (Row row : billDs.copy()) {
					Long bizbillid = row.getLong("vbizbillid");
					String bizentityobject = row.getString("vbizentityobject");
					bizBillIdRecIdMap.put(row.getLong("vid"), bizbillid);
					Set<Long> bizbillids = form2BizbillIdMap.computeIfAbsent(bizentityobject, k -> new HashSet<>(16));
					bizbillids.add(bizbillid);
				}
				DataSet recJoinBillGroupDs = this.getBillDsJoinGroupDs(billDs, bizBillIdRecIdMap, form2BizbillIdMap);
				String[] srcFieldNames = srcRowMeta.getFieldNames();
				// A left join keeps balance rows that match no bill subentry; billid/vid plus
				// entryid/detailid tie each balance row to its subentry.
				srcData = srcData.leftJoin(recJoinBillGroupDs).on("billid", "vid").on("entryid", "detailid")
						.select(srcFieldNames, recJoinBillGroupDs.getRowMeta().getFieldNames()).finish();
				srcData = srcData.map(new DealDomainBalFunction(srcData.getRowMeta()));
				// Projecting to the original names drops the joined helper columns, so later steps
				// see the input layout.
				srcData = srcData.select(srcFieldNames);
			} else if ("cal_costadjust_subentity".equals(entity)) {
				String[] srcFieldNames = srcData.getRowMeta().getFieldNames();
				// 多加一个分组单据id重置null值为0L,成本调整单不存在分组单据，设置为null不能序列化
				String otherFields = "queuetype,signnum,'0' as visvoucher,'0' as isrework,0L as gbizbillid";
				DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
						"id vid,entryentity.queuetype queuetype,entryentity.signnum signnum,entryentity.subentryentity.id detailid",
						new QFilter("id", "in", billIds).toArray(), null);
				// An inner join here, so balance rows with no matching adjustment subentry are
				// dropped.
				srcData = srcData.join(billDs).on("billid", "vid").on("entryid", "detailid")
						.select(srcFieldNames, otherFields.split(",")).finish();
				srcData = srcData.map(new DealDomainBalFunction(srcData.getRowMeta()));
				srcData = srcData.select(srcFieldNames);
			}
		}
		return srcData;
	}

	/**
	 * Adds gbizbillid to each bill row: the matched business bill id when a group record exists,
	 * null otherwise.
	 */
	private DataSet getBillDsJoinGroupDs(DataSet billDs, Map<Long, Long> bizBillIdRecIdMap,
			Map<String, Set<Long>> form2BizbillIdMap) {

		DataSet recJoinBillGroupDs;
        DataSet billGroupDs;
		if (AcctGroupModelHelper.isBizGroupModel()) {
			
			billGroupDs = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(form2BizbillIdMap);
			// Grouping on the key columns alone removes duplicates, so each bill and entry pair
			// matches at most one group row and the left join cannot multiply bill rows.
			billGroupDs = billGroupDs.groupBy(new String[] { "bizbillid", "costrecordentryid" }).finish();
			recJoinBillGroupDs = billDs.leftJoin(billGroupDs).on("vbizbillid", "bizbillid")
					.on("ventryid", "costrecordentryid")
					.select(billDs.getRowMeta().getFieldNames(), new String[] { "bizbillid as gbizbillid" }).finish();
		} else {
			// The new group model reads cal_account_grouprecord, the older one
			// cal_groupbillrecord.
			String groupRecKey = (AcctGroupModelHelper.isNewGroupModel()) ? "cal_account_grouprecord"
					: "cal_groupbillrecord";
			QFilter billF = new QFilter("entryentity.bizbillid", "in", bizBillIdRecIdMap.values());
			billGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), groupRecKey,
					"entryentity.bizbillid as gbizbillid", new QFilter[] { billF }, null);
			// Same duplicate removal, keyed on the business bill id only, since this record is
			// matched by bill and not by entry.
			billGroupDs = billGroupDs.groupBy(new String[] { "gbizbillid" }).finish();
			recJoinBillGroupDs = billDs.leftJoin(billGroupDs).on("vbizbillid", "gbizbillid")
					.select(billDs.getRowMeta().getFieldNames(), new String[] { "gbizbillid" }).finish();
		}

		return recJoinBillGroupDs;
	}
}
