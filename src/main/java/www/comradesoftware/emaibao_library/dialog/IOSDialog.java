/*
 * A thin Dialog that takes its theme and its content layout as resource ids from the caller and
 * sets the content in the constructor.
 */
package www.comradesoftware.emaibao_library.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog whose content is the given layout; callers find its views after show().
 */
public class IOSDialog extends Dialog {

    public IOSDialog(Context context, int style, int layout) {
        super(context, style);
        setContentView(layout);
    }
}
