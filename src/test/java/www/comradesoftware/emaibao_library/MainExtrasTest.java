/*
 * Covers MainActivity's start-up extras and SingleWebActivity's file choosers. startMain opens
 * MainActivity from a SingleWebActivity intent, as the app does. The advert test watches the
 * countdown and checks that the stored advert file is replaced with the server's. The upgrade
 * tests wait for the version check to show or skip its offer, and offers filters the shown dialogs
 * down to those owned by one activity. The upload tests call the WebChromeClient's chooser entry
 * points, feed results back, and record what the page's callback receives in a list.
 */
package www.comradesoftware.emaibao_library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import www.comradesoftware.emaibao_library.utils.PickPhotoUtil;

/** The main screen's advert and upgrade check, and file uploads from web pages. */
public class MainExtrasTest extends AppTestBase {
    /**
     * The server's data files, relative to the working directory. They are read here to compare
     * against what the app downloads.
     */
    static final String DATA = "stubs/stubserver/data/";

    /** MainActivity as the app starts it, from the screen before it */
    static MainActivity startMain() {
        Activity before = Robolectric.setupActivity(SingleWebActivity.class);
        // The intent is built from another activity's context, as when the app moves on to the
        // main screen.
        return Robolectric.buildActivity(MainActivity.class, new Intent(before, MainActivity.class)).setup().get();
    }

    /** the file's bytes, or null while there is none */
    static byte[] read(File file) {
        // Any read failure, including a missing file, gives null, so waitFor can keep polling a
        // file that has not been written yet.
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void advert() throws Exception {
        // An older advert file is placed where the app keeps it, with contents that cannot match
        // the server's, so the app's check has to download again.
        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "advert/001.jpg");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), "last month's advert".getBytes());
        byte[] served = Files.readAllBytes(Paths.get(DATA + "advert.png"));

        // Only create() runs first, so btnAdvertCount exists and its texts are collected before
        // start and the later steps set the first value.
        ActivityController<MainActivity> starting = Robolectric.buildActivity(MainActivity.class,
                new Intent(Robolectric.setupActivity(SingleWebActivity.class), MainActivity.class)).create();
        MainActivity main = starting.get();
        List<String> counted = VoiceTest.texts(main.btnAdvertCount);
        starting.start().postCreate(null).resume().visible();
        assertTrue(main.layoutAdvert.isShown());
        // Three seconds of main-looper time run the countdown: the starting 3 plus one step per
        // second gives the four texts 3, 2, 1 and 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("3秒", "2秒", "1秒", "0秒"), counted);
        // When the advert ends, the field is set to null rather than the layout merely being
        // hidden.
        assertNull(main.layoutAdvert);
        waitFor(() -> Arrays.equals(served, read(stored))); // its MD5 differed: downloaded

        // A second start finds the downloaded file and shows it as a bitmap in the advert's first
        // child.
        MainActivity next = startMain();
        ImageView picture = (ImageView) next.layoutAdvert.getChildAt(0);
        assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        // A click dismisses the advert before its countdown ends.
        next.layoutAdvert.performClick();
        assertNull(next.layoutAdvert);
        waitFor(() -> offers(next).size() == 1); // its upgrade check is over before the next test
    }

    @Test
    public void destroyedMainLeavesNoTimers() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Robolectric.setupActivity(SingleWebActivity.class), MainActivity.class)).setup();
        // This runs a full shutdown. Any delayed task still queued on the main looper would leave
        // a scheduled time later than zero.
        main.pause().stop().destroy();
        // Five seconds is longer than the advert countdown, so whatever remains afterwards is a
        // longer timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime()); // the 30-minute download chain is gone
    }

    /** the upgrade offers shown over this activity (a screen of an earlier test may still post its own) */
    static List<AlertDialog> offers(Activity activity) {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog's context may wrap the activity, for example in a theme wrapper. Wrappers
            // are unwrapped until the activity or a context that is not a wrapper is reached.
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && owner != activity) owner = ((ContextWrapper) owner).getBaseContext();
            // A dialog counts only if it is still showing and carries the upgrade message, read
            // through the AlertDialog shadow.
            if (owner == activity && dialog.isShowing() && "发现新版本，是否立即更新？".equals(shadowOf((AlertDialog) dialog).getMessage()))
                found.add((AlertDialog) dialog);
        }
        return found;
    }

    @Test
    public void upgrade() throws Exception {
        MainActivity main = startMain();
        // The version check runs in the background, so the test waits for its offer on this
        // activity.
        waitFor(() -> offers(main).size() == 1);
        // Accepting the offer starts the download, and the install intent follows once the file is
        // saved.
        offers(main).get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is served through the app's FileProvider under its apk path. That is why
        // newProcess clears FileProvider's cache between tests.
        assertEquals("content://www.comradesoftware.emaibao_library.fileprovider/apk/upgrade.apk", install.getData().toString());
        // The saved file must match the server's app001-2.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get(DATA + "app001-2.apk")),
                Files.readAllBytes(new File(main.getFilesDir(), "apk/upgrade.apk").toPath()));
    }

    @Test
    public void noUpgradeWhenNewest() throws Exception {
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The installed version is raised to 2, so the check finds nothing newer to offer.
        installed.versionCode = 2; // the stand-in's newest app001
        MainActivity main = startMain();
        // dropWhile skips everything logged before the line reporting version 2. The wait then
        // ends at a later line naming app001-2.apk, which the check logs after comparing.
        waitFor(() -> ShadowLog.getLogs().stream().map(log -> String.valueOf(log.msg))
                .dropWhile(text -> !text.equals("getApkVersion() 2")).anyMatch(text -> text.contains("app001-2.apk")));
        // Idling runs anything the check posted, so an offer shown by mistake would be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, offers(main).size());
    }

    @Test
    public void webUploads() throws Exception {
        SingleWebActivity web = Robolectric.setupActivity(SingleWebActivity.class);
        WebChromeClient chrome = shadowOf(web.currentWeb).getWebChromeClient();
        List<Object> page = new ArrayList<>();

        // The page's callback is page::add, so each answer the activity gives (an array, a URI or
        // null) is appended to page in order.
        chrome.onShowFileChooser(web.currentWeb, page::add, null);
        ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        // The chooser must be started for a result so that the chosen content URI can come back.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri chosen = Uri.parse("content://media/external/images/media/12");
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // onShowFileChooser answers with an array holding the chosen URI. remove(0) leaves the
        // list empty for the next chooser.
        assertArrayEquals(new Uri[]{chosen}, (Uri[]) page.remove(0));

        // The older openFileChooser, called with capture "camera", asks through a dialog, and item
        // 0 starts the camera.
        chrome.openFileChooser(page::add, "image/*", "camera");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 拍照
        ShadowActivity.IntentForResult camera = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The captured photo must exist at PickPhotoUtil.picPath. The camera result carries no
        // data, so the file URI is built from that path.
        Files.write(Paths.get(PickPhotoUtil.picPath), "photo".getBytes());
        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The older callback receives a single URI rather than an array.
        assertEquals(Arrays.asList(Uri.fromFile(new File(PickPhotoUtil.picPath))), page);
    }

    @Test
    public void uploadGalleryAndCancels() throws Exception {
        SingleWebActivity web = Robolectric.setupActivity(SingleWebActivity.class);
        WebChromeClient chrome = shadowOf(web.currentWeb).getWebChromeClient();
        List<Object> page = new ArrayList<>();

        chrome.onShowFileChooser(web.currentWeb, page::add, null);
        // A cancelled chooser still answers the page with null. WebView opens no further chooser
        // until the callback has been called.
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        chrome.openFileChooser(page::add, "image/*", "");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选择
        ShadowActivity.IntentForResult gallery = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // A file URI under the app's files folder, returned as the result of the gallery pick.
        Uri picked = Uri.fromFile(new File(web.getFilesDir(), "picked.jpg"));
        shadowOf(web).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        chrome.openFileChooser(page::add, "image/*", "");
        // The dialog's negative button starts nothing. Idling lets its null answer reach the
        // callback.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        chrome.openFileChooser(page::add, "image/*", "camera");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A cancelled camera also answers null.
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // Four choosers give four answers, in order: the cancelled array chooser, the gallery
        // pick, the dismissed dialog and the cancelled camera.
        assertEquals(Arrays.asList(null, picked, null, null), page);
    }
}
