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
		waitUntil(() -> get("musicPlayer") != first && ((Player) get("musicPlayer")).getState() == Player.STARTED, 15000);
		Player next = (Player) get("musicPlayer");
		assertNotSame(first, next);
		assertEquals(Player.STARTED, next.getState());
	}
}
