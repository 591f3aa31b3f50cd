/*
 * Sends print jobs over a serial device file. open closes any previous port, opens a SerialPort at
 * the configured port and baud rate, and keeps its output stream. printAction writes through
 * printAction2 only while that stream exists, and it logs failures rather than rethrowing them.
 */
package com.mivonix.android.printer;

import android.content.Context;

import com.mivonix.android.utils.SharedPreferencesUtil;
import com.mivonix.utils.Helper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class PrinterCOM1 extends PrinterBase implements IPrinter {
	protected SerialPort mSerialPort = null;
	protected OutputStream mOutputStream = null;

	public PrinterCOM1(Context ctx) {
		super(ctx);
	}

	@Override
	public Boolean open() {
		Boolean result = true;
		try {
			// close also clears the job queue when a port was open, so reopening discards pending
			// jobs; it nulls mSerialPort so that getSerialPort builds a new one.
			this.close();
			this.mSerialPort = this.getSerialPort(port, baudrate);// 打开串口
			this.mOutputStream = this.mSerialPort.getOutputStream();// 获取打开的流
			result = (this.mOutputStream != null);
		} catch (Exception ex) {
			result = false;
			log.e(ex.getMessage(), ex);
		}
		return result;
	}

	@Override
	public void close() {
		if (this.mSerialPort != null) {
			this.clear();
			this.mSerialPort.close();
			this.mSerialPort = null;
			this.mOutputStream = null;
		}
	}

	@Override
	protected void printAction(final PrinterParam param) {
		this.printing = true;
		try {
			// With no open stream the item is neither printed nor marked, so PrintThread retries
			// it on later passes.
			if (this.mOutputStream != null)
				this.printAction2(param);
		} catch (Exception ex) {
			log.e(ex.getMessage(), ex);
		} finally {
			this.printing = false;
		}
	}

	@Override
	protected String output(byte[] byteCommands) throws IOException {
		String str = null;
		if (this.mOutputStream != null) {
			this.mOutputStream.write(byteCommands);
			str = Boolean.toString(true);
		} else
			str = Boolean.toString(false);
		return str;
	}

	@Override
	protected String output(String str) throws IOException {
		if (this.mOutputStream != null) {
			this.mOutputStream.write(Helper.str2Gbk(str));
			str = Boolean.toString(true);
		} else
			str = Boolean.toString(false);
		return str;
	}

	@Override
	protected String output(int i) throws IOException {
		String str = null;
		if (this.mOutputStream != null) {
			this.mOutputStream.write(i);
			str = Boolean.toString(true);
		} else
			str = Boolean.toString(false);
		return str;
	}

	/**
	 * The stored preferences are read only when no port is open. Integer.decode accepts decimal or
	 * 0x-prefixed text, so "9600" gives 9600. A missing baud rate defaults to "-1", and that or an
	 * empty path raises InvalidParameterException.
	 */
	public SerialPort getSerialPort() throws SecurityException, IOException,
			InvalidParameterException {
		String path = "";
		int baudrate = -1;
		if (mSerialPort == null) {
			/* Read serial port parameters */
			path = SharedPreferencesUtil.getString(ctx,
					"PrinterCOM1_DEVICE");
			baudrate = Integer.decode(SharedPreferencesUtil.getString(ctx,
					"PrinterCOM1_BAUDRATE", "-1"));

			/* Check parameters */
			if ((path.length() == 0) || (baudrate == -1)) {
				throw new InvalidParameterException();
			}

			/* Open the serial port */
			mSerialPort = new SerialPort(new File(path), baudrate, 0);

		}
		return mSerialPort;
	}

	public SerialPort getSerialPort(String device, int baudrate)
			throws SecurityException, IOException, InvalidParameterException {
		// An already open port is returned as is, and the device and baudrate passed in are
		// ignored.
		if (mSerialPort == null) {
			mSerialPort = new SerialPort(new File(device), baudrate, 0);
		}
		return mSerialPort;
	}
}
