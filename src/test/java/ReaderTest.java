/*
 * Checks the reader on the issue that ships in the jar. It covers the loading bar handing over to
 * the contents list, list and article moves by keys, taps and drags, link highlighting and the
 * menu pages. It also calls TextLayout and Main.toChar directly. One MIDlet is started for the
 * class, and each test gets a new MagazineCanvas through Phone.reopen and reads its private fields
 * by reflection. Keys are MIDP digit codes, 48 to 57 for 0 to 9: 8 moves down, 2 up and 5 fires.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs on the issue that ships in the jar, with the keys and taps MagazineCanvas handles. */
public class ReaderTest {
	private static Main main;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		main = Phone.main;
	}

	@Before
	public void newCanvas() throws Exception {
		Phone.reopen();
	}

	@Test
	public void startFillsTheBarThenListsTheContents() throws Exception {
		// firstCanvas is captured as soon as anything is shown, so it is the loading canvas, and
		// its bar was full before the magazine took over.
		assertTrue(Phone.firstCanvas instanceof LoadingCanvas);
		assertEquals(Boolean.TRUE, Phone.get(Phone.firstCanvas, "barFull"));
		assertEquals(1, main.screen);
		// Seven rows, one for each title in Main's CONTENTS.
		Phone.waitFor(() -> main.rowCount == 7);
		assertEquals("Лыжня зовёт", main.titleArrays[0][0]);
	}

	@Test
	public void contentsKeysMoveTheSelectionAndFireOpensTheArticle() throws Exception {
		Phone.key(56);
		assertEquals(1, Phone.num("selectedItem"));
		// Up from row 1 goes to 0, then wraps to 6. The three downs that follow go 6, 0, 1, 2.
		Phone.key(50);
		Phone.key(50);
		assertEquals("up from the first row wraps to the last", 6, Phone.num("selectedItem"));
		Phone.key(56);
		Phone.key(56);
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 2);
		assertEquals("Вести клубов", main.selectedTitle);
		// Row 2 is the third article, so it is page 3, and pages[2] holds its text with a size 3
		// heading first.
		assertEquals(3, main.selectedPage);
		assertTrue(main.pages[2].startsWith("[size=3] Вести клубов /n [size=1] Футбольный клуб «Заря» "));
	}

	@Test
	public void articleScrollsByLineAndPageAndJumpsToItsEnds() throws Exception {
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 2);
		TextLayout article = (TextLayout) Phone.get(Phone.canvas, "article");
		// The first article has one picture and is more than three screens tall, leaving room for
		// every kind of scroll.
		assertEquals(1, article.imageCount);
		assertNotNull(((Image[]) Phone.get(Phone.canvas, "articleImages"))[0]);
		assertTrue(article.totalHeight > 3 * main.screenHeight);
		// scrollOffset is 20 at the top and falls as the article scrolls down.
		assertEquals(20, Phone.num("scrollOffset"));
		// Key 3 pages up, so at the top it stays put.
		Phone.key(51);
		assertEquals("a page up at the start stays there", 20, Phone.num("scrollOffset"));
		Phone.key(56);
		int down = 20 - Phone.num("scrollOffset");
		assertTrue(down > 0 && down % Phone.num("lineHeight") == 0);
		// Key 9 pages down by viewHeight, and key 3 pages back up by the same amount.
		Phone.key(57);
		assertEquals(20 - down - article.viewHeight, Phone.num("scrollOffset"));
		Phone.key(51);
		assertEquals(20 - down, Phone.num("scrollOffset"));
		// Key 7 jumps to the end, where the offset is viewHeight - totalHeight, and key 1 jumps
		// back to 20.
		Phone.key(55);
		assertEquals(article.viewHeight - article.totalHeight, Phone.num("scrollOffset"));
		Phone.key(56);
		assertEquals("a line down at the end stays there", article.viewHeight - article.totalHeight, Phone.num("scrollOffset"));
		Phone.key(49);
		assertEquals(20, Phone.num("scrollOffset"));
		// The first press of 0 moves the header above the screen and the footer below it. A second
		// press puts the header back at 0.
		Phone.key(48);
		assertEquals(-main.headerImage.getHeight(), Phone.num("headerY"));
		assertEquals(main.screenHeight, Phone.num("footerY"));
		Phone.key(48);
		assertEquals(0, Phone.num("headerY"));
		Phone.key(-6);
		Phone.waitFor(() -> main.screen == 1);
	}

	@Test
	public void linkScrolledIntoViewIsHighlightedAndFireHandsItToTheHost() throws Exception {
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 2);
		TextLayout article = (TextLayout) Phone.get(Phone.canvas, "article");
		assertEquals(1, article.linkCount);
		assertEquals("http://kiosk.example/", article.linkUrls[0]);
		assertEquals("Сайт журнала", article.linkTexts[0]);
		// Highlight indices count from 1, with 0 for none. Up to 40 line steps are tried to bring
		// the link into view.
		for (int i = 0; i < 40 && Phone.num("highlightedLink") == 0; i++) {
			Phone.key(56);
		}
		assertEquals(1, Phone.num("highlightedLink"));
		// The link's on-screen y is its layout y plus the scroll. Once highlighted, it lies more
		// than 50 pixels inside both edges.
		int y = article.linkY[0] + article.scrollY;
		assertTrue(y > 50 && y < main.screenHeight - 50);
		Phone.key(53);
		Phone.waitFor(() -> Phone.requests.contains("http://kiosk.example/"));
	}

	@Test
	public void menuRowsShowTheEditorialTheControlsAndTheAboutPage() throws Exception {
		Phone.key(-7);
		assertEquals(Boolean.TRUE, Phone.get(Phone.canvas, "menuOpen"));
		// The menu opens with no row focused, so fire does nothing until a row is chosen.
		Phone.key(53);
		assertEquals("fire on no row leaves the menu open", Boolean.TRUE, Phone.get(Phone.canvas, "menuOpen"));
		Phone.key(50);
		assertEquals("up from no row goes to the last", 5, Phone.num("focusedRow"));
		Phone.key(56);
		assertEquals("down from the last row wraps to the first", 1, Phone.num("focusedRow"));
		// Row 1 opens the editorial page, whose text includes Main's issueTitle.
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 4);
		assertEquals("Редакция", Phone.get(Phone.canvas, "headerTitle"));
		assertTrue(((String) Phone.get(Phone.canvas, "pageText")).contains(main.issueTitle));
		Phone.key(-6);
		Phone.waitFor(() -> main.screen == 1);
		Phone.key(-7);
		Phone.key(56);
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 4);
		assertEquals("Управление", Phone.get(Phone.canvas, "headerTitle"));
		Phone.key(56);
		assertTrue("the help page scrolls", Phone.num("scrollOffset") < 20);
		Phone.key(-6);
		Phone.waitFor(() -> main.screen == 1);
		Phone.key(-7);
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 4);
		// The About title keeps its trailing space, and picking it closes the menu.
		assertEquals("О движке ", Phone.get(Phone.canvas, "headerTitle"));
		assertFalse((Boolean) Phone.get(Phone.canvas, "menuOpen"));
	}

	@Test
	public void footerButtonsSecondTapOnARowAndDraggingWork() throws Exception {
		Phone.tap(88, 180); // the first tap after the canvas opens only starts the touch timer
		// y 108 is the second contents row. The first tap selects it and a second tap opens it as
		// page 2.
		Phone.tap(88, 108);
		assertEquals(1, Phone.num("selectedItem"));
		assertEquals(1, main.screen);
		Phone.tap(88, 108);
		Phone.waitFor(() -> main.screen == 2);
		assertEquals(2, main.selectedPage);
		// A drag of 50 pixels up moves the offset from 20 to -30.
		Phone.drag(88, 150, 100);
		assertEquals("the article follows the finger", -30, Phone.num("scrollOffset"));
		// The footer's left button returns to the contents list, and the middle one reopens the
		// last article, page 2.
		Phone.tap(29, 207);
		Phone.waitFor(() -> main.screen == 1);
		Phone.tap(87, 207);
		Phone.waitFor(() -> main.screen == 2);
		assertEquals(2, main.selectedPage);
		Phone.tap(29, 207);
		Phone.waitFor(() -> main.screen == 1);
		int top = Phone.num("listTop");
		// The list follows a 20 pixel drag one for one.
		Phone.drag(88, 150, 130);
		assertEquals("the list follows the finger", top - 20, Phone.num("listTop"));
		Phone.tap(145, 207);
		assertEquals(Boolean.TRUE, Phone.get(Phone.canvas, "menuOpen"));
	}

	@Test
	public void layoutBreaksLinesPlacesTheLinkSkipsAMissingPictureAndDrawsHeadingsLarge() throws Exception {
		TextLayout layout = new TextLayout();
		// The image only supplies a Graphics to draw on. layout gets an x and y of 10, a width of
		// 156 and a height of 220.
		Image screen = Image.createImage(176, 220);
		layout.layout(10, 10, 156, 220, screen.getGraphics(),
				"[size=3] Big /n [url=http://a/]go there[/url] [img]missing.png[/img] end /n ");
		int line = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		// The missing picture is dropped without being counted. The link keeps its address and
		// text, and lines holds three broken lines followed by null.
		assertEquals(0, layout.imageCount);
		assertEquals(1, layout.linkCount);
		assertEquals("http://a/", layout.linkUrls[0]);
		assertEquals("go there", layout.linkTexts[0]);
		assertEquals(2 * line, layout.linkY[0]);
		String[] lines = (String[]) Phone.get(layout, "lines");
		assertEquals("Big |go there |end |null", lines[0] + "|" + lines[1] + "|" + lines[2] + "|" + lines[3]);
		assertEquals("the y a next line would take", 4 * line, layout.totalHeight);
		layout.draw();
		int[] row = new int[176];
		int right = 0;
		// Scans the pixel rows from line to 2 * line for anything not white and keeps the
		// rightmost x. In the small font the heading would end at 10 plus the width of Big.
		for (int y = line; y < 2 * line; y++) {
			screen.getRGB(row, 0, 176, 0, y, 176, 1);
			for (int x = 0; x < 176; x++) {
				if ((row[x] & 0xFFFFFF) != 0xFFFFFF) {
					right = Math.max(right, x);
				}
			}
		}
		assertTrue("the heading is drawn large", right > 10 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Big"));
	}

	@Test(timeout = 10000)
	public void layoutKeepsOtherBracketedWordsAndEveryLink() throws Exception {
		// [b], [p] and [footnote] must stay in the text as plain words. The timeout fails the test
		// if layout doesn't return.
		StringBuffer text = new StringBuffer("[b]bold [p] [footnote] ");
		// Eleven links, so the last one lands at index 10.
		for (int i = 0; i < 11; i++) {
			text.append("[url=http://a/" + i + "]link " + i + "[/url] ");
		}
		TextLayout layout = new TextLayout();
		layout.layout(10, 10, 156, 220, Image.createImage(176, 220).getGraphics(), text.append("/n ").toString());
		assertEquals(11, layout.linkCount);
		assertEquals("http://a/10", layout.linkUrls[10]);
		String[] lines = (String[]) Phone.get(layout, "lines");
		assertTrue((lines[0] + lines[1]).startsWith("[b]bold [p] [footnote] link 0 "));
	}

	@Test
	public void toCharReadsWindows1251() throws Exception {
		byte[] all = new byte[256];
		for (int b = 0; b < 256; b++) {
			all[b] = (byte) b;
		}
		// The JDK's windows-1251 decoder gives the expected char for each of the 256 bytes.
		String expected = new String(all, "windows-1251");
		for (int b = 0; b < 256; b++) {
			assertEquals("byte " + b, expected.charAt(b), main.toChar(b));
		}
		// -1, the end of a stream, must map without throwing.
		main.toChar(-1);
	}
}
