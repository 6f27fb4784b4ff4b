/*
 * Loads fee-share records by id, groups them by write-off type and runs one CalFeeShareStrategy
 * per group.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.calculate.in.CalFeeShareStrategy;

/**
 * 新费用分摊服务（fi.cal.CalNewFeeShareService）：按费用分摊记录执行分摊，实际费用与暂估费用的分摊记录分开执行
 */
public class CalNewFeeShareService {

    private static final Log logger = LogFactory.getLog(CalNewFeeShareService.class);

    /**
     * 按分摊记录id执行费用分摊
     *
     * @param ids 费用分摊记录 cal_feeshare_newrecord 的id
     */
    public void execute4Ids(Collection<Long> ids) {
        // Null or empty input does nothing.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType("cal_feeshare_newrecord"));
        // Keyed by the write-off type's primary key; groups keep the order in which their types
        // first appear.
        Map<Object, List<DynamicObject>> typeRecords = new LinkedHashMap<>(4);
        for (DynamicObject record : records) {
            DynamicObject type = record.getDynamicObject("writeofftypeid");
            // Records without a type are grouped together under a null key.
            typeRecords.computeIfAbsent(type == null ? null : type.getPkValue(), k -> new ArrayList<>(16)).add(record);
        }
        for (List<DynamicObject> list : typeRecords.values()) {
            logger.info("CalNewFeeShareService execute4Ids: " + list.size());
            // A new strategy is built and executed for each group, in group order.
            new CalFeeShareStrategy(list).execute();
        }
    }
}
