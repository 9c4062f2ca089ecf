/*
 * Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent. It sends nothing: it keeps the
 * page collection mode it is given.
 */
package com.umeng.analytics;

public class MobclickAgent {

    public enum PageMode {
        AUTO
    }

    private static volatile PageMode pageMode;

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }
}
