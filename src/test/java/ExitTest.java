import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Menu row 5 ends the MIDlet; it runs in a JVM of its own, as nothing can follow it there. */
public class ExitTest {
	@Test
	public void menuRowFiveEndsTheMidlet() throws Exception {
		Phone.start();
		// From no focused row, key 50 moves up to the last menu row, 5.
		Phone.key(-7);
		Phone.key(50);
		assertEquals(5, Phone.num("focusedRow"));
		Phone.canvas.keyPressed(53);
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(Phone.main) == null);
	}
}
