/*
 * Callback for a clicked item: its index, model and view id.
 */
package com.selnelor.dashcam.biz;

public interface IVMClickEvent {
    void onVmClick(long index,Object vm, long viewId);
}
