/*
 * Offers a two-item chooser and then starts either the camera or the image picker. The camera
 * writes to a new file under the app's external pictures folder, shared through the FileProvider.
 * Results come back to the hosting activity, which must match the request codes and answer the
 * static callbacks itself; this class answers them only when the chooser is dismissed. Static
 * fields keep that state across the round trip and are shared by every instance.
 */
package www.comradesoftware.emaibao_library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.ValueCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Photo picker for web uploads: the camera (request 366, photo written to picPath) or the gallery
 * (request 466). The activity's onActivityResult hands the result to the waiting callback;
 * cancelling hands it null.
 */
public class PickPhotoUtil {
    /**
     * Set by takePhoto before the camera starts, so the result handler for request 366 can find
     * the picture; being static, it outlives this object.
     */
    public static String picPath = "";
    public static String photoPath = "";
    /**
     * The Uri[] form fits WebChromeClient.onShowFileChooser and the single-Uri form fits the older
     * chooser; whoever answers one should clear it, as cancel does.
     */
    public static ValueCallback<Uri[]> mFilePathCallback;
    public static ValueCallback<Uri> mFilePathCallback4;

    private Activity activity;

    public PickPhotoUtil(Activity activity) {
        this.activity = activity;
    }

    public void showMyDialog() {
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first label, the camera; any other index opens the
                        // gallery.
                        if (which == 0) {
                            takePhoto();
                        } else {
                            pickPhoto();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A back press or a tap outside fires onCancel rather than the negative
                        // button, so both routes call cancel and the waiting callback is always
                        // answered.
                        cancel();
                    }
                })
                .show();
    }

    private void takePhoto() {
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
        // Times are named to the second under getExternalFilesDir, which needs no storage
        // permission.
        picPath = file.getAbsolutePath();
        // The authority must equal a provider declared in the manifest as <package>.fileprovider,
        // with this folder in its paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Grants the camera app write access to the content uri so it can store the picture there.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 366);
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Limits the picker to images in the external MediaStore; the chosen uri arrives as the
        // result's data.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, 466);
    }

    private void cancel() {
        // Each callback gets null once and is then cleared, so a later cancel or result does not
        // answer it a second time.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
        if (mFilePathCallback4 != null) {
            mFilePathCallback4.onReceiveValue(null);
            mFilePathCallback4 = null;
        }
    }
}
