/*
 * Stand-in for Unity's UnityPlayerActivity (the engine is not rebuilt): its content is the
 * player's SurfaceView, with the id resource named unitySurfaceView, and it counts the touch
 * events that reach it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {

    public int touchEventsReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.setId(R.id.unitySurfaceView);
        setContentView(surfaceView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchEventsReceived++;
        return true;
    }
}
