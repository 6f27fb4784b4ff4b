/*
 * Holds the names of accounting database parameters. Each value is its constant's name in lower
 * case, so a lookup through a constant matches the stored name. Changing a value changes which
 * stored parameter is read. The private constructor prevents instances.
 */
package kd.fi.cal.common.constant;

/**
 * 核算数据库参数（CalDbParamServiceHelper 读取）的参数名
 */
public class CalDbParamConstant {

    /**
     * Kept in order of constant name, which puts keys that share a prefix, such as the autosort_,
     * eas_sync_ and sync_ groups, next to each other.
     */
    public static final String ACCOUNTGROUP_NEWMODEL = "accountgroup_newmodel";
    public static final String AUTOSORT_BATCHSIZE = "autosort_batchsize";
    public static final String AUTOSORT_OLD_QUERY_BATCHSIZE = "autosort_old_query_batchsize";
    public static final String AUTOSORT_REDIS_EXPIRE_TIME = "autosort_redis_expire_time";
    public static final String BALUNCOMPRESS_CACHE_TIMEOUT = "baluncompress_cache_timeout";
    public static final String BALUPDATE_NEWTX = "balupdate_newtx";
    public static final String BIZFININT_REDIS_TIMEOUT = "bizfinint_redis_timeout";
    public static final String BIZGROUPBILL_ISBYSRC = "bizgroupbill_isbysrc";
    public static final String BIZGROUP_CACHE_TIMEOUT = "bizgroup_cache_timeout";
    public static final String BIZGROUP_MODEL = "bizgroup_model";
    public static final String CALCULATEOUT_MODEL = "calculateout_model";
    public static final String CALINITBILL_AUTO_AUDIT = "calinitbill_auto_audit";
    public static final String CAL_ACCOUNT4FRM_CACHE_TIMEOUT = "cal_account4frm_cache_timeout";
    public static final String CAL_ACCOUNT4FRM_SPLIT_SIZE = "cal_account4frm_split_size";
    public static final String CAL_BALUPDATE_BATCHSIZE = "cal_balupdate_batchsize";
    public static final String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";
    public static final String CAL_INTIME_REMOVE_ALL_ERR = "cal_intime_remove_all_err";
    public static final String CAL_LOCK_RANGE_DIV = "cal_lock_range_div";
    public static final String CAL_MOVE_NOT_LOCK = "cal_move_not_lock";
    public static final String CAL_MOVE_PRE_CAL = "cal_move_pre_cal";
    public static final String COMMON_SPLITBATCHNUM = "common_splitbatchnum";
    public static final String DAILY_BAL = "daily_bal";
    public static final String DAILY_SORT = "daily_sort";
    /**
     * Names the parameter that lists which log levels are written to cal_dblog.
     */
    public static final String DBLOG_LEVEL = "dblog_level";
    public static final String DOMAIN_DELETE_SIZE = "domain_delete_size";
    public static final String EAS_SYNC_BATCH_SIZE = "eas_sync_batch_size";
    public static final String EAS_SYNC_HANDLE_CATRANGE = "eas_sync_handle_catrange";
    public static final String EAS_SYNC_SPLIT_DAY = "eas_sync_split_day";
    public static final String ENTRY_SPLIT_INTIME_CAL = "entry_split_intime_cal";
    public static final String ESTIMATE_QUERY_RETRYTIME = "estimate_query_retrytime";
    public static final String EXCECOST_EXPORT_NEW = "excecost_export_new";
    public static final String FALLPRICE_ONLY_CLEAR_SCALE = "fallprice_only_clear_scale";
    public static final String FIFO_ZERO_APPEND_RPT = "fifo_zero_append_rpt";
    public static final String GENACTGROUP_BATCHSIZE = "genactgroup_batchsize";
    public static final String GET_PRICE_INVORG_SPLIT = "get_price_invorg_split";
    public static final String GET_SCM_PRICE_NULL2ZERO = "get_scm_price_null2zero";
    public static final String LOCK_RETRY_TIMES = "lock_retry_times";
    public static final String LOCK_TYPE = "lock_type";
    public static final String MATRIX_WRITE_DTLRPT = "matrix_write_dtlrpt";
    public static final String NEED_AFTER_GROUP = "need_after_group";
    public static final String NEW_FEESHARE_ADJ_BATCHSIZE = "new_feeshare_adj_batchsize";
    public static final String REBUILD_DOMAIN_SIZE = "rebuild_domain_size";
    public static final String SAVE_BAL_RECORD = "save_bal_record";
    public static final String SETTLEACCOUNT_MODEL = "settleaccount_model";
    public static final String SPILT_BOOKDATE_SIZE = "spilt_bookdate_size";
    public static final String STDCOSTDIFF_JSON_DEALMODEL = "stdcostdiff_json_dealmodel";
    public static final String SYNC_AUTO_RETRYTIMES = "sync_auto_retrytimes";
    public static final String SYNC_LOCK_GROUP_BILL = "sync_lock_group_bill";
    public static final String SYNC_REDISLOCK_EXPIRETIME = "sync_redislock_expiretime";
    public static final String UN_WRITEOFF_SIZE = "un_writeoff_size";
    public static final String UPDATE_DOMAIN_BAL = "update_domain_bal";

    /**
     * Private so the class serves only as a constant holder.
     */
    private CalDbParamConstant() {
    }
}
