/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.host.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.standin.host.Host;

/**
 * Stand-in of the inventory application's service scmc/im BizGroupRecordService: it groups
 * business bills into im_bgrecord by the inventory application's group settings, of which the
 * stand-in has none: no group record is made, and no bill is answered.
 */
public class BizGroupRecordService {

    public Set<Long> createRecord(Map<String, Set<Long>> entityBillIds, boolean byTarget) {
        Host.record("service", "scmc.im.BizGroupRecordService.createRecord " + entityBillIds + ": no group settings, no records");
        return new HashSet<>();
    }
}
