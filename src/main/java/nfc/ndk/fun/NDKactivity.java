/*
 * Declares static native entry points backed by a shared library that the static block loads when
 * the class is initialised, so the first call to any of them triggers that load. The activity only
 * calls the superclass in onCreate and sets no layout. Most methods take and return raw byte
 * arrays, and the Java side checks no lengths or nulls before passing them to native code.
 */
package nfc.ndk.fun;

import android.app.Activity;
import android.os.Bundle;

public class NDKactivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// Loads the native library that implements the methods below
	static {
		// If the library cannot be found, loadLibrary throws UnsatisfiedLinkError during class
		// initialisation, and every later use of the class then fails.
		System.loadLibrary("KeyButler_1");
	}

	public static native void executeMethod();
	
	public static native byte[] NDKPairingStart(byte[] Admin_key, byte[] DID, byte[] Rolling, byte[] FID, byte[] simNum, byte[] MAC, byte[] AuthErrorCount, byte[] NDKactivity);
	public static native byte[] CombineCode(byte[] Code, byte[] Code2);
	public static native byte[] NoDataCombine(byte[] CMD, byte[] ApduCode);
	public static native String WrapNDEF();
	public static native byte[] byteWrapNDEF(byte[] WrapNdefToOtaBuff);
	public static native byte[] byteWrapNDEF2nd(byte[] WrapNdefToOtaBuff);
	public static native byte[] byteStartEnd(byte[] WrapNdefToOtaBuff, int Start, int buffNewLenth);
	
	
	public static native String SendString(String Data);
	
	public static native int SendInt(int Start, int End);
	// SQL
	public static native String CallSQL();
	
	public static native byte[] CallSendAuthRequest();
	
	public static native byte[] CallAuthResponse(byte[] AuthKey, byte[] RandRM, byte[] AuthRandRef, byte[] AuthIdcl_Ndef);
	public static native byte[] CallCRC(byte[] SN);
	
	public static native byte[] CallAesEncrypt(byte[] CardkeyData2, byte[] KeyData);
	
	public static native byte[] CallAesDecrypt(byte[] AdminKey, byte[] TID_Key);
		
	public static native byte[] CallHashHMacFix(byte[] CMD, byte[] CMP);
	public static native byte[] CallEncryptHMAC(byte[] CardkeyData2, byte[] KeyData);
	public static native byte[] CallIPAResponse(byte[] dCreden, byte[] dAuthRand, byte[] dAuthKey, byte[] dAuthIPASidr, byte[] dAuthSidrRM, byte[] dIPAS_ONN);
	public static native byte[] CallPairingIn(byte[] dIPA, byte[] dIPAKey, byte[] dPairingRand);
	
	public static native byte[] CallPairingResponse(byte[] SimNM, byte[] Length, byte[] Generation, byte[] SeNM, byte[] MAC, byte[] DeviceIPA, byte[] ipasid);
	
	//Card
	public static native void CallCardConnect();
	public static native void CallCardTransceive(byte[] DataBuff);
}
