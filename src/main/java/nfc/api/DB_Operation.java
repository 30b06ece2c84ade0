/*
 * Wraps the app's local SQLite database, reached through API_DBHelper, with one method per lookup
 * or update on the parameter, security, device, client, sequence-number, access-right and
 * firmware-event tables. Most methods follow one pattern: get the writable database, run a query
 * with bound arguments, copy the first (sometimes last, or every) matching row into a plain Java
 * value, then close the cursor and database before returning. GetCursor is the exception and
 * leaves its cursor open for the caller. Missing rows usually give an empty string, zero, null or
 * an empty array rather than an exception. A few methods go further: they combine stored blobs
 * with Call_SSL and AESencrypt, or call OTA_RSA_Handle to create a key pair when none is stored.
 */
package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.model.Firmware;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_RSA_Handle;

/**
 * Keeps no database handle between calls; every method asks the helper for the writable database
 * again. AddCommSN builds on GetCommSN, so one public call can open the database twice.
 */
public class DB_Operation {

    private Context mContext;
    /**
     * Created once in the constructor from the given context, and the single source of every
     * database handle used below.
     */
    private API_DBHelper helper;

    public DB_Operation(Context context) {
        mContext = context;
        helper = new API_DBHelper(mContext);
    }

    public String GetUserNM() { //取得APP的使用者名稱
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // tbParam is read as a single-row table: there is no where clause and only the first row
        // is used, so an empty table yields "".
        String selectQuery = "SELECT UseNM FROM tbParam ";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        String UserNM = "";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            UserNM = cursor.getString(0);
        }
        cursor.close();
        W_db.close();
        return UserNM;
    }

    public boolean SetUserNM(String UserNM) { //設定APP的使用者名稱
        SQLiteDatabase W_db = helper.getWritableDatabase();
        ContentValues data_client = new ContentValues();
        data_client.put("UseNM", UserNM);
        // A null where clause rewrites UseNM in every tbParam row. update returns the number of
        // rows changed, so the result is also true when tbParam is empty and nothing was written.
        int return_code = W_db.update("tbParam", data_client, null, null);
        W_db.close();
        return (return_code >= 0);
    }

    public String GetSingleField(String tbNM, String FieldNM, String FieldCondition, String Value) {//取得單一欄位的內容
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // Table, field and condition names are pasted into the SQL text and only Value is bound,
        // so callers must pass fixed column and table names rather than user input.
        String selectQuery = "SELECT " + FieldNM + " FROM " + tbNM + " where " + FieldCondition + " = ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{Value});
        String return_v = "";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return_v = cursor.getString(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
    }

    public Cursor GetCursor(String tbNM) {//取得Cursor; the caller reads and closes it
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // Neither this cursor nor the database is closed here; the returned cursor stays valid
        // until the caller closes it.
        String selectQuery = "SELECT * FROM " + tbNM;
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        return cursor;
    }

    public String GetLockNM(String DID_Str) {//DID_Str取得LockNM
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT DeviceNM from tbDeviceList where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        String return_v = "";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return_v = cursor.getString(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
    }

    public String[] GetLockNMbyModel(String ModelID) {//取得韌體版本低於最新版本的鎖名稱(最多3個)
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // The newest version for the model is taken to be the last row with nonzero Qty, in the
        // order SQLite returns them. With no such row the comparison value stays "".
        String selectQuery = "SELECT FW_Version from tbFW_Event where ModelID= ? and Qty <> 0";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{ModelID});
        String now_FW_Version = "";
        if (cursor.getCount() > 0) {
            cursor.moveToLast();
            now_FW_Version = cursor.getString(0);
        }
        cursor.close();
        // A device belongs to a model when the first four characters of its DID_Str equal ModelID.
        // Only devices whose FW_Ver is below the version found above are listed.
        selectQuery = "SELECT DeviceNM from tbDeviceList where substr(DID_Str, 1, 4)= ? and FW_Ver < ?";
        cursor = W_db.rawQuery(selectQuery, new String[]{ModelID, now_FW_Version});
        // When no device matches, the caller gets a one-element array holding "" rather than an
        // empty array.
        String[] LockNM = {""};
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int Qty = cursor.getCount();
            // The list is capped at three names. Example: five matching devices give Qty 3, and
            // the third name gets "..." appended to show there are more.
            if (Qty > 3)
                Qty = 3;
            LockNM = new String[Qty];
            for (int i = 0; i < Qty; i++) {
                LockNM[i] = cursor.getString(0);
                if (cursor.getCount() > 3 && i == 2)
                    LockNM[i] += "...";

                cursor.moveToNext();
            }

        }
        W_db.close();
        cursor.close();
        return LockNM;
    }

    public byte[] GetFID() {//取得FID
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT FID from tbSecurity ";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        // Stays null when tbSecurity has no row, so callers must check before using the FID.
        byte[] return_v = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return_v = cursor.getBlob(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
    }

    public String[] GetFIDbyDID(String DID_Str) {//取得此DID有效使用者的FID
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // Keeps client rows for this device, excluding the SN_Str '00' row, ClientStatus E, D and
        // G, and IsCard values other than M, O or Q. Each FID blob is returned as a hex string
        // through String_Byte.bytArrayToHex.
        String selectQuery = "SELECT FID from tbClientList where DID_Str= ? and SN_Str<>'00' and ClientStatus <> 'E' and ClientStatus <> 'D' and ClientStatus <> 'G' and  (IsCard= 'M' or IsCard= 'O' or IsCard= 'Q')";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        // The array is sized to the row count, so no match gives a zero-length array rather than
        // null.
        String[] Result = new String[cursor.getCount()];
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String FID_Str = String_Byte.bytArrayToHex(cursor.getBlob(0));
                Result[i] = FID_Str;
                cursor.moveToNext();
            }
        }
        W_db.close();
        cursor.close();
        return Result;
    }

    public String[] getNone_EmailFID() { //取得沒有Email的使用者FID
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // An empty string and a NULL Email both count as missing. Unlike GetFIDbyDID, this scan
        // covers every device and only IsCard 'M'.
        String selectQuery = "SELECT FID from tbClientList where SN_Str<>'00' and IsCard='M' and (Email ='' or Email is null)";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        String[] Result = new String[cursor.getCount()];
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String FID_Str = String_Byte.bytArrayToHex(cursor.getBlob(0));
                Result[i] = FID_Str;
                cursor.moveToNext();
            }
        }
        W_db.close();
        cursor.close();
        return Result;
    }

    public String[] getAll_OTA_Lock() { //取得可以做OTA的鎖
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // The two characters at position 24 of Mimetype are read as an integer and tested for bit
        // 1. Example: "06" gives 6/2=3, 3%2=1 and is kept; "04" gives 2%2=0 and is skipped. Rows
        // must also have HideLock other than '0' and Otp1 '1'.
        String selectQuery = "select DID_Str FROM tbDeviceList where HideLock<>'0' and (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1 and Otp1='1'";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        String[] Result = new String[cursor.getCount()];
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String DID_Str = cursor.getString(0);
                Result[i] = DID_Str;
                cursor.moveToNext();
            }
        }
        W_db.close();
        cursor.close();
        return Result;
    }

    public String[] getCheck_Inherit(String DID_Str) { //取得IsCard為Q的使用者FID
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // Reads the text column FID_Str, not the FID blob that the methods above hex-encode.
        String selectQuery = "select FID_Str FROM tbClientList where  DID_Str= ? and (IsCard='Q')";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        String[] Result = new String[cursor.getCount()];
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String FID_Str = cursor.getString(0);
                Result[i] = FID_Str;
                cursor.moveToNext();
            }
        }
        W_db.close();
        cursor.close();
        return Result;
    }

    /**
     * Returns the string "true" or "false". If tbPRC_TID holds a row for this device with
     * Admin_Client 'C', the answer is the rolling check. Otherwise the answer is whether
     * tbClientList has any row for the device, and the rolling number is ignored.
     */
    public String getInheritResponse(String DID_Str, int OTA_Rolling) { //取得回覆keybutler
        SQLiteDatabase W_db = helper.getWritableDatabase();
        Cursor cursor_rolling = W_db.rawQuery("SELECT RollingNO FROM tbNewSeqNO where DID_Str=? ", new String[]{DID_Str});

        // Each step appends a trace line to Rolling.txt through file_stream, before and after the
        // stored number is read.
        file_stream.writeText_continue("Info", "Rolling.txt", "DID_Str : " + DID_Str + "\n", true);
        boolean validateRolling = true;
        if (cursor_rolling.getCount() > 0) {
            cursor_rolling.moveToFirst();
            int Rolling = cursor_rolling.getInt(0);
            // With no tbNewSeqNO row the check stays true. Example: stored 5 with OTA_Rolling 6
            // fails; OTA_Rolling 5 or 4 passes.
            if (OTA_Rolling > Rolling)
                validateRolling = false;
            else
                validateRolling = true;
            file_stream.writeText_continue("Info", "Rolling.txt", "OTA_Rolling : " + Integer.toString(OTA_Rolling) + "\n", true);
            file_stream.writeText_continue("Info", "Rolling.txt", "Rolling : " + Integer.toString(Rolling) + "\n", true);
        }
        cursor_rolling.close();

        Cursor cursor = W_db.rawQuery("SELECT * FROM tbPRC_TID where DID_Str=? and Admin_Client=?", new String[]{DID_Str, "C"});
        String S;
        if (cursor.getCount() > 0) {
            cursor.close();
            file_stream.writeText_continue("Info", "Rolling.txt", "validateRolling : " + validateRolling + "\n", true);
            S = (validateRolling ? "true" : "false");
        } else {
            cursor.close();
            cursor = W_db.rawQuery("SELECT * FROM tbClientList where DID_Str=? ", new String[]{DID_Str});
            int clientQty = cursor.getCount();
            cursor.close();
            W_db.close();
            S = (clientQty > 0 ? "true" : "false");
        }
        return S;
    }

    public byte[] GetPublicKey() {//取得Public Key
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // Both key columns are selected, but only PubKey (column 0) is read here.
        String selectQuery = "SELECT PubKey, PriKey FROM tbParam";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        byte[] return_v = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return_v = cursor.getBlob(0);
            cursor.close();
        }
        // Covers both a missing row and a NULL PubKey. OTA_RSA_Handle.OTA_ClientPubKey receives
        // the open database to store the keys, and the same query is then run again. It expects a
        // row to exist afterwards, since moveToFirst and getBlob are used without a count check.
        if (return_v == null) { //如果沒有資料，或PubKey沒有產生則產生
            OTA_RSA_Handle.OTA_ClientPubKey(W_db);
            cursor = W_db.rawQuery(selectQuery, null);
            cursor.moveToFirst();
            return_v = cursor.getBlob(0);
        }
        W_db.close();
        cursor.close();

        return return_v;
    }

    public byte[] GetPrivateKey() {//取得Private Key
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT PriKey FROM tbParam";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        byte[] return_v = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return_v = cursor.getBlob(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
    }

    public int GetCommSN(String DID_Str) { //取得CommSN
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // Device-level communication sequence number; 0 when the device has no row.
        String selectQuery = "SELECT CommSeq_SN FROM tbDeviceList where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        int return_v = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return_v = cursor.getInt(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
    }

    public int GetCommSNbyMail(String Email) { //取得CommSN
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // Links the device through any client row with this Email. If the address belongs to
        // several devices, the first row SQLite returns decides the number.
        String selectQuery = "SELECT tbDeviceList.CommSeq_SN FROM tbDeviceList left join tbClientList on  tbClientList.DID_Str= tbDeviceList.DID_Str  where tbClientList.Email= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{Email});
        int return_v = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return_v = cursor.getInt(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
    }

    public String getUserNameByFID(String FID_Str) {  //取得User Name
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT UserName, NickNM from tbClientList where FID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{FID_Str});
        String return_v = "";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The nickname wins when it is present and non-empty; otherwise UserName is returned,
            // which may itself be null.
            if (cursor.getString(1) != null && !cursor.getString(1).equals("")) {
                return_v = cursor.getString(1);
            } else {
                return_v = cursor.getString(0);
            }
        }
        W_db.close();
        cursor.close();
        return return_v;
    }

    /**
     * Returns false when notifications are switched off at the device level or for this client.
     * The device's SN_Str '00' row enables events when SetEvent is NULL or "1", or when that row
     * is missing. When enabled, only a client NotifyFlag of "0" turns notification off. Example:
     * SetEvent "1" with NotifyFlag "0" gives false; a missing client row gives true.
     */
    public boolean showNotification(String DID_Str, String FID_Str) {//是否需要notification
        SQLiteDatabase W_db = helper.getWritableDatabase();

        String selectQuery;
        Cursor cursor;
        boolean EnableLockEvent = false;
        selectQuery = "SELECT SetEvent from tbDeviceList where DID_Str= ? and SN_Str='00'";
        Cursor cursor_device = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        if (cursor_device.getCount() > 0) {
            cursor_device.moveToFirst();
            if (cursor_device.getString(0) == null || cursor_device.getString(0).equals("1")) {
                EnableLockEvent = true;
            }
        } else {
            EnableLockEvent = true;
        }
        cursor_device.close();

        selectQuery = "SELECT NotifyFlag from tbClientList where DID_Str= ? and FID_Str= ?";
        cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, FID_Str});
        boolean return_v = true;
        if (EnableLockEvent) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getString(0).equals("0"))
                    return_v = false;
            }
        } else
            return_v = false;

        W_db.close();
        cursor.close();
        return return_v;
    }


    public int GetDeleteSN(String DID_Str) { //取得DeleteSN(OTA)
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // SeqNO from tbNewSeqNO. GetDeleteRollingNO reads RollingNO from the same row, while
        // GetAdminRollingNO reads RollingNO from tbDeviceList instead.
        String selectQuery = "SELECT SeqNO FROM tbNewSeqNO where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        int return_v = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return_v = cursor.getInt(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
    }

    public int getClientSeqNObyFID(String DID_Str, String FID_Str) { //取得CommSN_OTA
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // Per-client sequence number for one device and FID pair; 0 when the pair has no row.
        String selectQuery = "SELECT CommSeq_SN FROM tbClientList where DID_Str= ? and FID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, FID_Str});
        int return_v = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return_v = cursor.getInt(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
    }

    public AccessData getAccedssRight(String DID_Str, String FID_Str) { //取得Access Right
        SQLiteDatabase W_db = helper.getWritableDatabase();
        Cursor cursor = W_db.rawQuery("SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?", new String[]{DID_Str, FID_Str});
        // The cursor is placed on the last matching row before conversion, so with several rows
        // the last one returned is used. AccessRight.DB_ToAccessData must read the cursor before
        // it is closed below.
        cursor.moveToLast();
        AccessData getAcessData = AccessRight.DB_ToAccessData(cursor);
        W_db.close();
        cursor.close();
        return getAcessData;
    }

    public int GetDeleteRollingNO(String DID_Str) {//取得Rolling_NO
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT RollingNO FROM tbNewSeqNO where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        int return_v = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return_v = cursor.getInt(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
    }

    public int GetAdminRollingNO(String DID_Str) {//取得管理者的Rolling_NO
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT RollingNO FROM tbDeviceList where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        int return_v = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return_v = cursor.getInt(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
    }


    public int AddCommSN(String DID_Str, int increaseNO) { //CommSN加一並存回DB
        // GetCommSN opens and closes the database itself before this method reopens it for the
        // write. Example: stored 7 writes and returns 8. With no device row the read gives 0, the
        // update matches nothing, and 1 is still returned.
        int GetCommSN = GetCommSN(DID_Str);
        SQLiteDatabase W_db = helper.getWritableDatabase();
        ContentValues data_device = new ContentValues();
        data_device.put("CommSeq_SN", GetCommSN + 1);
        W_db.update("tbDeviceList", data_device, "DID_Str=?", new String[]{DID_Str});
        W_db.close();
        return GetCommSN + 1;
    }

    public byte[] GetEnSessionKey() { //取得En SessionKey
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT EnSessionKey FROM tbParam";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        byte[] return_v = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            return_v = cursor.getBlob(0);
        }
        W_db.close();
        cursor.close();
        return return_v;
    }

    public List<String> WaitClaimLock() {//查看未註冊Wait_Lock
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // Uses the same Mimetype bit-1 test as getAll_OTA_Lock but selects devices whose otp1 is
        // not '1', with no HideLock filter.
        String selectQuery = "SELECT DID_Str FROM tbDeviceList where otp1<>'1' and (CAST(substr(Mimetype, 24, 2) as integer)/2)%2= 1";
        Cursor cursor = W_db.rawQuery(selectQuery, null);
        // No matching device gives an empty list, never null.
        List<String> Lock_Str = new ArrayList<>();
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                Lock_Str.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        W_db.close();
        cursor.close();
        return Lock_Str;
    }

    public byte[] GetPariTime_DID(String DID_Str) {
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT JoinTime FROM tbClientList where DID_Str= ? and SN_Str='00'";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        byte[] PairTime = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // JoinTime of the device's SN_Str '00' client row is divided by 1000 and narrowed to
            // int before String_Byte.IntToBytes. Example: 5000250 becomes 5000. The result is null
            // when there is no such row.
            int JoinTime = (int) (cursor.getLong(0) / 1000);
            PairTime = String_Byte.IntToBytes(JoinTime);
        }
        cursor.close();
        W_db.close();
        return PairTime;
    }

    public byte[] SeqHashKey_DID(String DID_Str) {
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT SeqHashKey FROM tbDeviceList where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        byte[] SeqHashKey = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            SeqHashKey = cursor.getBlob(0);
        }
        cursor.close();
        W_db.close();
        return SeqHashKey;
    }


    /**
     * Rebuilds a stored key for the device. Call_SSL.GetSID combines GlobalVar.simNum with the
     * stored DID_Key_RandomSimNO. The first 16 bytes of that result form the AES key that
     * AESencrypt.AES_Decrypt uses to decrypt SDID_FID_Key. Any exception from these calls is
     * thrown to the caller.
     */
    public byte[] GetDID_FID_Key(String DID_Str) throws Exception {
        SQLiteDatabase W_db = helper.getWritableDatabase();
        Cursor cursor = W_db.rawQuery("SELECT DID_Key_RandomSimNO, SDID_FID_Key FROM tbDeviceList where DID_Str=? ", new String[]{DID_Str});
        cursor.moveToFirst();
        byte[] RandomKey = cursor.getBlob(0);
        byte[] Skey = cursor.getBlob(1);
        byte[] AdminKey = null;
        if (cursor.getCount() > 0) {
            byte[] Pair_RandomSimNO = Call_SSL.GetSID(GlobalVar.simNum, RandomKey);
            byte[] temp = new byte[16];
            // Arrays.copyOf truncates a longer result to 16 bytes and pads a shorter one with zero
            // bytes, so the AES key is always 16 bytes long.
            temp = Arrays.copyOf(Pair_RandomSimNO, 16);
            Pair_RandomSimNO = temp;
            AdminKey = AESencrypt.AES_Decrypt(Pair_RandomSimNO, Skey);
        }
        cursor.close();
        W_db.close();
        return AdminKey;
    }

    public String GetMimeType(String DID_Str) {
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT MimeType FROM tbDeviceList where DID_Str= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        String MimeType = "";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            MimeType = cursor.getString(0);
        }
        cursor.close();
        W_db.close();
        return MimeType;
    }


    public String GetClientSN(String DID_Str, String FID_Str) {//計算發送Client OTA Content,所得進行驗證的SN
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery;
        Cursor cursor;
        // A non-empty FID selects the client's CommSeq_SN. An empty FID falls back to the device's
        // SeqNO in tbNewSeqNO. Either value is returned as a string, and "" when no row exists.
        if (!FID_Str.equals("")) {
            selectQuery = "SELECT CommSeq_SN FROM tbClientList where DID_Str= ? and FID_Str= ?";
            cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str, FID_Str});
        } else {
            selectQuery = "SELECT SeqNO FROM tbNewSeqNO where DID_Str= ?";
            cursor = W_db.rawQuery(selectQuery, new String[]{DID_Str});
        }
        String OTA_SN = "";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            OTA_SN = cursor.getString(0);
        }
        cursor.close();
        W_db.close();
        return OTA_SN;
    }

    public void Append_Update_FW_Event(Firmware f) {//將event加入到DB中,已存在則不處理
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT * FROM tbFW_Event where ModelID= ? and FW_Version= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{f.model, f.version});
        // Inserts only when no row has the same model and version, so repeated calls for one
        // firmware keep a single row and never change its stored description.
        if (cursor.getCount() == 0) {//沒有此資料,新增
            API_DBHelper.append_FW_Event(f.model, f.version, f.description, 1, W_db, "tbFW_Event");
        }
        cursor.close();
        W_db.close();
    }


    public String get_FW_Event(String ModelID, String FW_Version) {
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT Event FROM tbFW_Event where ModelID= ? and FW_Version= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{ModelID, FW_Version});
        String geEvent = "";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            geEvent = cursor.getString(0);
        }
        cursor.close();
        W_db.close();
        return geEvent;
    }

    public String get_OneFW_Lock(String ModelID) {
        SQLiteDatabase W_db = helper.getWritableDatabase();
        String selectQuery = "SELECT Qty from tbFW_Event where ModelID= ?";
        Cursor cursor = W_db.rawQuery(selectQuery, new String[]{ModelID});
        String retru_v = "";
        // Qty is not read; only the existence of any event row for the model matters. A DID is
        // returned only when exactly one device's DID_Str starts with ModelID; zero or several
        // matches give "".
        if (cursor.getCount() > 0) {
            selectQuery = "SELECT DID_Str from tbDeviceList where substr(DID_Str, 1, 4)= ?";
            Cursor cursor_device = W_db.rawQuery(selectQuery, new String[]{ModelID});
            if (cursor_device.getCount() == 1) {
                cursor_device.moveToFirst();
                retru_v = cursor_device.getString(0);
            }
            cursor_device.close();
        }

        cursor.close();
        W_db.close();
        return retru_v;
    }

    public String[] Obselete_FW_Event() {
        SQLiteDatabase W_db = helper.getWritableDatabase();
        // Collects model IDs that have firmware events but no device whose DID_Str starts with
        // that ID. Example: events for models A and B with devices only of model A return just B.
        String selectQuery = "SELECT distinct ModelID FROM tbFW_Event";
        Cursor cursor_event = W_db.rawQuery(selectQuery, null);
        cursor_event.moveToFirst();
        ArrayList<String> ModelID = new ArrayList<>();
        for (int i = 0; i < cursor_event.getCount(); i++) {
            selectQuery = "SELECT DID_Str FROM tbDeviceList where substr(DID_Str, 1, 4)= ?";
            Cursor cursor_device = W_db.rawQuery(selectQuery, new String[]{cursor_event.getString(0)});
            if (cursor_device.getCount() == 0) {
                ModelID.add(cursor_event.getString(0));
            }
            cursor_device.close();
            cursor_event.moveToNext();
        }

        String[] Model_str = new String[ModelID.size()];
        for (int i = 0; i < ModelID.size(); i++) {
            Model_str[i] = ModelID.get(i);
        }

        W_db.close();
        return Model_str;
    }


}
