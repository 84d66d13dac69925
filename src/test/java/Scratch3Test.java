import javax.microedition.lcdui.Canvas;
import org.junit.Test;
public class Scratch3Test extends MidletTest {
	@Test
	public void t() {
		toMenu();
		newGame();
		list("triggers").removeAllElements();
		walkTo(120);
		int[] s = enemy(0);
		tap(Canvas.KEY_NUM0);
		for (int i = 0; i < 40; i++) {
			StringBuilder b = new StringBuilder();
			for (Object o : list("effects")) { int[] e = (int[]) o; b.append(" fx" + e[0] + "@" + e[2] + "," + e[3]); }
			System.out.println("slime " + s[1] + " " + s[3] + "," + s[4] + " hp" + s[7] + " seen" + s[8] + " player " + num("playerX") + "," + num("playerY") + " st" + num("playerState") + b);
			sleep(60);
		}
	}
}
