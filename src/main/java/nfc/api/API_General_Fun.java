/*
 * Runs the app side of an NFC lock session over the shared tag connection GlobalVar.myCard and
 * keeps the local SQLite tables in step with the lock's replies. AuthFinishCode copies staged keys
 * from tbtemp_DeviceList into tbDeviceList, writes a MIME-typed NDEF record holding a 16-byte
 * response and an action code, reads the lock's reply, turns its status byte into
 * GlobalVar.ErrorStatus and hands the reply's entries to GetAdminLockNM. AuthAbort sends a short
 * abort command and can first call DeleteClientLock. DeleteClientLock wipes every row keyed by a
 * device id and then clears firmware events on a background thread. GlobalVar.ErrorStatus,
 * SelectDeviceNM and MyApp.NowState are shared across calls, so a status set by one call can
 * change what a later call does.
 */
package nfc.api;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.MyApp;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_AddLog;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.util.ui.NotificationSender;

import java.math.BigInteger;
import java.util.Arrays;

import nfc.api.comm.nfc_communication;
import nfc.api.general_fun.String_Byte;
import nfc.api.general_fun.file_stream;

/**
 * Every member is static and works on GlobalVar state, so the tag in GlobalVar.myCard must be
 * connected before any method that transceives.
 */
public class API_General_Fun {


    /**
     * Optionally deletes the local records for the lock, then sends a fixed two-byte command with
     * no payload, wrapped as NDEF and written in two transceive steps. It never sets
     * GlobalVar.ErrorStatus itself and returns whatever value it already holds, and because every
     * exception is caught a tag failure still returns normally.
     */
    @SuppressLint("NewApi")
    public static  String  AuthAbort(boolean DeleteDB,byte[] DID_byte,int DeleteSN,  Context mContext) throws Exception {
        try{
            // DeleteSN is passed on with DeleteAll false, so tbNewSeqNO keeps a row recording this
            // delete sequence number.
            if(DeleteDB){
               DeleteClientLock(DID_byte, false, DeleteSN, mContext);
            }

            byte[] ReC_Send = {  0x02, (byte)0x05};
            byte[] combine = IdoDep_Interface.NoData_Combine(ReC_Send);
            byte[] wrap=IdoDep_Access.Wrap_NDEF(combine);
            byte[] ResultOK={(byte)0x90,0x00};
            // The first reply is overwritten; only the reply to the second wrapped write is
            // checked below.
            byte[] Receive=IdoDep_Access.TransceiveTag(GlobalVar.myCard, wrap, "AuthAbort_Write", "write");
            wrap=IdoDep_Access.Wrap_NDEF_2nd(combine);
            Receive=IdoDep_Access.TransceiveTag(GlobalVar.myCard, wrap, "AuthAbort_Write", "");
            // 0x90 0x00 is the ISO 7816 success status word; only then is the app-wide NowState
            // cleared.
            if (Arrays.equals(Receive, ResultOK)){
                MyApp.NowState="";
            }
            // Reached only when no transceive threw, so a failed exchange leaves the connection
            // open.
            GlobalVar.myCard.close();
        }catch(Exception e){

        }
        return GlobalVar.ErrorStatus;
    }




    /**
     * Finishes an authentication: ActionCode[0] is the requested operation, and a non-empty
     * ChangeNM_Str adds a new name to the payload. It promotes staged keys, sends the payload,
     * reads the reply, sets GlobalVar.ErrorStatus from the reply's status byte and parses the
     * reply twice through GetAdminLockNM. It then stores the device name, starts a sync timer and
     * GoRead, and broadcasts a UI refresh. NoPermission, IPA_ReAdd and Delete_Client return early
     * and skip every step after the status check. The return value is GlobalVar.ErrorStatus.
     */
    @SuppressLint("NewApi")
    public static String AuthFinishCode(byte[] ActionCode, byte[] Response, String ChangeNM_Str, byte[] DID_byte, int DeleteSN,
                                        byte[] AuthData,  Context mContext) throws Exception {
        API_DBHelper DB_helper = API_DBHelper.getInstance(mContext);  final SQLiteDatabase W_db = DB_helper.getWritableDatabase();
        String DID_Str=String_Byte.bytArrayToHex(DID_byte);
        // A staged row exists only when new keys are pending for this device; if there is none,
        // the caller's Response is sent unchanged.
        String selectQuery= "Select * FROM "+"tbtemp_DeviceList"+" where "+ "DID_Str"+ "= '"+DID_Str+"'";
        Cursor temp_Device_cursor = W_db.rawQuery(selectQuery, null);
        if(temp_Device_cursor.getCount()>0) {
            // If several staged rows exist, the last one wins. Columns 2 to 4 are copied by
            // position, so the column order of tbtemp_DeviceList matters.
            temp_Device_cursor.moveToLast();
            ContentValues data_Device = new ContentValues();
            data_Device.put("SDID_FID_Key", temp_Device_cursor.getBlob(2));
            data_Device.put("DID_FID_SN", temp_Device_cursor.getBlob(3));
            data_Device.put("DID_Key_RandomSimNO", temp_Device_cursor.getBlob(4));
            data_Device.put("EnablePIN", "");
            String CombineField[] = {"DID_Str"};
            String CompareStr[] = {DID_Str};
            W_db.update("tbDeviceList", data_Device, CombineField[0] + "=?", CompareStr);
            // Response is rebuilt here, after the new keys are in tbDeviceList, and the staged row
            // is deleted right after so it is promoted only once.
            Response = IdoDep_Interface.AuthRespose(AuthData, "Response", false, mContext);
            selectQuery= "Delete FROM "+"tbtemp_DeviceList"+" where "+ "DID_Str"+ "= '"+DID_Str+"'";
            W_db.execSQL(selectQuery);
            temp_Device_cursor.close();
        }
        //send Authentication

        try {

            // data_Len counts the 3-byte header plus the payload. With a 5-byte name it is
            // 18+3+5=26 (16 response + action + length + 5 name + 3 header); without a name it is
            // 20 (16 + 1 + 3).
            int data_Len=0;
            if(!ChangeNM_Str.equals("")){
                data_Len=18+3+ChangeNM_Str.getBytes().length;
            }else{
                data_Len=20;
            }

            //MimeType
            byte[] NDEF_precode=MimeTypeWrape.MimeTypePrecode(GlobalVar.MimeType, data_Len);
            // The payload excludes the 3-byte header, giving 23 bytes in the 5-byte name example
            // and 17 without a name.
            byte[] DataByte=new byte[data_Len-3];

            // Response must hold at least 16 bytes, or this throws and the catch block reports
            // ComError.
            for(int j=0;j<16;j++){
                DataByte[j]=Response[j];
            }
            DataByte[16]=ActionCode[0];
            if(!ChangeNM_Str.equals("")){
                // The length byte equals the name's byte length for names of 1 to 127 bytes.
                // getBytes uses the default charset, so this counts bytes, not characters.
                DataByte[17]=BigInteger.valueOf(ChangeNM_Str.getBytes().length).toByteArray()[0];
                for(int i=0;i<ChangeNM_Str.getBytes().length;i++){
                    DataByte[18+i]=ChangeNM_Str.getBytes()[i];
                }
            }

            int i=18+ChangeNM_Str.getBytes().length;



            // This second data_Len is the length field carried in the header and always equals
            // DataByte.length, for example 23 with a 5-byte name and 17 without one.
            if(!ChangeNM_Str.equals("")){
                data_Len=18+ChangeNM_Str.getBytes().length;
            }else{
                data_Len=17;
            }
            byte[] data_lenCode=BigInteger.valueOf(data_Len).toByteArray();
            byte[] combineCode=new byte[3];
            combineCode[0]=(byte)0x02;
            combineCode[1]=(byte)0x02;
            combineCode[2]=data_lenCode[0];
            // The data is nested twice: the header and payload form the inner record, and the
            // MIME-type precode is then put in front of it.
            byte[] ndef_data=IdoDep_Access.NDEF_data(combineCode, DataByte);
            byte[] top_record=IdoDep_Access.NDEF_data(NDEF_precode, ndef_data);

            byte[] ResultOK={(byte)0x90,0x00};
            // As in AuthAbort, the record goes out in two wrapped writes, and neither reply is
            // checked.
            byte[] wrap=IdoDep_Access.Wrap_NDEF(top_record);
            byte[] Receive=IdoDep_Access.TransceiveTag(GlobalVar.myCard, wrap, "AuthFinishCode_Write", "write");
            wrap=IdoDep_Access.Wrap_NDEF_2nd(top_record);
            Receive=IdoDep_Access.TransceiveTag(GlobalVar.myCard, wrap, "AuthFinishCode_Write", "");


            //send ReadData
            byte ActionCode_byte;
            // These codes are compared against two different bytes. IPA, Unlock, RemoveGIN and
            // ChangeNM are tested against the sent ActionCode[0], while Unlock_Bypass, DND_Mode
            // and Channel_Mode are tested against the reply status. That is why ChangeNM and
            // Unlock_Bypass can share 0x05.
            byte[] IPA_code={0x01};
            byte[] Unlock_code={0x00};
            byte[] RemoveGIN={0x03};
            byte[] ChangeNM={0x05};
            byte[] Unlock_Bypass={0x05};
            byte[] DND_Mode={0x0A};
            byte[] Channel_Mode={0x07};



            // The reply is read in two steps: the NDEF length first, then byte 1 of that answer is
            // used as the number of data bytes to read.
            byte[] GetLen_byte=IdoDep_Access.Read_NDEF_Len();
            byte[] GetLen=IdoDep_Access.TransceiveTag(GlobalVar.myCard, GetLen_byte, "AuthFinishCode_Finish_Read", "");

            byte[] input_Len=new byte[1];
            input_Len[0]= GetLen[1];
            byte[] IPA_ReAdd={(byte)0x4};
            byte[] GetData=IdoDep_Access.Read_NDEF_Data(input_Len);
            GetData=IdoDep_Access.TransceiveTag(GlobalVar.myCard, GetData, "AuthFinishCode_Finish_Read", "");

            // low 6 bits: status, high 2 bits: battery level
            ActionCode_byte=(byte) (GetData[GlobalVar.MimeType.length()+3] & 0x3f);
            // The status byte sits just after the MIME type plus 3 header bytes. For example, 0x85
            // gives status 0x05 (Bypass) and battery bits 0x80, which maps to "2". Masking the
            // promoted int with 0xC0 keeps the result in 0x00..0xC0 even for negative bytes.
            int BatteryStatus=(GetData[GlobalVar.MimeType.length()+3] & 0xC0);
            String battery="";


            // A Delete_Client status left by an earlier call skips all status handling here, but
            // battery, log parsing and the device-name write below still run.
            if(!GlobalVar.ErrorStatus.equals("Delete_Client")){
                // Status 0 is success: the lock is marked HideLock "1", and the requested action
                // picks the success label.
                if(ActionCode_byte==0){

                    ContentValues data_cur = new ContentValues();
                    data_cur.put("HideLock", "1");
                    String CompareStr[] = {DID_Str};
                    W_db.update("tbDeviceList", data_cur, "DID_Str" + "=?", CompareStr);

                    // A Bypass, DND_Mode or Channel_Mode status still held in the global is left
                    // in place instead of being replaced by a success label.
                    if(!GlobalVar.ErrorStatus.equals("Bypass")&&!GlobalVar.ErrorStatus.equals("DND_Mode")&&!GlobalVar.ErrorStatus.equals("Channel_Mode")) {
                        if(ActionCode[0]==IPA_code[0]){
                            GlobalVar.ErrorStatus="StatIPA_OK";
                        }else if(ActionCode[0]==Unlock_code[0]) {
                            GlobalVar.ErrorStatus = "Unlock_OK";
                        }else if(ActionCode[0]==RemoveGIN[0]) {
                            GlobalVar.ErrorStatus = "RemoveGIN_OK";
                        }else if(ActionCode[0]==ChangeNM[0]) {
                            GlobalVar.ErrorStatus = "ChangeNM_OK";
                        }
                    }
                    if(GlobalVar.ErrorStatus.equals("ChangeNM_OK")){

                        // After a successful rename, the UR_NM_Sync mark is reset to "0".
                        API_DB_Check_Write.SetDB_Mark("tbDeviceList","UR_NM_Sync","0",DID_Str,mContext);
                        MyApp.NowState="";

                    }

                    // The first pass, with only_log false and passLog false, updates
                    // administrator, name and access rights and handles one-time use, but queues
                    // no logs.
                    GetAdminLockNM(GetData, DID_Str, mContext, false,true,"",false);

                }else{

                    // Metadata is parsed even for a non-zero status, before it is decided whether
                    // to return early.
                    GetAdminLockNM(GetData,DID_Str, mContext, false,true,"",false);
                    // Statuses 6, 4 and 0xE return immediately, so the battery and log pass,
                    // device-name write, timer and UI broadcast do not run for them.
                    if(ActionCode_byte==0x6){
                        GlobalVar.ErrorStatus = "NoPermission";
                        return GlobalVar.ErrorStatus;
                    }else if(ActionCode_byte==0x8) {
                        GlobalVar.ErrorStatus = "Unlock_OK";
                    }else if(ActionCode_byte==IPA_ReAdd[0]) {
                        GlobalVar.ErrorStatus = "IPA_ReAdd";
                        return GlobalVar.ErrorStatus;
                    }else if(ActionCode_byte==0xE) {
                        GlobalVar.ErrorStatus = "Delete_Client";
                        return GlobalVar.ErrorStatus;
                    }

                    // The two bytes after the status equal to 2,2 together with status 1 mean the
                    // lock reports this client as removed. Four tables are cleared, and AuthAbort
                    // with DeleteDB true then removes the remaining rows. ErrorStatus is set
                    // first, so AuthAbort returns Delete_Client.
                    if(GetData[GlobalVar.MimeType.length()+4]==2&& GetData[GlobalVar.MimeType.length()+5]==2&&ActionCode_byte==1){

                        GlobalVar.ErrorStatus = "Delete_Client";

                        selectQuery= "Delete from "+"tbClientList"+" where "+"DID_Str"+ "='"+DID_Str+"'";
                        W_db.execSQL(selectQuery);
                        selectQuery= "Delete from "+"tbDeviceList"+" where "+"DID_Str"+ "='"+DID_Str+"'";
                        W_db.execSQL(selectQuery);
                        selectQuery= "Delete from "+"tbPRC_TID"+" where "+"DID_Str"+ "='"+DID_Str+"'";
                        W_db.execSQL(selectQuery);
                        selectQuery= "Delete from "+"tbAccessRight"+" where "+"DID_Str"+ "='"+DID_Str+"'";
                        W_db.execSQL(selectQuery);


                        AuthAbort(true,DID_byte,DeleteSN,mContext);

                    }


                    // These run after the checks above, so a status of 8 keeps Unlock_OK and
                    // statuses 5, 10 and 7 set the mode labels.
                    if(ActionCode_byte==Unlock_Bypass[0]){
                        GlobalVar.ErrorStatus="Bypass";
                    }else if(ActionCode_byte==DND_Mode[0]){
                        GlobalVar.ErrorStatus="DND_Mode";
                    }else if(ActionCode_byte==Channel_Mode[0]){
                        GlobalVar.ErrorStatus="Channel_Mode";
                    }

                }


            }

            // The top two bits map inversely to a level string: 0x00 gives "4", 0x40 "3", 0x80 "2"
            // and 0xC0 "1".
            if(BatteryStatus==0x0){
                battery="4";
            }else if(BatteryStatus==0x40){
                battery="3";
            }else if(BatteryStatus==0x80){
                battery="2";
            }else if(BatteryStatus==0xc0){
                battery="1";
            }


            // This takes effect only when the status block was skipped because of Delete_Client;
            // otherwise status 4 has already returned above.
            if(ActionCode_byte==IPA_ReAdd[0]){
                GlobalVar.ErrorStatus="IPA_ReAdd";

            }


            // The second pass, with only_log true and passLog true, writes no device fields and
            // queues log entries tagged with the battery level.
            GetAdminLockNM(GetData, DID_Str, mContext, true,true,battery,true);


            // GlobalVar.SelectDeviceNM was set by GetAdminLockNM only if the reply held a name
            // entry; otherwise this writes whatever value it held before.
            ContentValues data_device = new ContentValues();
            data_device.put("DeviceNM", GlobalVar.SelectDeviceNM);
            String setFields_8[] = {"DID_Str"};
            String setValues_8[] = {DID_Str};
            W_db.update("tbDeviceList", data_device, setFields_8[0] + " =?",setValues_8);

            // The sync-block runnable is scheduled 5000 ms later on the shared handler, and GoRead
            // starts right after.
            GlobalVar.mHandlerTime_1.postDelayed(nfc_communication.timerRun_Sync_Block, 5000);
            nfc_communication.GoRead();
            file_stream.writeText_continue("Info","flow.txt","run GoRead()\n",true);
            if (GlobalVar.CloseTimer == true){
                file_stream.writeText_continue("Info","Timer.txt","CloseTimer: true out\n",true);
            }else {
                file_stream.writeText_continue("Info","Timer.txt","CloseTimer: false out\n",true);
            }
            // CloseTimer is logged and then always reset to false for the next session.
            GlobalVar.CloseTimer=false;
            UpdateUI("", mContext);


        } catch (Exception e) {
            // An exception sets ComError only when no status is set yet, so a status left by
            // earlier steps or calls is returned instead.
            if(GlobalVar.ErrorStatus.equals("")){
                GlobalVar.ErrorStatus = "ComError";}
        }

        return GlobalVar.ErrorStatus;
    }




    /**
     * Parses the type-length-value entries in a lock reply. The entry count is at OffSet+18. Each
     * entry has its type at OffSet+19+span, its length at OffSet+20+span and its data from
     * OffSet+21+span, and span grows by length+2. For example, with OffSet 10 and a first entry of
     * length 3, the type is at 29, the length at 30, the data at 31-33, and the next type is at
     * 34. only_log suppresses types 0-2, passLog enables type 3 and only_oneTime enables type 4.
     */
    public static void GetAdminLockNM(byte[] GetData,String DID_Str, Context mContext,boolean only_log,boolean only_oneTime,String Battery, boolean passLog) {
            int nextSpan=0;

            API_DBHelper DB_helper = API_DBHelper.getInstance(mContext);  final SQLiteDatabase W_db = DB_helper.getWritableDatabase();

            // Replies of 20 bytes or fewer carry no entries and are ignored.
            if(GetData.length>(20)) {

                ContentValues data=new ContentValues();

                // The count byte is signed, so only counts of 1 to 127 start the loop.
                if (GetData.length > GlobalVar.OffSet+18 && GetData[GlobalVar.OffSet+18] > (byte) 0x0) {
                    byte[] GetLen;
                    byte[] Data_cont;
                    for (int j = 0; j < GetData[GlobalVar.OffSet+18]; j++) {

                        //Get len
                        int lenIndex = nextSpan + 20 + GlobalVar.OffSet;
                        if (lenIndex >= GetData.length) {
                            break;
                        }
                        GetLen = new byte[1];
                        GetLen[0] = GetData[lenIndex];
                        int Data_len = GetLen[0];
                        // The length byte is signed, so a length of 128 or more reads as negative
                        // and ends parsing, as does data that would run past the array.
                        if (Data_len < 0 || lenIndex + 1 + Data_len > GetData.length) {
                            break;
                        }
                        Data_cont = new byte[Data_len];

                        for (int i = 0; i < Data_len; i++) {
                            Data_cont[i] = GetData[i + 21 + nextSpan+GlobalVar.OffSet];

                        }

                        switch (GetData[nextSpan + 19 + GlobalVar.OffSet]) {
                            // 0: Administrator
                            case 0x00:
                                if(!only_log) {
                                    data.put("Administrator", new String(Data_cont));
                                }
                                break;
                            // 1: DeviceNM
                            case 0x01:
                                if(!only_log) {
                                    data.put("DeviceNM", new String(Data_cont));
                                    // Storing the name globally lets AuthFinishCode write it to
                                    // tbDeviceList again after the second pass.
                                    GlobalVar.SelectDeviceNM = new String(Data_cont);
                                }
                                break;
                            // 2: AccessRight
                            case 0x02:
                                if(!only_log) {
                                        byte[] AccessRight_code = Data_cont;
                                        String FID_Str = "";
                                        byte[] SN = new byte[0];
                                        // The FID (column 2) and SN (column 3) of the existing row
                                        // are saved before all of the device's rights are deleted
                                        // and rebuilt from the code. If no row exists, both are
                                        // empty.
                                        Cursor cursor = W_db.rawQuery("select * from "
                                                + "tbAccessRight" + " where " + "DID_Str" + "='" + DID_Str + "'", null);
                                        cursor.moveToFirst();
                                        if (cursor.getCount() > 0) {
                                            SN = cursor.getBlob(3);
                                            FID_Str = cursor.getString(2);
                                        }
                                        String selectQuery = "Delete from " + "tbAccessRight" + " where " + "DID_Str" + "= ?";
                                        String[] whereArgs = new String[]{DID_Str};
                                        W_db.execSQL(selectQuery, whereArgs);
                                        AccessRight.ByteToDBAccess(AccessRight_code, new byte[0], DID_Str, FID_Str, SN, "", W_db);
                                        cursor.close();

                                }
                                break;

                            // 3: log entry, queued for upload to the server
                            case 0x03:
                                    // A log entry needs at least 10 bytes: a 4-byte sequence
                                    // number, a state byte, an event-code byte and a 4-byte time.
                                    if(passLog && Data_cont.length >= 10){
                                byte[] LogSN = {0x0, 0x0, 0x0, 0x0};
                                LogSN[0] = Data_cont[0];
                                LogSN[1] = Data_cont[1];
                                LogSN[2] = Data_cont[2];
                                LogSN[3] = Data_cont[3];
                                String LogSN_Str = Integer.toString((int) String_Byte.BytesToInt(LogSN));

                                byte LogState_byte = Data_cont[4];

                                // The event code byte goes into the last of four bytes, with the
                                // other three left zero, before conversion.
                                byte[] temp=new byte[4];
                                temp[3]=Data_cont[5];
                                int LogState =(int) String_Byte.BytesToInt(temp);
                                String event_code = Integer.toString(LogState);

                                byte[] temp_time=new byte[4];
                                for (int k = 0; k <4; k++) {
                                    temp_time[k] = Data_cont[6 + k];
                                }
                                // Seconds are converted to milliseconds in long arithmetic;
                                // 3,000,000 s gives 3,000,000,000 ms, which would exceed the int
                                // maximum of 2,147,483,647.
                                long LogTime = (long)1000 * String_Byte.BytesToInt(temp_time);
                                Cursor Device_cursor=W_db.rawQuery("select Admin_FID_Str from " + "tbDeviceList" + " where " + "DID_Str" + "='" + DID_Str + "'", null);
                                Device_cursor.moveToFirst();
                                String Admin_FID="";
                                if (Device_cursor.getCount()>0){
                                    Admin_FID=Device_cursor.getString(0);
                                }
                                Infos mInfos = Infos.singleton(mContext);
                                String OTA_SN = mInfos.getClientSN(DID_Str,"");
                                // Logs are queued for upload only when the app is registered;
                                // otherwise the entry is dropped.
                                if(mInfos.isRegistered()){
                                                Request_AddLog tmp_AddLog = new Request_AddLog(mContext,
                                                        DID_Str,
                                                        OTA_SN,
                                                        event_code,
                                                        Long.toString(LogTime),
                                                        LogSN_Str,
                                                        "4",
                                                        Battery,
                                                        Admin_FID);

                                    PendingRequestMaker.singleton(mContext).put(tmp_AddLog);
                                }
                            }
                                    break;

                            // 4: mark the access right as used
                            case 0x04:
                                // A one-byte payload of 1 marks the access right of the first
                                // tbAccessRight row for this device as used (AccessStatus "1").
                                if(only_oneTime){
                                    if(Data_cont.length ==1&&Data_cont[0]==1){
                                        String FID_Str = "";
                                        Cursor cursor = W_db.rawQuery("select * from " + "tbAccessRight" + " where " + "DID_Str" + "='" + DID_Str + "'", null);
                                        cursor.moveToFirst();
                                        if (cursor.getCount() > 0) {
                                            FID_Str = cursor.getString(2);
                                        }

                                        ContentValues data_device = new ContentValues();
                                        data_device.put("AccessStatus", "1");
                                        W_db.update("tbAccessRight", data_device, "DID_Str" + "=? and " + "FID_Str" + "= ?", new String[]{DID_Str, FID_Str});
                                        cursor.close();
                                    }
                                }

                                break;
                        }

                        // Moves past the type byte, the length byte and the data to the next
                        // entry.
                        nextSpan = nextSpan + Data_len + 2;

                    }

                }
                // All collected device fields go out in one update; with only_log true nothing is
                // collected and nothing is written.
                if(data.size()>0){
                    String CompareStr[] = {DID_Str};
                    W_db.update("tbDeviceList", data, "DID_Str"+"=?", CompareStr);
                }

            }
    }


    /**
     * Removes every local record for the device whose id is DID as hex. RollingNO is read first so
     * it survives the wipe. With DeleteAll false, tbNewSeqNO is then left holding DeleteSN and
     * that RollingNO; with DeleteAll true, its row is removed too.
     */
    public static void DeleteClientLock(byte[] DID,boolean DeleteAll, int DeleteSN, Context mContext) {

        API_DBHelper DB_helper = API_DBHelper.getInstance(mContext);
        final SQLiteDatabase W_db = DB_helper.getWritableDatabase();
        String DID_Str = String_Byte.bytArrayToHex(DID);
        Cursor Device_cursor;
        int DeviceQty;
        String selectQuery;
        String DeviceQuery;
        int RollingNO = 0;

        // RollingNO stays 0 when no sequence row exists.
        DeviceQuery = "SELECT " +  "RollingNO" + " FROM " + "tbNewSeqNO" + " where "  + "DID_Str" + "=? ";
        Device_cursor = W_db.rawQuery(DeviceQuery, new String[]{DID_Str});
        if ( Device_cursor.getCount() > 0 ){
            Device_cursor.moveToFirst();
            RollingNO = Device_cursor.getInt(0);
        }


        selectQuery = "Delete FROM " + "tbLog" + " where " + "DID_Str" + "= '" + DID_Str + "'";
        W_db.execSQL(selectQuery);
        // Each device also has its own log table named tbLog_ plus the hex id, which is dropped.
        W_db.execSQL("DROP TABLE IF EXISTS tbLog_" + DID_Str);

        selectQuery = "Delete FROM " + "tbNewSeqNO" + " where " + "DID_Str" + "= '" + DID_Str + "'";
        selectQuery = "Delete FROM " + "tbDeviceList" + " where " + "DID_Str" + "= '" + DID_Str + "'";
        W_db.execSQL(selectQuery);


        selectQuery = "Delete FROM " + "tbClientList" + " where " + "DID_Str" + "= '" + DID_Str + "'";
        W_db.execSQL(selectQuery);

        selectQuery = "Delete FROM " + "tbModalParam" + " where " + "DID_Str" + "= '" + DID_Str + "'";
        W_db.execSQL(selectQuery);

        selectQuery = "Delete FROM " + "tbDeleteList" + " where " + "DID_Str" + "= '" + DID_Str + "'";
        W_db.execSQL(selectQuery);


        selectQuery = "Delete FROM " + "tbPRC_TID" + " where " + "DID_Str" + "= '" + DID_Str + "'";
        W_db.execSQL(selectQuery);

        selectQuery = "Delete FROM " + "tbAccessRight" + " where " + "DID_Str" + "= '" + DID_Str + "'";
        W_db.execSQL(selectQuery);


        selectQuery = "Delete FROM " + "tbtemp_DeviceList" + " where " + "DID_Str" + "= '" + DID_Str + "'";
        W_db.execSQL(selectQuery);


        // Events are removed on a background thread, so they may still exist when this method
        // returns.
        DeleteEvent(DID_Str, mContext);



        if (! DeleteAll ) {
            selectQuery = "SELECT * FROM " + "tbNewSeqNO" + " where " + "DID_Str" + "= ? ";
            String[] whereArgs = new String[]{DID_Str};
            Cursor NewSeq_cursor = W_db.rawQuery(selectQuery, whereArgs);

            // The existing sequence row is updated if there is one; otherwise a new row is
            // appended.
            if ( NewSeq_cursor.getCount() > 0 ){
                ContentValues data_client = new ContentValues();
                data_client.put("SeqNO", DeleteSN);
                data_client.put("RollingNO", RollingNO);
                String CombineField[] = {"DID_Str"};
                String CompareStr[] = {DID_Str};
                W_db.update("tbNewSeqNO", data_client, CombineField[0] + "= ?", CompareStr);
            } else {
                API_DBHelper.appendNewSeqNO(DID_Str, DeleteSN, RollingNO, W_db, "tbNewSeqNO");
            }
            NewSeq_cursor.close();
        }else{
            selectQuery = "Delete FROM " + "tbNewSeqNO" + " where " + "DID_Str" + "= '" + DID_Str + "'";
            W_db.execSQL(selectQuery);
        }


        DeviceQuery = "SELECT * FROM " + "tbPRC_TID" + " ";
        Device_cursor = W_db.rawQuery(DeviceQuery, null);
        Device_cursor.moveToFirst();
        DeviceQty = Device_cursor.getCount();


        Device_cursor.close();
    }

    /**
     * Unhides one lock: it scans tbDeviceList for the row whose blob column 5 equals DID_byte,
     * sets HideLock "0" through that row's column-0 value matched against SN, and sets
     * MyApp.State_ReStart to "true".
     */
    private static void ShowLock(byte[] DID_byte, Context mContext){

        API_DBHelper DB_helper = API_DBHelper.getInstance(mContext);
        final SQLiteDatabase W_db = DB_helper.getWritableDatabase();
        Cursor Device_cursor;
        String DeviceQuery;
        int DeviceQty;
        String[] Device_Id_NO_arr;
        DeviceQuery = "SELECT * FROM "+"tbDeviceList";
        Device_cursor = W_db.rawQuery(DeviceQuery, null);
        Device_cursor.moveToFirst();
        DeviceQty = Device_cursor.getCount();

        String Id_NO;
        for(int i=0;i< DeviceQty;i++){
            if (Arrays.equals(DID_byte,Device_cursor.getBlob(5))){
                Id_NO=Integer.toString(Device_cursor.getInt(0));
                Device_Id_NO_arr= new String[]{Id_NO};
                // Setting i to DeviceQty ends the loop after the first match.
                i = DeviceQty;
                ContentValues data_device = new ContentValues();
                data_device.put("HideLock", "0");
                String CombineField[]={"SN"};
                W_db.update("tbDeviceList", data_device, CombineField[0] + "=?", Device_Id_NO_arr);
                MyApp.State_ReStart = "true";
            }else{
                Device_cursor.moveToNext();
            }
        }

        Device_cursor.close();
    }

    /**
     * Performs the same staged-key promotion as the start of AuthFinishCode, without rebuilding
     * any response, and closes the cursor whether or not a row was found.
     */
    public static void Check_PRC_TempData(String DID_Str,  byte[] AuthData, Context mContext){
        API_DBHelper DB_helper = API_DBHelper.getInstance(mContext);
        final SQLiteDatabase W_db = DB_helper.getWritableDatabase();
        String selectQuery= "Select * FROM "+"tbtemp_DeviceList"+" where "+ "DID_Str"+ "= '"+DID_Str+"'";
        Cursor temp_Device_cursor = W_db.rawQuery(selectQuery, null);
        if(temp_Device_cursor.getCount()>0) {
            temp_Device_cursor.moveToLast();
            ContentValues data_Device = new ContentValues();
            data_Device.put("SDID_FID_Key", temp_Device_cursor.getBlob(2));
            data_Device.put("DID_FID_SN", temp_Device_cursor.getBlob(3));
            data_Device.put("DID_Key_RandomSimNO", temp_Device_cursor.getBlob(4));
            data_Device.put("EnablePIN", "");
            String CombineField[] = {"DID_Str"};
            String CompareStr[] = {DID_Str};
            W_db.update("tbDeviceList", data_Device, CombineField[0] + "=?", CompareStr);
            selectQuery= "Delete FROM "+"tbtemp_DeviceList"+" where "+ "DID_Str"+ "= '"+DID_Str+"'";
            W_db.execSQL(selectQuery);
        }
        temp_Device_cursor.close();
    }

    /**
     * Sends the com.android.list_filter broadcast with InputStr as the sender_pass extra.
     */
    private static void UpdateUI(String InputStr, Context mContext){
            Intent intent = new Intent("com.android.list_filter");
            intent.putExtra("sender_pass", InputStr);
            mContext.sendBroadcast(intent);
    }

    /**
     * The first 4 hex characters of DID_Str give the 2-byte model id. LOCAL_NEW_FIRMWARE events
     * for that model are deleted, and each one's notification is cancelled by the hash of its
     * database id. DID_Str must have at least 4 characters, or substring throws.
     */
    public static void Event_Handle(String DID_Str, boolean StartService,final  Context mContext){
        String ModelID = DID_Str.substring(0, 4);
        byte[] modelName = String_Byte.HextoByteArray(ModelID);
        Operation op = Operation.LOCAL_NEW_FIRMWARE;

        Event[] deletedEvents = VisibleEventKeeper.singleton(mContext)
                                                  .deleteEventsByOpAndModelName(
                                                          op, modelName);

        for(Event e : deletedEvents){
            NotificationSender.cancel(mContext, e.idForDB().hashCode());
        }
    }
    /**
     * Runs Event_Handle on a new, unjoined thread, so callers do not wait for the event cleanup.
     */
    private static void DeleteEvent(final String DID_Str,final Context mContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Event_Handle(DID_Str,false, mContext);
            }
        }).start();

    }



}
