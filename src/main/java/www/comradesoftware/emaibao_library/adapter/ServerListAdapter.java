/*
 * Lists saved servers by name in a ListView, optionally with a delete button on each row. Deleting
 * goes through the shared preferences. The adapter finds the preference whose value matches the
 * row's item in the form id#_@_#name#_@_#url and asks for confirmation in a dialog. On
 * confirmation it removes that preference, drops the item from the list it was given and refreshes
 * the view.
 */
package www.comradesoftware.emaibao_library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.Set;

import www.comradesoftware.emaibao_library.R;
import www.comradesoftware.emaibao_library.SelectServerActivity;
import www.comradesoftware.emaibao_library.dialog.IOSDialog;
import www.comradesoftware.emaibao_library.utils.SharedPreferencesTool;

/**
 * 在ListView的item中添加控件并且他的变动可以及时通知的进而判断条件让ListView根据判断条件动态展示
 */

public class ServerListAdapter extends ArrayAdapter<SelectServerActivity.ServerItem> {
    private Context context;
    private int layoutId;
    private boolean showDel;
    /**
     * The list passed in; the count, item lookups and deletions all go through this reference.
     */
    private List<SelectServerActivity.ServerItem> serverItems;

    public ServerListAdapter(Context context, int layoutId, List<SelectServerActivity.ServerItem> objects, boolean showDel) {
        super(context, layoutId, objects);
        this.context = context;
        this.layoutId = layoutId;
        this.serverItems = objects;
        this.showDel = showDel;
    }

    @Override
    public int getCount() {
        return serverItems.size();
    }


    @Override
    public SelectServerActivity.ServerItem getItem(int i) {
        return serverItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position.
        return i;
    }

    /**
     * @return 返回值不能是 null ，否则报错。
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SelectServerActivity.ServerItem serverItem = getItem(position);
        // Inflated rows keep their two text views in a ViewHolder stored as the view's tag, so a
        // recycled row skips the findViewById lookups.
        ViewHolder holder;
        if (convertView == null) {
            // layoutId must contain select_server_item and select_server_txt_delete; both are
            // looked up only when a new row is inflated.
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.textContent = (TextView) convertView.findViewById(R.id.select_server_item);
            holder.txtDelete = (TextView) convertView.findViewById(R.id.select_server_txt_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (serverItem != null) {
            holder.textContent.setText(serverItem.getName()!=null?serverItem.getName():"");
        }
        if (showDel) {
            holder.txtDelete.setVisibility(View.VISIBLE);
        } else {
            holder.txtDelete.setVisibility(View.GONE);
        }
        // The listener is set again on every call because a recycled row may still hold the
        // listener of the item it showed before.
        holder.txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, ?> map = SharedPreferencesTool.getAll(context);
                // Rebuilds the stored value format. An item with id 3, name A and url B gives
                // "3#_@_#A#_@_#B".
                String val = (serverItem.getId())+"#_@_#"+(serverItem.getName())
                        +"#_@_#"+(serverItem.getUrl());
                String key="";
                Set<String> keys = map.keySet();
                // Every preference is scanned, and each match opens its own dialog; with no match
                // nothing happens. Values are cast to String, so the preferences read here are
                // expected to hold strings only.
                for(String k:keys){
                    String res = (String) map.get(k);
                    if(res.equals(val)){
                        key = k;
                        showDialog("\u63d0\u793a", "\u786e\u5b9a\u5220\u9664\uff1f", 0,key,serverItem);
                    }
                }

            }
        });

        return convertView;
    }

    /**
     * Opens the confirmation dialog. Close only dismisses it. Delete removes the preference under
     * key, takes serverItem out of the list, calls notifyDataSetChanged so the row disappears,
     * then dismisses the dialog.
     */
    public void showDialog(String title, String msg, int icon, final String key,final SelectServerActivity.ServerItem  serverItem) {
        final IOSDialog dialog = new IOSDialog(this.context, R.style.customDialog, R.layout.layout_dialog_2);
        dialog.show();//显示
        TextView dTitle=(TextView)dialog.findViewById(R.id.dialog2_title);
        TextView content=(TextView)dialog.findViewById(R.id.dialog2_msg);
        TextView tvClose = (TextView) dialog.findViewById(R.id.close2);//取消按钮
        TextView tvDelete=(TextView) dialog.findViewById(R.id.delete2);//删除按钮

        content.setText(msg);
        dTitle.setText(title);

        tvClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        tvDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferencesTool.remove(context,key);
                // List.remove(Object) matches by equals and removes only the first equal element.
                serverItems.remove(serverItem);
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });

    }

    class ViewHolder {
        TextView textContent;
        TextView txtDelete;
    }
}
