/*
 * Process-wide store for OTA app state. Backend choice, account email, encrypted token,
 * registration flag and push id live in shared preferences under PrefKeys. Lock, key and counter
 * data are read and written through a new DB_Operation on each call. One Infos instance is created
 * lazily and every public instance method is synchronized on it, so calls from different threads
 * run one at a time. The backend flag drives both the domain and the time zone, and
 * notifyBackendChanged copies it into Base.isProduction so API code follows a switch.
 */
package com.melrato.keybutler.ota.storage;

import android.content.Context;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Firmware;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.request.Request_ClaimLock;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Cryptor;
import com.melrato.keybutler.util.io.SharedPref;

import java.io.IOException;
import java.util.TimeZone;

import nfc.api.DB_Operation;
import nfc.ota.OTA_Data_Process;

public class Infos {

	/**
	 * Created on the first singleton call; the Context passed then is kept, and contexts passed on
	 * later calls are ignored.
	 */
	private static Infos mInstance = null;
	private Context mContext;

	/**
	 * Static synchronized, so two threads racing on the first call still build only one instance.
	 */
	public static synchronized Infos singleton(Context context) {
		if (mInstance == null) {
			mInstance = new Infos(context);
		}
		return mInstance;
	}

	private Infos(Context context) {
		mContext = context;
	}

	/**
	 * Branches on the same flag as getBackendTimeZone, so domain and time zone always agree on
	 * production versus testbed.
	 */
	public synchronized String getBackendDomain() {
		return isBackendProduction()
				? "https://api.backend.example"
				: "http://203.0.113.10";
	}

	public synchronized TimeZone getBackendTimeZone() {
		return isBackendProduction()
				? Config.BACKEND_TIMEZONE_PRODUCTION
				: Config.BACKEND_TIMEZONE_TESTBED;
	}

	/**
	 * An absent key counts as production. In this class only setBackendToTestbed writes the flag,
	 * and it only ever writes false.
	 */
	public synchronized boolean isBackendProduction() {
		boolean exists = SharedPref.exists(mContext, PrefKeys.IS_BACKEND_PRODUCTION);
		if (exists) {
			return SharedPref.readBoolean(mContext, PrefKeys.IS_BACKEND_PRODUCTION);
		}
		else {
			return true; // default to true (production)
		}
	}

	public synchronized boolean setBackendToTestbed(String domain) {
		boolean matched = false;
		String testbed = "http://203.0.113.10".replace("http://", "");
		if (domain != null && domain.equals(testbed)) {
			SharedPref.write(mContext, PrefKeys.IS_BACKEND_PRODUCTION, false);
			// Called right after the write so Base.isProduction matches the stored flag at once.
			notifyBackendChanged();
			matched = true;
		}
		return matched;
	}

	/**
	 * Base.isProduction is a copy, not a live view, so it only follows the stored flag when this
	 * is called after a change.
	 */
	public synchronized void notifyBackendChanged() {
		Base.isProduction = isBackendProduction();
	}

	public synchronized void clear() {
		SharedPref.remove(mContext);
	}

	/**
	 * Nothing is stored here: the password is derived on each call as the SHA-256 of Cryptor's
	 * secret key, hex-encoded. It therefore stays the same for as long as that key does.
	 */
	public synchronized String getPassword() {
		byte[] secret = Cryptor.getSecretKey(mContext);
		byte[] hash = Cryptor.hashBySHA256(secret);
		return Bytes.toHexString(hash);
	}

	public synchronized String getEmail() {
		return SharedPref.readString(mContext, PrefKeys.EMAIL);
	}

	public synchronized boolean setEmail(String email) {
		return SharedPref.write(mContext, PrefKeys.EMAIL, email);
	}

	public synchronized boolean hasEmail() {
		return SharedPref.exists(mContext, PrefKeys.EMAIL);
	}

	/**
	 * The token is stored AES-encrypted. setToken encrypts with the same context-based Cryptor
	 * calls, so a value written there comes back here decrypted.
	 */
	public synchronized String getToken() {
		String enc = SharedPref.readString(mContext, PrefKeys.TOKEN);
		String dec = Cryptor.decryptByAES(mContext, enc);
		return dec;
	}

	public synchronized boolean setToken(String token) {
		String enc = Cryptor.encryptByAES(mContext, token);
		boolean result =  SharedPref.write(mContext, PrefKeys.TOKEN, enc);
		return result;
	}

	public synchronized String getOTAUserName() {
		return SharedPref.readString(mContext, PrefKeys.OTA_USERNAME);
	}

	public synchronized boolean setOTAUserName(String name) {
		return SharedPref.write(mContext, PrefKeys.OTA_USERNAME, name);
	}

	/**
	 * The user name lives in the DB, while the OTA user name lives in preferences.
	 */
	public synchronized String getUserName() {
		DB_Operation db = new DB_Operation(mContext);
		String name = db.GetUserNM();
		return name;
	}

	public synchronized boolean setUserName(String name) {
		DB_Operation db = new DB_Operation(mContext);
		return db.SetUserNM(name);
	}

	/**
	 * Null and empty are treated alike, so an empty name written by setUserName counts as absent.
	 */
	public synchronized boolean hasUserName() {
		DB_Operation db = new DB_Operation(mContext);
		String name = db.GetUserNM();
		return name != null && name.length() != 0;
	}

	public synchronized boolean isRegistered() {
		return SharedPref.readBoolean(mContext, PrefKeys.IS_REGISTERED);
	}

	public synchronized boolean setRegistered() {
		return SharedPref.write(mContext, PrefKeys.IS_REGISTERED, true);
	}

	public synchronized String getGcmRegistrationId() {
		return SharedPref.readString(mContext, PrefKeys.GCM_REGISTRATION_ID);
	}

	public synchronized boolean setGcmRegistrationId(String id) {
		return SharedPref.write(mContext, PrefKeys.GCM_REGISTRATION_ID, id);
	}

	public synchronized int getAppVersionWhileGcmRegistered() {
		return SharedPref.readInt(mContext, PrefKeys.APP_VERSION_WHILE_GCM_REGISTERED);
	}

	public synchronized boolean setAppVersionWhileGcmRegistered(int version) {
		return SharedPref.write(mContext, PrefKeys.APP_VERSION_WHILE_GCM_REGISTERED, version);
	}

	/**
	 * The DB holds the FID as raw bytes; callers get it hex-encoded.
	 */
	public synchronized String getFid() {
		DB_Operation db = new DB_Operation(mContext);
		byte[] fid = db.GetFID();
		return Bytes.toHexString(fid);
	}

	public synchronized byte[] getPublicKey() {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetPublicKey();
	}

	public synchronized byte[] getSesseionKey() {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetEnSessionKey();
	}

	public synchronized int getCommSN(String DID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetCommSN(DID_Str);
	}

	/**
	 * The increment is passed to AddCommSN, and whatever count that returns is handed back.
	 */
	public synchronized int getAddCommSN(String DID_Str, int increaseNO) {
		DB_Operation db = new DB_Operation(mContext);
		return db.AddCommSN(DID_Str, increaseNO);
	}

	public synchronized int getDeleteSN(String DID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetDeleteSN(DID_Str);
	}

	public synchronized int getClientSeqNObyFID(String DID_Str, String FID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.getClientSeqNObyFID(DID_Str, FID_Str);
	}

	public synchronized int getDeleteRollingNO(String DID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetDeleteRollingNO(DID_Str);
	}

	public synchronized int getAdminRollingNO(String DID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetAdminRollingNO(DID_Str);
	}

	public synchronized int getCommSNbyMail(String Email) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetCommSNbyMail(Email);
	}

	public synchronized String getLockNameByDID(String DID) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetLockNM(DID);
	}

	public synchronized String[] getLockNamesByModelName(String modelName) {
		DB_Operation db = new DB_Operation(mContext);
		String[] names = db.GetLockNMbyModel(modelName);
		return names;
	}

	public synchronized String getUserNameByFID(String FID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		String UserName = db.getUserNameByFID(FID_Str);
		// An empty name from the DB becomes null, so callers only need a null check.
		if (UserName.equals(""))
			UserName = null;
		return UserName;
	}

	public synchronized TriBoolean showNotification(String DID, String FID) {
		DB_Operation db = new DB_Operation(mContext);
		boolean IsShow = db.showNotification(DID, FID);
		return  IsShow ? TriBoolean.TRUE :
				!IsShow ? TriBoolean.FALSE :
						TriBoolean.OTHER;
	}

	public synchronized String[] getFIDsByDID(String DID) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetFIDbyDID(DID);
	}

	public synchronized String[] getNone_EmailFID() {
		DB_Operation db = new DB_Operation(mContext);
		return db.getNone_EmailFID();
	}

	public synchronized String[] getAll_OTA_Lock() {
		DB_Operation db = new DB_Operation(mContext);
		return db.getAll_OTA_Lock();
	}

	public synchronized String[] getCheck_Inherit(String DID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.getCheck_Inherit(DID_Str);
	}

	public synchronized byte[] getPairTime_DID(String DID) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetPariTime_DID(DID);
	}

	public synchronized byte[] getSeqHashKey_DID(String DID) {
		DB_Operation db = new DB_Operation(mContext);
		return db.SeqHashKey_DID(DID);
	}

	public synchronized byte[] getDID_FID_Key(String DID) throws Exception {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetDID_FID_Key(DID);
	}

	public synchronized String getMimeType(String DID) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetMimeType(DID);
	}

	public synchronized String getClientSN(String DID_Str, String FID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.GetClientSN(DID_Str, FID_Str);
	}

	public synchronized void Append_Update_FW_Event(Firmware f) {
		DB_Operation db = new DB_Operation(mContext);
		db.Append_Update_FW_Event(f);
	}

	public synchronized String get_FW_Event(String ModelID, String FW_Version) {
		DB_Operation db = new DB_Operation(mContext);
		return db.get_FW_Event(ModelID, FW_Version);
	}

	public synchronized String get_OneFW_Lock(String ModelID) {
		DB_Operation db = new DB_Operation(mContext);
		return db.get_OneFW_Lock(ModelID);
	}

	/**
	 * Gathers everything a lock claim needs for one DID. The admin rolling number is encrypted
	 * with the given public key through OTA_Data_Process. It is then bundled with the sequence
	 * hash key, the lock name and the pairing time, all looked up by the same DID.
	 */
	public synchronized Request_ClaimLock.LockClaimingData getLockClaimingData(
			String DID, byte[] publicKey) {

		Infos mInfos = Infos.singleton(mContext);
		int AdminRolling = mInfos.getAdminRollingNO(DID);
		byte[] pair_time = mInfos.getPairTime_DID(DID);
		byte[] DID_FID_SEQ_KEY = mInfos.getSeqHashKey_DID(DID);
		byte[] en_Rolling = OTA_Data_Process.GetEn_RollingNO(AdminRolling, publicKey);

		Request_ClaimLock.LockClaimingData data = new Request_ClaimLock.LockClaimingData(
				en_Rolling,
				DID_FID_SEQ_KEY,
				getLockNameByDID(DID),
				pair_time
		);
		return data;
	}

	public synchronized AccessData getAccess(String DID_Str, String FID_Str) {
		DB_Operation db = new DB_Operation(mContext);
		return db.getAccedssRight(DID_Str, FID_Str);
	}

	/**
	 * ENC_DATA is converted to bytes and decoded by OTA_Data_Process. An IOException is printed
	 * and null is returned, so callers must handle null.
	 */
	public synchronized AccessData parseAccess(Credential credential) {
		AccessData data = null;
		try {
			data = OTA_Data_Process.OTA_GetAccessData(
					Bytes.toByteArray(credential.ENC_DATA), mContext);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * The DB's inherit response for roll_number_v2 decides the result: exactly "true" or "false"
	 * map to TRUE or FALSE, and any other string gives OTHER.
	 */
	public synchronized TriBoolean isClient(String DID, int seqNumber, int roll_number_v2) {
		DB_Operation db = new DB_Operation(mContext);
		String result = db.getInheritResponse(DID, roll_number_v2);
		return  result.equals("true") ? TriBoolean.TRUE :
				result.equals("false") ? TriBoolean.FALSE :
						TriBoolean.OTHER;
	}

	/**
	 * Both counts come from VisibleEventKeeper's own singleton; Infos only forwards them.
	 */
	public synchronized int getVisibleEventCountForAll() {
		return VisibleEventKeeper.singleton(mContext).getCountForAll();
	}

	public synchronized int getVisibleEventCountForUnread() {
		return VisibleEventKeeper.singleton(mContext).getCountForUnread();
	}

}
