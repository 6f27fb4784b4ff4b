/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.schedule.api;

/** How a job runs: REALTIME jobs run at once when dispatched. */
public enum JobType {
    REALTIME, BIZ, SYSTEM
}
