/*
 * Builds the bytes that precede a MIME-typed payload: a fixed first byte, the type length, the
 * payload length (plus 2 under Protocol_07), then the type's bytes in the platform default
 * charset.
 */
package nfc.api;

import java.math.BigInteger;

public class MimeTypeWrape {
			public static byte[] MimeTypePrecode(String MimeType, int data_Len)
			{
				byte[] byte_mimeType;
				byte[] mimeType_lenCode;
				int Code_len;
				byte[] NDEF_precode;
				byte[] data_lenCode, top_3;
				if(GlobalVar.Protocol_07)  data_Len += 2;
				data_lenCode =  BigInteger.valueOf(data_Len).toByteArray();
				byte_mimeType = MimeType.getBytes();
				mimeType_lenCode = BigInteger.valueOf(byte_mimeType.length).toByteArray();
				Code_len = byte_mimeType.length + 3;
				NDEF_precode = new byte[Code_len];
				
				// toByteArray gives the shortest signed big-endian form, so lengths 128–255 come
				// out as {0x00, n} and index 1 holds n; for example, 200 becomes {0x00, 0xC8}.
				if(data_Len > 127)
					top_3  = new byte[] { (byte)0xd2, mimeType_lenCode[0], data_lenCode[1] };
				else
					top_3  = new byte[] { (byte)0xd2, mimeType_lenCode[0], data_lenCode[0] };
				for(int i =0; i < Code_len; i++)
				{
					if(i < 3)
						NDEF_precode[i] = top_3[i];
					else
						NDEF_precode[i] = byte_mimeType[i-3];
				}
				
				return NDEF_precode;
			}
}
