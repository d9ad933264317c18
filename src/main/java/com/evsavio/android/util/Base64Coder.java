package com.evsavio.android.util;

import java.io.UnsupportedEncodingException;

public class Base64Coder {
	
	// Mapping table from 6-bit nibbles to Base64 characters.
	private static char[] alphabet = new char[64];
	
	// Mapping table from Base64 characters to 6-bit nibbles.
	private static byte[] decodeTable = new byte[128];
	
	// Initialize the table above.
	static {
        int idx = 0;

		for (char c='A'; c<='Z'; c++){
            alphabet[idx++] = c;
        }
		
		for (char c='a'; c<='z'; c++){
            alphabet[idx++] = c;
        }
		
		for (char c='0'; c<='9'; c++){
            alphabet[idx++] = c;
        }
		
		alphabet[idx++] = '+';
		alphabet[idx++] = '/';
		
		for (int i=0; i<decodeTable.length; i++){
            decodeTable[i] = -1;
        }
		
		// Characters outside the alphabet keep -1 and are rejected by decode; the table only
		// covers ASCII, hence the >127 check there.
		for (int i=0; i<64; i++){
            decodeTable[alphabet[i]] = (byte)i;
        }
	}
	
	// Encodes a string into Base64 format.
	// No blanks or line breaks are inserted.
	// @param s  a String to be encoded.
	// @return   A String with the Base64 encoded data.
	public static String encodeString (String s) {
		// Uses the platform default charset, so output can differ across devices for non-ASCII
		// text.
		return new String(encode(s.getBytes()));
	}
	
	/**
     * Encodes a string into Base64 format.
     * No blanks or line breaks are inserted.
     * @param s  a String to be encoded.
     * @return   A String with the Base64 encoded data.
     */
    public static String encodeString (String s, String charset) throws UnsupportedEncodingException {
        return new String(encode(s.getBytes(charset)));
    }
	
	// Encodes a byte array into Base64 format.
	// No blanks or line breaks are inserted.
	// @param in  an array containing the data bytes to be encoded.
	// @return    A character array with the Base64 encoded data.
	public static char[] encode (byte[] in) {
		return encode (in, in.length);
	}
	
	// Encodes a byte array into Base64 format.
	// No blanks or line breaks are inserted.
	// @param in  an array containing the data bytes to be encoded.
	// @param iLen  number of bytes to process in <code>in</code>.
	// @return    A character array with the Base64 encoded data.
	public static char[] encode (byte[] in, int iLen) {
		// Example: 4 input bytes give 6 data characters ((16+2)/3) and 8 output characters, so the
		// last two become '='.
		int oDataLen = (iLen*4+2)/3;	   // output length without padding
		int oLen = ((iLen+2)/3)*4;	   // output length including padding
		char[] out = new char[oLen];
		int ip = 0;
		int op = 0;
		
		while (ip < iLen) {
			int i0 = in[ip++] & 0xff;
			// Missing trailing bytes read as zero; their characters are replaced by '=' via
			// oDataLen below.
			int i1 = ip < iLen ? in[ip++] & 0xff : 0;
			int i2 = ip < iLen ? in[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3F;
			
			out[op++] = alphabet[o0];
			out[op++] = alphabet[o1];
			out[op] = op < oDataLen ? alphabet[o2] : '=';
            ++op;
			out[op] = op < oDataLen ? alphabet[o3] : '=';
            ++op;
		}
		
		return out;
	}
	
	// Decodes a string from Base64 format.
	// @param s  a Base64 String to be decoded.
	// @return   A String containing the decoded data.
	// @throws   IllegalArgumentException	if the input is not valid Base64 encoded data.
	public static String decodeString (String s) {
		return new String(decode(s));
	}
	
	// Decodes a byte array from Base64 format.
	// @param s  a Base64 String to be decoded.
	// @return   An array containing the decoded data bytes.
	// @throws   IllegalArgumentException	if the input is not valid Base64 encoded data.
	public static byte[] decode (String s) {
		return decode (s.toCharArray());
	}
	
	// Decodes a byte array from Base64 format.
	// No blanks or line breaks are allowed within the Base64 encoded data.
	// @param in  a character array containing the Base64 encoded data.
	// @return    An array containing the decoded data bytes.
	// @throws    IllegalArgumentException if the input is not valid Base64 encoded data.
	public static byte[] decode (char[] in) {
		int iLen = in.length;
		
		if (iLen%4 != 0){
            throw new IllegalArgumentException ("Length of Base64 encoded input string is not a multiple of 4.");
        }
		
		// Strips all trailing '=' characters, not only up to two, before the length is recomputed.
		while (iLen>0 && in[iLen-1]=='=') {
			iLen--;
		}
		
		// Example: "QUJD" gives 3 bytes; "QUI=" trims to 3 characters and gives 2 bytes.
		int oLen = (iLen*3) / 4;
		byte[] out = new byte[oLen];
		int ip = 0;
		int op = 0;
		
		while (ip < iLen) {
			int i0 = in[ip++];
			int i1 = in[ip++];
			// Missing trailing characters decode as 'A' (zero bits), and the op < oLen checks drop
			// the bytes they would add.
			int i2 = ip < iLen ? in[ip++] : 'A';
			int i3 = ip < iLen ? in[ip++] : 'A';
			if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127){
                throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
            }
			
			int b0 = decodeTable[i0];
			int b1 = decodeTable[i1];
			int b2 = decodeTable[i2];
			int b3 = decodeTable[i3];
			
			if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0){
                throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
            }
			
			int o0 = ( b0 <<2) | (b1>>>4);
			int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
			int o2 = ((b2 & 3)<<6) | b3;
			out[op++] = (byte)o0;
			
			if(op < oLen){
                out[op++] = (byte)o1;
            }
			
			if(op < oLen){
                out[op++] = (byte)o2;
            }
		}
		
		return out;
	}
}
