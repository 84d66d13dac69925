/*
 * Walks the front end on one running MIDlet, in name order: launch and title, the game loop's
 * pace, menu wrapping, the sound option and its saved record, the help pages, and Exit, which has
 * to come last because it destroys the MIDlet.
 */
import static org.junit.Assert.*;

import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Launch, the main menu, options, help, the game loop and exit (jobs 1, 2, 14, 15, 18). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends MidletTest {
	@Test
	public void test1LaunchShowsTwoLogosThenTheTitleAndAKeyOpensTheMenu() {
		assertEquals(0x100, num("screenState"));
		assertEquals(1, waitFor("logoIndex", 1, 10000));
		toMenu();
		assertEquals(0, num("menuIndex"));
	}

	@Test
	public void test2OneLoopRunsAtMostSeventeenUpdatesASecond() {
		int loops = 0;
		// Counts the stack frames of GameCanvas.run across all live threads; exactly one means a
		// single game loop is running.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
					loops++;
				}
			}
		}
		assertEquals(1, loops);
		for (int i = 0; i < 3; i++) {
			sleep(1000);
			assertTrue("frames a second: " + num("lastFps"), num("lastFps") <= 17 && num("lastFps") >= 10);
		}
	}

	@Test
	public void test3MenuWrapsBothWays() {
		// The menu has five items, 0 to 4. UP from the first item wraps to the last and RIGHT from
		// the last wraps back, so RIGHT and LEFT step like DOWN and UP.
		tap(UP);
		assertEquals(4, num("menuIndex"));
		tap(RIGHT);
		assertEquals(0, num("menuIndex"));
		tap(LEFT);
		assertEquals(4, num("menuIndex"));
		tap(DOWN);
		tap(DOWN);
		assertEquals(1, num("menuIndex"));
		tap(UP);
	}

	@Test
	public void test4OptionsToggleSoundAndOkSavesItForTheNextStart() throws Exception {
		openOptions();
		assertEquals(OPTIONS, num("screenState"));
		tap(LEFT);
		assertEquals(Boolean.TRUE, get("soundMuted"));
		tap(RIGHT);
		tap(RIGHT);
		assertEquals(Boolean.TRUE, get("soundMuted"));
		tap(OK);
		assertEquals(MENU, waitFor("screenState", MENU, 10000));
		// OK writes the setting as record 1 of store "2", the single byte 1 standing for muted.
		RecordStore store = RecordStore.openRecordStore("2", false);
		assertArrayEquals(new byte[] { 1 }, store.getRecord(1));
		store.closeRecordStore();
		// the start reads it back
		assertEquals(Boolean.TRUE, get(new GameCanvas(midlet), "soundMuted"));
		settle();
	}

	@Test
	public void test5HelpOpensEachTopicPagesThroughItAndReturns() {
		tap(DOWN);
		tap(DOWN);
		tap(DOWN);
		assertEquals(3, num("menuIndex"));
		tap(SELECT);
		assertEquals(HELP, waitFor("screenState", HELP, 10000));
		int[] pages = { 3, 9, 2, 1 };
		for (int topic = 0; topic < 4; topic++) {
			settle();
			for (int i = 0; i < topic; i++) {
				tap(DOWN);
			}
			assertEquals(topic, num("helpTopicIndex"));
			tap(SELECT);
			assertEquals(topic + 1, num("subState"));
			// One more DOWN than the topic has pages shows that paging stops at the last page,
			// pages minus one. UP then steps back one but never below 0, as with topic 3's single
			// page.
			for (int i = 0; i < pages[topic] + 1; i++) {
				tap(DOWN);
			}
			assertEquals(pages[topic] - 1, num("helpTextPage"));
			assertEquals(pages[topic], ((String[][][]) get("helpTexts"))[topic].length);
			tap(UP);
			assertEquals(Math.max(pages[topic] - 2, 0), num("helpTextPage"));
			tap(BACK);
			assertEquals(0, num("subState"));
		}
		settle();
		tap(BACK);
		assertEquals(MENU, waitFor("screenState", MENU, 10000));
		settle();
	}

	@Test
	public void test6ExitEndsTheLoopAndDestroysTheMidlet() {
		tap(UP);
		assertEquals(4, num("menuIndex"));
		tap(SELECT);
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
		assertEquals(Boolean.FALSE, get("running"));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
