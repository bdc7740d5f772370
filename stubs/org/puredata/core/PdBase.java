// Stand-in for libpd's PdBase. It runs no Pure Data engine and makes no sound.
// openPatch only checks that the file exists and hands out a handle; sendFloat
// only remembers the last value sent to each receiver.
package org.puredata.core;

import org.puredata.android.utils.PdUiDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PdBase {
    private static final Map<String, Float> floats = new HashMap<>();
    private static PdUiDispatcher receiver;
    private static int nextHandle = 1;

    public static synchronized void setReceiver(PdUiDispatcher dispatcher) {
        receiver = dispatcher;
    }

    public static synchronized int openPatch(String path) throws IOException {
        if (!new File(path).isFile()) {
            throw new IOException("patch not found: " + path);
        }
        return nextHandle++;
    }

    public static synchronized int sendFloat(String recv, float value) {
        floats.put(recv, value);
        // Always returns 0 (success), even for a receiver name nothing listens to; libpd returns a
        // nonzero error code then.
        return 0;
    }

    public static synchronized Float lastFloat(String recv) {
        return floats.get(recv);
    }

    public static synchronized void release() {
        floats.clear();
        receiver = null;
    }
}
