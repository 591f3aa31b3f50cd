/*
 * Lets the user switch between typing text and recording audio. Each tap on the icon swaps which
 * of the edit field and the record button is visible, and changes the icon's glyph and font to
 * match. The record button gets an AudioRecorder and a listener that logs the file path of each
 * finished recording.
 */
package www.comradesoftware.emaibao_library;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import www.comradesoftware.emaibao_library.record.AudioRecorder;
import www.comradesoftware.emaibao_library.record.RecordButton;

public class RecorActivity extends Activity {
    private TextView mIcon;
    private EditText mEdit;
    private RecordButton mReBtn;
    /**
     * True after an odd number of icon taps, while the record button is shown and the edit field
     * is hidden; each tap flips it.
     */
    private boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recor);
        initView();
        myOnClick();
    }

    public void initView(){
        mIcon = (TextView)findViewById(R.id.record_icon);
        mEdit = (EditText)findViewById(R.id.recor_edit);
        mReBtn = (RecordButton)findViewById(R.id.btn_record);
        // The icon starts in the comrade font; the tap handler reloads this font when it switches
        // back to text mode.
        Typeface iconfont = Typeface.createFromAsset(getAssets(), "fonts/comrade.ttf");//设置icon字体
        mIcon.setTypeface(iconfont);
    }

    public void myOnClick(){
        mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(flag == true){
                    Typeface iconfont = Typeface.createFromAsset(getAssets(), "fonts/comrade.ttf");//设置icon字体
                    // The glyph string and font change together, so each icon string is drawn with
                    // the font loaded beside it.
                    mIcon.setText(R.string.icon_record);
                    mIcon.setTypeface(iconfont);
                    mEdit.setVisibility(View.VISIBLE);
                    mReBtn.setVisibility(View.GONE);
                    flag = false;
                } else {
                    Typeface iconfont = Typeface.createFromAsset(getAssets(), "fonts/material-icon-font.ttf");//设置icon字体
                    mIcon.setText(R.string.icon_record_edit);
                    mIcon.setTypeface(iconfont);
                    mEdit.setVisibility(View.GONE);
                    mReBtn.setVisibility(View.VISIBLE);
                    flag = true;
                }
            }
        });

        // The recorder and listener are attached once, so both modes share this one RecordButton
        // setup.
        mReBtn.setAudioRecord(new AudioRecorder());
        mReBtn.setRecordListener(new RecordButton.RecordListener() {
            @Override
            public void recordEnd(String filePath) {
                // The path is only logged here; it is not passed to the edit field or stored.
                Log.e("--录音-->",filePath);
            }
        });
    }
}
