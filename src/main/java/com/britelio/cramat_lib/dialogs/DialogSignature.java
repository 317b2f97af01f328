package com.britelio.cramat_lib.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.britelio.cramat_lib.camera.CameraUtil;
import com.britelio.cramat_lib.db.DBGeolog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A dialog to sign on screen. Save writes the signature as a PNG into the pictures folder, adds its
 * geolog row and tells ActivityChildDashboard through "com.cramat.dialogSignatureFormIntent".
 */
public class DialogSignature {

    private Activity activity;
    private String masterId;
    private SignatureView signatureView;

    public DialogSignature(Activity activity) {
        this.activity = activity;
    }

    public void createDialog(String masterId) {
        this.masterId = masterId;

        signatureView = new SignatureView(activity);
        signatureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (300 * activity.getResources().getDisplayMetrics().density)));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Signature");
        builder.setView(signatureView);
        builder.setCancelable(false);
        // Save and Clear get their listeners after show(); Clear must keep the dialog open.
        builder.setPositiveButton("Save", null);
        builder.setNeutralButton("Clear", null);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveSignature()) {
                    dialog.dismiss();
                    Intent intent = new Intent("com.cramat.dialogSignatureFormIntent");
                    intent.putExtra("ok", "Y");
                    activity.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Writes e.g. signature_7_1700000000000.png and copies the case's latest geolog row under that
     * name. Returns false when the file can not be written.
     */
    private boolean saveSignature() {
        File imagesFolder = CameraUtil.imagesFolder(activity);
        imagesFolder.mkdirs();

        String imageName = "signature_" + masterId + "_" + System.currentTimeMillis() + ".png";

        try {
            FileOutputStream out = new FileOutputStream(new File(imagesFolder, imageName));
            signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        Cursor cursor = null;
        try {
            DBGeolog dbGeolog = new DBGeolog(activity);
            dbGeolog.open();
            // storeSignature runs through rawQuery, so its cursor is moved to run the insert.
            cursor = dbGeolog.storeSignature(imageName, masterId);
            cursor.moveToFirst();
            dbGeolog.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return true;
    }

    /**
     * Draws the finger path in black on white.
     */
    static class SignatureView extends View {

        private Path path = new Path();
        private Paint paint = new Paint();

        SignatureView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(5f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        void clear() {
            path.reset();
            invalidate();
        }

        Bitmap getBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
