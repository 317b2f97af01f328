package com.britelio.cramat_lib.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The preview of the back camera, or of the front one when CameraUtil.isSelfie is "Y"
 * (android.hardware.Camera). The camera opens with the view and stays open until releaseCamera().
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Context context;
    private Camera camera;

    public CameraPreview(Context context) {
        super(context);
        this.context = context;
        camera = Camera.open(cameraId());
        getHolder().addCallback(this);
    }

    private int cameraId() {
        int facing = "Y".equals(CameraUtil.isSelfie) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing)
                return i;
        }
        return 0;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Saves the JPEG under fileName in the pictures folder, starts the preview again for the next
     * shot and then runs onSaved.
     */
    public void takePicture(final String fileName, final Runnable onSaved) {
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                File imagesFolder = CameraUtil.imagesFolder(context);
                imagesFolder.mkdirs();

                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(new File(imagesFolder, fileName));
                    fileOutputStream.write(data);
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                camera.startPreview();
                onSaved.run();
            }
        });
    }

    /**
     * The supported picture sizes as text, e.g. "4000x3000,1920x1080".
     */
    public String pictureSizes() {
        return sizes(camera.getParameters().getSupportedPictureSizes());
    }

    public String previewSizes() {
        return sizes(camera.getParameters().getSupportedPreviewSizes());
    }

    private String sizes(List<Camera.Size> sizes) {
        StringBuilder stringBuilder = new StringBuilder();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (stringBuilder.length() != 0)
                    stringBuilder.append(",");
                stringBuilder.append(size.width).append("x").append(size.height);
            }
        }
        return stringBuilder.toString();
    }

    public void releaseCamera() {
        camera.stopPreview();
        camera.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        camera.stopPreview();
        // The sensor lies landscape, so a portrait screen turns the preview by 90 degrees.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            camera.setDisplayOrientation(90);
        else
            camera.setDisplayOrientation(0);
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.stopPreview();
    }
}
