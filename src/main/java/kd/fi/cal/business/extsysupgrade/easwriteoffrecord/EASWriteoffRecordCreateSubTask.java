/*
 * Converts write-off groups staged in a temp table into purchase and sales write-off records, then
 * saves them and starts their workflow. It reads the group headers and their lines for a
 * creation-time window and drops any group whose id already appears as a wfnumber on converted
 * records. The remaining lines are joined to business bills, which are found through an id-mapping
 * entity. EASWriteoffRecordCreateFunction reduces the joined rows per group, and the results are
 * built into records and saved in batches, each record with an id-change row. The scan in
 * collectParamsFromWriteoffRecordTempData fills the instance fields that createBizBillData and
 * createPurInBillDataSet read, so it must run before them. The outcome string is stored in the app
 * cache under the BATCHSTR key.
 */
package kd.fi.cal.business.extsysupgrade.easwriteoffrecord;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.wf.WfHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 多进程后台作业：将eas核销记录转为智能核算核销记录
 */
public class EASWriteoffRecordCreateSubTask extends AbstractTask {


	private static final Log logger = LogFactory.getLog(EASWriteoffRecordCreateSubTask.class);
	/**
	 * Cache region "cal"; execute writes its status here in its finally block, so an entry is
	 * stored whether the run succeeds or throws.
	 */
	private IAppCache CACHE = AppCache.get("cal");
	/**
	 * Joins each group header A to its lines B, giving one row per line, for groups created in the
	 * half-open window [begindate, enddate).
	 */
	private static final String SQL_WRITEOFFRECORD_TEMPDATE1 = "SELECT A.FID,A.FCREATETYPE,A.FCALCULATEKIND,"
			+"A.FCOMPANYORGUNITID,A.FWRITEOFFDATE,A.FCREATETIME,A.FCREATORID, A.FWRITEOFFYEAR,A.FWRITEOFFPERIOD,"
			+"B.FBILLTYPENUMBER,B.FBILLENTRYID,B.FBILLDATE,B.FCURRWRITTENOFFQTY,B.FCURRWRITTENOFFAMOUNT "
			+"FROM T_CL_WRITEOFFGROUP_CALTEMP A JOIN T_CL_WRITEOFFRECORD_CALTEMP B ON A.FID=B.FPARENTID "
			+"WHERE A.FCREATETIME >= ? AND A.FCREATETIME < ?";

	/**
	 * Same select with only a lower bound, used when no enddate was passed.
	 */
	private static final String SQL_WRITEOFFRECORD_TEMPDATE2 = "SELECT A.FID,A.FCREATETYPE,A.FCALCULATEKIND,"
			+"A.FCOMPANYORGUNITID,A.FWRITEOFFDATE,A.FCREATETIME,A.FCREATORID, A.FWRITEOFFYEAR,A.FWRITEOFFPERIOD,"
			+"B.FBILLTYPENUMBER,B.FBILLENTRYID,B.FBILLDATE,B.FCURRWRITTENOFFQTY,B.FCURRWRITTENOFFAMOUNT "
			+"FROM T_CL_WRITEOFFGROUP_CALTEMP A JOIN T_CL_WRITEOFFRECORD_CALTEMP B ON A.FID=B.FPARENTID "
			+"WHERE A.FCREATETIME >= ?";

	/**
	 * Both are parsed from parameter strings holding epoch milliseconds; a null enddate means the
	 * window has no upper end.
	 */
	private Date begindate = null;
	private Date enddate = null;

	/**
	 * Company org ids seen in unconverted temp rows; every business bill query filters "org in"
	 * this set.
	 */
	private Set<Long> orgIds = new HashSet<>(4);

	/**
	 * Each min/max pair stays null until a matching temp row is seen, and createPurInBillDataSet
	 * uses the pair as an inclusive bookdate range.
	 */
	private Date purinBillMinDate = null;//采购入库单单据日期最小日期
	private Date purinBillMaxDate = null;//采购入库单单据日期最大日期
	/**
	 * Each entry-id set is queried against the id mapping in chunks of 4500 ids.
	 */
	private Set<String> easPurinEntryIds = new HashSet<>(4);//入库单分录id
	private Date osPurinBillMinDate = null;//委外入库单单据日期最小日期
	private Date osPurinBillMaxDate = null;//委外入库单单据日期最大日期
	private Set<String> easOsPurinEntryIds = new HashSet<>(4);//委外入库单分录id
	private Date saloutBillMinDate = null;//销售出库单单据日期最小日期
	private Date saloutBillMaxDate = null;//销售出库单单据日期最大日期
	private Set<String> easSaloutEntryIds = new HashSet<>(4);//销售出库单分录id
	private Date apBillMinDate = null;//应付单据日期最小日期
	private Date apBillMaxDate = null;//应付单据日期最大日期
	private Set<String> easApEntryIds = new HashSet<>(4);//应付单分录id
	private Date arBillMinDate = null;//应收确认单据日期最小日期
	private Date arBillMaxDate = null;//应收确认单据日期最大日期
	private Set<String> easArEntryIds = new HashSet<>(4);//应收单分录id



	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		// BATCHSTR is only used as the cache key for the final status.
		String BATCHSTR = (String) paramMap.get("BATCHSTR");
		String begindateStr = (String) paramMap.get("begindate");
		begindate = begindateStr == null ? null : new Date(Long.parseLong(begindateStr));
		String enddateStr = (String) paramMap.get("enddate");
		enddate = enddateStr == null ? null : new Date(Long.parseLong(enddateStr));
		// Stays "success" unless the catch block replaces it with the trace id.
		String msg = "success";
		String taskKey = (String) paramMap.get("taskKey");
		logger.info("EASWriteoffRecordCreateTask-lock");
		try {

			//1、从外置临时表查询出核销记录，与已转换的智能核算核销记录求差集
			DataSet writeoffRecordTempData = createWriteoffRecordTempData();//从临时表创建核销记录数据集
			DataSet conWriteoffRecord = createConWriteoffRecord();//从已转换的智能核算核销记录创建数据集

			// Field names are captured before the join so the select below can drop the joined
			// wfnumber column again.
			String[] fieldNames = writeoffRecordTempData.getRowMeta().getFieldNames();
			// Left join from temp FID to converted wfnumber: a group not yet converted keeps a
			// null wfnumber, while an already converted one gets its id filled in.
			writeoffRecordTempData = writeoffRecordTempData.join(conWriteoffRecord,JoinType.LEFT)
				.on("FID","wfnumber")
				.select(fieldNames,conWriteoffRecord.getRowMeta().getFieldNames()).finish();
			// Keeps only the unmatched rows, which acts as an anti-join. For example, if FID "X"
			// already exists as a wfnumber, its rows carry wfnumber "X" and are removed.
			// conWriteoffRecord is distinct, so a match cannot multiply rows.
			writeoffRecordTempData = writeoffRecordTempData.where("wfnumber = null").select(fieldNames);

			//2、从核销记录临时表中解析出入库单最大、小单据日期
			collectParamsFromWriteoffRecordTempData(writeoffRecordTempData.copy());

			//3.1 根据入库单最大、小单据日期，查询业务单据
			DataSet bizBillDataSet = createBizBillData();

			//3.2 组装完整核销记录数据
			DataSet writeoffRecordJoinBizDataSet = writeoffRecordTempData.join(bizBillDataSet,JoinType.LEFT)
				.on("FBILLENTRYID","easentryid")
				.select(writeoffRecordTempData.getRowMeta().getFieldNames(),bizBillDataSet.getRowMeta().getFieldNames()).finish();
			// Collapses all lines of one write-off group; the columns read in the loop
			// (verifyRecordEntity, writeoffperiodendday and the record fields) come from this
			// reduce function.
			DataSet writeoffRecordDataSet = writeoffRecordJoinBizDataSet
				.groupBy(new String[]{"FID"})
				.reduceGroup(new EASWriteoffRecordCreateFunction());

			// Fixes the order in which the id generators and sequence helpers see the records, and
			// the save loop cuts batches only where verifyseq changes between consecutive rows.
			writeoffRecordDataSet = writeoffRecordDataSet.orderBy(new String[]{"billid","e_billid","wfnumber"});

			// Ids are assigned before saving so the period-end map and the id-change rows can be
			// keyed on them.
			IDGenerator apGenerator = new IDGenerator("ap_verifyrecord");
			IDGenerator arGenerator = new IDGenerator("ar_verifyrecord");
			EASWriteoffRecordVerifySeqHelper apSeqHelper = new EASWriteoffRecordVerifySeqHelper("ap_verifyrecord");
			EASWriteoffRecordVerifySeqHelper arSeqHelper = new EASWriteoffRecordVerifySeqHelper("ar_verifyrecord");
			// Pending records per target. Payable records are split into two sets by
			// verifyrelation so each group is saved and started as its own batch, although both
			// are saved under ap_verifyrecord.
			Set<DynamicObject> apVerifyRecords = new HashSet<>(4);
			Set<DynamicObject> apOMVerifyRecords = new HashSet<>(4);
			Set<DynamicObject> arVerifyRecords = new HashSet<>(4);
			// Starts empty, so on the first row any non-empty verifyseq counts as a change, but no
			// set can yet reach 1000.
			String preVerifySeq = "";

			// Maps new record id to its period end day; insertWriteOffIDChange removes each entry
			// once it is written.
			Map<Long, Date> writeoffperiodenddayMap = new HashMap<>(4);

			//4、构建智能核算核销记录对像列表
			for(Row row : writeoffRecordDataSet){
				// Selects the builder. Any value other than the two entity names leaves
				// verifyRecord null, and the row is skipped.
				String verifyRecordEntity = row.getString("verifyRecordEntity");
				Date writeoffperiodendday = row.getDate("writeoffperiodendday");
				DynamicObject verifyRecord = null;
				if("cal_purwfrecord".equals(verifyRecordEntity)){//应付
					verifyRecord = buildApRecord(row);
					verifyRecord.set("id",apGenerator.getId());//设置单据id
					apSeqHelper.setVerifySeq(verifyRecord);//设置核销顺序号
					String verifyrelation = verifyRecord.getString("verifyrelation");
					// A payable record whose verifyrelation is in neither list gets an id and a
					// sequence but is added to no set, so it is not saved.
					if("appurin".equals(verifyrelation) || "appurreturn".equals(verifyrelation) || "purself".equals(verifyrelation) || "apfinself".equals(verifyrelation)){
						apVerifyRecords.add(verifyRecord);
					}else if("apomin".equals(verifyrelation) || "apominreturn".equals(verifyrelation) || "ominself".equals(verifyrelation)){
						apOMVerifyRecords.add(verifyRecord);
					}
				}else if("cal_salwfrecord".equals(verifyRecordEntity)){//应收
					verifyRecord = buildArRecord(row);
					verifyRecord.set("id",arGenerator.getId());//设置单据id
					arSeqHelper.setVerifySeq(verifyRecord);//设置核销顺序号
					arVerifyRecords.add(verifyRecord);
				}
				if(verifyRecord == null){
					continue;
				}
				//设置核销业务类型
				String verifyrelation = verifyRecord.getString("verifyrelation");
				// Maps the relation code to a write-off type id through the relation helper.
				verifyRecord.set("writeofftypeid",EASWriteoffRecordVerifyRelationHelper.getWriteoffTypeId(verifyrelation));

				writeoffperiodenddayMap.put(verifyRecord.getLong("id"),writeoffperiodendday);

				String verifyseq = verifyRecord.getString("verifyseq");
				// The current record is already in its set when this runs. For example, if 1000
				// records share sequence A, the first record of B makes the set 1001, the sequence
				// differs, and all 1001 are saved, including that first B record.
				if(!verifyseq.equals(preVerifySeq)){//顺序号已经不同，达到批量大小时保存并执行
					//5、将智能核算核销记录对像批量插入核销记录实体
					batchSaveAndInvoke(apVerifyRecords,apOMVerifyRecords,arVerifyRecords,1000,writeoffperiodenddayMap);
				}
				preVerifySeq = verifyseq;
			}
			//循环外保存剩余的核销记录
			batchSaveAndInvoke(apVerifyRecords,apOMVerifyRecords,arVerifyRecords,1,writeoffperiodenddayMap);
			logger.info("EASWriteoffRecordCreateTask-success");
		}catch (Exception e){
			// Replaces the status with the request trace id; the exception is rethrown after
			// finally stores this status.
			msg = "error-traceid:" + RequestContext.get().getTraceId();
			logger.error(e);
			throw e;
		}finally {
			CACHE.put(BATCHSTR,msg);
		}
	}

	/**
	 * Collects the wfnumber of converted sales and purchase records, limited to a verifydate
	 * window built from the same begin and end dates; distinct removes repeated ids.
	 */
	private DataSet createConWriteoffRecord() {
		QFilter filter = new QFilter("verifydate",">=",begindate);
		if(enddate != null){
			filter.and("verifydate","<",enddate);
		}
		OrmInput arVerifyRecord = new OrmInput(this.getClass().getName(),"cal_salwfrecord","wfnumber",filter.toArray());
		OrmInput apVerifyRecord = new OrmInput(this.getClass().getName(),"cal_purwfrecord","wfnumber",filter.toArray());
		DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(new Input[]{arVerifyRecord,apVerifyRecord});
		dataSet = dataSet.distinct();
		return dataSet;
	}

	/**
	 * Checks each set on its own against batchsize, so one flush may save any one, two or all
	 * three sets.
	 */
	private void batchSaveAndInvoke(Set<DynamicObject> apVerifyRecords,Set<DynamicObject> apOMVerifyRecords,Set<DynamicObject> arVerifyRecords,int batchsize,Map<Long, Date> writeoffperiodenddayMap) {
		if(apVerifyRecords.size() >= batchsize){
			saveDBAndInvoke(writeoffperiodenddayMap,apVerifyRecords,"ap_verifyrecord");
		}
		if(apOMVerifyRecords.size() >= batchsize){
			saveDBAndInvoke(writeoffperiodenddayMap,apOMVerifyRecords,"ap_verifyrecord");
		}
		if(arVerifyRecords.size() >= batchsize){
			saveDBAndInvoke(writeoffperiodenddayMap,arVerifyRecords,"ar_verifyrecord");
		}
	}

	/**
	 * Saves the records and their id-change rows in a new transaction, then starts the workflow
	 * after that transaction closes. On failure the transaction is marked for rollback and the
	 * exception propagates before the workflow call and before clear, so the set keeps its
	 * records. clear lets the caller reuse the same set for the next batch.
	 */
	private void saveDBAndInvoke(Map<Long, Date> writeoffperiodenddayMap,Set<DynamicObject> verifyRecords,String entity){
		if(verifyRecords != null && !verifyRecords.isEmpty()){//先保存，然后执行流程
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					SaveServiceHelper.save(verifyRecords.toArray(new DynamicObject[0]));
					insertWriteOffIDChange(verifyRecords,entity,writeoffperiodenddayMap);
				}catch (Exception e){
					txHandle.markRollback();
					throw e;
				}
			}
			new WfHelper().invokeWfByBatch(verifyRecords,entity);

			verifyRecords.clear();
		}
	}

	/**
	 * Runs in its own new transaction, so the id-change rows commit when this method returns,
	 * separately from the surrounding save transaction.
	 */
	private void insertWriteOffIDChange(Set<DynamicObject> verifyRecords,String verifyrecordentity,Map<Long, Date> writeoffperiodenddayMap) {
		// Writes one row per saved record, linking the new id, the EAS wfnumber, the target entity
		// and the period end day.
		String sql = "insert into T_CAL_WRITEOFFRECORD_IDCHANGE(FCONID,FEASID,FFORMID,FWRITEOFFDATE)values(?,?,?,?)";
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				List<Object[]> params = new ArrayList<>(4);
				for (DynamicObject verifyRecord : verifyRecords) {
					long conid = verifyRecord.getLong("id");
					String easId = verifyRecord.getString("wfnumber");
					// Removal keeps the map from growing across batches; a record with no entry
					// gets a null write-off date.
					Date FWRITEOFFDATE = writeoffperiodenddayMap.remove(conid);
					params.add(new Object[]{conid, easId,verifyrecordentity,FWRITEOFFDATE});
				}
				if (!params.isEmpty()) {
					// Skips the database call for an empty set and writes through the cal database
					// route.
					DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, params);
				}
			}catch (Exception e){
				txHandle.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Builds a purchase write-off record from one reduced row with status "C". The local,
	 * internal-cost and tax amounts are all set to verifyamount, and basecurrency is set to
	 * currency. One entry line is added only when the row carries an e_billid.
	 */
	private DynamicObject buildApRecord(Row row){
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_purwfrecord");
		record.set("wfnumber",row.getString("wfnumber"));
		record.set("billno",row.getString("billno"));
		record.set("billstatus","C");
		record.set("billtype",row.getString("billtype"));
		record.set("billdate",row.getDate("billdate"));
		record.set("material",row.getLong("material"));
		record.set("measureunit",row.getLong("measureunit"));
		record.set("baseunit",row.getLong("baseunit"));
		record.set("qty",row.getBigDecimal("qty"));
		record.set("baseqty",row.getBigDecimal("baseqty"));
		record.set("verifyqty",row.getBigDecimal("verifyqty"));
		record.set("verifybaseqty",row.getBigDecimal("verifybaseqty"));
		record.set("asstacttype",row.getString("asstacttype"));
		record.set("asstact",row.getLong("asstact"));
		record.set("org",row.getLong("org"));
		record.set("currency",row.getLong("currency"));
		record.set("payableamount",row.getBigDecimal("payableamount"));
		record.set("verifyamount",row.getBigDecimal("verifyamount"));
		record.set("localverifyamt",row.getBigDecimal("verifyamount"));
		record.set("verifyintercostamt",row.getBigDecimal("verifyamount"));
		record.set("creator",row.getLong("creator"));
		record.set("verifytype",row.getString("verifytype"));
		record.set("verifyrelation",row.getString("verifyrelation"));
		record.set("billid",row.getString("billid"));
		record.set("billentryid",row.getString("billentryid"));
		record.set("basecurrency",row.getLong("currency"));
		record.set("exchangerate",row.getBigDecimal("exchangerate"));
		record.set("verifytaxamount",row.getBigDecimal("verifyamount"));
		record.set("localverifytaxamt",row.getBigDecimal("verifyamount"));
		record.set("verifydate",row.getDate("verifydate"));
		Long e_billid = row.getLong("e_billid");
		if(e_billid != null){
			DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
			DynamicObject entryRow = entry.addNew();
			entryRow.set("e_billtype",row.getString("e_billtype"));
			entryRow.set("e_billno",row.getString("e_billno"));
			entryRow.set("e_billdate",row.getDate("e_billdate"));
			entryRow.set("e_asstacttype",row.getString("e_asstacttype"));
			entryRow.set("e_asstact",row.getLong("e_asstact"));
			entryRow.set("e_currency",row.getLong("e_currency"));
			entryRow.set("e_material",row.getLong("e_material"));
			entryRow.set("e_measureunit",row.getLong("e_measureunit"));
			entryRow.set("e_baseunit",row.getLong("e_baseunit"));
			entryRow.set("e_qty",row.getBigDecimal("e_qty"));
			entryRow.set("e_baseqty",row.getBigDecimal("e_baseqty"));
			entryRow.set("e_payableamount",row.getBigDecimal("e_payableamount"));
			entryRow.set("e_verifyqty",row.getBigDecimal("e_verifyqty"));
			entryRow.set("e_verifybaseqty",row.getBigDecimal("e_verifybaseqty"));
			entryRow.set("e_verifyamount",row.getBigDecimal("e_verifyamount"));
			entryRow.set("e_verifyintercostamt",row.getBigDecimal("e_verifyamount"));
			entryRow.set("e_localverifyamt",row.getBigDecimal("e_verifyamount"));
			entryRow.set("e_localverifytaxamt",row.getBigDecimal("e_verifyamount"));
			entryRow.set("e_verifytaxamount",row.getBigDecimal("e_verifyamount"));
			entryRow.set("e_exchangerate",row.getBigDecimal("e_exchangerate"));
			entryRow.set("e_basecurrency",row.getLong("e_currency"));
			entryRow.set("e_billid",row.getLong("e_billid"));
			entryRow.set("e_billentryid",row.getLong("e_billentryid"));

		}
		return record;
	}

	/**
	 * Builds a sales write-off record the same way, with producttype fixed to "standard" and
	 * inventorycost equal to verifyamount. One entry line is added only when e_billid is present.
	 */
	private DynamicObject buildArRecord(Row row){
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_salwfrecord");
		record.set("wfnumber",row.getString("wfnumber"));
		record.set("billno",row.getString("billno"));
		record.set("billstatus","C");
		record.set("billtype",row.getString("billtype"));
		record.set("billdate",row.getDate("billdate"));
		record.set("material",row.getLong("material"));
		record.set("measureunit",row.getLong("measureunit"));
		record.set("baseunit",row.getLong("baseunit"));
		record.set("qty",row.getBigDecimal("qty"));
		record.set("baseqty",row.getBigDecimal("baseqty"));
		record.set("verifyqty",row.getBigDecimal("verifyqty"));
		record.set("verifybaseqty",row.getBigDecimal("verifybaseqty"));
		record.set("producttype","standard");
		record.set("asstacttype",row.getString("asstacttype"));
		record.set("asstact",row.getLong("asstact"));
		record.set("org",row.getLong("org"));
		record.set("currency",row.getLong("currency"));
		record.set("payableamount",row.getBigDecimal("payableamount"));
		record.set("verifyamount",row.getBigDecimal("verifyamount"));
		record.set("localverifyamt",row.getBigDecimal("verifyamount"));
		record.set("inventorycost",row.getBigDecimal("verifyamount"));
		// Base actual cost is the unit cost verifyamount / verifybaseqty, rounded HALF_UP to 10
		// places, or zero when the quantity is zero. For example, 100 / 3 gives 33.3333333333.
		record.set("baseactualcost",row.getBigDecimal("verifybaseqty").signum() == 0 ? BigDecimal.ZERO : row.getBigDecimal("verifyamount").divide(row.getBigDecimal("verifybaseqty"),10, RoundingMode.HALF_UP));
		record.set("creator",row.getLong("creator"));
		record.set("verifytype",row.getString("verifytype"));
		record.set("verifyrelation",row.getString("verifyrelation"));
		record.set("billid",row.getString("billid"));
		record.set("billentryid",row.getString("billentryid"));
		record.set("basecurrency",row.getLong("currency"));
		record.set("exchangerate",row.getBigDecimal("exchangerate"));
		record.set("verifytaxamount",row.getBigDecimal("verifyamount"));
		record.set("verifydate",row.getDate("verifydate"));
		Long e_billid = row.getLong("e_billid");
		if(e_billid != null){
			DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
			DynamicObject entryRow = entry.addNew();
			entryRow.set("e_billtype",row.getString("e_billtype"));
			entryRow.set("e_billno",row.getString("e_billno"));
			entryRow.set("e_billdate",row.getDate("e_billdate"));
			entryRow.set("e_asstacttype",row.getString("e_asstacttype"));
			entryRow.set("e_asstact",row.getLong("e_asstact"));
			entryRow.set("e_currency",row.getLong("e_currency"));
			entryRow.set("e_material",row.getLong("e_material"));
			entryRow.set("e_measureunit",row.getLong("e_measureunit"));
			entryRow.set("e_baseunit",row.getLong("e_baseunit"));
			entryRow.set("e_qty",row.getBigDecimal("e_qty"));
			entryRow.set("e_baseqty",row.getBigDecimal("e_baseqty"));
			entryRow.set("e_payableamount",row.getBigDecimal("e_payableamount"));
			entryRow.set("e_verifyqty",row.getBigDecimal("e_verifyqty"));
			entryRow.set("e_verifybaseqty",row.getBigDecimal("e_verifybaseqty"));
			entryRow.set("e_verifyamount",row.getBigDecimal("e_verifyamount"));
			entryRow.set("e_localverifyamt",row.getBigDecimal("e_verifyamount"));
			entryRow.set("e_inventorycost",row.getBigDecimal("verifyamount"));
			entryRow.set("e_baseactualcost",row.getBigDecimal("verifybaseqty").signum() == 0 ? BigDecimal.ZERO : row.getBigDecimal("verifyamount").divide(row.getBigDecimal("verifybaseqty"),10, RoundingMode.HALF_UP));
			entryRow.set("e_verifytaxamount",row.getBigDecimal("e_verifyamount"));
			entryRow.set("e_exchangerate",row.getBigDecimal("e_exchangerate"));
			entryRow.set("e_basecurrency",row.getLong("e_currency"));
			entryRow.set("e_billid",row.getLong("e_billid"));
			entryRow.set("e_billentryid",row.getLong("e_billentryid"));

		}
		return record;
	}

	/**
	 * Queries five bill sources whose selects share the same alias list in the same order (billid,
	 * billentryid, conentryid, unit, qty, amount, precision and so on), which the union requires.
	 * The AP and AR sources map basecurrency to currency, and for AR conentryid comes from
	 * e_sourcebillentryid.
	 */
	private DataSet createBizBillData() {
		DataSet purInBillDataSet = createPurInBillDataSet(easPurinEntryIds, "im_purinbill", purinBillMinDate, purinBillMaxDate
				,"id as billid,billno,billtype,exchangerate,currency,billentry.id as billentryid,billentry.id as conentryid,"
						+"billentry.unit as unit,billentry.unit.precision as unitprecision,"
						+"billentry.baseunit as baseunit,billentry.baseunit.precision as"
						+" baseunitprecision,billentry.qty as qty,billentry.baseqty as baseqty,"
						+"billentry.materialmasterid as material,billentry.invoicesupplier as asstact,"
						+"billentry.curamountandtax as payableamount,"
						+"currency.amtprecision as currencyamtprecision");

		DataSet osPurInBillDataSet = createPurInBillDataSet(easOsPurinEntryIds, "im_ospurinbill", osPurinBillMinDate, osPurinBillMaxDate
				,"id as billid,billno,billtype,exchangerate,currency,billentry.id as billentryid,billentry.id as conentryid,"
						+"billentry.unit as unit,billentry.unit.precision as unitprecision,"
						+"billentry.baseunit as baseunit,billentry.baseunit.precision as"
						+" baseunitprecision,billentry.qty as qty,billentry.baseqty as baseqty,"
						+"billentry.materialmasterid as material,billentry.invoicesupplier as asstact,"
						+"billentry.curamountandtax as payableamount,"
						+"currency.amtprecision as currencyamtprecision");

		DataSet salOutBillDataSet = createPurInBillDataSet(easSaloutEntryIds, "im_saloutbill", saloutBillMinDate, saloutBillMaxDate
				,"id as billid,billno,billtype,exchangerate,currency,"
						+"billentry.id as billentryid,billentry.id as conentryid,"
						+"billentry.unit as unit,billentry.unit.precision as unitprecision,"
						+"billentry.baseunit as baseunit,billentry.baseunit.precision as"
						+" baseunitprecision,billentry.qty as qty,billentry.baseqty as baseqty,"
						+"billentry.materialmasterid as material,billentry.settlecustomer as asstact,"
						+"billentry.curamountandtax as payableamount,"
						+"currency.amtprecision as currencyamtprecision");

		DataSet apBillDataSet = createPurInBillDataSet(easApEntryIds, "ap_finapbill", apBillMinDate, apBillMaxDate
				,"id as billid,billno,billtypeid as billtype,exchangerate,basecurrency as currency,"
						+"detailentry.id as billentryid,detailentry.id as conentryid,"
						+"detailentry.measureunit as unit,detailentry.measureunit.precision as unitprecision,"
						+"detailentry.e_baseunit as baseunit,detailentry.e_baseunit.precision as"
						+" baseunitprecision,detailentry.quantity as qty,detailentry.e_baseunitqty as baseqty,"
						+"detailentry.material as material,asstact,"
						+"detailentry.e_pricetaxtotalbase as payableamount,"
						+"basecurrency.amtprecision as currencyamtprecision");

		DataSet arBillDataSet = createPurInBillDataSet(easArEntryIds, "ar_revcfmbill", arBillMinDate, arBillMaxDate
				,"id as billid,billno,billtype,exchangerate,basecurrency as currency,"
						+"entry.id as billentryid,entry.e_sourcebillentryid as conentryid,"
						+"entry.e_measureunit as unit,entry.e_measureunit.precision as unitprecision,"
						+"entry.e_baseunitid as baseunit,entry.e_baseunitid.precision as"
						+" baseunitprecision,entry.e_quantity as qty,entry.e_baseunitqty as baseqty,"
						+"entry.e_material as material,asstact,"
						+"entry.e_pricetaxtotalbase as payableamount,"
						+"basecurrency.amtprecision as currencyamtprecision");

		// Combines all sources into one dataset keyed by easentryid for the join in execute.
		DataSet resDataSet = purInBillDataSet.union(new DataSet[] {osPurInBillDataSet
				,salOutBillDataSet,apBillDataSet,arBillDataSet});
		return resDataSet;
	}

	/**
	 * Works in two phases. First it maps EAS entry ids to converted entry and parent ids through
	 * dmw_easidchange. It then loads those parent bills for the collected orgs within the bookdate
	 * range. An inner join on conentryid returns easentryid plus the bill columns, so mapped
	 * entries whose bill fails the org or date filter are dropped.
	 */
	private DataSet createPurInBillDataSet(Set<String> easEntryIds, String entity, Date mindate, Date maxdate, String bizBillSelectFields) {
		List<Input> easIdChangeInputs = new ArrayList<>(4);

		// 按每批4500个分录id分批查询id映射
		Lists.partition(Arrays.asList(easEntryIds.toArray(new String[0])),4500).forEach(list -> {
			QFilter filter = new QFilter("easentryid","in",list);
			// The mapping for revenue confirmation bills is looked up under the receivable bill
			// entity, so their conentryid matches the e_sourcebillentryid selected for them.
			if(entity.equals("ar_revcfmbill")){
				//应收确认单的id映射按应收单实体标识查询
				filter.and("conentity","=","ar_finarbill");
			}else{
				filter.and("conentity","=",entity);
			}
			Input input = new OrmInput(this.getClass().getName(),"dmw_easidchange","easentryid,conentryid,conparentid",filter.toArray());
			easIdChangeInputs.add(input);
		});
		DataSet easIdChangeDataSet;
		// With no entry ids, no input exists, so an empty dataset with the same columns is built
		// to keep the join and union working.
		if(easIdChangeInputs.isEmpty()){
			RowMeta rowMeta = ORM.create().createRowMeta("dmw_easidchange", "easentryid,conentryid,conparentid");
			easIdChangeDataSet = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
		}else{
			easIdChangeDataSet = Algo.create(this.getClass().getName()).createDataSet(easIdChangeInputs.toArray(new Input[0]));
		}
		Set<Long> bizBillids = new HashSet<>(4);
		// Iterates a copy so the mapping dataset can still be joined below; the set removes
		// repeated parent ids.
		for(Row row : easIdChangeDataSet.copy()){//收集业务单据id
			bizBillids.add(row.getLong("conparentid"));
		}

		List<Input> bizBillInputs = new ArrayList<>(4);

		// 按每批4500个单据id分批查询业务单据
		Lists.partition(Arrays.asList(bizBillids.toArray(new Long[0])),4500).forEach(list -> {
			QFilter filter = new QFilter("org","in",orgIds);
			filter.and("bookdate",">=",mindate);
			filter.and("bookdate","<=",maxdate);
			if(entity.equals("ar_revcfmbill")){
				//该实体查询单据id需要用sourcebillid字段，其它实体都是用id字段
				filter.and("sourcebillid","in",list);
				Input input = new OrmInput(this.getClass().getName(), "ar_revcfmbill",bizBillSelectFields,filter.toArray());
				bizBillInputs.add(input);
			}else{
				filter.and("id","in",list);
				Input input = new OrmInput(this.getClass().getName(), entity,bizBillSelectFields,filter.toArray());
				bizBillInputs.add(input);
			}

		});
		DataSet bizBillDataSet;
		// As above, an empty dataset typed from the select fields is returned when there are no
		// parent ids.
		if(bizBillInputs.isEmpty()){
			RowMeta rowMeta = ORM.create().createRowMeta(entity, bizBillSelectFields);
			bizBillDataSet = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
		}else{
			bizBillDataSet = Algo.create(this.getClass().getName()).createDataSet(bizBillInputs.toArray(new Input[0]));
		}
		//按分录id关联id映射与业务单据
		DataSet resDataSet = easIdChangeDataSet.join(bizBillDataSet,JoinType.INNER)
			.on("conentryid","conentryid")
			.select(new String[]{"easentryid"},bizBillDataSet.getRowMeta().getFieldNames()).finish();

		return resDataSet;
	}

	/**
	 * Sorts each temp line by FCALCULATEKIND and FBILLTYPENUMBER. Kind 0 with "103" goes to the
	 * inbound or outsourced-inbound set, depending on which create-type constant set holds
	 * FCREATETYPE, and kind 0 with "230" goes to the payable set. Kind 1 with "102" goes to the
	 * outbound set and "330" to the receivable set. Other rows only add their org id.
	 */
	private void collectParamsFromWriteoffRecordTempData(DataSet copy) {
		for(Row row : copy){
			Long FCOMPANYORGUNITID = row.getLong("FCOMPANYORGUNITID");
			orgIds.add(FCOMPANYORGUNITID);

			int FCALCULATEKIND = row.getInteger("FCALCULATEKIND");
			int FCREATETYPE = row.getInteger("FCREATETYPE");
			Date FBILLDATE = row.getDate("FBILLDATE");
			String FBILLENTRYID = row.getString("FBILLENTRYID");
			String FBILLTYPENUMBER = row.getString("FBILLTYPENUMBER");
			if(FCALCULATEKIND == 0){
				if("103".equals(FBILLTYPENUMBER)){
					if(EASWriteoffRecordConstant.PURWRITEOFF_CREATETYPE.contains(FCREATETYPE)){
						easPurinEntryIds.add(FBILLENTRYID);
						// A null bound takes the row's date even if that date is null, but a null
						// date never replaces a bound already set. For example, rows dated null,
						// d5, d3 leave the minimum as d3.
						if(purinBillMinDate == null
							|| (FBILLDATE != null && purinBillMinDate.getTime() > FBILLDATE.getTime())){
							purinBillMinDate = FBILLDATE;
						}
						if(purinBillMaxDate == null
							|| (FBILLDATE != null && purinBillMaxDate.getTime() < FBILLDATE.getTime())){
							purinBillMaxDate = FBILLDATE;
						}
					}else if(EASWriteoffRecordConstant.OSPURWRITEOFF_CREATETYPE.contains(FCREATETYPE)){
						easOsPurinEntryIds.add(FBILLENTRYID);
						if(osPurinBillMinDate == null
							|| (FBILLDATE != null && osPurinBillMinDate.getTime() > FBILLDATE.getTime())){
							osPurinBillMinDate = FBILLDATE;
						}
						if(osPurinBillMaxDate == null
							|| (FBILLDATE != null && osPurinBillMaxDate.getTime() < FBILLDATE.getTime())){
							osPurinBillMaxDate = FBILLDATE;
						}
					}
				}else if("230".equals(FBILLTYPENUMBER)){
					easApEntryIds.add(FBILLENTRYID);
					if(apBillMinDate == null
						|| (FBILLDATE != null && apBillMinDate.getTime() > FBILLDATE.getTime())){
						apBillMinDate = FBILLDATE;
					}
					if(apBillMaxDate == null
						|| (FBILLDATE != null && apBillMaxDate.getTime() < FBILLDATE.getTime())){
						apBillMaxDate = FBILLDATE;
					}
				}
			}else if(FCALCULATEKIND == 1){
				if("102".equals(FBILLTYPENUMBER)){
					easSaloutEntryIds.add(FBILLENTRYID);
					if(saloutBillMinDate == null
						|| (FBILLDATE != null && saloutBillMinDate.getTime() > FBILLDATE.getTime())){
						saloutBillMinDate = FBILLDATE;
					}
					if(saloutBillMaxDate == null
						|| (FBILLDATE != null && saloutBillMaxDate.getTime() < FBILLDATE.getTime())){
						saloutBillMaxDate = FBILLDATE;
					}
				}else if("330".equals(FBILLTYPENUMBER)){
					easArEntryIds.add(FBILLENTRYID);
					if(arBillMinDate == null
						|| (FBILLDATE != null && arBillMinDate.getTime() > FBILLDATE.getTime())){
						arBillMinDate = FBILLDATE;
					}
					if(arBillMaxDate == null
						|| (FBILLDATE != null && arBillMaxDate.getTime() < FBILLDATE.getTime())){
						arBillMaxDate = FBILLDATE;
					}
				}
			}
		}
	}

	/**
	 * Chooses the open-ended query when enddate is null; otherwise it binds both window limits.
	 */
	private DataSet createWriteoffRecordTempData( ) {
		if(enddate == null) {
			DataSet dataSet = DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey()
				,SQL_WRITEOFFRECORD_TEMPDATE2,new Date[] {begindate});
			return dataSet;
		} else {
			DataSet dataSet = DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey()
				,SQL_WRITEOFFRECORD_TEMPDATE1,new Object[] {begindate,enddate});
			return dataSet;
		}
	}
}
