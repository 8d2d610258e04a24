/*
 * Plays one MP3 resource at a time through a single Player, stopping and closing the previous one
 * before creating the next.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {
	public Player player;

	public void play(String file, int loop) {
		try {
			if (player != null) {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				player.close();
				player = null;
			}
			// Passing null just stops and releases the current track.
			if (file != null) {
				player = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/mpeg");
				player.realize();
				player.setLoopCount(loop);
				player.prefetch();
				player.start();
			}
		} catch (MediaException e) {
		} catch (IOException e) {
		}
	}
}
