/*
 * Static helpers for classic Bluetooth that share one cached adapter, the found-device list and a
 * BLE flag. The scanning and lookup methods first run init, which on its first call registers the
 * default receiver and caches the adapter, and fails when Bluetooth is absent or off. scanDevice
 * starts discovery, and the receiver appends each found device to listDevices. getDevicesAndBond
 * shows that list in a dialog and bonds the chosen device through reflection. connectDevice then
 * opens an RFCOMM socket to a bonded device, which the caller releases with closeConnect, and
 * onDestroy stops discovery and unregisters the receiver.
 */
package com.mivonix.android.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.mivonix.utils.Helper;
import com.mivonix.utils.LogEx;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 
 * 蓝牙service实现 蓝牙连接
 */
public class BluetoothUtil {
    private static LogEx log = new LogEx();

    /**
     * Request code for startActivityForResult in init; the answer to the enable prompt returns to
     * the calling Activity's onActivityResult with this code.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Filled only by the receiver and never cleared here, so devices found in earlier scans stay
     * listed; dialog indexes map onto its order.
     */
    private static List<BluetoothDevice> listDevices = new ArrayList<BluetoothDevice>();

    /**
     * Set in init from the package manager feature; when true, the receiver also keeps devices
     * with "ble" in their name.
     */
    private static Boolean supportBLE = false;
    private static BluetoothHeadset mBluetoothHeadset;
    private static final String SerialPortServiceClass_UUID = "00001101-0000-1000-8000-00805F9B34FB"; // 串口服务

    private static void init(Context context) throws Exception {
        // Use this check to determine whether BLE is supported on the device.
        // Then you can
        // selectively disable BLE-related features.
        if (mBluetoothAdapter == null) {
            // Runs only while the cached adapter is null, as on the first call or the first call
            // after onDestroy cleared it.
            registerReceiver(context, mFindBlueToothReceiver);
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                supportBLE = true;

            }
        }// Initializes Bluetooth adapter.

        // Ensures Bluetooth is available on the device and it is enabled. If
        // not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null) {
            throw new Exception("设备不支持蓝牙");
        }
        // A disabled adapter brings up the system enable prompt. That needs the context to be an
        // Activity; a failed cast is only logged.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {

            try {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);

                ((Activity) context).startActivityForResult(enableBtIntent,
                        REQUEST_ENABLE_BT);
            } catch (Exception ex) {
                log.e(ex);
            }
            // The call fails even after the prompt is shown, because enabling finishes later. The
            // callers shown log and give up, and the user retries once Bluetooth is on.
            throw new Exception("阻断");
        }
    }

    /**
     * 已配对设备建立连接
     * 
     * @param dev
     */
    public static BluetoothSocket connectDevice(BluetoothDevice dev)
            throws Exception {
        BluetoothSocket socket = null;
        BluetoothSocket mmSocket = null;
        if (dev == null) {
            throw new Exception("未匹配设备");
        }
        // Only devices that are already bonded are accepted; bonding is done separately through
        // bondDevice.
        if (dev.getBondState() != BluetoothDevice.BOND_BONDED) {
            throw new Exception("未匹配设备");
        }

        try {
            // 获取通道 串口服务
            mmSocket = dev.createRfcommSocketToServiceRecord(UUID
                    .fromString(SerialPortServiceClass_UUID));
        }
        catch (IOException e) {
            log.e(e);
        }

        // A failed socket creation leaves mmSocket null and ends here; a socket that is already
        // connected is also rejected.
        if (mmSocket == null || mmSocket.isConnected()) {
            throw new Exception("蓝牙连接失败");
        }
        // connect blocks until the link is up or throws an IOException, which reaches the caller.
        // The caller owns the returned socket.
        mmSocket.connect();
        socket = mmSocket;
        return socket;
    }

    public static void closeConnect(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
                log.e(e);
            }
        }
    }

    /**
     * 匹配设备
     * 
     * @param context
     */
    public static Boolean bondDevice(Context context, BluetoothDevice device) {
        Boolean rs = false;
        try {
            // Needs init to have set the adapter; if it is still null, the exception is caught and
            // false is returned.
            mBluetoothAdapter.cancelDiscovery();
            // 获取可配对蓝牙设备
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                // 自动配对
                Method creMethod = BluetoothDevice.class
                        .getMethod("createBond");
                log.i("开始配对" + device.getName() + "[" + device.getAddress()
                        + "]");
                // The Boolean from createBond is returned as it is. A device that is already
                // bonded or bonding skips this branch and yields false.
                Boolean returnValue = (Boolean) creMethod.invoke(device);
                rs = returnValue.booleanValue();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            log.i("无法匹配");
            rs = false;
        }

        return rs;
    }

    /**
     * Shows only the devices found so far; with none it just logs, so scanDevice must have run and
     * delivered results first.
     */
    public static void getDevicesAndBond(final Context context) {
        try {
            init(context);
        }
        catch (Exception ex) {
            log.e(ex);
            return;
        }

        if (listDevices.size() > 0) {
            String[] arr = new String[listDevices.size()];
            int i = 0;
            for (BluetoothDevice dev : listDevices) {
                // Each label reads "name : address", and arr[i] matches listDevices.get(i), which
                // is how the clicked index finds its device.
                arr[i] = dev.getName() + " : " + dev.getAddress();

                log.i(arr[i]);

                i++;
            }

            // 列出 用户选择 选择后保存
            Helper.alert(context, arr, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int selectIndex) {
                    try {

                        // The receiver only appends new devices, so the chosen index still points
                        // at the same device even if more were found while the dialog was open.
                        BluetoothDevice device = listDevices.get(selectIndex);
                        log.i(device.getName() + " : " + device.getAddress());

                        bondDevice(context, device);

                        arg0.dismiss();
                    }
                    catch (Exception ex) {
                        log.e(ex);
                    }
                }
            });

        }
        else {
            log.i("no device");
        }
    }

    /**
     * 扫描设备
     */
    public static Boolean scanDevice(Context context) {
        try {
            init(context);
        }
        catch (Exception ex) {
            log.e(ex);
            return false;
        }

        // Starts scanning
        if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
            log.i("startDiscovery");
        }
        return true;
    }

    /**
     * 获取
     * 
     * @param context
     * @param mac
     * @return
     */
    public static BluetoothDevice getDeviceByAddress(Context context,
            String mac) {
        BluetoothDevice rs = null;
        try {
            init(context);
        }
        catch (Exception ex) {
            log.e(ex);
            return rs;
        }

        try {
            // getRemoteDevice throws on a malformed hardware address; the exception is logged and
            // null is returned.
            rs = mBluetoothAdapter.getRemoteDevice(mac);
        }
        catch (Exception ex) {
            log.e(ex);
        }

        return rs;
    }

    /**
     * 停止扫描设备
     */
    public static void stopScanDevice(Context context) {
        // cancelScan
        try {
            init(context);
        }
        catch (Exception ex) {
            log.e(ex);
            return;
        }

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
            log.i("cancelDiscovery");
        }
    }

    public static Boolean isScaning(Context context) {
        try {
            init(context);
        }
        catch (Exception ex) {
            log.e(ex);
            return false;
        }

        return mBluetoothAdapter.isDiscovering();
    }

    /**
     * mBluetoothAdapter is cleared, so a later init registers the receiver again.
     */
    public static void onDestroy(Context context) {
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // Unregistering a receiver that is not registered on this context throws; such errors are
        // ignored, as are those from closing the headset proxy.
        try {
            if (mFindBlueToothReceiver != null && context != null) {
                context.unregisterReceiver(mFindBlueToothReceiver);
            }
        }
        catch (Exception ex) {

        }

        try {
            if (mBluetoothAdapter != null)
                mBluetoothAdapter.closeProfileProxy(
                        BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
        catch (Exception ex) {

        }
        mBluetoothAdapter = null;

    }

    /**
     * 注册 接收信息 配对 停止配对
     * 
     * @param context
     * @param receiver
     */
    public static void registerReceiver(Context context,
            BroadcastReceiver receiver) {
        // Public so other receivers can subscribe to the same four actions; a null receiver is
        // ignored.
        if (receiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 默认监听
     */
    private static final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
                Intent intent) {
            String action = intent.getAction();
            log.i("默认监听 action=" + action);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // 找到 设备 然后匹配
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null) {
                    log.i(device.getName() + " = " + device.getAddress()
                            + " BondState=" + device.getBondState());

                    // Without BLE support, devices whose name contains "ble" in any case are
                    // dropped: "MyBLE1" is skipped, while "Printer1" or a device with no name is
                    // kept. With BLE support, every device is kept.
                    if (supportBLE
                            || device.getName() == null
                            || device.getName().toLowerCase()
                                    .indexOf("ble") < 0) {
                        // BluetoothDevice equality compares addresses, so repeated ACTION_FOUND
                        // broadcasts for one device add it only once.
                        if (!BluetoothUtil.listDevices.contains(device))
                            BluetoothUtil.listDevices.add(device);
                    }
                }

            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) { // 搜索结束

            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                log.i("BluetoothAdapter.ACTION_STATE_CHANGED......");
            }
        }
    };

    public static BluetoothDevice getBondedDevice(Context context) {
        BluetoothDevice device = null;
        try {
            init(context);
        }
        catch (Exception ex) {
            log.e(ex);
            return device;
        }
        try {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
                    .getBondedDevices();
            // With several bonded devices, the one returned depends on the set's iteration order;
            // an empty set gives null.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice dev : pairedDevices) {
                    device = dev;
                    break;
                }

            }
        }
        catch (Exception ex) {
            log.e(ex);
        }
        return device;
    }

    /**
     * 耳机配置代理监听
     */
    private static final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The proxy is kept while connected and cleared on disconnect, so onDestroy hands back
            // whichever proxy is current.
            if (profile == BluetoothHeadset.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothHeadset.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    };

    /**
     * 是否有设备绑定
     * 
     * @param context
     * @return
     */
    public static Boolean isBonded(Context context) {
        // True when any device at all is bonded, not one device in particular.
        BluetoothDevice device = getBondedDevice(context);
        return device != null;
    }

    public static boolean setPin(BluetoothDevice device, String str) {
        try {
            // getDeclaredMethod on the runtime class finds setPin only if that exact class
            // declares it.
            Class<? extends BluetoothDevice> deviceClass = device.getClass();
            Class<?>[] paramTypes = new Class[1];
            paramTypes[0] = byte[].class;
            Method setPinMethod = deviceClass.getDeclaredMethod("setPin",
                    paramTypes);

            Object[] args = new Object[1];
            args[0] = str.getBytes();
            Boolean result = (Boolean) setPinMethod.invoke(device, args);
            log.i("returnValue=" + result);

        }
        catch (Exception ex) {
            log.e(ex);
            return false;
        }

        // True means only that the call did not throw; the Boolean that setPin returned is just
        // logged.
        return true;
    }

}
