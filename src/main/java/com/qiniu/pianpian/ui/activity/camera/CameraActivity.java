/*
 * Takes one photo through the system camera app into a file under the public Pictures directory,
 * then compresses that file on a worker thread and shows it rotated a quarter turn. The file is
 * named by side (front or rear) and by a UUID made once per activity. onCreate reads the side from
 * the "TYPE" extra and starts the capture at once, onActivityResult handles the returned shot, and
 * onClick retakes, switches to rear or finishes. Because path building depends on type and uuid,
 * both must be set before any capture. The result carries TYPE and UUID rather than a path.
 */
package com.qiniu.pianpian.ui.activity.camera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qiniu.pianpian.R;
import com.qiniu.pianpian.ui.activity.BaseActivity;
import com.qiniu.pianpian.ui.view.dialog.UIAlertDialog;
import com.qiniu.pianpian.util.BitmapUtil;
import com.qiniu.pianpian.util.UPLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 用于获取照片
 */
public class CameraActivity extends BaseActivity {

    /**
     * Lets onActivityResult tell the camera app's result apart from any other request.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;


    /**
     * Side codes held in type; they choose the file name prefix in generateFilename and travel as
     * the "TYPE" extra into and out of this activity.
     */
    public static final int TYPE_FRONT = 1;
    public static final int TYPE_REAR = 2;
    public static final String TYPE_MYSELF = "1";
    public static final String TYPE_OTHER = "2";

    /**
     * Made once in onCreate and shared by both sides, so one session can leave front_<uuid>.jpg
     * and rear_<uuid>.jpg side by side.
     */
    private String uuid;


    /**
     * @param activity
     * @param requestCode
     * @param type  TYPE_FRONT = 1;
     *              TYPE_REAR = 2;
     */
    public static void startForResult(Activity activity,int requestCode ,int type) {
        Intent intent = new Intent(activity, CameraActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("TYPE", type);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * @param fragment
     * @param requestCode
     */
    public static void startForResult(Fragment fragment, int requestCode) {
        // No "TYPE" extra is added, so onCreate falls back to TYPE_FRONT.
        Intent intent = new Intent(fragment.getActivity(), CameraActivity.class);
        fragment.startActivityForResult(intent, requestCode);

    }


    private LinearLayout btnLayout;
    private Button btnRear;
    private ImageView imageView;
    /**
     * Starts as the "TYPE" extra gives it (front without one); btn_2 changes it to rear, and
     * nothing sets it back to front.
     */
    private int type = TYPE_FRONT;

    /**
     * Cleared by the retake buttons. A cancelled first capture ends the activity, while cancelling
     * a retake keeps it open with the earlier photo.
     */
    private boolean firstLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Must come before startImageCapture below, whose file name embeds it.
        uuid = UUID.randomUUID().toString();
        type = getIntent().getIntExtra("TYPE", TYPE_FRONT);

        initUI();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The camera opens straight away, and this activity's own layout is seen once a shot
        // returns.
        startImageCapture();
    }

    private void startImageCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Null when storage is not mounted (a dialog then ends the activity) or when the folder
        // cannot be made; either way no camera is launched.
        File mediaFile = getOutputMediaFile(type);
        if (mediaFile == null) {
            return;
        }
        fileUri = Uri.fromFile(mediaFile);

        // With EXTRA_OUTPUT the camera writes the full image to this file, so onActivityResult
        // reads the file and ignores the returned Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION,ActivityInfo.SCREEN_ORIENTATION_USER);

        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private Uri fileUri;

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Same path the camera wrote to, since type and uuid have not changed since the
                // capture started. Looked up here: without storage it shows a dialog, which needs
                // the UI thread.
                final File saveFile = getOutputMediaFile(type);

                if (saveFile == null) {
                    UPLog.d("存储照片异常");
                    return;
                }
                showLoadingDialog();
                mLoadingDialog.show("正在处理照片");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Read before the file is overwritten below, so it sees the file as the
                        // camera wrote it.
                        final boolean isNeedRotate = BitmapUtil.isNeedRotate(saveFile); // 刚才照的照片是否要旋转

                        // The compressed bytes replace the camera's file in place: opening a
                        // FileOutputStream truncates it, so the new length is just the length of
                        // _data.
                        final byte[] _data = BitmapUtil.compressBitmap(saveFile);
                        try {
                            final FileOutputStream fos = new FileOutputStream(saveFile);
                            try {
                                fos.write(_data);
                            } finally {
                                fos.close();
                            }

                            CameraActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    dismissLoadingDialog();

                                    // Same path as saveFile, decoded after the rewrite, so it
                                    // shows the compressed image.
                                    Bitmap bitmap = BitmapFactory.decodeFile(getOutputMediaFile(type).getAbsolutePath());

                                    // Both branches rotate: -90 degrees when isNeedRotate is true
                                    // and +90 otherwise, so the shown bitmap is always a quarter
                                    // turn off the decoded one.
                                    if (isNeedRotate) {
                                        bitmap = BitmapUtil.bitmapRotate(bitmap, -90);
                                    } else {
                                        bitmap = BitmapUtil.bitmapRotate(bitmap, 90);
                                    }
                                    imageView.setImageBitmap(bitmap);

                                    // After a rear shot the rear button is hidden, and the front
                                    // retake button stays.
                                    if (type == TYPE_REAR) {
                                        btnRear.setVisibility(View.GONE);
                                    }
                                }
                            });

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else if (resultCode == RESULT_CANCELED) {
                // When the very first capture is cancelled, the activity closes without calling
                // setResult, so the caller gets RESULT_CANCELED.
                if (firstLaunch) {
                    finish();
                }
            }
        }
    }

    private void initUI() {
        imageView = (ImageView) findViewById(R.id.image);
        btnLayout = (LinearLayout) findViewById(R.id.btn_layout);
        btnRear = (Button) findViewById(R.id.btn_2); // 后片
    }

    /** Create a file for saving an image */
    private File getOutputMediaFile(int type) {
        // Check that the SDCard is mounted
        if (!Environment.MEDIA_MOUNTED.endsWith(Environment.getExternalStorageState())) {
            // Runs when the storage state is not a suffix of MEDIA_MOUNTED, for example
            // "mounted_ro". The dialog finishes the activity once dismissed, and null stops both
            // callers.
            showSDCardExceptionDialog();
            return null;
        }

        File mediaStorageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pianpian");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // A failed mkdirs returns null with no dialog, so startImageCapture just returns
            // without a camera.
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name

        String filename = generateFilename(type, uuid);
        File mediaFile = new File(mediaStorageDir, filename);

        return mediaFile;
    }

    /**
     * Public, so a name can be rebuilt from the returned TYPE and UUID. Type 1 with uuid "abc"
     * gives "front_abc.jpg", and every other type, 2 included, gives "rear_abc.jpg".
     */
    public static String generateFilename(int type, String uuid) {
        return type == TYPE_FRONT ? "front_" + uuid + ".jpg" : "rear_" + uuid + ".jpg";
    }

    private void showNoCameraDialog() {
        UIAlertDialog dialog = new UIAlertDialog(this);
        dialog.setTitle(R.string.no_camera_title);
        dialog.setMessage(R.string.no_camera_msg);
        dialog.setCenterButton(R.string.dialog_ok, null);
        dialog.show();
        // Fires on any dismissal, so closing the dialog closes the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    private void showSDCardExceptionDialog() {
        UIAlertDialog dialog = new UIAlertDialog(this);
        dialog.setTitle(R.string.no_sdcard_title);
        dialog.setMessage(R.string.no_sdcard_msg);
        dialog.setCenterButton(R.string.dialog_ok, null);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * A retake reuses the current type and uuid, so it overwrites the file of the shot it
     * replaces.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_1:
                firstLaunch = false;
                startImageCapture();
                break;
            case R.id.btn_2:
                firstLaunch = false;
                // The next capture writes rear_<uuid>.jpg and leaves the front file in place.
                type = TYPE_REAR;
                startImageCapture();
                break;
            case R.id.btn_3:
                // Hands back the side of the last shot and the session UUID. After front then
                // rear, TYPE is 2 and both files share the UUID.
                Intent data = new Intent();
                data.putExtra("TYPE", type);
                data.putExtra("UUID", uuid);
                setResult(Activity.RESULT_OK, data);
                this.finish();
                break;
        }
    }
}
