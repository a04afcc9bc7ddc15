/*
 * Breaks space-separated marked-up text into positioned lines and then paints the visible ones.
 * layout must run first, because it stores the Graphics and fills the line arrays that draw reads.
 * Words wait in pending arrays and are joined into one line string when the next word would
 * overflow wrapWidth or a /n word appears. The tags [url=...]...[/url], [size=1..3] and
 * [img]...[/img] record links, change the font size or load images instead of adding plain words.
 * draw then paints each line shifted by scrollY.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLayout {
	private Graphics g;
	private String remainingText;
	private String word;
	private int drawY;
	private int lineHeight;
	/**
	 * draw paints only lines whose shifted y lies strictly between 0 and this height.
	 */
	int viewHeight;
	private int lineWidth;
	private int wrapWidth;
	private int leftMargin;
	private boolean flag = false;
	
	private int baseSpacing = 10;
	private int fontSize;
	private int[] lineX;
	private int[] lineY;
	private int[] lineFontSize;
	
	private int pendingWordCount;
	/**
	 * At most 200 words fit on one line and 2000 lines in all, and going past either makes the
	 * array stores throw ArrayIndexOutOfBoundsException.
	 */
	private String[] pendingWords = new String[200];
	private int[] pendingX = new int[200];
	private int[] pendingY = new int[200];
	private int[] pendingFontSize = new int[200];
	private boolean linkPending;
	/**
	 * draw adds this to every line's y, so a negative value brings later lines into view.
	 */
	public int scrollY;
	int totalHeight;
	
	private int spacePos;
	/**
	 * layout uses this counter in its flush loops and for the [/url] and [/img] indexes, and draw
	 * uses it as its line index.
	 */
	private int wordIndex = 0;
	private int lineCount;
	private String[] lines = new String[2000];
	int[] imageY;
	private String[] imagePaths;
	Image[] images;
	int imageCount;
	String[] linkUrls;
	String[] linkTexts;
	int[] linkX;
	int[] linkY;
	int linkCount;
	boolean laidOut;
	
	public TextLayout() {
		String[] tags = new String[] { 
				"[p]", "[b]", "[u]", "[i]", 
				"[size=1]", "[size=2]", "[size=3]", 
				"[font=Proportional]", "[font=System]", "[font=Monospace]", 
				"[color=1]", "[color=2]", "[color=3]", "[color=4]", "[color=5]", "[color=6]", "[color=7]", "[color=8]", "[color=9]", 
				"[center]"
		};
		String[] shortTags = new String[] { 
				"[o", "[b", "[u", "[i", 
				"[1", "[2", "[3", 
				"[p", "[s", "[m", 
				"{1", "{2", "{3", "{4", "{5", "{6", "{7", "{8", "{9", 
				"[c"
		};
		
		this.lineX = new int[2000];
		this.lineY = new int[2000];
		this.lineFontSize = new int[2000];
		this.imageY = new int[2000];
		this.imagePaths = new String[2000];
		this.images = new Image[2000];
		this.imageCount = 0;
		this.linkUrls = new String[2000];
		this.linkTexts = new String[2000];
		this.linkX = new int[2000];
		this.linkY = new int[2000];
		this.linkCount = 0;
	}

	public final void layout(int startX, int startY, int width, int height, Graphics graphics, String text) {
		leftMargin = 10;
		viewHeight = height;
		g = graphics;
		// The small font sets the line height used for every line.
		fontSize = Font.SIZE_SMALL;
		remainingText = text;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		linkCount = 0;
		linkPending = false;
		lineCount = 0;
		pendingWordCount = 0;
		imageCount = 0;
		lineHeight = g.getFont().getHeight();
		// The startY argument is replaced, so the first line always sits one line height down.
		startY = lineHeight;
		// The first-line indent of three margins counts only in the width checks, because lines
		// are always stored at leftMargin.
		int currentX = leftMargin * 3;
		wrapWidth = width;
		
		while (remainingText.length() > 0) {
			spacePos = remainingText.indexOf(" ", 0);
			// A leading space (0) drops one character, and no space at all (-1) drops the
			// characters one by one, so text after the last space is never placed.
			if (spacePos <= 0) {
				remainingText = remainingText.substring(1);
				continue;
			}
			
			word = remainingText.substring(0, spacePos);
			// Wrap when the next word would overflow and the line already holds words
			// Example: currentX 30, word 40 px wide, 3 pending words adds 2*5, total 80, so a wrap
			// width of 70 wraps.
			if (currentX + g.getFont().stringWidth(word) + (pendingWordCount - 1) * 5 > wrapWidth && pendingWordCount > 0) {
				// The pending words are joined with trailing spaces, the line takes its last
				// word's font size, and a waiting link takes this line's x and y.
				lineCount++;
				lineX[lineCount - 1] = leftMargin;
				lineY[lineCount - 1] = startY;
				lines[lineCount - 1] = "";
				
				wordIndex = 0;
				while (wordIndex < pendingWordCount) {
					lines[lineCount - 1] = lines[lineCount - 1] + pendingWords[wordIndex] + " ";
					
					if (linkPending) {
						linkX[linkCount - 1] = lineX[lineCount - 1];
						linkY[linkCount - 1] = lineY[lineCount - 1];
						linkPending = false;
					}
					
					lineFontSize[lineCount - 1] = pendingFontSize[wordIndex];
					wordIndex++;
				}
				
				pendingWordCount = 0;
				lineWidth = 0;
				currentX = leftMargin;
				startY += lineHeight;
			}
			
			// A /n word ends the line even if it is empty. substring(2) leaves the following
			// space, which the next pass drops as a leading space.
			if (word.compareTo("/n") == 0) {
				lineCount++;
				lineX[lineCount - 1] = leftMargin;
				lineY[lineCount - 1] = startY;
				lines[lineCount - 1] = "";
				
				wordIndex = 0;
				while (wordIndex < pendingWordCount) {
					lines[lineCount - 1] = lines[lineCount - 1] + pendingWords[wordIndex] + " ";
					
					if (linkPending) {
						linkX[linkCount - 1] = lineX[lineCount - 1];
						linkY[linkCount - 1] = lineY[lineCount - 1];
						linkPending = false;
					}
					
					lineFontSize[lineCount - 1] = pendingFontSize[wordIndex];
					wordIndex++;
				}
				
				pendingWordCount = 0;
				lineWidth = 0;
				currentX = leftMargin * 3;
				startY += lineHeight;
				remainingText = remainingText.substring(2);
				continue;
			}
			
			if (word.substring(0, 1).compareTo("[") == 0) {
				int lengthBeforeTag = remainingText.length();
				String linkTag = "[url";
				String linkEndTag = "[/url]";
				
				String urlText;
				if (remainingText.startsWith(linkTag)) {
					// For "[url=abc]Go[/url] next" this takes abc as the link and Go as its text,
					// adds Go as a pending word without a wrap check, and leaves "next".
					wordIndex = remainingText.indexOf(linkEndTag);
					urlText = remainingText.substring(linkTag.length() + 1, remainingText.indexOf("]"));
					String linkText = remainingText.substring(remainingText.indexOf("]") + 1, wordIndex);
					linkUrls[linkCount] = urlText;
					linkTexts[linkCount] = linkText;
					linkPending = true;
					linkCount++;
					pendingWords[pendingWordCount] = linkText;
					pendingX[pendingWordCount] = currentX;
					pendingY[pendingWordCount] = startY;
					pendingFontSize[pendingWordCount] = fontSize;
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize));
					currentX += g.getFont().stringWidth(linkText);
					pendingWordCount++;
					lineWidth += g.getFont().stringWidth(linkText);
					remainingText = remainingText.substring(wordIndex + linkEndTag.length() + 1);
				}
				
				urlText = "[size=3]";
				// A size tag must be followed by a space, and its whole word is consumed, so text
				// glued to the tag is dropped.
				if (word.startsWith(urlText)) {
					fontSize = Font.SIZE_LARGE;
					remainingText = remainingText.substring(spacePos + 1);
				}
				
				urlText = "[size=2]";
				if (word.startsWith(urlText)) {
					fontSize = Font.SIZE_MEDIUM;
					remainingText = remainingText.substring(spacePos + 1);
				}
				
				urlText = "[size=1]";
				if (word.startsWith(urlText)) {
					fontSize = Font.SIZE_SMALL;
					remainingText = remainingText.substring(spacePos + 1);
				}
				
				urlText = "[img]";
				if (word.length() > urlText.length() + 1 && word.startsWith(urlText)) {
					wordIndex = word.indexOf("[/img]");
					imageY[imageCount] = startY;
					// For example, [img]pic.png[/img] loads the resource /pic.png.
					imagePaths[imageCount] = "/" + word.substring(5, wordIndex);
					
					try {
						images[imageCount] = Image.createImage(imagePaths[imageCount]);
						// With 12-pixel lines, a 50-pixel image at 100 moves startY to 138, and
						// the flush that follows brings it to 150.
						startY = startY + images[imageCount].getHeight() - lineHeight;
						imageCount++;
					} catch (IOException e) {
					}
					
					// A failed load leaves imageCount and startY unchanged, and the tag word is
					// consumed either way.
					remainingText = remainingText.substring(spacePos + 1);
				}
				// A bracketed word that is no tag read here stays in the text as a plain word.
				if (remainingText.length() < lengthBeforeTag) {
					continue;
				}
			}
			
			pendingWords[pendingWordCount] = word;
			pendingX[pendingWordCount] = currentX;
			pendingY[pendingWordCount] = startY;
			pendingFontSize[pendingWordCount] = fontSize;
			// The font stays set after measuring, so the next wrap test measures with this word's
			// size.
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize));
			currentX += g.getFont().stringWidth(word);
			pendingWordCount++;
			lineWidth += g.getFont().stringWidth(word);
			remainingText = remainingText.substring(spacePos + 1);
		}
		
		// totalHeight is the y where the next line would go.
		totalHeight = startY;
		laidOut = true;
		System.gc();
	}

	/**
	 * Only text lines are painted here, while images and link positions stay in the package
	 * fields. For example, scrollY -100 puts a line at 112 on row 12, but a line at 100 would land
	 * on row 0 and is skipped.
	 */
	public final void draw() {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		wordIndex = 0;
		
		while (wordIndex < lineCount) {
			drawY = lineY[wordIndex];
			if (scrollY + drawY > 0 && scrollY + drawY < viewHeight) {
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, lineFontSize[wordIndex]));
				g.drawString(lines[wordIndex], lineX[wordIndex], scrollY + drawY, Graphics.TOP | Graphics.LEFT);
			}
			
			wordIndex++;
		}
		// g is left on the small font, whatever size the last line drawn used.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		System.gc();
	}
}
