/*
 * Checks the two walking enemies of a saved level. Each one is watched for some frames to get the
 * span of x it covers, then the player is placed where the enemy can hurt them and the lost health
 * is checked. The tests run in name order on one MIDlet, so the second takes the level as the
 * first left it.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The walking enemies of the third level (job 7). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest extends MidletTest {
	/** Watches an enemy for so many frames: returns its least and greatest x. */
	static int[] watch(int[] enemy, int frames) {
		// Both bounds start at the enemy's current x and widen on each 5 ms poll until the frames
		// have started. The enemy array is read live, so its x changes between polls.
		int[] range = { enemy[3], enemy[3] };
		BooleanSupplier started = framesStarted(frames);
		waitUntil(() -> {
			range[0] = Math.min(range[0], enemy[3]);
			range[1] = Math.max(range[1], enemy[3]);
			return started.getAsBoolean();
		}, 60000);
		return range;
	}

	@Test
	public void test1TheSpiderPatrolsItsGroundAndAttacksThePlayerInFront() throws Exception {
		save("0", 0, 2);
		toMenu();
		tap(DOWN);
		tap(SELECT);
		assertEquals(GAME, waitFor("screenState", GAME, 10000));
		settle();
		// the slime of this level is kept out of the way
		list("enemies").removeElement(enemy(0));
		int[] spider = enemy(2);
		set("playerX", 100);
		int[] range = watch(spider, 133);
		// it walks, turns where the wall at column 10 and the gap at column 18 stop it
		assertTrue(range[0] + ".." + range[1], range[1] - range[0] > 32 && range[0] >= 176 && range[1] <= 288);
		// stand in front of it beyond the wall, which stops it at x 192: in reach of its attack, never touching
		set("facingDirection", 1);
		set("playerX", 159);
		waitUntil(() -> spider[1] == 1028, 30000);
		assertEquals(1028, spider[1]);
		waitUntil(() -> num("healthValue") != 48, 10000);
		// One hit takes 4 of the 48 health, leaving 44.
		assertEquals(48 - (6 - 2), num("healthValue"));
	}

	@Test
	public void test2TheGhostWalksItsGroundAndHurtsOnTouch() {
		assertEquals(10, waitFor("playerState", 10, 10000));
		set("healthValue", 48);
		int[] ghost = enemy(4);
		set("playerX", ghost[3] - 80);
		int[] range = watch(ghost, 100);
		// the gap at columns 36 and 37 and the map's end bound its walk
		assertTrue(range[0] + ".." + range[1], range[1] - range[0] > 32 && range[0] >= 608 && range[1] <= 800);
		set("playerX", ghost[3]);
		waitUntil(() -> num("healthValue") != 48, 10000);
		assertEquals(48 - (6 - 2), num("healthValue"));
	}
}
