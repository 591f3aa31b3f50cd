/*
 * A plain View subclass with only the two standard constructors; the second one lets the view be
 * declared in layout XML.
 */
package www.comradesoftware.emaibao_library.record;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RecordSendStateView extends View {

    public RecordSendStateView(Context context) {
        super(context);
    }

    public RecordSendStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



}
