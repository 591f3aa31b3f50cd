/*
 * Describes one bottom menu entry: its name, image, link and display order, plus three untyped
 * slots for the views built for it. The class is Serializable, so an entry can be passed or stored
 * as a whole. It is also Comparable, so a list of entries can be sorted into display order with
 * the highest ViewOrder first. toString prints every field, including the three view slots.
 */
package www.comradesoftware.emaibao_library.VO;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class BottomMode implements Serializable, Comparable<BottomMode> {

    private String MenuName;
    private String MenuImg;
    private String Link;
    private int ViewOrder;

    /**
     * These view slots are typed Object so that any widget can be kept. Because the class is
     * Serializable, serializing an entry throws NotSerializableException while any of them holds
     * an object that is not Serializable.
     */
    private Object txtViewName;
    private Object txtViewIcon;
    private Object linearLayout;

    public String toString(){
        return "BottomMode{" +
                "MenuName='" + MenuName + '\'' +
                ", MenuImg='" + MenuImg + '\'' +
                ", Link='" + Link + '\'' +
                ", ViewOrder=" + ViewOrder +
                ", txtViewName=" + txtViewName +
                ", txtViewIcon=" + txtViewIcon +
                ", linearLayout=" + linearLayout +
                '}';
    }

    public Object getTxtViewName() {
        return txtViewName;
    }

    public void setTxtViewName(Object txtViewName) {
        this.txtViewName = txtViewName;
    }

    public Object getTxtViewIcon() {
        return txtViewIcon;
    }

    public void setTxtViewIcon(Object txtViewIcon) {
        this.txtViewIcon = txtViewIcon;
    }

    public Object getLinearLayout() {
        return linearLayout;
    }

    public void setLinearLayout(Object linearLayout) {
        this.linearLayout = linearLayout;
    }

    public String getMenuName() {
        return MenuName;
    }

    public void setMenuName(String menuName) {
        MenuName = menuName;
    }

    public String getMenuImg() {
        return MenuImg;
    }

    public void setMenuImg(String menuImg) {
        MenuImg = menuImg;
    }

    public String getLink() {
        return Link;
    }

    public void setLink(String link) {
        Link = link;
    }

    public int getViewOrder() {
        return ViewOrder;
    }

    public void setViewOrder(int viewOrder) {
        ViewOrder = viewOrder;
    }

    /**
     * Sorting puts higher ViewOrder first: the result is 1 whenever this order is less than the
     * other's, so 3 sorts before 1. Equal orders compare as 0.
     */
    @Override
    public int compareTo(@NonNull BottomMode bottomMode) {
        // Integer.compare avoids the overflow that subtracting the two orders could cause at
        // extreme int values.
        return Integer.compare(bottomMode.getViewOrder(), ViewOrder);
    }
}
