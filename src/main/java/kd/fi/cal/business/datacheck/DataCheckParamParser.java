/*
 * Turns a check-plan DynamicObject into a DataCheckParam. Each multi-value field of the plan is
 * collapsed into a set of base-data IDs by one private helper, and the set is copied into the
 * param only when it has entries. Dates and the message status are copied as they are. The result
 * holds only what the plan supplies; all other param fields keep their defaults.
 */
package kd.fi.cal.business.datacheck;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataCheckParamParser {

	/**
	 * Reads fields by fixed property names, so renaming a plan field means changing its string
	 * here as well.
	 */
	public static DataCheckParam parse(DynamicObject checkPlan) {

		DataCheckParam param = new DataCheckParam();

		Set<Long> costAccountIds = exchangeDyObjCollection2Set(checkPlan, "costaccount");
		// The helper returns null for a missing or empty collection, so an unfilled filter leaves
		// the param field null instead of setting an empty set.
		if ((costAccountIds != null) && (!costAccountIds.isEmpty())) {
			param.setCostAccount(costAccountIds);
		}

		Set<Long> calOrgIds = exchangeDyObjCollection2Set(checkPlan, "calorg");
		if ((calOrgIds != null) && (!calOrgIds.isEmpty())) {
			param.setCalorg(calOrgIds);
		}
		
		Set<Long> storageOrgIds = exchangeDyObjCollection2Set(checkPlan, "storageorgunit");
		if ((storageOrgIds != null) && (!storageOrgIds.isEmpty())) {
			param.setStorageOrgUnit(storageOrgIds);
		}
		
		Set<Long> materialIds = exchangeDyObjCollection2Set(checkPlan, "material");
		if ((materialIds != null) && (!materialIds.isEmpty())) {
			param.setMaterial(materialIds);
		}
		
		Set<Long> warehouseIds = exchangeDyObjCollection2Set(checkPlan, "warehouse");
		if ((warehouseIds != null) && (!warehouseIds.isEmpty())) {
			param.setWarehouse(warehouseIds);
		}
		
		Set<Long> locationIds = exchangeDyObjCollection2Set(checkPlan, "location");
		if ((locationIds != null) && (!locationIds.isEmpty())) {
			param.setLocation(locationIds);
		}
		
		Set<Long> invtypeIds = exchangeDyObjCollection2Set(checkPlan, "invtype");
		if ((invtypeIds != null) && (!invtypeIds.isEmpty())) {
			param.setInvtype(invtypeIds);
		}
		
		Set<Long> invstatusIds = exchangeDyObjCollection2Set(checkPlan, "invstatus");
		if ((invstatusIds != null) && (!invstatusIds.isEmpty())) {
			param.setInvstatus(invstatusIds);
		}
		
		Set<Long> projectIds = exchangeDyObjCollection2Set(checkPlan, "project");
		if ((projectIds != null) && (!projectIds.isEmpty())) {
			param.setProject(projectIds);
		}
		
		Set<Long> mversionIds = exchangeDyObjCollection2Set(checkPlan, "mversion");
		if ((mversionIds != null) && (!mversionIds.isEmpty())) {
			param.setMversion(mversionIds);
		}

		// Copied without a null check; an absent date becomes null in the param.
		param.setStartDate(checkPlan.getDate("startDate"));
		param.setEndDate(checkPlan.getDate("endDate"));
		
		param.setMsgStatus(checkPlan.getString("msgstatus"));
		
		Set<Long> msgReceiverIds = exchangeDyObjCollection2Set(checkPlan, "msgreceiver");
		if ((msgReceiverIds != null) && (!msgReceiverIds.isEmpty())) {
			param.setMsgReceiver(msgReceiverIds);
		}

		return param;
	}

	/**
	 * Builds the set from the "fbasedataid_id" value of each row, so duplicates collapse: rows
	 * with IDs 5, 5 and 7 give {5, 7}. It returns null, never an empty set, when the collection is
	 * null or has no rows.
	 */
	private static Set<Long> exchangeDyObjCollection2Set(DynamicObject checkPlan, String propertyname) {

		DynamicObjectCollection col = checkPlan.getDynamicObjectCollection(propertyname);
		if (col != null && !col.isEmpty()) {
			Set<Long> idSet = new HashSet<Long>();
			for (DynamicObject obj : col) {
				idSet.add(obj.getLong("fbasedataid_id"));
			}
			return idSet;
		}

		return null;
	}
}
