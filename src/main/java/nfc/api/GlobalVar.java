/*
 * Process-wide static state shared by the NFC, firmware and database code: the current tag and
 * IsoDep connection, identifiers read from the device, the MimeType, status and error strings, and
 * protocol flags. The fields have no locking, and each holds whatever its last writer stored.
 */
package nfc.api;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;

import java.util.ArrayList;

/*
目前使用到的變數是:
nfc.api.GlobalVar.FID_Get_Str:取得完整的FID資料檔
nfc.api.GlobalVar.DID_Get_Str:取得DID的編號
nfc.api.GlobalVar.DID_Get_OTA:要用在OTA上的DID號碼
 */
public class GlobalVar {
	public static  boolean BT_Enable = false;
	/**
	 * The connection used for the write and read exchanges in IPAProcess and for the writes in
	 * DownLoadFile.SendFirmWareCode.
	 */
	public static IsoDep myCard;
	public static Tag tag;
	public static byte[] ClientSN;
	public static String ClientSN_Str;
	public static byte[] FID_Get;
	public static String FID_Get_Str = "";
	public static String FID_Other = "";
	public static String DID_Get_Str;
	public static String DID_Get_OTA;
	public static String DID_Other;
	// 　用在LogData上的Msg code
	public static int[] MsgGetID;
	public static String simNum = "";
	public static byte[] PRC_TID = new byte[] {};
	public static byte[] PreparePRC_TID = new byte[] {};
	public static byte[] GetPRC_Data = new byte[] {};
	public static byte[] HasGetPRC_Data = new byte[] {};
	public static String uuid_str = "";
	/**
	 * Holds codes such as NotInFW, FW_Done, ComError and IPA_Fail; SendFirmWareCode sets ComError
	 * only while this is empty, so callers must reset it between operations.
	 */
	public static String ErrorStatus = "";
	public static String ErrorCode = "";
	public static String UserNM = "";
	public static String OwnNM = "";
	public static String SelectDeviceNM = "";
	// 　使用變數來提供相對路徑,提供描述檔與XML檔讀寫
	public static String imagePhth ="/KeyButler/";
	public static boolean FirstRun = false;
	public static int Device_DB_LogSN = 0;
	public static int Device_Response_LogSN = 0;
	public static int LogSN_Current = -1;
	public static int MK_lowBattery = 0;
	public static int ADC_Value = 0;
	public static boolean ValidateFlag = true;
	public static String ModalID_Str = "";
	public static ArrayList<String> MsgID = new ArrayList<String>();
	public static String OK_icon = "";
	/**
	 * Its length locates reply fields: the status byte is at length + 3, and IPAProcess uses the
	 * standard access data when the length is 19 or less.
	 */
	public static String MimeType = "";
	public static int OffSet = 0;
	public static  boolean UseNDK = true;
	public static String WriteDebug = "true";
	public static  boolean Protocol_07 = false;
	public static  int nowProtocol = 5;
	public static int DeviceProtocol = 0;
	public static byte[] Protocol_Version = new byte[] { (byte) 0x80, (byte) 0x05 };
	/**
	 * UploadFirmWare clears this on every exit.
	 */
	public static boolean BlockSync = false;
	public static boolean first_run = true;
	public static String EnableGate = "F";
	// 　讓鎖鑽到OTA中
	public static boolean OTA_Enable = true;
	public static Handler mHandlerTime_1 = new Handler();
	public static boolean CloseTimer=false;
	public static double x_ratio;
	public static double y_ratio;
	public static void Sound() {
	}

}
