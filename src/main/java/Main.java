import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The reader's MIDlet: it holds the art, the fonts and the contents of the issue in hand that
 * LoadingCanvas and MagazineCanvas draw, and hands the screen from one canvas to the other.
 */
public final class Main extends MIDlet {
	// windows-1251 bytes 0x80 to 0xBF (0x98 has no letter); 0xC0 to 0xFF are А to я in order.
	private static final String CP1251_UPPER = "ЂЃ‚ѓ„…†‡€‰Љ‹ЊЌЋЏђ‘’“”•–—\uFFFD™љ›њќћџ\u00A0ЎўЈ¤Ґ¦§Ё©Є«¬\u00AD®Ї°±Ііґµ¶·ё№є»јЅѕї";

	// The issue that ships in the jar: article N is the resource /N.txt.
	private static final String[] CONTENTS = { "Лыжня зовёт", "Шахматы в парке", "Вести клубов",
			"Велосипед зимой", "Каток на набережной", "Скандинавская ходьба", "Календарь месяца" };
	private static final String EDITORIAL = "Журнал «Спорт рядом» выходит раз в месяц. /n  /n "
			+ "Главный редактор - Анна Смирнова. /n Обозреватели - Олег Власов и Мария Котова. /n  /n "
			+ "Письма и снимки читателей ждём в редакции: каждый номер мы открываем вашими историями. ";

	int screenWidth, screenHeight, maxScreenSide, fontHeight;
	int selectedIndex, screen, rowCount, focusIndex, lastScreenWidth, scrollReset, menuSize;
	boolean selectionDirty, isSection;
	// A row number of the list that is to be opened; -5, as in MagazineCanvas, is none.
	int pendingAction = -5;

	// The issue's contents: row 0 holds its sections (in a flat issue its articles), row N + 1
	// the articles of section N.
	int[] childCounts;
	String[][] titleArrays;
	int[][] flagArrays;
	int[][] labelArrays;
	boolean[] expandedFlags;
	String[] pages;

	String selectedTitle, selectedName, urlSuffix, issueTitle;
	int selectedPage, selectedFlag, purchaseState;
	Font[] fonts;

	Image splashImage, barTileImage, barCapImage, barFillImage, readyImage;
	Image tileImage, headerImage, footerImage, logoImage, rowImage, selectionBar, highlightImage;
	Image barImage, bottomBar, buttonImage, divider, touchCursor, touchGlow, touchEdge;
	Image boxLeft, boxMiddle, boxRight, boxMarkLeft, boxMarkMiddle, boxMarkRight;
	Image boxSelLeft, boxSelMiddle, boxSelRight;
	Image softKeyLeft, softKeyMid, softKeyRight, softKeyLeftAlt, softKeyMidAlt, softKeyMidPressed, softKeyRightAlt;
	Image zodiacArrow, zodiacArrowShadow;
	Image[] menuIcons = new Image[5];
	Image[] menuIconsHighlight = new Image[5];

	private LoadingCanvas loadingCanvas;

	protected void startApp() {
		// startApp runs again each time the MIDlet resumes from a pause, and every run starts over
		// with a new loading canvas.
		loadingCanvas = new LoadingCanvas(this);
		Display.getDisplay(this).setCurrent(loadingCanvas);
		loadingCanvas.startLoop();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}

	/** Stage 1 is the loading bar, stage 2 the magazine: the bar's loop asks for it when it is done. */
	void changeStage(int from, int to) {
		// Both arguments go unread. Each call calls stopLoop on the loading canvas and shows a
		// brand-new MagazineCanvas, which is how Phone.reopen gets a fresh canvas.
		loadingCanvas.stopLoop();
		MagazineCanvas magazineCanvas = new MagazineCanvas(this);
		Display.getDisplay(this).setCurrent(magazineCanvas);
		magazineCanvas.startLoop();
	}

	/** One byte of the texts, windows-1251, to its char; -1, the end of a stream, gives char 0xFFFF. */
	char toChar(int b) {
		if (b >= 0xC0) {
			// 0xC0 gives А (U+0410) and 0xFF gives я (U+044F), because the 64 letters run in the
			// same order in both sets.
			return (char) (b - 0xC0 + 'А');
		}
		if (b >= 0x80) {
			// b - 0x80 runs from 0 to 63, so the string must keep exactly 64 chars in byte order.
			return CP1251_UPPER.charAt(b - 0x80);
		}
		// Bytes below 0x80 are ASCII and map to themselves.
		return (char) b;
	}

	void loadSplashImages() {
		splashImage = image("splashImage");
		barTileImage = image("barTileImage");
		barCapImage = image("barCapImage");
		barFillImage = image("barFillImage");
		readyImage = image("readyImage");
	}

	void loadResources() {
		tileImage = image("tileImage");
		headerImage = image("headerImage");
		footerImage = image("footerImage");
		logoImage = image("logoImage");
		rowImage = image("rowImage");
		selectionBar = image("selectionBar");
		barImage = image("barImage");
		bottomBar = image("bottomBar");
		buttonImage = image("buttonImage");
		divider = image("divider");
		touchCursor = image("touchCursor");
		touchGlow = image("touchGlow");
		touchEdge = image("touchEdge");
		boxLeft = image("boxLeft");
		boxMiddle = image("boxMiddle");
		boxRight = image("boxRight");
		boxMarkLeft = image("boxMarkLeft");
		boxMarkMiddle = image("boxMarkMiddle");
		boxMarkRight = image("boxMarkRight");
		boxSelLeft = image("boxSelLeft");
		boxSelMiddle = image("boxSelMiddle");
		boxSelRight = image("boxSelRight");
		softKeyLeft = image("softKeyLeft");
		softKeyMid = image("softKeyMid");
		softKeyRight = image("softKeyRight");
		softKeyLeftAlt = image("softKeyLeftAlt");
		softKeyMidAlt = image("softKeyMidAlt");
		softKeyMidPressed = image("softKeyMidPressed");
		softKeyRightAlt = image("softKeyRightAlt");
		zodiacArrow = image("zodiacArrow");
		zodiacArrowShadow = image("zodiacArrowShadow");
		// Each array holds five icons, named menuIcons0 to menuIcons4, so this bound must match
		// the arrays made above.
		for (int i = 0; i < 5; i++) {
			menuIcons[i] = image("menuIcons" + i);
			menuIconsHighlight[i] = image("menuIconsHighlight" + i);
		}
		fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE) };
		menuSize = 5;
		childCounts = new int[20];
		titleArrays = new String[20][20];
		flagArrays = new int[20][20];
		labelArrays = new int[20][20];
		expandedFlags = new boolean[40];
		// the list holds at most 19 sections of 20 articles each
		pages = new String[19 * 21];
		isSection = false;
		// Row 0 holds the seven titles shipped in the jar, and isSection false marks the issue as
		// flat.
		childCounts[0] = CONTENTS.length;
		for (int i = 0; i < CONTENTS.length; i++) {
			titleArrays[0][i] = CONTENTS[i];
		}
		// issueTitle holds the editorial text. In it, ' /n ' is the texts' own line break, not a
		// Java newline.
		issueTitle = EDITORIAL;
	}

	private static Image image(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (IOException e) {
			// A missing or unreadable picture gives null instead of stopping the load, so any
			// image field can be null.
			return null;
		}
	}
}
