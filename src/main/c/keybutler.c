/*
 * libKeyButler_1: the natives of nfc.ndk.fun.NDKactivity that the app calls.
 * Built with: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *             -o libKeyButler_1.so src/main/c/keybutler.c -lcrypto
 *
 * What each one computes (the simulated lock in stubs/ computes the same):
 *   AES          AES-128-ECB with key[0..16). CallAesEncrypt pads with PKCS#5 (= AESencrypt.AES_encrypt);
 *                CallAesDecrypt has no padding and decrypts the whole 16-byte blocks of data (a trailing
 *                part block is dropped) (= AESencrypt.AES_Decrypt). With a null or short key both return a
 *                copy of data (null data: an empty array); no native throws.
 *   MAC          HMAC-SHA256(key, msg), first 16 bytes (CallHashHMacFix).
 *   CRC          CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF, no reflection, xorout 0), big-endian, 2 bytes.
 *   APDUs        byteWrapNDEF(rec)    = 00 D6 00 00 Lc 00 00 || msg   (= IdoDep_Access.Wrap_NDEF)
 *                byteWrapNDEF2nd(rec) = 00 D6 00 00 02 NLEN_hi NLEN_lo (= IdoDep_Access.Wrap_NDEF_2nd)
 *                where msg = rec || GlobalVar.Protocol_Version if GlobalVar.Protocol_07, else rec; NLEN = |msg|;
 *                Lc = |msg| + 2.
 *   Records      precode(mime, L) = D2, |mime|, L (+2 if GlobalVar.Protocol_07), mime   (= MimeTypeWrape.MimeTypePrecode)
 *                NoDataCombine(cmd, mime) = precode(mime, 2) || cmd
 *                pairing record = precode(GlobalVar.MimeType, 103) || 01 01 64 || DIN16 DN16 FID16 time4
 *                                 UserNM16 App_Key_Seed16 OriginalCode16        (= IdoDep_Interface.PairingIn)
 *                CallPairingIn(DIN, DN, UserNM): that record with FID = API_DB_Check_Write.FID,
 *                    time = API_Pairing.newTime, seed = API_SHA204.App_Key_Seed,
 *                    OriginalCode = IdoDep_Interface.OriginalCode as they are now (missing ones: zeros)
 *                NDKPairingStart(DIN, DN, UserNM, FID, time, seed, OriginalCode, MimeHdr):
 *                    byteWrapNDEF(MimeHdr || 01 01 64 || DIN DN FID time UserNM seed OriginalCode)
 *   Reply data   d[k] = Code[|mime| + 7 + k]  (Code = reply record || 90 00).
 *   Pairing      transport key Kp = SHA-256(App_Key || OriginalCode16 || newTime4)[0..16).
 *                The lock sends d[0..16) DID, d[16..32) AES-ECB_Kp(K0) (one block, no padding), d[32..48) random,
 *                d[48] SN, d[49..53) RollingNO, where K0 is the admin key (DID_FID_Key).
 *                CallPairingResponse(Code, RandomSimNO, App_Key, OriginalCode, mime, newTime, variant) returns 53 bytes:
 *                [0..16)  AES-ECB_{RandomSimNO[0..16)}(K0)  (SDID_FID_Key, the stored form of K0)
 *                [16..32) d[0..16)  DID
 *                [32..48) d[32..48) lock random
 *                [48]     d[48]     SN
 *                [49..53) d[49..53) RollingNO
 *                null when Code is too short or a key argument is missing. variant is not used.
 *   IPA          transport key Ki = SHA-256(App_Key || OriginalCode_IPA16 || auth_time4 || d[48..64))[0..16).
 *                The lock sends d[32..48) = AES-ECB_Ki(K) (one block), K the new phone's DID_FID_Key.
 *                CallIPAResponse(Code, mime, auth_time, OriginalCode_IPA, App_Key, variant) returns K (16 bytes),
 *                null when Code is too short or a key argument is missing. variant is not used.
 *   Auth         CallAuthResponse(Code, RandomSimNO, SDID_FID_Key, mime) =
 *                HMAC-SHA256(AES-ECB^-1_{RandomSimNO}(SDID_FID_Key[0..16)), d[32..48) Challenge1)[0..16),
 *                null when Code is too short or a key is missing.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

typedef unsigned char u8;

/* a malloc'd copy of a Java byte[] (never NULL; *len = 0 for a null array) */
static u8 *get_bytes(JNIEnv *env, jbyteArray a, int *len)
{
	int n = a ? (*env)->GetArrayLength(env, a) : 0;
	u8 *p = malloc(n > 0 ? n : 1);
	if (n > 0)
		(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)p);
	*len = n;
	return p;
}

static jbyteArray new_bytes(JNIEnv *env, const u8 *p, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	if (a && len > 0)
		(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
	return a;
}

/* copies src into dst[0..n), zero-padded */
static void put(u8 *dst, const u8 *src, int srclen, int n)
{
	memset(dst, 0, n);
	if (src)
		memcpy(dst, src, srclen < n ? srclen : n);
}

/* the static field of a class of the app, or NULL (pending exceptions are cleared) */
static jobject static_object(JNIEnv *env, const char *cls_name, const char *field, const char *sig)
{
	jobject o = NULL;
	jclass cls = (*env)->FindClass(env, cls_name);
	if (cls) {
		jfieldID id = (*env)->GetStaticFieldID(env, cls, field, sig);
		if (id)
			o = (*env)->GetStaticObjectField(env, cls, id);
		(*env)->DeleteLocalRef(env, cls);
	}
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	return o;
}

/* copies a static byte[] field into out[0..n), zero-padded */
static void static_bytes(JNIEnv *env, const char *cls_name, const char *field, u8 *out, int n)
{
	int len;
	jbyteArray a = static_object(env, cls_name, field, "[B");
	u8 *p = get_bytes(env, a, &len);
	put(out, p, len, n);
	free(p);
}

/* GlobalVar.Protocol_07 */
static int protocol_07(JNIEnv *env)
{
	jboolean on = JNI_FALSE;
	jclass cls = (*env)->FindClass(env, "nfc/api/GlobalVar");
	if (cls) {
		jfieldID id = (*env)->GetStaticFieldID(env, cls, "Protocol_07", "Z");
		if (id)
			on = (*env)->GetStaticBooleanField(env, cls, id);
		(*env)->DeleteLocalRef(env, cls);
	}
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	return on == JNI_TRUE;
}

/* GlobalVar.Protocol_07 ? GlobalVar.Protocol_Version (malloc'd) : nothing */
static u8 *protocol_version(JNIEnv *env, int *len)
{
	if (!protocol_07(env)) {
		*len = 0;
		return malloc(1);
	}
	return get_bytes(env, static_object(env, "nfc/api/GlobalVar", "Protocol_Version", "[B"), len);
}

/* D2, |mime|, L (+2 from protocol 07), mime -> out; returns its length */
static int precode(JNIEnv *env, const u8 *mime, int mlen, int data_len, u8 *out)
{
	if (protocol_07(env))
		data_len += 2;
	if (mlen > 0 && mime != out + 3)
		memmove(out + 3, mime, mlen);
	out[0] = 0xD2;
	out[1] = (u8)mlen;
	out[2] = (u8)data_len;
	return mlen + 3;
}

/* 00 D6 00 00 Lc 00 00 || rec [|| version] */
static jbyteArray wrap_ndef(JNIEnv *env, const u8 *rec, int len)
{
	int vlen;
	u8 *ver = protocol_version(env, &vlen);
	int mlen = len + vlen;
	u8 *apdu = malloc(mlen + 7);
	jbyteArray out;
	apdu[0] = 0x00; apdu[1] = 0xD6; apdu[2] = 0x00; apdu[3] = 0x00;
	apdu[4] = (u8)(mlen + 2);
	apdu[5] = 0x00; apdu[6] = 0x00;
	memcpy(apdu + 7, rec, len);
	memcpy(apdu + 7 + len, ver, vlen);
	out = new_bytes(env, apdu, mlen + 7);
	free(apdu);
	free(ver);
	return out;
}

/* AES-128-ECB of data with key[0..16); returns the output length, -1 on error */
static int aes(int enc, int pad, const u8 *key, const u8 *in, int len, u8 *out)
{
	int n1 = 0, n2 = 0, ok;
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	if (!ctx)
		return -1;
	ok = EVP_CipherInit_ex(ctx, EVP_aes_128_ecb(), NULL, key, NULL, enc)
		&& EVP_CIPHER_CTX_set_padding(ctx, pad)
		&& EVP_CipherUpdate(ctx, out, &n1, in, len)
		&& EVP_CipherFinal_ex(ctx, out + n1, &n2);
	EVP_CIPHER_CTX_free(ctx);
	return ok ? n1 + n2 : -1;
}

/* one 16-byte block, no padding */
static int aes_block(int enc, const u8 *key, const u8 *in, u8 *out)
{
	return aes(enc, 0, key, in, 16, out) == 16;
}

/* SHA-256 of the concatenation of up to four parts */
static void sha256(const u8 *a, int al, const u8 *b, int bl, const u8 *c, int cl, const u8 *d, int dl, u8 *out)
{
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	memset(out, 0, 32);
	if (!ctx)
		return;
	EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
	EVP_DigestUpdate(ctx, a, al);
	EVP_DigestUpdate(ctx, b, bl);
	EVP_DigestUpdate(ctx, c, cl);
	EVP_DigestUpdate(ctx, d, dl);
	EVP_DigestFinal_ex(ctx, out, NULL);
	EVP_MD_CTX_free(ctx);
}

/* HMAC-SHA256(key, msg)[0..16) */
static int mac16(const u8 *key, int klen, const u8 *msg, int mlen, u8 *out)
{
	u8 md[EVP_MAX_MD_SIZE];
	unsigned int n = 0;
	if (!HMAC(EVP_sha256(), key, klen, msg, mlen, md, &n) || n < 16)
		return 0;
	memcpy(out, md, 16);
	return 1;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_byteWrapNDEF(JNIEnv *env, jclass cls, jbyteArray rec)
{
	int len;
	u8 *r = get_bytes(env, rec, &len);
	jbyteArray out = wrap_ndef(env, r, len);
	free(r);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_byteWrapNDEF2nd(JNIEnv *env, jclass cls, jbyteArray rec)
{
	int vlen, len = rec ? (*env)->GetArrayLength(env, rec) : 0;
	u8 apdu[7] = { 0x00, 0xD6, 0x00, 0x00, 0x02, 0, 0 };
	free(protocol_version(env, &vlen));
	len += vlen;
	apdu[5] = (u8)(len >> 8);
	apdu[6] = (u8)len;
	return new_bytes(env, apdu, 7);
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_NoDataCombine(JNIEnv *env, jclass cls, jbyteArray cmd, jbyteArray mime)
{
	int clen, mlen, n;
	u8 *c = get_bytes(env, cmd, &clen), *m = get_bytes(env, mime, &mlen);
	u8 *rec = malloc(mlen + 3 + clen);
	jbyteArray out;
	n = precode(env, m, mlen, 2, rec);
	memcpy(rec + n, c, clen);
	out = new_bytes(env, rec, n + clen);
	free(rec); free(c); free(m);
	return out;
}

/* MimeHdr || 01 01 64 || DIN DN FID time UserNM seed OriginalCode (fields zero-padded) */
static int pairing_record(u8 *rec, const u8 *hdr, int hlen, u8 *const f[7], const int flen[7])
{
	static const int size[7] = { 16, 16, 16, 4, 16, 16, 16 };
	int i, n = hlen;
	memcpy(rec, hdr, hlen);
	rec[n++] = 0x01; rec[n++] = 0x01; rec[n++] = 100;
	for (i = 0; i < 7; i++) {
		put(rec + n, f[i], flen[i], size[i]);
		n += size[i];
	}
	return n;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallPairingIn(JNIEnv *env, jclass cls, jbyteArray din, jbyteArray dn, jbyteArray user)
{
	u8 fid[16], time[4], seed[16], oc[16], *f[7], *hdr, *rec;
	int flen[7] = { 0, 0, 16, 4, 0, 16, 16 }, mlen = 0, hlen;
	jbyteArray out;
	jstring s = static_object(env, "nfc/api/GlobalVar", "MimeType", "Ljava/lang/String;");
	if (s)
		mlen = (*env)->GetStringUTFLength(env, s);
	hdr = malloc(mlen + 4);
	rec = malloc(mlen + 3 + 103);
	if (s)
		(*env)->GetStringUTFRegion(env, s, 0, (*env)->GetStringLength(env, s), (char *)hdr + 3);
	hlen = precode(env, hdr + 3, mlen, 103, hdr);
	static_bytes(env, "nfc/api/API_DB_Check_Write", "FID", fid, 16);
	static_bytes(env, "nfc/api/API_Pairing", "newTime", time, 4);
	static_bytes(env, "nfc/api/API_SHA204", "App_Key_Seed", seed, 16);
	static_bytes(env, "nfc/api/IdoDep_Interface", "OriginalCode", oc, 16);
	f[0] = get_bytes(env, din, &flen[0]);
	f[1] = get_bytes(env, dn, &flen[1]);
	f[2] = fid; f[3] = time;
	f[4] = get_bytes(env, user, &flen[4]);
	f[5] = seed; f[6] = oc;
	out = new_bytes(env, rec, pairing_record(rec, hdr, hlen, f, flen));
	free(f[0]); free(f[1]); free(f[4]); free(hdr); free(rec);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_NDKPairingStart(JNIEnv *env, jclass cls, jbyteArray din, jbyteArray dn,
		jbyteArray user, jbyteArray fid, jbyteArray time, jbyteArray seed, jbyteArray oc, jbyteArray mimeHdr)
{
	jbyteArray args[7] = { din, dn, fid, time, user, seed, oc };
	u8 *f[7], *hdr, *rec;
	int flen[7], hlen, i, n;
	jbyteArray out;
	for (i = 0; i < 7; i++)
		f[i] = get_bytes(env, args[i], &flen[i]);
	hdr = get_bytes(env, mimeHdr, &hlen);
	rec = malloc(hlen + 103);
	n = pairing_record(rec, hdr, hlen, f, flen);
	out = wrap_ndef(env, rec, n);
	for (i = 0; i < 7; i++)
		free(f[i]);
	free(hdr); free(rec);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallPairingResponse(JNIEnv *env, jclass cls, jbyteArray code,
		jbyteArray randomSimNO, jbyteArray appKey, jbyteArray originalCode, jbyteArray mime, jbyteArray newTime, jbyteArray variant)
{
	int clen, rlen, klen, olen, tlen, mlen = mime ? (*env)->GetArrayLength(env, mime) : 0;
	u8 *c = get_bytes(env, code, &clen), *r = get_bytes(env, randomSimNO, &rlen), *k = get_bytes(env, appKey, &klen);
	u8 *o = get_bytes(env, originalCode, &olen), *t = get_bytes(env, newTime, &tlen);
	u8 h[32], k0[16], out[53];
	const u8 *d = c + mlen + 7;
	jbyteArray res = NULL;
	if (clen >= mlen + 7 + 53 && rlen >= 16 && klen > 0 && olen >= 16 && tlen >= 4) {
		sha256(k, klen, o, 16, t, 4, NULL, 0, h);
		if (aes_block(0, h, d + 16, k0) && aes_block(1, r, k0, out)) {
			memcpy(out + 16, d, 16);
			memcpy(out + 32, d + 32, 16);
			memcpy(out + 48, d + 48, 5);
			res = new_bytes(env, out, 53);
		}
	}
	free(c); free(r); free(k); free(o); free(t);
	return res;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallIPAResponse(JNIEnv *env, jclass cls, jbyteArray code,
		jbyteArray mime, jbyteArray authTime, jbyteArray originalCode, jbyteArray appKey, jbyteArray variant)
{
	int clen, tlen, olen, klen, mlen = mime ? (*env)->GetArrayLength(env, mime) : 0;
	u8 *c = get_bytes(env, code, &clen), *t = get_bytes(env, authTime, &tlen);
	u8 *o = get_bytes(env, originalCode, &olen), *k = get_bytes(env, appKey, &klen);
	u8 h[32], key[16];
	const u8 *d = c + mlen + 7;
	jbyteArray res = NULL;
	if (clen >= mlen + 7 + 64 && tlen >= 4 && olen >= 16 && klen > 0) {
		sha256(k, klen, o, 16, t, 4, d + 48, 16, h);
		if (aes_block(0, h, d + 32, key))
			res = new_bytes(env, key, 16);
	}
	free(c); free(t); free(o); free(k);
	return res;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallAuthResponse(JNIEnv *env, jclass cls, jbyteArray code,
		jbyteArray randomSimNO, jbyteArray sKey, jbyteArray mime)
{
	int clen, rlen, slen, mlen = mime ? (*env)->GetArrayLength(env, mime) : 0;
	u8 *c = get_bytes(env, code, &clen), *r = get_bytes(env, randomSimNO, &rlen), *s = get_bytes(env, sKey, &slen);
	u8 key[16], out[16];
	jbyteArray res = NULL;
	if (clen >= mlen + 7 + 48 && rlen >= 16 && slen >= 16
			&& aes_block(0, r, s, key) && mac16(key, 16, c + mlen + 7 + 32, 16, out))
		res = new_bytes(env, out, 16);
	free(c); free(r); free(s);
	return res;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallHashHMacFix(JNIEnv *env, jclass cls, jbyteArray msg, jbyteArray key)
{
	int mlen, klen;
	u8 *m = get_bytes(env, msg, &mlen), *k = get_bytes(env, key, &klen), out[16];
	jbyteArray res = mac16(k, klen, m, mlen, out) ? new_bytes(env, out, 16) : NULL;
	free(m); free(k);
	return res;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallAesEncrypt(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key)
{
	int dlen, klen, n = -1;
	u8 *d = get_bytes(env, data, &dlen), *k = get_bytes(env, key, &klen), *out = malloc(dlen + 16);
	jbyteArray res;
	if (klen >= 16)
		n = aes(1, 1, k, d, dlen, out);
	res = n >= 0 ? new_bytes(env, out, n) : new_bytes(env, d, dlen);
	free(d); free(k); free(out);
	return res;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallAesDecrypt(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray data)
{
	int dlen, klen, n = -1;
	u8 *k = get_bytes(env, key, &klen), *d = get_bytes(env, data, &dlen), *out = malloc(dlen + 16);
	jbyteArray res;
	if (klen >= 16)
		n = aes(0, 0, k, d, dlen / 16 * 16, out);
	res = n >= 0 ? new_bytes(env, out, n) : new_bytes(env, d, dlen);
	free(k); free(d); free(out);
	return res;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallCRC(JNIEnv *env, jclass cls, jbyteArray data)
{
	int len, i, b;
	u8 *d = get_bytes(env, data, &len), out[2];
	unsigned int crc = 0xFFFF;
	for (i = 0; i < len; i++) {
		crc ^= (unsigned int)d[i] << 8;
		for (b = 0; b < 8; b++)
			crc = (crc & 0x8000) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
	}
	out[0] = (u8)(crc >> 8);
	out[1] = (u8)crc;
	free(d);
	return new_bytes(env, out, 2);
}
