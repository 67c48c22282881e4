/*
 * Lazily creates one MediaPlayer in a static field, so every getPlayer caller shares the same
 * player.
 */
package com.telvovio.powernap;

import android.media.MediaPlayer;

public class AlarmSoundPlayer {

    private static MediaPlayer player = null;

    private AlarmSoundPlayer() {

        player = new MediaPlayer();

    }

    public static MediaPlayer getPlayer() {

        if (player == null) {

            new AlarmSoundPlayer();

        }

        return player;

    }

}
