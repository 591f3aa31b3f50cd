/*
 * Robolectric tests for the serial, USB and Bluetooth printer classes and the TSPL init builder,
 * each checking the bytes a transport actually received. Jobs are queued with print, the printer's
 * worker thread drains listPrint, and await idles the main looper until the queue is empty or a
 * toast appears. Output is checked two ways: assertSentEcpText compares an ECP text job byte for
 * byte, and drawCommands picks the TSPL drawing and PRINT lines out of a decoded stream. Each test
 * builds its own printer and calls onDestroy last.
 */
package com.mivonix.android.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.mivonix.android.utils.BluetoothUtil;
import com.mivonix.android.utils.TscCommandUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrintersTest {
	/**
	 * Printer text is encoded as GBK, so expected bytes and decoded TSPL must use the same
	 * charset. The Chinese test strings would give other bytes in UTF-8.
	 */
	private static final Charset GBK = Charset.forName("GBK");
	/** ESC 3 n (row spacing 0), the first non-empty bytes of an ECP text job, then the GBK text. */
	private static final byte[] ROW_SPACING_0 = { 0x1b, 0x33, 0 };

	/**
	 * JUnit gives each test fresh files here and deletes them afterwards, so one serial test's
	 * output never leaks into another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A fully set-up activity serves as the Context for printers, system services, dialogs and
	 * broadcasts.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Runs main-looper work until done holds, for at most 10 s. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, which is the 10 s limit. The sleep lets printer threads
		// run, and idle then runs whatever they posted to the main looper, such as toasts.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more after the loop, so a condition that became true in
		// the last round still passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * Every pixel is black, which the BITMAP expectations below rely on: black pixels come out as
	 * 0 bits.
	 */
	private static byte[] blackPng(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the decoded image stays all black.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * printCommand "ECP" sends the job down the plain text path instead of the TSC label path that
	 * an empty printCommand selects.
	 */
	private static PrinterParam ecpText(String text) {
		PrinterParam param = new PrinterParam();
		param.printCommand = "ECP";
		param.Text = text;
		return param;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		// copyOf pads a with zeros up to the combined length, then b fills the tail. For example,
		// 3 bytes plus 5 bytes gives 8 bytes with b starting at index 3.
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** What an ecpText(text) job puts on the wire: the row spacing, then the text in GBK. */
	private static void assertSentEcpText(InputStream sent, String text) throws IOException {
		byte[] expected = concat(ROW_SPACING_0, text.getBytes(GBK));
		byte[] got = new byte[expected.length];
		// A single read must return the whole job, so a short or split write fails this length
		// check before the content is compared.
		assertEquals(expected.length, sent.read(got));
		assertArrayEquals(expected, got);
	}

	/** The lines of the TSPL output that start with one of the drawing or PRINT commands. */
	private static List<String> drawCommands(String tspl) {
		List<String> lines = new ArrayList<String>();
		// TSPL commands are separated by CRLF, so each piece is one command.
		for (String line : tspl.split("\r\n")) {
			// (?s) lets the pattern span bitmap payload bytes that are line terminators. The
			// trailing space keeps SET lines and bare CLS out.
			if (line.matches("(?s)(TEXT|QRCODE|BARCODE|BOX|BITMAP|PRINT) .*")) {
				lines.add(line);
			}
		}
		return lines;
	}

	@Test
	public void com1PrintsQueuedTscJobsAndEcpTextToTheSerialDevice() throws Exception {
		// An empty temporary file is opened as the device path, so everything the printer writes
		// collects in it for reading back.
		File device = tmp.newFile("ttyS1");
		File imageFile = tmp.newFile("image.png");
		try (FileOutputStream out = new FileOutputStream(imageFile)) {
			out.write(blackPng(8, 2));
		}
		PrinterCOM1 printer = new PrinterCOM1(activity);
		assertTrue(printer.open(device.getPath(), 9600));

		// One 58 x 30 mm init is shared by all six label jobs, so each job repeats the same setup
		// block before its drawing command.
		TscCommandUtil.ParamInitPrint init = new TscCommandUtil().getInitParamPrintInstance();
		init.setLabelSize(58, 30, "mm");
		List<PrinterParam> jobs = new ArrayList<PrinterParam>();
		for (int i = 0; i < 6; i++) {
			PrinterParam param = new PrinterParam();// printCommand "" is TSC
			param.TscParamInitPrint = init;
			jobs.add(param);
		}
		jobs.get(0).Type = jobs.get(0).Type_Text;
		jobs.get(0).Text = "品名:苹果";
		jobs.get(1).Type = jobs.get(1).Type_QrCode;
		jobs.get(1).Text = "http://127.0.0.1/o/1";
		jobs.get(2).Type = jobs.get(2).Type_Barcode;
		jobs.get(2).Text = "6901234567892";
		jobs.get(3).Type = jobs.get(3).Type_Box;
		jobs.get(3).BoxWidth = 100;
		jobs.get(3).BoxHeight = 50;
		jobs.get(4).Type = jobs.get(4).Type_Logo;
		jobs.get(4).dataLogo = blackPng(16, 2);
		jobs.get(5).Type = jobs.get(5).Type_Image;
		jobs.get(5).pathImg = imageFile.getPath();// an image job carries dataImg, read from pathImg
		// The ECP job goes last so its bytes end the file, which is what the tail comparison below
		// checks.
		jobs.add(ecpText("合计: 12.50"));
		for (PrinterParam job : jobs) {
			printer.print(job);
		}
		// Closing before the queue drains could drop jobs the worker thread has not written yet.
		await(() -> printer.listPrint.isEmpty());
		printer.close();

		byte[] bytes = Files.readAllBytes(device.toPath());
		// The whole file is decoded as GBK, including binary bitmap data and the ECP tail.
		// drawCommands keeps only the lines the test cares about.
		String tspl = new String(bytes, GBK);
		// With limit -1, split keeps empty trailing pieces, so pieces minus one is the exact count
		// of GAP lines. Six TSC jobs give 7 pieces.
		assertEquals(6, tspl.split("GAP 0 mm,0 mm\r\n", -1).length - 1);// each TSC job starts with initPrint
		// BITMAP width is in bytes: 16 px gives 2 and 8 px gives 1. Height is 2 rows, so the logo
		// carries 4 zero bytes and the image carries 2.
		assertEquals(Arrays.asList(
				"TEXT 0,0,\"TSS24.BF2\",0,1,1,\"品名:苹果\"", "PRINT 1,1",
				"QRCODE 0,0,M,8,A,0,\"http://127.0.0.1/o/1\"", "PRINT 1,1",
				"BARCODE 0,0,\"128\",100,1,0,2,2,\"6901234567892\"", "PRINT 1,1",
				"BOX 0,0,100,50,1", "PRINT 1,1",
				"BITMAP 0,0,2,2,0,\0\0\0\0", "PRINT 1,1",// the 16 x 2 black logo: 0 bits
				"BITMAP 0,0,1,2,0,\0\0", "PRINT 1,1"), drawCommands(tspl));// the 8 x 2 black image
		byte[] ecp = concat(ROW_SPACING_0, "合计: 12.50".getBytes(GBK));
		// The last ecp.length bytes of the file must be exactly the row spacing followed by the
		// GBK text.
		assertArrayEquals(ecp, Arrays.copyOfRange(bytes, bytes.length - ecp.length, bytes.length));
		printer.onDestroy();
	}

	@Test
	public void com1WaitsForThePortWithoutSpinningAndOnDestroyEndsItsThread() throws Exception {
		File device = tmp.newFile("ttyS1");
		PrinterCOM1 printer = new PrinterCOM1(activity);
		printer.print(ecpText("合计: 12.50"));// queued before the port is open
		Thread.sleep(1000);// past the idle wait: the thread has the job
		await(() -> printer.thread1.getState() == Thread.State.TIMED_WAITING);// it waits, no busy loop
		// No further print call is made: opening the port alone has to release the job the waiting
		// thread already holds.
		assertTrue(printer.open(device.getPath(), 9600));
		await(() -> printer.listPrint.isEmpty());
		assertSentEcpText(new FileInputStream(device), "合计: 12.50");
		printer.onDestroy();
		// Joining with a 5 s limit and then checking isAlive shows onDestroy ends the worker loop
		// itself, not only the queue.
		printer.thread1.join(5000);
		assertFalse(printer.thread1.isAlive());
	}

	@Test
	public void tscInitPrintSizesTheLabelInMmAndSendsFeedsAndEachMode() {
		// Feed, BackFeed, Peel and Cutter each change one line in the expected output. TEAR stays
		// ON and the remaining SET options stay OFF by default, and the sequence starts and ends
		// with CLS.
		TscCommandUtil util = new TscCommandUtil();
		TscCommandUtil.ParamInitPrint init = util.getInitParamPrintInstance();
		init.setLabelSize(58, 30, "mm");
		init.Feed = 16;
		init.BackFeed = 8;
		init.Peel = true;
		init.Cutter = true;
		assertEquals(Arrays.asList("CLS", "GAP 0 mm,0 mm", "SIZE 58 mm,30 mm", "SPEED 1.5", "DENSITY 1", "FEED 16",
				"BACKFEED 8", "DIRECTION 1,0", "REFERENCE 0,0", "SET TEAR ON", "SET PEEL ON", "SET CUTTER ON",
				"SET REPRINT OFF", "SET PARTIAL_CUTTER OFF", "SET PRINTKEY OFF", "CLS"),
				Arrays.asList(new String(util.initPrint(init), GBK).split("\r\n")));
	}

	/** A device with one USB printer-class interface (class 7, subclass 1, protocol 2). */
	private static UsbDevice usbPrinter(String name, UsbEndpoint... endpoints) {
		// Interface id 0 with alternate setting 0. The caller's endpoints decide whether the
		// printer can be written to.
		UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
		printerInterface.setEndpoints(endpoints);
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
		configuration.setInterfaces(new Parcelable[] { printerInterface });
		// The first argument becomes the device name, which tells the two devices apart in the
		// UsbManager shadow.
		return new UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "maker", "POS-58", "1.0",
				new UsbConfiguration[] { configuration }, "", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
	}

	@Test
	public void usb1PrintsToAPermittedPrinterClassDeviceElseReportsNoPrinter() throws Exception {
		UsbDevice device = usbPrinter("/dev/bus/usb/001/002", new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0));
		// Only the 0x81 endpoint is given, so a writable OUT endpoint is missing, as the note
		// says.
		UsbDevice readOnly = usbPrinter("/dev/bus/usb/001/003", new UsbEndpoint(0x81, 2, 64, 0));// no bulk OUT endpoint
		UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

		// the printer is not permitted and the permitted one cannot be written to: the job fails and the user is told
		shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
		shadowOf(usbManager).addOrUpdateUsbDevice(readOnly, true);
		PrinterUSB1 printer = new PrinterUSB1(activity);
		// open succeeds with no usable printer. The device check happens when a job runs, so the
		// failure shows up as a toast instead.
		assertTrue(printer.open());
		printer.print(ecpText("不会打印"));
		await(() -> ShadowToast.showedToast("没有可用打印机"));

		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);// the same printer goes on with the next job
		PrinterParam job = ecpText("合计: 12.50");
		printer.print(job);
		await(() -> printer.listPrint.isEmpty());
		// The connection is a private field, read by reflection. Its shadow records everything
		// bulk-written to it.
		UsbDeviceConnection connection = ReflectionHelpers.getField(printer, "connection");
		InputStream sent = shadowOf(connection).getOutgoingDataStream();
		assertSentEcpText(sent, "合计: 12.50");

		// unplugged and plugged back in: the next job goes through a new connection
		shadowOf(usbManager).removeUsbDevice(device);
		// Detach and attach arrive as broadcasts. Idling the main looper lets the printer's
		// receivers handle both before the next job is queued.
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		printer.print(ecpText("第二单"));
		await(() -> printer.listPrint.isEmpty());
		UsbDeviceConnection replugged = ReflectionHelpers.getField(printer, "connection");
		// A different connection object shows that the printer dropped the old one on detach and
		// opened a new one for the replugged device.
		assertNotSame(connection, replugged);
		assertSentEcpText(shadowOf(replugged).getOutgoingDataStream(), "第二单");
		printer.onDestroy();
	}

	@Test
	public void bluetoothAsksToPairWithoutABondedDeviceAndPrintsToTheBondedOne() throws Exception {
		// Granting these runtime permissions lets the Bluetooth calls go through instead of
		// stopping at a permission check.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		PrinterBluetooth printer = new PrinterBluetooth(activity);

		// With no bonded device, open fails and shows a dialog offering to scan.
		assertFalse(printer.open());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();// 确定: scan for printers
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the dialog starts discovery on the default adapter.
		assertTrue(adapter.isDiscovering());

		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// Once a bonded device is listed, open succeeds and connects the printer's socket to it.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		assertTrue(printer.open());
		PrinterParam job = ecpText("合计: 12.50");
		printer.print(job);
		await(() -> printer.listPrint.isEmpty());
		// The socket is a private field. Its shadow's output sink yields the bytes the job wrote.
		BluetoothSocket socket = ReflectionHelpers.getField(printer, "socket");
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		assertSentEcpText(sent, "合计: 12.50");
		printer.onDestroy();
	}

	@Test
	public void bluetoothScanOnANewScreenListsFoundDevicesAfterTheFirstScreenClosed() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothUtil.scanDevice(activity);
		BluetoothUtil.onDestroy(activity);

		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(BluetoothUtil.scanDevice(next));
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		shadowOf(found).setName("POS-58");
		next.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothUtil.getDevicesAndBond(next);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The pairing list labels each found device as name, a spaced colon, then its address.
		assertTrue(Arrays.asList(shadowOf(list).getItems()).contains("POS-58 : 00:11:22:33:44:66"));
		BluetoothUtil.onDestroy(next);
	}
}
