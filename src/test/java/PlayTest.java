/*
 * Plays one game in name order on a single MIDlet, each test starting where the last left off. It
 * runs New game over saved progress, the first level's dialogues, magic, movement, pickups, melee,
 * shots and the crystal that clears the level, then pause, Continue and two ways to lose in the
 * second level. State is read from the canvas's fields, and the player is often moved by setting
 * playerX directly.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game from New game through the first level into the second (jobs 3 to 11, 13 and 16). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends MidletTest {
	@Test
	public void test01NewGameResetsProgressAndLoadsLevelOne() throws Exception {
		// Progress of 256 points at level 2 is saved first, so finding 0, 0 after New game shows a
		// reset.
		save("0", 256, 2);
		toMenu();
		tap(SELECT);
		assertEquals(STORY, waitFor("screenState", STORY, 10000));
		waitUntil(() -> num("scrollOffset") > 3, 10000);
		assertTrue(num("scrollOffset") > 3);
		tap(BACK);
		assertEquals(GAME, waitFor("screenState", GAME, 10000));
		assertArrayEquals(new int[] { 0, 0 }, record("0", 2));
		assertEquals(0, num("currentLevel"));
		assertEquals(60, num("mapWidth"));
		assertNotNull(get("tileMap"));
		assertEquals(4, list("enemies").size());
		assertEquals(4, list("pickups").size());
		assertEquals(12, list("triggers").size());
		assertEquals(24, num("playerX"));
		assertEquals(134, num("playerY"));
		settle();
	}

	@Test
	public void test02TriggersOpenTheirDialoguesAndKeysTurnThePages() {
		press(RIGHT);
		waitForDialogue();
		release(RIGHT);
		assertEquals(2, num("transitionType"));
		assertEquals(0, num("dialogueId"));
		int lastId = 0;
		// each page of the long line, once laid out, as where its layout left the text
		Set<String> pages = new HashSet<String>();
		// Taps until the triggers drop to five and no dialogue is open; each tap may advance the
		// dialogue by at most one.
		while (list("triggers").size() > 5 || (Boolean) get("transitionActive")) {
			tap(SELECT);
			assertTrue(num("dialogueId") == lastId || num("dialogueId") == lastId + 1);
			lastId = num("dialogueId");
			// For dialogue 4, a page is recorded while it is still being laid out or once it has
			// finished, keyed by character index and finished flag; two distinct keys mean the
			// line took more than one page.
			if (lastId == 4 && (!(Boolean) get("dialogueReady") || (Boolean) get("dialogueFinished"))) {
				pages.add(num("dialogueCharIndex") + " " + get("dialogueFinished"));
			}
		}
		assertEquals(6, lastId);
		assertTrue("pages of the long line: " + pages, pages.size() >= 2);
		assertEquals(5, list("triggers").size());
	}

	@Test
	public void test03MagicCostsTenAndItsBoltKillsAnEnemy() {
		int[] slime = enemy(0);
		int score = num("score");
		press(RIGHT);
		// Walks right until slime field 8 turns nonzero, then casts up to eight bolts, each from
		// at least 40 px away and facing the slime. Magic is refilled to 48 before each cast, so
		// each cast shows the cost of 10 (48 to 38).
		assertTrue(waitUntil(() -> slime[8] != 0, 15000));
		release(RIGHT);
		for (int i = 0; i < 8 && enemy(0) != null; i++) {
			waitUntil(() -> num("playerState") == 10 && Math.abs(slime[3] - num("playerX")) >= 40, 3000);
			if (num("facingDirection") != (slime[3] > num("playerX") ? 1 : -1)) {
				tap(slime[3] > num("playerX") ? RIGHT : LEFT);
			}
			set("magicValue", 48);
			tap(Canvas.KEY_NUM0);
			assertEquals(38, waitFor("magicValue", 38, 5000));
			sleep(600);
		}
		waitUntil(() -> enemy(0) == null, 10000);
		assertNull(enemy(0));
		assertEquals(score + 80, num("score"));
		assertEquals(5, list("pickups").size());
		waitUntil(() -> list("effects").isEmpty(), 10000);
		set("magicValue", 9);
		// With 9 magic, less than the cost, the cast does nothing: state, magic and effects stay
		// as they were.
		tap(Canvas.KEY_NUM0);
		assertEquals(10, num("playerState"));
		assertEquals(9, num("magicValue"));
		assertEquals(0, list("effects").size());
	}

	@Test
	public void test04WalkJumpCrouchTilesAndCamera() {
		set("magicValue", 48);
		walkTo(100);
		int x = num("playerX");
		hold(RIGHT, 600);
		assertTrue(num("playerX") > x + 10);
		assertEquals(1, num("facingDirection"));
		x = num("playerX");
		hold(LEFT, 600);
		assertTrue(num("playerX") < x - 10);
		assertEquals(-1, num("facingDirection"));
		x = num("playerX");
		press(UP);
		// UP jumps straight up: y drops below the ground's 134 and comes back with x unchanged.
		// NUM3 and NUM1 jump at least 36 px right and left.
		assertTrue(waitUntil(() -> num("playerY") < 134, 5000));
		release(UP);
		assertEquals(10, waitFor("playerState", 10, 10000));
		assertEquals(134, num("playerY"));
		assertEquals(x, num("playerX"));
		hold(Canvas.KEY_NUM3, 200);
		assertEquals(10, waitFor("playerState", 10, 10000));
		assertEquals(134, num("playerY"));
		assertTrue(num("playerX") >= x + 36);
		x = num("playerX");
		hold(Canvas.KEY_NUM1, 200);
		assertEquals(10, waitFor("playerState", 10, 10000));
		assertTrue(num("playerX") <= x - 36);
		tap(DOWN);
		assertEquals(30, num("playerState"));
		tap(UP);
		assertEquals(10, num("playerState"));
		// the one-tile wall at column 16 blocks walking; a jump clears it
		walkTo(230);
		hold(RIGHT, 1500);
		assertTrue("x " + num("playerX") + " y " + num("playerY"), num("playerX") >= 240 && num("playerX") <= 250);
		hold(Canvas.KEY_NUM3, 200);
		assertEquals(10, waitFor("playerState", 10, 10000));
		walkTo(280);
		assertEquals(134, num("playerY"));
		int cameraX = num("cameraX");
		// The camera keeps the player 48 px from its left edge, within 3. The background scrolls
		// at a third of the camera's speed, wrapping every 176 px: a camera at 600 gives (-200) %
		// 176, which is -24.
		assertTrue(Math.abs(num("playerX") - 48 - cameraX) <= 3);
		assertEquals(-(cameraX / 3) % 176, num("bgOffsetX"));
	}

	@Test
	public void test05PickupsChangeScoreHealthAndMagic() {
		set("healthValue", 20);
		set("magicValue", 40);
		int score = num("score");
		walkTo(360);
		// The pickups on the way to x 360 give 200 points and raise health from 20 to 36 and magic
		// from 40 to 48.
		assertEquals(score + 200, waitFor("score", score + 200, 5000));
		assertEquals(36, num("healthValue"));
		assertEquals(48, num("magicValue"));
	}

	@Test
	public void test06MeleeHurtsPushesBackAndKillsAnEnemyThatDropsAPickup() {
		walkTo(378);
		hold(Canvas.KEY_NUM3, 200);
		assertEquals(10, waitFor("playerState", 10, 10000));
		assertTrue(num("playerX") > 416);
		int[] bat = enemy(1);
		int score = num("score");
		int pickups = list("pickups").size();
		for (int i = 0; i < 8 && enemy(1) != null; i++) {
			// the bat's random attacks must not end the game before the melee does its work
			set("healthValue", 48);
			assertEquals(10, waitFor("playerState", 10, 10000));
			// The player walks only when the bat is more than 20 px ahead, and strikes from 20 px.
			if (bat[3] - num("playerX") > 20) {
				walkTo(bat[3] - 20);
			}
			tap(SELECT);
			sleep(500);
		}
		waitUntil(() -> enemy(1) == null, 10000);
		assertNull(enemy(1));
		assertEquals(score + 100, num("score"));
		assertEquals(pickups + 1, list("pickups").size());
	}

	@Test
	public void test07AWallStopsTheBoltAndAnEnemyShotHurtsKnocksBackAndBlinks() {
		set("healthValue", 48);
		set("magicValue", 48);
		walkTo(530);
		int[] turret = enemy(3);
		tap(Canvas.KEY_NUM0);
		assertEquals(38, waitFor("magicValue", 38, 5000));
		waitUntil(() -> list("effects").isEmpty(), 10000);
		assertEquals(0, list("effects").size());
		// The turret's field 7 still holds 8 after the bolt was stopped by the wall.
		assertEquals(8, turret[7]);
		set("playerX", 600);
		waitUntil(() -> num("healthValue") != 48, 15000);
		// The shot takes 6 of 48 health. State 34 lasts while the player is knocked back, then
		// state 10 comes with invulnerability on, and health stays 42 until it ends.
		assertEquals(42, num("healthValue"));
		assertEquals(34, num("playerState"));
		waitUntil(() -> (Boolean) get("invulnerable"), 10000);
		assertTrue(num("playerX") < 600);
		assertEquals(10, num("playerState"));
		assertEquals(Boolean.TRUE, get("invulnerable"));
		assertEquals(42, num("healthValue"));
		waitUntil(() -> !(Boolean) get("invulnerable"), 10000);
		assertEquals(Boolean.FALSE, get("invulnerable"));
	}

	@Test
	public void test08CrystalDialoguesClearTheLevelSaveAndLoadTheNext() throws Exception {
		set("playerX", 896);
		waitForDialogue();
		assertEquals(Boolean.TRUE, get("bossDefeated"));
		assertEquals(7, num("dialogueId"));
		int score = num("score");
		pageDialogues();
		assertEquals(11, num("dialogueId"));
		assertEquals(LEVEL_CLEAR, waitFor("screenState", LEVEL_CLEAR, 10000));
		// The level-clear save holds the score and the next level, 1.
		assertArrayEquals(new int[] { score, 1 }, record("0", 2));
		assertEquals(GAME, waitFor("screenState", GAME, 20000));
		assertEquals(1, num("currentLevel"));
		assertEquals(1, num("spriteBase"));
		assertEquals(50, num("mapWidth"));
		assertEquals(24, num("playerX"));
		settle();
	}

	@Test
	public void test09BackPausesAndResumesOkOpensTheMenuAndBackReturns() {
		// BACK in play opens the pause overlay, type 1, and BACK again closes it. OK on the pause
		// also resumes, OK in play opens the menu, and BACK from that menu returns to the game.
		tap(BACK);
		assertEquals(Boolean.TRUE, get("transitionActive"));
		assertEquals(1, num("transitionType"));
		tap(BACK);
		assertEquals(Boolean.FALSE, get("transitionActive"));
		tap(BACK);
		tap(OK);
		assertEquals(Boolean.FALSE, get("transitionActive"));
		assertEquals(GAME, num("screenState"));
		tap(OK);
		assertEquals(MENU, num("screenState"));
		settle();
		tap(BACK);
		assertEquals(GAME, num("screenState"));
	}

	@Test
	public void test10ContinueResumesTheSavedLevelAndScore() throws Exception {
		int[] saved = record("0", 2);
		// Moving the player and zeroing the score make the restored position and score visible
		// after Continue.
		walkTo(40);
		set("score", 0);
		tap(OK);
		settle();
		tap(DOWN);
		tap(SELECT);
		assertEquals(GAME, waitFor("screenState", GAME, 10000));
		assertEquals(saved[1], num("currentLevel"));
		assertEquals(saved[0], num("score"));
		assertEquals(24, num("playerX"));
		assertEquals(3, list("triggers").size());
	}

	@Test
	public void test11FallingOutOfTheMapEndsTheGameAndOkReturnsToAMenuThatOffersNoResume() {
		settle();
		set("playerX", 330);
		set("facingDirection", 1);
		hold(RIGHT, 200);
		assertEquals("x " + num("playerX") + " y " + num("playerY"), GAME_OVER, waitFor("screenState", GAME_OVER, 10000));
		// Game over came with y past 224, so the player fell out of the map.
		assertTrue(num("playerY") > 10 * 16 + 64);
		settle();
		tap(OK);
		assertEquals(MENU, num("screenState"));
		// the game left from the menu (Continue, test 10) has ended: no back hint, and back does nothing
		assertEquals(0, num("hintIconB"));
		settle();
		tap(BACK);
		assertEquals(MENU, num("screenState"));
	}

	@Test
	public void test12HealthZeroEndsTheGame() {
		tap(DOWN);
		tap(SELECT);
		assertEquals(GAME, waitFor("screenState", GAME, 10000));
		settle();
		set("healthValue", 3);
		set("playerX", 230);
		// With health 3 at x 230 the game ends with health exactly 0 and the player in state 38.
		assertEquals(GAME_OVER, waitFor("screenState", GAME_OVER, 30000));
		assertEquals(0, num("healthValue"));
		assertEquals(38, num("playerState"));
		settle();
		tap(OK);
		assertEquals(MENU, num("screenState"));
	}
}
