package com.britelio.cramat_lib.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import com.britelio.cramat_lib.R;
import com.britelio.cramat_lib.library.Sessions;

import java.io.File;
import java.io.IOException;

/**
 * Records a video from CameraPreview's camera with MediaRecorder, in the session's video size, bit
 * rate and frame rate, into the pictures folder.
 */
public class CameraStoreVideo {

    private Activity activity;
    private Sessions sessions;
    private MediaRecorder mediaRecorder;
    private Camera camera;

    public CameraStoreVideo(Activity activity) {
        this.activity = activity;
        sessions = new Sessions(this.activity);
    }

    /**
     * Shows the countdown line, at the full time, for the recording about to start.
     */
    public void setLayout() {
        TextView timer = activity.findViewById(R.id.timer);
        timer.setVisibility(View.VISIBLE);
        timer.setText("seconds remaining: " + Integer.parseInt(sessions.videoTimer) / 1000);
    }

    public void startRecording(CameraPreview cameraPreview, String fileName) {
        File imagesFolder = CameraUtil.imagesFolder(activity);
        imagesFolder.mkdirs();

        // The recorder takes the camera over from the preview until stopRecording.
        camera = cameraPreview.getCamera();
        camera.unlock();

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoSize(Integer.parseInt(sessions.videoWidth), Integer.parseInt(sessions.videoHeight));
        mediaRecorder.setVideoEncodingBitRate(Integer.parseInt(sessions.videoBitRate));
        mediaRecorder.setVideoFrameRate(Integer.parseInt(sessions.videoFrameRate));
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(new File(imagesFolder, fileName).toString());
        mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        mediaRecorder.stop();
        mediaRecorder.release();
        camera.lock();
    }
}
