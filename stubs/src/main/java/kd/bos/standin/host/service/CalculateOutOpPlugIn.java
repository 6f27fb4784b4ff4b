/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.host.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.host.Host;

/**
 * Stand-in of the out-calculation application's (calx) side of the operation calout of
 * cal_query_scheme: the scheme's cost accounts are handed to calx. That application is not part of
 * this build: the request is written to the host journal and the run is recorded as finished, a
 * cal_task of the scheme in status A, which the caller polls for.
 */
public class CalculateOutOpPlugIn extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cal_out_calculate");
        for (DynamicObject scheme : e.getDataEntities()) {
            List<Long> costAccounts = new ArrayList<>();
            String schemeJson = scheme.getString("schemestr_tag");
            if (schemeJson != null && !schemeJson.isEmpty()) {
                String custfilters = JSON.parseObject(schemeJson).getString("custfilters");
                DynamicObject filter = (DynamicObject) new DcJsonSerializer(new DynamicObjectSerializationBinder(type)).deserializeFromString(custfilters, null);
                for (DynamicObject row : filter.getDynamicObjectCollection("entry")) {
                    costAccounts.add(row.getLong("costaccount.id"));
                }
            }
            Host.record("operation", "calout of cal_query_scheme " + scheme.getPkValue() + " to fi.calx, cost accounts " + costAccounts
                    + ": not part of this build, its run recorded as finished in cal_task");
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cal_task");
            task.set("name", scheme.getString("name"));
            task.set("queryscheme", scheme.getPkValue());
            task.set("starttime", new Date());
            task.set("endtime", new Date());
            task.set("creator", RequestContext.get().getCurrUserId());
            task.set("status", "A");
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
    }
}
