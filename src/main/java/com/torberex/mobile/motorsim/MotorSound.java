package com.torberex.mobile.motorsim;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;

import org.puredata.android.io.AudioParameters;
import org.puredata.android.io.PdAudio;
import org.puredata.android.utils.PdUiDispatcher;
import org.puredata.core.PdBase;
import org.puredata.core.utils.IoUtils;

/**
 * Plays the engine sound through libpd. init() must succeed before pitch, volume or start calls
 * have any effect.
 */
public class MotorSound {

    Context mContext;
    File mDir;
    Resources mResources;

    private PdUiDispatcher dispatcher;

    MotorSound(Context context,File dir,Resources resources){
        mContext = context;
        mDir = dir;
        mResources = resources;

    }

    /**
     * Returns false if audio setup or patch extraction throws. In that case pitch and volume are
     * never reset.
     */
    boolean init(){

        try {
            init_pd();
            load_pd_patch();
        } catch (IOException e) {
            return false;
        }

        // Starts silent until the simulation sends real values.
        PdBase.sendFloat("osc_pitch", 0.0f);
        PdBase.sendFloat("osc_volume", 0.0f);


        return true;
    }

    // We init the sound system here
    private void init_pd() throws IOException {
        // try to get a good sampling rate
        int sampleRate = AudioParameters.suggestSampleRate();
        // Init audio in Pd: no input, 2 output channels, 8 ticks per buffer
        PdAudio.initAudio(sampleRate, 0, 2, 8, true);
        // We set a dispatcher to receive messages from Pd
        dispatcher = new PdUiDispatcher();
        PdBase.setReceiver(dispatcher);

    }

    // Load the patch
    private void load_pd_patch() throws IOException {
        // Unpacks the raw zip into mDir, overwriting existing files. The zip must contain
        // engine_0.pd for the next line to find it.
        IoUtils.extractZipResource(mResources.openRawResource(R.raw.engine_0), mDir, true);
        File patchFile = new File(mDir, "engine_0.pd");
        PdBase.openPatch(patchFile.getAbsolutePath());
    }


    // Set the oscillator pitch
    void setPitch(float value) {

        PdBase.sendFloat("osc_pitch", value);
    }

    // Set the main volume
    void setVolume(float value) {

        PdBase.sendFloat("osc_volume", value);
    }

    void startAudio(){
        // Start audio
        PdAudio.startAudio(mContext);
    }
    void stopAudio(){
        // Stop audio
        PdAudio.stopAudio();
    }

    /**
     * Releases audio before the Pd core. Call stopAudio first.
     */
    void release(){
        PdAudio.release();
        PdBase.release();
    }
}
