/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/** Organisations from the bos_org data. */
public class OrgUnitServiceHelper {

    /** The ids of the organisations in the view (number, e.g. "10" accounting), the enabled ones only when asked. */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean onlyEnabled) {
        QFilter filter = new QFilter(OrgViewTypeEnum.of(viewNumber).getField(), "=", Boolean.TRUE);
        if (onlyEnabled) {
            filter.and("enable", "=", Boolean.TRUE);
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", filter.toArray(), "id")) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
