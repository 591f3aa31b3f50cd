/*
 * Lets the user pick a server. The list starts with saved history, and typing runs a background
 * search that fetches matching enterprises and then each one's URL. Tapping an item opens a bottom
 * confirm dialog. Confirming normalizes the URL, stores it as the domain in SystemBLL and
 * Global.Domain, records the item in history and in the "save_to_share" preference, then closes
 * the screen. History lives in SharedPreferences under numbered keys, which setServerItemToShare
 * and getServerItemByShare must build the same way. The history path and the search path each
 * replace the one list adapter and its click listener.
 */
package www.comradesoftware.emaibao_library;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import www.comradesoftware.emaibao_library.adapter.ServerListAdapter;
import www.comradesoftware.emaibao_library.bll.SystemBLL;
import www.comradesoftware.emaibao_library.utils.SharedPreferencesTool;
import www.comradesoftware.emaibao_library.webservice.CloudBarleyService;

public class SelectServerActivity extends ActivityBase {

    private TextView mIconReturn;
    private TextView mSearchTxt;
    private EditText mSearchEdit;
    private ListView mServerList;

    private ImageView mLoading;
    private AnimationDrawable mAnimationDrawable;

    private ServerListAdapter serverAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.select_server_layout);

        // Views must be bound before onClick attaches listeners and before showHistory sets the
        // list adapter, or those calls meet null fields.
        initView();

        this.onClick();

        this.showHistory();
    }

    private void initView() {
        mIconReturn = (TextView)this.findViewById(R.id.select_server_return_icon);
        Typeface iconfont_MR = Typeface.createFromAsset(getAssets(), "fonts/MaterialIcons-Regular.ttf");
        mIconReturn.setTypeface(iconfont_MR);

        // The return arrow is offered only when a domain is already saved, so a first run with no
        // server chosen has no arrow back to login.
        SystemBLL mBLL = new SystemBLL();
        String url = mBLL.getDomain();
        if(url!=null && !url.equals("")) {
            mIconReturn.setVisibility(View.VISIBLE);
        } else {
            mIconReturn.setVisibility(View.GONE);
        }

        mSearchTxt = (TextView)this.findViewById(R.id.icon_search_txt);
        Typeface iconfont = Typeface.createFromAsset(getAssets(), "content/mui/fonts/mui.ttf");
        mSearchTxt.setTypeface(iconfont);

        mSearchEdit = (EditText)this.findViewById(R.id.select_server_edit);

        mServerList = (ListView)this.findViewById(R.id.select_server_list);
        mServerList.setDivider(null);

        mLoading = (ImageView)this.findViewById(R.id.my_loading);
        // The loading image's drawable must be an AnimationDrawable in the layout, or this cast
        // throws ClassCastException.
        mAnimationDrawable = (AnimationDrawable)mLoading.getDrawable();
    }

    private void onClick() {
        mIconReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning opens LoginActivity and finishes this screen, so it is not left on the
                // back stack.
                Intent intent = new Intent(SelectServerActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();

                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the box brings back the history list. Any other edit starts a new
                // GetServerList without cancelling earlier ones, so whichever task finishes last
                // fills the list, unless the box has been cleared by then.
                if(editable.toString().equals("")) {
                    showHistory();
                } else {
                    new GetServerList().execute(editable.toString());
                }

            }
        });
    }

    /**
     * Builds a non-cancelable dialog at the bottom of the screen that shows the item's name. The
     * back key and outside touches do not close it; only its buttons do.
     */
    public void showDialog(final ServerItem tItem) {
        final Dialog dialog = new Dialog(SelectServerActivity.this, R.style.ActionSheetDialogStyle);
        View inflate = LayoutInflater.from(SelectServerActivity.this).inflate(R.layout.select_server_confirm_dialog, null);

        TextView content = inflate.findViewById(R.id.dialog_select_server_id_name);

        Button btnCancel = (Button) inflate.findViewById(R.id.dialog_select_cancel);
        Button btnConfirm = (Button) inflate.findViewById(R.id.dialog_select_confirm);
        content.setText(tItem.getName());

        dialog.setContentView(inflate);
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Sizes come from the display. On a 1920×1080 screen the dialog is 537 px tall (1920 ×
        // 0.28, truncated) and 972 px wide, raised 20 px from the bottom edge.
        lp.y = 20;
        lp.height= (int)(d.getHeight() * 0.28);
        lp.width= (int) (d.getWidth() * 0.90); // 宽度设置为屏幕的0.90
        dialogWindow.setAttributes(lp);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search results start with an empty URL and keep it when their domain lookup
                // fails, which sends them to the toast branch.
                if (tItem.getUrl() != null && !tItem.getUrl().equals("")) {

                    SystemBLL mSystemBLL = new SystemBLL();
                    String lastUrl = tItem.getUrl();
                    // History stores the URL as typed, before the scheme and slash are added
                    // below.
                    setServerItemToShare(tItem);

                    if(tItem.getUrl().length() > 7) {
                        if(!tItem.getUrl().substring(0,7).toLowerCase().equals("http://") && !tItem.getUrl().toLowerCase().startsWith("https://")) {
                            lastUrl = "http://" + lastUrl;
                        }
                    } else {
                        lastUrl = "http://" + lastUrl;
                    }
                    // The trailing-slash test reads the raw URL. Its last character matches
                    // lastUrl's, since prefixing never changes the end.
                    if(!tItem.getUrl().substring(tItem.getUrl().length()-1,tItem.getUrl().length()).equals("/")) {
                        lastUrl = lastUrl + "/";
                    }
                    mSystemBLL.setDomain(lastUrl);
                    // Both the persisted domain and the in-memory Global.Domain are set, so code
                    // reading either one sees the new server.
                    Global.Domain = lastUrl;

                    Log.e("-DomainUrl->",lastUrl);

                    // The current selection uses the separator "#_@@@_#" and the raw URL, unlike
                    // history entries, which use "#_@_#". Readers of "save_to_share" must split on
                    // this one.
                    String val = tItem.getId() + "#_@@@_#" + tItem.getName() + "#_@@@_#" + tItem.getUrl();
                    SharedPreferencesTool.putString(SelectServerActivity.this, "save_to_share", val);

                    dialog.dismiss();

                    // Finishing without starting an activity returns to whichever screen opened
                    // this one.
                    finish();

                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                } else {
                    Toast.makeText(SelectServerActivity.this,"所选服务器没有URL地址，请重新选择！",Toast.LENGTH_SHORT).show();
                }
                
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Holds one server: id, display name and URL. As an inner class, each instance keeps a
     * reference to the activity.
     */
    public class ServerItem {
        private String id;
        private String name;
        private String url;

        public String toString() {
            return "id=" + this.id + ",name=" + this.name + ",url=" + this.url;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Searches by the typed text, passed as parameter 0. It fetches the enterprise list and then
     * makes one domain request per result, all off the UI thread.
     */
    public class GetServerList extends AsyncTask<String, Void, List<ServerItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is hidden and the spinner started here. onPostExecute reverses both even
            // when the search found nothing.
            mServerList.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
            mAnimationDrawable.start();
        }

        @Override
        protected List<ServerItem> doInBackground(String... params) {
            Log.e("=============", "开始请求服务器列表");
            List<ServerItem> list = new ArrayList<ServerItem>();
            try {
                CloudBarleyService mCloudBarleyService = new CloudBarleyService();

                JSONObject jsonObject = mCloudBarleyService.GetEnterprises(params[0]);

                if (jsonObject != null) {
                    // The "List" value is read as text and parsed again, so the server may send
                    // either an array or a string containing one.
                    JSONArray jArray = (JSONArray) new JSONTokener(jsonObject.getString("List")).nextValue();
                    int len = jArray.length();
                    if(len > 0) {

                        for (int i = 0; i < len; i++) {
                            JSONObject job = jArray.getJSONObject(i);

                            ServerItem item = new ServerItem();

                            item.setId(job.getString("ID"));
                            item.setName(job.getString("Name"));
                            // URLs are filled in by the second pass. An empty string marks an item
                            // whose lookup has not succeeded.
                            item.setUrl("");

                            list.add(item);
                        }

                    }
                }

                int listLen = list.size();
                if(listLen > 0) {
                    for(int i=0;i<listLen;i++) {
                        ServerItem item = list.get(i);

                        // This makes one network call per item, in list order. A null response or
                        // a missing "Url" throws and ends the loop, so later items keep empty
                        // URLs.
                        JSONObject jsonObjectUrl = new CloudBarleyService().GetEnterpriseDomain(item.getId());

                        list.get(i).setUrl(jsonObjectUrl.getString("Url"));
                    }
                }
            } catch (Exception e1) {
                System.out.println("出现异常：" + e1.getMessage());
            }
            // Any failure in either pass is caught above, so the result is never null but may be
            // empty or only partly filled.
            return  list;
        }

        @Override
        protected void onPostExecute(List<ServerItem> serverItems) {
            mServerList.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
            mAnimationDrawable.stop();
            Log.e("=============","服务器列表请求完成");
            if (mSearchEdit.getText().toString().equals("")) return; // 搜索框已清空：保留历史列表
            // Search results pass false as the last adapter argument, while showHistory passes
            // true.
            serverAdapter = new ServerListAdapter(SelectServerActivity.this,R.layout.select_server_layout_item,serverItems,false);

            mServerList.setAdapter(serverAdapter);
            mServerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ServerItem item = (ServerItem) adapterView.getItemAtPosition(i);
                    // A null item is skipped instead of opening a dialog.
                    if(item != null) {
                        showDialog(item);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the list from saved history each time. It runs at start and whenever the search box
     * is cleared.
     */
    public void showHistory() {
        serverAdapter = new ServerListAdapter(this,R.layout.select_server_layout_item,getServerItemByShare(),true);
        mServerList.setAdapter(serverAdapter);
        mServerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ServerItem item = (ServerItem) adapterView.getItemAtPosition(i);
                showDialog(item);
            }
        });
    }

    /**
     * Stores the item in the first free history slot. An identical entry, in any slot, is removed
     * and rewritten under the same key, so history never holds duplicates.
     */
    public void setServerItemToShare(ServerItem item) {
        // Keys grow by appending each index to the previous key: server_item_0, server_item_01,
        // server_item_012 and so on. getServerItemByShare builds the same sequence.
        String key = "server_item_";
        String val = item.getId() + "#_@_#" + item.getName() + "#_@_#" + item.getUrl();

        String free = null;
        for(int i=0;i<1000;i++) {
            key += i;
            String v = SharedPreferencesTool.getString(this, key);
            // The first empty key is remembered, but the scan goes on in case an identical entry
            // sits further along.
            if (v.equals("")) {
                if (free == null) free = key;
            } else if(val.equals(v)) {
                SharedPreferencesTool.remove(SelectServerActivity.this,key);
                free = key;
                break;
            }
        }
        // If no slot is empty and none matches, the value goes under the last key built, the one
        // ending in 999, replacing what was there.
        SharedPreferencesTool.putString(SelectServerActivity.this,free != null ? free : key,val);
    }

    /**
     * Reads history in slot order and skips empty (deleted) slots. It must build keys exactly as
     * setServerItemToShare does.
     */
    public List<ServerItem> getServerItemByShare() {
        List<ServerItem> sItems = new ArrayList<ServerItem>();

        String key = "server_item_";
        for(int i=0;i<1000;i++) {
            key += i;
            String v = SharedPreferencesTool.getString(SelectServerActivity.this,key);
            if(v.equals("")) {
                continue;
            }

            ServerItem item = new ServerItem();
            // Each entry splits into id, name and URL in that order, so the separator must not
            // appear inside a name.
            String[] s = v.split("#_@_#");

            item.setId(s[0]);
            item.setName(s[1]);
            item.setUrl(s[2]);
            sItems.add(item);
        }

        return sItems;
    }

}
