import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends MidletTest {
	@Test
	public void launchShowsLogosThenTitleAndAKeyOpensTheMenu() {
		assertNotNull(canvas);
		toMenu();
		assertEquals(MENU, num("screenState"));
	}
}
