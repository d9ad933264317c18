/*
 * Turns a Throwable into text: either its full printed stack trace, or a SHA-1 signature over the
 * stack frames of the throwable and of each cause in its chain.
 */
package com.evsavio.android.util;

import com.evsavio.android.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;

public class ExceptionUtils {
    public static String createTraceString(Throwable error) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter= new PrintWriter(stringWriter);
        error.printStackTrace(printWriter);
        stringWriter.flush();
        return stringWriter.toString();
    }

    public static String computeSignature(Throwable error) {
        MessageDigest digest;
        StackTraceElement[] trace;
        int stepHash;
        byte[] buf;
        int index;
        // Return null if the "SHA-1" algorithm is unavailable
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch(Throwable t) {
            return null;
        }

        // Feeds one buffer per throwable in the cause chain into the same digest. Only frame hash
        // codes are hashed, so throwables of different types or messages with identical frames
        // give the same signature.
        while(error != null) {
            trace = error.getStackTrace();
            buf = new byte[trace.length*4];
            index = 0;

            // Write the hash code of each stack trace element big-endian into the buffer
            for(StackTraceElement element : trace) {
                stepHash = element.hashCode();
                // Example: a hash of 0x12345678 fills the four bytes as 12 34 56 78.
                buf[index+3] = (byte)stepHash;
                stepHash = stepHash >>> 8;
                buf[index+2] = (byte)stepHash;
                stepHash = stepHash >>> 8;
                buf[index+1] = (byte)stepHash;
                stepHash = stepHash >>> 8;
                buf[index] = (byte)stepHash;
                index+=4;
            }

            // Update the digest with the buffer
            digest.update(buf);

            error = error.getCause();
        }

        return Util.toHex(digest.digest());
    }
}
