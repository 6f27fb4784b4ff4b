/*
 * Static helpers shared by cost accounting code. They cover database routes for the cal and scm
 * stores, entity field lists and field paths from metadata, and id extraction from base data
 * fields. They also build exception and operation-result text, split collections into batches of
 * 10000, and trim separators. The methods keep no state; the two getFieldPath overloads work
 * together, with the second recursing to build the path.
 */
package kd.fi.cal.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 核算公用工具：数据库路由、字段路径、异常信息、分批、字符串处理
 */
public class CommonUtils {

    /** 分批处理时每批的条数 */
    private static final int SPLIT_SIZE = 10000;

    private CommonUtils() {
    }

    /**
     * 核算数据所在的数据库路由
     */
    public static DBRoute getCalDBRouteKey() {
        return DBRoute.of("cal");
    }

    /**
     * 供应链（库存）数据所在的数据库路由
     */
    public static DBRoute getScmDBRouteKey() {
        return new DBRoute("scm");
    }

    /**
     * 实体全部字段（含分录字段），逗号连接，用于按全部字段加载
     */
    public static String getAllFields(String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        return String.join(",", entityType.getAllFields().keySet());
    }

    /**
     * 字段在实体中的完整路径：单据头字段原样返回，分录字段加分录标识（entry.material），子分录字段加分录与子分录标识
     */
    public static String getFieldPath(String entityName, String field) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // Only the first dot segment is looked up, so "material.number" finds the material
        // property; an unknown name is returned unchanged.
        IDataEntityProperty property = entityType.findProperty(field.split("\\.")[0]);
        return property == null ? field : getFieldPath(field, property.getParent());
    }

    /**
     * 名称在所属实体（parent）下的完整路径：逐级加上所在分录、子分录的标识
     */
    public static String getFieldPath(String name, IDataEntityType parent) {
        // Walks up through entry types, prefixing each entry's name: a field in a sub-entry of
        // entry gives entry.subentry.field, while a header field stays bare.
        if (parent instanceof EntryType) {
            return getFieldPath(parent.getName(), parent.getParent()) + "." + name;
        }
        return name;
    }

    /**
     * 基础资料字段的id，未填写时返回 null
     */
    public static Long getBaseId(DynamicObject row, String field) {
        Object value = row.get(field);
        // Handles both a loaded base data object and a raw id value; non-numeric text makes
        // Long.valueOf throw NumberFormatException.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    /**
     * 异常信息及堆栈
     */
    public static String getLogMessage(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 异常信息：maxLength 为 0 时只取异常消息，否则取消息及堆栈并截到 maxLength 个字符
     */
    public static String getLogMessage(Throwable e, int maxLength) {
        // Falls back to the exception class name when there is no message.
        String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        if (maxLength <= 0) {
            return msg;
        }
        // Builds the message, a CRLF, then the full stack trace, and cuts the result to maxLength
        // characters; for example, maxLength 2000 keeps the first 2000 characters.
        String log = msg + "\r\n" + getLogMessage(e);
        return log.length() > maxLength ? log.substring(0, maxLength) : log;
    }

    /**
     * 操作结果的错误信息，成功时为空串
     */
    public static String getOpErrorMsg(OperationResult result) {
        if (result == null || result.isSuccess()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Each error or validation message ends with a semicolon; the overall message is used only
        // when that list gave nothing.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(info.getMessage()).append(';');
        }
        if (sb.length() == 0 && result.getMessage() != null) {
            sb.append(result.getMessage());
        }
        return sb.toString();
    }

    /**
     * 按批大小拆分参数列表
     */
    public static <T> List<List<T>> getSplitList(List<T> list) {
        // List batches keep the input order and are copies, so later removals from the input do
        // not alter them.
        List<List<T>> result = new ArrayList<>(list.size() / SPLIT_SIZE + 1);
        for (int i = 0; i < list.size(); i += SPLIT_SIZE) {
            result.add(new ArrayList<>(list.subList(i, Math.min(i + SPLIT_SIZE, list.size()))));
        }
        return result;
    }

    /**
     * 按批大小拆分集合
     */
    public static <T> List<Set<T>> getSplitList(Set<T> set) {
        return split(set);
    }

    /**
     * 按批大小拆分数据包
     */
    public static List<Set<DynamicObject>> getSplitDynList(Collection<DynamicObject> infos) {
        return split(infos);
    }

    /**
     * Each batch is a HashSet filled until it holds 10000 distinct items, so duplicates collapse
     * and input order is not kept; 25000 distinct values give batches of 10000, 10000 and 5000.
     */
    private static <T> List<Set<T>> split(Collection<T> values) {
        List<Set<T>> result = new ArrayList<>(values.size() / SPLIT_SIZE + 1);
        Set<T> batch = new HashSet<>(16);
        for (T value : values) {
            batch.add(value);
            if (batch.size() >= SPLIT_SIZE) {
                result.add(batch);
                batch = new HashSet<>(16);
            }
        }
        if (!batch.isEmpty()) {
            result.add(batch);
        }
        return result;
    }

    /**
     * 去掉首尾的逗号，null 返回空串
     */
    public static String trimComma(String str) {
        return trimBySign(str, ",");
    }

    /**
     * 去掉首尾的分隔符，null 返回空串
     */
    public static String trimBySign(String str, String sign) {
        if (str == null) {
            return "";
        }
        String result = str;
        // Removes every leading and trailing repeat of sign; for example, ",,a,b," becomes "a,b".
        while (result.startsWith(sign)) {
            result = result.substring(sign.length());
        }
        while (!result.isEmpty() && result.endsWith(sign)) {
            result = result.substring(0, result.length() - sign.length());
        }
        return result;
    }
}
