import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer {
	public Player player;

	public void play(String midiFile, int loop) {
		try {
			if (player != null) {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				player.close();
				player = null;
			}
			if (midiFile != null) {
				player = Manager.createPlayer(getClass().getResourceAsStream(midiFile), "audio/mpeg");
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
