// Stand-in for libpd's PdAudio. It makes no sound and opens no audio device;
// it only remembers whether audio is initialised and running.
package org.puredata.android.io;

import android.content.Context;

import java.io.IOException;

public class PdAudio {
    private static boolean initialised;
    private static boolean running;

    public static synchronized void initAudio(int sampleRate, int inChannels, int outChannels,
            int ticksPerBuffer, boolean restart) throws IOException {
        initialised = true;
    }

    public static synchronized void startAudio(Context context) {
        // Sets running even if initAudio was never called; libpd's startAudio throws
        // IllegalStateException in that case.
        running = true;
    }

    public static synchronized void stopAudio() {
        running = false;
    }

    public static synchronized void release() {
        running = false;
        initialised = false;
    }

    public static synchronized boolean isRunningAudio() {
        return running;
    }
}
