package com.lanmetra.thechurchapp.media;

import android.media.AudioManager;
import android.os.Bundle;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;

/**
 * The media screen: a playlist handler's fragment, with the volume keys on the media stream.
 */
public class MediaActivity extends FullscreenFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
