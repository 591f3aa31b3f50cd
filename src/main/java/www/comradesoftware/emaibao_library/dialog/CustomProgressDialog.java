/*
 * Builds the dialog's content in code: a vertical, centred panel with a rounded, translucent black
 * background holds the given image above white text, all under the customDialog style. If the
 * image resource is a frame animation, it starts running at once, so callers only show and dismiss
 * the dialog.
 */
package www.comradesoftware.emaibao_library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import www.comradesoftware.emaibao_library.R;

/**
 * Loading dialog: the drawable (started when it is an animation) above the text.
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, String text, int drawableResId) {
        super(context, R.style.customDialog);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Padding and corner radius are raw pixels rather than dp, so the panel gets physically
        // smaller on denser screens.
        layout.setPadding(40, 30, 40, 30);
        GradientDrawable gd = new GradientDrawable();
        // Black at alpha 0xCC, about 80% opaque.
        gd.setColor(Color.parseColor("#CC000000"));
        gd.setCornerRadius(16);
        layout.setBackground(gd);

        ImageView img = new ImageView(context);
        img.setImageResource(drawableResId);
        layout.addView(img);

        TextView txt = new TextView(context);
        txt.setText(text);
        txt.setTextColor(Color.WHITE);
        txt.setPadding(0, 16, 0, 0);
        layout.addView(txt);

        setContentView(layout);

        // The drawable is read back from the ImageView after the content is set; a plain bitmap
        // fails the instanceof test and is shown still.
        Drawable drawable = img.getDrawable();
        if (drawable instanceof AnimationDrawable) ((AnimationDrawable) drawable).start();
    }
}
