package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the JSR-135 Manager: MicroEmulator 2.0.4's own media package is a shell that never
 * plays. It is compiled apart from the game and goes ahead of MicroEmulator's jar on the class
 * path, so it replaces the host's Manager. Only the call the game makes is here.
 */
public final class Manager {

    private Manager() {
    }

    /**
     * "audio/x-wav" plays through Java Sound; "audio/amr" is timed from its frames and plays
     * silence, since no served package decodes AMR-NB. Any other type is refused.
     */
    public static Player createPlayer(final InputStream stream, final String type) throws IOException, MediaException {
        if (!"audio/x-wav".equals(type) && !"audio/amr".equals(type)) {
            throw new MediaException("Unsupported content type: " + type);
        }
        return new StandInPlayer(stream, type);
    }
}
