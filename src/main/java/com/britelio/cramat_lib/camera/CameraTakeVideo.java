/*
 * Drives video recording from a toggle button. recordVideoButton wires a click listener that first
 * refreshes CameraUtil's shared static capture fields through setVars. A start needs the reported
 * accuracy to be inside MinMaxAccuracy's range; it then locks the screen orientation, names the
 * file and starts CameraStoreVideo and a CountDownTimer. A stop, whether from a click or from the
 * timer running out, stops CameraStoreVideo, runs the supplied runnable, shows the picture button
 * again and unlocks orientation. startTimer's onFinish uses the cameraStoreVideo field, so
 * recordVideoButton must have run first.
 */
package com.britelio.cramat_lib.camera;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.library.MinMaxAccuracy;
import com.britelio.cramat_lib.library.Sessions;

public class CameraTakeVideo {
    private Activity activity;
    /**
     * Null until the first startTimer; cancelTimer checks for that before cancelling.
     */
    private CountDownTimer cTimer = null;
    private Sessions sessions;
    private CameraUtil cameraUtil;
    private CameraStoreVideo cameraStoreVideo;
    private MinMaxAccuracy minMaxAccuracy;

    public CameraTakeVideo(Activity activity) {
        this.activity = activity;
        sessions = new Sessions(this.activity);
    }

    public void recordVideoButton(final CameraPreview cameraPreview, final View btntakePicture, final CameraGpsData cameraGpsData, final Runnable runnableVideo2Home) {
        // Read once, when the listener is wired, and passed unchanged into every later setVars
        // call.
        final String pictureSizes = cameraPreview.pictureSizes();
        final String previewSizes = cameraPreview.previewSizes();

        // Recreated on each call; the listener reads these fields, not copies, so a later call
        // also replaces the helpers an earlier listener uses.
        minMaxAccuracy = new MinMaxAccuracy(this.activity);
        cameraStoreVideo = new CameraStoreVideo(this.activity);
        cameraUtil = new CameraUtil(this.activity);

        final ToggleButton toggleButton = this.activity.findViewById(R.id.recording);
        toggleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // This must run before the range check, because isInRange reads CameraUtil.accu,
                // which setVars refreshes from cameraGpsData. Only a start waits for the range; a
                // stop (the click has unchecked the toggle) always goes through.
                cameraUtil.setVars(cameraGpsData, pictureSizes, previewSizes);
                if (!toggleButton.isChecked() || minMaxAccuracy.isInRange(CameraUtil.accu)) {

                    // The toggle stays disabled after a start until onTick re-enables it 5 seconds
                    // in, so a recording can't be stopped during its first 5 seconds.
                    toggleButton.setEnabled(false);

                    // recording video
                    if (toggleButton.isChecked()) {
                        cameraStoreVideo.setLayout();
                        fixOrientationOnRecording();

                        // For example, loginId 7 and masterId 42 at 123456 ms give
                        // "video_7_42_123456.mp4". The name is kept in the static
                        // CameraUtil.filename, where other code can read it after the recording.
                        CameraUtil.filename = "video_" + sessions.loginId + "_" + CameraUtil.masterId + "_" + System.currentTimeMillis() + ".mp4";
                        cameraStoreVideo.startRecording(cameraPreview, CameraUtil.filename);

                        startTimer(toggleButton, btntakePicture, runnableVideo2Home);
                        btntakePicture.setVisibility(View.GONE);
                    }
                    // not recording video
                    else {
                        cameraStoreVideo.stopRecording();
                        runnableVideo2Home.run();

                        // The timer is cancelled so its onFinish can't run a second stop.
                        cancelTimer();
                        btntakePicture.setVisibility(View.VISIBLE);
                        toggleButton.setEnabled(true);
                        // SENSOR releases the lock set by fixOrientationOnRecording.
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                } else {
                    // The click has already checked the toggle, so a refused start must uncheck it
                    // again.
                    toggleButton.setChecked(false);
                    toastMessage();
                }
            }
        });
    }

    //-----------------------------------------------------------------------------------------------------------------------
    public void startTimer(final ToggleButton toggleButton, final View btntakePicture, final Runnable runnableVideo2Home) {
        // The 5-second re-enable delay is measured from this moment.
        final long lastClickTime = SystemClock.elapsedRealtime();
        final TextView timer = activity.findViewById(R.id.timer);

        // sessions.videoTimer is parsed as the total length in milliseconds, and Integer.valueOf
        // throws NumberFormatException if it isn't integer text. Ticks come every 100 ms.
        cTimer = new CountDownTimer(Integer.valueOf(this.sessions.videoTimer), 100) {
            public void onTick(long millisUntilFinished) {
                if (toggleButton.isChecked()) {
                    if (SystemClock.elapsedRealtime() - lastClickTime > 5000) {
                        toggleButton.setEnabled(true);
                    }

                    float seconds = millisUntilFinished / 1000f;
                    // Rounding: 1400 ms left gives 1.4, shown as 1. Below 500 ms the value rounds
                    // to 0, so the label keeps its last value until onFinish writes 0.
                    if (Math.round(seconds) != 0) {
                        timer.setText("seconds remaining: " + Math.round(seconds));
                    }
                }
            }

            public void onFinish() {
                // Acts only if the recording is still running when time runs out.
                if (toggleButton.isChecked()) {
                    cameraStoreVideo.stopRecording();
                    runnableVideo2Home.run();

                    toggleButton.setChecked(false);
                    toggleButton.setEnabled(true);

                    timer.setText("seconds remaining: 0");
                    btntakePicture.setVisibility(View.VISIBLE);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        };
        cTimer.start();
    }

    //-----------------------------------------------------------------------------------------------------------------------
    public void cancelTimer() {
        if (cTimer != null) {
            cTimer.cancel();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------
    private void toastMessage() {
        // Shows the accuracy_between text followed by the range, for example "... 5 & 50".
        Toast.makeText(activity, activity.getResources().getString(R.string.accuracy_between) + minMaxAccuracy.minAccuracy() + " & " + minMaxAccuracy.maxAccuracy(), Toast.LENGTH_LONG).show();
    }

    // lock the current orientation while recording
    private void fixOrientationOnRecording() {
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // An undefined orientation is locked to landscape as well.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    //-----------------------------------------------------------------------------------------------------------------------
}
