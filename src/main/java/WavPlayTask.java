/*
 * Starts WAV playback on a separate thread for a SoundPlayer, under that object's lock. It starts
 * the Player that play prepared, or builds a WAV one from resourcePath if none exists; exceptions
 * are printed and dropped. PlaybackListener runs it again at end of media when replay is set.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class WavPlayTask implements Runnable
{
    private final SoundPlayer soundPlayer;
    
    WavPlayTask(final SoundPlayer sp) {
        super();
        this.soundPlayer = sp;
    }
    
    public void run() {
        // Locks the sound player, so its play, stop and close cannot close or replace the player
        // between the checks below and the start.
        synchronized (this.soundPlayer) {
            try {
                // Nothing plays unless the first flag is 1.
                if (this.soundPlayer.flags[0] == 1) {
                    this.soundPlayer.playingType = this.soundPlayer.type;
                    // The WAV content type applies only when no player exists; an existing player
                    // is started whatever its format.
                    if (this.soundPlayer.player == null) {
                    	this.soundPlayer.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.soundPlayer.resourcePath), "audio/x-wav");
                    	this.soundPlayer.player.realize();
                    	this.soundPlayer.player.addPlayerListener(this.soundPlayer.listener);
                    	this.soundPlayer.volumeControl = (VolumeControl)this.soundPlayer.player.getControl("VolumeControl");
                    	this.soundPlayer.volumeControl.setLevel(this.soundPlayer.volume);
                    }
                    if (this.soundPlayer.player != null) {
                        // A closed player cannot be started.
                        if (this.soundPlayer.player.getState() != Player.CLOSED) {
                        	System.out.println("");
                        	this.soundPlayer.player.start();
                        }
                    }
                }
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
    }
}
