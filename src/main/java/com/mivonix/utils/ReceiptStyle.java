/*
 * Formats text blocks for a fixed-width receipt: a head with bill, payment and change, an item
 * table with quantity, price and totals, and a foot with shop, staff and address. Callers create
 * Head and Detail objects through newHead and newDetail, fill their fields, and join the output of
 * getHead, getDetail and getFoot. Each line ends in CRLF, and the style argument has no effect.
 * Padding counts the line width len in bytes of the default charset, while cutStr wraps names by
 * display width, with CJK characters counted as 2.
 */
package com.mivonix.utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ReceiptStyle {
    public class Head {
        public String Address;
        public float BalanceAmount;
        public String BillID;
        public String DateTime;
        public float GiveChange;
        public String Guide;
        public String PayType;
        public String Phone1;
        public String Phone2;
        public String Sales;
        public String Shop;
        public String Vip;
    }

    public class Detail {
        public String Color;
        public String Description;
        public String Name;
        public String Size;
        public float Amount;
        public int Qty;
    }

    private int zhlen = 3;
    /**
     * Line width in columns; the constructor always overwrites this default of 46.
     */
    private int len = 46;
    private final String lineSep = "\r\n";

    public ReceiptStyle(int len) {
        this.len = len;
    }

    public String getHead(int style, Head data) {
        return head1(data);
    }

    public String getHR() {
        return getHR("-");
    }

    /**
     * Left-pads sep to len characters and then turns every space into sep, so getHR(" ") gives a
     * blank line of len spaces.
     */
    public String getHR(String sep) {
        String s = String.format("%" + this.len + "s", sep);
        return s.replace(" ", sep) + lineSep;
    }

    private String head1(Head data) {
        StringBuilder sb = new StringBuilder();

        sb.append(fmtRow("单号: " + data.BillID, " " + data.DateTime));
        sb.append(String.format("付款金额: %.2f  找零: %.2f", data.BalanceAmount, data.GiveChange) + lineSep);
        if (!isEmpty(data.PayType)) {
            sb.append("付款方式: " + toStr(data.PayType) + lineSep);
        }
        return sb.toString();
    }

    public String getFoot(int style, Head data) {
        return foot1(data);
    }

    private String foot1(Head data) {
        StringBuilder sb = new StringBuilder();

        sb.append("店铺: " + toStr(data.Shop));
        if (!isEmpty(data.Phone1) || !isEmpty(data.Phone2)) {
            sb.append(String.format("  电话: %s %s", toStr(data.Phone1), toStr(data.Phone2)));
        }
        sb.append(lineSep);

        sb.append(String.format("营业员: %s 导购员: %s", toStr(data.Sales), toStr(data.Guide)) + lineSep);

        sb.append("地址: " + toStr(data.Address) + lineSep);
        return sb.toString();
    }

    public String getDetail(int style, Set<Detail> data) {
        return detail1(data);
    }

    private String detail1(Set<Detail> data) {
        StringBuilder sb = new StringBuilder();

        int lenBtn1 = 5;
        int lenBtn2 = 8;
        // Width left for the item-name column: with len 46 this is 46 - 5 - 8 - 2 - 6 = 25.
        int lenMaxBtn1_2 = this.len - lenBtn1 - lenBtn2 - 2 - 6;

        String btn1 = "数量";
        String btn2 = "价格(元)";
        String txt = "";

        txt = "商品";
        sb.append(txt);
        sb.append(String.format("%" + lenMaxBtn1_2 + "s", "").replace(" ", " "));
        sb.append(String.format("%" + (lenBtn1 - 2) + "s", btn1).replace(" ", " "));
        sb.append("  ");
        sb.append(String.format("%" + (lenBtn2 - 2) + "s", btn2).replace(" ", " "));
        sb.append(lineSep);
        sb.append(getHR());

        String title = "";
        String[] strs = null;
        int sum_qty = 0;
        float sum_amount = 0;
        int idx_str = -1;
        int str_l = 0;
        String s = "";
        for (Detail o : data) {
            if (!isEmpty(o.Description)) {
                title = o.Description;
            } else {
                title = String.format("%s_颜色:%s_尺码:%s", o.Name, o.Color, o.Size);
            }
            // Long titles are wrapped into pieces of about lenMaxBtn1_2 display units, and only
            // the first piece carries quantity and price.
            strs = cutStr(title, lenMaxBtn1_2);

            idx_str++;
            // Every item after the first is set off by a blank line of len spaces.
            if (idx_str > 0) sb.append(getHR(" "));
            for (int str_idx = 0; str_idx < strs.length; str_idx++) {
                txt = strs[str_idx];
                sb.append(txt);
                if (str_idx == 0) {
                    // Padding is derived from the bytes left after the first piece. With width 25
                    // and a 12-byte piece (four CJK characters in UTF-8), str_l is 13, raised to
                    // 14 because 13 is not a multiple of 3, giving 7 spaces.
                    str_l = lenMaxBtn1_2 - txt.getBytes().length;
                    if (str_l % 3 != 0) str_l++;
                    s = "";
                    if (str_l > 0) s = String.format("%" + (str_l / 2) + "s", "");     //utf8情况下1个字符占3个字节,GBK一个占2个字节

                    sb.append(s);
                    sb.append("   ");
                    sb.append(String.format("%" + lenBtn1 + "s", o.Qty) + "  " + String.format("%" + lenBtn2 + "s", o.Amount));
                    // Totals are added once per item, on its first piece only.
                    sum_qty += o.Qty;
                    sum_amount += o.Amount;
                }

                sb.append(lineSep);
            }
        }
        sb.append(getHR());
        sb.append("合计");

        sb.append(String.format("%" + lenMaxBtn1_2 + "s", "").replace(" ", " "));
        // The amount total is rounded to two decimals: 3.456 becomes round(345.6) = 346, then
        // 3.46.
        sb.append(String.format("%" + lenBtn1 + "s", sum_qty) + "  " + String.format("%" + lenBtn2 + "s", Math.round(sum_amount * 100) / 100f));
        return sb.toString();
    }

    // 按显示宽度切分字符串，汉字计 2，其他计 1
    private String[] cutStr(String s, int len) {
        // A width of zero or less returns the whole string as one piece.
        if (len <= 0) return new String[]{s};
        String[] strs = null;


        try {
            char[] chs = s.toCharArray();
            int ch_len = 0;
            List<StringBuilder> list = new LinkedList<>();


            for (char aChar : chs) {
                // A new piece starts whenever the running width was reset.
                if (ch_len == 0) list.add(new StringBuilder());

                ch_len += (isChinese(aChar) ? 2 : 1);
                list.get(list.size() - 1).append(aChar);
                // The width resets once it reaches len, so a double-width character can push a
                // piece one past len. With len 5, "ab中文c" runs 1, 2, 4, 6, then splits into "ab中文"
                // and "c".
                if (ch_len >= len) ch_len = 0;
            }


            strs = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                strs[i] = list.get(i).toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            strs = new String[0];
        }

        return strs;
    }

    /**
     * CJK ideographs, CJK and general punctuation, and halfwidth/fullwidth forms are all counted
     * as double width.
     */
    private boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            return true;
        }
        return false;
    }

    private Boolean isEmpty(String str) {
        // A null, empty or whitespace-only string counts as empty.
        return str == null || str.trim().length() == 0;
    }

    private String toStr(Object o) {
        return (o == null) ? "" : o.toString();
    }

    private String fmtRow(String v1, String v2) {
        int empty_len = 0;


        // Right-aligns v2 so the row fills len bytes: with len 46 and a 20-byte v1, v2 is padded
        // to 26 characters.
        empty_len = this.len - v1.getBytes().length;

        String format = "%" + empty_len + "s";
        String tempResult = v1 + String.format(format, v2);
        return tempResult + lineSep;
    }

    // 字符数换算为 UTF-8 字节数（GBK 下 2 字节的字符在 UTF-8 下占 3 字节）
    public int changeUtl8Len(int charLen) {
        return (charLen / 2) * 3;
    }

    public Head newHead() {
        return new Head();
    }

    public Detail newDetail() {
        return new Detail();
    }

}
