package com.evsavio.android;

public class Base64Coder {
  private static char[] encodeTable = new char[64];
  private static byte[] decodeTable;

  static {
    int i = 0;
    for (char c = 'A'; c <= 'Z'; c++) {
      encodeTable[i++] = c;
    }
    for (char c = 'a'; c <= 'z'; c++) {
      encodeTable[i++] = c;
    }
    for (char c = '0'; c <= '9'; c++) {
      encodeTable[i++] = c;
    }
    encodeTable[i++] = '+';
    encodeTable[i++] = '/';

    decodeTable = new byte[128];
    for (i = 0; i < decodeTable.length; i++) {
      decodeTable[i] = -1;
    }
    for (i = 0; i < 64; i++) {
      decodeTable[encodeTable[i]] = (byte) i;
    }
  }

  public static String encodeString(String s) {
    // Encodes with the platform default charset.
    return new String(encode(s.getBytes()));
  }

  /**
   * Encodes a byte array into Base64 format.
   * No blanks or line breaks are inserted in the output.
   * @param in	an array containing the data bytes to be encoded.
   * @return		A character array containing the Base64 encoded data. 
   */
  public static char[] encode(byte[] in) {
    return encode(in, in.length);
  }

  /**
   * Encodes a byte array into Base64 format. No blanks or line breaks added.
   * @param in	An array containing the data bytes to be encoded.
   * @param iLen	Number of bytes to process in <code>in</code>.
   * @return		A character array containing the Base64 encoded data. 
   */
  public static char[] encode(byte[] in, int iLen) {
    // Length without padding, rounded up: for 5 bytes, (5*4+2)/3 = 7 chars of data, padded to 8.
    int oDataLen = (iLen * 4 + 2) / 3;			// Output length without padding.
    char[] out = new char[((iLen + 2) / 3) * 4];   // Output length including padding.
    int ip = 0;
    int op = 0;
    while (ip < iLen) {
      int i0 = in[ip++] & 0xff;
      // Missing trailing bytes count as zero; the positions they affect become '=' by the oDataLen
      // check below.
      int i1 = ip < iLen ? in[ip++] & 0xff : 0;
      int i2 = ip < iLen ? in[ip++] & 0xff : 0;
      int o0 = i0 >>> 2;
      int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
      int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
      int o3 = i2 & 0x3F;
      out[op++] = encodeTable[o0];
      out[op++] = encodeTable[o1];
      // Only the last two chars of a group can be padding, because each input byte fills at least
      // two output chars.
      out[op] = op < oDataLen ? encodeTable[o2] : '=';
      op++;
      out[op] = op < oDataLen ? encodeTable[o3] : '=';
      op++;
    }
    return out;
  }


  public static String decodeString(String s) {
    return new String(decode(s));
  }
  
  /**
   * Decodes a string from Base64 format. 
   * No blanks or line breaks are allowed within the Base64 encoded data. 
   * @param s  A Base64 String to be decoded.
   * @return   A array containing the decoded data bytes.
   * @throws IllegalArgumentException 
   *  		 If the input is not valid Base64 encoded data.
   */
  public static byte[] decode(String s) {
    return decode(s.toCharArray());
  }

  /**
   * Decodes a byte array from Base64 format. 
   * No blanks or line breaks are allowed within the Base64 encoded input data. 
   * @param in  An array containing the Base64 encoded bytes.
   * @return    A array containing the decoded bytes.
   * @throws IllegalArgumentException 
   *  		If the input is not valid Base64 encoded data.
   */
  public static byte[] decode(char[] in) {
    int iLen = in.length;
    if ((iLen % 4) != 0) {
	  throw new IllegalArgumentException ("Length of Base64 encoded input string is not a multiple of 4.");
    }	
    // Trailing '=' are stripped before oLen is worked out, so "QQ==" gives iLen 2 and oLen (2*3)/4
    // = 1 byte.
    while ((iLen > 0) && (in[iLen - 1] == '=')) {
	  iLen--;
    }
    int oLen = (iLen * 3) / 4;
    byte[] out = new byte[oLen];
    int ip = 0;
    int op = 0;
    while (ip < iLen) {
      int i0 = in[ip++];
      int i1 = in[ip++];
      // Padded positions are filled with 'A' (value 0) and the extra output bytes are cut off by
      // the oLen checks.
      int i2 = ip < iLen ? in[ip++] : 'A';
      int i3 = ip < iLen ? in[ip++] : 'A';
      // Checked before the lookup because decodeTable holds only 128 entries.
      if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      }
      int b0 = decodeTable[i0];
      int b1 = decodeTable[i1];
      int b2 = decodeTable[i2];
      int b3 = decodeTable[i3];
      if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      }
      int o0 = (b0 << 2) | (b1 >>> 4);
      int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
      int o2 = ((b2 & 3) << 6) | b3;
      out[op++] = (byte) o0;
      if (op < oLen) {
        out[op++] = (byte) o1;
      }
      if (op < oLen) {
        out[op++] = (byte) o2;
      }
    }
    return out;
  }  
}
