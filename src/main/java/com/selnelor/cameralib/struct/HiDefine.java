package com.selnelor.cameralib.struct;

public class HiDefine {
    /** Guards the file lists shared by the list manager and the adapters. */
    public static final Object mFileListLock = new Object();
    /** Guards the decoded-bitmap cache. */
    public static final Object mBmpAbsLock = new Object();

    /** One file entry: its path (URL or local), its id in the list, and whether it is selected. */
    public static class PathConnection {
        public String strPath;
        public int nPathID;
        public boolean bSelect;
    }
}
