/*
 * Plays the saved last level to its end: a score of 1000 at level 3 is continued, the boss is
 * either watched or put straight into its landed state, and one hit with its last hit points leads
 * through the closing dialogues to the win screen. The tests run in name order on one MIDlet, and
 * the second overwrites the best total in store "1" with 999999 to show that a lower total keeps
 * it.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The last level: the boss, the last dialogues and the victory screen (jobs 7, 12 and 13). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest extends MidletTest {
	/** From the menu, Continue to the saved last level and read its first dialogues. */
	static int[] continueToTheBoss() {
		// At the menu's first item, one DOWN selects Continue, which loads the level saved in
		// store "0".
		tap(DOWN);
		tap(SELECT);
		assertEquals(GAME, waitFor("screenState", GAME, 10000));
		assertEquals(3, num("currentLevel"));
		assertEquals(1000, num("score"));
		assertEquals(2, waitFor("transitionType", 2, 10000));
		pageDialogues();
		assertEquals(2, num("dialogueId"));
		assertEquals(4, list("triggers").size());
		return enemy(5);
	}

	/** Strikes the landed boss with its last hit points and reads the last dialogues. */
	static void defeat(int[] boss) {
		// Fields 6 and 7 are set so that the single melee hit that follows ends the fight.
		boss[6] = 0;
		boss[7] = 4;
		set("playerX", boss[3] - 20);
		set("facingDirection", 1);
		tap(SELECT);
		waitUntil(() -> boss[1] == 257, 10000);
		assertEquals(257, boss[1]);
		waitForDialogue();
		assertEquals(Boolean.TRUE, get("bossDefeated"));
		assertEquals(3, num("dialogueId"));
		pageDialogues();
		assertEquals(6, num("dialogueId"));
		assertEquals(GAME_WIN, waitFor("screenState", GAME_WIN, 10000));
	}

	@Test
	public void test1TheBossMovesChargesShootsAndLandsAndABetterTotalIsSaved() throws Exception {
		save("0", 1000, 3);
		toMenu();
		int[] boss = continueToTheBoss();
		Set<Integer> states = new HashSet<Integer>();
		boolean shots = false;
		long end = System.currentTimeMillis() + 240000;
		// Polls every 5 ms for up to four minutes, collecting each distinct boss state and noting
		// any effect of type 2. Health is refilled to 48 on every poll so the boss cannot end the
		// game first.
		while (states.size() < 6 && System.currentTimeMillis() < end) {
			states.add(boss[1]);
			for (Object o : list("effects")) {
				shots |= ((int[]) o)[0] == 2;
			}
			set("healthValue", 48);
			sleep(5);
		}
		// moves to a point, hovers, charges, shoots, descends and lands
		assertEquals(6, states.size());
		assertTrue(shots);
		assertTrue(waitUntil(() -> {
			set("healthValue", 48);
			return boss[1] == 514 && num("playerState") == 10;
		}, 240000));
		assertEquals(134, boss[4]);
		defeat(boss);
		int total = num("savedScore");
		// the running score already holds the saved 1000
		assertEquals(num("score"), total);
		assertEquals(Boolean.TRUE, get("isNewRecord"));
		assertEquals(total, record("1", 1)[0]);
		settle();
		tap(BACK);
		assertEquals(MENU, num("screenState"));
	}

	@Test
	public void test2ALowerTotalLeavesTheBestRecord() throws Exception {
		save("1", 999999);
		settle();
		int[] boss = continueToTheBoss();
		boss[1] = 514;
		boss[3] = 144;
		boss[4] = 134;
		boss[5] = 0;
		boss[6] = 0;
		defeat(boss);
		assertEquals(Boolean.FALSE, get("isNewRecord"));
		assertEquals(999999, record("1", 1)[0]);
	}
}
