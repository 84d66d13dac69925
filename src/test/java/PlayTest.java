import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game from New game through the first level into the second (jobs 3 to 11, 13 and 16). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends MidletTest {
	@Test
	public void test01NewGameResetsProgressAndLoadsLevelOne() throws Exception {
		save("0", 256, 2);
		toMenu();
		tap(SELECT);
		assertTrue(waitFor("screenState", STORY, 1000));
		sleep(600);
		assertTrue(num("scrollOffset") > 3);
		tap(BACK);
		assertTrue(waitFor("screenState", GAME, 3000));
		assertArrayEquals(new int[] { 0, 0 }, record("0", 2));
		assertEquals(0, num("currentLevel"));
		assertEquals(60, num("mapWidth"));
		assertNotNull(get("tileMap"));
		assertEquals(4, list("projectiles").size());
		assertEquals(4, list("pickups").size());
		assertEquals(12, list("triggers").size());
		assertEquals(24, num("playerX"));
		assertEquals(134, num("playerY"));
		sleep(400);
	}

	@Test
	public void test02TriggersOpenTheirDialoguesAndKeysTurnThePages() {
		press(RIGHT);
		waitForDialogue();
		release(RIGHT);
		assertEquals(2, num("transitionType"));
		assertEquals(0, num("dialogueId"));
		int lastId = 0, pages = 0;
		while (list("triggers").size() > 5 || (Boolean) get("transitionActive")) {
			int charIndex = num("dialogueCharIndex");
			tap(SELECT);
			sleep(150);
			assertTrue(num("dialogueId") == lastId || num("dialogueId") == lastId + 1);
			if (num("dialogueId") == 4 && num("dialogueCharIndex") > charIndex) {
				pages++;
			}
			lastId = num("dialogueId");
		}
		assertEquals(6, lastId);
		assertTrue("pages of the long line: " + pages, pages >= 2);
		assertEquals(5, list("triggers").size());
	}

	@Test
	public void test03MagicCostsTenAndItsBoltKillsAnEnemy() {
		int[] slime = enemy(0);
		int score = num("score");
		press(RIGHT);
		while (slime[8] == 0) {
			sleep(5);
		}
		release(RIGHT);
		for (int i = 0; i < 8 && enemy(0) != null; i++) {
			long end = System.currentTimeMillis() + 3000;
			while ((num("playerState") != 10 || Math.abs(slime[3] - num("playerX")) < 40)
					&& System.currentTimeMillis() < end) {
				sleep(5);
			}
			if (num("facingDirection") != (slime[3] > num("playerX") ? 1 : -1)) {
				tap(slime[3] > num("playerX") ? RIGHT : LEFT);
			}
			set("magicValue", 48);
			tap(Canvas.KEY_NUM0);
			sleep(150);
			assertEquals(38, num("magicValue"));
			sleep(600);
		}
		sleep(1000);
		assertNull(enemy(0));
		assertEquals(score + 80, num("score"));
		assertEquals(5, list("pickups").size());
		set("magicValue", 9);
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
		tap(UP);
		assertTrue(num("playerY") < 134);
		sleep(1500);
		assertEquals(134, num("playerY"));
		assertEquals(x, num("playerX"));
		hold(Canvas.KEY_NUM3, 200);
		sleep(1500);
		assertEquals(134, num("playerY"));
		assertTrue(num("playerX") >= x + 36);
		x = num("playerX");
		hold(Canvas.KEY_NUM1, 200);
		sleep(1500);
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
		sleep(1500);
		walkTo(280);
		assertEquals(134, num("playerY"));
		int cameraX = num("cameraX");
		assertTrue(Math.abs(num("playerX") - 48 - cameraX) <= 3);
		assertEquals(-(cameraX / 3) % 176, num("bgOffsetX"));
	}

	@Test
	public void test05PickupsChangeScoreHealthAndMagic() {
		set("healthValue", 20);
		set("magicValue", 40);
		int score = num("score");
		walkTo(360);
		sleep(500);
		assertEquals(score + 200, num("score"));
		assertEquals(36, num("healthValue"));
		assertEquals(48, num("magicValue"));
	}

	@Test
	public void test06MeleeHurtsPushesBackAndKillsAnEnemyThatDropsAPickup() {
		walkTo(378);
		hold(Canvas.KEY_NUM3, 200);
		sleep(1500);
		assertTrue(num("playerX") > 416);
		int[] bat = enemy(1);
		int score = num("score");
		int pickups = list("pickups").size();
		for (int i = 0; i < 8 && enemy(1) != null; i++) {
			while (num("playerState") != 10) {
				sleep(20);
			}
			if (bat[3] - num("playerX") > 20) {
				walkTo(bat[3] - 20);
			}
			tap(SELECT);
			sleep(500);
		}
		sleep(500);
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
		sleep(1000);
		assertEquals(0, list("effects").size());
		assertEquals(8, turret[7]);
		set("playerX", 600);
		long end = System.currentTimeMillis() + 6000;
		while (num("healthValue") == 48 && System.currentTimeMillis() < end) {
			sleep(5);
		}
		assertEquals(42, num("healthValue"));
		assertEquals(34, num("playerState"));
		end = System.currentTimeMillis() + 2000;
		while (!(Boolean) get("attackCooldownActive") && System.currentTimeMillis() < end) {
			sleep(5);
		}
		assertTrue(num("playerX") < 600);
		assertEquals(10, num("playerState"));
		assertEquals(Boolean.TRUE, get("attackCooldownActive"));
		assertEquals(42, num("healthValue"));
		sleep(1500);
		assertEquals(Boolean.FALSE, get("attackCooldownActive"));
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
		assertTrue(waitFor("screenState", LEVEL_CLEAR, 1000));
		assertArrayEquals(new int[] { score, 1 }, record("0", 2));
		assertTrue(waitFor("screenState", GAME, 8000));
		assertEquals(1, num("currentLevel"));
		assertEquals(1, num("spriteBase"));
		assertEquals(50, num("mapWidth"));
		assertEquals(24, num("playerX"));
		sleep(300);
	}

	@Test
	public void test09BackPausesAndResumesOkOpensTheMenuAndBackReturns() {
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
		sleep(300);
		tap(BACK);
		assertEquals(GAME, num("screenState"));
	}

	@Test
	public void test10ContinueResumesTheSavedLevelAndScore() throws Exception {
		int[] saved = record("0", 2);
		walkTo(40);
		set("score", 0);
		tap(OK);
		sleep(300);
		tap(DOWN);
		tap(SELECT);
		assertTrue(waitFor("screenState", GAME, 3000));
		assertEquals(saved[1], num("currentLevel"));
		assertEquals(saved[0], num("score"));
		assertEquals(24, num("playerX"));
		assertEquals(3, list("triggers").size());
	}

	@Test
	public void test11FallingOutOfTheMapEndsTheGameAndOkReturnsToTheMenu() {
		sleep(400);
		set("playerX", 330);
		set("facingDirection", 1);
		hold(RIGHT, 200);
		assertTrue("x " + num("playerX") + " y " + num("playerY"), waitFor("screenState", GAME_OVER, 3000));
		assertTrue(num("playerY") > 10 * 16 + 64);
		sleep(300);
		tap(OK);
		assertEquals(MENU, num("screenState"));
		sleep(300);
	}

	@Test
	public void test12HealthZeroEndsTheGame() {
		tap(DOWN);
		tap(SELECT);
		assertTrue(waitFor("screenState", GAME, 3000));
		sleep(300);
		set("healthValue", 3);
		set("playerX", 230);
		assertTrue(waitFor("screenState", GAME_OVER, 10000));
		assertEquals(0, num("healthValue"));
		assertEquals(38, num("playerState"));
		sleep(300);
		tap(OK);
		assertEquals(MENU, num("screenState"));
	}
}
