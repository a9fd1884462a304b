/*
 * Receives player events for a SoundPlayer, records the latest one, and at end of media restarts
 * the sound through playWav when replay is on and the type has not changed since playback began.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

class PlaybackListener implements PlayerListener {
	
	private final SoundPlayer soundPlayer;
	
	PlaybackListener(final SoundPlayer sp) {
		super();
		this.soundPlayer = sp;
	}
	
	public void playerUpdate(final Player player, final String event, final Object eventData) {
		this.soundPlayer.lastEvent = event;
		if (player != null && this.soundPlayer.lastEvent == END_OF_MEDIA && this.soundPlayer.replay && this.soundPlayer.playingType == this.soundPlayer.type) {
			this.soundPlayer.playWav();
		}
	}
}
