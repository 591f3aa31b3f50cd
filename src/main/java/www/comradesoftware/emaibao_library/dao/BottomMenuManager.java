/*
 * Builds the bottom navigation bar from a menu list saved as JSON under the DataMessages setting,
 * falling back to five built-in entries when that JSON yields no items. If the setting is empty,
 * nothing is built. changeBottomForData parses and sorts the list, decodes each icon, rewrites
 * each link, adds one equally wide icon-and-label button per entry to the activity's bottom
 * layout, and then wires taps. A tap or a call to setBottom recolours every button #999999 and the
 * chosen one #FF75B7. Only a tap forwards the entry to the registered listener in a Bundle. The
 * created views are stored on each BottomMode, and later calls rely on them.
 */
package www.comradesoftware.emaibao_library.dao;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import www.comradesoftware.emaibao_library.Global;
import www.comradesoftware.emaibao_library.R;
import www.comradesoftware.emaibao_library.VO.BottomMode;
import www.comradesoftware.emaibao_library.bll.SystemBLL;

public class BottomMenuManager {

    private Context mContext;
    private LinearLayout mBottomMain;
    private Typeface mIconfont;
    private List<BottomMode> bottomModes = new ArrayList<BottomMode>();
    /**
     * An entry whose view order equals this value ends each loop over the menu, so neither it nor
     * any entry after it in the sorted list gets a button.
     */
    private int BottomMax=7;
    public OnBottomMenuClickListener onBottomMenuClickListener;
    public void setOnBottomMenuClickListener(BottomMenuManager.OnBottomMenuClickListener onBottomMenuClickListener){
        this.onBottomMenuClickListener=onBottomMenuClickListener;
    }
    /**
     * context must be an Activity whose current layout contains main_layout_bottom. The icon font
     * is loaded from assets so the icon strings render as glyphs.
     */
    public BottomMenuManager(Context context){
        mContext=context;
        mBottomMain =(LinearLayout)((Activity)mContext).findViewById(R.id.main_layout_bottom);
        mIconfont = Typeface.createFromAsset(mContext.getAssets(), "fonts/comrade.ttf");
    }

    /**
     * The default entries take their icon text from string resources, already usable as is, and
     * have empty links, so they later get generated nav links. Returning true tells the caller to
     * skip Base64 decoding.
     */
    private boolean createDefaultBottom(){
        BottomMode bm_channel =new BottomMode();
        bm_channel.setViewOrder(1);
        bm_channel.setLink("");
        bm_channel.setMenuName("\u9891\u9053");
        bm_channel.setMenuImg(mContext.getResources().getString(R.string.main_comrade_channel));
        bottomModes.add(bm_channel);

        BottomMode bm_order =new BottomMode();
        bm_order.setViewOrder(2);
        bm_order.setLink("");
        bm_order.setMenuName("\u8fdb\u8d27\u5355");
        bm_order.setMenuImg(mContext.getResources().getString(R.string.main_comrade_order));
        bottomModes.add(bm_order);

        BottomMode bm_msg =new BottomMode();
        bm_msg.setViewOrder(3);
        bm_msg.setLink("");
        bm_msg.setMenuName("\u6d88\u606f");
        bm_msg.setMenuImg(mContext.getResources().getString(R.string.main_comrade_msg));
        bottomModes.add(bm_msg);

        BottomMode bm_shop =new BottomMode();
        bm_shop.setViewOrder(4);
        bm_shop.setLink("");
        bm_shop.setMenuName("\u5e97\u94fa\u7ba1\u7406");
        bm_shop.setMenuImg(mContext.getResources().getString(R.string.main_comrade_shop));
        bottomModes.add(bm_shop);
        
        BottomMode bm_user =new BottomMode();
        bm_user.setViewOrder(5);
        bm_user.setLink("");
        bm_user.setMenuName("\u6211\u7684");
        bm_user.setMenuImg(mContext.getResources().getString(R.string.main_comrade_user));
        bottomModes.add(bm_user);

        return true;
    }

    public void changeBottomForData(){

        String menus = new SystemBLL().getValueByName("DataMessages");
        if(menus!=null && !menus.equals("")){
            // Clearing first means a parse failure leaves an empty list, which then falls through
            // to the defaults.
            bottomModes.clear();

            try{
                Gson gson=new Gson();
                bottomModes = gson.fromJson(menus, new TypeToken<List<BottomMode>>(){}.getType());
            }
            catch(Exception e){
                Log.e("gson\u89e3\u6790\u5e95\u90e8\u83dc\u5355--->","\u5f02\u5e38\uff1a"+e.getMessage());
            }

            boolean isDefault=false;

            if(bottomModes==null || bottomModes.size()==0){
                if(bottomModes==null){
                    bottomModes = new ArrayList<BottomMode>();
                }
                isDefault = createDefaultBottom();
            }

            // Sorted by the reverse of BottomMode's natural ordering; buttons are laid out in this
            // order.
            Collections.sort(bottomModes,Collections.<BottomMode>reverseOrder());

            for (final BottomMode bottomMode :bottomModes){
                //判断最大的单
                if(bottomMode.getViewOrder() == BottomMax){
                    break;
                }
                String img;
                //解析图片
                if(!isDefault){
                    // Saved icons are Base64 text; the decoded bytes become the string shown in
                    // the icon font, using the platform default charset.
                    byte[] start = Base64.decode(bottomMode.getMenuImg(),Base64.DEFAULT);
                    img =new String(start);
                }
                else{
                    img=bottomMode.getMenuImg();
                }

                //解析连接
                String link=bottomMode.getLink();
                if(link!=null&&!link.equals("")){
                    // Drops the first three characters, then any remaining "../" or "..", so
                    // "../shop/list.aspx" becomes "shop/list.aspx".
                    link = link.substring(3,link.length());
                    if(link.contains("../")){
                        link=link.replace("../","");
                    }
                    if(link.contains("..")){
                        link=link.replace("..","");
                    }
                }else{
                    // An entry without a link gets the nav page for its view order; order 3 gives
                    // "/B2BPhClient/UserControl/nav.aspx?t=3".
                    link="/B2BPhClient/UserControl/nav.aspx?t="+(bottomMode.getViewOrder());
                }

                bottomMode.setMenuImg(img);
                // Both fields are overwritten in place, so the entry now holds the displayed icon
                // and the link string later handed to the listener.
                bottomMode.setLink(Global.getUrl(link));

                //创建按钮
                createBottom(bottomMode);
            }

            // Listeners are attached in a second pass that stops at the same BottomMax entry, so
            // it reaches only entries whose layout was created above.
            for(final BottomMode b:bottomModes){
                //判断最大的单
                if(b.getViewOrder() == BottomMax){
                    break;
                }
                LinearLayout layout=(LinearLayout)b.getLinearLayout();
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickBottom(b,true);
                    }
                });
            }
        }
    }

    /**
     * Highlights the entry at index in the sorted list without notifying the listener. An index at
     * or past the size is ignored, and the entry must be one that got a button.
     */
    public void setBottom(int index){
        if(index<bottomModes.size()){
            onClickBottom(bottomModes.get(index),false);
        }
    }

    /**
     * 点击底部修改样式
     */
    private void onClickBottom(BottomMode bottomMode,boolean isClick){
        Log.e("--->",bottomMode.toString());
        if(bottomModes.size()==0){
            return;
        }
        // Greys out every built button before highlighting the chosen one, so only the chosen one
        // keeps the highlight.
        for(BottomMode b:bottomModes){
            //判断最大的单
            if(b.getViewOrder() == BottomMax){
                break;
            }
            TextView icon=(TextView)b.getTxtViewIcon();
            TextView name=(TextView)b.getTxtViewName();
            icon.setTextColor(Color.parseColor("#999999"));
            name.setTextColor(Color.parseColor("#999999"));
        }
        TextView icon=(TextView)bottomMode.getTxtViewIcon();
        TextView name=(TextView)bottomMode.getTxtViewName();
        icon.setTextColor(Color.parseColor("#FF75B7"));
        name.setTextColor(Color.parseColor("#FF75B7"));
        if(isClick){
            Bundle bundle =new Bundle();
            bundle.putSerializable("BottomMode", bottomMode);
            // The listener must be set before the user taps. The whole entry, with its rewritten
            // link, is passed as a Serializable under "BottomMode".
            onBottomMenuClickListener.setOnBottomClick("OnClick",bundle);
        }
    }

    /**
     * 创建底部的样式
     */
    private void createBottom(BottomMode bottomMode){
        // Width 0 with weight 1 gives every button an equal share of the bar's width.
        LinearLayout layout=new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight=1;
        layout.setLayoutParams(params);
        bottomMode.setLinearLayout(layout);

        //图片
        TextView icon=new TextView(mContext);
        icon.setGravity(Gravity.CENTER);
        icon.setText(bottomMode.getMenuImg());
        icon.setTextColor(Color.parseColor("#999999"));
        icon.setTextSize(24f);
        icon.setTypeface(mIconfont);
        layout.addView(icon);
        // The icon and name views are kept on the entry so onClickBottom can recolour them later.
        bottomMode.setTxtViewIcon(icon);

        //名称
        TextView name=new TextView(mContext);
        name.setGravity(Gravity.CENTER);
        name.setText(bottomMode.getMenuName());
        name.setTextColor(Color.parseColor("#999999"));
        name.setTextSize(12f);
        layout.addView(name);
        bottomMode.setTxtViewName(name);

        // Buttons are appended without clearing mBottomMain, so each call to changeBottomForData
        // adds to what is already in the bar.
        mBottomMain.addView(layout);
    }


    /**
     * 提供底部菜单点击事件回调的接口
     */
    public interface OnBottomMenuClickListener{
        /**
         * Receives "OnClick" as titleNo and the tapped entry in data.
         */
        void setOnBottomClick(String titleNo,Bundle data);
    }
}
