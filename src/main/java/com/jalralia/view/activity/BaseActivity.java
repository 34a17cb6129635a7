package com.jalralia.view.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jalralia.BouncePassenger;
import com.jalralia.poller.JobInProgressPoller;

public class BaseActivity extends BaseFlurryTrackingActivity {
    
    private JobInProgressPoller poller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BouncePassenger bounce = (BouncePassenger) getApplication();
        // Taken in onCreate so it is set before onResume and onPause use it.
        poller = bounce.getJobInProgressPoller();
    }
    
    /**
     * Every subclass reports resume and pause to the shared poller. Subclasses overriding these
     * must call super.
     */
    @Override
    protected void onResume() {
        super.onResume();
        poller.registerActivityResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        poller.registerActivityPause(this);
    }
    
    /** Override this and return true if the activity is shown
     * as a full screen dialog; launching another full screen dialog
     * then finishes this one.
     */
    public boolean isFullScreenDialog() {
        return false;
    }
    
    public void launchFullScreenDialog(Intent intent) {
        // The new screen is started before this one finishes, so one full-screen dialog replaces
        // another.
        startActivity(intent);
        if (isFullScreenDialog()) {
            this.finish();
        }
    }
    
    public void finish() {
        super.finish();
    }

}
