/*
 * Drives a full-screen magazine reader on a GameCanvas. Key and pointer callbacks only raise
 * flags; a loop thread started by startLoop consumes them each frame, updates selection and scroll
 * state for the current screen, redraws everything and sleeps. The screen is an int kept on the
 * shared Main object: 1 issue contents, 2 article, 3 publication catalogue, 4 help text, 5 zodiac
 * list, 6 publication actions. Issue and catalogue indexes arrive over HTTP and are parsed into
 * arrays, while articles come from bundled text resources laid out by TextLayout. Drawing also
 * acts on Main's pendingAction, so opening a section or article happens during draw.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class MagazineCanvas extends GameCanvas implements Runnable
{
    /**
     * Shared application object. Screens, images, fonts, the parsed issue arrays, the selected
     * article and the pending action all live there, and both the loop and the event callbacks
     * read and write them.
     */
    private Main midlet                 = null;
    /**
     * Held only while prepareArticle reads one article resource, and closed once the text has been
     * copied out.
     */
    private InputStream resourceStream  = null;
    /**
     * Vertical offset added to every list row position. On screens 2 and 4 it is copied into the
     * layout's scrollY. setScreen and the home key reset it to 20, and draw keeps article screens
     * between viewHeight - totalHeight and 20.
     */
    private int scrollOffset = 10;
    /**
     * Input flags raised by keyPressed and the pointer handlers and cleared by run once acted on.
     * Each press is therefore handled on the next frame rather than inside the event callback.
     */
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean firePressed;
    private boolean backPressed;
    private boolean menuPressed;
    private boolean pageDownPressed;
    private boolean pageUpPressed;
    private boolean endPressed;
    private boolean homePressed;
    /**
     * overlayVisible is set when the menu opens and cleared by draw once the menu is closed; while
     * it is set, the right footer third is drawn pressed.
     */
    private boolean overlayVisible = false, pointerHeld = false, pointerPending = false;
    /**
     * frameCounter value of the last tap on the header; a second header tap within the next four
     * frames toggles the bars.
     */
    private long lastTapTime = 0;
    /**
     * Negative of the bottom-menu row that opened the help screen. prepareArticle turns it back
     * into an index with -negatedHelpRow - 1, so -3 gives index 2.
     */
    private int negatedHelpRow = -3;
    /**
     * selectedIndex is the row under the pointer at press time. lastTouchedItem is the row of the
     * previous release, and releasing on that row again fires.
     */
    private int selectedIndex, lastTouchedItem;
    /**
     * Byte limit for the resource read. It is raised by 2 for every carriage return, because each
     * one expands into four characters.
     */
    private int resourceLength;
    /**
     * Screen restored when back is pressed on the help screen.
     */
    private int lastScreen;
    /**
     * Highlighted entry on screen 6, from 0 to menuCount - 1; the entry disabled by purchaseState
     * is skipped.
     */
    private int menuSelection = 0;
    /**
     * A single 15000-char buffer reused by both HTTP reads and the article resource read; longer
     * downloads are cut at its length.
     */
    private char[] charBuffer = new char[15000];
    /**
     * Also reused as the row index into the catalogue tables while loadJournal parses.
     */
    private int charCount;
    private int maxCharIndex;
    private int indexPos;
    private int partIndex;
    private int separatorPos;
    private int thumbY;
    private int iconOffsetY;
    private int centerX;
    private int columnOffset;
    private int iconShift;
    /**
     * Pause after each frame in milliseconds. 40 gives at most 25 frames per second, since drawing
     * time comes on top.
     */
    private int frameDelay = 40;
    /**
     * Index of the highlighted visible row. On lists it counts expanded child rows too, so row 1
     * is the first child of section 0 when that section is open.
     */
    private int selectedItem = 0;
    /**
     * 1-based index of the article link boxed for activation. 0 means none, which also changes the
     * middle soft key image.
     */
    private int highlightedLink = 0;
    /**
     * Set by the star key and cleared again at the start of the next frame.
     */
    private boolean starToggled = false;
    /**
     * scrollOffset at the moment of a press; dragging on the article screen shifts it by the
     * finger's travel.
     */
    private int savedScroll;
    private int readChar;
    /**
     * Number of bottom-menu rows, taken from midlet.menuSize. focusedRow runs from 1 to this
     * value, and the last row exits.
     */
    private int menuItemCount;
    private Graphics canvasGraphics = null;
    /**
     * volatile so the reference written by startLoop is visible to other threads.
     */
    private volatile Thread loopThread = null;
    /**
     * textScrollReverse, textScrollX and textWidth drive the header title, which slides back and
     * forth when it is wider than the screen.
     */
    private boolean textScrollReverse;
    private int textScrollX;
    private int textWidth;
    private int rowTextOffset;
    private int selectionCenterY;
    private int barTop;
    private int barHeight;
    private int barSize;
    private int barTravel;
    /**
     * Twelve names. Screen 5 draws exactly 12 rows and wraps its selection at 11, so both must
     * match this array.
     */
    private String[] zodiacNames = {"Овен", "Телец", "Близнецы", 
            "Рак", "Лев", "Дева", "Весы", "Скорпион", "Стрелец", "Козерог",
            "Водолей", "Рыбы"};
    /**
     * Count of screen 6 entries. It must not exceed menuLabels.length, because draw indexes
     * menuLabels up to it.
     */
    private int menuCount = 3;
    private String[] menuLabels = {"Открыть выпуск", "Загрузить выпуск", "Об издании"};
    /**
     * Help bodies indexed by bottom-menu row minus one. Entry 0 is replaced in the constructor by
     * midlet.issueTitle, and entry 2 lists the key bindings. " /n " is the same line-break marker
     * prepareArticle writes for line ends.
     */
    private String[] helpTexts = {"",
        "",
        "Выбор  статьи,  действие-5 /n  /n Построчная прокрутка-2 и 8 /n  /n "
        + "Постраничная прокрутка-3 и 9 /n  /n Перейти  к началу  статьи-1" +
        " /n  /n Перейти  к концу  статьи-7 /n  /n Полноэкранный   режим-0 /n  ",
        "Движок  разработал Иван Петров специально  "
        + "для проекта \"Мобильный Киоск\". Использование данной  "
        + "программы без разрешения автора не будет являться преступлением, "
        + "но будет караться автором лично по законам гор.    ",
        ""};
    /**
     * Bottom-menu labels in row order. The help screen also uses them as header titles, and entry
     * 1 heads the catalogue.
     */
    private String[] titles = {"Редакция", "Сайт журнала", "Управление",
        "О движке ", "Выход"};
    /**
     * Selections remembered per list screen, so setScreen can restore them when returning to
     * screen 1 or 3.
     */
    private int savedSelection;
    private int savedCatalogueSelection;
    private String issueText;
    private String issueChunk;
    /**
     * Footer third under the finger: 1 is left (back), 2 is middle (fire), 3 is right (menu), and
     * 0 is none.
     */
    private int activeButton;
    /**
     * Highlighted bottom-menu row, from 1 at the top to menuItemCount at the bottom. 0 means none
     * and parks the highlight bar below the screen.
     */
    private int focusedRow;
    /**
     * Incremented once per frame and used as the clock for header double taps.
     */
    private long frameCounter;
    /**
     * Frame count since the last pointer release. pointerReleased sets it to 1, every draw
     * advances it, and pointerPressed only acts when it is above 1. Starting at 0, it stays 0
     * until the first release.
     */
    private long touchTimer;
    private int textColumn, linkIndex, itemIndex, childIndex;
    private int loopI, loopJ;
    /**
     * listTop is the y of the first list row before scrollOffset is added. On screen 1 it may not
     * sit more than 10 below itemsTop. pressedListTop holds listTop at press time for drags.
     */
    private int listTop;
    private int pressedListTop;
    private int itemsTop;
    private int imageX;
    /**
     * pressedRow holds the press y for dragging. On screen 6, when the press hits a box, it
     * becomes the 1-based box index instead. releasedRow is the box under the release.
     */
    private int pressedRow, releasedRow;
    /**
     * Catalogue tables filled by loadJournal. Row 0 holds group titles, and row g + 1 holds the
     * entries of group g with their labels and flags. childCounts[0] is the number of groups, and
     * childCounts[g + 1] is the size of group g.
     */
    private String[][] catalogueTitles;
    private String[][] catalogueLabels;
    private int[][] articleFlags;
    private boolean[] expandedFlags;
    private int[] childCounts;
    /**
     * Visible catalogue row count. Every draw of screen 3 recounts it, and run uses it to wrap the
     * selection.
     */
    private int totalItems;
    /**
     * Font height minus one, refreshed each frame; one up or down step on the article screen
     * scrolls by this amount.
     */
    private int lineHeight;
    /**
     * Scratch state for building the highlight stripe in buildHighlightImages.
     */
    private int sampleWidth, stripeWidth, sampleHeight, stripeHeight;
    private int[] rgbBuffer;
    private int[] argbPixels;
    private Image sampleImage;
    private int redComponent, greenComponent, blueComponent, alphaValue;
    private boolean running;
    private String articleText, pageText;
    /**
     * Layout and renderer for article and help text. It supplies total and view heights, scrollY,
     * link positions and texts, and embedded images.
     */
    private TextLayout article;
    /**
     * Copies of the layout's images, drawn by draw; the 2000 slots bound how many images one
     * article can show.
     */
    private Image[] articleImages;
    private int loadedImageCount;
    private boolean menuOpen;
    private int bottomBarY;
    private int menuBarY;
    /**
     * Toggled by key 0 and by a header double tap. When false, run moves the header and footer
     * just outside the screen.
     */
    private boolean barsVisible;
    private int headerY;
    private int footerY;
    private String headerTitle;
    /**
     * When true, draw covers the frame with the loading screen; setScreen always clears it.
     */
    private boolean showingLoading;

    /**
     * Paints a loading screen, then downloads the index of the chosen publication, named by
     * midlet.urlSuffix, and its logo. It fills Main's titleArrays, flagArrays, labelArrays and
     * childCounts. Row 0 of those arrays holds the top-level titles; when sections follow, row s
     * holds the entries of section s. Network errors are swallowed, leaving whatever was parsed so
     * far.
     */
    private void loadIssues()
    {
        // Tiles the background in 100-pixel steps. (width / 100) + 1 columns always reach past the
        // right edge; for example, a 240-wide screen gets 3 columns covering 0 to 300.
        for (loopI = 0; loopI < (midlet.screenWidth / 100) + 1; loopI++)
        {
            for (loopJ = 0; loopJ < (midlet.screenHeight / 100) + 1; loopJ++)
            {
                canvasGraphics.drawImage(midlet.tileImage, loopI * 100, loopJ * 100, 0);
            }
        }
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.setFont(midlet.fonts[2]);
        // The text is centred in the gap between header and footer. With a 320 screen, 30-pixel
        // header and footer and a 20-pixel font, y = 30 + (320 - 30 - 30 - 20) / 2 = 150.
        canvasGraphics.drawString("загрузка изданий", midlet.screenWidth / 2,
                midlet.headerImage.getHeight() + ((midlet.screenHeight - midlet.headerImage.getHeight()
                - midlet.footerImage.getHeight()
                - canvasGraphics.getFont().getHeight()) / 2), Graphics.TOP | Graphics.HCENTER);
        // Flushed before the blocking download so the loading text stays visible while it runs.
        flushGraphics();
        issueText = "";
        try
        {
            HttpConnection httpConn = (HttpConnection) Connector.open("http://kiosk.example/jurnalsportsgamelot" + midlet.urlSuffix + "&number=0");
            InputStream is = httpConn.openInputStream();
            int readCount = 0;
            // Reads byte by byte, mapping each byte through midlet.toChar, and stops at end of
            // stream or when the buffer is full.
            while ((readCount < charBuffer.length) && ((readChar = is.read()) != -1))
            {
                charBuffer[readCount++] = midlet.toChar(readChar);
            }
            issueText = new String(charBuffer, 0, readCount);
            midlet.childCounts[0] = 0;
            // the first block lists the sections as "title<flag|"
            int slashPos = issueText.indexOf("/", 0);
            // The block before the first "/" holds the top-level entries. The remaining text
            // starts three characters after the block, skipping the "/" and the two characters
            // that follow it.
            String readbuffer = issueText.substring(0, slashPos);
            issueText = issueText.substring(readbuffer.length() + 3, issueText.length());
            int part = -1;
            midlet.isSection = false;
            int barPos;
            // The section count is capped so that each parsed index fits row 0 of the arrays and
            // every section s also has a row s in them; surplus entries are ignored.
            int maxSections = Math.min(midlet.titleArrays[0].length, midlet.flagArrays[0].length);
            maxSections = Math.min(maxSections, midlet.expandedFlags.length);
            maxSections = Math.min(maxSections, midlet.childCounts.length - 1);
            maxSections = Math.min(maxSections, midlet.titleArrays.length - 1);
            maxSections = Math.min(maxSections, midlet.flagArrays.length - 1);
            maxSections = Math.min(maxSections, midlet.labelArrays.length - 1);
            // Each pass takes one "title<flag|" entry and cuts it off. For "News<0|Sport<1|", the
            // first pass stores title "News" and flag 0, then skips 4 + 2 + 1 = 7 characters,
            // leaving "Sport<1|". The loop ends when 3 or fewer characters remain.
            while (readbuffer.length() > 3 && midlet.childCounts[0] < maxSections)
            {
                part++;
                barPos = readbuffer.indexOf("|", 0);
                separatorPos = readbuffer.indexOf("<", 0);
                midlet.childCounts[0]++;
                midlet.titleArrays[0][part] = readbuffer.substring(0, separatorPos);
                midlet.flagArrays[0][part] = Integer.parseInt(readbuffer.substring(separatorPos + 1, barPos));
                readbuffer = readbuffer.substring(midlet.titleArrays[0][part].length() + readbuffer.substring(separatorPos, barPos).length() + 1, readbuffer.length());
            }
            // A leading "|" on the remaining text means there are no section blocks. The top-level
            // rows are then articles themselves, and draw opens each as page itemIndex + 1.
            if (issueText.substring(0, 1).compareTo("|") != 0)
            {
                midlet.isSection = true;
                int page = 0;
                // One "/"-terminated block per section, read in order, with the same entry syntax
                // and the same three-character skip after each block.
                for (int subsectionIndex = 1; subsectionIndex <= midlet.childCounts[0]; subsectionIndex++)
                {
                    midlet.childCounts[subsectionIndex] = 0;
                    int subSlashPos = issueText.indexOf("/", 0);
                    String subBuffer = issueText.substring(0, subSlashPos);
                    issueText = issueText.substring(subBuffer.length() + 3, issueText.length());
                    int subPart = -1;
                    int subBarPos;
                    int maxEntries = Math.min(midlet.titleArrays[subsectionIndex].length, midlet.flagArrays[subsectionIndex].length);
                    maxEntries = Math.min(maxEntries, midlet.labelArrays[subsectionIndex].length);
                    while (subBuffer.length() > 3 && midlet.childCounts[subsectionIndex] < maxEntries)
                    {
                        subPart++;
                        subBarPos = subBuffer.indexOf("|", 0);
                        separatorPos = subBuffer.indexOf("<", 0);
                        midlet.childCounts[subsectionIndex]++;
                        midlet.titleArrays[subsectionIndex][subPart] = subBuffer.substring(0, separatorPos);
                        midlet.flagArrays[subsectionIndex][subPart] = Integer.parseInt(subBuffer.substring(separatorPos + 1, subBarPos));

                        // Page numbers run on across sections: if section 1 has 3 entries, the
                        // first entry of section 2 gets page 4. prepareArticle loads the resource
                        // "/<page>.txt".
                        midlet.labelArrays[subsectionIndex][subPart] = ++page;

                        subBuffer = subBuffer.substring(midlet.titleArrays[subsectionIndex][subPart].length() + subBuffer.substring(separatorPos, subBarPos).length() + 1, subBuffer.length());
                    }
                }
            }
            httpConn.close();
            is.close();
        } catch (IOException io)
        {
        }
        midlet.scrollReset = 0;
        try
        {
            // The logo goes into midlet.logoImage, which draw and setScreen(1) measure, so a
            // failed download keeps the previous image.
            HttpConnection logoConnection = (HttpConnection) Connector.open("http://kiosk.example/a" + midlet.urlSuffix + "/index.png");
            InputStream logoStream = logoConnection.openInputStream();
            midlet.logoImage = Image.createImage(logoStream);

            logoConnection.close();
            logoStream.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        
        // Clears any pending row action. -5 matches no row index, so draw does nothing until the
        // user fires again.
        midlet.pendingAction = -5;
        System.gc();
    }

    /**
     * Switches Main's screen and resets per-screen positions. Article and help screens also lay
     * out their text at once through prepareArticle, which blocks while the resource is read.
     */
    private void setScreen(int screenType)
    {
        // Every screen starts from offset 20, the same top limit the article clamp uses.
        scrollOffset = 20;
        midlet.screen = screenType;
        if (midlet.screen == 1)
        {
            selectedItem = savedSelection;
            headerTitle = "  Sports Gameloft #2   ";
            itemsTop = midlet.logoImage.getHeight() + 5;
            listTop = midlet.logoImage.getHeight() + 30;
            // Keeps the restored selection visible. A row lower than two row heights above the
            // footer pulls listTop up so the row sits exactly there. Example: a 320 screen,
            // 30-pixel footer, 25-pixel rows, listTop 50 and selection 10 give 50 + 20 + 250 = 320
            // > 240, so listTop becomes 240 - 20 - 250 = -30.
            if (listTop + scrollOffset + (midlet.rowImage.getHeight() * (selectedItem)) > midlet.screenHeight - midlet.footerImage.getHeight() - (midlet.rowImage.getHeight() << 1))
            {
                listTop = midlet.screenHeight - midlet.footerImage.getHeight() - (midlet.rowImage.getHeight() << 1) - scrollOffset - (midlet.rowImage.getHeight() * (selectedItem));
            }
            // A row above three footer heights pushes the list down instead. The last rule then
            // stops the list from starting more than 10 pixels below itemsTop.
            if (listTop + scrollOffset + (midlet.rowImage.getHeight() * (selectedItem)) < midlet.footerImage.getHeight() * 3)
            {
                listTop = midlet.footerImage.getHeight() * 3 - scrollOffset - (midlet.rowImage.getHeight() * (selectedItem));
            }
            if (listTop - itemsTop > 10)
            {
                listTop = 10 + itemsTop;
            }
        }
        if (midlet.screen == 2)
        {
            itemsTop = 0;
            listTop = 0;
            imageX = 0;
            textScrollX = 10;
            textScrollReverse = true;
            // Both reading screens reset the title ticker to x 10, moving left, before the layout
            // is rebuilt.
            prepareArticle();
        }
        if (midlet.screen == 3)
        {
            selectedItem = savedCatalogueSelection;
            headerTitle = titles[1];
            itemsTop = 5;
            listTop = 20;
        }
        if (midlet.screen == 5)
        {
            headerTitle = "Выбор знака зодиака";
            itemsTop = 5;
            listTop = 10;
        }
        if (midlet.screen == 4)
        {
            itemsTop = 0;
            listTop = 0;
            imageX = 0;
            textScrollX = 10;
            textScrollReverse = true;
            prepareArticle();
        }
        if (midlet.screen == 6)
        {
            headerTitle = midlet.selectedName;
            itemsTop = 5;
            listTop = 10;
            menuSelection = 0;
            // purchaseState 2 disables the first entry, so the default highlight starts on the
            // second.
            if (midlet.purchaseState == 2)
            {
                menuSelection = 1;
            }
        }
        // Callers that set showingLoading and draw one frame before a slow switch rely on this
        // reset to reveal the new screen.
        showingLoading = false;
    }

    /**
     * Paints a loading screen and downloads the publication catalogue into catalogueTitles,
     * catalogueLabels, articleFlags and childCounts. Blocks end at ">", and three characters are
     * skipped after each. The first block lists group titles, and each following block lists the
     * entries of one group. Network errors are swallowed.
     */
    private void loadJournal()
    {
        for (loopI = 0; loopI < (midlet.screenWidth / 100) + 1; loopI++)
        {
            for (loopJ = 0; loopJ < (midlet.screenHeight / 100) + 1; loopJ++)
            {
                canvasGraphics.drawImage(midlet.tileImage, loopI * 100, loopJ * 100, 0);
            }
        }
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.setFont(midlet.fonts[2]);
        canvasGraphics.drawString("загрузка", midlet.screenWidth / 2,
                midlet.headerImage.getHeight() + ((midlet.screenHeight - midlet.headerImage.getHeight() - midlet.footerImage.getHeight()
                - canvasGraphics.getFont().getHeight()) / 2), Graphics.TOP | Graphics.HCENTER);
        flushGraphics();
        issueText = "";
        try
        {
            HttpConnection httpConn = (HttpConnection) Connector.open("http://kiosk.example/journalsnash");
            InputStream is = httpConn.openInputStream();
            charCount = 0;
            maxCharIndex = charBuffer.length - 1;
            flushGraphics();
            // Reads until end of stream or until the last buffer slot is filled.
            while ((charCount <= maxCharIndex) && ((readChar = is.read()) != -1))
            {
                charBuffer[charCount++] = midlet.toChar(readChar);
            }
            issueChunk = new String(charBuffer, 0, charCount);
            issueText += issueChunk;
            charCount = 0;
            // charCount serves here as the catalogue row index: 0 for the group list, and g + 1
            // for group g.
            childCounts[charCount] = 0;
            // the first block lists the group titles as "title|"
            indexPos = issueText.indexOf(">", 0);
            // The group block holds plain "title|" items; for example, "Sport|Kids|" yields two
            // groups.
            String readbuffer = issueText.substring(0, indexPos);
            issueText = issueText.substring(readbuffer.length() + 3, issueText.length());
            partIndex = -1;
            // The group count is capped so that group g always has a row g + 1 in every catalogue
            // table and a slot in expandedFlags.
            int maxGroups = Math.min(catalogueTitles[0].length, expandedFlags.length);
            maxGroups = Math.min(maxGroups, childCounts.length - 1);
            maxGroups = Math.min(maxGroups, catalogueTitles.length - 1);
            maxGroups = Math.min(maxGroups, catalogueLabels.length - 1);
            maxGroups = Math.min(maxGroups, articleFlags.length - 1);
            while (readbuffer.length() > 3 && childCounts[charCount] < maxGroups)
            {
                partIndex++;
                indexPos = readbuffer.indexOf("|", 0);
                childCounts[charCount]++;
                catalogueTitles[charCount][partIndex] = readbuffer.substring(0, indexPos);
                readbuffer = readbuffer.substring(catalogueTitles[charCount][partIndex].length() + 1, readbuffer.length());
            }
            // each following block lists the entries of one group as "title<label!flag|"
            charCount = 1;
            // Parses one entry block per group, in group order.
            while (charCount <= childCounts[0])
            {
                childCounts[charCount] = 0;
                indexPos = issueText.indexOf(">", 0);
                String subBuffer = issueText.substring(0, indexPos);
                issueText = issueText.substring(subBuffer.length() + 3, issueText.length());
                partIndex = -1;
                int maxEntries = Math.min(catalogueTitles[charCount].length, catalogueLabels[charCount].length);
                maxEntries = Math.min(maxEntries, articleFlags[charCount].length);
                // Entries have the form "title<label!flag|". The label later becomes
                // midlet.urlSuffix, and the flag becomes midlet.purchaseState.
                while (subBuffer.length() > 3 && childCounts[charCount] < maxEntries)
                {
                    partIndex++;
                    indexPos = subBuffer.indexOf("|", 0);
                    int labelStart = subBuffer.indexOf("<", 0);
                    int labelIndex = subBuffer.indexOf("!", 0);
                    childCounts[charCount]++;
                    catalogueTitles[charCount][partIndex] = subBuffer.substring(0, labelStart);
                    catalogueLabels[charCount][partIndex] = subBuffer.substring(labelStart + 1, labelIndex);
                    articleFlags[charCount][partIndex] = Integer.parseInt(subBuffer.substring(labelIndex + 1, indexPos));
                    // The cut covers the title, "<", the label and three more characters for "!",
                    // a one-digit flag and "|". For "Mag<abc!1|" it skips 3 + 1 + 3 + 3 = 10
                    // characters, the whole entry.
                    subBuffer = subBuffer.substring(catalogueTitles[charCount][partIndex].length() + 1 + catalogueLabels[charCount][partIndex].length() + 3, subBuffer.length());
                }
                charCount++;
            }
            httpConn.close();
            is.close();
        } catch (IOException io)
        {
        }
        System.gc();
    }

    /**
     * Builds the text for the current reading screen and lays it out with 10-pixel margins over
     * the screen width minus 20. Screen 4 takes a help text chosen by negatedHelpRow; screen 2
     * reads the bundled resource named after midlet.selectedPage. It then resets the layout's
     * scroll and copies the layout's images into articleImages for draw.
     */
    private void prepareArticle()
    {
        if (midlet.screen == 4)
        {
            // The leading and trailing markers add blank lines above and below the help body.
            pageText = " /n " + helpTexts[-negatedHelpRow - 1] + " /n  /n  /n  /n ";
            headerTitle = titles[-negatedHelpRow - 1];
            article.layout(10, 10, midlet.screenWidth - 20, midlet.screenHeight,
                    canvasGraphics, pageText);
        }
        if (midlet.screen == 2)
        {
            headerTitle = midlet.selectedTitle;
            try
            {
                readChar = 0;
                readChar = midlet.selectedPage;

                // Article pages are numbered resources at the jar root; page 4, for example, reads
                // "/4.txt".
                resourceStream = getClass().getResourceAsStream("/" + String.valueOf(readChar) + ".txt");

                // available() is taken as the resource's length, and the loop below writes chars
                // until charCount passes it.
                resourceLength = resourceStream.available();
                charCount = 0;
                try
                {
                    while (charCount <= resourceLength)
                    {
                        readChar = resourceStream.read();
                        // Line feeds are dropped, and every other byte except a carriage return is
                        // mapped to a char; carriage returns are handled by the next block.
                        if ((readChar != 0x0d) & (readChar != 0x0a))
                        {
                            charBuffer[charCount++] = midlet.toChar(readChar);
                        }
                        // a carriage return becomes the " /n " line break marker
                        if (readChar == 0x0d)
                        {
                            // A one-byte CR becomes four chars. For a CR LF pair, two bytes
                            // produce four chars instead of two, so the limit is raised by 2 to
                            // keep charCount in step with the bytes read.
                            charBuffer[charCount++] = midlet.toChar(' ');
                            charBuffer[charCount++] = midlet.toChar('/');
                            charBuffer[charCount++] = midlet.toChar('n');
                            charBuffer[charCount++] = midlet.toChar(' ');
                            resourceLength += 2;

                        }
                    }
                } catch (IOException io)
                {
                }
                // The last char written is dropped. The text is cached in midlet.pages under the
                // selected row's index, and the layout below always reads the text from that slot.
                midlet.pages[selectedItem] = new String(charBuffer, 0, charCount - 1);
                resourceStream.close();
            } catch (IOException e)
            {
            }
            // Four trailing line breaks leave blank space below the last paragraph.
            articleText = midlet.pages[selectedItem] + " /n  /n  /n  /n ";
            article.layout(10, 10, midlet.screenWidth - 20, midlet.screenHeight,
                    canvasGraphics, articleText);
        }
        // Every new text starts at the top; draw then overwrites scrollY from scrollOffset on each
        // frame.
        article.scrollY = 0;
        loadedImageCount = 0;
        for (loopI = 0; loopI < article.imageCount; loopI++)
        {
            // Copies each layout image as a full-size region, so draw works from articleImages
            // rather than the layout's own array.
            articleImages[loopI] = Image.createImage(article.images[loopI], 0, 0,
                    article.images[loopI].getWidth(), article.images[loopI].getHeight(), Sprite.TRANS_NONE);
            loadedImageCount++;
        }
        System.gc();
    }

    /**
     * Builds midlet.highlightImage, a horizontal stripe in the selection bar's colour that fades
     * from transparent on the left to opaque on the right. The colour comes from the top-left
     * pixel of midlet.selectionBar and is split into components through Graphics.
     */
    private void buildHighlightImages()
    {
        sampleImage = Image.createImage(midlet.selectionBar, 0, 0, 1, 1, Sprite.TRANS_NONE);
        sampleWidth = 1;
        sampleHeight = 1;
        stripeWidth = 30;
        stripeHeight = midlet.selectionBar.getHeight();
        rgbBuffer = new int[1];
        argbPixels = new int[stripeWidth * stripeHeight];
        sampleImage.getRGB(rgbBuffer, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight);
        // The shifts drop the alpha byte so setColor receives plain RGB, which Graphics then
        // splits into the three components.
        canvasGraphics.setColor(rgbBuffer[0] << 8 >> 8);
        redComponent = canvasGraphics.getRedComponent();
        greenComponent = canvasGraphics.getGreenComponent();
        blueComponent = canvasGraphics.getBlueComponent();
        // horizontal fade of the selection colour, more opaque to the right
        for (int row = 0; row < stripeHeight; row++)
        {
            // Alpha grows by 15 per column and is capped at 255. Column 0 is transparent, column
            // 10 has alpha 150, and from column 17 (17 × 15 = 255) on it is fully opaque.
            for (int col = 0; col < stripeWidth; col++)
            {
                alphaValue = col * 15;
                if (alphaValue > 0xFF)
                {
                    alphaValue = 0xFF;
                }
                argbPixels[(row * stripeWidth) + col] = (alphaValue << 24) | (redComponent << 16) | (greenComponent << 8) | blueComponent;
            }
        }
        // The stripe is 30 pixels wide and as tall as the selection bar; processAlpha is true, so
        // the per-pixel alpha is kept.
        midlet.highlightImage = Image.createRGBImage(argbPixels, stripeWidth, stripeHeight, true);
        Image.createImage(midlet.highlightImage, 0, 0,
                15, midlet.highlightImage.getHeight(), Sprite.TRANS_ROT180);
        // A second one-pixel sample reads the row image's colour into the component fields,
        // replacing the selection colour read above.
        sampleImage = Image.createImage(midlet.rowImage, 0, 0, 1, 1, Sprite.TRANS_NONE);
        sampleWidth = 1;
        sampleHeight = 1;
        stripeWidth = 20;
        stripeHeight = midlet.selectionBar.getHeight();
        rgbBuffer = new int[1];
        argbPixels = new int[stripeWidth * stripeHeight];
        sampleImage.getRGB(rgbBuffer, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight);
        canvasGraphics.setColor(rgbBuffer[0] << 8 >> 8);
        redComponent = canvasGraphics.getRedComponent();
        greenComponent = canvasGraphics.getGreenComponent();
        blueComponent = canvasGraphics.getBlueComponent();
    }

    /**
     * Sets up fixed-size catalogue tables (20 rows of 20 entries and 40 expansion flags), takes
     * the canvas Graphics, enters full-screen mode and opens screen 1. setScreen(1) reads
     * midlet.logoImage, rowImage and footerImage, and buildHighlightImages reads selectionBar, so
     * Main must load those images before constructing the canvas.
     */
    public MagazineCanvas(Main midlet)
    {
        // false keeps key events flowing to keyPressed and keyReleased instead of suppressing them
        // for getKeyStates.
        super(false);
        String[] zodiacKeys = {"aries", "taurus", "gemini", "cancer", "leo", "virgo", "libra",
            "scorpio", "sagittarius", "capricorn", "aquarius", "pisces"};
        String[] categoryKeys = {"common", "business", "love", "car", "health", "shop", "beauty", "erotic", "gold"};
        activeButton = 0;
        focusedRow = 0;
        touchTimer = 0;
        pressedListTop = 0;
        itemsTop = 0;
        imageX = 0;
        catalogueTitles = new String[20][20];
        catalogueLabels = new String[20][20];
        articleFlags = new int[20][20];
        expandedFlags = new boolean[40];
        childCounts = new int[20];
        lineHeight = 0;
        sampleImage = null;
        articleImages = new Image[2000];
        loadedImageCount = 0;
        menuOpen = false;
        bottomBarY = 0;
        menuBarY = 500;
        barsVisible = true;
        showingLoading = false;
        this.midlet = midlet;
        setFullScreenMode(true);
        // This one Graphics object is used for all drawing, including the loading screens painted
        // by the download methods.
        canvasGraphics = getGraphics();
        menuItemCount = midlet.menuSize;
        article = new TextLayout();
        setScreen(1);
        // Written after setScreen(1), which does not read help texts. The first bottom-menu row
        // shows this title as its help text.
        helpTexts[0] = midlet.issueTitle;
        buildHighlightImages();
    }

    /**
     * Sets running and starts a new thread whose body is this object's run method.
     */
    public final void startLoop()
    {
        running = true;
        loopThread = new Thread(this);
        loopThread.start();
    }

    /**
     * Frame loop. Each pass refreshes the screen size and applies the input flags in a fixed
     * order: focus, per-screen navigation, menu rows, scrolling, fire, back, then the menu key. It
     * then positions the bars, draws, flushes and sleeps frameDelay milliseconds.
     */
    public final void run()
    {
        while (running)
        {
            // The size is read every frame so resizes are picked up, and Main keeps the previous
            // width for comparison.
            midlet.screenWidth = getWidth();
            midlet.screenHeight = getHeight();
            System.currentTimeMillis();
            lineHeight = canvasGraphics.getFont().getHeight() - 1;
            // A width change on the article screen needs a new layout. One loading frame is drawn
            // and flushed, then setScreen(2) rereads the text and lays it out for the new width.
            if ((midlet.screen == 2) & (midlet.lastScreenWidth != midlet.screenWidth))
            {
                showingLoading = true;
                draw();
                flushGraphics();
                setScreen(2);
            }
            midlet.lastScreenWidth = midlet.screenWidth;
            System.currentTimeMillis();
            if (starToggled)
            {
                starToggled = false;
            }
            // Right and left cycle Main's focusIndex over the top-level entries, wrapping at both
            // ends. They also set selectionDirty, so the next draw moves selectedItem to that
            // entry's row. With 4 entries, right from 3 wraps to 0 and left from 0 wraps to 3.
            if ((!menuOpen) & (rightPressed))
            {
                midlet.focusIndex++;
                if (midlet.focusIndex > (midlet.childCounts[0] - 1))
                {
                    midlet.focusIndex = 0;
                }
                midlet.selectionDirty = true;
                rightPressed = false;
            }
            if ((!menuOpen) & (leftPressed))
            {
                midlet.focusIndex--;
                if (midlet.focusIndex < 0)
                {
                    midlet.focusIndex = midlet.childCounts[0] - 1;
                }
                midlet.selectionDirty = true;
                leftPressed = false;
            }
            frameCounter++;
            // Up and down on screen 6 step past the disabled entry: purchaseState 1 skips index 1,
            // and purchaseState 2 skips index 0. With state 2 and selection 1, up gives 0, is
            // bumped to -1 and wraps to 2. Down from 2 gives 3, wraps to 0 and is then set to 1.
            if ((!menuOpen) & (midlet.screen == 6) & ((downPressed) | (upPressed)))
            {
                if (upPressed)
                {
                    menuSelection--;
                    if ((midlet.purchaseState == 1) & (menuSelection == 1))
                    {
                        menuSelection--;
                    }
                    if ((midlet.purchaseState == 2) & (menuSelection == 0))
                    {
                        menuSelection--;
                    }
                    upPressed = false;
                }
                if (downPressed)
                {
                    menuSelection++;
                    if ((midlet.purchaseState == 1) & (menuSelection == 1))
                    {
                        menuSelection++;
                    }
                    if ((midlet.purchaseState == 2) & (menuSelection == 0))
                    {
                        menuSelection++;
                    }
                    downPressed = false;
                }
                if (menuSelection >= menuCount)
                {
                    menuSelection = 0;
                    if (midlet.purchaseState == 2)
                    {
                        menuSelection = 1;
                    }
                }
                if (menuSelection < 0)
                {
                    menuSelection = menuCount - 1;
                }
            }
            // List navigation on screen 1 wraps over midlet.rowCount and remembers the choice in
            // savedSelection. rowCount is the count from the previous draw, expanded children
            // included.
            if ((!menuOpen) & (midlet.screen == 1) & ((downPressed) | (upPressed)))
            {
                if (downPressed)
                {
                    selectedItem++;
                    downPressed = false;
                }
                if (upPressed)
                {
                    selectedItem--;
                    upPressed = false;
                }
                if (selectedItem > midlet.rowCount - 1)
                {
                    selectedItem = 0;
                }
                if (selectedItem < 0)
                {
                    selectedItem = midlet.rowCount - 1;
                }
                savedSelection = selectedItem;
                // Same scroll rule as in setScreen, but with one row of margin above the footer.
                // With a 320 screen, 30-pixel footer, 25-pixel rows, listTop 30 and selection 10,
                // 30 + 20 + 250 = 300 > 265, so listTop becomes 265 - 20 - 250 = -5 and the row
                // lands at 265.
                if (listTop + scrollOffset + (midlet.rowImage.getHeight() * (selectedItem)) > midlet.screenHeight - midlet.footerImage.getHeight() - (midlet.rowImage.getHeight()))
                {
                    listTop = midlet.screenHeight - midlet.footerImage.getHeight() - (midlet.rowImage.getHeight()) - scrollOffset - (midlet.rowImage.getHeight() * (selectedItem));
                }
                if (listTop + scrollOffset + (midlet.rowImage.getHeight() * (selectedItem)) < midlet.footerImage.getHeight() * 3)
                {
                    listTop = midlet.footerImage.getHeight() * 3 - scrollOffset - (midlet.rowImage.getHeight() * (selectedItem));
                }
            }
            // Same navigation for the catalogue, wrapping over totalItems and stored in
            // savedCatalogueSelection.
            if ((!menuOpen) & (midlet.screen == 3) & ((downPressed) | (upPressed)))
            {
                if (downPressed)
                {
                    selectedItem++;
                    downPressed = false;
                }
                if (upPressed)
                {
                    selectedItem--;
                    upPressed = false;
                }
                if (selectedItem > totalItems - 1)
                {
                    selectedItem = 0;
                }
                if (selectedItem < 0)
                {
                    selectedItem = totalItems - 1;
                }
                savedCatalogueSelection = selectedItem;
                if (listTop + scrollOffset + (midlet.rowImage.getHeight() * (selectedItem)) > midlet.screenHeight - midlet.footerImage.getHeight() - (midlet.rowImage.getHeight()))
                {
                    listTop = midlet.screenHeight - midlet.footerImage.getHeight() - (midlet.rowImage.getHeight()) - scrollOffset - (midlet.rowImage.getHeight() * (selectedItem));
                }
                if (listTop + scrollOffset + (midlet.rowImage.getHeight() * (selectedItem)) < midlet.footerImage.getHeight() * 3)
                {
                    listTop = midlet.footerImage.getHeight() * 3 - scrollOffset - (midlet.rowImage.getHeight() * (selectedItem));
                }
            }
            // Applied every frame, also after drags, so a list can never be pulled further down
            // than its starting position.
            if ((midlet.screen == 3) && (listTop > 20))
            {
                listTop = 20;
            }
            if ((midlet.screen == 1) && (listTop - itemsTop > 10))
            {
                listTop = 10 + itemsTop;
            }
            // The zodiac list has a fixed 12 rows, so the selection wraps between 0 and 11;
            // scrolling uses the two-row margin from setScreen.
            if ((!menuOpen) & (midlet.screen == 5) & ((downPressed) | (upPressed)))
            {
                if (downPressed)
                {
                    selectedItem++;
                    downPressed = false;
                }
                if (upPressed)
                {
                    selectedItem--;
                    upPressed = false;
                }
                if (selectedItem > 11)
                {
                    selectedItem = 0;
                }
                if (selectedItem < 0)
                {
                    selectedItem = 11;
                }
                if (listTop + scrollOffset + (midlet.rowImage.getHeight() * (selectedItem)) > midlet.screenHeight - midlet.footerImage.getHeight() - (midlet.rowImage.getHeight() << 1))
                {
                    listTop = midlet.screenHeight - midlet.footerImage.getHeight() - (midlet.rowImage.getHeight() << 1) - scrollOffset - (midlet.rowImage.getHeight() * (selectedItem));
                }
                if (listTop + scrollOffset + (midlet.rowImage.getHeight() * (selectedItem)) < midlet.footerImage.getHeight() * 3)
                {
                    listTop = midlet.footerImage.getHeight() * 3 - scrollOffset - (midlet.rowImage.getHeight() * (selectedItem));
                }
                if (listTop - itemsTop > 10)
                {
                    listTop = 10 + itemsTop;
                }
            }
            // With the menu open, the arrow keys move the highlighted row instead, wrapping
            // between 1 and menuItemCount.
            if (menuOpen)
            {
                if ((rightPressed) | (downPressed))
                {
                    focusedRow++;
                    if (focusedRow > menuItemCount)
                    {
                        focusedRow = 1;
                    }
                    rightPressed = false;
                    downPressed = false;
                }
                if ((leftPressed) | (upPressed))
                {
                    focusedRow--;
                    if (focusedRow < 1)
                    {
                        focusedRow = menuItemCount;
                    }
                    leftPressed = false;
                    upPressed = false;
                }
            }
            // On the article screen, up and down are not cleared here; keyReleased clears them, so
            // a held key scrolls one line per frame.
            if ((!menuOpen) & (midlet.screen == 2))
            {
                if (downPressed)
                {
                    scrollOffset -= lineHeight;
                    highlightedLink = 0;
                    // The band lies 50 pixels inside the top and bottom edges. Scrolling down
                    // keeps the last link found in it, the lowest one; scrolling up walks
                    // backwards, so the topmost one wins. Positions use the scrollY from the
                    // previous draw.
                    for (linkIndex = 0; linkIndex < article.linkCount; linkIndex++)
                    {
                        if ((article.linkY[linkIndex] + article.scrollY > 50)
                                & (article.linkY[linkIndex] + article.scrollY < (midlet.screenHeight - 50)))
                        {
                            highlightedLink = linkIndex + 1;
                        }
                    }
                }
                if (upPressed)
                {
                    scrollOffset += lineHeight;
                    highlightedLink = 0;
                    for (linkIndex = article.linkCount - 1; linkIndex >= 0; linkIndex--)
                    {
                        if ((article.linkY[linkIndex] + article.scrollY > 50)
                                & (article.linkY[linkIndex] + article.scrollY < (midlet.screenHeight - 50)))
                        {
                            highlightedLink = linkIndex + 1;
                        }
                    }
                }
                if (pageDownPressed)
                {
                    scrollOffset -= article.viewHeight;
                    pageDownPressed = false;
                }
                if (pageUpPressed)
                {
                    scrollOffset += article.viewHeight;
                    pageUpPressed = false;
                }
                if (endPressed)
                {
                    // The most negative offset the clamp allows, which puts the end of the text at
                    // the bottom of the view; home returns to the top limit of 20.
                    scrollOffset = article.viewHeight - article.totalHeight;
                    endPressed = false;
                }
                if (homePressed)
                {
                    scrollOffset = 20;
                    homePressed = false;
                }
            }
            // The help screen scrolls by a fixed 10 pixels per frame while up or down is held.
            if ((!menuOpen) & (midlet.screen == 4))
            {
                if (downPressed)
                {
                    scrollOffset -= 10;
                }
                if (upPressed)
                {
                    scrollOffset += 10;
                }
                if (pageDownPressed)
                {
                    scrollOffset -= article.viewHeight;
                    pageDownPressed = false;
                }
                if (pageUpPressed)
                {
                    scrollOffset += article.viewHeight;
                    pageUpPressed = false;
                }
                if (endPressed)
                {
                    scrollOffset = article.viewHeight - article.totalHeight;
                    endPressed = false;
                }
                if (homePressed)
                {
                    scrollOffset = 20;
                    homePressed = false;
                }
            }
            // On list screens, fire only records the row in pendingAction. The next draw finds
            // that row and toggles a section or opens the article or publication. A selectedItem
            // below 0 blocks fire entirely.
            if ((firePressed) & (!menuOpen) & (selectedItem >= 0))
            {
                if ((midlet.screen == 1) | (midlet.screen == 3))
                {
                    lastScreen = midlet.screen;
                    midlet.pendingAction = selectedItem;
                }
                // Entry 0 downloads the issue index and returns to its contents from the first
                // row. Entry 1 passes a download request for the publication to the platform. Each
                // is ignored when purchaseState disables it.
                if (midlet.screen == 6)
                {
                    if ((menuSelection == 0) & (midlet.purchaseState != 2))
                    {
                        loadIssues();
                        savedSelection = 0;
                        setScreen(1);
                    }
                    if ((menuSelection == 1) & (midlet.purchaseState != 1))
                    {
                        try
                        {
                            midlet.platformRequest("http://kiosk.example/" + midlet.urlSuffix + ".jar");
                        } catch (ConnectionNotFoundException e)
                        {
                        }
                    }
                }
                // A boxed link is opened through the platform, and a failure to start the request
                // is ignored.
                if (((midlet.screen == 2) | (midlet.screen == 4)) & (highlightedLink > 0))
                {
                    try
                    {
                        midlet.platformRequest(article.linkUrls[highlightedLink - 1]);
                    } catch (ConnectionNotFoundException e)
                    {
                    }
                }
                firePressed = false;
            }
            // Fire with the menu open acts on focusedRow. The last row calls midlet.exitApp, row 2
            // loads and opens the catalogue, and rows other than 2 open the help screen with their
            // own text. lastScreen is kept while already on help, so back still leads to the
            // content screen.
            if ((firePressed) & (menuOpen))
            {
                if (midlet.screen != 4)
                {
                    lastScreen = midlet.screen;
                }
                // Exit is tested first. A focusedRow of 0, left by a touch outside the rows, opens
                // neither the catalogue nor a help screen.
                if (focusedRow == menuItemCount)
                {
                    midlet.exitApp();
                }
                if (focusedRow == 2)
                {
                    menuOpen = false;
                    loadJournal();
                    setScreen(3);
                    midlet.scrollReset = 0;
                }
                if ((focusedRow != 2) & (focusedRow > 0))
                {
                    menuOpen = false;
                    negatedHelpRow = -focusedRow;
                    setScreen(4);
                }
                firePressed = false;
            }
            // The order matters because each setScreen changes midlet.screen before the next test.
            // Testing 3 before 6 stops a move from 6 to 3 from continuing on to 1 in the same
            // pass, and help's return to lastScreen comes last.
            if ((backPressed) & (!menuOpen))
            {
                if (midlet.screen == 3)
                {
                    setScreen(1);
                }
                if (midlet.screen == 6)
                {
                    setScreen(3);
                }
                if (midlet.screen == 5)
                {
                    setScreen(1);
                }
                if (midlet.screen == 2)
                {
                    setScreen(1);
                }
                if (midlet.screen == 4)
                {
                    setScreen(lastScreen);
                }
                backPressed = false;
            }
            // The menu key toggles the menu. Closing it also releases a pressed footer button,
            // since pointerReleased leaves activeButton at 3.
            if (menuPressed)
            {
                if (menuOpen)
                {
                    menuOpen = false;
                    activeButton = 0;
                } else
                {
                    menuOpen = true;
                    overlayVisible = true;
                }
                menuPressed = false;
            }
            // Hidden bars sit just outside the screen: the header above y 0, and the footer from
            // screenHeight down.
            if (!barsVisible)
            {
                headerY = -midlet.headerImage.getHeight();
                footerY = midlet.screenHeight;
            } else
            {
                headerY = 0;
                footerY = midlet.screenHeight - midlet.footerImage.getHeight();
            }
            draw();
            flushGraphics();
            // Only a positive delay sleeps; an interrupt just shortens that frame.
            if (0 < frameDelay)
            {
                try
                {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException e)
                {
                }
            }
        }
    }
    
    /**
     * Paints one full frame into the canvas Graphics: background, the current screen's content, an
     * optional loading cover, the bottom menu, the header with its title, and the three-part
     * footer. For screens 1 and 3 it also recounts the visible rows and carries out pendingAction,
     * which can switch screens in the middle of the frame.
     */
    private void draw()
    {
        System.currentTimeMillis();
        canvasGraphics.setColor(0xFBFBFB);
        canvasGraphics.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);
        // Centres the logo horizontally; it is drawn on screen 1 above the first row.
        imageX = (midlet.screenWidth - midlet.logoImage.getWidth()) / 2;
        if (midlet.screen == 6)
        {
            for (loopI = 0; loopI < (midlet.screenWidth / 100) + 1; loopI++)
            {
                for (loopJ = 0; loopJ < (midlet.screenHeight / 100) + 1; loopJ++)
                {
                    canvasGraphics.drawImage(midlet.tileImage, loopI * 100, loopJ * 100, 0);
                }
            }
            // The three boxes are centred vertically with 10-pixel gaps. With a 320 screen and
            // 40-pixel boxes, middleY = (320 - 3 × 50) / 2 = 85, giving boxes at 85, 135 and 185.
            int middleX = (midlet.screenWidth / 2) - (midlet.boxMiddle.getWidth() / 2) - (midlet.boxLeft.getWidth() << 1);
            canvasGraphics.setColor(0, 0, 0);
            int middleY = (midlet.screenHeight - (menuCount * (midlet.boxMiddle.getHeight() + 10))) / 2;
            for (itemIndex = 0; itemIndex < menuCount; itemIndex++)
            {
                int boxY = middleY + (itemIndex * (midlet.boxMiddle.getHeight() + 10));
                canvasGraphics.drawImage(midlet.boxLeft, middleX, boxY, 0);
                canvasGraphics.drawImage(midlet.boxMiddle, middleX + midlet.boxLeft.getWidth(), boxY, 0);
                canvasGraphics.drawImage(midlet.boxRight, middleX + midlet.boxLeft.getWidth() + midlet.boxMiddle.getWidth(), boxY, 0);
            }
            // The marked image covers the disabled entry: box 1 for purchaseState 1, and box 0 for
            // purchaseState 2.
            if (midlet.purchaseState == 1)
            {
                int boxY = middleY + (1 * (midlet.boxMiddle.getHeight() + 10));
                canvasGraphics.drawImage(midlet.boxMarkLeft, middleX, boxY, 0);
                canvasGraphics.drawImage(midlet.boxMarkMiddle, middleX + midlet.boxLeft.getWidth(), boxY, 0);
                canvasGraphics.drawImage(midlet.boxMarkRight, middleX + midlet.boxLeft.getWidth() + midlet.boxMiddle.getWidth(), boxY, 0);
            }
            if (midlet.purchaseState == 2)
            {
                canvasGraphics.drawImage(midlet.boxMarkLeft, middleX, middleY, 0);
                canvasGraphics.drawImage(midlet.boxMarkMiddle, middleX + midlet.boxLeft.getWidth(), middleY, 0);
                canvasGraphics.drawImage(midlet.boxMarkRight, middleX + midlet.boxLeft.getWidth() + midlet.boxMiddle.getWidth(), middleY, 0);
            }
            int highlightY = middleY + (menuSelection * (midlet.boxMiddle.getHeight() + 10));
            canvasGraphics.drawImage(midlet.boxSelLeft, middleX, highlightY, 0);
            canvasGraphics.drawImage(midlet.boxSelMiddle, middleX + midlet.boxLeft.getWidth(), highlightY, 0);
            canvasGraphics.drawImage(midlet.boxSelRight, middleX + midlet.boxLeft.getWidth() + midlet.boxMiddle.getWidth(), highlightY, 0);
            for (itemIndex = 0; itemIndex < menuCount; itemIndex++)
            {
                int labelY = middleY + (itemIndex * (midlet.boxMiddle.getHeight() + 10)) + (midlet.boxMiddle.getHeight() / 2) - (canvasGraphics.getFont().getHeight() / 2);
                canvasGraphics.drawString(menuLabels[itemIndex], midlet.screenWidth / 2, labelY, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (midlet.screen == 1)
        {
            canvasGraphics.setColor(0x000000);
            // rowCount is rebuilt here each frame, and run wraps the selection with the value left
            // by the last frame.
            midlet.rowCount = 0;
            canvasGraphics.drawImage(midlet.logoImage, imageX, listTop + scrollOffset - itemsTop, 0);
            canvasGraphics.setFont(midlet.fonts[1]);
            for (itemIndex = 0; itemIndex < midlet.childCounts[0]; itemIndex++)
            {
                // Only even rows get the row background, which gives alternating stripes.
                if ((midlet.rowCount % 2) == 0)
                {
                    canvasGraphics.drawImage(midlet.rowImage, 0,
                            listTop + scrollOffset + (midlet.rowImage.getHeight() * (midlet.rowCount)), 0);
                }
                rowTextOffset = (midlet.rowImage.getHeight() / 2) + (canvasGraphics.getFont().getHeight() / 2);
                if (selectedItem == midlet.rowCount)
                {
                    canvasGraphics.drawImage(midlet.selectionBar, 0,
                            listTop + scrollOffset + (midlet.rowImage.getHeight() * (midlet.rowCount)), 0);
                }
                // After left or right, the top-level entry whose index equals focusIndex claims
                // the selection and clears the flag.
                if ((midlet.selectionDirty) & (midlet.focusIndex == itemIndex))
                {
                    selectedItem = midlet.rowCount;
                    midlet.selectionDirty = false;
                }
                // Otherwise focusIndex follows the last top-level entry at or above the selection,
                // so left and right continue from the section that holds the current row.
                if ((!midlet.selectionDirty) & (selectedItem >= midlet.rowCount))
                {
                    midlet.focusIndex = itemIndex;
                }
                // Text is drawn only when its baseline falls inside the screen.
                if ((listTop + scrollOffset + rowTextOffset + (midlet.rowImage.getHeight() * (midlet.rowCount)) > 0)
                        & (listTop + scrollOffset + rowTextOffset + (midlet.rowImage.getHeight() * (midlet.rowCount)) < midlet.screenHeight))
                {
                    canvasGraphics.drawString(midlet.titleArrays[0][itemIndex],
                            textColumn + 5, listTop + scrollOffset + rowTextOffset + (midlet.rowImage.getHeight() * (midlet.rowCount)), Graphics.BOTTOM | Graphics.LEFT);
                }
                // A pending row that is a section toggles its expansion, and its children are
                // drawn from this same frame on.
                if ((midlet.pendingAction == midlet.rowCount) & (midlet.isSection))
                {
                    if (midlet.expandedFlags[itemIndex])
                    {
                        midlet.expandedFlags[itemIndex] = false;
                    } else
                    {
                        midlet.expandedFlags[itemIndex] = true;
                    }
                    midlet.pendingAction = -5;
                }
                // In a flat index the row is an article, and its title, flag and page itemIndex +
                // 1 are stored. pendingAction is cleared first so the nested draw does not open it
                // again. One loading frame is then drawn and flushed, and setScreen(2) reads the
                // text.
                if ((midlet.pendingAction == midlet.rowCount) & (!midlet.isSection))
                {
                    midlet.pendingAction = -5;
                    midlet.selectedTitle = midlet.titleArrays[0][itemIndex];
                    midlet.selectedFlag = midlet.flagArrays[0][itemIndex];
                    midlet.selectedPage = itemIndex + 1;
                    showingLoading = true;
                    savedSelection = selectedItem;
                    draw();
                    flushGraphics();
                    setScreen(2);
                }
                midlet.rowCount++;
                if ((midlet.expandedFlags[itemIndex]) & (midlet.isSection))
                {
                    // Children of an expanded section are drawn indented, with the selection bar
                    // at x 10 and the text at textColumn + 15. Each child counts as one row.
                    for (childIndex = 0; childIndex < midlet.childCounts[itemIndex + 1]; childIndex++)
                    {
                        if ((midlet.rowCount % 2) == 0)
                        {
                            canvasGraphics.drawImage(midlet.rowImage, 0,
                                    listTop + scrollOffset + (midlet.rowImage.getHeight() * (midlet.rowCount)), 0);
                        }
                        if (selectedItem == midlet.rowCount)
                        {
                            canvasGraphics.drawImage(midlet.selectionBar, 10,
                                    listTop + scrollOffset + (midlet.rowImage.getHeight() * (midlet.rowCount)), 0);
                        }
                        if ((listTop + scrollOffset + rowTextOffset + (midlet.rowImage.getHeight() * (midlet.rowCount)) > 0)
                                & (listTop + scrollOffset + rowTextOffset + (midlet.rowImage.getHeight() * (midlet.rowCount)) < midlet.screenHeight))
                        {
                            canvasGraphics.drawString(midlet.titleArrays[itemIndex + 1][childIndex],
                                    textColumn + 15, listTop + scrollOffset + rowTextOffset + (midlet.rowImage.getHeight() * (midlet.rowCount)), Graphics.BOTTOM | Graphics.LEFT);
                        }
                        // A pending child opens its stored page number the same way.
                        if (midlet.pendingAction == midlet.rowCount)
                        {
                            midlet.pendingAction = -5;
                            midlet.selectedTitle = midlet.titleArrays[itemIndex + 1][childIndex];
                            midlet.selectedPage = midlet.labelArrays[itemIndex + 1][childIndex];
                            midlet.selectedFlag = midlet.flagArrays[itemIndex + 1][childIndex];
                            showingLoading = true;
                            savedSelection = selectedItem;
                            draw();
                            flushGraphics();
                            setScreen(2);
                        }
                        midlet.rowCount++;
                    }
                }
            }
            canvasGraphics.setColor(0xCBCAC5);
            barTop = midlet.headerImage.getHeight() + 5;
            barHeight = midlet.footerImage.getHeight() + 5;
            // The thumb is one row's share of the space between the bars. A 320 screen with
            // 30-pixel header and footer gives barTop 35, barHeight 35 and 250 pixels between
            // them, so 10 rows make the thumb 25 tall and selection 4 puts it at y 135. max(...,
            // 1) avoids dividing by zero on an empty list.
            barSize = ((midlet.screenHeight - (barTop + barHeight)) / Math.max(midlet.rowCount, 1));
            barTravel = midlet.screenHeight - barSize - 5 - barHeight - barTop;
            thumbY = barTop + (barSize * selectedItem);
            canvasGraphics.fillRect(midlet.screenWidth - 6, thumbY + 1, 3, barSize - 1);
            canvasGraphics.drawLine(midlet.screenWidth - 6 + 1, thumbY, midlet.screenWidth - 6 + 1, thumbY + barSize);

        }
        // Catalogue screen, built like screen 1 but from this class's own tables. Top-level
        // entries are always groups, and their text is drawn without the visibility test.
        if (midlet.screen == 3)
        {
            canvasGraphics.setColor(0x000000);
            totalItems = 0;
            canvasGraphics.setFont(midlet.fonts[1]);
            for (itemIndex = 0; itemIndex < childCounts[0]; itemIndex++)
            {
                if ((totalItems % 2) == 0)
                {
                    canvasGraphics.drawImage(midlet.rowImage, 0,
                            listTop + scrollOffset + (midlet.rowImage.getHeight() * (totalItems)), 0);
                }
                rowTextOffset = (midlet.rowImage.getHeight() / 2) + (canvasGraphics.getFont().getHeight() / 2);
                if (selectedItem == totalItems)
                {
                    canvasGraphics.drawImage(midlet.selectionBar, 0,
                            listTop + scrollOffset + (midlet.rowImage.getHeight() * (totalItems)), 0);
                }
                if ((midlet.selectionDirty) & (midlet.focusIndex == itemIndex))
                {
                    selectedItem = totalItems;
                    midlet.selectionDirty = false;
                }
                if ((!midlet.selectionDirty) & (selectedItem >= totalItems))
                {
                    midlet.focusIndex = itemIndex;
                }
                canvasGraphics.drawString(catalogueTitles[0][itemIndex],
                        textColumn + 5, listTop + scrollOffset + rowTextOffset + (midlet.rowImage.getHeight() * (totalItems)), Graphics.BOTTOM | Graphics.LEFT);
                if (midlet.pendingAction == totalItems)
                {
                    if (expandedFlags[itemIndex])
                    {
                        expandedFlags[itemIndex] = false;
                    } else
                    {
                        expandedFlags[itemIndex] = true;
                    }
                    midlet.pendingAction = -5;
                }
                totalItems++;
                if (expandedFlags[itemIndex])
                {
                    for (childIndex = 0; childIndex < childCounts[itemIndex + 1]; childIndex++)
                    {
                        if ((totalItems % 2) == 0)
                        {
                            canvasGraphics.drawImage(midlet.rowImage, 0,
                                    listTop + scrollOffset + (midlet.rowImage.getHeight() * (totalItems)), 0);
                        }
                        if (selectedItem == totalItems)
                        {
                            canvasGraphics.drawImage(midlet.selectionBar, 10,
                                    listTop + scrollOffset + (midlet.rowImage.getHeight() * (totalItems)), 0);
                        }
                        canvasGraphics.drawString(catalogueTitles[itemIndex + 1][childIndex],
                                textColumn + 15, listTop + scrollOffset + rowTextOffset + (midlet.rowImage.getHeight() * (totalItems)), Graphics.BOTTOM | Graphics.LEFT);
                        // Picking an entry copies its name, label and flag into Main as
                        // selectedName, urlSuffix and purchaseState, and shows screen 6 for it.
                        if (midlet.pendingAction == totalItems)
                        {
                            midlet.pendingAction = -5;
                            savedCatalogueSelection = selectedItem;
                            midlet.selectedName = catalogueTitles[itemIndex + 1][childIndex];
                            midlet.urlSuffix = catalogueLabels[itemIndex + 1][childIndex];
                            midlet.purchaseState = articleFlags[itemIndex + 1][childIndex];
                            setScreen(6);
                        }
                        totalItems++;
                    }
                }
            }
            canvasGraphics.setColor(0xCBCAC5);
            barTop = midlet.headerImage.getHeight() + 5;
            barHeight = midlet.footerImage.getHeight() + 5;
            barSize = ((midlet.screenHeight - (barTop + barHeight)) / Math.max(totalItems, 1));
            barTravel = midlet.screenHeight - barSize - 5 - barHeight - barTop;
            thumbY = barTop + (barSize * selectedItem);
            canvasGraphics.fillRect(midlet.screenWidth - 6, thumbY + 1, 3, barSize - 1);
            canvasGraphics.drawLine(midlet.screenWidth - 6 + 1, thumbY, midlet.screenWidth - 6 + 1, thumbY + barSize);

        }

        if ((midlet.screen == 2) | (midlet.screen == 4))
        {
            canvasGraphics.setColor(0, 0, 0);

            if (article.laidOut)
            {
                // The clamp applies the bottom limit first, then the top limit of 20, so a text
                // shorter than the view stays at 20. With a view of 300 and a total of 1000, the
                // offset lies between -700 and 20.
                if ((article.viewHeight - scrollOffset) > article.totalHeight)
                {
                    scrollOffset = article.viewHeight - article.totalHeight;
                }
                if (scrollOffset > 20)
                {
                    scrollOffset = 20;
                }
                article.scrollY = scrollOffset;
                System.currentTimeMillis();
                article.draw();
                System.currentTimeMillis();
                canvasGraphics.setColor(0xCBCAC5);
                // The scrollbar appears only when the text is taller than the screen. With a 320
                // screen and a total of 1000, the integer ratio is 3 and the thumb 106 tall.
                // Travel is 320 - 106 - 5 - 40 - 30 = 139, and at scrollY -350 the thumb sits at
                // 30 + 139 × 350 / 680 = 101.
                if (article.totalHeight > midlet.screenHeight)
                {
                    barTop = 30;
                    barHeight = 40;
                    barSize = midlet.screenHeight / (article.totalHeight / midlet.screenHeight);
                    // A ratio of 1 would give a full-screen thumb, so texts less than twice the
                    // screen height get half a screen instead.
                    if ((article.totalHeight / midlet.screenHeight) < 2)
                    {
                        barSize = midlet.screenHeight / 2;
                    }
                    barTravel = midlet.screenHeight - barSize - 5 - barHeight - barTop;
                    thumbY = barTop + ((barTravel * -article.scrollY) / (article.totalHeight - midlet.screenHeight));
                    if (thumbY > (midlet.screenHeight - barHeight - barSize))
                    {
                        thumbY = midlet.screenHeight - barHeight - barSize;
                    }
                    canvasGraphics.fillRect(midlet.screenWidth - 6, thumbY + 1, 3, barSize - 1);
                    canvasGraphics.drawLine(midlet.screenWidth - 6 + 1, thumbY, midlet.screenWidth - 6 + 1, thumbY + barSize);
                }
                // Images are centred horizontally at their layout y plus the current scroll.
                for (loopI = 0; loopI < article.imageCount; loopI++)
                {
                    canvasGraphics.drawImage(articleImages[loopI], (midlet.screenWidth - articleImages[loopI].getWidth()) / 2, article.scrollY + article.imageY[loopI], 0);
                }
                // Links are drawn over the text in blue, and the colour is set back to black after
                // each one.
                for (loopI = 0; loopI < article.linkCount; loopI++)
                {
                    canvasGraphics.setColor(0, 0, 0xFF);
                    canvasGraphics.drawString(article.linkTexts[loopI],
                            article.linkX[loopI],
                            article.linkY[loopI] + article.scrollY,
                            Graphics.LEFT | Graphics.TOP);
                    canvasGraphics.setColor(0, 0, 0);
                }
                // The box around the boxed link is as wide as its text plus 3 and one font height
                // tall.
                if (highlightedLink > 0)
                {
                    canvasGraphics.drawRect(article.linkX[highlightedLink - 1] - 2,
                            article.linkY[highlightedLink - 1] + article.scrollY,
                            canvasGraphics.getFont().stringWidth(article.linkTexts[highlightedLink - 1]) + 3,
                            canvasGraphics.getFont().getHeight());
                }
            }
        }
        // Zodiac list of 12 fixed rows. The selected row sits on the selection bar with white
        // text, plus the highlight stripe and arrow images anchored right at x 0 and -10.
        if (midlet.screen == 5)
        {
            canvasGraphics.setColor(0xDCDCDC);
            for (itemIndex = 0; itemIndex < 12; itemIndex++)
            {
                canvasGraphics.setFont(midlet.fonts[1]);
                canvasGraphics.setColor(0,0,0);
                // textColumn is only assigned here, but screens 1 and 3 read it too, so their
                // indent is 0 until this screen has been drawn and 15 afterwards.
                textColumn = 5;
                textColumn += 10;
                if ((itemIndex % 2) == 0)
                {
                    canvasGraphics.drawImage(midlet.rowImage, 0,
                            listTop + scrollOffset + (midlet.rowImage.getHeight() * (itemIndex)), 0);
                }
                if (itemIndex == selectedItem)
                {
                    canvasGraphics.drawImage(midlet.selectionBar, 0,
                            listTop + scrollOffset + (midlet.rowImage.getHeight() * (itemIndex)), 0);
                    canvasGraphics.setColor(0xFFFFFF);
                }
                rowTextOffset = (midlet.rowImage.getHeight() / 2) + (canvasGraphics.getFont().getHeight() / 2);
                canvasGraphics.drawString(zodiacNames[itemIndex],
                        textColumn, listTop + scrollOffset + rowTextOffset + (midlet.rowImage.getHeight() * (itemIndex)), Graphics.BOTTOM | Graphics.LEFT);
                if (itemIndex == selectedItem)
                {
                    selectionCenterY = listTop + scrollOffset + (midlet.rowImage.getHeight() * (itemIndex)) + (midlet.rowImage.getHeight() / 2);
                    canvasGraphics.drawImage(midlet.highlightImage, 0,
                            listTop + scrollOffset + (midlet.rowImage.getHeight() * (itemIndex)), Graphics.TOP | Graphics.RIGHT);
                    canvasGraphics.drawImage(midlet.zodiacArrowShadow, -10, selectionCenterY - 1, Graphics.VCENTER | Graphics.RIGHT);
                    canvasGraphics.drawImage(midlet.zodiacArrow, -10, selectionCenterY, Graphics.VCENTER | Graphics.RIGHT);
                }
            }
            canvasGraphics.setFont(midlet.fonts[0]);
            canvasGraphics.setColor(0, 0, 0x00);
        }
        // Drawn after all screen content, so it hides whatever the screen painted this frame.
        if (showingLoading)
        {
            for (loopI = 0; loopI < (midlet.screenWidth / 100) + 1; loopI++)
            {
                for (loopJ = 0; loopJ < (midlet.screenHeight / 100) + 1; loopJ++)
                {
                    canvasGraphics.drawImage(midlet.tileImage, loopI * 100, loopJ * 100, 0);
                }
            }
            canvasGraphics.setColor(0xFFFFFF);
            canvasGraphics.setFont(midlet.fonts[2]);
            canvasGraphics.drawString("   Загрузка    ", midlet.screenWidth / 2,
                    midlet.headerImage.getHeight() + (midlet.screenHeight - midlet.headerImage.getHeight() 
                    - midlet.footerImage.getHeight() - canvasGraphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
        canvasGraphics.setFont(midlet.fonts[0]);
        // The open menu raises all rows to stand just above the footer. When closed, the rows
        // start at footerY, behind the footer painted later in this frame.
        if (menuOpen)
        {
            menuBarY = footerY - (midlet.barImage.getHeight() * menuItemCount);
        }
        if (!menuOpen)
        {
            menuBarY = footerY;
            overlayVisible = false;
        }
        for (loopI = 0; loopI < menuItemCount; loopI++)
        {
            for (loopJ = 0; loopJ < (midlet.screenWidth / 100) + 1; loopJ++)
            {
                canvasGraphics.drawImage(midlet.barImage, loopJ * 100, menuBarY + (midlet.barImage.getHeight() * loopI), 0);
            }
        }
        // The highlight bar sits on focusedRow; row 0 moves it to screenHeight, below the visible
        // area.
        bottomBarY = menuBarY + (midlet.barImage.getHeight() * (focusedRow - 1));
        if (focusedRow == 0)
        {
            bottomBarY = midlet.screenHeight;
        }
        for (loopJ = 0; loopJ < (midlet.screenWidth / 100) + 1; loopJ++)
        {
            canvasGraphics.drawImage(midlet.bottomBar, loopJ * 100, bottomBarY, 0);
        }
        // Five icon pairs are drawn at fixed row offsets 0 to 4, each plain icon one pixel lower
        // than its highlight copy.
        iconOffsetY = (menuBarY + (midlet.barImage.getHeight() / 3)) - (midlet.menuIcons[0].getHeight() / 2);
        centerX = midlet.screenWidth / 2;
        canvasGraphics.drawImage(midlet.menuIcons[0], centerX - (midlet.menuIcons[0].getWidth() / 2), iconOffsetY + 1, 0);
        canvasGraphics.drawImage(midlet.menuIcons[1], centerX - (midlet.menuIcons[1].getWidth() / 2), iconOffsetY + midlet.barImage.getHeight() + 1, 0);
        canvasGraphics.drawImage(midlet.menuIcons[2], centerX - (midlet.menuIcons[2].getWidth() / 2), iconOffsetY + (midlet.barImage.getHeight() << 1) + 1, 0);
        canvasGraphics.drawImage(midlet.menuIcons[3], centerX - (midlet.menuIcons[3].getWidth() / 2), iconOffsetY + (midlet.barImage.getHeight() * 3) + 1, 0);
        canvasGraphics.drawImage(midlet.menuIcons[4], centerX - (midlet.menuIcons[4].getWidth() / 2), iconOffsetY + ((midlet.barImage.getHeight() << 2)) + 1, 0);
        canvasGraphics.drawImage(midlet.menuIconsHighlight[0], centerX - (midlet.menuIconsHighlight[0].getWidth() / 2), iconOffsetY, 0);
        canvasGraphics.drawImage(midlet.menuIconsHighlight[1], centerX - (midlet.menuIconsHighlight[1].getWidth() / 2), iconOffsetY + midlet.barImage.getHeight(), 0);
        canvasGraphics.drawImage(midlet.menuIconsHighlight[2], centerX - (midlet.menuIconsHighlight[2].getWidth() / 2), iconOffsetY + (midlet.barImage.getHeight() << 1), 0);
        canvasGraphics.drawImage(midlet.menuIconsHighlight[3], centerX - (midlet.menuIconsHighlight[3].getWidth() / 2), iconOffsetY + (midlet.barImage.getHeight() * 3), 0);
        canvasGraphics.drawImage(midlet.menuIconsHighlight[4], centerX - (midlet.menuIconsHighlight[4].getWidth() / 2), iconOffsetY + ((midlet.barImage.getHeight() << 2)), 0);
        // Each label gets a white copy one pixel lower under the black text, which acts as a
        // shadow.
        if (menuOpen)
        {
            iconOffsetY = menuBarY + ((midlet.barImage.getHeight() / 5) * 3);
            canvasGraphics.setColor(0xFFFFFF);
            canvasGraphics.drawString(titles[0], centerX, iconOffsetY + 1, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawString(titles[1], centerX, iconOffsetY + midlet.barImage.getHeight() + 1, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawString(titles[2], centerX, iconOffsetY + (midlet.barImage.getHeight() << 1) + 1, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawString(titles[3], centerX, iconOffsetY + (midlet.barImage.getHeight() * 3) + 1, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawString(titles[4], centerX, iconOffsetY + ((midlet.barImage.getHeight() << 2)) + 1, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.setColor(0x000000);
            canvasGraphics.drawString(titles[0], centerX, iconOffsetY, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawString(titles[1], centerX, iconOffsetY + midlet.barImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawString(titles[2], centerX, iconOffsetY + (midlet.barImage.getHeight() << 1), Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawString(titles[3], centerX, iconOffsetY + (midlet.barImage.getHeight() * 3), Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawString(titles[4], centerX, iconOffsetY + ((midlet.barImage.getHeight() << 2)), Graphics.TOP | Graphics.HCENTER);
        }
        for (loopJ = 0; loopJ < (midlet.screenWidth / 100) + 1; loopJ++)
        {
            canvasGraphics.drawImage(midlet.headerImage, loopJ * 100, headerY, 0);
        }
        // titles wider than the screen scroll back and forth
        textWidth = canvasGraphics.getFont().stringWidth(headerTitle);
        // Narrow titles are centred. Wider ones move 2 pixels per frame between x 10 and
        // screenWidth - textWidth - 10. On a 240 screen, a 300-pixel title slides left until x
        // drops below -70, then right until it passes 10.
        if (textWidth <= (midlet.screenWidth))
        {
            textScrollX = (midlet.screenWidth - textWidth) / 2;
        } else
        {
            if (textScrollReverse)
            {
                if (textScrollX < (midlet.screenWidth - textWidth - 10))
                {
                    textScrollReverse = false;
                } else
                {
                    textScrollX -= 2;
                }
            } else if (textScrollX > 10)
            {
                textScrollReverse = true;
            } else
            {
                textScrollX += 2;
            }
        }
        // Same white-under-black shadow as the menu labels.
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.drawString(headerTitle, textScrollX, headerY + (midlet.headerImage.getHeight() / 2) - (canvasGraphics.getFont().getHeight() / 2), Graphics.TOP | Graphics.LEFT);
        canvasGraphics.setColor(0,0,0);
        canvasGraphics.drawString(headerTitle, textScrollX, headerY + (midlet.headerImage.getHeight() / 2) - (canvasGraphics.getFont().getHeight() / 2) - 1, Graphics.TOP | Graphics.LEFT);
        // The footer image is drawn three times, each copy a third of the width apart, and
        // pressed-state overlays go on the third matching activeButton.
        canvasGraphics.drawImage(midlet.footerImage, 0, footerY, 0);
        iconOffsetY = footerY + (midlet.footerImage.getHeight() / 2) - (midlet.buttonImage.getHeight() / 2);
        // centerX now holds a third of the width, and columnOffset centres a button image inside
        // one third.
        centerX = midlet.screenWidth / 3;
        columnOffset = (centerX / 2) - (midlet.buttonImage.getWidth() / 2);
        if (activeButton == 1)
        {
            canvasGraphics.drawImage(midlet.touchCursor, 0, footerY + 1, 0);
            canvasGraphics.drawImage(midlet.touchGlow, 0, footerY + 1, 0);
            canvasGraphics.drawImage(midlet.touchEdge, centerX - 2, footerY + 1, 0);
        }
        canvasGraphics.drawImage(midlet.footerImage, centerX + 1, footerY, 0);
        if (activeButton == 2)
        {
            canvasGraphics.drawImage(midlet.touchCursor, centerX + 1, footerY + 1, 0);
            canvasGraphics.drawImage(midlet.touchGlow, centerX + 1, footerY + 1, 0);
            canvasGraphics.drawImage(midlet.touchEdge, (centerX << 1) - 2, footerY + 1, 0);
        }
        canvasGraphics.drawImage(midlet.footerImage, (centerX << 1) + 1, footerY, 0);
        if (activeButton == 3)
        {
            canvasGraphics.drawImage(midlet.touchCursor, (centerX << 1) + 1, footerY + 1, 0);
            canvasGraphics.drawImage(midlet.touchGlow, (centerX << 1) + 1, footerY + 1, 0);
            canvasGraphics.drawImage(midlet.touchEdge, ((centerX << 1) << 1) - 2, footerY + 1, 0);
        }
        // While the menu is open, the right third stays lit even with no finger on it.
        if (overlayVisible)
        {
            canvasGraphics.drawImage(midlet.touchCursor, (centerX << 1) + 1, footerY + 1, 0);
            canvasGraphics.drawImage(midlet.touchGlow, (centerX << 1) + 1, footerY + 1, 0);
            canvasGraphics.drawImage(midlet.touchEdge, midlet.screenWidth - 2, footerY + 1, 0);
        }
        canvasGraphics.drawImage(midlet.divider, midlet.screenWidth / 3, footerY, 0);
        canvasGraphics.drawImage(midlet.divider, (midlet.screenWidth / 3) << 1, footerY, 0);
        iconShift = 1;
        canvasGraphics.drawImage(midlet.softKeyLeft, columnOffset, iconOffsetY + iconShift, 0);
        canvasGraphics.drawImage(midlet.softKeyMid, centerX + columnOffset, iconOffsetY + iconShift, 0);
        canvasGraphics.drawImage(midlet.softKeyRight, (centerX << 1) + columnOffset + 2, iconOffsetY + iconShift - 1, 0);
        // The left key shows its alternate image on screen 1, and the plain button elsewhere
        // unless it is pressed. The middle key shows its alternate on reading screens with no
        // boxed link, and the pressed-style image elsewhere unless pressed. The right key gets its
        // alternate only when the menu is closed and the key is not pressed.
        if (midlet.screen == 1)
        {
            canvasGraphics.drawImage(midlet.softKeyLeftAlt, columnOffset, iconOffsetY, 0);
        } else if (activeButton != 1)
        {
            canvasGraphics.drawImage(midlet.buttonImage, columnOffset, iconOffsetY, 0);
        }
        if (((midlet.screen == 2) | (midlet.screen == 4)) & (highlightedLink == 0))
        {
            canvasGraphics.drawImage(midlet.softKeyMidAlt, centerX + columnOffset, iconOffsetY, 0);
        } else if (activeButton != 2)
        {
            canvasGraphics.drawImage(midlet.softKeyMidPressed, centerX + columnOffset, iconOffsetY, 0);
        }
        if (((!overlayVisible)) & (activeButton != 3))
        {
            canvasGraphics.drawImage(midlet.softKeyRightAlt, (centerX << 1) + columnOffset + 2, iconOffsetY - 1, 0);
        }
        canvasGraphics.setColor(0xFF0000);
        // Advances the count of frames since the last release, which gates pointerPressed.
        if (touchTimer > 0)
        {
            touchTimer++;
        }
    }

    /**
     * Translates key codes into the flags run consumes. Each direction and fire answers both to a
     * negative code and to a numeric key. 9 and 3 page down and up, while 7 and 1 jump to the end
     * and the start. Key 0 toggles the bars at once instead of going through the loop.
     */
    protected final void keyPressed(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
            case KEY_NUM2:
                upPressed = true;
                break;
            case -2:
            case KEY_NUM8:
                downPressed = true;
                break;
            case -3:
            case KEY_NUM4:
                leftPressed = true;
                break;
            case -4:
            case KEY_NUM6:
                rightPressed = true;
                break;
            case -5:
            case KEY_NUM5:
                firePressed = true;
                break;
            case -6:
                backPressed = true;
                break;
            case -7:
                menuPressed = true;
                break;
            case KEY_NUM9:
                pageDownPressed = true;
                break;
            case KEY_NUM3:
                pageUpPressed = true;
                break;
            case KEY_NUM7:
                endPressed = true;
                break;
            case KEY_NUM1:
                homePressed = true;
                break;
            case KEY_NUM0:
                if (!barsVisible)
                {
                    barsVisible = true;
                } else
                {
                    barsVisible = false;
                }
                break;
            case KEY_STAR:
                starToggled = true;
                break;
        }
    }

    /**
     * Clears only up and down. run clears them itself on list screens, so these resets matter for
     * the reading screens, where a held key keeps scrolling until released.
     */
    protected final void keyReleased(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
                upPressed = false;
                break;
            case KEY_NUM2:
                upPressed = false;
                break;
            case -2:
                downPressed = false;
                break;
            case KEY_NUM8:
                downPressed = false;
                break;
        }
    }

    /**
     * Handles a touch only when at least one frame has been drawn since the last release. It
     * checks in turn for a header double tap, a footer third, a tap above or on the open menu, and
     * a press in the content area. A content press records the anchors used by pointerDragged and
     * pointerReleased.
     */
    protected final void pointerPressed(int x, int y)
    {
        if (touchTimer > 1)
        {
            touchTimer = 0;
            // a double tap on the header toggles the bars
            if ((y > 0) & (y < midlet.headerImage.getHeight()))
            {
                // For a double tap, the earlier tap must lie within the previous four frames. With
                // lastTapTime 100, a tap in frame 103 toggles the bars, while one in frame 106
                // just becomes the new first tap.
                if ((lastTapTime < frameCounter) & (lastTapTime > frameCounter - 5))
                {
                    if (!barsVisible)
                    {
                        barsVisible = true;
                    } else
                    {
                        barsVisible = false;
                    }
                    lastTapTime = 0;
                } else
                {
                    lastTapTime = frameCounter;
                }
            }
            pointerHeld = true;
            activeButton = 0;
            // The left third means back, except on screen 1. The middle third means fire only
            // where it can act: on lists, or on a reading screen with a boxed link. The right
            // third toggles the menu. The left third always closes an open menu; the middle one
            // closes it only when it acts.
            if ((y > footerY) & (y < midlet.screenHeight))
            {
                if ((x >= 0) & (x < (midlet.screenWidth / 3)))
                {
                    if (midlet.screen != 1)
                    {
                        activeButton = 1;
                    }
                    menuOpen = false;
                }
                if ((x >= (midlet.screenWidth / 3)) & (x < ((midlet.screenWidth / 3) << 1)))
                {
                    if (((midlet.screen == 1)) | (((midlet.screen == 3))) | ((((midlet.screen == 2)) & (highlightedLink > 0)))
                            | ((((midlet.screen == 4)) & (highlightedLink > 0))))
                    {
                        activeButton = 2;
                        menuOpen = false;
                    }
                }
                if ((x >= ((midlet.screenWidth / 3) << 1)) & (x < midlet.screenWidth))
                {
                    activeButton = 3;
                }
            }
            // A touch above the raised menu closes it.
            if (y < (footerY - (midlet.barImage.getHeight() * menuItemCount)))
            {
                menuOpen = false;
            }
            focusedRow = 0;
            if (menuOpen)
            {
                // loopI counts bars upwards from the footer, so focusedRow = menuItemCount - loopI
                // puts row 1 on top. With 5 rows, 30-pixel bars and footerY 290, a tap at y 185
                // lies between 170 and 200, so loopI is 3 and the row is 2.
                for (loopI = 0; loopI < menuItemCount; loopI++)
                {
                    if ((y > (footerY - (midlet.barImage.getHeight() * (loopI + 1)))) & (y < (footerY - (midlet.barImage.getHeight() * loopI))))
                    {
                        focusedRow = menuItemCount - loopI;
                    }
                }
            }
            if ((y > midlet.headerImage.getHeight()) & (y < footerY) & (!menuOpen))
            {
                // Row under the finger; the 20 matches the scrollOffset that lists start with.
                // With listTop 30, 25-pixel rows and y 130, the row is (130 - 30 - 20) / 25 = 3.
                selectedIndex = ((y - listTop) - 20) / (midlet.rowImage.getHeight());
                pressedListTop = listTop;
                pressedRow = y;
                savedScroll = scrollOffset;
                // On screen 6, pressedRow is replaced by the 1-based box under the finger, which
                // is matched again on release.
                if (midlet.screen == 6)
                {
                    int middleY = (midlet.screenHeight - (menuCount * (midlet.boxMiddle.getHeight() + 10))) / 2;
                    for (itemIndex = 0; itemIndex < menuCount; itemIndex++)
                    {
                        int boxY = middleY + (itemIndex * (midlet.boxMiddle.getHeight() + 10));
                        if ((y > boxY) & (y < boxY + midlet.boxMiddle.getHeight()))
                        {
                            pressedRow = itemIndex + 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the list or the article with the finger, and drops a pressed footer button once the
     * finger leaves its third.
     */
    protected final void pointerDragged(int x, int y)
    {
        // x divided by a third of the width gives the third under the finger (0 to 2), which is
        // compared with activeButton - 1; moving above the footer also cancels the button.
        if ((activeButton > 0) & (!menuOpen) & ((((x / (midlet.screenWidth / 3)) != activeButton - 1)) | (y < footerY)))
        {
            activeButton = 0;
        }
        if ((y > midlet.headerImage.getHeight()) & (y < footerY) & (!menuOpen))
        {
            // The list moves by exactly the finger's travel since the press.
            listTop = (pressedListTop - pressedRow) + y;
            // Limits how far the contents list can be dragged up: once its bottom would pass above
            // the footer, listTop is pinned to a value derived from the row count.
            if ((midlet.screen == 1) && (listTop + (midlet.rowImage.getHeight() * (midlet.rowCount)) + 10 < (midlet.screenHeight - midlet.footerImage.getHeight())))
            {
                listTop = (midlet.screenHeight - midlet.footerImage.getHeight()) - (midlet.rowImage.getHeight() * (midlet.rowCount + 1)) + 10;
            }
            if ((midlet.screen == 3) && (listTop + (midlet.rowImage.getHeight() * (totalItems + 1)) + 10 < (midlet.screenHeight - midlet.footerImage.getHeight())))
            {
                listTop = (midlet.screenHeight - midlet.footerImage.getHeight()) - (midlet.rowImage.getHeight() * (totalItems + 1)) - 10;
            }
            // The article scrolls by the finger's travel from the saved offset; other screens pin
            // scrollOffset to 20, so only listTop moves.
            if (midlet.screen == 2)
            {
                scrollOffset = (savedScroll - (pressedRow - y));
            } else
            {
                scrollOffset = 20;
            }
        }
    }

    /**
     * Turns a release into flags for run. A second release on the same list row fires, as does a
     * press and release on the same screen 6 box or menu row. A pressed footer third becomes back,
     * fire or menu. It also restarts the frame count that gates the next press.
     */
    protected final void pointerReleased(int x, int y)
    {
        touchTimer = 1;
        if ((y > midlet.headerImage.getHeight()) & (y < footerY) & (!menuOpen))
        {
            if (((midlet.screen == 1)) | ((midlet.screen == 3)))
            {
                // A release inside the list selects the row computed at press time, provided that
                // row exists on the current screen.
                if (((((midlet.screen == 1)) & (selectedIndex < midlet.rowCount))
                        | ((midlet.screen == 3)) & (selectedIndex < totalItems)) & (selectedIndex >= 0))
                {
                    selectedItem = selectedIndex;
                    // a second tap on the same row activates it
                    if (lastTouchedItem == (((y - listTop) - 20) / (midlet.rowImage.getHeight())))
                    {
                        // Fires when the release hits the row remembered from the previous
                        // release, so the first tap selects a row and the second opens it.
                        firePressed = true;
                    }
                    if (selectedIndex == ((y - listTop - 20) / (midlet.rowImage.getHeight())))
                    {
                        lastTouchedItem = selectedIndex;
                    }
                }
            }
            if (midlet.screen == 6)
            {
                int middleY = (midlet.screenHeight - (menuCount * (midlet.boxMiddle.getHeight() + 10))) / 2;
                for (itemIndex = 0; itemIndex < menuCount; itemIndex++)
                {
                    int boxY = middleY + (itemIndex * (midlet.boxMiddle.getHeight() + 10));
                    if ((y > boxY) & (y < boxY + midlet.boxMiddle.getHeight()))
                    {
                        releasedRow = itemIndex + 1;
                    }
                }
                // Fire happens only when press and release hit the same box and that entry is not
                // disabled: box 1 needs a purchaseState other than 2, and box 2 one other than 1.
                // A release outside every box keeps releasedRow from the previous release.
                if ((releasedRow == pressedRow) & (releasedRow == 1) & (midlet.purchaseState != 2))
                {
                    menuSelection = 0;
                    firePressed = true;
                }
                if ((releasedRow == pressedRow) & (releasedRow == 2) & (midlet.purchaseState != 1))
                {
                    menuSelection = 1;
                    firePressed = true;
                }
                if ((releasedRow == pressedRow) & (releasedRow == 3))
                {
                    menuSelection = 2;
                    firePressed = true;
                }
            }
        }
        if (menuOpen)
        {
            for (loopI = 0; loopI < menuItemCount; loopI++)
            {
                if ((y > (footerY - (midlet.barImage.getHeight() * (loopI + 1)))) & (y < (footerY - (midlet.barImage.getHeight() * loopI))))
                {
                    // Menu rows fire only when released on the row that the press focused.
                    if (focusedRow == menuItemCount - loopI)
                    {
                        firePressed = true;
                    }
                }
            }
        }
        pointerHeld = false;
        if (activeButton == 1)
        {
            backPressed = true;
            activeButton = 0;
            focusedRow = 0;
        }
        if (activeButton == 2)
        {
            firePressed = true;
            activeButton = 0;
            focusedRow = 0;
        }
        // activeButton stays 3, so the right third remains lit; run resets it when the menu key
        // closes the menu.
        if (activeButton == 3)
        {
            menuPressed = true;
            focusedRow = 0;
        }
    }
}
