import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound resource at a time through a single Player. Type 3 is MP3, type 4 is WAV, and
 * other types are AMR.
 */
public class SoundPlayer
{
    private GoldMinerCanvas game;
    private int playingType;
    private int type;
    private boolean active;
    private String resourcePath;
    private Player player;
    private String lastEvent;
    private VolumeControl volumeControl;
    private int volume;
    private boolean replay;
    /**
     * The playback tasks start nothing unless flags[0] is 1.
     */
    public byte[] flags;
    
    PlaybackListener listener;
    
    public SoundPlayer(final GoldMinerCanvas game) {
        this.lastEvent = "";
        this.volume = 100;
        this.replay = false;
        this.flags = new byte[] { 1, 1 };
        this.game = game;
        this.playingType = -1;
        this.active = false;
    }
    
    /**
     * Prepares the player without starting it; playAmr or playWav starts it. The same file and type
     * only stops the current player, while any other closes it so a new one is built below.
     */
    public synchronized void play(final String myFile, final int myType) {
        // Every media error is swallowed, so the player may be left null or unrealized.
        try {
        	listener = new PlaybackListener(this);
            if (myType == this.playingType && myFile.equals(this.resourcePath)) {
                this.stop();
            }
            else {
                this.close();
            }
            this.resourcePath = myFile;
            this.type = myType;
            // Clearing replay here keeps an end-of-media event from restarting the previous sound.
            this.replay = false;
            if (this.player == null) {
                if (myType == 3) {
                    this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.resourcePath), "audio/mp3");
                }
                else if (myType == 4) {
                    this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.resourcePath), "audio/x-wav");
                }
                else if (myType != 6) {
                    this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.resourcePath), "audio/amr");
                }
                // type 6 creates no player; the following call then fails and is ignored
                this.player.realize();
                this.player.addPlayerListener(listener);
                this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
                this.volumeControl.setLevel(this.volume);
            }
        }
        catch (Exception ex) {}
    }
    
    public synchronized void stop() {
        if (this.player != null) {
            try {
                // Only a started player (Player.STARTED, 400) is stopped; it is kept for reuse.
                if (this.player.getState() == 400) {
                    this.player.stop();
                }
            }
            catch (MediaException ex) {}
        }
    }
    
    /**
     * Releases the player and clears replay, so the next play or task creates a fresh player.
     */
    public synchronized void close() {
        if (this.player != null) {
            this.replay = false;
            this.player.close();
            this.player = null;
        }
    }
    
    /**
     * Runs on its own thread so creating and starting media does not block the caller.
     */
    public void playAmr() {
        new Thread(new AmrPlayTask(this)).start();
    }
    
    public void playWav() {
    	 new Thread(new WavPlayTask(this)).start();
    }
    
    /**
     * While replay stays true, the listener restarts the WAV after each end of media.
     */
    public void replay() {
        this.replay = true;
        this.playWav();
    }

    // Accessors used by the listener and the playback tasks

    static int setPlayingType(final SoundPlayer sp, final int playingType) {
        sp.playingType = playingType;
        return playingType;
    }

    static int getType(final SoundPlayer sp) {
        return sp.type;
    }

    static Player getPlayer(final SoundPlayer sp) {
        return sp.player;
    }

    static Player setPlayer(final SoundPlayer sp, final Player player) {
        sp.player = player;
        return player;
    }

    static String getResourcePath(final SoundPlayer sp) {
        return sp.resourcePath;
    }

    static VolumeControl setVolumeControl(final SoundPlayer sp, final VolumeControl volumeControl) {
        sp.volumeControl = volumeControl;
        return volumeControl;
    }

    static int getVolume(final SoundPlayer sp) {
        return sp.volume;
    }

    static VolumeControl getVolumeControl(final SoundPlayer sp) {
        return sp.volumeControl;
    }

    static String setLastEvent(final SoundPlayer sp, final String lastEvent) {
        sp.lastEvent = lastEvent;
        return lastEvent;
    }

    static String getLastEvent(final SoundPlayer sp) {
        return sp.lastEvent;
    }

    static boolean isReplay(final SoundPlayer sp) {
        return sp.replay;
    }

    static int getPlayingType(final SoundPlayer sp) {
        return sp.playingType;
    }
}
