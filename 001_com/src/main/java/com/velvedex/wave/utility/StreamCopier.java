package com.velvedex.wave.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier
{
    /**
     * Copies at most length bytes, stopping early at the end of the input.
     */
    public static void copy(InputStream in, OutputStream out, int length) throws IOException
    {
        byte[] buffer = new byte[8192];
        int left = length;
        while (left > 0)
        {
            int n = in.read(buffer, 0, Math.min(buffer.length, left));
            if (n == -1)
            {
                break;
            }
            out.write(buffer, 0, n);
            left -= n;
        }
        out.flush();
    }
}
