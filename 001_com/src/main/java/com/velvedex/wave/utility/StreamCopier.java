package com.velvedex.wave.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class StreamCopier
{
    /**
     * Copies at most length bytes (none for a negative length), stopping early at the end of the
     * input.
     */
    public static void copy(InputStream in, OutputStream out, int length) throws IOException
    {
        // Offset 0 skips nothing. The flush means the bytes have reached out when this returns.
        IOUtils.copyLarge(in, out, 0, Math.max(length, 0));
        out.flush();
    }
}
