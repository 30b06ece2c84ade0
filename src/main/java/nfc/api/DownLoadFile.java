/*
 * Downloads text or files over HTTP, and streams a firmware file from external storage to an NFC
 * device over IsoDep in 192-byte packets. UploadFirmWare counts the packets and sends a probe
 * packet with action 0x03. It then loops, each time reading the file slice the device asked for
 * and passing it to SendFirmWareCode. That method wraps the slice as an NDEF record, writes it,
 * and returns the device's reply, whose bytes give the next sequence number. Progress is shared
 * through the static PackageQty and intNextSN and through GlobalVar and MyApp state. Completion is
 * signalled with a Handler message whose what is 1.
 */
package nfc.api;

import android.nfc.tech.IsoDep;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.melrato.keybutler.MyApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import nfc.api.general_fun.LogShow;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

public class DownLoadFile {
	/*
		PackageQty:韌體檔的封包數量
		intNextSN:裝置要求的下一個SN編號
	 */
	public static int PackageQty = 0;
	/**
	 * Overwritten after every packet reply and set to PackageQty when the device reports
	 * completion, so another thread can compare the two for progress.
	 */
	public static int intNextSN = 0;

	/*
		DownloadText(String url):直接下載傳進來的網址，回傳下載的內容
	 */
	public static String DownloadText(String url) {
		URL jsonUrl = null;

		// Lines are joined without separators, and any exception replaces whatever was read with
		// the literal text "TIMEOUT".
		StringBuffer result = new StringBuffer();

		try {
			jsonUrl = new URL(url);
			InputStreamReader isr = new InputStreamReader(jsonUrl.openStream());
			BufferedReader in1 = new BufferedReader(isr);

			String inputLine;
			while ((inputLine = in1.readLine()) != null)
				result.append(inputLine);
			in1.close();
			isr.close();
		} catch (Exception e) {
			result = new StringBuffer("TIMEOUT");
		}
		return (result.toString());
	}

/*
	Download_from_http(String Input_url,String FileNM):直接下載傳進來的網址，然後用FileNM來儲存; true once the whole file is read
 */
	public static boolean Download_from_http(String Input_url, String FileNM) {
		try {
			URL url = new URL(Input_url);

			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			// connect
			urlConnection.connect();

			// set the path where we want to save the file
			File SDCardRoot = Environment.getExternalStorageDirectory();
			// create a new file, to save the downloaded file
			File file = new File(SDCardRoot, FileNM);

			FileOutputStream fileOutput = new FileOutputStream(file);
			// Stream used for reading the data from the internet
			InputStream inputStream = urlConnection.getInputStream();
			// this is the total size of the file which we are downloading
			int totalSize = urlConnection.getContentLength();

			LogShow.Log_Show("Test", "File size: " + totalSize);

			// create a buffer...
			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			// The file is created at the external storage root under FileNM, replacing an existing
			// one; read returns -1 at end of stream, which ends the loop.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}
			// close the output stream when complete //
			fileOutput.close();
			return true;

		} catch (final MalformedURLException e) {
			// Failures are printed and give false; a partly written file can remain.
			e.printStackTrace();

		} catch (final IOException e) {
			e.printStackTrace();

		}
		return false;
	}

	/*
		UploadFirmWare(String FileNM,Handler mMsg)進行韌體的上傳，完成時會送what=1的訊息給mMsg
	 */
	public static String UploadFirmWare(String FileNM,Handler mMsg)
			throws IOException, InterruptedException {
		IsoDep myCard = IsoDep.get(GlobalVar.tag);
		myCard.connect();
		String MimeType = GlobalVar.MimeType;

		byte[] NotInSetup = new byte[] { (byte) 0x06 };
		// Reply fields are located relative to the MimeType length: with a 20-character MimeType,
		// OffSet is 9, so the requested SN bytes sit at 27 and 28 and the status byte at 23.
		int OffSet = GlobalVar.MimeType.length() - 11;

		InputStream in = null;
		int StartSN = 0;
		int now_i = 0;
		int SkipQ = 0;
		int PosQ = 0;
		File SDCardRoot = Environment.getExternalStorageDirectory();
		// 要上傳的韌體檔
		File file = new File(SDCardRoot, FileNM);
		byte[] SN = new byte[2];
		// The probe packet goes out with SN 0x00 0x01.
		SN[1] = 1;

		byte[] Exit = new byte[] { (byte) 0x40 };

		try {
			in = new BufferedInputStream(new FileInputStream(file));
			// Ceiling of length over 192: a 1000-byte file gives 5 full slices plus 40 bytes, so
			// PackageQty is 6.
			PackageQty = (int) (file.length() / 192);

			if ((file.length() % 192) > 0)
				PackageQty += 1;

			byte[] InBuf = new byte[192];
			byte[] PacketResult = null;

			// The probe carries an all-zero slice; the device's reply to it decides whether the
			// upload starts and from which SN.
			PacketResult = SendFirmWareCode(InBuf, new byte[] { (byte) 0x03 },
					SN, MimeType, myCard);

			if (PacketResult[GlobalVar.MimeType.length() + 3] == NotInSetup[0]) {
				GlobalVar.ErrorStatus = "NotInFW";
				return GlobalVar.ErrorStatus;
			}

			file_stream.writeText_continue("Info", "StartFW.txt",
					"In UploadFirmWare\n", true);
			MyApp.NowState = "StartFW";
			// 確定可以送，正式開始
			byte[] ReponseSN = new byte[4];
			// 裝置回傳的起始SN
			ReponseSN[2] = PacketResult[OffSet + 18];
			ReponseSN[3] = PacketResult[OffSet + 19];
			StartSN = (int) String_Byte.BytesToInt(ReponseSN);
			byte[] NextSN = new byte[] { ReponseSN[2], ReponseSN[3] };
			byte[] SN_4byte = new byte[4];
			SN_4byte[2] = SN[0];
			SN_4byte[3] = SN[1];
			int intNowSN = (int) String_Byte.BytesToInt(SN_4byte);
			// If the device asks for SN 2 right after the probe's 1, SkipQ is 0 and the first
			// slice is read; asking for 5 instead sets SkipQ to 5, so 5 × 192 bytes are skipped.
			if ((StartSN - intNowSN) == 1)
				SkipQ = StartSN - intNowSN - 1;
			else
				SkipQ = StartSN;

			// 第一包使用裝置要求的SN
			SN = NextSN;

			now_i = StartSN;

			// A fresh two-byte zero array makes the first loop pass choose action 0x00; after
			// that, ReponseSN has four bytes and never equals it.
			if (StartSN == 0)
				ReponseSN = new byte[2];// 第一次進來設成0
			// **********開始逐包上傳*****************
			for (now_i = StartSN; now_i < (PackageQty + 2); now_i++) {
				// 步驟1-跳到readSN的位置並讀取這一包
				if (SkipQ < 0) {
					// A stream cannot move backwards, so a negative SkipQ reopens the file and
					// turns the relative move into an absolute one: PosQ 4 and SkipQ -2 reopen and
					// skip 2 slices.
					in.close();
					in = new BufferedInputStream(new FileInputStream(file));
					SkipQ += PosQ;
					PosQ = 0;
				}
				in.skip(SkipQ * 192);
				// PosQ counts slices consumed since the stream was opened, one past the slice now
				// being read.
				PosQ += SkipQ + 1;
				in.read(InBuf, 0, 192);

				// 步驟2-檢查這是第幾次上傳，然後設定狀態碼
				byte[] ActionByte;

				if (Arrays.equals(ReponseSN, new byte[] { (byte) 0x00,
						(byte) 0x00 }))
					// 第一包
					ActionByte = new byte[] { (byte) 0x00 };
				else if (now_i > PackageQty) {
					// 最後一包
					ActionByte = new byte[] { (byte) 0x02 };
				} else {
					// 其他情況下就用一般資料傳送
					ActionByte = new byte[] { (byte) 0x01 };
				}

				PacketResult = SendFirmWareCode(InBuf, ActionByte, SN,
						MimeType, myCard);

				// 裝置要求的下一個SN
				ReponseSN = new byte[4];
				ReponseSN[2] = PacketResult[OffSet + 18];
				ReponseSN[3] = PacketResult[OffSet + 19];
				intNextSN = (int) String_Byte.BytesToInt(ReponseSN);
				byte[] NextSN1 = new byte[]{ReponseSN[2], ReponseSN[3]};

				// 步驟3-要修正sn，看看要不要跳過
				byte[] sn_current = new byte[]{SN[0], SN[1]};

				// 更換SN的模式
				SN = NextSN1;

				// SkipQ is the number of slices between the one just sent and the one requested:
				// sent 7 and asked for 8 gives 0, while asked for 7 again gives -1, which triggers
				// the reopen above.
				SN_4byte[2] = sn_current[0];
				SN_4byte[3] = sn_current[1];

				intNowSN = (int) String_Byte.BytesToInt(SN_4byte);

				// 先轉成Int再相減
				if ((intNextSN - intNowSN) == 1)
					SkipQ = intNextSN - intNowSN - 1;
				else
					// 從intNowSN移動到intNextSN
					SkipQ = intNextSN - intNowSN - 1;

				// 裝置回傳0x40表示更新完成
				if ((PacketResult[OffSet + 14] == Exit[0])) {
					// On completion the method returns MyApp.NowState, which is now the empty
					// string; a finished loop without completion and any exception both return
					// null.
					intNextSN = PackageQty;
					GlobalVar.ErrorStatus = "FW_Done";
					MyApp.NowState = "";
					Message m = new Message();
					m.what = 1;
					mMsg.sendMessage(m);
					return MyApp.NowState;
				}
			}
			return null;

		} catch (Exception e) {
			// A null reply from SendFirmWareCode makes the index access throw and lands here;
			// NowState reverts to StartFW unless it is KeepUpdate.
			if (!MyApp.NowState.equals("KeepUpdate"))
				MyApp.NowState = "StartFW";

			e.printStackTrace();
			return null;
		} finally {
			// Runs on every exit, including the early NotInFW return.
			GlobalVar.BlockSync = false;
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/*
		在進行程式碼上傳時，是由此函數來進行資料的傳送與動作的整理
	 */
	private static byte[] SendFirmWareCode(byte[] SliceByte,
			byte[] ActionByte, byte[] SN, String MimeType, IsoDep myCard) {
		try {
			// The payload is a 4-byte header (action, two SN bytes, length low byte) followed by
			// the 192-byte slice, and data_Len is 192 + 7 = 199.
			byte[] dataByte = new byte[196];
			int data_Len = SliceByte.length + 4 + 3;
			byte[] ndefPrecode = MimeTypeWrape.MimeTypePrecode(MimeType,
					data_Len);
			dataByte[0] = ActionByte[0];
			// 接收的部分要送的Sector N0
			dataByte[1] = SN[0];
			dataByte[2] = SN[1];
			// 這一包的資料長度
			dataByte[3] = String_Byte.IntToBytes(SliceByte.length)[3];
			for (int j = 0; j < SliceByte.length; j++)
				dataByte[j + 4] = SliceByte[j];

			// 192 + 4 = 196 has its high bit set, so toByteArray gives two bytes {0x00, 0xC4};
			// index 1 is the length byte.
			byte[] dataLenCode = BigInteger
					.valueOf(SliceByte.length + 1 + 4 - 1).toByteArray();

			byte[] combineCode2 = new byte[] { (byte) 0x05, (byte) 0x06,
					dataLenCode[1] };

			byte[] ndefData = IdoDep_Access.NDEF_data(combineCode2, dataByte);
			byte[] topRecord = IdoDep_Access.NDEF_data(ndefPrecode, ndefData);

			// The connection is reset before the write and again before the read; the writes go
			// through GlobalVar.myCard, while the reads use the myCard parameter.
			myCard.close();
			myCard.connect();
			byte[] combine = IdoDep_Access.Wrap_NDEF(topRecord);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine,
					"FW_Send_Write", "write");
			combine = IdoDep_Access.Wrap_NDEF_2nd(topRecord);
			IdoDep_Access.TransceiveTag(GlobalVar.myCard, combine,
					"FW_Send_Write", "");
			myCard.close();
			myCard.connect();
			// The first read returns the NDEF length, and its second byte sizes the data read.
			byte[] GetLen = myCard.transceive(IdoDep_Access.Read_NDEF_Len());
			byte[] input_Len = new byte[] { GetLen[1] };
			byte[] result = myCard.transceive(IdoDep_Access
					.Read_NDEF_Data(input_Len));
			return result;
		} catch (Exception e) {
			// An earlier error code is kept; the null return surfaces in UploadFirmWare as an
			// exception.
			if (GlobalVar.ErrorStatus.equals(""))
				GlobalVar.ErrorStatus = "ComError";
			return null;
		}
	}

}
