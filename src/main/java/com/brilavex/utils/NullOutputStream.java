/*
 * Output sink that keeps nothing, serving as Logger's underlying stream.
 */
package com.brilavex.utils;

import java.io.IOException;
import java.io.OutputStream;

final class NullOutputStream extends OutputStream {
    public final void write(int i) throws IOException {}
}
