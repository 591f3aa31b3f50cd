/*
 * Stands in for the printer maker's TSC command library (com.gprinter.command.TscCommand), which
 * is not on Maven Central. It builds TSPL label commands, each a text line ending in \r\n and
 * encoded in GBK (TSPL printers take GB18030/GBK), with BITMAP's binary data inside its line.
 * Only the commands and enum constants that TscCommandUtil uses are here.
 */
package com.gprinter.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

public class TscCommand {
	private static final Charset GBK = Charset.forName("GBK");

	public enum SPEED {
		SPEED1DIV5("1.5"), SPEED2("2"), SPEED3("3"), SPEED4("4");

		private final String value;

		SPEED(String value) {
			this.value = value;
		}
	}

	public enum DENSITY {
		DNESITY0, DNESITY1, DNESITY2, DNESITY3, DNESITY4, DNESITY5, DNESITY6, DNESITY7,
		DNESITY8, DNESITY9, DNESITY10, DNESITY11, DNESITY12, DNESITY13, DNESITY14, DNESITY15;
	}

	public enum DIRECTION {
		FORWARD, BACKWARD; // DIRECTION 0 / 1
	}

	public enum MIRROR {
		NORMAL, MIRROR; // 0 / 1
	}

	public enum EEC {
		LEVEL_L("L"), LEVEL_M("M"), LEVEL_Q("Q"), LEVEL_H("H");

		private final String value;

		EEC(String value) {
			this.value = value;
		}
	}

	public enum ROTATION {
		ROTATION_0(0);

		private final int value;

		ROTATION(int value) {
			this.value = value;
		}
	}

	public enum READABEL {
		EANBEL(1);

		private final int value;

		READABEL(int value) {
			this.value = value;
		}
	}

	public enum FONTTYPE {
		SIMPLIFIED_CHINESE("TSS24.BF2");

		private final String value;

		FONTTYPE(String value) {
			this.value = value;
		}
	}

	public enum FONTMUL {
		MUL_1(1), MUL_2(2), MUL_3(3), MUL_4(4), MUL_5(5), MUL_6(6), MUL_7(7);

		private final int value;

		FONTMUL(int value) {
			this.value = value;
		}
	}

	public enum BITMAP_MODE {
		OVERWRITE(0);

		private final int value;

		BITMAP_MODE(int value) {
			this.value = value;
		}
	}

	public enum BARCODETYPE {
		CODE128("128"), CODE128M("128M"), EAN128("EAN128"), ITF25("25"), ITF25C("25C"),
		CODE39("39"), CODE39C("39C"), CODE39S("39S"), CODE93("93"), EAN13("EAN13"),
		EAN13_2("EAN13+2"), EAN13_5("EAN13+5"), EAN8("EAN8"), EAN8_2("EAN8+2"), EAN8_5("EAN8+5"),
		CODABAR("CODA"), POST("POST"), UPCA("UPCA"), UPCA_2("UPCA+2"), UPCA_5("UPCA+5"),
		UPCE("UPCE"), UPCE_2("UPCE+2"), UPCE_5("UPCE+5"), CPOST("CPOST"), MSI("MSI"),
		MSIC("MSIC"), PLESSEY("PLESSEY"), ITF14("ITF14"), EAN14("EAN14");

		private final String value;

		BARCODETYPE(String value) {
			this.value = value;
		}
	}

	private final Vector<Byte> command = new Vector<Byte>();

	public void clrCommand() {
		command.clear();
	}

	public Vector<Byte> getCommand() {
		return command;
	}

	private void addBytes(byte[] bytes) {
		for (byte b : bytes) {
			command.add(b);
		}
	}

	private void addLine(String line) {
		addBytes((line + "\r\n").getBytes(GBK));
	}

	/** Label width and height in mm. */
	public void addSize(int width, int height) {
		addLine("SIZE " + width + " mm," + height + " mm");
	}

	/** Gap between labels in mm; 0 for continuous paper. */
	public void addGap(int gap) {
		addLine("GAP " + gap + " mm,0 mm");
	}

	public void addSpeed(SPEED speed) {
		addLine("SPEED " + speed.value);
	}

	public void addDensity(DENSITY density) {
		addLine("DENSITY " + density.ordinal());
	}

	public void addShif(int shift) {
		addLine("SHIFT " + shift);
	}

	/** Feeds the paper forward by dots. */
	public void addFeed(int dot) {
		addLine("FEED " + dot);
	}

	/** Feeds the paper back by dots. */
	public void addBackFeed(int dot) {
		addLine("BACKFEED " + dot);
	}

	public void addDirection(DIRECTION direction, MIRROR mirror) {
		addLine("DIRECTION " + direction.ordinal() + "," + mirror.ordinal());
	}

	public void addReference(int x, int y) {
		addLine("REFERENCE " + x + "," + y);
	}

	public void addTear(EscCommand.ENABLE enable) {
		addLine("SET TEAR " + enable.getValue());
	}

	public void addPeel(EscCommand.ENABLE enable) {
		addLine("SET PEEL " + enable.getValue());
	}

	public void addCutter(EscCommand.ENABLE enable) {
		addLine("SET CUTTER " + enable.getValue());
	}

	public void addReprint(EscCommand.ENABLE enable) {
		addLine("SET REPRINT " + enable.getValue());
	}

	public void addPartialCutter(EscCommand.ENABLE enable) {
		addLine("SET PARTIAL_CUTTER " + enable.getValue());
	}

	public void addPrintKey(EscCommand.ENABLE enable) {
		addLine("SET PRINTKEY " + enable.getValue());
	}

	/** Longest feed in mm while looking for the black mark. */
	public void addLimitFeed(int length) {
		addLine("LIMITFEED " + length + " mm");
	}

	public void addCls() {
		addLine("CLS");
	}

	public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xMul, FONTMUL yMul,
			String text) {
		addLine("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + xMul.value
				+ "," + yMul.value + ",\"" + text + "\"");
	}

	/** QR code with automatic encoding mode; cellWidth is the dot size of a module. */
	public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
		addLine("QRCODE " + x + "," + y + "," + level.value + "," + cellWidth + ",A," + rotation.value
				+ ",\"" + data + "\"");
	}

	/** Bars 2 dots narrow and 2 dots wide. */
	public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable,
			ROTATION rotation, String content) {
		addLine("BARCODE " + x + "," + y + ",\"" + type.value + "\"," + height + "," + readable.value
				+ "," + rotation.value + ",2,2,\"" + content + "\"");
	}

	/** A box of the given width and height in dots, drawn with a 1-dot line. */
	public void addBox(int x, int y, int width, int height) {
		addLine("BOX " + x + "," + y + "," + (x + width) + "," + (y + height) + ",1");
	}

	/**
	 * The bitmap scaled to width dots (keeping its proportions), one bit per dot, rows of
	 * (width + 7) / 8 bytes, leftmost dot in the high bit. In TSPL a 0 bit prints and a 1 bit is
	 * blank, so dark opaque pixels give 0.
	 */
	public void addBitmap(int x, int y, BITMAP_MODE mode, int width, Bitmap bitmap) {
		if (width != bitmap.getWidth()) {
			int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		int height = bitmap.getHeight();
		int rowBytes = (width + 7) / 8;
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] data = new byte[rowBytes * height];
		for (int row = 0; row < height; row++) {
			for (int i = 0; i < rowBytes * 8; i++) {
				if (i >= width || !isDark(pixels[row * width + i])) {
					data[row * rowBytes + i / 8] |= (byte) (0x80 >> (i % 8));
				}
			}
		}
		addBytes(("BITMAP " + x + "," + y + "," + rowBytes + "," + height + "," + mode.value + ",")
				.getBytes(GBK));
		addBytes(data);
		addBytes("\r\n".getBytes(GBK));
	}

	private static boolean isDark(int color) {
		int a = (color >>> 24) & 0xff;
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = color & 0xff;
		return a >= 128 && (r * 299 + g * 587 + b * 114) / 1000 < 128;
	}

	/** Prints sets copies of the label, each label copies times. */
	public void addPrint(int sets, int copies) {
		addLine("PRINT " + sets + "," + copies);
	}
}
