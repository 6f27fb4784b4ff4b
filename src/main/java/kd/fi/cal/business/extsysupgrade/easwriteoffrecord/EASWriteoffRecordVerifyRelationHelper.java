/*
 * Maps a verify relation code to a write-off type id from EASWriteoffRecordConstant. Each
 * purchase-in, sale-out and apomin code shares a type id with its return counterpart, and each
 * self code maps to its own red-back type.
 */
package kd.fi.cal.business.extsysupgrade.easwriteoffrecord;

/**
 * 根据核销关系映射核销类型
 */
public class EASWriteoffRecordVerifyRelationHelper {

    // appurin,appurreturn 采购入库
    // apomin,apominreturn 委外入库
    // 未匹配的核销关系返回0
    protected static Long getWriteoffTypeId(String verifyrelation) {
        // Any code without a case returns 0L rather than null.
        Long writeoffTypeid = 0L;
        // A switch on a null String throws NullPointerException, so callers must pass a non-null
        // code.
        switch (verifyrelation) {
            case "appurin":
            case "appurreturn":
                writeoffTypeid = EASWriteoffRecordConstant.WFTYPE_PURIN;
                break;
            case "purself":
                writeoffTypeid = EASWriteoffRecordConstant.WFTYPE_PURIN_REDBACK;
                break;
            case "apfinself":
                writeoffTypeid = EASWriteoffRecordConstant.WFTYPE_AP_REDBACK;
                break;
            case "arsalout":
            case "arsalreturn":
                writeoffTypeid = EASWriteoffRecordConstant.WFTYPE_SALOUT;
                break;
            case "salself":
                writeoffTypeid = EASWriteoffRecordConstant.WFTYPE_SALOUT_REDBACK;
                break;
            case "arfinself":
                writeoffTypeid = EASWriteoffRecordConstant.WFTYPE_REVCFM_REDBACK;
                break;
            case "apomin":
            case "apominreturn":
                writeoffTypeid = EASWriteoffRecordConstant.HXLB_OM_PUR;
                break;
            case "ominself":
                writeoffTypeid = EASWriteoffRecordConstant.HXLB_PUR_OMREDBLUE;
                break;
            default:
                break;
        }
        return writeoffTypeid;
    }
}
