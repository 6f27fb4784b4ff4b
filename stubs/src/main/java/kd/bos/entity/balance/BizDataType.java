/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.balance;

/**
 * What a field of a balance table holds: MAIN and DIM are dimensions (they make the key of a
 * balance row); INIT, IN, OUT, YEAR_IN, YEAR_OUT and OCC are amounts that happened in the row's
 * period (OCC: in a table without periods); BAL is the balance, carried on to the later periods.
 */
public enum BizDataType {
    MAIN, DIM, OCC, INIT, IN, OUT, BAL, YEAR_IN, YEAR_OUT;

    public boolean isDimension() {
        return this == MAIN || this == DIM;
    }
}
