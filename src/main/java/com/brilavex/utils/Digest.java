package com.brilavex.utils;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * 16-byte MD5 message digest of the bytes passed to update.
 */
public final class Digest
{
    private final MD5Digest md5 = new MD5Digest();

    public void update(byte[] b)
    {
        md5.update(b, 0, b.length);
    }

    public void finish(byte[] out)
    {
        md5.doFinal(out, 0);
    }
}
