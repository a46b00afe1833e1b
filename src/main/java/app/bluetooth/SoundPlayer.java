/*
 * Plays sounds that alternate between left and right, using either a pair of bundled clips in a
 * SoundPool or a looping chosen track panned fully to one side. init must run first, because it
 * builds both pools, and selectSound and loadSounds do nothing while their pool is null. A
 * completed clip load sets musicReady and releases any music player, while loadMusic zeroes the
 * clip ids, so whichever loaded last decides what play uses. A separate effect pool holds one-shot
 * effects, and play picks one at random from those that loaded successfully.
 */
package app.bluetooth;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.util.ArrayList;

import kotlin.random.Random;

import nl.dradato.emdr_kit.R;

public final class SoundPlayer
{
    private MediaPlayer musicPlayer;
    /**
     * play does nothing until this is true. A successful loadMusic or clip load sets it, and
     * selectSound clears it.
     */
    private boolean musicReady;
    private SoundPool soundPool;
    /**
     * SoundPool ids of the left clip (current) and right clip (alt). When both are zero, play uses
     * the music player instead.
     */
    private int currentSoundId;
    private int altSoundId;
    private SoundPool effectPool;
    /**
     * Ids of effects that finished loading successfully, stored as boxed Integers in
     * load-completion order.
     */
    private ArrayList loadedSounds = new ArrayList();

    public SoundPlayer()
    {
    }

    /**
     * Releases any previous player first. Zeroing both sound ids switches play to the music
     * player. Returns false on any exception.
     */
    public boolean loadMusic(Context context, Uri uri)
    {
        try
        {
            if (musicPlayer != null)
            {
                musicPlayer.stop();
                musicPlayer.reset();
                musicPlayer.release();
            }
            musicPlayer = new MediaPlayer();
            musicPlayer.setDataSource(context, uri);
            musicPlayer.prepare();
            musicPlayer.setLooping(true);
            musicReady = true;
            currentSoundId = 0;
            altSoundId = 0;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Types 10 to 13 load a left and right clip pair. Type 14 zeroes both ids but leaves
     * musicReady false, so play stays silent until loadMusic succeeds. Any other type returns with
     * the ids unchanged and musicReady false.
     */
    public void selectSound(Context context, int type)
    {
        if (soundPool == null)
            return;
        musicReady = false;
        int resourceId = -1;
        int altResourceId = -1;
        switch (type)
        {
            case 12:
            {
                resourceId = R.raw.pair_12_left;
                altResourceId = R.raw.pair_12_right;
                break;
            }
            case 13:
            {
                resourceId = R.raw.pair_13_left;
                altResourceId = R.raw.pair_13_right;
                break;
            }
            case 10:
            {
                resourceId = R.raw.pair_10_left;
                altResourceId = R.raw.pair_10_right;
                break;
            }
            case 11:
            {
                resourceId = R.raw.pair_11_left;
                altResourceId = R.raw.pair_11_right;
                break;
            }
            case 14:
            {
                currentSoundId = 0;
                altSoundId = 0;
                return;
            }
            default:
                return;
        }
        // Loading is asynchronous, so musicReady becomes true only when the load-complete listener
        // reports success.
        currentSoundId = soundPool.load(context, resourceId, 1);
        altSoundId = soundPool.load(context, altResourceId, 1);
    }

    public void playLeft()
    {
        play(true);
    }

    private void play(boolean left)
    {
        if (musicReady == false)
            return;
        if (currentSoundId == 0 && altSoundId == 0)
        {
            if (musicPlayer != null)
            {
                if (musicPlayer.isPlaying() == false)
                    musicPlayer.start();
                // Left gives volumes (1, 0) and right gives (0, 1), which pans the looping track
                // fully to one ear. start is called only when the track is not already playing.
                musicPlayer.setVolume(left ? 1.0F : 0.0F, left == false ? 1.0F : 0.0F);
            }
        }
        else
        {
            if (soundPool != null)
            {
                // For example, after selectSound with type 12, playRight plays the pair_12_right
                // clip.
                int soundId = left == false ? altSoundId : currentSoundId;
                soundPool.play(soundId, 1.0F, 1.0F, 1, 0, 1.0F);
            }
        }
    }

    public void playEffect()
    {
        if (loadedSounds.isEmpty())
            return;
        // nextInt returns an index from 0 up to size minus one, so every loaded effect can be
        // chosen.
        int randomIndex = Random.Default.nextInt(loadedSounds.size());
        int soundId = ((Number)loadedSounds.get(randomIndex)).intValue();
        if (effectPool != null)
            effectPool.play(soundId, 1.0F, 1.0F, 1, 0, 1.0F);
    }

    public void playRight()
    {
        play(false);
    }

    private void loadSounds(Context context)
    {
        if (effectPool == null)
            return;
        effectPool.load(context, R.raw.effect_01, 1);
        effectPool.load(context, R.raw.effect_02, 1);
        effectPool.load(context, R.raw.effect_03, 1);
        effectPool.load(context, R.raw.effect_04, 1);
        effectPool.load(context, R.raw.effect_05, 1);
        effectPool.load(context, R.raw.effect_06, 1);
        effectPool.load(context, R.raw.effect_07, 1);
        effectPool.load(context, R.raw.effect_08, 1);
        effectPool.load(context, R.raw.effect_09, 1);
        effectPool.load(context, R.raw.effect_10, 1);
        effectPool.load(context, R.raw.effect_11, 1);
        effectPool.load(context, R.raw.effect_12, 1);
        effectPool.load(context, R.raw.effect_14, 1);
        effectPool.load(context, R.raw.effect_13, 1);
    }

    public void init(Context context)
    {
        AudioAttributes audioAttr = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
            .setUsage(AudioAttributes.USAGE_GAME)
            .build();

        // Each pool allows one stream, so a new play in a pool replaces any sound still playing in
        // that pool.
        soundPool = new SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(audioAttr)
            .build();
        effectPool = new SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(audioAttr)
            .build();
        soundPool.setOnLoadCompleteListener((sampleId, soundId, status) ->
        {
            // A status other than 0 means the load failed, and the sound is ignored.
            if (status != 0) {
                return;
            }
            // Each successful clip load releases the music player, so the clips take over from any
            // loaded track.
            musicReady = true;
            if (musicPlayer != null)
            {
                musicPlayer.stop();
                musicPlayer.reset();
                musicPlayer.release();
            }
            musicPlayer = null;
        });
        effectPool.setOnLoadCompleteListener((sampleId, soundId, status) ->
        {
            if (status != 0) {
                return;
            }
            loadedSounds.add(soundId);
        });
        loadSounds(context);
    }

    /**
     * Only pauses playback. The next play call resumes the track through start.
     */
    public void pauseMusic()
    {
        if (musicPlayer != null && musicPlayer.isPlaying())
            musicPlayer.pause();
    }
}
