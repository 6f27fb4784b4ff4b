/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

/** Options of a join: with nullAsZero, numeric fields of a missing side read 0 instead of null. */
public class JoinHint {
    private boolean nullAsZero;

    public boolean isNullAsZero() {
        return nullAsZero;
    }

    public void setNullAsZero(boolean nullAsZero) {
        this.nullAsZero = nullAsZero;
    }
}
