/*
 * Contract the printer transports implement: configure port, baud rate and command type, open,
 * queue jobs through print, then close; its fields are implicitly static constants.
 */
package com.mivonix.android.printer;

import com.mivonix.utils.LogEx;

public interface IPrinter {
	LogEx log = new LogEx();
	String KeyPreferences = "preferences.comradesoftware.pos";
	public static int CommandType_ECP = 1;
	public static int CommandType_TSC = 2;
	void setPort(String port);
	void setBaudrate(int baudrate);
	void setCommandType(int commandType);
	Boolean open();// 打开连接
	Boolean open(String port, int baudrate);// 打开连接
	boolean isPrinting();// 是否正在打印中
	void print(PrinterParam param);// 打印
	void onDestroy();
	void close();// 关闭连接
	void clear();// 清除打印机的打印数据
}
