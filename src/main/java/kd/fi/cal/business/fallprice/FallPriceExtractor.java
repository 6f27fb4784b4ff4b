/*
 * Runs the fall-price provision extraction, either in the current thread or as background jobs.
 * extract() walks the material, material-group and ware-group settings of the held
 * FallPriceExtractParam in that order and joins the messages returned by doExtract. extractAsync()
 * reads the fallprice_split_invorg parameter and dispatches either one job or one job per
 * inventory organization, each carrying a Base64 copy of the parameter. For each setting,
 * doExtract caches the chosen material range, takes a distributed lock inside a transaction and
 * lets an expiry-based or age-based calculator build the provision bill.
 */
package kd.fi.cal.business.fallprice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.common.helper.CalDLockHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class FallPriceExtractor {
	
	/**
	 * In the default instance all three setting lists are empty, so extract() returns an empty
	 * string until a filled parameter is set.
	 */
	private FallPriceExtractParam fallPriceExtractParam = new FallPriceExtractParam();

    /**
     * Stays null until a range filter matches a material. Ids are added but never cleared, so
     * repeated doExtract calls on one instance share this set.
     */
    private Set<Long> userSelMatIdsCache = null;

    public String extract() {
    	StringBuilder execMsgSB = new StringBuilder();
        for (FallPriceSettingParam fallPriceParam : fallPriceExtractParam.getMatFallPriceParam()) {
        	execMsgSB.append(doExtract(fallPriceParam));
        }
        for (FallPriceSettingParam fallPriceParam : fallPriceExtractParam.getMatGroupFallPriceParam()) {
        	execMsgSB.append(doExtract(fallPriceParam));
        }
        for (FallPriceSettingParam fallPriceParam : fallPriceExtractParam.getWareGroupFallPriceParam()) {
            execMsgSB.append(doExtract(fallPriceParam));
        }
        return execMsgSB.toString();
    }

    public void extractAsync() {
        Boolean isSplitInvOrg = CalDbParamServiceHelper.getBoolean("fallprice_split_invorg");
        // 按库存组织拆分异步任务
        if (isSplitInvOrg) {
            dispatchSplitInvOrgTask();
        } else {
            dispatchTask("", this.fallPriceExtractParam);
        }
    }

    private void dispatchSplitInvOrgTask() {
    	// 获取有库存的库存组织
        Set<Long> invOrgIdSet = this.fallPriceExtractParam.getSelInvOrgIds();
        if (this.fallPriceExtractParam.getSelInvOrgIds().isEmpty()) {
        	// 未选库存组织时，取当前期间有结存的库存组织
            DBRoute dbRoute = new DBRoute("cal");
            // Picks organizations with a balance row whose range covers the current period. For
            // period 5, a row with fperiod 3 and fendperiod 7 qualifies, and a row with fendperiod
            // 5 does not.
            String sql = "select fstorageorgunitid from t_cal_bal where fcostaccountid = ? and fperiod <= ? and fendperiod > ? group by fstorageorgunitid";
            Object[] paramObjs = new Object[] { this.fallPriceExtractParam.getCostAccountId(), this.fallPriceExtractParam.getCurrentPeriodNum(), this.fallPriceExtractParam.getCurrentPeriodNum() };
            DataSet invOrgDs = DB.queryDataSet(this.getClass().getName(), dbRoute, sql, paramObjs);
            for (Row row : invOrgDs) {
            	invOrgIdSet.add(row.getLong("fstorageorgunitid"));
            }
        }
        //库存组织过滤
        QFilter orgIdsFilter = new QFilter("id", "in", invOrgIdSet);
        // Only organizations found in bos_org get a task; ids without a row there are dropped.
        Map<Long,String> invOrgNumNameMap = new HashMap<Long,String>(16);
        DataSet orgNumDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,number", new QFilter[]{orgIdsFilter}, null);
        for (Row row : orgNumDs) {
        	Long invOrgId = row.getLong("id");
        	String invOrgNum = row.getString("number");
        	invOrgNumNameMap.put(invOrgId, invOrgNum);
        }
		int i = 1;
		int size = invOrgNumNameMap.size();
        // With task 2 of 5, cost account CA01 and organization ORG9, the label reads
        // -【2/5】-【CA01-ORG9】. HashMap iteration order decides the numbering.
        String format = "-【%s/%s】-【%s-%s】";
		for (Map.Entry<Long, String> invOrgNumNameEntry : invOrgNumNameMap.entrySet()) {
			Long invOrgId = invOrgNumNameEntry.getKey(); 
			String invOrgNum = invOrgNumNameEntry.getValue();
			// The same parameter object is changed in each round. dispatchTask serializes it at
			// once, so each job carries the organization set in its own round.
			this.fallPriceExtractParam.setInvOrgId(invOrgId);
			this.fallPriceExtractParam.setInvOrgNum(invOrgNum);
            String batchStr = String.format(format, i, size, this.fallPriceExtractParam.getCostAccountNum(), invOrgNum);
            dispatchTask(batchStr, this.fallPriceExtractParam);
			i++;
		}
        
        // 没有库存组织时仍提交一个任务
        if (invOrgNumNameMap.isEmpty()) {
        	// Sends one job with organization 0 and a label of -【0/0】-【account-0】, so the run
        	// still yields a task.
        	this.fallPriceExtractParam.setInvOrgId(0L);
        	this.fallPriceExtractParam.setInvOrgNum("0");
            String batchStr = String.format(format, 0, 0, this.fallPriceExtractParam.getCostAccountNum(), "0");
            dispatchTask(batchStr, this.fallPriceExtractParam);
        }
	}

	private void dispatchTask(String batchStr, FallPriceExtractParam fallPriceExtractParam) {
		Map<String, Object> jobParams = new HashMap<String, Object>(16);
        // Serializing here takes a snapshot of the current field values, which lets the caller
        // change the same object for the next task.
        jobParams.put("param", SerializationUtils.serializeToBase64(fallPriceExtractParam));
        JobInfo job = new JobInfo();
        String opName = String.format(ResManager.loadKDString("提取跌价准备 操作人:%1$s", "FallPriceExtractor_0", "fi-cal-business", new Object[0]), RequestContext.get().getUserName());
        opName += batchStr;
        job.setName(opName);
        job.setName(opName);
        job.setTaskDefineId("2TEE2R//S16Z");
        job.setJobType(JobType.REALTIME);
        job.setParams(jobParams);
        job.setAppId("cal");
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.fi.cal.formplugin.fallprice.FallPriceExtractTask");
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        JobClient.dispatch(job);
	}

    public String doExtract(FallPriceSettingParam fallPriceParam) {
    	init();
    	String execMsg ="";
		try (TXHandle tx = TX.required();) {
			try {
		    	// Cost account 100 and setting 200 give the key fi/cal/extractfallprice/100@200.
		    	// In split mode, organization 300 is appended with no separator, giving
		    	// …100@200300.
		    	String dLockKey = String.format("fi/cal/extractfallprice/%s@%s",
		    			this.fallPriceExtractParam.getCostAccountId(), fallPriceParam.getSettingId());
		        // 按库存组织拆分提取异步任务
		        Boolean isSplitInvOrg = CalDbParamServiceHelper.getBoolean("fallprice_split_invorg");
		        if (isSplitInvOrg) {
		        	dLockKey += this.fallPriceExtractParam.getInvOrgId();
		        }
		        // 分布式锁，锁定对象：成本账簿id、跌价准备设置id;
		        // 注意：只在事务提交或回滚后解锁
		        DLock dLock = DLock.createReentrant(dLockKey);
		        // Registered before tryLock, so the release is arranged even when the lock is held
		        // elsewhere or the work throws.
		        CalDLockHelper.releaseLockAfterTxEnd(Collections.singletonList(dLock));

		        try (TraceSpan span = Tracer.create("FallPriceExtractor-doExtract", "FallPriceExtractor-doExtract")) {
		            // tryLock does not wait. When another run holds the key, only the in-progress
		            // message is returned.
		            if (dLock.tryLock()) {
			            IFallPriceProvCal provCal = null;
			            // Settings with shelf life enabled are calculated by expiry, and the rest
			            // by age.
			            if(fallPriceParam.getEnableShelfLife()) {
			            	provCal = new FallPriceExpiryProvCal(fallPriceParam, fallPriceExtractParam);
			            } else {
			            	provCal = new FallPriceAgeProvCal(fallPriceParam, fallPriceExtractParam);
			            }
			    		provCal.setUserSelMatIdsCache(userSelMatIdsCache);
			    		DataSet extractDataSet = provCal.getExtractDataSet();
			            String provBillNo = provCal.createProvBill(extractDataSet);
			            
			            // An empty bill number means no bill was created. It is reported as
			            // nothing to provision, or as already provisioned or reversed.
			            if (provBillNo.length() > 0) {
			            	execMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”下的跌价准备设置“%2$s”已生成计提单“%3$s”。", "FallPriceExtractor_1", "fi-cal-business", new Object[0]),
			            			this.fallPriceExtractParam.getCostAccountName(), fallPriceParam.getSeetingName(), provBillNo);
			            } else {
			            	execMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”下的跌价准备设置“%2$s”没有需要计提的物料、已经计提或冲回。", "FallPriceExtractor_2", "fi-cal-business", new Object[0]),
			            			this.fallPriceExtractParam.getCostAccountName(), fallPriceParam.getSeetingName());
			            }
		            } else {
		            	execMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”下的跌价准备设置“%2$s”正在计提，请稍后重试。", "FallPriceExtractor_3", "fi-cal-business", new Object[0]),
								this.fallPriceExtractParam.getCostAccountName(), fallPriceParam.getSeetingName());
		            }
		        }
			} catch (Exception e) {
				// Marks the transaction for rollback before rethrowing, so no partial bill is
				// committed.
				tx.markRollback();
				throw e;
			}
		}
		return execMsg;
	}

    /**
     * 初始化相关数据
     */
	private void init() {
		cacheUserSelMatIds();
	}
    
    /**
     * With from ids [5], from number M001 and to number M100, this yields number >= M001 and
     * number <= M100. From ids [5, 6] yield id in (5, 6) plus the same upper bound.
     */
    private List<QFilter> getMatFromToFilter(String matField, String matNumField){
    	List<QFilter> filter = new ArrayList<QFilter>(16);
    	List<Long> materialFromIds = this.fallPriceExtractParam.getMaterialFromIds();
    	if(materialFromIds != null && materialFromIds.size() > 0){
    	    QFilter materialFromf = null;
    	    if (materialFromIds.size() == 1) {
    	    	materialFromf = new QFilter(matNumField, ">=", this.fallPriceExtractParam.getMaterialFromNum());
            } else {
            	materialFromf = new QFilter(matField, "in", materialFromIds);
            }
        	filter.add(materialFromf);
    	}
    	
    	String materialToNum = this.fallPriceExtractParam.getMaterialToNum();
    	if(!StringUtils.isEmpty(materialToNum)){
    	    QFilter materialTof = new QFilter(matNumField, "<=", materialToNum);
        	filter.add(materialTof);
    	}
    	return filter;
    }
    
    /**
     * 缓存所选范围内的物料，后面根据范围过滤期末盘存单生成跌价准备
     */
    private void cacheUserSelMatIds() {
    	List<QFilter> matFromToFilter = getMatFromToFilter("id", "number");
    	// When no range is given, no query runs and the cache keeps its current value.
    	if (matFromToFilter.isEmpty()) {
    		return;
    	}
        try (DataSet baseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id", matFromToFilter.toArray(new QFilter[0]), null)) {
            for (Row row : baseDataSet) {
                // Created on the first row, so a range that matches nothing leaves the cache null.
                if (userSelMatIdsCache == null) {
                    userSelMatIdsCache = new HashSet<>(16);
                }
                userSelMatIdsCache.add(row.getLong("id"));
            }
        }
    }
	
	public FallPriceExtractParam getFallPriceExtractParam() {
		return fallPriceExtractParam;
	}

	public void setFallPriceExtractParam(FallPriceExtractParam fallPriceExtractParam) {
		this.fallPriceExtractParam = fallPriceExtractParam;
	}
}
