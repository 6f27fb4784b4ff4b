package kd.fi.cal.business.extsysupgrade.easwriteoffrecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * EAS 核销记录升级的常量：EAS 核销记录的生成方式（FCREATETYPE）分类，及对应的核销类别（预置数据id）
 */
public class EASWriteoffRecordConstant {

    /** EAS 采购核销（入库单与应付单、入库单红蓝对冲）的生成方式 */
    public static final Set<Integer> PURWRITEOFF_CREATETYPE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(0, 1, 2, 3)));
    /** EAS 委外核销（委外入库单与应付单）的生成方式 */
    public static final Set<Integer> OSPURWRITEOFF_CREATETYPE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(10, 11, 12)));
    /** EAS 销售核销（出库单与应收单、出库单红蓝对冲）的生成方式 */
    public static final Set<Integer> SALWRITEOFF_CREATETYPE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(20, 21, 22, 23)));

    /** 核销类别：采购入库核销 */
    public static final Long WFTYPE_PURIN = 1000000000000000101L;
    /** 核销类别：采购入库红蓝对冲 */
    public static final Long WFTYPE_PURIN_REDBACK = 1000000000000000102L;
    /** 核销类别：应付红蓝对冲 */
    public static final Long WFTYPE_AP_REDBACK = 1000000000000000103L;
    /** 核销类别：销售出库核销 */
    public static final Long WFTYPE_SALOUT = 1000000000000000201L;
    /** 核销类别：销售出库红蓝对冲 */
    public static final Long WFTYPE_SALOUT_REDBACK = 1000000000000000202L;
    /** 核销类别：收入确认红蓝对冲 */
    public static final Long WFTYPE_REVCFM_REDBACK = 1000000000000000203L;
    /** 核销类别：委外入库核销 */
    public static final Long HXLB_OM_PUR = 1000000000000000301L;
    /** 核销类别：委外入库红蓝对冲 */
    public static final Long HXLB_PUR_OMREDBLUE = 1000000000000000302L;
}
