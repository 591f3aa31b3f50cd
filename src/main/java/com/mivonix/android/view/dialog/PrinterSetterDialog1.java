/*
 * Lets the user pick one of four printer modes from a single-choice list and keeps its position
 * under the key PrinterSetter_Index in shared preferences. The static Index is shared by every
 * method. A tap updates it at once, only the 确定 button saves it, and the cancel paths reload the
 * saved value. getPort and getCommand read Index without loading it, so they depend on an earlier
 * call to show, getSelected or Inited.
 */
package com.mivonix.android.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mivonix.android.utils.SharedPreferencesUtil;
import com.mivonix.utils.LogEx;

/**
 * 配置打印机
 */
public class PrinterSetterDialog1 {
	/**
	 * Current choice; while the dialog is open it may differ from the saved one.
	 */
	public static int Index;
	static final String[] arr = { "USB-ECP", "USB-TSC", "COM-ECP", "COM-TSC" };

	/**
	 * 配置
	 * 
	 * @param ctx
	 */
	public static void show(final Context ctx) {
		show(ctx, false);
	}

	/**
	 * 配置
	 * 
	 * @param ctx
	 * @param init
	 */
	public static void show(final Context ctx, boolean init) {
		Index = SharedPreferencesUtil.getInt(ctx, "PrinterSetter_Index");
		AlertDialog.Builder alter = new AlertDialog.Builder(ctx).setTitle("打印机设置").setSingleChoiceItems(arr, Index, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int index) {
				new LogEx().d("index=" + index);
				Index = index;

			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new LogEx().d("PrinterSetter.Index=" + Index);
				SharedPreferencesUtil.set(ctx, "PrinterSetter_Index", Index);

				dialog.dismiss();
			}
		});
		// Back key or a touch outside drops the unconfirmed choice, as 取消 does.
		alter.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Index = SharedPreferencesUtil.getInt(ctx, "PrinterSetter_Index");
			}
		});
		// With init set there is no 取消 button, but back or an outside touch still restores the
		// saved value through the cancel listener.
		if (!init) {
			alter.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Index = SharedPreferencesUtil.getInt(ctx, "PrinterSetter_Index");
				}
			});
		}

		alter.show();
	}

	public static String getSelected(Context ctx) {
		Index = SharedPreferencesUtil.getInt(ctx, "PrinterSetter_Index");
		return arr[Index];
	}

	/**
	 * 判断打印机是否配置
	 * 
	 * @param ctx
	 */
	public static boolean Inited(Context ctx) {
		Index = SharedPreferencesUtil.getInt(ctx, "PrinterSetter_Index");
		// The -1 passed here lets a position that was never saved be told apart from a saved 0.
		int i = SharedPreferencesUtil.getInt(ctx, "PrinterSetter_Index", -1);
		return i >= 0;
	}

	public static String getPort() {
		String[] arr1 = arr[Index].split("-");
		// Example: for COM-TSC the split gives port COM and command TSC.
		return arr1 != null && arr1.length > 0 ? arr1[0] : "";
	}

	public static String getCommand() {
		String[] arr1 = arr[Index].split("-");
		return arr1 != null && arr1.length > 1 ? arr1[1] : "";
	}

}
