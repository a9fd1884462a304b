package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Stand-in for a JSR-135 Player, made by the stand-in Manager. It keeps the life cycle the game
 * relies on: UNREALIZED when made, REALIZED, PREFETCHED, STARTED, back to PREFETCHED on stop or at
 * the end of the media, CLOSED. Listeners hear the events in order on a thread of their own. A WAV
 * plays through a Java Sound Clip; an AMR-NB file plays silence for the length of its frames.
 */
final class StandInPlayer implements Player, VolumeControl, LineListener {

    /** Bytes after each AMR-NB frame header, by the frame type in bits 6..3 of that byte. */
    private static final int[] AMR_FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 5, 5, 5, 0, 0, 0, 0};
    private static final int AMR_FRAME_MS = 20;

    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(final Runnable r) {
            final Thread t = new Thread(r, "player-events");
            t.setDaemon(true);
            return t;
        }
    });

    private final String type;
    private final byte[] data;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private int level = 100;
    private boolean muted;
    private Clip clip;
    /** AMR: length and media time in milliseconds, and a count that retires stale timers. */
    private long durationMs;
    private long positionMs;
    private long startedAt;
    private int run;

    StandInPlayer(final InputStream stream, final String type) throws IOException {
        this.type = type;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        this.data = out.toByteArray();
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            if ("audio/amr".equals(type)) {
                durationMs = amrFrames() * AMR_FRAME_MS;
            }
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            if ("audio/x-wav".equals(type)) {
                try {
                    clip = AudioSystem.getClip();
                    clip.addLineListener(this);
                    clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
                } catch (Exception ex) {
                    throw new MediaException(ex.toString());
                }
                applyLevel();
            }
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        post(PlayerListener.STARTED);
        if (clip != null) {
            // After the end of the media a new start plays it again from its start.
            if (clip.getFramePosition() >= clip.getFrameLength()) {
                clip.setFramePosition(0);
            }
            clip.start();
        } else {
            if (positionMs >= durationMs) {
                positionMs = 0;
            }
            startedAt = System.currentTimeMillis();
            final int thisRun = ++run;
            final long left = durationMs - positionMs;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(left);
                    } catch (InterruptedException ex) {
                    }
                    synchronized (StandInPlayer.this) {
                        if (run == thisRun && state == STARTED) {
                            positionMs = durationMs;
                            endOfMedia();
                        }
                    }
                }
            }, "amr-timer").start();
        }
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state != STARTED) {
            return;
        }
        // Set first, so the Clip's STOP event is not taken for the end of the media.
        state = PREFETCHED;
        if (clip != null) {
            clip.stop();
        } else {
            positionMs += System.currentTimeMillis() - startedAt;
            run++;
        }
        post(PlayerListener.STOPPED);
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        run++;
        if (clip != null) {
            clip.close();
            clip = null;
        }
        post(PlayerListener.CLOSED);
    }

    public synchronized int getState() {
        return state;
    }

    public void addPlayerListener(final PlayerListener listener) {
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(final PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control getControl(final String name) {
        return "VolumeControl".equals(name) ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public synchronized int setLevel(final int newLevel) {
        level = Math.max(0, Math.min(100, newLevel));
        applyLevel();
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setMute(final boolean mute) {
        muted = mute;
        applyLevel();
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    /** The Clip's STOP at the end of its data is the end of the media. */
    public void update(final LineEvent event) {
        if (event.getType() != LineEvent.Type.STOP) {
            return;
        }
        synchronized (this) {
            if (state == STARTED && clip != null && clip.getFramePosition() >= clip.getFrameLength()) {
                endOfMedia();
            }
        }
    }

    private void endOfMedia() {
        state = PREFETCHED;
        post(PlayerListener.END_OF_MEDIA);
    }

    /** The level goes to the line's gain where the line offers one: 100 is 0 dB, 0 is silence. */
    private void applyLevel() {
        if (clip == null || !clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            return;
        }
        final FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
        final float db = muted || level == 0 ? gain.getMinimum() : (float) (20 * Math.log10(level / 100.0));
        gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
    }

    /** Counts the frames after the "#!AMR\n" header; each frame's size follows from its type. */
    private long amrFrames() {
        long frames = 0;
        for (int i = 6; i < data.length; i += 1 + AMR_FRAME_BYTES[(data[i] >> 3) & 0x0F]) {
            frames++;
        }
        return frames;
    }

    private void post(final String event) {
        final Object[] targets = new Object[listeners.size()];
        listeners.copyInto(targets);
        EVENTS.execute(new Runnable() {
            public void run() {
                for (int i = 0; i < targets.length; i++) {
                    ((PlayerListener) targets[i]).playerUpdate(StandInPlayer.this, event, null);
                }
            }
        });
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    public void deallocate() {
    }

    public long setMediaTime(final long now) {
        return TIME_UNKNOWN;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(final int count) {
    }
}
