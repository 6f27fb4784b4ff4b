/*
 * Decides which business bills in one synchronisation operation may go on to cost-record
 * processing, and which are dropped with an error code and message. The constructor takes the
 * bills and the operation name, then loads their current database rows and their submitted or
 * audited cost records into id-keyed maps. doCheck runs checkCalStatus, then one branch per
 * operation: submit, audit, unaudit, material write-off, or a legal-check resync for unaudit.
 * Every rejection goes through addErrorMsg, which records the error and removes the id from the
 * shared success collections, so each later step sees only bills that passed the earlier ones.
 * Callers then read the surviving bills, errMap and isCancel; setParams and setCalProcessContext
 * must be called before doCheck when the legal-check flag or the buffer pool is used.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeBufferPoolManager;
import kd.fi.cal.business.service.CalProcessContext;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalBillRuleCheckHelper;
import kd.fi.cal.common.helper.CalGroupAccountHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 单据同步业务单据校验类
 */
public class SyncOpLegalChecker {
	
	// 当前操作业务单据的集合
	private Map<Long, DynamicObject> successOpBizBillDycsMap = new HashMap<>(16);
	
	/**
	 * Ids of operated bills that have not failed yet; addErrorMsg removes failures, and the set is
	 * the id filter for both loaders and for the buffer-pool lookups.
	 */
	private Set<Long> successOpBizBillIds = new HashSet<>(16);
	
	/**
	 * Database rows of the operated bills, loaded by loadBizBillIdDycsMap; an operated bill with
	 * no entry here was not found in the database, which the audit and unaudit checks treat as
	 * deleted.
	 */
	private Map<Long, DynamicObject> sucessDbBizBillIdDycsMap = new HashMap<>(16);
	
	// 异常业务单据的集合，key为业务单据的id，value为存放错误码和错误信息的对象
	private Map<Long, SynBillErrInfo> errMap = new HashMap<>(32);
	
	// 当前操作的实体
	private String entity = "";
	
	// 当前操作名称
	private String opName = "";
	
	/**
	 * Bill id to its cost record (cal_initbill row for im_initbill) whose billstatus is B or C;
	 * records in any other status never enter this map, so those bills count as having no record.
	 */
	private Map<Long, DynamicObject> sucessBizBillIdDBCostRecordMap = new HashMap<>(16);
	
	/**
	 * Bill id to true when its record's calstatus is B or C, filled regardless of billstatus;
	 * addErrorMsg never removes entries from it.
	 */
	private Map<Long, Boolean> sucessBizBillIdCalIngMap = new HashMap<>(16);
	
	/**
	 * Set when submitted cost records are queued for deletion during unaudit or the legal-check
	 * resync; callers read it through isCancel.
	 */
	private boolean cancel = false;
	
	/**
	 * During unaudit, collects operated bills whose stored status is B while their cost record is
	 * C; doCancelCalTimeLargeEqualInvTime skips these instead of cancelling them.
	 */
	private List<DynamicObject> reExecuteSubmitBizDycs = new ArrayList<>(16);

	/**
	 * A non-null "legalCheck" entry switches doCheck and checkCalStatus to resync mode; null
	 * leaves the normal checks in force.
	 */
	private Map params = null;
	
	/**
	 * Whether the business entity's metadata defines lastupdatetime; it decides the fields
	 * loadBizBillIdDycsMap selects and which timestamp getModifytime returns for both bills and
	 * cost records.
	 */
	private boolean containsLastupdatetimeField = true;
	
	/**
	 * Receives the buffer-pool bill ids; must be set before insertBufferPool runs with a non-empty
	 * id set.
	 */
	private CalProcessContext calProcessContext;
	
	/**
	 * A null or empty array returns at once, leaving opName and entity empty and every map empty.
	 * The entity name comes from the first bill, so all bills are treated as one entity type. The
	 * id set must be filled before the two loaders run, because both use it as their query filter.
	 */
	public SyncOpLegalChecker(DynamicObject[] curOpBizBillDycs,String opName) {
		if(curOpBizBillDycs == null || curOpBizBillDycs.length < 1){
			return;
		}
		this.opName=opName;
		this.entity = curOpBizBillDycs[0].getDataEntityType().getName();
		for (DynamicObject bizBillDyc : curOpBizBillDycs) {
			long id = bizBillDyc.getLong("id");
			successOpBizBillIds.add(id);
			successOpBizBillDycsMap.put(id, bizBillDyc);
		}
		
		// Computed before loadBizBillIdDycsMap, which reads it to decide whether to select
		// lastupdatetime.
		containsLastupdatetimeField = EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("lastupdatetime");
		loadCostRecord();
		loadBizBillIdDycsMap();
	}
	
	// 执行校验，遍历不同的操作调用不同的处理逻辑
	public void doCheck() {
		// Runs before any branch, so bills already being calculated are removed first; an opName
		// matching none of the branches gets only this check.
		checkCalStatus();

		// In legal-check mode only the resync runs, and it acts only for unaudit; other operations
		// stop after checkCalStatus.
		if(params != null && params.get("legalCheck") != null){
			reSyncUnAuditDelSubCostRecBill();
			return;
		}
		if(ActionEnum.SUBMIT.getValue().equals(this.opName)) {
			doCheckSubmit();
		}else if(ActionEnum.AUDIT.getValue().equals(this.opName)){
			doCheckAudit();
		}else if(ActionEnum.UN_AUDIT.getValue().equals(this.opName)){
			doCheckUnAudit();
		}else if(ActionEnum.MATERIALWRITEOFF.getValue().equals(this.opName)){
			doCheckMatWriteOff();
		}
	}
	
	// 提交时针对单据的校验
	public void doCheckSubmit() {
		String saveMsg = ResManager.loadKDString("\u4e1a\u52a1\u5355\u636e\u662f\u6682\u5b58\u72b6\u6001\uff0c\u8be5\u4efb\u52a1\u53d6\u6d88\u3002","SyncBizBill4SubmitServiceProcess_21", "fi-cal-business",new Object[0]);
		// ①提交的单据是否保存
		Collection<DynamicObject> tmpSucessDbBizBillIdDycs = new ArrayList<>(sucessDbBizBillIdDycsMap.values());
		// Step one rejects bills whose stored status is A with code 5. Every loop walks a copy
		// because addErrorMsg removes entries from the map being read.
		for(DynamicObject dbBizBillDyc:tmpSucessDbBizBillIdDycs) {
			String dbBizBillStatus = dbBizBillDyc.getString("billstatus");
			boolean dbBizBillIsSave = "A".equals(dbBizBillStatus);
			if(dbBizBillIsSave) {
				addErrorMsg(dbBizBillDyc.getLong("id"),"5",saveMsg);
			}
		}
		
		// ②核算成本记录的修改时间大于等于业务单据的修改时间，业务已经处理结束，不需要重新进行同步
		tmpSucessDbBizBillIdDycs = new ArrayList<>(sucessDbBizBillIdDycsMap.values());
		for(DynamicObject dbBizBillDyc:tmpSucessDbBizBillIdDycs) {
			long dbBizBillId = dbBizBillDyc.getLong("id");
			DynamicObject dbCostRecordDyc = sucessBizBillIdDBCostRecordMap.get(dbBizBillId);
			// Bills without a submitted or audited record, or whose record time is zero, are not
			// judged by time.
			if(dbCostRecordDyc == null || getModifytime(dbCostRecordDyc)==0) {
				continue;
			}
			// Example: record time 1,000 ms and bill time 900 ms gives true, so the bill is
			// dropped with code 6 and message "IGNORE"; equal times drop it as well.
			boolean isRecordEqualBizBillModifyTime = getModifytime(dbCostRecordDyc) >= getModifytime(dbBizBillDyc);
			if(isRecordEqualBizBillModifyTime) {
					addErrorMsg(dbBizBillId,"6", "IGNORE");
				}
			}
		
		// ③成本记录的修改时间大于等于业务单据的修改时间时，取消该任务
		doCancelCalTimeLargeEqualInvTime();
		
	    String bizErrorMsg = ResManager.loadKDString("\u6838\u7b97\u5355\u540c\u6b65\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u5019\u3002","SyncBizBill4AfterAuditServiceProcess_1", "fi-cal-business",new Object[0]);			
		// ④成本记录的状态是审核，但是该成本记录的修改时间小于单据的修改时间，则提示用户
		tmpSucessDbBizBillIdDycs = new ArrayList<>(sucessDbBizBillIdDycsMap.values());
		// Step two already removed every bill whose record is at least as new, so any bill with a
		// record that reaches this loop has an older record.
		for (DynamicObject dbBizBillDyc : tmpSucessDbBizBillIdDycs) {
			long dbBizBillId = dbBizBillDyc.getLong("id");
			DynamicObject dbCostRecordDyc = sucessBizBillIdDBCostRecordMap.get(dbBizBillId);
			if (dbCostRecordDyc == null || getModifytime(dbCostRecordDyc) == 0) {
				continue;
			}
			String dbBizBillStatus = dbBizBillDyc.getString("billstatus");
			boolean dbBizBillIsSubmitOrAudit = "B".equals(dbBizBillStatus) || "C".equals(dbBizBillStatus);
			String dbCostRecordStatus = dbCostRecordDyc.getString("billstatus");
			boolean dbCostRecordIsAudit = "C".equals(dbCostRecordStatus);
			boolean recordLessBizBillModifyTime = getModifytime(dbCostRecordDyc) < getModifytime(dbBizBillDyc);

			// 单据的修改时间大于成本记录的修改时间，成本记录的状态也是审核，校验不通过
			if (dbBizBillIsSubmitOrAudit && recordLessBizBillModifyTime && dbCostRecordIsAudit) {
				// Example: bill in C at 900 ms, record in C at 800 ms gives code 3; a record still
				// in B passes.
				addErrorMsg(dbBizBillId, "3", bizErrorMsg);
			}
		}
	}

	/**
	 * Returns epoch milliseconds: lastupdatetime when the business entity has that field and this
	 * row's value is non-null, otherwise modifytime. The same flag governs cost-record rows, whose
	 * query always selects lastupdatetime.
	 */
	private long getModifytime(DynamicObject dbCostRecordDyc) {
		if (containsLastupdatetimeField && null != dbCostRecordDyc.getDate("lastupdatetime")) {
			return dbCostRecordDyc.getDate("lastupdatetime").getTime();
		}
		return dbCostRecordDyc.getDate("modifytime").getTime();
	}

	// 审核时针对单据的校验；
	private void doCheckAudit() {
		// ①校验业务单据是否满足过滤条件
		CalBillRuleCheckHelper calBillRuleCheckHelper = new CalBillRuleCheckHelper(entity, successOpBizBillIds);
		// 这里不校验单据状态是否等于审核状态
		calBillRuleCheckHelper.addSkipProperty("billstatus");
		// Returns the ids that fail the mapped filter conditions, with billstatus left out of the
		// comparison by the skip property above.
		Set<Long> failBillIds = calBillRuleCheckHelper.check();
		// With no rule in use, every remaining bill fails with code 5 and the method ends; the
		// local copy shadows the field so addErrorMsg can remove from the field during the loop.
		if(calBillRuleCheckHelper.isNoUseRules()) {
			String msg = ResManager.loadKDString("\u4e1a\u52a1\u5355\u636e\u6ca1\u6709\u914d\u7f6e\u6620\u5c04\u5173\u7cfb\u3002","SyncBizBill4AuditServiceProcess_1", "fi-cal-business",new Object[0]);
			Set<Long> successOpBizBillIds = new HashSet<>(this.successOpBizBillIds);
			for (Long failId : successOpBizBillIds) {
				addErrorMsg(failId,"5",msg);
			}
			return;
		}
		String notMatchCalRuleMsg = ResManager.loadKDString("\u4e1a\u52a1\u5355\u636e\u4e0d\u6ee1\u8db3\u6838\u7b97\u5355\u914d\u7f6e\u7684\u8fc7\u6ee4\u6761\u4ef6\u3002","SyncBizBill4AuditServiceProcess_4", "fi-cal-business",new Object[0]);
		for (Long failId : failBillIds) {
			addErrorMsg(failId,"5",notMatchCalRuleMsg);
		}

		// ②单据是否审核
		String unAuditMsg = ResManager.loadKDString("\u4e1a\u52a1\u5355\u636e\u672a\u5ba1\u6838\uff0c\u8be5\u4efb\u52a1\u53d6\u6d88\u3002","SyncBizBill4AuditServiceProcess_25", "fi-cal-business",new Object[0]);
		Collection<DynamicObject> tmpSuccessOpBizBillDycs = new ArrayList<>(successOpBizBillDycsMap.values());
		boolean isBizFinInt=ScmParamsHelper.isEnable("INV0005");//业财一体化开关打开时，不校验业务单据未审核
		for(DynamicObject bizBillDyc : tmpSuccessOpBizBillDycs) {
			boolean isAudit = "C".equals(bizBillDyc.getString("billstatus"));
			// With the switch on, no bill fails for its status here; with it off, any status other
			// than C fails with code 5.
			if(!isAudit&&!isBizFinInt) {
				addErrorMsg(bizBillDyc.getLong("id"),"5",unAuditMsg);
			}
		}
		
		// ③核算成本记录不存在,则需要重新进行处理
		String notSyncMsg = ResManager.loadKDString("\u6838\u7b97\u5355\u540c\u6b65\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u5019\u3002","SyncBizBill4AfterAuditServiceProcess_1", "fi-cal-business",new Object[0]);
		String deleteMsg = ResManager.loadKDString("\u4e1a\u52a1\u5355\u636e\u5df2\u5220\u9664\u3002","CalServiceReExcuteOP_5", "fi-cal-opplugin",new Object[0]);
		List<DynamicObject> retryBizBillDycs = new ArrayList<>(16);
		tmpSuccessOpBizBillDycs = new ArrayList<>(successOpBizBillDycsMap.values());
		for (DynamicObject bizBillDyc : tmpSuccessOpBizBillDycs) {
			// Looks up the database row; null means the bill is no longer stored, so it fails with
			// code 5.
			DynamicObject dbBizBillDyc = sucessDbBizBillIdDycsMap.get(bizBillDyc.getLong("id"));
			if(dbBizBillDyc == null) {
				addErrorMsg(bizBillDyc.getLong("id"),"5",deleteMsg);
				continue;
			}
			DynamicObject costRecordDyc = sucessBizBillIdDBCostRecordMap.get(bizBillDyc.getLong("id"));
			// No submitted or audited record yet: code 3, and the bill is kept in the retry list,
			// which addQueue dispatches at the end even though the bill has left the success
			// collections.
			if(costRecordDyc== null ) {
				addErrorMsg(bizBillDyc.getLong("id"),"3",notSyncMsg);
				retryBizBillDycs.add(bizBillDyc);
			}
		}
	 
		// ④核算成本记录已审核时：修改时间大于等于业务单据的修改时间则取消任务，否则审核失败；
		// 核算成本记录已提交且修改时间小于业务单据的修改时间时，提示同步未完成
	    String cancelMsg = ResManager.loadKDString("\u6838\u7b97\u5355\u5df2\u91cd\u65b0\u540c\u6b65\uff0c\u8be5\u4efb\u52a1\u53d6\u6d88\u3002","SyncBizBill4SubmitServiceProcess_22", "fi-cal-business",new Object[0]);
		String dulErrorMsg = ResManager.loadKDString("\u6838\u7b97\u6210\u672c\u8bb0\u5f55\u5df2\u662f\u5ba1\u6838\u72b6\u6001\uff0c\u5ba1\u6838\u5931\u8d25\u3002","SyncBizBill4AuditNewServiceProcess_1", "fi-cal-business",new Object[0]);
		Collection<DynamicObject> tmpSucessDbBizBillIdDycs = new ArrayList<>(sucessDbBizBillIdDycsMap.values());
		// Only bills with both a database row and a record reach the time test, since step three
		// removed the rest.
		for(DynamicObject dbBizBillDyc:tmpSucessDbBizBillIdDycs) {
			long dbBizBillId = dbBizBillDyc.getLong("id");
			DynamicObject costRecordDyc = sucessBizBillIdDBCostRecordMap.get(dbBizBillId);
			if(costRecordDyc == null || getModifytime(costRecordDyc)==0) {
				continue;
			}
			String costRecordBillStatus = costRecordDyc.getString("billstatus");
			// Example: record in C at 1,000 ms against bill at 900 ms is cancelled with code 5;
			// record in C at 800 ms against bill at 900 ms fails with code 3.
			if("C".equals(costRecordBillStatus)) {
				boolean recordLargeEqualBizBillModifyTime = getModifytime(costRecordDyc) >= getModifytime(dbBizBillDyc);
				if(recordLargeEqualBizBillModifyTime) {
					addErrorMsg(dbBizBillId,"5",cancelMsg);
				}else {
					addErrorMsg(dbBizBillId,"3",dulErrorMsg);
				}
			}else {
				// Records in this map are B or C, so this branch handles B: an older B record
				// fails with code 3, and an equal or newer one passes.
				boolean recordLessThanBizBillModifyTime = getModifytime(costRecordDyc) < getModifytime(dbBizBillDyc);
				if("B".equals(costRecordBillStatus) && recordLessThanBizBillModifyTime) {
					addErrorMsg(dbBizBillId,"3",notSyncMsg);
				}
			}
		}
	
		// 重新执行未执行的单据任务
		addQueue(retryBizBillDycs);
	}
	
	// 反审核时针对单据的校验
	private void doCheckUnAudit() {
		// ①校验业务单据是否满足过滤条件
		CalBillRuleCheckHelper calBillRuleCheckHelper = new CalBillRuleCheckHelper(entity, successOpBizBillIds);
		// 这里不校验单据状态是否等于审核状态
		calBillRuleCheckHelper.addSkipProperty("billstatus");
		// failBillIds is used further down only for bills that have no cost record.
		Set<Long> failBillIds = calBillRuleCheckHelper.check();
		if(calBillRuleCheckHelper.isNoUseRules()) {
			String msg = ResManager.loadKDString("\u4e1a\u52a1\u5355\u636e\u6ca1\u6709\u914d\u7f6e\u6620\u5c04\u5173\u7cfb\u3002","SyncBizBill4AuditServiceProcess_1", "fi-cal-business",new Object[0]);
			Set<Long> successOpBizBillIds = new HashSet<>(this.successOpBizBillIds);
			for (Long failId : successOpBizBillIds) {
				addErrorMsg(failId,"5",msg);
			}
			return;
		}
		String notMatchCalRuleMsg = ResManager.loadKDString("\u4e1a\u52a1\u5355\u636e\u4e0d\u6ee1\u8db3\u6838\u7b97\u5355\u914d\u7f6e\u7684\u8fc7\u6ee4\u6761\u4ef6\u3002","SyncBizBill4AuditServiceProcess_4", "fi-cal-business",new Object[0]);
		
		// A snapshot, because addErrorMsg removes entries from successOpBizBillDycsMap while the
		// loop runs.
		Map<Long, DynamicObject> tmpSuccessOpBizBillDycsMap = new HashMap<>(successOpBizBillDycsMap);
		String saveMsg = ResManager.loadKDString("\u6838\u7b97\u6210\u672c\u8bb0\u5f55\u5df2\u5220\u9664\u3002","SyncOpLegalChecker_0", "fi-cal-business",new Object[0]);
		String unSyncMsg = ResManager.loadKDString("\u5355\u636e\u672a\u540c\u6b65\u5b8c\u6210\uff0c\u5220\u9664\u6838\u7b97\u6210\u672c\u8bb0\u5f55\u5931\u8d25\u3002","DeleteCostRecordServiceProcess_1", "fi-cal-business",new Object[0]);
		String bizDelMsg = ResManager.loadKDString("\u4e1a\u52a1\u5355\u636e\u5df2\u5220\u9664\u3002","CalServiceReExcuteOP_5", "fi-cal-opplugin",new Object[0]);
		List<DynamicObject> deleteBizBillDycs = new ArrayList<>(16);
		List<DynamicObject> retryBizDycs = new ArrayList<>(16);
		// The manager groups ids currently being calculated by action name; ids under unaudit are
		// rejected in the loop, and ids under any other action are parked until the end.
		CalInTimeBufferPoolManager manager = new CalInTimeBufferPoolManager();
		// 获取正在核算中的单据，按操作分组
		Map<String, Set<Long>> calIngActionNameBizBillIdsMap = manager
				.getCalIngActionNameBizBillIdsMap(successOpBizBillIds);
		Set<Long> revCalIngBizBillIds = new HashSet<>(16);
		Set<Long> posCalIngBizBillIds = new HashSet<>(16);
		Set<Long> needCalInTimeBizBillIds = new HashSet<>(16);
		for (Map.Entry<String, Set<Long>> actionBizBillIdsEnt : calIngActionNameBizBillIdsMap.entrySet()) {
			if (ActionEnum.UN_AUDIT.getValue().equals(actionBizBillIdsEnt.getKey())) {
				// 反审核中
				revCalIngBizBillIds.addAll(actionBizBillIdsEnt.getValue());
			} else {
				// 审核或其他中
				posCalIngBizBillIds.addAll(actionBizBillIdsEnt.getValue());
			}
		}
		String calIngMsg = ResManager.loadKDString("\u6838\u7b97\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002","SyncOpLegalChecker_1", "fi-cal-business",new Object[0]);
		for(Map.Entry<Long, DynamicObject> item:tmpSuccessOpBizBillDycsMap.entrySet()) {
			// 核算成本记录中包含当前业务单据ID，说明已经生成了核算单，否则没有生成核算单
			if(sucessBizBillIdDBCostRecordMap.containsKey(item.getKey())) {
				// 业务单据不在核算中，才可执行后续处理
				if(revCalIngBizBillIds.contains(item.getKey())) {
					// 核算成本记录正在反审核,不处理
					addErrorMsg(item.getKey(), "3", calIngMsg);
					continue;
				}
				if(posCalIngBizBillIds.contains(item.getKey())) {
					// 核算成本记录正在审核或其他，不处理
					needCalInTimeBizBillIds.add(item.getKey());
					// Parked bills get their code 3 and buffer-pool entry only after the later
					// checks have run.
					continue;
				}
				
				DynamicObject costRecordDyc = sucessBizBillIdDBCostRecordMap.get(item.getKey());
				DynamicObject bizBill4db = sucessDbBizBillIdDycsMap.get(item.getKey());
				// 核算单到业务单据的状态为保存/删除时，允许删除
				boolean invBillStatusIsSave = bizBill4db!=null && "A".equals(bizBill4db.getString("billstatus"));
				// 核算成本记录的状态是已提交
				boolean calRecordBillStatusIsSubmit = "B".equals(costRecordDyc.getString("billstatus"));
				// 核算单到业务单据不存在 或为暂存状态时，允许删除。
				boolean isBizBillDelOrSave = bizBill4db == null || invBillStatusIsSave;
				// False when the bill row is missing; the missing-row case is covered by
				// isBizBillDelOrSave instead.
				boolean isRecordLessEqualBizBillModifyTime = bizBill4db!=null && getModifytime(costRecordDyc)<=getModifytime(bizBill4db);
				// 如果单据不存在 或为保存或核算单修改时间小于等于业务单据修改时间
				if((isBizBillDelOrSave || isRecordLessEqualBizBillModifyTime) && calRecordBillStatusIsSubmit) {
					// Queued for deletion only when the record is B and the bill is missing,
					// saved, or not older than the record. Example: record at 900 ms and bill in B
					// at 1,000 ms is deleted; record at 1,100 ms fails with code 3.
					deleteBizBillDycs.add(item.getValue());
					this.cancel=true;
				}else {
					// A C record gets no error here; doCancelCalTimeLargeEqualInvTime and
					// checkVoucher still judge it.
					if(!"C".equals(costRecordDyc.getString("billstatus"))) {
						addErrorMsg(item.getKey(),"3",unSyncMsg);
					}
				}
			}else {
				// No cost record: a bill still stored fails with code 5 if it misses the filter
				// rules or is saved, otherwise it is queued for retry with code 3.
				if(sucessDbBizBillIdDycsMap.containsKey(item.getKey())) {
					// 进入这里说明未生成核算成本记录
					if(failBillIds.contains(item.getKey())) {
						// 业务单据不满足核算单配置的过滤条件
						addErrorMsg(item.getKey(), "5", notMatchCalRuleMsg);
						continue;
					}
					// 业务单据到核算单的状态为保存时，不允许同步
					DynamicObject bizBill4db = sucessDbBizBillIdDycsMap.get(item.getKey());
					boolean invBillStatusIsSave = "A".equals(bizBill4db.getString("billstatus")) ;
					if(invBillStatusIsSave) {
						addErrorMsg(item.getKey(), "5", saveMsg);
					}else {
						retryBizDycs.add(successOpBizBillDycsMap.get(item.getKey()));
						addErrorMsg(item.getKey(), "3", unSyncMsg);
					}
				}else {
					// Neither a cost record nor a database row: code 5.
					addErrorMsg(item.getKey(), "5", bizDelMsg);
				}
			}
		}
		// 成本记录的修改时间大于等于业务单据的修改时间时，取消该任务
		doCancelCalTimeLargeEqualInvTime();
		// 当已生成凭证时，不允许反审核
		checkVoucher();
		
		// Bills rejected by the later checks keep that error and are not pooled; the rest get code
		// 3 here.
		needCalInTimeBizBillIds.removeAll(this.errMap.keySet());
		for (Long needCalInTimeBizBillId : needCalInTimeBizBillIds) {
			addErrorMsg(needCalInTimeBizBillId, "3", calIngMsg);
		}
		// Pool insertion happens before deletion of the queued records and before the retry
		// dispatch.
		insertBufferPool(needCalInTimeBizBillIds);
		new DeleteCalBillHelper().deleteCalBills(deleteBizBillDycs.toArray(new DynamicObject[0]));		
		
		// 重新执行未执行的单据任务
		addQueue(retryBizDycs);
	}

	/**
	 * An empty set returns without a query. The filter keeps non-initial, non-split cost-record
	 * entries of the three listed account types whose scheme and inventory type forward amounts,
	 * whose business type is outside the not-update list, and which pass the group-account filter.
	 */
	private void insertBufferPool(Set<Long> needCalInTimeBizBillIds) {
		if (needCalInTimeBizBillIds.isEmpty()) {
			return;
		}
		// 将需要即时核算的单据插入到缓冲池中
		QFilter qs = new QFilter("bizbillid", "in", needCalInTimeBizBillIds);
		qs.and("isinitbill", "=", Boolean.FALSE);
		qs.and("issplitcreate", "=", Boolean.FALSE);
		qs.and("entry.accounttype", "in", new String[] { AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(),
				AccountTypeEnum.FIN_FOUT.getValue(),
				AccountTypeEnum.STANDARDCOST.getValue() });
		qs.and("invscheme.isforwardamount", "=", Boolean.TRUE);
		qs.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);
		qs.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
		new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(qs);
		QFilter[] filter6 = qs.toArray();
		DynamicObjectCollection coll = QueryServiceHelper.query("cal_costrecord",
				"id,bizbillid,calbilltype,auditdate,costaccount,entry.material as material,entry.accounttype as accounttype,entry.id as entryid,entry.bizbillentryid as bizbillentryid,bookdate,entry.queuetype as queuetype",
				filter6);

		// requiresNew gives the insert its own transaction; any throwable marks it for rollback
		// and is rethrown, and close runs in every case.
		TXHandle t = TX.requiresNew();
		try {
			IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(coll, "cal_costrecord_subentity",
					ActionEnum.UN_AUDIT.getValue(), false);
			handle.insertIntoPool();
			// Publishes the ids the handle placed in the pool; calProcessContext must be non-null
			// here.
			calProcessContext.putCustomerParams("bufferPoolBizBills",
					handle.getBufferPoolBizBillids());
		} catch (Throwable throwable) {
			t.markRollback();
			throw throwable;
		} finally {
			t.close();
		}
	}

	/**
	 * Every bill still holding a cost record whose isvoucher is true fails with code 3.
	 */
	private void checkVoucher() {
		Map<Long, DynamicObject> tmpSucessBizBillIdDBCostRecordMap = new HashMap<>(sucessBizBillIdDBCostRecordMap);
		// 选中单据中存在单据已生成凭证
		for(Map.Entry<Long, DynamicObject> bizBillIdCostRecordDyc:tmpSucessBizBillIdDBCostRecordMap.entrySet()) {
			DynamicObject costRecordDyc = bizBillIdCostRecordDyc.getValue();
			// 初始化单据不判断是否已经生成凭证
			if("im_initbill".equals(this.entity)) {
				// loadCostRecord does not select isvoucher for im_initbill, and this check skips
				// that entity.
				continue;
			}
			boolean isvoucher =  costRecordDyc.getBoolean("isvoucher");
			if(isvoucher) {
				// 核算成本记录已经生成凭证，不允许反审核。
				String isVoucherMsg = ResManager.loadKDString("\u6838\u7b97\u6210\u672c\u8bb0\u5f55\u5df2\u7ecf\u751f\u6210\u51ed\u8bc1\uff0c\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\u3002","DeleteCostRecordServiceProcess_5", "fi-cal-business",new Object[0]);
				addErrorMsg(bizBillIdCostRecordDyc.getKey(),"3",isVoucherMsg);
			}
		}
	}
	
	/**
	 * Two modes. For unaudit it acts only in legal-check mode, rejecting and pooling ids being
	 * calculated under any action other than unaudit; for other operations it uses the calstatus
	 * flags from loadCostRecord.
	 */
	private void checkCalStatus() {
		// 核算中的单据不可继续操作
		String calIngMsg = ResManager.loadKDString("\u6838\u7b97\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002","SyncOpLegalChecker_1", "fi-cal-business",new Object[0]);
		// 反审核检查反审核的缓冲池
		if(ActionEnum.UN_AUDIT.getValue().equals(this.opName)) {
			boolean isReSync = params != null && params.get("legalCheck") != null;
			// Outside legal-check mode, unaudit does its own buffer-pool check in doCheckUnAudit.
			if(!isReSync){
				return;
			}
			CalInTimeBufferPoolManager manager = new CalInTimeBufferPoolManager();
			// 获取正在核算中的单据，按操作分组
			Map<String, Set<Long>> calIngActionNameBizBillIdsMap = manager.getCalIngActionNameBizBillIdsMap(successOpBizBillIds);
			Set<Long> revCalIngBizBillIds = new HashSet<>(16);
			Set<Long> posCalIngBizBillIds = new HashSet<>(16);
			Set<Long> needCalInTimeBizBillIds = new HashSet<>(16);
			for(Map.Entry<String, Set<Long>> actionBizBillIdsEnt:calIngActionNameBizBillIdsMap.entrySet()) {
				if(ActionEnum.UN_AUDIT.getValue().equals(actionBizBillIdsEnt.getKey())) {
					// 反审核中
					revCalIngBizBillIds.addAll(actionBizBillIdsEnt.getValue());
				}else {
					// 审核或其他中
					posCalIngBizBillIds.addAll(actionBizBillIdsEnt.getValue());
				}
			}

			Map<Long, DynamicObject> tmpSuccessOpBizBillDycsMap = new HashMap<>(successOpBizBillDycsMap);
			for(Map.Entry<Long, DynamicObject> item:tmpSuccessOpBizBillDycsMap.entrySet()) {

				if(posCalIngBizBillIds.contains(item.getKey())) {
					// 核算成本记录正在审核或其他，不处理
					needCalInTimeBizBillIds.add(item.getKey());
					addErrorMsg(item.getKey(), "3", calIngMsg);
				}
			}
			insertBufferPool(needCalInTimeBizBillIds);
			return;
		}

		
		// Only bills with a submitted or audited record are checked, so a calculating flag on a
		// record in another status is ignored.
		Map<Long, DynamicObject> tmpSucessBizBillIdDBCostRecordMap = new HashMap<>(sucessBizBillIdDBCostRecordMap);
		for(Map.Entry<Long, DynamicObject> bizBillIdCostRecordDyc:tmpSucessBizBillIdDBCostRecordMap.entrySet()) {
			Boolean isCalIng = sucessBizBillIdCalIngMap.get(bizBillIdCostRecordDyc.getKey());
			if(isCalIng != null && isCalIng) {
				addErrorMsg(bizBillIdCostRecordDyc.getKey(),"3",calIngMsg);
			}
		}
	}

	// 将错误的信息放入map,用于输出错误日志
	private void addErrorMsg(long bizBillId,String errType,String warnMsg) {
		// A later call for the same id replaces its earlier error. The id leaves the four success
		// collections, so every later step and every getter excludes it.
		errMap.put(bizBillId, new SynBillErrInfo(errType, warnMsg));
		// 将异常单据从集合中去掉
		successOpBizBillIds.remove(bizBillId);
		successOpBizBillDycsMap.remove(bizBillId);
		sucessBizBillIdDBCostRecordMap.remove(bizBillId);
		sucessDbBizBillIdDycsMap.remove(bizBillId);
	}
	
	// 加载业务单据ID关联的核算成本记录
	private void loadCostRecord() {
		// Split-created records are excluded, along with records the group-account filter removes.
		QFilter costBizBillIdf = new QFilter("bizbillid","in",successOpBizBillIds);
		// 如果是拆分生成的核算成本记录，拉取出来后不处理。
		costBizBillIdf.and("issplitcreate", "=", Boolean.FALSE);
		new CalGroupAccountHelper().addNotGroupAcctFilter4Bill(costBizBillIdf);
		String calEntity="cal_costrecord";
		String selectFields="id,bizbillid,billstatus,modifytime,lastupdatetime,isvoucher,calstatus";
		// Initial bills are matched against cal_initbill, whose field list has no isvoucher.
		if("im_initbill".equals(this.entity)){
			calEntity="cal_initbill";
			selectFields="id,bizbillid,billstatus,modifytime,lastupdatetime,calstatus";
		}
		DynamicObjectCollection dbCostRecordDycs = QueryServiceHelper.query(calEntity,selectFields,new QFilter[]{costBizBillIdf});
		for(DynamicObject record:dbCostRecordDycs) {
			long bizbillid = record.getLong("bizbillid");
			String status = record.getString("billstatus");
			String calStatus = record.getString("calstatus");
			// 记录已提交或已审核的核算成本记录
			if("B".equals(status) || "C".equals(status)) {
				// If several records share a bill id, the one returned last stays in the map.
				sucessBizBillIdDBCostRecordMap.put(bizbillid, record);
			}
			// 记录正在核算中的单据，用于显示正在核算中的信息
			if("B".equals(calStatus) || "C".equals(calStatus)) {
				// The calculating flag is set independently of billstatus.
				sucessBizBillIdCalIngMap.put(bizbillid, true);
			}
		}
	}
	
	// 加载业务单据id的业务单据动态对象
	private void loadBizBillIdDycsMap() {
		// Ids the query does not return stay out of the map and are later treated as deleted
		// bills.
		QFilter bizBillIdf = new QFilter("id","in",successOpBizBillIds);
		
		String selectFields = "id,modifytime,billstatus";
		// Selected only when the entity has the field, so getModifytime can read it for bill rows.
		if(containsLastupdatetimeField){
			selectFields += ",lastupdatetime";
		}
		DynamicObjectCollection dbBizBills = QueryServiceHelper.query(this.entity,selectFields,new QFilter[]{bizBillIdf});
		for(DynamicObject item :dbBizBills) {
			sucessDbBizBillIdDycsMap.put(item.getLong("id"), item);
		}
	}
	
	// 需要重新执行的单据加入队列
	private void addQueue(List<DynamicObject> bizBills) {
		// Null or empty lists dispatch nothing.
		if(bizBills == null || bizBills.isEmpty()) {
			return;
		} 
		Map param = new HashMap(16);
		// 参数设置一个重新执行的标识；
		param.put("retry", "1");
		// Invokes the cal business service with the same operation name, the retry flag "1" and
		// the bills as an array.
		DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService", new Object[] {opName,param,bizBills.toArray(new DynamicObject[0])});
	}
	
	// 成本记录的修改时间大于等于业务单据的修改时间时，取消该任务
	private void doCancelCalTimeLargeEqualInvTime() {
		// Shared by submit and unaudit. Example: bill in B at 900 ms with record at 1,000 ms fails
		// with code 5.
		String warnMsg = ResManager.loadKDString("\u6838\u7b97\u5355\u5df2\u91cd\u65b0\u540c\u6b65\uff0c\u8be5\u4efb\u52a1\u53d6\u6d88\u3002","SyncBizBill4SubmitServiceProcess_22", "fi-cal-business",new Object[0]);
		Collection<DynamicObject> tmpSucessDbBizBillIdDycs = new ArrayList<>(sucessDbBizBillIdDycsMap.values());
		for(DynamicObject dbBizBillDyc:tmpSucessDbBizBillIdDycs) {
			long dbBizBillId = dbBizBillDyc.getLong("id");
			DynamicObject dbCostRecordDyc = sucessBizBillIdDBCostRecordMap.get(dbBizBillId);
			if(dbCostRecordDyc == null || getModifytime(dbCostRecordDyc)==0) {
				continue;
			}
			String dbBizBillStatus = dbBizBillDyc.getString("billstatus");
			boolean dbBizBillIsSubmitOrAudit = "B".equals(dbBizBillStatus) || "C".equals(dbBizBillStatus);
			boolean recordLargeEqualBizBillModifyTime = getModifytime(dbCostRecordDyc) >= getModifytime(dbBizBillDyc)  ;
			// 反审核时，核算成本记录已审核且业务单据为提交状态
			boolean dbCostIsAuditAndDbBizBillIsSubmit =ActionEnum.UN_AUDIT.getValue().equals(opName)&&"C".equals(dbCostRecordDyc.getString("billstatus"))&&"B".equals(dbBizBillStatus);
			// Under unaudit, a C record with a B bill is collected for resubmission and skips the
			// time test.
			if(dbCostIsAuditAndDbBizBillIsSubmit){
				// 记录需要重新提交的业务单据
				reExecuteSubmitBizDycs.add(successOpBizBillDycsMap.get(dbBizBillId));
				continue;
			}
			if(dbBizBillIsSubmitOrAudit && recordLargeEqualBizBillModifyTime) {
					addErrorMsg(dbBizBillId,"5",warnMsg);
			}
		}
		
	}
	
	public boolean isCancel() {
		return this.cancel;
	}
	
	/**
	 * Returns the live map, so removals by later checks and changes made by callers are visible to
	 * both sides.
	 */
	public Map<Long,DynamicObject> getSuccessOpBizBillDycs(){
		return successOpBizBillDycsMap;
	}
	
	public Set<Long> getSuccessOpBizBillIds(){
		return successOpBizBillIds;
	}
	
	/**
	 * Replaces only the id set; the bill maps are left as they are, and addErrorMsg removes from
	 * the new set.
	 */
	public void setSuccessOpBizBillIds(Set<Long> successOpBizBillIds) {
	    this.successOpBizBillIds = successOpBizBillIds;
	}

	public Map<Long, DynamicObject> getSucessDbBizBillIdDycsMap() {
		return sucessDbBizBillIdDycsMap;
	}
	
	public Map<Long, SynBillErrInfo> getErrMap() {
		return errMap;
	}
	
	public Map<Long, DynamicObject> getSucessBizBillIdDBCostRecordMap() {
		return sucessBizBillIdDBCostRecordMap;
	}
	public void setParams(Map params) {
		this.params = params;
	}
	
	public void setCalProcessContext(CalProcessContext calProcessContext) {
		this.calProcessContext = calProcessContext;
	}

	/**
	 * 反审核重新校验时，删除已提交状态的核算成本记录
	 */
	private void reSyncUnAuditDelSubCostRecBill() {
		// Acts only for unaudit; other operations return without deleting anything.
		if(!ActionEnum.UN_AUDIT.getValue().equals(this.opName)) {
			return;
		}

		// Every remaining bill whose record is B is queued for deletion and sets the cancel flag,
		// with no time or bill-status test; C records stay.
		Map<Long, DynamicObject> tmpSuccessOpBizBillDycsMap = new HashMap<>(successOpBizBillDycsMap);
		List<DynamicObject> deleteBizBillDycs = new ArrayList<>(16);
		for(Map.Entry<Long, DynamicObject> item:tmpSuccessOpBizBillDycsMap.entrySet()) {
			if(sucessBizBillIdDBCostRecordMap.containsKey(item.getKey())) {
				DynamicObject costRecordDyc = sucessBizBillIdDBCostRecordMap.get(item.getKey());
				boolean calRecordBillStatusIsSubmit = "B".equals(costRecordDyc.getString("billstatus"));
				if(calRecordBillStatusIsSubmit) {
					deleteBizBillDycs.add(item.getValue());
					this.cancel=true;
				}
			}
		}
		new DeleteCalBillHelper().deleteCalBills(deleteBizBillDycs.toArray(new DynamicObject[0]));
	}

	/**
	 * Material write-off only compares times: a bill whose record is older fails with code 3, for
	 * example record at 800 ms against bill at 900 ms; bills without a record pass.
	 */
	private void doCheckMatWriteOff() {
		List<DynamicObject> tmpSucessDbBizBillIdDycs = new ArrayList<>(sucessDbBizBillIdDycsMap.values());
		String bizErrorMsg = ResManager.loadKDString("\u6838\u7b97\u5355\u540c\u6b65\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u5019\u3002","SyncBizBill4AfterAuditServiceProcess_1", "fi-cal-business",new Object[0]);
		for(DynamicObject dbBizBillDyc:tmpSucessDbBizBillIdDycs) {
			long dbBizBillId = dbBizBillDyc.getLong("id");
			DynamicObject dbCostRecordDyc = sucessBizBillIdDBCostRecordMap.get(dbBizBillId);
			if(dbCostRecordDyc == null || getModifytime(dbCostRecordDyc)==0) {
				continue;
			}
			// 如果成本记录的修改时间小于单据的修改时间，则提示同步未完成
			boolean recordLessBizBillModifyTime = getModifytime(dbCostRecordDyc) < getModifytime(dbBizBillDyc) ;
			if(recordLessBizBillModifyTime){
				addErrorMsg(dbBizBillId,"3",bizErrorMsg);
			}
		}
	}
}
