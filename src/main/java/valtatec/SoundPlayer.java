/*
 * Plays game audio through the MIDP media API, with one MIDI player for music and two WAV players
 * for effects, chosen by sound id. loadSound must run for an id before playSound, stopAll or
 * isPlaying touch its player. Each method catches its own exceptions and prints a message instead
 * of throwing.
 */
package valtatec;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    private Player midiPlayer;
    private Player[] sfxPlayers;
    
    public SoundPlayer() {
        this.sfxPlayers = new Player[2];
    }
    
    /**
     * Ids below 4 load resource /s<id> as MIDI into the single music player, stopping and closing
     * the previous one first. Ids of 4 and up go into slot id − 4, so with two slots only ids 4
     * and 5 fit. prefetch acquires the player's resources before any start.
     */
    public final void loadSound(final byte b) {
        try {
            if (b < 4) {
                if (this.midiPlayer != null) {
                    this.midiPlayer.stop();
                    this.midiPlayer.close();
                }
                this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append("/s").append(b).toString()), "audio/midi");
                this.midiPlayer.prefetch();
            }
            else {
                this.sfxPlayers[b - 4] = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append("/s").append(b).toString()), "audio/x-wav");
                this.sfxPlayers[b - 4].prefetch();
            }
        }
        catch (MediaException ex) {
            System.out.print(new StringBuffer().append("initSound Media error!").append(ex.getMessage()).toString());
        }
        catch (Exception ex2) {
            System.out.print(new StringBuffer().append("initSOund  IO error!").append(ex2.getMessage()).toString());
        }
    }
    
    /**
     * Reports only the music player, never the effect players.
     */
    public final boolean isPlaying() {
        if (this.midiPlayer.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }
    
    public final void stopAll() {
        try {
            if (this.midiPlayer.getState() == Player.STARTED) {
                this.midiPlayer.stop();
            }
            for (int i = 0; i < this.sfxPlayers.length; ++i) {
                if (this.sfxPlayers[i].getState() == Player.STARTED) {
                    this.sfxPlayers[i].stop();
                }
            }
        }
        catch (Exception ex) {
            System.out.print(new StringBuffer().append("muteSound error!").append(ex.getMessage()).toString());
        }
    }
    
    /**
     * A player already in the STARTED state is left alone, so repeated calls do not restart its
     * sound.
     */
    public final void playSound(final byte b) {
        try {
            if (b >= 4) {
                if (this.sfxPlayers[b - 4].getState() != Player.STARTED) {
                    this.sfxPlayers[b - 4].start();
                }
            }
            else if (this.midiPlayer.getState() != Player.STARTED) {
                this.midiPlayer.start();
            }
        }
        catch (Exception ex) {
            System.out.print(new StringBuffer().append("playSound error!").append(ex.getMessage()).toString());
        }
    }
}
