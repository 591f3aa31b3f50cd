/*
 * Robolectric tests for the two receipt layouts and the UDP data packet. ReceiptStyle and
 * ReceiptStyle2 each build a head, detail and foot block as CRLF-joined text for a given paper
 * width. The tests split the text into lines and check fixed labels, padding, wrapping and totals.
 * DataPacket is encoded to fixed-size bytes, decoded back field by field, rejected when the bytes
 * carry a different key or no valid header, and sent over loopback UDP with UDPUtil.
 */
package com.mivonix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Receipt text and UDP packets (Robolectric: they log through android.util.Log and format in its locale). */
@RunWith(RobolectricTestRunner.class)
public class ReceiptAndPacketTest {
	/**
	 * 21 characters, each two columns wide in GBK, so 42 columns. That is too long for one detail
	 * row and forces wrapping or cutting.
	 */
	private static final String LONG_NAME = "纯棉运动袜子三双装男女通用款式舒适透气吸汗";// 21 wide characters

	@Test
	public void receiptStyleLaysOutHeadDetailsWithTotalsAndFoot() {
		// The width of 46 sets the row length that the head and the dashed rule fill.
		ReceiptStyle style = new ReceiptStyle(46);
		ReceiptStyle.Head head = style.newHead();
		head.BillID = "B0001";
		head.DateTime = "2024-05-01 10:00:00";
		head.BalanceAmount = 100f;
		head.GiveChange = 2.5f;
		head.PayType = "现金";
		head.Shop = "一号店";
		head.Phone1 = "0755-1234";
		head.Sales = "张三";
		head.Guide = "李四";
		head.Address = "深圳";
		String[] lines = style.getHead(1, head).split("\r\n");
		assertTrue(lines[0].startsWith("单号: B0001 ") && lines[0].endsWith(" 2024-05-01 10:00:00"));
		// getBytes uses the platform default charset, so this width is counted in that encoding,
		// unlike ReceiptStyle2, which is measured in GBK.
		assertEquals(46, lines[0].getBytes().length);// the row is padded to the width in bytes
		assertEquals("付款金额: 100.00  找零: 2.50", lines[1]);
		assertEquals("付款方式: 现金", lines[2]);
		assertEquals("店铺: 一号店  电话: 0755-1234 \r\n营业员: 张三 导购员: 李四\r\n地址: 深圳\r\n", style.getFoot(1, head));
		// A phone of only a space counts as blank, and the phone part is left out of the foot.
		head.Phone1 = " ";
		assertFalse(style.getFoot(1, head).contains("电话"));

		Set<ReceiptStyle.Detail> details = new LinkedHashSet<ReceiptStyle.Detail>();
		ReceiptStyle.Detail shirt = style.newDetail();
		shirt.Name = "衬衫";
		shirt.Color = "白";
		shirt.Size = "L";
		shirt.Qty = 2;
		shirt.Amount = 99.5f;
		details.add(shirt);
		ReceiptStyle.Detail socks = style.newDetail();
		socks.Description = LONG_NAME;// wraps at 25 columns, a wide character counting 2
		socks.Qty = 1;
		socks.Amount = 10.25f;
		details.add(socks);
		// The 8 lines are: the header, a rule, the shirt row, a blank row of spaces, the socks
		// row, its wrapped remainder, a rule, and the total.
		lines = style.getDetail(1, details).split("\r\n");
		String hr = "----------------------------------------------";
		assertEquals(8, lines.length);
		assertTrue(lines[0].startsWith("商品"));
		assertEquals(hr, lines[1]);
		assertTrue(lines[2].startsWith("衬衫_颜色:白_尺码:L ") && lines[2].endsWith("    2      99.5"));
		assertEquals(hr.replace('-', ' '), lines[3]);
		// The first 13 characters stay on the row with quantity and amount, and the remaining 8 go
		// on the next line alone.
		assertTrue(lines[4].startsWith(LONG_NAME.substring(0, 13) + " ") && lines[4].endsWith("    1     10.25"));
		assertEquals(LONG_NAME.substring(13), lines[5]);
		assertEquals(hr, lines[6]);
		// Quantities 2 + 1 give 3, and amounts 99.5 + 10.25 give 109.75, right-aligned after 25
		// padding spaces.
		assertEquals("合计" + " ".repeat(25) + "    3    109.75", lines[7]);
	}

	@Test
	public void receiptStyle2LaysOutHeadDetailsWithTotalsAndFoot() {
		ReceiptStyle2 style = new ReceiptStyle2(46);
		ReceiptStyle2.Head head = style.newHead();
		head.BillID = "B0001";
		head.DateTime = "2024-05-01 10:00:00";
		head.BalanceAmount = 100f;
		head.GiveChange = 2.5f;
		head.PayType = "现金";
		head.Shop = "一号店";
		head.Phone2 = "13800000000";
		head.Sales = "张三";
		head.Guide = "李四";
		head.Address = "深圳";
		String[] lines = style.getHead(1, head).split("\r\n");
		assertTrue(lines[0].startsWith("单号: B0001 ") && lines[0].endsWith(" 2024-05-01 10:00:00"));
		// Unlike ReceiptStyle, the head row is padded to the width in GBK bytes, the columns the
		// printers use.
		assertEquals(46, Helper.str2Gbk(lines[0]).length);// the printers' GBK columns
		// This layout puts pay type first and joins payment, amount and change on one line.
		assertEquals("付款方式: 现金  付款金额: 100.00  找零: 2.50", lines[1]);
		assertEquals("店铺: 一号店\r\n电话:  13800000000\r\n地址: 深圳\r\n营业员: 张三 导购员: 李四\r\n", style.getFoot(1, head));

		Set<ReceiptStyle2.Detail> details = new LinkedHashSet<ReceiptStyle2.Detail>();
		for (int i = 0; i < 2; i++) {
			ReceiptStyle2.Detail shirt = style.newDetail();
			shirt.Name = "衬衫";
			shirt.Color = i == 0 ? "白" : "黑";
			shirt.Size = "L";
			shirt.Qty = i + 1;
			shirt.Amount = 49.75f * (i + 1);
			details.add(shirt);
		}
		lines = style.getDetail(1, details).split("\r\n");
		String hr = "----------------------------------------------";
		assertTrue(lines[0].startsWith("商品"));
		assertEquals(hr, lines[1]);
		// Name, color and size are joined with ASCII spaces, and the padding uses full-width
		// spaces. An empty line follows each detail.
		assertTrue(lines[2].startsWith("衬衫 颜色:白 尺码:L　") && lines[2].endsWith("     1       49.75"));
		assertEquals("", lines[3]);
		assertTrue(lines[4].startsWith("衬衫 颜色:黑 尺码:L　") && lines[4].endsWith("     2        99.5"));
		assertEquals("", lines[5]);
		assertEquals(hr, lines[6]);
		// The total quantity prints as a float, 3.0. The amount is 49.75 + 99.5 = 149.25, after 19
		// full-width pads.
		assertEquals("合计" + "　".repeat(19) + "   3.0      149.25", lines[7]);
	}

	@Test
	public void receiptStyle2CutsWholeCharactersAndPadsInGbkColumns() {
		// At width 40 the short name fits on one row with padding, but the long name must be
		// split.
		ReceiptStyle2 style = new ReceiptStyle2(40);
		Set<ReceiptStyle2.Detail> details = new LinkedHashSet<ReceiptStyle2.Detail>();
		for (String name : new String[] { "羊毛围巾", LONG_NAME }) {
			ReceiptStyle2.Detail detail = style.newDetail();
			detail.Name = name;
			detail.Color = "驼色";
			detail.Size = "均码";
			detail.Qty = 1;
			details.add(detail);
		}
		String[] lines = style.getDetail(1, details).split("\r\n");
		// Amount is never set, so it prints as 0.0.
		assertEquals("羊毛围巾 颜色:驼色 尺码:均码" + "　".repeat(4) + "     1         0.0", lines[2]);
		// The cut falls after 18 whole characters (36 GBK columns), never in the middle of a
		// character. The rest of the name moves to the next line with color and size.
		assertEquals(LONG_NAME.substring(0, 18) + "     1         0.0", lines[4]);
		assertEquals(LONG_NAME.substring(18) + " 颜色:驼色 尺码:均码", lines[5]);
	}

	@Test
	public void dataPacketRoundTripsThroughBytesAndUdpAndRefusesAWrongKey() throws Exception {
		DataPacket sent = new DataPacket();
		sent.ScreenType = 2;
		sent.Type = 5;
		sent.UniqueID = "0123456789ABCDEF";
		sent.RespondToken = "short";// not 16 characters: sent as zeros
		sent.Data = "{\"msg\":\"hello\"}";// the packet uses the platform charset: ASCII here keeps the test independent of it
		// With no size given, the packet is 4096 bytes, and newBytes fills Token with 16 uppercase
		// hex digits.
		byte[] bytes = sent.newBytes();
		assertEquals(4096, bytes.length);
		assertTrue(sent.Token.matches("[0-9A-F]{16}"));

		DataPacket got = new DataPacket(bytes);
		assertEquals(2, got.ScreenType);
		assertEquals(5, got.Type);
		assertEquals("0123456789ABCDEF", got.UniqueID);
		assertEquals(sent.Token, got.Token);
		// Without exactly 16 characters, RespondToken is written as zeros and reads back as an
		// empty string.
		assertEquals("", got.RespondToken);
		assertEquals(sent.Data, got.Data);

		DataPacket stranger = new DataPacket(500);
		stranger.Key = "OtherSign!!";
		byte[] strangerBytes = stranger.newBytes();
		assertEquals(500, strangerBytes.length);
		// A packet signed with another Key is refused on decoding with "非法访问". A 90-byte all-zero
		// array is refused the same way.
		assertEquals("非法访问", assertThrows(Exception.class, () -> new DataPacket(strangerBytes)).getMessage());
		assertEquals("非法访问", assertThrows(Exception.class, () -> new DataPacket(new byte[90])).getMessage());
		// A size of 90 leaves no room for data, so newBytes falls back to the default 4096.
		assertEquals(4096, new DataPacket(90).newBytes().length);// no room for data: the default size

		// Port 0 lets the system choose a free port on loopback. The 5 s timeout makes a lost
		// packet fail the test instead of hanging it.
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			receiver.setSoTimeout(5000);
			UDPUtil.send(bytes, "127.0.0.1", receiver.getLocalPort(), 1000);
			DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
			receiver.receive(packet);
			// The buffer is larger than the packet, so it is cut to the received length before
			// decoding.
			DataPacket received = new DataPacket(Arrays.copyOf(packet.getData(), packet.getLength()));
			assertEquals(sent.Token, received.Token);
			assertEquals(sent.Data, received.Data);
		}
	}
}
