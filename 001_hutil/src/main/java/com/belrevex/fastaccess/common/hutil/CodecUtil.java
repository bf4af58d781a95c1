/*
 * Gives stateless static helpers for hashing and encoding. They cover MD5 hex, optionally
 * repeated, and Base64 in standard and URL-safe forms over UTF-8 text. They also cover SHA-1 as
 * lowercase hex and HMAC-SHA1 rendered as Base64. The only shared state is the two constant
 * algorithm names used by the SHA-1 and HMAC methods.
 */
package com.belrevex.fastaccess.common.hutil;

import com.google.common.base.Charsets;
import com.belrevex.fastaccess.common.returnvalue.exception.HException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class CodecUtil {
	/**
	 * md5加密
	 * @param data 要加密的数据
	 * @param times 加密次数
	 * @return
	 */
	public static String encryptToMd5(String data,int times){
		String result = data;
		// Each round hashes the previous hex string, not raw bytes, so times 2 gives
		// md5Hex(md5Hex(data)). A times of 0 or less returns data unchanged.
		for(int i=0;i<times;i++){
			result = DigestUtils.md5Hex(result);
		}
		return result;
	}
	
	public static String encryptToMd5(String data){
    	return DigestUtils.md5Hex(data);
	}
	
	/**
	 * base64编码
	 * @param data
	 * @return
	 */
	public static String encodeBase64(String data) {
		return new String(Base64.encodeBase64(data.getBytes(Charsets.UTF_8)),
				Charsets.UTF_8);
	}

	/**
	 * base64解码
	 * @param data
	 * @return
	 */
	public static String decodeBase64(String data) {
		// The decoded bytes are read as UTF-8, so text round-trips only when it was encoded the
		// same way, as encodeBase64 does.
		return new String(Base64.decodeBase64(data.getBytes(Charsets.UTF_8)),
				Charsets.UTF_8);
	}

	/**
	 * 安全的base64编码，即在URL中使用的base64编码
	 * @param data
	 * @return
	 */
	public static String encodeSafeBase64(String data) {
		// The URL-safe alphabet uses - and _ in place of + and / and writes no trailing = padding.
		return Base64.encodeBase64URLSafeString((data.getBytes(Charsets.UTF_8)));
	}
	
	private static String SHA1_ALGORITHM = "SHA-1";
    private static String HmacSHA1_ALGORITHM = "HmacSHA1";
    
    public static String SHA1(String inStr) {
        MessageDigest md = null;
        String outStr = null;
        try {
            md = MessageDigest.getInstance(SHA1_ALGORITHM);
            // getBytes() here uses the platform default charset rather than UTF-8, so non-ASCII
            // input can hash differently across platforms.
            byte[] digest = md.digest(inStr.getBytes());
            outStr = convertToHex(digest);
        } 
        catch (NoSuchAlgorithmException nsae) {
            // An unavailable algorithm is printed and the method returns null.
            nsae.printStackTrace();
        }
        return outStr;
    }
    /**
	 * 以hmac-sha1 base64方式加密
	 * 
	 * @param context
	 *            加密的上下文
	 * @param secretKeyStr
	 *            用来加密的密钥
	 * @return 加密后并base64的字符串
	 */
	public static String hmacSha1Base64(String context, String secretKeyStr) {
		try {
			Mac mac = Mac.getInstance(HmacSHA1_ALGORITHM);
			// The key bytes are the UTF-8 encoding of secretKeyStr, bound to the same algorithm
			// the Mac reports.
			SecretKey secretKey = new SecretKeySpec(secretKeyStr.getBytes("utf-8"), mac.getAlgorithm());
			mac.init(secretKey);
			byte[] text = context.getBytes("utf-8");
			return Base64.encodeBase64String(mac.doFinal(text)); // Base64编码
		} catch (Exception e) {
			// Every failure, whether a missing algorithm, a bad key or an encoding error, is
			// rethrown wrapped in HException.
			throw new HException(e);
		}
	}
    

    /**
     *  将字节数组转换为小写十六进制字符串
     */
    private static String convertToHex(byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            // %02x prints each byte as two hex digits, treating it as unsigned: byte 10 gives "0a"
            // and byte -1 gives "ff".
            formatter.format("%02x", b);
        }
        String hexString = formatter.toString();
        // clean up
        formatter.close();
        return hexString;
    }
}
