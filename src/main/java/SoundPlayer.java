/*
 * Manages one Player for the game's sounds. play prepares a player for a resource and type, and
 * playAmr or playWav then start it on a new thread through AmrPlayTask or WavPlayTask, which lock
 * this object just as its synchronized methods do. replay sets the flag that makes
 * PlaybackListener restart the sound at end of media.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
    private GoldMinerCanvas game;
    /**
     * Starts at -1 so the first play never matches and closes instead of stopping.
     */
    int playingType;
    int type;
    private boolean active;
    String resourcePath;
    Player player;
    String lastEvent;
    VolumeControl volumeControl;
    int volume;
    boolean replay;
    /**
     * Only flags[0] is read here: the play tasks start sound only while it is 1.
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
        try {
        	// A fresh listener on each call; the play tasks attach this one when they build a
        	// player themselves.
        	listener = new PlaybackListener(this);
            if (myType == this.playingType && myFile.equals(this.resourcePath)) {
                this.stop();
            }
            else {
                this.close();
            }
            this.resourcePath = myFile;
            this.type = myType;
            this.replay = false;
            // Type 3 opens MP3, 4 WAV, 6 nothing, and any other value AMR.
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
                // Only a started player is stopped; it is kept for reuse.
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
            }
            catch (MediaException ex) {}
        }
    }
    
    public synchronized void close() {
        if (this.player != null) {
            this.replay = false;
            this.player.close();
            this.player = null;
        }
    }
    
    public void playAmr() {
        // Returns at once; the new thread waits for this object's lock before starting the player.
        new Thread(new AmrPlayTask(this)).start();
    }
    
    public void playWav() {
    	 new Thread(new WavPlayTask(this)).start();
    }
    
    public void replay() {
        // Set before playWav so the listener restarts the sound each time it reaches the end.
        this.replay = true;
        this.playWav();
    }
}
