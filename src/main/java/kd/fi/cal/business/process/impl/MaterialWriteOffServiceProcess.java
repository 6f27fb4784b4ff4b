/*
 * Passes all the business bills to the bill-group helper, which creates the write-off relations;
 * params is not read.
 */
package kd.fi.cal.business.process.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.business.calculate.billgroup.BillGroupWfRelationHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;

/**
 * 委外材料核销（MATERIALWRITEOFF）：按委外核销记录把领料出库（源单）与委外入库（目标单）成组
 */
public class MaterialWriteOffServiceProcess extends AbstractBizProcessor {

    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        new BillGroupWfRelationHelper().createRelations(bizBills);
    }
}
