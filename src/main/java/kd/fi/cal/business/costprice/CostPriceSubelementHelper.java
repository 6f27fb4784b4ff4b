/*
 * Collects the ids of the sub cost elements picked in the mulsubelement field of cal_pricescheme
 * records, either for one scheme or for every enabled scheme keyed by scheme id. Both methods read
 * each id from the fbasedataid entry of the collection.
 */
package kd.fi.cal.business.costprice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CostPriceSubelementHelper {

	/**
	 * 查获取成本价格的成本元素
	 *
	 * @param id
	 *            取价方案id
	 * @return 取价方案的所有子成本项目id
	 */
	public static Set<Long> getSubelementsBySchemeId(Long id) {

		Set<Long> subelementSet = new HashSet<>(16);
		// 获取cal_pricescheme.mulsubelement的子成本项目
		DynamicObject pricescheme = BusinessDataServiceHelper.loadSingleFromCache(id, "cal_pricescheme");
		// If no scheme is found for the id, the empty set is returned.
		if (null != pricescheme) {
			DynamicObjectCollection mulsubelements = pricescheme.getDynamicObjectCollection("mulsubelement");
			for (DynamicObject subelement : mulsubelements) {
				// The primary key is turned into text and parsed, so a non-numeric key throws
				// NumberFormatException.
				Long subelementid = Long
						.parseLong(String.valueOf(subelement.getDynamicObject("fbasedataid").getPkValue()));
				subelementSet.add(subelementid);
			}
		}

		return subelementSet;

	}

	/**
	 * 获取所有启用状态的成本价格方案的成本元素
	 * 
	 * @return key为成本价格scheme id:value为选择的成本元素
	 */
	public static Map<Long, Set<Long>> getSubelementMapByScheme() {

		Map<Long, Set<Long>> subelementSetMap = new HashMap<>();

		// Only schemes whose enable field equals "1" are loaded.
		QFilter filter = new QFilter("enable", "=", "1");
		// Only id and mulsubelement are loaded, so the records lack other fields.
		DynamicObject[] priceschemes = BusinessDataServiceHelper.load("cal_pricescheme", "id,mulsubelement",
				new QFilter[] { filter });

		if (null != priceschemes && priceschemes.length > 0) {
			for (DynamicObject pricescheme : priceschemes) {
				Long priceschemeId = pricescheme.getLong("id");
				DynamicObjectCollection mulsubelements = pricescheme.getDynamicObjectCollection("mulsubelement");
				for (DynamicObject subelement : mulsubelements) {
					Long subelementid = Long
							.parseLong(String.valueOf(subelement.getDynamicObject("fbasedataid").getPkValue()));

					// The set is created on a scheme's first element, so a scheme with no selected
					// elements gets no map entry, and callers get null for it.
					Set<Long> subelementSet = subelementSetMap.get(priceschemeId);
					if (null == subelementSet) {
						subelementSet = new HashSet<>(16);
						subelementSet.add(subelementid);
						subelementSetMap.put(priceschemeId, subelementSet);
					} else {
						subelementSet.add(subelementid);
					}

				}
			}
		}
		return subelementSetMap;

	}

}
