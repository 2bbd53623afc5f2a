/*
 * Makes and checks a keyed MD5 signature. The source bytes are XORed with the repeating key bytes,
 * hashed with MD5 and written as 32 lowercase hex characters; verify recomputes the signature and
 * compares it. The static Applymd5 hashes GBK-encoded text with no XOR step, and main prints both
 * results for a sample input.
 */
package com.brinofen.sso.filter;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SignatureException;

public class HiMD5SignatureService implements HiSignatureService{
	
	 
	/**
	 * Prints the XOR-keyed signature next to the plain MD5 of the same text with the key appended,
	 * so the two schemes can be compared.
	 */
	public static void main(String[] args){
		String time="2293688720250";
		try{
			
			HiMD5SignatureService hs = new HiMD5SignatureService("YOUR_MD5_KEY");
			String MD5 = hs.signature(time+"91800000068"+"我撒大厦的");
			String applyMD5 = Applymd5(time+"91800000068"+"我撒大厦的"+"YOUR_MD5_KEY");
			System.out.println("Applymd5 : "+applyMD5);
			System.out.println("MD5 : "+MD5);
		}catch(Exception e){
			System.out.println("SET MD5 ERROR");
		}
	}
	
	
	
	/**
	 * Every signature and verify call goes through checkKey first, which throws SignatureException
	 * when the key is null.
	 */
	private String key = null;
	
	private Logger logerr = HiLog.getErrorLogger("WEBPAYSSO.log");
	  
	public HiMD5SignatureService(String key){
		this.key = key;
	}

	// XORs each source byte with the key bytes, repeating the key as needed
	private byte[] XOREncode(String source ,String key){
		// getBytes uses the platform default charset, so a signature over non-ASCII text depends
		// on that charset.
		byte[] sourceByte = source.getBytes();
		byte[] keyByte = key.getBytes();
		int sLength = sourceByte.length;
		int kLength = keyByte.length;
		int j = 0;
	      for (int i = 0; i < sLength; i++) {
	          if (j >= kLength) {
	              j = 0;
	          }
	          sourceByte[i] = (byte) (sourceByte[i] ^ keyByte[j]);
	          j++;
	      }
		return sourceByte;
	}
	
	
    private static final char[] hexDigits = { 
        '0', '1', '2', '3', '4', '5', '6', 
        '7', '8', '9', 'a', 'b', 'c', 'd', 
        'e', 'f' };
	public String signature(String source) throws SignatureException{
		checkKey();
		byte[] sourceByte = XOREncode(source,key);
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			logerr.error("signature failed");
			e.printStackTrace();
		}
        md.update(sourceByte);
        byte tmp[] = md.digest();
        char chars[] = new char[tmp.length * 2];
        int k = 0;
        for(int i= 0; i < tmp.length; i++)
        {
            byte digestByte = tmp[i];
            // Each digest byte becomes two characters, high nibble first; the & 0xf drops the sign
            // bits left by >>>. For example, byte 0xA5 gives "a5".
            chars[k++] = hexDigits[digestByte >>> 4 & 0xf];
            chars[k++] = hexDigits[digestByte & 0xf];
        }
		return new String(chars); 
	}
	private void checkKey() throws SignatureException{
		if(key!=null){
			return;
		}
		logerr.error("checkKey failed,md5 key is null");
		throw new SignatureException("md5 key  cat not  be null");
	}
	/**
	 * The comparison is case-sensitive against lowercase hex, and a null sign returns false.
	 */
	public boolean verify(String source, String sign) throws SignatureException {
		checkKey();
		return signature( source).equals(sign);
	}
	
	/**
	 * Unlike signature, this uses no key or XOR step and encodes the text as GBK before hashing.
	 */
	public  static String Applymd5(String text) throws UnsupportedEncodingException {
		MessageDigest msgDigest = null;

		try {
			msgDigest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			throw new IllegalStateException("System doesn't support MD5 algorithm.");
		}

		msgDigest.update(text.getBytes("GBK"));

		byte[] bytes = msgDigest.digest();

		String md5Str = new String();

		for (int i = 0; i < bytes.length; i++) {
			byte tb = bytes[i];
			// The same nibble-to-hex mapping as hexDigits, built by arithmetic: values 10 to 15
			// map to 'a' through 'f'.
			char tmpChar = (char) ((tb >>> 4) & 0xF);
			char high;
			if (tmpChar >= 10)
				high = ((char) ('a' + tmpChar - 10));
			else {
				high = ((char) ('0' + tmpChar));
			}

			md5Str += high;

			tmpChar = (char) (tb & 0xF);
			char low;
			if (tmpChar >= 10)
				low = ((char) ('a' + tmpChar - 10));
			else {
				low = ((char) ('0' + tmpChar));
			}

			md5Str += low;
		}

		return md5Str;
	}
}
