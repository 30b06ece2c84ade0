/*
 * Moves byte payloads to and from an NFC tag carried in an intent's EXTRA_TAG extra, using a
 * single MIME record. Write_General puts a mode code in front of a string and passes the bytes to
 * N_Write. Read_gerneral first writes the mode code alone, then reads the tag back through N_Read.
 * N_Write and N_Read each build an NdefMessage and hand it to read_writeTag, which either talks to
 * an Ndef tag or formats an NdefFormatable one.
 */
package nfc.api.general_fun;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import java.io.IOException;
import java.nio.charset.Charset;

public class Ndef_Wite_Read {
	/**
	 * Wraps Payload in one MIME record of type melrato/odin with an empty id and writes it to the
	 * tag carried by the intent.
	 */
	public static boolean N_Write(byte[] Payload, Intent ndet_intent){
		Tag tag =(Tag)ndet_intent.getParcelableExtra (NfcAdapter.EXTRA_TAG);
        NdefRecord[] records ={ new NdefRecord (NdefRecord.TNF_MIME_MEDIA,
                "melrato/odin".getBytes(Charset.forName("US-ASCII")),
                new byte[0], Payload)};
        NdefMessage message = new NdefMessage(records );

		// read_writeTag hands back the message only when its write path completed, so any null
		// result becomes false here.
		return Ndef_Wite_Read.read_writeTag(message,tag, "write") != null;
	}
	public static byte[] N_Read(Intent ndef_intent){
		Tag tag = (Tag)ndef_intent.getParcelableExtra (NfcAdapter.EXTRA_TAG);
		// The payload here is empty because only the "read" mode matters; this message is written
		// only when the tag is formattable rather than Ndef, and that formatting happens even in
		// read mode.
		NdefRecord[] records ={ new NdefRecord (NdefRecord.TNF_MIME_MEDIA,
                "melrato/odin".getBytes(Charset.forName("US-ASCII")),
                new byte[0], "".getBytes())};
        NdefMessage message = new NdefMessage(records );
		NdefMessage read_msg=Ndef_Wite_Read.read_writeTag(message, tag, "read");
		// Only the first record's payload is returned, and any further records on the tag are
		// ignored.
		byte[] GetStr =read_msg.getRecords()[0].getPayload();
		return GetStr;
	}
	public static boolean Write_General (Intent pass_intent, 
					String inputStr, byte[] modeCode){
		// The string is encoded with the platform default charset.
		byte[] data =inputStr.getBytes();
		// The buffer holds modeCode followed by the string bytes. For modeCode {0x01,0x02} and
		// "AB", the length is 4: indices 0–1 come from modeCode and indices 2–3 come from
		// data[i-2].
		byte[] combineCode =new byte[data.length+modeCode.length];
		for(int i=0; i<combineCode.length; i++){
			if(i<modeCode.length){
				combineCode[i] =modeCode[i];
			}else{
				combineCode[i]=data[i-modeCode.length];
			}
		}
		return Ndef_Wite_Read.N_Write(combineCode, pass_intent);
	}
	public static byte[] Read_gerneral(Intent pass_Intent, byte[] modeCode){
		// The write result is discarded, and the read then runs on the same Tag taken from the
		// same intent.
		Ndef_Wite_Read.N_Write(modeCode, pass_Intent);
		byte[] result =Ndef_Wite_Read.N_Read(pass_Intent);
		return result;
	}
	

	
	/**
	 * Read_Write must be exactly "read" or "write"; any other value only connects and closes. A
	 * non-Ndef but formattable tag is formatted with message in either mode. All exceptions are
	 * swallowed: the result is message after a write, and null after a failed write or read.
	 */
	public static NdefMessage read_writeTag (NdefMessage message, Tag tag, String Read_Write) { 
        int siz = message.toByteArray().length;
        NdefMessage read_msg=null;
        try {
                Ndef ndef = Ndef.get(tag);
                if (ndef!=null) {
                        ndef.connect();
                        ndef.isWritable();
                        ndef.getMaxSize();
                        if(Read_Write.equals("read")){                	
                        	read_msg=ndef.getNdefMessage();
                        }
                        if(Read_Write.equals("write")){
                        	ndef.writeNdefMessage(message);
                        	read_msg=message;
                        }
                        ndef.close();
                } else {
                        NdefFormatable format = NdefFormatable.get(tag);
                        if (format!=null) {
                                try {
                                        format.connect();
                                        format.format(message);
                                        format.close();
                                        // Only write mode reports success after formatting, so a
                                        // read on a formattable tag returns null even when format
                                        // succeeds.
                                        if(Read_Write.equals("write")) read_msg=message;
                                } catch (IOException e) {
                                        
                                }
                        }
                }
        } catch (Exception e) {
               
        }
		return read_msg;
    }   
}
