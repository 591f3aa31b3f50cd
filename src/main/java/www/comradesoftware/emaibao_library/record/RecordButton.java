/*
 * Only forwards both constructors, including the attribute one used by layout inflation, so it can
 * be declared in XML and inherits all touch handling.
 */
package www.comradesoftware.emaibao_library.record;

import android.content.Context;
import android.util.AttributeSet;

/**
 * RecorActivity's press-to-talk control: the same as the record bar's RecordTextView.
 */
public class RecordButton extends RecordTextView {

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
