/*
 * Builds byte arrays of TSC label-printer commands through one shared TscCommand builder.
 * initPrint turns a ParamInitPrint into setup commands and remembers the label width in dots in
 * page_Width. Each bind method then clears the builder and emits a SIZE from page_Width/8 and a
 * height of its own. It adds one element (QR code, barcode, wrapped text, box, bitmap or ruler),
 * then addPrint(1, 1), and returns the bytes through getData. Calls on one instance share the
 * builder and page_Width, so initPrint must run before the bind methods or their labels get width
 * 0.
 */
package com.mivonix.android.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.mivonix.android.printer.PrinterParam;
import com.mivonix.utils.Helper;
import com.mivonix.utils.LogEx;
import com.gprinter.command.EscCommand.ENABLE;
import com.gprinter.command.TscCommand;
import com.gprinter.command.TscCommand.BARCODETYPE;
import com.gprinter.command.TscCommand.BITMAP_MODE;
import com.gprinter.command.TscCommand.DENSITY;
import com.gprinter.command.TscCommand.DIRECTION;
import com.gprinter.command.TscCommand.EEC;
import com.gprinter.command.TscCommand.FONTMUL;
import com.gprinter.command.TscCommand.FONTTYPE;
import com.gprinter.command.TscCommand.MIRROR;
import com.gprinter.command.TscCommand.READABEL;
import com.gprinter.command.TscCommand.ROTATION;
import com.gprinter.command.TscCommand.SPEED;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;

public class TscCommandUtil {
	LogEx log = new LogEx();
	/**
	 * Shared builder: initPrint and every bind method call clrCommand on it first, so each
	 * returned array holds only that call's commands.
	 */
	TscCommand tsc = new TscCommand();
	/**
	 * Non-static inner class, so outside code gets instances through getInitParamPrintInstance. A
	 * value of -1 in Shif, Feed, BackFeed or LimitFeed means initPrint emits no command for it.
	 */
	public class ParamInitPrint {
		public int Gap = 0;// 间隙(mm), 0 表示连续纸
		/**
		 * Read by initPrint as dots and divided by 8 for SIZE, e.g. 464 gives a width of 58.
		 */
		public int LabelWidth = 0;// 纸张宽度(char 或 dot)，8点=1字符=1mm；或用setLabelSize设定
		public int LabelHight = 0;// 纸张长度(mm)，8点=1mm；或用setLabelSize设定
		public int Speed = 0;// 设置标签纸打印速度。 1：2inch/sec 2：3inch/sec 3：4inch/sec
								// 4：5inch//sec
		public int Density = -1;// 设置打印机打印浓度。范围0-15. 0：-50% 15：+50%
		public int Shif = -1;// 设置偏移量
		public int Feed = -1;// 向前进纸(dot)
		public int BackFeed = -1;// 向后走纸(dot)
		public String Direction = "BACKWARD";// 打印机走纸方向： BACKWARD（打印方向为从右向左），FORWARD （打印方向为从左向右）
		public String DirectionMIRROR = "NORMAL";// 设置镜像标签： NORMAL（正向打印），MIRROR（镜像打印）
		public int ReferenceX = 0;// 调整参考点的原点X坐标
		public int ReferenceY = 0;// 调整参考点的原点Y坐标
		public boolean Tear = true;// 设置撕纸模式
		public boolean Peel = false;// 设置剥离模式
		public boolean Cutter = false;// 开关整张切纸模块
		public boolean Reprint = false;// 设置取消打印
		public boolean PartialCutter = false;// 开关部分切纸模块
		public boolean PrintKey = false;// 开关机身按键打印功能
		public int LimitFeed = -1;// 使能黑标纸限长打印模式（字符）

		// 设置纸张大小 pWidth=纸张宽度, pHight=纸张高度, pUnit:单位 mm(默认值)或char，1-char=1mm=8dot
		public void setLabelSize(int pWidth, int pHight, String pUnit) {
			// An empty unit is treated as mm.
			if (Helper.isEmpty(pUnit)) {
				pUnit = "mm";
			}
			// mm widths are stored as dots, e.g. 58 becomes 464. Any other unit string stores
			// pWidth unchanged. The height is stored unchanged either way.
			if (pUnit.equals("mm")) {
				LabelWidth = pWidth * 8;
			} else {
				LabelWidth = pWidth;
			}
			LabelHight = pHight;
		}
	}

	/**
	 * Label width in dots, set only by initPrint. Every bind method divides it by 8 for SIZE.
	 */
	int page_Width = 0;
	ParamInitPrint paramInit = null;

	public ParamInitPrint getInitParamPrintInstance() {
		return new ParamInitPrint();
	}

	/**
	 * With all defaults, no SIZE is sent because the width and height are 0.
	 */
	public byte[] initPrint() {
		return initPrint(new ParamInitPrint());
	}

	// 初始化打印参数
	public byte[] initPrint(ParamInitPrint pPintInit) {
		// Null falls back to defaults, so paramInit is never null after this call.
		if (pPintInit == null) {
			pPintInit = new ParamInitPrint();
		}
		paramInit = pPintInit;
		// Discards commands left by an earlier call, so the result holds only this setup sequence.
		tsc.clrCommand();// 清除已生成的指令
		tsc.addCls();// 清除打印内存缓存区

		// Each setting has its own try, so a setting that throws is logged and the rest are still
		// emitted.
		try {
			// 初始化参数
			tsc.addGap(pPintInit.Gap);// 间隙(mm), 0 表示连续纸
		} catch (Exception e) {
			log.e(e);
		}
		try {
			// Stored even when SIZE is skipped below, because the bind methods need it later.
			page_Width = pPintInit.LabelWidth;
			// SIZE is sent only when both sides are positive. Width goes from dots to mm, e.g.
			// 464/8 = 58.
			if (pPintInit.LabelWidth > 0 && pPintInit.LabelHight > 0) {
				tsc.addSize(pPintInit.LabelWidth / 8, pPintInit.LabelHight);// 设置纸张大小,
																		// 对于连续纸不需要设置option差数
			}
		} catch (Exception e) {
			log.e(e);
		}

		try {
			// Speed values outside 1 to 4, including the default 0, keep SPEED1DIV5.
			com.gprinter.command.TscCommand.SPEED pSpeed = SPEED.SPEED1DIV5;
			switch (pPintInit.Speed) {
			case 1:
				pSpeed = SPEED.SPEED1DIV5;
				break;
			case 2:
				pSpeed = SPEED.SPEED2;
				break;
			case 3:
				pSpeed = SPEED.SPEED3;
				break;
			case 4:
				pSpeed = SPEED.SPEED4;
				break;
			}
			tsc.addSpeed(pSpeed);// 设置标签纸打印速度。 SPEED1DIV5：2inch/sec,
									// SPEED2：3inch/sec, SPEED3：4inch/sec,
									// SPEED4：5inch//sec
		} catch (Exception e) {
			log.e(e);
		}
		try {
			// Values outside 0 to 15 keep DNESITY1.
			com.gprinter.command.TscCommand.DENSITY pDensity = DENSITY.DNESITY1;
			switch (pPintInit.Density) {
			case 0: // -50%
				pDensity = DENSITY.DNESITY0;
				break;
			case 1:
				pDensity = DENSITY.DNESITY1;
				break;
			case 2:
				pDensity = DENSITY.DNESITY2;
				break;
			case 3:
				pDensity = DENSITY.DNESITY3;
				break;
			case 4:
				pDensity = DENSITY.DNESITY4;
				break;
			case 5:
				pDensity = DENSITY.DNESITY5;
				break;
			case 6:
				pDensity = DENSITY.DNESITY6;
				break;
			case 7:
				pDensity = DENSITY.DNESITY7;
				break;
			case 8:
				pDensity = DENSITY.DNESITY8;
				break;
			case 9:
				pDensity = DENSITY.DNESITY9;
				break;
			case 10:
				pDensity = DENSITY.DNESITY10;
				break;
			case 11:
				pDensity = DENSITY.DNESITY11;
				break;
			case 12:
				pDensity = DENSITY.DNESITY12;
				break;
			case 13:
				pDensity = DENSITY.DNESITY13;
				break;
			case 14:
				pDensity = DENSITY.DNESITY14;
				break;
			case 15: // 50%
				pDensity = DENSITY.DNESITY15;
				break;
			}
			tsc.addDensity(pDensity);// 设置打印机打印浓度。范围0-15. DENSITY0：-50%, DENSITY15：+50%
		} catch (Exception e) {
			log.e(e);
		}

		try {
			// Negative values, including the default -1, skip the command. This also holds for
			// Feed, BackFeed and LimitFeed below.
			if (pPintInit.Shif >= 0) {
				tsc.addShif(pPintInit.Shif);// 设置偏移量
			}
		} catch (Exception e) {
			log.e(e);
		}
		try {
			if (pPintInit.Feed >= 0) {
				tsc.addFeed(pPintInit.Feed);// 向前进纸(dot)
			}
		} catch (Exception e) {
			log.e(e);
		}
		try {
			if (pPintInit.BackFeed >= 0) {
				tsc.addBackFeed(pPintInit.BackFeed);// 向后走纸(dot)
			}
		} catch (Exception e) {
			log.e(e);
		}
		try {
			DIRECTION pDirection = DIRECTION.BACKWARD;
			// Any text other than FORWARD, ignoring case, keeps BACKWARD. A null Direction throws,
			// gets logged, and no direction command is sent.
			if (pPintInit.Direction.equalsIgnoreCase("FORWARD"))// 打印机走纸方向：
																// BACKWARD（打印方向为从右向左）,
																// FORWARD
																// （打印方向为从左向右）
			{
				pDirection = DIRECTION.FORWARD;
			}
			MIRROR pMirror=MIRROR.NORMAL;//设置镜像标签： NORMAL（正向打印），MIRROR（镜像打印）
			// The constant is the receiver, so a null DirectionMIRROR means NORMAL.
			if ("MIRROR".equalsIgnoreCase(pPintInit.DirectionMIRROR))
			{
				pMirror = MIRROR.MIRROR;
			}
			tsc.addDirection(pDirection, pMirror);//设置打印的方向，
		} catch (Exception e) {
			log.e(e);
		}
		try {
			// Always emitted, and 0,0 by default.
			tsc.addReference(pPintInit.ReferenceX, pPintInit.ReferenceY);//调整参考点的原点X坐标、原点Y坐标
		} catch (Exception e) {
			log.e(e);
		}
		try {
			// These mode switches are always sent, as ON or OFF from the boolean.
			tsc.addTear(pPintInit.Tear ? ENABLE.ON : ENABLE.OFF);//设置撕纸模式
		} catch (Exception e) {
			log.e(e);
		}
		try {
			tsc.addPeel(pPintInit.Peel? ENABLE.ON : ENABLE.OFF);//设置剥离模式
		} catch (Exception e) {
			log.e(e);
		}
		try {
			tsc.addCutter(pPintInit.Cutter ? ENABLE.ON : ENABLE.OFF);//开关整张切纸模块
		} catch (Exception e) {
			log.e(e);
		}
		try {
			tsc.addReprint(pPintInit.Reprint ? ENABLE.ON : ENABLE.OFF);//设置取消打印
		} catch (Exception e) {
			log.e(e);
		}
		try {
			tsc.addPartialCutter(pPintInit.PartialCutter ? ENABLE.ON : ENABLE.OFF);//开关部分切纸模块
		} catch (Exception e) {
			log.e(e);
		}
		try {
			tsc.addPrintKey(pPintInit.PrintKey ? ENABLE.ON : ENABLE.OFF);//开关机身按键打印功能
		} catch (Exception e) {
			log.e(e);
		}
		try {
			if (pPintInit.LimitFeed>=0) {
				tsc.addLimitFeed(pPintInit.LimitFeed);//使能黑标纸限长打印模式
			}
		} catch (Exception e) {
			log.e(e);
		}
		// A second CLS closes the setup sequence.
		tsc.addCls();// 清除打印内存缓存区
		return getData();
	}

	/**
	 * Copies the builder's Vector of Byte into a primitive array. It returns null if that
	 * conversion throws. It does not clear the builder.
	 */
	public byte[] getData() {
		byte[] arrByte = null;
		try {
			// 取出已生成的TSC指令
			Vector<Byte> datas = tsc.getCommand();

			Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
			arrByte = ArrayUtils.toPrimitive(Bytes);
		} catch (Exception e) {
			log.e(e);
		}
		return arrByte;
	}

	/** 打印二维码 **/
	public byte[] bindQR(PrinterParam pParam) {
		// Clears the builder so only this QR label is returned.
		tsc.clrCommand();
		tsc.addCls();

		pParam.Text = Helper.obj2Str(pParam.Text);// 二维码文本内容

		// A QrWidth of 0 means a cell size of 8.
		int qr_width = pParam.QrWidth;
		if (qr_width == 0) {
			qr_width = 8;// 设置二维码块大小
		}

		// Height comes from the PrinterParam's own TscParamInitPrint, not from the object last
		// given to initPrint.
		int pagetHight = pParam.TscParamInitPrint.LabelHight;

		// 未设定标签高度时，按文本字节长度估算
		if (pagetHight == 0) {
			// Length in bytes under the platform default charset, e.g. 40 bytes gives 26. Lengths
			// 150 to 202 reach the 38 branch, because 102 to 149 is tested first. Every length is
			// covered, so a zero height never passes this block.
			int block_len = pParam.Text.getBytes().length;

			if (block_len <= 34) {
				pagetHight = 22;
			} else if (35 <= block_len && block_len <= 63) {
				pagetHight = 26;
			} else if (64 <= block_len && block_len <= 101) {
				pagetHight = 30;
			} else if (102 <= block_len && block_len <= 149) {
				pagetHight = 34;
			} else if (105 <= block_len && block_len <= 202) {
				pagetHight = 38;
			} else if (block_len >= 203) {
				pagetHight = 42;
			}
		}

		EEC qr_level = EEC.LEVEL_M;
		// Only a negative preset height gets here, and it becomes 25.
		if (pagetHight <= 0) {
			pagetHight = 25;
		}

		// Empty or unrecognised levels keep LEVEL_M.
		String str_level = pParam.QrLevel;
		if (Helper.isEmpty(str_level) == false) {
			if (str_level.equalsIgnoreCase("L")) {
				qr_level = EEC.LEVEL_L;
			} else if (str_level.equalsIgnoreCase("Q")) {
				qr_level = EEC.LEVEL_Q;
			} else if (str_level.equalsIgnoreCase("H")) {
				qr_level = EEC.LEVEL_H;
			} else if (str_level.equalsIgnoreCase("M")) {
				qr_level = EEC.LEVEL_M;
			}
		}
		tsc.addSize(page_Width / 8, pagetHight);
		tsc.addQRCode(pParam.X, pParam.Y, qr_level, qr_width, ROTATION.ROTATION_0, pParam.Text);
		// 打印
		tsc.addPrint(1, 1);// 打印机开始打印，第1个参数表示打印的份数，第2个参数表示每张标签要打印的数量
		return getData();
	}

	/** 打印条形码 **/
	public byte[] bindBarcode(PrinterParam pParam) {
		// A barcode height of 0 becomes 100, and a label height of 0 becomes 28.
		int tscBarcodeHeight = pParam.BarcodeHeight;
		int pagetHight = pParam.TscParamInitPrint.LabelHight;
		tsc.clrCommand();
		tsc.addCls();
		if (tscBarcodeHeight == 0) {
			tscBarcodeHeight = 100;
		}
		if (pagetHight == 0) {
			pagetHight = 28;
		}
		BARCODETYPE codetype = BARCODETYPE.CODE128;// 设置条形码类型。
		String strCodetype = pParam.BarcodeType;
		// An empty or unknown type name keeps CODE128. Names match ignoring case.
		if (!Helper.isEmpty(strCodetype)) {
			if (strCodetype.equalsIgnoreCase("CODABAR")) {
				codetype = BARCODETYPE.CODABAR;
			} else if (strCodetype.equalsIgnoreCase("CODE128M")) {
				codetype = BARCODETYPE.CODE128M;
			} else if (strCodetype.equalsIgnoreCase("CODE39")) {
				codetype = BARCODETYPE.CODE39;
			} else if (strCodetype.equalsIgnoreCase("CODE39C")) {
				codetype = BARCODETYPE.CODE39C;
			} else if (strCodetype.equalsIgnoreCase("CODE39S")) {
				codetype = BARCODETYPE.CODE39S;
			} else if (strCodetype.equalsIgnoreCase("CODE93")) {
				codetype = BARCODETYPE.CODE93;
			} else if (strCodetype.equalsIgnoreCase("CPOST")) {
				codetype = BARCODETYPE.CPOST;
			} else if (strCodetype.equalsIgnoreCase("EAN128")) {
				codetype = BARCODETYPE.EAN128;
			} else if (strCodetype.equalsIgnoreCase("EAN13")) {
				codetype = BARCODETYPE.EAN13;
			} else if (strCodetype.equalsIgnoreCase("EAN13_2")) {
				codetype = BARCODETYPE.EAN13_2;
			} else if (strCodetype.equalsIgnoreCase("EAN13_5")) {
				codetype = BARCODETYPE.EAN13_5;
			} else if (strCodetype.equalsIgnoreCase("EAN14")) {
				codetype = BARCODETYPE.EAN14;
			} else if (strCodetype.equalsIgnoreCase("EAN8")) {
				codetype = BARCODETYPE.EAN8;
			} else if (strCodetype.equalsIgnoreCase("EAN8_2")) {
				codetype = BARCODETYPE.EAN8_2;
			} else if (strCodetype.equalsIgnoreCase("EAN8_5")) {
				codetype = BARCODETYPE.EAN8_5;
			} else if (strCodetype.equalsIgnoreCase("ITF14")) {
				codetype = BARCODETYPE.ITF14;
			} else if (strCodetype.equalsIgnoreCase("ITF25")) {
				codetype = BARCODETYPE.ITF25;
			} else if (strCodetype.equalsIgnoreCase("ITF25C")) {
				codetype = BARCODETYPE.ITF25C;
			} else if (strCodetype.equalsIgnoreCase("MSI")) {
				codetype = BARCODETYPE.MSI;
			} else if (strCodetype.equalsIgnoreCase("MSIC")) {
				codetype = BARCODETYPE.MSIC;
			} else if (strCodetype.equalsIgnoreCase("PLESSEY")) {
				codetype = BARCODETYPE.PLESSEY;
			} else if (strCodetype.equalsIgnoreCase("POST")) {
				codetype = BARCODETYPE.POST;
			} else if (strCodetype.equalsIgnoreCase("UPCA")) {
				codetype = BARCODETYPE.UPCA;
			} else if (strCodetype.equalsIgnoreCase("UPCA_2")) {
				codetype = BARCODETYPE.UPCA_2;
			} else if (strCodetype.equalsIgnoreCase("UPCA_5")) {
				codetype = BARCODETYPE.UPCA_5;
			} else if (strCodetype.equalsIgnoreCase("UPCE")) {
				codetype = BARCODETYPE.UPCE;
			} else if (strCodetype.equalsIgnoreCase("UPCE_2")) {
				codetype = BARCODETYPE.UPCE_2;
			} else if (strCodetype.equalsIgnoreCase("UPCE_5")) {
				codetype = BARCODETYPE.UPCE_5;
			}
		}
		// 设置标签尺寸。 宽=页宽/8 高=标签高度或默认值
		tsc.addSize(page_Width / 8, pagetHight);
		// Human-readable text uses EANBEL, with no rotation.
		tsc.add1DBarcode(pParam.X, pParam.Y, codetype, tscBarcodeHeight, READABEL.EANBEL, ROTATION.ROTATION_0,
				pParam.Text);
		// 打印开始打印内存中的数据
		tsc.addPrint(1, 1);
		return getData();
	}

	/** 打印文本 **/
	public byte[] bindText(PrinterParam pParam) {
		tsc.clrCommand();
		tsc.addCls();
		pParam.Text = Helper.obj2Str(pParam.Text);
		// Usable row width in dots is the page width minus X minus a 10-dot right pad. For
		// example, 384 - 0 - 10 = 374.
		int page_PadRight = 10;
		int page_Width_ = page_Width - pParam.X - page_PadRight;

		// Base cell of 9 dots per byte and 24 dots per row, both multiplied by the size factor l.
		int fontWidth = 9;
		int fontHeight = 24;

		int l = pParam.FontSize;

		FONTMUL _wRatio = FONTMUL.MUL_1;// 横向放大MUL_2为2倍
		FONTMUL _hRatio = FONTMUL.MUL_1;// 纵向放大MUL_2为2倍

		// FontSize 2 to 7 scales both axes equally. Any other value, including 0, forces l = 1.
		switch (pParam.FontSize) {
		case 2:
			_wRatio = FONTMUL.MUL_2;
			_hRatio = FONTMUL.MUL_2;
			break;
		case 3:
			_wRatio = FONTMUL.MUL_3;
			_hRatio = FONTMUL.MUL_3;
			break;
		case 4:
			_wRatio = FONTMUL.MUL_4;
			_hRatio = FONTMUL.MUL_4;
			break;
		case 5:
			_wRatio = FONTMUL.MUL_5;
			_hRatio = FONTMUL.MUL_5;
			break;
		case 6:
			_wRatio = FONTMUL.MUL_6;
			_hRatio = FONTMUL.MUL_6;
			break;
		case 7:
			_wRatio = FONTMUL.MUL_7;
			_hRatio = FONTMUL.MUL_7;
			break;
		default:
			l = 1;
			_wRatio = FONTMUL.MUL_1;
			_hRatio = FONTMUL.MUL_1;
			break;
		}
		fontWidth = fontWidth * l;
		fontHeight = fontHeight * l;

		// 计算打印内容占行数 列表
		List<StringBuilder> list = new ArrayList<StringBuilder>();

		// Each newline starts a row. Empty lines become a space so they still take a row. split
		// drops trailing empty strings, so trailing newlines add no rows.
		String[] arrTxt = pParam.Text.split("\n");
		StringBuilder sb;
		for (String x : arrTxt) {
			if (Helper.isEmpty(x)) {
				x = " ";
			}
			char[] charArr = x.toCharArray();
			sb = new StringBuilder();
			list.add(sb);
			for (char c : charArr) {
				// 相加后的字符串的字节长度
				int rowLen = sb.toString().getBytes().length + Character.toString(c).getBytes().length;
				if (rowLen * fontWidth > page_Width_) {
					// 设置行对象
					sb = new StringBuilder();
					list.add(sb);
				}
				sb.append(c);
			}
		}

		// Label height is rows × (3·l + RowSpacing) + Y. For example, 4 rows at l = 1, RowSpacing
		// 2 and Y 0 give 20.
		int page_Height = list.size() * (3 * l + pParam.RowSpacing) + pParam.Y;// 设置标签的尺寸
		tsc.addSize(page_Width / 8, page_Height);

		System.out.println(list.size());
		int rowID = 0;
		int x1;
		int y1;
		int len1;
		String txt1;
		// Rows are drawn fontHeight dots apart. RowSpacing affects only the label height above.
		int lineHight = fontHeight;// 每行占位高
		FONTTYPE f = FONTTYPE.SIMPLIFIED_CHINESE;
		for (StringBuilder item : list) {
			x1 = pParam.X;
			txt1 = item.toString();
			// Row width in dots, plus 1.
			len1 = txt1.getBytes().length * fontWidth + 1;
			// Alignment applies only to rows narrower than the usable width. It is measured from 0
			// rather than X. For example, width 374 and 10 bytes give len1 = 91, so center is x =
			// 141 and right is x = 283.
			if (Helper.isEmpty(pParam.Align) == false && len1 < page_Width_) {
				if (pParam.Align.equalsIgnoreCase("center")) {
					x1 = (page_Width_ - len1) / 2;
				} else if (pParam.Align.equalsIgnoreCase("right")) {
					x1 = page_Width_ - len1;
				}
			}
			// For example, row 2 at l = 2 sits at 2×48 + Y.
			y1 = rowID * lineHight + pParam.Y;
			log.d("x1=" + x1 + " y=1" + y1 + " txt1=" + txt1 + " len1=" + len1 + " rowWidth=" + page_Width_);
			tsc.addText(x1, y1, f, ROTATION.ROTATION_0, _wRatio, _hRatio, txt1);
			rowID++;
		}
		// 打印
		tsc.addPrint(1, 1);// 打印机开始打印，第1个参数表示打印的份数，第2个参数表示每张标签要打印的数量
		return getData();
	}

	/** 画方框 **/
	public byte[] bindBox(PrinterParam pParam) {
		tsc.clrCommand();
		tsc.addCls();
		// A height of 0 becomes 8.
		int pagetHight = pParam.TscParamInitPrint.LabelHight;
		if (pagetHight == 0) {
			pagetHight = 8;
		}
		tsc.addSize(page_Width / 8, pagetHight);
		// BoxWidth and BoxHeight pass straight through as the box's other two arguments.
		tsc.addBox(pParam.X, pParam.Y, pParam.BoxWidth, pParam.BoxHeight);
		// 打印
		tsc.addPrint(1, 1);// 打印机开始打印，第1个参数表示打印的份数，第2个参数表示每张标签要打印的数量
		return getData();
	}

	/** 打印logo/图片 **/
	@SuppressLint("NewApi")
	public byte[] bindLogo(PrinterParam pParam) {
		tsc.clrCommand();
		tsc.addCls();
		int pagetHight = pParam.TscParamInitPrint.LabelHight;
		if (pagetHight == 0) {
			pagetHight = 8;
		}
		tsc.addSize(page_Width / 8, pagetHight);
		Bitmap b = Helper.obj2Bitmap(pParam.dataLogo);
		Matrix mm = new Matrix();
		// Identity scale. The bitmap keeps its size unless a branch below changes it.
		mm.postScale(1f, 1f);
		// With both sizes set, each axis is stretched exactly. For example, 200×100 to 100×80
		// scales by 0.5 and 0.8.
		if (pParam.logoWidth > 0 && pParam.logoHeight > 0) {
			float w = 1f * pParam.logoWidth / b.getWidth();
			float h = 1f * pParam.logoHeight / b.getHeight();
			mm.postScale(w, h);
		} else if (pParam.logoWidth > 0 && pParam.logoWidth != b.getWidth()) {
			float w = 1f * pParam.logoWidth / b.getWidth();
			mm.postScale(w, w);
		} else if (pParam.logoHeight > 0 && pParam.logoHeight < b.getHeight()) {
			float h = 1f * pParam.logoHeight / b.getHeight();
			mm.postScale(h, h);
		}
		// Filtering is on, so scaled pixels are smoothed.
		b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mm, true);

		// The scaled width in dots is passed to addBitmap.
		int widthDot = b.getWidth();
		log.i("b.getWidth()=" + widthDot);
		tsc.addBitmap(pParam.X, pParam.Y, BITMAP_MODE.OVERWRITE, widthDot, b);
		// 打印
		tsc.addPrint(1, 1);// 打印机开始打印，第1个参数表示打印的份数，第2个参数表示每张标签要打印的数量
		return getData();
	}

	/** 打印图片 **/
	@SuppressLint("NewApi")
	public byte[] bindImg(PrinterParam pParam) {
		tsc.clrCommand();
		tsc.addCls();
		int pagetHight = pParam.TscParamInitPrint.LabelHight;
		if (pagetHight == 0) {
			pagetHight = 8;
		}
		tsc.addSize(page_Width / 8, pagetHight);
		Bitmap b = Helper.obj2Bitmap(pParam.dataImg);
		Matrix mm = new Matrix();
		mm.postScale(1f, 1f);
		// This follows the same rules as bindLogo, using imgWidth and imgHeight on the dataImg
		// bitmap.
		if (pParam.imgWidth > 0 && pParam.imgHeight > 0) {
			float w = 1f * pParam.imgWidth / b.getWidth();
			float h = 1f * pParam.imgHeight / b.getHeight();
			mm.postScale(w, h);
		} else if (pParam.imgWidth > 0 && pParam.imgWidth != b.getWidth()) {
			float w = 1f * pParam.imgWidth / b.getWidth();
			mm.postScale(w, w);
		} else if (pParam.imgHeight > 0 && pParam.imgHeight < b.getHeight()) {
			float h = 1f * pParam.imgHeight / b.getHeight();
			mm.postScale(h, h);
		}
		b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mm, true);

		// Scaled width in dots, as in bindLogo.
		int widthDot = b.getWidth();
		log.i("b.getWidth()=" + widthDot);
		tsc.addBitmap(pParam.X, pParam.Y, BITMAP_MODE.OVERWRITE, widthDot, b);
		// 打印
		tsc.addPrint(1, 1);// 打印机开始打印，第1个参数表示打印的份数，第2个参数表示每张标签要打印的数量
		return getData();
	}

	/** 打印ruler标尺 **/
	public byte[] bindRuler() {
		tsc.clrCommand();
		tsc.addCls();

		// Y positions, in dots, of the cm label row and the dot-position label row.
		int yRuler_cm = 45;
		int yRuler_pt = 70;
		// 90 dots / 8 = 11 after integer division. The increment gives 12 so the label rows fit.
		int tscHight = yRuler_pt + 20;
		int tscHight8 = tscHight / 8;
		tscHight8++;

		tsc.addSize(page_Width / 8, tscHight8);// 设置标签的尺寸。设置打印纸的宽和高,单位mm

		// Clears the buffer again after SIZE, before drawing.
		tsc.addCls();
		// 写标题
		tsc.addText(0, yRuler_cm, TscCommand.FONTTYPE.SIMPLIFIED_CHINESE, TscCommand.ROTATION.ROTATION_0,
				TscCommand.FONTMUL.MUL_1, TscCommand.FONTMUL.MUL_1, "cm=");// 写文字
		// 写标题
		tsc.addText(0, yRuler_pt, TscCommand.FONTTYPE.SIMPLIFIED_CHINESE, TscCommand.ROTATION.ROTATION_0,
				TscCommand.FONTMUL.MUL_1, TscCommand.FONTMUL.MUL_1, "pt=");// 写文字
		int cms = 1;
		// Ticks at x = 2i dots for i from 1 to 399, ending at 798 dots.
		for (int i = 1; i < 400; i++) {
			if (cms > 9) {
				cms = 1;
			}
			int x1 = i * 2;

			// 计算高度
			int y1 = 15;
			// Tick heights are 15 by default, 25 at each fifth tick and 30 at each tenth.
			if (i % 10 == 0) {
				y1 = 30;
			} else if (i % 10 == 5) {
				y1 = 25;
			}
			// Every 40 ticks is 80 dots, which is 10 mm at 8 dots per mm. These ticks are 40 tall
			// and get cm numbers 1 to 9 plus their x position, both shifted 3 dots left.
			if (i % 40 == 0) {
				y1 = 40;
				tsc.addText(x1 - 3, yRuler_cm, TscCommand.FONTTYPE.SIMPLIFIED_CHINESE, TscCommand.ROTATION.ROTATION_0,
						TscCommand.FONTMUL.MUL_1, TscCommand.FONTMUL.MUL_1, cms + "");// 写文字
				cms++;
				// 写标题
				tsc.addText(x1 - 3, yRuler_pt, TscCommand.FONTTYPE.SIMPLIFIED_CHINESE, TscCommand.ROTATION.ROTATION_0,
						TscCommand.FONTMUL.MUL_1, TscCommand.FONTMUL.MUL_1, i * 2 + "");// 写文字
			}
			// A 1-dot-wide box from y = 0 draws the tick as a vertical line y1 dots tall.
			tsc.addBox(x1, 0, 1, y1);
		}
		tsc.addPrint(1, 1);// 打印机开始打印，第1个参数表示打印的份数，第2个参数表示每张标签要打印的数量
		return getData();
	}

}
