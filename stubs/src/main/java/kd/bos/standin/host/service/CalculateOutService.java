/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.host.service;

import java.util.List;
import java.util.Map;

import kd.bos.standin.host.Host;

/**
 * Stand-in of the period-end calculation application's service fi/calx CalculateOutService. That
 * application is not part of this build: the request is written to the host journal and nothing
 * is calculated.
 */
public class CalculateOutService {

    public void calculateOut(Object context, List<Map<String, Object>> params) {
        Host.record("service", "fi.calx.CalculateOutService.calculateOut " + params + ": not part of this build");
    }
}
