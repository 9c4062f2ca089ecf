/*
 * Callback with one hook that runs when an animation finishes.
 */
package com.selnelor.dashcam.widget;

interface OnAnimationEndListener {
    void onAnimationEnd();
}
