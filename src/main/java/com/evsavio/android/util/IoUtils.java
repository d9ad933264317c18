package com.evsavio.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class IoUtils {

    /**
     * Copy bytes from <code>is</code> to <code>os</code> using a 1024 byte buffer.
     *
     * @param is the <code>InputStream</code> to read from
     * @param os the <code>OutputStream</code> to write to
     * @throws IOException if an I/O error occurs
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        copyStream(is, os, new byte[1024]);
    }

    /**
     * Copy bytes from <code>is</code> to <code>os</code> (using <code>buffer</code> as storage).
     *
     * @param is the <code>InputStream</code> to read from
     * @param os the <code>OutputStream</code> to write to
     * @param buffer the buffer to store data
     * @throws IOException thrown if an I/O error occurs
     */
    public static void copyStream(InputStream is, OutputStream os, byte[] buffer) throws IOException {
        // Reads up to the whole buffer each time; a read of zero bytes is tolerated and looping
        // continues until -1.
        int m = buffer.length;
        int n;

        // A zero-length buffer would make read return 0 forever, so it is rejected up front.
        if(buffer.length == 0) {
            throw new IllegalArgumentException("Buffer length must be > 0");
        }

        while((n=is.read(buffer, 0, m)) > -1) {
            if(n > 0) {
                os.write(buffer, 0, n);
            }
        }
    }

    /**
     * Copy an <code>InputStream</code> to a string.  Equivalent to calling {@link #inputStreamToString(java.io.InputStream, String) inputStreamToString(is, null)}.
     *
     * @param is the <code>InputStream</code> to read
     * @return whatever we read transcoded to a <code>String</code>
     * @throws IOException thrown if an I/O error occurs
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        return inputStreamToString(is, null);
    }

    /**
     * Copy an <code>InputStream</code> to a string.
     *
     * @param is The <code>InputStream</code> to read
     * @param charset The charset to use in transcoding whatever is received from <code>is</code> to a string
     * @return whatever we read transcoded to a <code>String</code> using <code>charset</code>
     * @throws IOException thrown if an I/O error occurs
     * @throws java.io.UnsupportedEncodingException thrown if <code>charset</code> specifies something not recognized by the platform
     */
    public static String inputStreamToString(InputStream is, String charset) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copyStream(is, baos);
        // Null charset means the platform default; the whole stream is buffered in memory first.
        return baos.toString(charset==null ? Charset.defaultCharset().name() : charset);
    }
}
