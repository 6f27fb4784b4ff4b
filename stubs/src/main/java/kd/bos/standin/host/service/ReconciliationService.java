/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.host.service;

import kd.bos.standin.host.Host;

/**
 * Stand-in of the general ledger's service fi/frm ReconciliationService: the ledger is not part of
 * this build, so there is no ledger balance to differ from and the reconciliation passes (a
 * difference would be a KDBizException with error code "2").
 */
public class ReconciliationService {

    public void execute(String param) {
        Host.record("service", "fi.frm.ReconciliationService.execute " + param + ": no ledger, balanced");
    }
}
