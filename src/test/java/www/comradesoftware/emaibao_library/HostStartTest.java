/*
 * Checks how the app starts as its manifest defines it, and checks a settings store under
 * concurrent use. The first test resolves the launcher activity through the package manager rather
 * than naming it. It checks that this activity is the login screen with nothing started, and saves
 * its drawn window as a PNG. It then stores a login user, resets static state with newProcess, and
 * launches again to see the user forwarded to SingleWebActivity. The second test maps an entity
 * through DbHelper, and reads the login user on one thread while another thread calls getDomain.
 */
package www.comradesoftware.emaibao_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import www.comradesoftware.emaibao.Setting;
import www.comradesoftware.emaibao_library.bll.SystemBLL;
import www.comradesoftware.emaibao_library.dao.DbHelper;

/**
 * The app started as its host starts it: the manifest's Application and launcher activity,
 * with the stand-in server as the proxy. Saves the first screen to target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStartTest extends AppTestBase {

    @Test
    public void startShowsLoginAndForwardsAStoredUser() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // This is an exact class check, not a subclass check. The lines after it show that
        // Application's startup has already filled Global's fields.
        assertSame(Application.class, app.getClass());
        assertSame(app, Global.Application);
        assertEquals("app001", Global.AppID);
        assertEquals(new Setting().getDomain(), Global.Domain);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity resolved for MAIN/LAUNCHER in this package is taken as the one the
        // host would start.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> first = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the screen is laid out
        // and drawable before it is checked and saved.
        Activity screen = Robolectric.buildActivity(first, launch).setup().get();
        assertSame(LoginActivity.class, screen.getClass());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.findViewById(R.id.login_edit_mobile).isShown());
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        save(screen.getWindow().getDecorView(), new File("target/first-screen.png"));

        // The database must be initialised before SystemBLL can store the user. newProcess leaves
        // the database alone, so the stored login outlives the simulated restart.
        DbHelper.init(app);
        new SystemBLL().setLoginUser("13800000001");
        newProcess();
        screen = Robolectric.buildActivity(first, launch).setup().get();
        // With a stored user, the login screen finishes itself during setup, starts
        // SingleWebActivity, and puts the stored number into Global.UserNo.
        assertTrue(screen.isFinishing());
        assertEquals(SingleWebActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13800000001", Global.UserNo);
    }

    @Test
    public void settingsReadBackWhileAnotherThreadReadsThem() throws Exception {
        DbHelper.init(RuntimeEnvironment.getApplication());
        // The table is created by hand. Its columns match Flag's fields, with the Boolean stored
        // in an int column.
        DbHelper.exec("create table Flag (name text primary key, shown int)");
        Flag flag = new Flag();
        flag.name = "advert";
        flag.shown = true;
        DbHelper.Insert(Flag.class, flag);
        // Reading the row back checks that the Boolean comes back as true after passing through
        // the int column.
        assertEquals(true, ((Flag) DbHelper.queryFirst("select * from Flag", Flag.class)).shown);

        SystemBLL bll = new SystemBLL();
        bll.setLoginUser("13800000002");
        // getDomain runs 300 times on a second thread while this thread reads the login user 300
        // times. Every read must still return the stored user, so concurrent reads of the store
        // must not disturb one another.
        Thread other = new Thread(() -> { for (int i = 0; i < 300; i++) bll.getDomain(); });
        other.start();
        for (int i = 0; i < 300; i++)
            assertEquals("13800000002", bll.getLoginUser());
        other.join();
    }

    /** an entity with a flag column, mapped as DbHelper maps SystemPO */
    public static class Flag {
        /**
         * These static fields name the table and its key column, and they must match the table
         * created in the test above.
         */
        public static String TableName = "Flag";
        public static String PKField = "name";
        private String name;
        private Boolean shown;

        public String getName() {
            return name;
        }

        public Boolean getShown() {
            return shown;
        }
    }

    private static void save(View view, File file) throws Exception {
        // The bitmap takes the view's laid-out size, so the view must already have been measured.
        // A width or height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
