/*
 * Checks the game's music through the canvas's musicPlayer field. With sound muted, a new game
 * starts no player. Unmuted, a MIDI player starts, and at the track's end a new started player
 * replaces it. A further new game closes the playing one. The tests run in name order, each
 * returning to the menu with OK from the game the previous one left.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Music (job 17), with the sound device stand-in stubs/asound.conf. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest extends MidletTest {
	static void toggleSound() {
		openOptions();
		tap(LEFT);
		tap(OK);
		assertEquals(MENU, waitFor("screenState", MENU, 10000));
		settle();
	}

	/** Waits for a started player other than the one given: the track looped or started anew. */
	static Player looped(Player last) {
		Player[] seen = new Player[1];
		// Each poll stores the current player in seen, so the one that met the condition is
		// returned; after 15 s it is whatever was last read.
		waitUntil(() -> (seen[0] = (Player) get("musicPlayer")) != last && seen[0] != null
				&& seen[0].getState() == Player.STARTED, 15000);
		return seen[0];
	}

	@Test
	public void test1WithSoundOffNoPlayerStarts() {
		toMenu();
		toggleSound();
		assertEquals(Boolean.TRUE, get("soundMuted"));
		newGame();
		assertNull(get("musicPlayer"));
	}

	@Test
	public void test2ANewGamePlaysTheTrackAndLoopsItAtItsEnd() {
		tap(OK);
		assertEquals(MENU, waitFor("screenState", MENU, 10000));
		settle();
		toggleSound();
		assertEquals(Boolean.FALSE, get("soundMuted"));
		newGame();
		assertNotNull(get("musicPlayer"));
		waitUntil(() -> ((Player) get("musicPlayer")).getState() == Player.STARTED, 10000);
		Player first = (Player) get("musicPlayer");
		assertEquals("audio/midi", first.getContentType());
		assertEquals(Player.STARTED, first.getState());
		Player next = looped(first);
		assertNotSame(first, next);
		assertEquals(Player.STARTED, next.getState());
	}

	@Test
	public void test3AnotherNewGameClosesThePlayingTrackFirst() {
		tap(OK);
		assertEquals(MENU, waitFor("screenState", MENU, 10000));
		settle();
		// just after the track loops, so that it can't end by itself before the check
		Player playing = looped((Player) get("musicPlayer"));
		tap(SELECT);
		assertEquals(STORY, waitFor("screenState", STORY, 10000));
		assertEquals(Player.STARTED, looped(playing).getState());
		assertEquals(Player.CLOSED, playing.getState());
	}
}
