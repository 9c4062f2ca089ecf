/*
 * Takes a snapshot of a CircularProgressButton's enabled flag and progress. checkState then
 * compares the button against that snapshot and re-applies whichever value differs.
 */
package com.selnelor.dashcam.widget;

class StateManager {
    private boolean mIsEnabled;
    private int mProgress;

    public StateManager(CircularProgressButton circularProgressButton) {
        mIsEnabled = circularProgressButton.isEnabled();
        mProgress = circularProgressButton.getProgress();
    }

    /**
     * Refreshes only the progress; the enabled flag keeps the value from the constructor.
     */
    public void saveProgress(CircularProgressButton circularProgressButton) {
        mProgress = circularProgressButton.getProgress();
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public int getProgress() {
        return mProgress;
    }

    public void checkState(CircularProgressButton circularProgressButton) {
        // A progress difference takes priority: enabled is re-applied only when progress matches.
        if (circularProgressButton.getProgress() != getProgress()) {
            circularProgressButton.setProgress(circularProgressButton.getProgress());
        } else if (circularProgressButton.isEnabled() != isEnabled()) {
            circularProgressButton.setEnabled(circularProgressButton.isEnabled());
        }
    }
}
