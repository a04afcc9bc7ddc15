import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Runs Main in MicroEmulator's headless host, in the test's JVM, and works the canvas it shows. */
final class Phone {
	interface Check {
		boolean ok() throws Exception;
	}

	private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

	/** The addresses the MIDlet handed to the host with platformRequest. */
	static final List<String> requests = new CopyOnWriteArrayList<String>();
	static Main main;
	static Object firstCanvas;
	static MagazineCanvas canvas;

	static void start() throws Exception {
		// The listener is added before the host starts so that no platformRequest message is
		// missed.
		Message.addListener((level, title, text, e) -> {
			if (text.startsWith(REQUEST)) {
				requests.add(text.substring(REQUEST.length()));
			}
		});
		// --usesystemclassloader loads Main with the test's own loader. Without it, the casts to
		// Main and MagazineCanvas below would fail.
		Headless.main(new String[] { "--usesystemclassloader", "Main" });
		main = (Main) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> Display.getDisplay(main).getCurrent() != null);
		firstCanvas = Display.getDisplay(main).getCurrent();
		waitFor(() -> Display.getDisplay(main).getCurrent() instanceof MagazineCanvas);
		canvas = (MagazineCanvas) Display.getDisplay(main).getCurrent();
	}

	/** Ends the running canvas's loop and lets the MIDlet show a new one, as the loading bar does. */
	static void reopen() throws Exception {
		Field running = MagazineCanvas.class.getDeclaredField("running");
		running.setAccessible(true);
		// The loop is stopped, then waited on for up to 5 s, before a new canvas is shown.
		running.set(canvas, false);
		((Thread) get(canvas, "loopThread")).join(5000);
		requests.clear();
		Object old = canvas;
		main.changeStage(1, 2);
		waitFor(() -> Display.getDisplay(main).getCurrent() != old);
		canvas = (MagazineCanvas) Display.getDisplay(main).getCurrent();
	}

	/** Holds a key down for one whole pass of the canvas's loop, then lets the loop draw. */
	static void key(int code) throws Exception {
		canvas.keyPressed(code);
		// It waits two counts, since the first may only end a pass already under way when the key
		// went down.
		frames(2);
		canvas.keyReleased(code);
		frames(2);
	}

	static void tap(int x, int y) throws Exception {
		canvas.pointerPressed(x, y);
		frames(2);
		canvas.pointerReleased(x, y);
		frames(2);
	}

	static void drag(int x, int fromY, int toY) throws Exception {
		canvas.pointerPressed(x, fromY);
		canvas.pointerDragged(x, toY);
		canvas.pointerReleased(x, toY);
		frames(2);
	}

	/** Waits until the canvas's loop has counted n more frames. */
	static void frames(int n) throws Exception {
		long end = ((Long) get(canvas, "frameCounter")).longValue() + n;
		waitFor(() -> ((Long) get(canvas, "frameCounter")).longValue() >= end);
	}

	static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** An int field of the current canvas. */
	static int num(String name) throws Exception {
		// num is only for int fields. frameCounter is a long and goes through get.
		return ((Integer) get(canvas, name)).intValue();
	}

	static void waitFor(Check check) throws Exception {
		// It waits ten seconds, polling every 20 ms, and the error names the screen reached.
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on screen " + main.screen);
			}
			Thread.sleep(20);
		}
	}
}
