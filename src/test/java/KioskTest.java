/*
 * Drives the catalogue, the issue cards and downloaded issues through key presses and taps on the
 * running MIDlet, with its HTTP requests answered by a local KioskServer. A class-wide server
 * serves the stubs/data folder. Tests that need other data start a second server on a temporary
 * folder and point the proxy port at it, and the @After step points it back. Each test begins on a
 * new MagazineCanvas and checks Main's fields and the canvas's private fields, read by reflection.
 * Keys are MIDP digit codes: 56 is 8 (down), 50 is 2 (up) and 53 is 5 (fire).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The catalogue jobs, with the kiosk server's stand-in behind the JVM's proxy setting. */
public class KioskTest {
	private static HttpServer server;
	private static HttpServer own;
	private static Main main;

	@BeforeClass
	public static void startServerAndPhone() throws Exception {
		// Port 0 takes a free port. The proxy properties below send the MIDlet's HTTP requests to
		// it, and they are set before the MIDlet is started.
		server = KioskServer.start(0, Paths.get("stubs/data"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Phone.start();
		main = Phone.main;
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void newCanvas() throws Exception {
		// A new canvas for each test, so one test's open screen or selection isn't where the next
		// one starts.
		Phone.reopen();
	}

	@After
	public void backToTheStandInsData() {
		// Only tests that called serveOwnFolder leave a server in own. Resetting the port
		// afterwards returns every later test to the class-wide server's data.
		if (own != null) {
			own.stop(0);
			own = null;
		}
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Sends the MIDlet's requests to a server of the test's own, which serves what it writes in the folder. */
	private static Path serveOwnFolder() throws Exception {
		// The folder is made under target, which must already exist. The proxy port is switched
		// before the test opens anything, so the catalogue and issue it requests come from this
		// folder.
		Path folder = Files.createTempDirectory(Paths.get("target"), "kiosk");
		own = KioskServer.start(0, folder);
		System.setProperty("http.proxyPort", String.valueOf(own.getAddress().getPort()));
		return folder;
	}

	private static void write(Path folder, String name, String text) throws Exception {
		// Line ends become CRLF and the text is encoded as windows-1251, the form the MIDlet
		// decodes byte by byte with Main.toChar.
		Files.write(folder.resolve(name), text.replace("\n", "\r\n").getBytes("windows-1251"));
	}

	/**
	 * Opens the menu with the soft key -7, steps down twice and fires. It then waits until the
	 * catalogue screen (3) shows exactly the given number of rows, one per collapsed group.
	 */
	private static void openCatalogue(int groups) throws Exception {
		Phone.key(-7);
		Phone.key(56);
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 3 && Phone.num("totalItems") == groups);
	}

	/** Opens the card of the issue on a row of the catalogue's first group. */
	private static void openCard(int row) throws Exception {
		openCatalogue(2);
		// Fire on the first group expands it. Row 1 is then its first entry, since row 0 is the
		// group itself.
		Phone.key(53);
		for (int i = 0; i < row; i++) {
			Phone.key(56);
		}
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 6);
	}

	@Test
	public void catalogueGroupsExpandAndCollapseAndAnEntryOpensItsCard() throws Exception {
		openCatalogue(2);
		// Entry 0 of childCounts is the group count and entry N the entries of group N: two
		// groups, with two entries and one.
		assertArrayEquals(new int[] { 2, 2, 1 }, Arrays.copyOf((int[]) Phone.get(Phone.canvas, "childCounts"), 3));
		// Fire on a group toggles it: 2 rows collapsed, 4 with the first group's two entries
		// shown.
		Phone.key(53);
		Phone.waitFor(() -> Phone.num("totalItems") == 4);
		Phone.key(53);
		Phone.waitFor(() -> Phone.num("totalItems") == 2);
		Phone.key(53);
		Phone.waitFor(() -> Phone.num("totalItems") == 4);
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 6);
		assertEquals("Спорт рядом №1", main.selectedName);
		assertEquals("Спорт рядом №1", Phone.get(Phone.canvas, "headerTitle"));
		// This suffix, 201, is what the download test later finds in the jar address.
		assertEquals("201", main.urlSuffix);
		assertEquals(0, main.purchaseState);
		Phone.key(-6);
		Phone.waitFor(() -> main.screen == 3);
	}

	@Test
	public void cardSkipsTheBoxThatTheIssuesFlagDisables() throws Exception {
		// The second entry has purchaseState 1, which disables the download box, so the selection
		// steps from box 0 straight to box 2 and back.
		openCard(2);
		assertEquals(1, main.purchaseState);
		assertEquals(0, Phone.num("menuSelection"));
		Phone.key(56);
		assertEquals("no download", 2, Phone.num("menuSelection"));
		Phone.key(50);
		assertEquals(0, Phone.num("menuSelection"));
		Phone.key(-6);
		Phone.waitFor(() -> main.screen == 3);
		// The selection still sits on the first group's second entry, so one step down reaches the
		// second group. Expanding it gives 2 groups plus 2 plus 1 rows.
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> Phone.num("totalItems") == 5);
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 6);
		// With purchaseState 2 the open box is skipped instead. The card starts on box 1, up wraps
		// past 0 to 2, and down from 2 wraps past 0 to 1.
		assertEquals(2, main.purchaseState);
		assertEquals("no open", 1, Phone.num("menuSelection"));
		Phone.key(50);
		assertEquals(2, Phone.num("menuSelection"));
		Phone.key(56);
		assertEquals(1, Phone.num("menuSelection"));
	}

	@Test
	public void openShowsAFlatIssueWhoseEntriesOpenArticles() throws Exception {
		openCard(1);
		// Fire on box 0 opens the issue. logoImage then has the issue's own width, 140 here.
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 1 && main.childCounts[0] == 3);
		assertFalse(main.isSection);
		assertEquals("Утренний бег|Футбол во дворе|Плавание",
				main.titleArrays[0][0] + "|" + main.titleArrays[0][1] + "|" + main.titleArrays[0][2]);
		assertEquals(140, main.logoImage.getWidth());
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 2);
		// Pages count from 1, so the second article is page 2.
		assertEquals("Футбол во дворе", main.selectedTitle);
		assertEquals(2, main.selectedPage);
	}

	@Test
	public void openShowsAnIssueInSectionsThatExpandOnFire() throws Exception {
		openCard(2);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 1 && main.isSection);
		// Same layout as the catalogue: row 0 holds the sections and row N + 1 the articles of
		// section N, so titleArrays[2][0] is the second section's first article.
		assertArrayEquals(new int[] { 2, 2, 1 }, Arrays.copyOf(main.childCounts, 3));
		assertEquals("Тренер года", main.titleArrays[2][0]);
		assertEquals(120, main.logoImage.getWidth());
		Phone.key(53);
		Phone.waitFor(() -> main.rowCount == 4);
		Phone.key(53);
		Phone.waitFor(() -> main.rowCount == 2);
		Phone.key(53);
		Phone.waitFor(() -> main.rowCount == 4);
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 2);
		assertEquals("Кубок города", main.selectedTitle);
		assertEquals(1, main.selectedPage);
		Phone.key(-6);
		Phone.waitFor(() -> main.screen == 1);
		// From row 1, two steps down pass the second article and reach the second section's row.
		Phone.key(56);
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> main.rowCount == 5);
		// This article follows the first section's two pages, so it is page 3.
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 2);
		assertEquals("Тренер года", main.selectedTitle);
		assertEquals("the pages go on through the sections", 3, main.selectedPage);
	}

	@Test
	public void aLongCatalogueAndALongIssueAreReadWhole() throws Exception {
		Path folder = serveOwnFolder();
		StringBuilder groups = new StringBuilder();
		StringBuilder entries = new StringBuilder();
		StringBuilder sections = new StringBuilder();
		StringBuilder articles = new StringBuilder();
		// Ten groups of twenty entries and ten sections of twenty articles. The first entry's
		// suffix is 31, which names the issue file written below.
		for (int i = 1; i <= 10; i++) {
			groups.append("Group " + i + "|");
			sections.append("Section " + i + "<0|");
			for (int j = 1; j <= 20; j++) {
				entries.append("Issue " + i + "." + j + "<3" + j + "!0|");
				articles.append("Article " + i + "." + j + "<0|");
			}
			entries.append(">\n");
			articles.append("/\n");
		}
		// The group names end at a > line, and each group's entries end at their own > line.
		// Sections and their articles end at / lines in the same way.
		write(folder, "journalsnash", groups + ">\n" + entries);
		write(folder, "jurnalsportsgamelot31&number=0", sections + "/\n" + articles);
		openCatalogue(10);
		// Group 10 is the last and still holds all 20 entries, so the whole file was read.
		assertEquals(20, ((int[]) Phone.get(Phone.canvas, "childCounts"))[10]);
		Phone.key(53);
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 6);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 1 && main.isSection);
		assertEquals(10, main.childCounts[0]);
		// The twentieth article of the tenth section, the last title written.
		assertEquals("Article 10.20", main.titleArrays[10][19]);
	}

	@Test
	public void aFailedCatalogueAndAnIssueWithNoArticlesLeaveTheReaderRunning() throws Exception {
		Path folder = serveOwnFolder();
		// The folder is still empty, so the catalogue request gets a 404 and the list shows no
		// groups; the test goes on from there.
		openCatalogue(0);
		Phone.key(-6);
		Phone.waitFor(() -> main.screen == 1);
		// One group with one entry, suffix 301, whose issue file lists no sections.
		write(folder, "journalsnash", "Group|>\nEmpty<301!0|>\n");
		write(folder, "jurnalsportsgamelot301&number=0", "/\n|\n");
		Phone.key(-7);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 3 && Phone.num("totalItems") == 1);
		Phone.key(53);
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 6);
		Phone.key(53);
		Phone.waitFor(() -> main.screen == 1 && main.childCounts[0] == 0);
		// Down on the empty contents list must leave it at zero rows rather than fail.
		Phone.key(56);
		assertEquals(0, main.rowCount);
	}

	@Test
	public void downloadHandsTheIssuesJarAddressToTheHost() throws Exception {
		openCard(1);
		// Box 1 is download. Fire hands the jar address, built from the entry's suffix, to the
		// host through platformRequest, which Phone records.
		Phone.key(56);
		Phone.key(53);
		Phone.waitFor(() -> Phone.requests.contains("http://kiosk.example/201.jar"));
	}

	@Test
	public void tapsOpenTheCatalogueItsRowsAndTheCardsBoxes() throws Exception {
		Phone.tap(88, 180); // the first tap after the canvas opens only starts the touch timer
		// The footer button at 145, 207 opens the menu, and the menu row at y 75 opens the
		// catalogue.
		Phone.tap(145, 207);
		Phone.tap(88, 75);
		Phone.waitFor(() -> main.screen == 3 && Phone.num("totalItems") == 2);
		Phone.tap(88, 51);
		Phone.waitFor(() -> Phone.num("totalItems") == 4);
		// The first tap on an entry only selects it, so the screen stays 3 until a second tap on
		// the same row opens the card.
		Phone.tap(88, 73);
		assertEquals(3, main.screen);
		Phone.tap(88, 73);
		Phone.waitFor(() -> main.screen == 6);
		// On the card, the box at y 105 downloads and the box at y 67 opens the issue.
		Phone.tap(88, 105);
		Phone.waitFor(() -> Phone.requests.contains("http://kiosk.example/201.jar"));
		Phone.tap(88, 67);
		Phone.waitFor(() -> main.screen == 1 && main.childCounts[0] == 3);
	}
}
