/*
 * Shows a list of chat messages newest-first, building each row in code: a full-width outer
 * container holds a rounded, translucent white box with two text views, the sender's name followed
 * by a colon and then the message text. The adapter reads the list passed in at construction, so
 * changes to that list appear once the owning list view is refreshed.
 */
package www.comradesoftware.emaibao_library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import www.comradesoftware.emaibao_library.VO.ChatVO;

public class ChatAdapter extends BaseAdapter {
    /**
     * Held by reference and read directly by getCount and getView, so it must not be null.
     */
    private List<ChatVO> data = null;
    private LayoutInflater inflater;
    private Context ctx;

    public ChatAdapter(Context context, List<ChatVO> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.ctx = context;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * convertView is never reused, so every call creates a fresh view tree for the row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //新建一个线性布局容器
        LinearLayout linearLayout = new LinearLayout(this.ctx);
        // The inner box carries the margins, the rounded background and the two text views. The
        // outer container exists only to give the row list-view layout parameters.
        LinearLayout layout = new LinearLayout(this.ctx);

        //把线性布局容器添加到ListView的每个item中
        AbsListView.LayoutParams mParam = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,        //宽度
                AbsListView.LayoutParams.WRAP_CONTENT);        //高度
        linearLayout.setLayoutParams(mParam);


        //设置线性布局容器的属性和ListView中每个item的属性一样
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(10, 10, 10, 10);
        layout.setLayoutParams(mParams);
        GradientDrawable gd = new GradientDrawable();  //创建drawable
        gd.setColor(Color.parseColor("#dfffffff"));
        gd.setCornerRadius(5);
        layout.setPadding(2, 2, 2, 12);
        layout.setBackground(gd);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        TextView txt1 = new TextView(this.ctx);
        txt1.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        txt1.setPadding(10, 3, 0, 15);
        TextView txt2 = new TextView(this.ctx);
        txt2.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        txt2.setPadding(10, 3, 0, 15);

        //把item的值实例化（列表倒序显示）
        ChatVO item = this.data.get(this.data.size() - position - 1);
        // Only the name's colour depends on the message type; the message text uses #333333 in
        // every branch.
        if (item.type == item.Type_System) {
            txt1.setTextColor(Color.parseColor("#333333"));
            txt2.setTextColor(Color.parseColor("#333333"));
        } else if (item.type == item.Type_Master) {
            txt1.setTextColor(Color.parseColor("#c80e0e"));
            txt2.setTextColor(Color.parseColor("#333333"));
        } else {
            txt1.setTextColor(Color.parseColor("#777777"));
            txt2.setTextColor(Color.parseColor("#333333"));
        }
        txt1.setText(item.user + ":");
        txt2.setText(item.text);

        // None of the row's views take taps themselves.
        txt1.setClickable(false);
        txt2.setClickable(false);
        layout.setClickable(false);
        linearLayout.setClickable(false);
        layout.addView(txt1);
        layout.addView(txt2);
        linearLayout.addView(layout);

        return linearLayout;
    }
}
