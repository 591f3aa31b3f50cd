/*
 * Sends print jobs to a bonded Bluetooth printer. A broadcast receiver registered at construction
 * follows discovery and bonding and saves the address of a newly bonded device. open only checks
 * for a bonded device and offers a scan. printAction looks the printer up, connects the socket
 * lazily and reuses it until it drops. onDestroy stops the worker, closes the socket and
 * unregisters the receiver.
 */
package com.mivonix.android.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.mivonix.android.utils.BluetoothUtil;
import com.mivonix.android.utils.SharedPreferencesUtil;
import com.mivonix.utils.GlobalHandler;
import com.mivonix.utils.Helper;

import java.io.IOException;
import java.io.OutputStream;

public class PrinterBluetooth extends PrinterBase implements IPrinter {
	protected OutputStream mOutputStream = null;
	private BluetoothDevice currentPrinter;
	private BluetoothSocket socket;
	/**
	 * Static, so each new instance replaces the handler that every instance's receiver uses.
	 */
	private static GlobalHandler globalHandler;
	private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			log.i("action=" + action);

			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// 扫描结束
				Helper.sendHandler(globalHandler, 20011, "");
				BluetoothUtil.getDevicesAndBond(ctx);
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// 状态改变的广播

				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int bondState = device.getBondState();
				switch (bondState) {
				case BluetoothDevice.BOND_NONE:
					Helper.alert(ctx, "");
					break;
				case BluetoothDevice.BOND_BONDING:
					log.i("");
					break;
				case BluetoothDevice.BOND_BONDED:
					// getPrinter falls back to this saved address when no bonded device is found.
					SharedPreferencesUtil.set(ctx,
							"PrinterBluetooth_Address",
							device.getAddress());
					Helper.alert(ctx, "");
					break;

				default:
					break;
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// 当本地蓝牙设备状态变化时
				log.i("BluetoothAdapter.ACTION_STATE_CHANGED......");
			}
		}

	};

	public PrinterBluetooth(Context ctx) {
		super(ctx);
		globalHandler=new GlobalHandler(ctx);
		BluetoothUtil.registerReceiver(ctx, mFindBlueToothReceiver);
	}

	@Override
	public Boolean open() {
		// Returns false when no bonded device exists or the lookup fails; no socket is opened
		// here, because the connection is made on the first print.
		Boolean result = true;

		try {
			BluetoothDevice device = BluetoothUtil.getBondedDevice(ctx);
			log.i("device");
			if (device == null) {
				log.i("device==null");
				Helper.confirm(ctx, "",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								log.i("");
								// 开始扫描
								Helper.sendHandler(globalHandler, 20010, "");
								BluetoothUtil.scanDevice(ctx);
								// Scanning is stopped after 15000 ms whether or not a device was
								// found.
								Helper.setTimeout(new Runnable() {
									@Override
									public void run() {
										BluetoothUtil.stopScanDevice(ctx);
									}
								}, 15000);
								dialog.dismiss();
							}
						});
				result = false;
			}
		} catch (Exception ex) {
			log.e(ex.getMessage(), ex);
			result = false;
		}
		return result;
	}

	@Override
	public void close() {
		System.out.println("");
		try {
			// Only the socket is closed; socket and mOutputStream keep their references, and
			// printAction reconnects when isConnected() reports false.
			currentPrinter = null;
			BluetoothUtil.closeConnect(socket);
		} catch (Exception ex) {
			log.e("", ex);
		}
	}

	@Override
	public void printAction(final PrinterParam param) throws Exception {
		this.printing = true;
		try {
			this.getPrinter();
			if (currentPrinter == null){
				Helper.throwEx("没有可用打印机");
			}
			// A connection is made only when there is no socket or it has dropped, and
			// mOutputStream is replaced along with it.
			if (socket == null || !socket.isConnected()) {
				socket = BluetoothUtil.connectDevice(currentPrinter);
				mOutputStream = socket.getOutputStream();
			}
			this.printAction2(param);
		} finally {
			this.printing = false;
			// Printed is forced true even when printing failed, so a failed job is removed on the
			// next pass rather than retried.
			param.Printed = true;
		}
	}

	@Override
	protected String output(byte[] byteCommands) throws IOException {
		String str = null;
		// Without a stream nothing is written and "false" is returned; the string and int
		// overloads follow the same rule.
		if (mOutputStream != null) {
			mOutputStream.write(byteCommands);
			str = Boolean.toString(true);
		} else
			str = Boolean.toString(false);
		return str;
	}

	@Override
	protected String output(String str) throws IOException {
		if (mOutputStream != null) {
			mOutputStream.write(Helper.str2Gbk(str));
			str = Boolean.toString(true);
		} else
			str = Boolean.toString(false);
		return str;
	}

	@Override
	protected String output(int i) throws IOException {
		String str = null;
		if (mOutputStream != null) {
			mOutputStream.write(i);
			str = Boolean.toString(true);
		} else
			str = Boolean.toString(false);
		return str;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		close();
		try {
			ctx.unregisterReceiver(mFindBlueToothReceiver);
		} catch (Exception ex) {
			log.e("", ex);
		}
	}

	private BluetoothDevice getPrinter() {// 获取当前有可用的打印机设备

		// When no bonded device exists, a saved address starts bonding, but currentPrinter stays
		// null for this call, so the current job is reported as having no printer.
		currentPrinter = BluetoothUtil.getBondedDevice(ctx);

		if (currentPrinter == null) {

			// 查当前保存的配对地址

			String address = SharedPreferencesUtil.getString(ctx,
					"PrinterBluetooth_Address");
			log.i("address=" + address);
			if (!Helper.isEmpty(address)) {
				BluetoothDevice device = BluetoothUtil.getDeviceByAddress(ctx,
						address);
				if (device != null) {
					log.i("");
					BluetoothUtil.setPin(device, "000000");
					BluetoothUtil.bondDevice(ctx, device);
				}
			}
		}
		return currentPrinter;
	}

}
