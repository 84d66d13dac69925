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
		assertTrue(waitFor("screenState", MENU, 1000));
		sleep(300);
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
		assertTrue(waitFor("screenState", MENU, 1000));
		sleep(300);
		toggleSound();
		assertEquals(Boolean.FALSE, get("soundMuted"));
		newGame();
		Player first = (Player) get("musicPlayer");
		assertNotNull(first);
		assertEquals("audio/midi", first.getContentType());
		assertEquals(Player.STARTED, first.getState());
		sleep(2500);
		Player next = (Player) get("musicPlayer");
		assertNotSame(first, next);
		assertEquals(Player.STARTED, next.getState());
	}
}
