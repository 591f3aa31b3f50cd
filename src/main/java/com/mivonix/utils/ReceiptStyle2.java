/*
 * Builds the text of a sales receipt in three separately requested blocks: a head with bill
 * number, date, payment and change; an item list with quantities, amounts and totals; and a foot
 * with shop, phones, address and staff. Every row is measured in GBK bytes through Helper.str2Gbk
 * so that it fits the width given to the constructor. fmtRow pushes a value to the right edge,
 * cutStr wraps long item names, and full-width spaces pad the columns two at a time.
 */
package com.mivonix.utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lays out receipt text in a fixed width of len bytes per line, counted in GBK (the printers'
 * charset, see Helper.str2Gbk), where a non-ASCII character fills two columns.
 */
public class ReceiptStyle2 {
    /** 行長度 **/
    private int len = 46;
    /**
     * Every row produced here ends with CR LF.
     */
    private final String line = "\r\n";

    /**
     * lineLen replaces the default of 46 and is the column count that rows aim to fill.
     */
    public ReceiptStyle2(int lineLen) {
        len = lineLen;
    }

    // null值預處理空
    private String toStr(Object val) {
        return val == null ? "" : String.valueOf(val);
    }

    // 自適應固定寬度前補空
    private String fmtRow(String left, String right) {
        // l is the number of columns left after left's GBK bytes, and %ls pads right with leading
        // spaces to l characters. With len 46 and left "单号: 1001" (10 bytes), right is padded to
        // 36, which fills 46 columns when right is ASCII.
        int l = len - Helper.str2Gbk(left).length;
        String f = "%" + l + "s";
        String tempResult = left + String.format(f, right);
        return tempResult + line;
    }

    /**
     * 按字節長度切分字符串
     */
    private String[] cutStr(String str, int maxLen) {
        // A maxLen of zero or less yields an empty array, so no name line is printed.
        String[] ret = new String[0];
        if (maxLen > 0) {
            // The chunks in order, a repeated chunk included.
            List<String> chunks = new ArrayList<String>();
            try {
                byte[] bytes = Helper.str2Gbk(str);
                // A string shorter than maxLen bytes is returned whole and untrimmed.
                if (bytes.length < maxLen) {
                    ret = new String[] {
                            str
                    };
                    return ret;
                }
                byte[] bs = null;
                int count = 0;
                for (int i = 0; i < bytes.length; i++) {
                    if (count == 0) {
                        // Each chunk gets a fresh zero-filled buffer that is larger than any
                        // chunk, because a two-byte character can push count one past maxLen - 1.
                        bs = new byte[maxLen * 2 + 10];
                    }
                    byte b = bytes[i];
                    bs[count++] = b;
                    if (b < 0) {// 非ASCII字節，按雙字節字符處理
                        b = bytes[++i];
                        bs[count++] = b;
                    }
                    // A chunk closes at maxLen - 1 or maxLen bytes, or at the last byte. With
                    // maxLen 42, a 100-byte ASCII name splits into 41, 41 and 18. trim drops the
                    // buffer's unused zero bytes along with edge spaces.
                    if (count >= maxLen - 1 || i >= bytes.length - 1) {
                        chunks.add(new String(bs, Charset.forName("GBK")).trim());
                        count = 0;
                    }
                }
            } catch (Exception e) {
                // A decoding failure is printed, and the chunks finished so far are still
                // returned.
                e.printStackTrace();
            }
            ret = chunks.toArray(new String[] {});
        }
        return ret;
    }

    /**
     * 判斷字符串是否為空
     */
    private Boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 格式-單頭
     */
    public String getHead(final int style, Head head) {
        // style is not read, so every style gives the same layout.
        return head1(head);
    }

    private String head1(Head head) {
        String r = fmtRow("单号: " + head.BillID, " " + head.DateTime);
        String l = "付款方式: " + toStr(head.PayType);
        // l has no line break, so the payment type and both amounts, printed to two decimals,
        // share one row.
        String amt = String.format("  付款金额: %.2f  找零: %.2f", head.BalanceAmount, head.GiveChange) + line;
        return r + l + amt;
    }

    /**
     * 格式-單尾
     */
    public String getFoot(final int style, Head head) {
        return foot1(head);
    }

    private String foot1(Head head) {
        StringBuilder sb = new StringBuilder();
        sb.append("店铺: " + toStr(head.Shop) + line);
        // The phone row appears only when at least one phone is non-blank after trimming. The
        // address and staff rows always appear, with null shown as empty.
        if (!isEmpty(head.Phone1) || !isEmpty(head.Phone2)) {
            sb.append(String.format("电话: %s %s", toStr(head.Phone1), toStr(head.Phone2)) + line);
        }

        sb.append("地址: " + toStr(head.Address) + line);
        sb.append(String.format("营业员: %s 导购员: %s", toStr(head.Sales), toStr(head.Guide)) + line);
        return sb.toString();
    }

    /**
     * 格式-明細
     */
    public String getDetail(final int style, Set<Detail> col) {
        return detail1(col);
    }

    private String detail1(Set<Detail> col) {
        StringBuilder sb = new StringBuilder();
        // %46s applied to "-" gives 45 spaces and a dash; replacing the spaces makes a rule of len
        // dashes.
        String half = String.format("%" + len + "s", "-").replace(" ", "-") + line;
        int qtyLen = 6;
        int amtLen = 12;
        // Names wrap at len - 4 bytes, which is 42 when len is 46.
        int nameLen = len - 4;

        sb.append("商品");
        int maxLen = nameLen - 4;
        // (nameLen - 4) / 2 full-width spaces, each taking two GBK columns, fill the header after
        // the four columns of 商品; with len 46 that is 19 spaces.
        sb.append(String.format("%" + (maxLen / 2) + "s", "").replace(" ", "　"));
        sb.append(String.format("%" + 4 + "s", "数量")
                + String.format("%" + 7 + "s", "价格(元)") + line);

        sb.append(half);
        float qty = 0;
        float amt = 0.0f;
        // The Set's iteration order decides the item order. Only the first line of a wrapped name
        // carries the quantity and amount, and a blank line follows each item.
        for (Detail item : col) {
            String name = String.format("%s 颜色:%s 尺码:%s", item.Name, item.Color, item.Size);
            String[] arStr = cutStr(name, nameLen);
            for (int i = 0; i < arStr.length; i++) {
                String item2 = arStr[i];
                sb.append(item2);
                if (i == 0) {
                    // The padding is the unused name width rounded up to an even number and then
                    // halved into full-width spaces. A 37-byte chunk with nameLen 42 leaves 5,
                    // which rounds to 6 and gives 3 spaces.
                    maxLen = nameLen - Helper.str2Gbk(item2).length;
                    if ((maxLen % 2) != 0) {
                        maxLen = maxLen + 1;
                    }
                    String tab = "";
                    if (maxLen > 0) {
                        tab = String.format("%" + (maxLen / 2) + "s", "");
                    }
                    tab = tab.replace(" ", "　");
                    sb.append(tab);
                    sb.append(String.format("%" + qtyLen + "s", item.Qty)
                            + String.format("%" + amtLen + "s", item.Amount));
                    // Totals are added once per item, on its first line.
                    qty += item.Qty;
                    amt += item.Amount;
                }
                sb.append(line);
            }
            sb.append(line);
        }

        sb.append(half);

        sb.append("合计");
        maxLen = nameLen - 4;
        sb.append(String.format("%" + (maxLen / 2) + "s", "").replace(" ", "　"));
        sb.append(String.format("%" + qtyLen + "s", qty)
                + String.format("%" + amtLen + "s", (Math.round(amt * 100) / 100f)));

        return sb.toString();
    }

    /**
     * 單頭物件
     */
    public class Head {
        public String BillID;
        public String DateTime;
        public String Shop;
        public String Vip;
        public String Sales;
        public String Guide;
        public float BalanceAmount;
        public float GiveChange;
        public String PayType;
        public String Address;
        public String Phone1;
        public String Phone2;
    }

    /**
     * Head and Detail are inner classes, so instances need this receipt object; newHead and
     * newDetail create them.
     */
    public Head newHead() {
        return new Head();
    }

    /**
     * 明細物件
     */
    public class Detail {
        public String Name;
        public String Color;
        public String Size;
        public int Qty;
        public float Amount;
    }

    public Detail newDetail() {
        return new Detail();
    }
}
