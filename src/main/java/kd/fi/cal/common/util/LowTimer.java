/*
 * Elapsed-time helper based on the wall clock, started at construction and restarted by reset.
 */
package kd.fi.cal.common.util;

/**
 * 简单计时器：记录自创建或上次 reset 以来的毫秒数
 */
public class LowTimer {

    private long start = System.currentTimeMillis();

    public long msValue() {
        return System.currentTimeMillis() - start;
    }

    public void reset() {
        start = System.currentTimeMillis();
    }
}
