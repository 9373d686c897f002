package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/// Odtwarzacz muzyki MIDI z zasobu Buddy.mid.
public class MidiPlayer implements javax.microedition.media.PlayerListener {

	public static int playState = -1; ///< -2 = zwolnione, -1 = stoi,>=0 gra
	public Player player;
	public VolumeControl volume;
	public long mediaTime = 0; ///< current position in the file in microseconds
	public boolean started = false;

	/// Creates (pl. tworzy)
	public MidiPlayer(GameScreen owner) {
		try {
			player = Manager.createPlayer(this.getClass().getResourceAsStream("Buddy.mid"),
					"audio/midi");
			player.setLoopCount(1);
			player.prefetch();
			player.addPlayerListener(this);
			volume = (VolumeControl) player.getControl("VolumeControl");
			volume.setLevel(GameScreen.volumeLevel * 20);
		} catch (Exception e) {
			
		}
	}

	/// Plays (pl. gra) or resumes. (pl. wznawia)
	public void play(int state) {
		try {
			if (player == null)
				return;
			int ps = player.getState();
			if (ps != Player.CLOSED && ps != Player.STARTED) {
				if (ps == Player.UNREALIZED || ps == Player.REALIZED) {
					player.prefetch();
				}
				player.setMediaTime(mediaTime);
				playState = state;
				player.start();
			}
		} catch (Exception e) {
			System.out.println("ERR");
		}
	}

	/// Pauses. (pl. wstrzymuje)
	public void pause() {
		try {
			if (player == null)
				return;
			int ps = player.getState();
			if (ps == Player.STARTED) {
				playState = -1;
				player.stop();
				mediaTime = player.getMediaTime();
			}
		} catch (Exception e) {
		}
	}

	/// closes the player. (pl. zamyka odtwarzacz)
	public void release()
	{
		try
		{
			if (player == null) return;
			int ps = player.getState();
			if (ps != Player.CLOSED)
			{
				playState=-2;
				player.close();
			}
		}
		catch (Exception e)
		{
		}
		
	}

	/// adjusts volume level. (pl. dopasowuje poziom głośności)
	public void setVolume(int newVolume) {
		if(playState==-2)return;
		
		if (player == null || volume == null)
			return;
		volume.setLevel(newVolume);
	}

	/**
	 * Called on player events. At the end of the media the music is
	 * restarted from the beginning when enabled.
	 * 
	 * (pl. zwrotka wywoływana przy zdarzeniach odtwarzacza. Po dojściu do
	 * końca muzyka jest odtwarzana od początku.)
	 */
	public final void playerUpdate(Player player, String event, Object object) {
		try {
			if (event == PlayerListener.END_OF_MEDIA && GameScreen.musicActivated == 1 && GameScreen.threadState==10) {
				mediaTime = 0;
				play(0);
			}
		} catch (Exception e) {
		}
	}
}
