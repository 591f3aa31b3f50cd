package com.mivonix.android.printer;

import com.mivonix.android.utils.TscCommandUtil;

public class PrinterParam {
	public final String Type_Text = "text";
	public final String Type_QrCode = "qrcode";
	public final String Type_Barcode = "barcode";
	public final String Type_Box = "box";
	public final String Type_Ruler = "ruler";
	public final String Type_Logo = "logo";
	public final String Type_Image = "image";

	public final String DataInterface_COM = "";
	public final String DataInterface_USB = "USB";
	public final String DataInterface_Bluetooth = "BLUETOOTH";
	
	public final String PrintCommand_ECP = "";// 爱普生(ESC/P)指令集
	public final String PrintCommand_TSC = "";// TSC指令集
	
	public String dataInterface = "";// 端口方式(如串口、USB等)
	public String printCommand = "";// 打印指令集
	public String Type = "";// 打印类型(如文本、二维码等)
	
	public Boolean Printed = false;
	public String Text = "";// 内容
	public String Url = "";// 网络路径
	public Boolean Cut = false;// 是否切纸
	public int FontSize = 0;// 字体大小
	public String Align = "left";// {left,center,right}
	public int RowSpacing = 0;// 行间距

	// 条形码
	public int BoxWidth = 0;// 位置宽度
	public int BoxHeight = 0;// 位置高度
	public String BarcodeType = "";// 条码类型
	public int BarcodeHeight = 0;// 条码高度

	// 二维码
	public byte[] dataQr = null;// 内容
	public int QrWidth = 0;// 二维码宽度
	public String QrLevel = "";

	// Logo图片
	public byte[] dataLogo = null;// 内容
	public String pathLogo = "";// Logo存储路径
	public int logoWidth = 0;// Logo宽度
	public int logoHeight = 0;// Logo高度

	// 图片
	public byte[] dataImg = null;// 内容
	public String pathImg = "";// 图片存储路径
	public int imgWidth = 0;// 图片宽度
	public int imgHeight = 0;// 图片高度
	public String imgAlign = "left";// left,center,right

	// 位置和页面
	public int X = 0;// X位置
	public int Y = 0;// Y位置
	public int pageWidth = 0;// Page页宽度
	public int pageHeight = 0;// Page页高度
	
	// TSC打印机指令集
	public TscCommandUtil.ParamInitPrint TscParamInitPrint = null; 
}
