/*
 * Drives a USB printer through Android's USB host API. The constructor registers mUsbReceiver for
 * attach, detach and permission broadcasts. getPrinter scans the device list for the first
 * permitted device that has a matching interface and a bulk OUT endpoint, and stores all three in
 * fields. printAction opens a connection on first use, claims the interface and hands off to
 * printAction2, while the output overloads push bytes through bulkTransfer on the stored endpoint.
 * close or a detach drops the device and connection, so the next print looks the printer up again;
 * onDestroy unregisters the receiver.
 */
package com.mivonix.android.printer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.mivonix.utils.Helper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 打印机实现1
 * 
 */
public class PrinterUSB1 extends PrinterBase implements IPrinter {
    /**
     * The same action string builds the permission PendingIntent and the receiver filter, so a
     * permission reply is delivered back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private UsbManager usbManager;
    private HashMap<String, UsbDevice> usbDevices;
    private PendingIntent mPermissionIntent;

    /** 当前打印机 */
    private UsbDevice currentPrinter;
    private UsbInterface currentIntf;
    private UsbEndpoint currentEndpoint;
    private UsbDeviceConnection connection;

    public PrinterUSB1(Context ctx) {
        super(ctx);

        usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

        usbDevices = new HashMap<String, UsbDevice>();
        mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(
                ACTION_USB_PERMISSION), 0);

        // 注册广播实现用户授权
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver stays bound to the given context until onDestroy unregisters it.
        ctx.registerReceiver(mUsbReceiver, filter);

    }

    /**
     * 获取设备
     */
    public Boolean open() {
        // Only an exception from getPrinter yields false. When no device qualifies, getPrinter
        // returns null without throwing, so the result is still true.
        Boolean b = true;
        try {
            getPrinter();
        } catch (Exception ex) {
            b = false;
            log.e(ex.getMessage(), ex);
        }
        return b;
    }

    public void close() {
        System.out.println("回收");
        try {
            // The printer is dropped and its connection closed, which also releases the claimed
            // interface, so the next printAction runs getPrinter again and opens a new connection.
            currentPrinter = null;
            if (connection != null)
                connection.close();
            connection = null;
        } catch (Exception ex) {
            log.e("", ex);
        }
    }

    // 打印
    public void printAction(PrinterParam param) throws Exception {
        // The printing flag stays true while a job runs. The finally block clears it and marks the
        // param printed whether the job succeeded or threw.
        printing = true;

        try {

            if (currentPrinter == null) {
                getPrinter();
            }
            if (currentPrinter == null) {
                Helper.throwEx("没有可用打印机");
            }

            // Opened once and then reused by every later print until close.
            if (connection == null) {
                connection = usbManager.openDevice(currentPrinter);
            }
            // Passing true forces the kernel driver off the interface so this app can write to it.
            connection.claimInterface(currentIntf, true);

            if (connection != null) {
                printAction2(param);
            }
        } finally {
            printing = false;
            param.Printed = true;
        }
    }

    // 写入数据
    protected String output(byte[] data) throws IOException {
        // bulkTransfer blocks for up to 10000 ms and returns the number of bytes sent, or a
        // negative number on failure. So a 5-byte array normally yields "5" and a failed write
        // yields something like "-1".
        return Integer.toString(connection.bulkTransfer(currentEndpoint, data,
                data.length, 10000));
    }

    protected String output(String data) throws IOException {
        // 数据 转二进制文件流

        byte[] data2 = Helper.str2Gbk(data);
        // The text is encoded by Helper.str2Gbk first, so the returned count is of encoded bytes,
        // not characters.
        return Integer.toString(connection.bulkTransfer(currentEndpoint, data2,
                data2.length, 10000));
    }

    // 写入数据
    protected String output(int data) throws IOException {
        // 数据 转二进制文件流

        byte[] data2 = Helper.str2Gbk(Helper.obj2Str(data));
        // Whatever string Helper.obj2Str yields for the int is encoded and written; a single raw
        // byte holding the value is not sent.
        return Integer.toString(connection.bulkTransfer(currentEndpoint, data2,
                data2.length, 10000));
    }

    // 外部触发销毁
    public void onDestroy() {
        super.onDestroy();
        close();
        // Unregistering throws if the receiver is no longer registered, for example when onDestroy
        // runs twice; that error is ignored.
        try {
            ctx.unregisterReceiver(mUsbReceiver);
        } catch (Exception ex) {

        }
    }

    /**
     * 获取USB打印机 查找打印接口和输出端点
     */
    private UsbDevice getPrinter() {
        UsbDevice printer = null;

        Collection<UsbDevice> usbDevices = getUsbDevices().values();
        Iterator<UsbDevice> deviceIterator = usbDevices.iterator();
        // With no devices at all the method returns before currentPrinter is reset, so a printer
        // found earlier is kept.
        if (usbDevices.size() == 0) {
            return printer;
        }
        currentPrinter = null;
        UsbDevice device;
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();

            currentIntf = null;
            currentEndpoint = null;

            log.i("USB设备：设备名:" + device.getDeviceName() + ";身份证:"
                    + device.getVendorId() + ";产品编号:" + device.getProductId());

            // Devices without granted permission are skipped entirely; this method requests no
            // permission itself.
            if (usbManager.hasPermission(device)) {
                // 获取接口信息
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    log.i("\n=======getInterfaceClass==="
                            + intf.getInterfaceClass());
                    log.i("\n=======getInterfaceSubclass==="
                            + intf.getInterfaceSubclass());
                    log.i("\n=======getInterfaceProtocol==="
                            + intf.getInterfaceProtocol());
                    // Only the first interface whose class, subclass and protocol are exactly 7, 1
                    // and 2 is taken; a device without one is passed over.
                    if (intf.getInterfaceClass() == 7
                            && intf.getInterfaceSubclass() == 1
                            && intf.getInterfaceProtocol() == 2) {
                        log.i("找到设备接口");
                        currentIntf = intf;
                        break;
                    }
                }

                if (currentIntf != null) {
                    // 获取endPoint信息
                    for (int i = 0; i < currentIntf.getEndpointCount(); i++) {
                        UsbEndpoint ep = currentIntf.getEndpoint(i);

                        log.i("=getType===" + ep.getType());
                        // Interrupt, control and IN endpoints are ignored, so a matching interface
                        // with no bulk OUT endpoint leaves currentEndpoint null.
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {// 取出第一个用于写的块
                                currentEndpoint = ep;
                                break;
                            }
                        }
                    }
                }
                // A device counts only when both interface and endpoint were found, and the first
                // such device in map iteration order wins.
                if (currentEndpoint != null) {
                    currentPrinter = device;
                    printer = currentPrinter;
                    break;
                }

            }

        }

        return printer;
    }

    /**
     * 获取USB设备列表
     * 
     * @return
     */
    private HashMap<String, UsbDevice> getUsbDevices() {
        log.i("getUsbDevices!\n");

        usbDevices.clear();
        usbDevices.putAll(usbManager.getDeviceList());

        log.i("usbDevices.size()=" + usbDevices.size());

        if (usbDevices == null) {
            usbDevices = new HashMap<String, UsbDevice>();

        }

        return usbDevices;
    }

    /**
     * 广播过滤USB相关事件
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An attach triggers a fresh scan, so a newly plugged printer that already has
            // permission becomes current without waiting for printAction.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                getPrinter();

            }
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                            false)) {

                        UsbDevice device = intent
                                .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null) {

                        }
                    }

                }

            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Detaching forgets the printer and closes its connection; see close.
                close();
            }
        }
    };

}
