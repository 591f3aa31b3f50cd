/*
 * Runs once per process before any activity is created, after the platform's own onCreate.
 */
package www.comradesoftware.emaibao_library;

/**
 * The application the manifest names; it loads the app's settings when the process starts.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Global.initApp(this);
    }
}
