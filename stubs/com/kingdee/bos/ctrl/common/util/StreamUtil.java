// Stand-in for the report engine's stream helpers.
package com.kingdee.bos.ctrl.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
    public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buf = new byte[Math.max(bufferSize, 1)];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.flush();
    }

    public static void closeStream(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignore) {
                // nothing to do
            }
        }
    }
}
