// Stand-in for libpd's AudioParameters. It does not query the device;
// it always suggests 44100 Hz.
package org.puredata.android.io;

public class AudioParameters {

    public static int suggestSampleRate() {
        return 44100;
    }
}
