import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * WAV counterpart of AmrPlayTask; replay and the listener's end-of-media restart both run through
 * it.
 */
class WavPlayTask implements Runnable
{
    private final SoundPlayer soundPlayer;
    
    WavPlayTask(final SoundPlayer gp) {
        super();
        this.soundPlayer = gp;
    }
    
    public void run() {
        // Locks the sound player, so its play, stop and close cannot close or replace the player
        // between the checks below and the start.
        synchronized (this.soundPlayer) {
            try {
                // Nothing plays unless flags[0] is 1.
                if (this.soundPlayer.flags[0] == 1) {
                    // Set before starting so the listener's type check can match and repeat this
                    // sound.
                    SoundPlayer.setPlayingType(this.soundPlayer, SoundPlayer.getType(this.soundPlayer));
                    if (SoundPlayer.getPlayer(this.soundPlayer) == null) {
                    	SoundPlayer.setPlayer(this.soundPlayer, Manager.createPlayer(this.getClass().getResourceAsStream(SoundPlayer.getResourcePath(this.soundPlayer)), "audio/x-wav"));
                    	SoundPlayer.getPlayer(this.soundPlayer).realize();
                    	SoundPlayer.getPlayer(this.soundPlayer).addPlayerListener(this.soundPlayer.listener);
                    	SoundPlayer.setVolumeControl(this.soundPlayer, (VolumeControl)SoundPlayer.getPlayer(this.soundPlayer).getControl("VolumeControl"));
                    	SoundPlayer.getVolumeControl(this.soundPlayer).setLevel(SoundPlayer.getVolume(this.soundPlayer));
                    }
                    if (SoundPlayer.getPlayer(this.soundPlayer) != null) {
                    	final int getState = SoundPlayer.getPlayer(this.soundPlayer).getState();
                        SoundPlayer.getPlayer(this.soundPlayer);
                        // State 0 is Player.CLOSED, and a closed player cannot be started.
                        if (getState != 0) {
                        	System.out.println("");
                        	SoundPlayer.getPlayer(this.soundPlayer).start();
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
