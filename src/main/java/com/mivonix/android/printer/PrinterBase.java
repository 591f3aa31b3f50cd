/*
 * Queues print jobs and drains them on a background thread, turning each PrinterParam into
 * ESC/P-style or TSC byte commands. print only appends to a synchronized list. PrintThread copies
 * that list on every pass and hands each unprinted item to the subclass's printAction, which calls
 * printAction2. The byte builders then write through the abstract output methods. Items leave the
 * queue one pass after they are marked Printed. Toasts and alerts raised on the worker thread are
 * posted to a Handler, so they run on the thread that built the object.
 */
package com.mivonix.android.printer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.mivonix.android.utils.TscCommandUtil;
import com.mivonix.utils.Helper;
import com.mivonix.utils.JsonUtil;
import com.mivonix.utils.PicFromPrintUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PrinterBase implements IPrinter {
	public static final int Handler_What_Toast = 0;
	public static final int Handler_What_alert = 1;
	public ContextWrapper contextWrapper = null;
	public Context ctx = null;
	protected boolean printing = false;
	protected String port;
	protected int baudrate;
	protected int commandType = CommandType_ECP;
	/**
	 * Job queue shared by callers of print and the worker thread; clear swaps in a fresh list, and
	 * the worker rereads this field on every pass.
	 */
	List<PrinterParam> listPrint = Collections.synchronizedList(new ArrayList<PrinterParam>());
	Thread thread1 = null;
	private final String EnterCode = "\r\n";

	public PrinterBase() {
		// The worker starts inside the constructor, before subclass constructors run, and stays
		// idle while listPrint is empty.
		thread1 = new PrintThread();
		thread1.start();
	}

	public PrinterBase(Context ctx) {
		this();
		this.ctx = ctx;
	}

	@Override
	public void clear() {
		// Queued jobs are dropped, but a pass already in progress keeps iterating its own copy and
		// may still print them.
		listPrint.clear();
		listPrint = Collections.synchronizedList(new ArrayList<PrinterParam>());
	}

	@Override
	public Boolean open(String port, int baudrate) {
		setPort(port);
		setBaudrate(baudrate);
		// open() comes from the transport; this overload only stores the settings first.
		return open();
	}

	@Override
	public void print(PrinterParam param) {
		listPrint.add(param);
	}

	@Override
	public void setCommandType(int commandType) {
		this.commandType = commandType;
	}

	@Override
	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	protected abstract void printAction(PrinterParam param) throws Exception;

	/**
	 * The builder is chosen from param.printCommand, not from commandType: a match with
	 * PrintCommand_TSC goes to printAction_TSC, anything else goes to printAction_ECP.
	 */
	public void printAction2(PrinterParam param) throws Exception {
		if (param.printCommand.equals(param.PrintCommand_TSC)) {
			printAction_TSC(param);
		} else {
			printAction_ECP(param);
		}
	}

	public void printAction_ECP(final PrinterParam param) throws Exception {
		// Printed is set before any bytes are written, so an item that throws midway is not
		// rebuilt by these builders on a later pass.
		if (!param.Printed) {
			param.Printed = true;
			log.i("PrinterParam" + JsonUtil.toJson(param));

			// 初始化
			byte[] byteCommands = {};
			output(byteCommands);

			// 打印内容
			if (param.Type.equals(param.Type_Logo)) {
				if (param.dataLogo != null) {
					// Logo
					Bitmap logoBitmap = Helper.obj2Bitmap(param.dataLogo);
					// The logo is passed through compressPic before rasterizing, while the image
					// branch rasterizes the bitmap as decoded.
					byte[] data = PicFromPrintUtils
							.draw2PxPoint(PicFromPrintUtils.compressPic(logoBitmap));
					output(data);
					output(EnterCode);
				}
			} else if (param.Type.equals(param.Type_QrCode)
					&& param.dataQr != null) {
				// 二维码
				output(param.dataQr);
				output(EnterCode);
			} else if (param.Type.equals(param.Type_Image)
					&& param.dataImg != null) {
				// Image
				Bitmap bitmap = Helper.obj2Bitmap(param.dataImg);
				// A zero size defaults to the bitmap's size capped at 360. For example, a 500x200
				// bitmap gives imgWidth 360 and imgHeight 200, and both values are stored back on
				// param.
				if (param.imgWidth == 0)
					param.imgWidth = bitmap.getWidth() > 360 ? 360 : bitmap
							.getWidth();
				if (param.imgHeight == 0)
					param.imgHeight = bitmap.getHeight() > 360 ? 360 : bitmap
							.getHeight();

				// 设置对齐方式
				byte[] byteCommands2;
				if (param.imgAlign.equalsIgnoreCase("center")) {
					// 居中
					byte[] centerBytes = {};
					byteCommands2 = centerBytes;
				} else if (param.imgAlign.equalsIgnoreCase("right")) {
					// 右对齐
					byte[] rightBytes = {};
					byteCommands2 = rightBytes;
				} else {
					// 左对齐
					byte[] leftBytes = {};
					byteCommands2 = leftBytes;
				}
				output(byteCommands2);

				byte[] byteCommands3 = {};
				output(byteCommands3);

				byte[] data = PicFromPrintUtils.draw2PxPoint(bitmap);
				output(data);
				output(EnterCode);
			} else {

				byte[] byteCommands1;
				// 设置字体大小
				switch (param.FontSize) {
				case 1:
					byteCommands1 = new byte[] {};
					break;
				case 2:
					byteCommands1 = new byte[] {};
					break;
				case 3:
					byteCommands1 = new byte[] {};
					break;
				case 4:
					byteCommands1 = new byte[] {};
					break;
				case 5:
					byteCommands1 = new byte[] {};
					break;
				case 6:
					byteCommands1 = new byte[] {};
					break;
				case 7:
					byteCommands1 = new byte[] {};
					break;

				default:
					byteCommands1 = new byte[] {};
					break;
				}
				output(byteCommands1);

				// 设置行间距
				byte[] byteCommandsRowSpace;
				int rowSpacing = 0;
				// Only -128 to 126 are passed through; 127 or anything outside falls back to 0.
				// For example, 40 stays 40, 300 becomes 0, and -5 is sent as the byte 0xFB.
				if (param.RowSpacing < 127 && param.RowSpacing >= -128) {
					rowSpacing = param.RowSpacing;
				}
				byteCommandsRowSpace = new byte[] { 0x1b, 0x33,
						(byte) rowSpacing };
				output(byteCommandsRowSpace);

				// 设置对齐方式
				byte[] byteCommands2;
				if (param.Align.equalsIgnoreCase("center")) {
					// 居中
					byte[] centerBytes = {};
					byteCommands2 = centerBytes;
				} else if (param.Align.equalsIgnoreCase("right")) {
					// 右对齐
					byte[] rightBytes = {};
					byteCommands2 = rightBytes;
				} else {
					// 左对齐
					byte[] leftBytes = {};
					byteCommands2 = leftBytes;
				}
				output(byteCommands2);

				// 打印文本
				byte[] str = Helper.str2Gbk(param.Text);
				// Text is sent without a trailing EnterCode, unlike the logo, QR and image
				// branches.
				output(str);

				// 是否需要切纸
				if (param.Cut) {
					byte[] byteCutPaper = {};
					output(byteCutPaper);
				}
			}
		}
	}

	public void printAction_TSC(final PrinterParam param) throws Exception {
		if (!param.Printed) {
			TscCommandUtil tscCommandUtil = new TscCommandUtil();
			param.Printed = true;
			// Type is normalized to an empty string so the equals checks below cannot throw; an
			// empty or unknown type is printed as text.
			if (param.Type == null)
				param.Type = "";

			// 初始化
			byte[] byteCommands1 = tscCommandUtil
					.initPrint(param.TscParamInitPrint);
			// Every TSC job starts with the init commands built from TscParamInitPrint, even when
			// no content follows.
			output(byteCommands1);
			if (param.Type.equals(param.Type_Barcode)) {
				byte[] byteCommandsBarcode = tscCommandUtil.bindBarcode(param);
				output(byteCommandsBarcode);
			} else if (param.Type.equals(param.Type_QrCode)) {
				byte[] byteCommandsQr = tscCommandUtil.bindQR(param);
				output(byteCommandsQr);
			} else if (param.Type.equals(param.Type_Box)) {
				byte[] byteCommandsBox = tscCommandUtil.bindBox(param);
				output(byteCommandsBox);
			} else if (param.Type.equals(param.Type_Logo)) {
				// 生成Logo
				if (param.dataLogo == null)// 无数据时从文件读取
					param.dataLogo = Helper.getFile2byte(param.pathLogo);
				// dataLogo is read from pathLogo only when absent; if it is still null after that,
				// only the init commands were sent.
				if (param.dataLogo != null) {
					byte[] byteCommandsLogo = tscCommandUtil.bindLogo(param);
					output(byteCommandsLogo);
				}
			} else if (param.Type.equals(param.Type_Image)) {
				// 生成图片
				if (param.dataImg == null)// 无数据时从文件读取
					param.dataImg = Helper.getFile2byte(param.pathImg);
				// Same fallback as the logo: a missing image file leaves just the init commands.
				if (param.dataImg != null) {
					byte[] byteCommandsImg = tscCommandUtil.bindImg(param);
					output(byteCommandsImg);
				}
			} else {
				byte[] byteCommandsText = tscCommandUtil.bindText(param);
				output(byteCommandsText);
				// 是否需要切纸
				if (param.Cut) {
				}
			}
		}
	}

	/**
	 * Each transport writes to its own stream; the builders above ignore the returned string.
	 */
	protected abstract String output(byte[] byteCommands) throws IOException;

	protected abstract String output(String str) throws IOException;

	protected abstract String output(int i) throws IOException;

	@Override
	public boolean isPrinting() {
		// Reports the flag the transports raise while their printAction runs.
		return printing;
	}

	@Override
	public void setPort(String port) {
		this.port = port;
	}

	@Override
	public void onDestroy() {
		try {
			// Interrupting ends PrintThread's loop, either through the isInterrupted check or
			// through the InterruptedException thrown by sleep.
			if (thread1 != null && thread1.isAlive())
				thread1.interrupt();// 销毁线程
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class PrintThread extends Thread {

		@Override
		public void run() {
			// Collects items found already Printed during a pass, so they can be removed after the
			// copy has been iterated.
			ArrayList<PrinterParam> listDelItems = new ArrayList<PrinterParam>();
			while (!isInterrupted()) {
				try {
					// Skips work while a print is in progress and polls every 500 ms while the
					// queue is empty.
					if (!printing && listPrint.size() > 0) {
						List<PrinterParam> list = new ArrayList<PrinterParam>(listPrint);// 本轮的副本: clear 可在另一线程进行
						for (int i = 0; i < list.size(); i++) {
							PrinterParam item = list.get(i);
							if (item != null) {
								// Items leave one pass after printing: on pass one a new item is
								// printed and marked, leaving listDelItems empty; on pass two it
								// is found Printed and removed.
								if (!item.Printed) {
									try {
										printAction(item);
									} catch (Exception e) {// 单个任务失败, 继续打印后面的任务
										// The toast goes through handler because it cannot be
										// shown from this worker thread.
										toast("" + e.getMessage());
										e.printStackTrace();
									}
								} else
									listDelItems.add(item);
							}
						}
						if (listDelItems.size() > 0 && listPrint.size() > 0)
							listPrint.removeAll(listDelItems);
						else
							sleep(500);// 没有打印完的任务时等待, 不空转
						listDelItems.clear();
					} else {
						try {
							sleep(500);
						} catch (Exception e) {
							interrupt();// onDestroy 的中断不丢失
						}
					}
				} catch (InterruptedException e) {
					// Restoring the interrupt flag lets the while condition end the loop.
					interrupt();
				} catch (Exception e) {
					// Any other error ends the worker for good; later print calls still queue
					// jobs, but nothing drains them.
					toast("" + e.getMessage());
					e.printStackTrace();
					break;
				}
			}
		}
	}

	public void toast(String content) {
		sendHandler(Handler_What_Toast, content);
	}

	public void alert(String msg) {
		sendHandler(Handler_What_alert, msg);
	}

	/**
	 * Handler() binds to the Looper of the constructing thread, so toasts and dialogs run on that
	 * thread. Both need ctx, which only the Context constructor sets.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			log.m("handleMessage", "what=", msg.what);

			switch (msg.what) {
			case Handler_What_Toast:
				// 提醒对话框
				Toast t_1 = Toast.makeText(ctx, msg.obj.toString(),
						Toast.LENGTH_SHORT);
				t_1.setGravity(Gravity.CENTER, 0, 0);
				t_1.show();
				break;
			case Handler_What_alert:
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage(msg.obj.toString());
				builder.setTitle("");
				builder.setPositiveButton("",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.show();
				break;

			default:
				break;
			}
		}

	};

	public void sendHandler(int what) {
		sendHandler(what, null, 0, 0);
	}

	public void sendHandler(int what, Object data) {
		sendHandler(what, data, 0, 0);
	}

	public void sendHandler(int what, Object data, int arg1, int arg2) {
		// handleMessage calls obj.toString() for toasts and alerts, so those two codes need
		// non-null data.
		Message message = new Message();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = data;

		handler.sendMessage(message);
	}

}
