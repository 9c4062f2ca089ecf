/*
 * Carries two public boolean flags set through its constructors; getfiles stays false unless the
 * two-argument constructor sets it, and both stay writable after construction.
 */
package com.selnelor.dashcam.activitys.eventmsg;

public class StartOrStopRecord {
    public boolean startRecord = false;
    public boolean getfiles = false;

    public StartOrStopRecord(boolean startRecord) {
        this.startRecord = startRecord;
    }

    public StartOrStopRecord(boolean startRecord, boolean getfiles) {
        this.startRecord = startRecord;
        this.getfiles = getfiles;
    }
}
