import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

class PlaybackListener implements PlayerListener {
	
	private final SoundPlayer soundPlayer;
	
	PlaybackListener(final SoundPlayer sp) {
		super();
		this.soundPlayer = sp;
	}
	
	/**
	 * Records every event. The WAV restarts only at end of media, with replay set and the playing
	 * type still equal to the requested type.
	 */
	public void playerUpdate(final Player player, final String s, final Object event) {
		SoundPlayer.setLastEvent(this.soundPlayer, s);
		if (player != null && SoundPlayer.getLastEvent(this.soundPlayer) == "endOfMedia" && SoundPlayer.isReplay(this.soundPlayer) && SoundPlayer.getPlayingType(this.soundPlayer) == SoundPlayer.getType(this.soundPlayer)) {
			this.soundPlayer.playWav();
		}
	}
}
