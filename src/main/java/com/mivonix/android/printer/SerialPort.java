/*
 * Opens a device file for writing as soon as it is constructed and hands out that one stream;
 * callers write their bytes through getOutputStream and call close once when done.
 */
package com.mivonix.android.printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A serial port given by its device file (e.g. /dev/ttyS1).
 * Setting the baud rate needs a device driver (native code), which is not here, so baudrate and
 * flags are not applied: the port writes the bytes to the device file as is.
 */
public class SerialPort {
	private FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		// Opening fails with an IOException when the device file is missing or cannot be written,
		// so the constructor throws and no port object is returned.
		this.mFileOutputStream = new FileOutputStream(device);
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFileOutputStream.close();
		} catch (IOException e) {
			// A failed close is logged, not rethrown, so callers need no try block.
			IPrinter.log.e(e);
		}
	}
}
