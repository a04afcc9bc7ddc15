/*
 * Shows a full-screen loading screen. The constructor stores the screen size in main, loads the
 * splash images and draws the splash with an empty bar. startLoop then runs a thread that fills
 * the bar barStep pixels per tick, pausing 10 ms between ticks. On tick 1 it stores the font
 * height in main, and on tick 2 it calls main.loadResources. Once the bar is full the screen
 * switches to readyImage, later main.changeStage(1, 2) is called, and stopLoop ends the loop.
 */
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class LoadingCanvas extends GameCanvas implements Runnable {
	public LoadingCanvas(Main main) {
	    // Passing true suppresses key events for game-action keys, so keyPressed gets only the
	    // other keys.
	    super(true);
	    this.barStep = 2;
	    this.ready = false;
	    this.started = false;
	    this.barFull = false;
	    this.tick = 0;
	    this.main = main;
	    this.setFullScreenMode(true);
	    this.graphics = this.getGraphics();
	    main.screenWidth = this.getWidth();
	    main.screenHeight = this.getHeight();
	    main.maxScreenSide = Math.max(main.screenWidth, main.screenHeight);
	    // The bar row scales as 237/320 of the height, for example row 237 on a 320-pixel screen
	    // and row 177 on a 240-pixel one.
	    this.barY = main.screenHeight * 237 / 320;
	    this.main.loadSplashImages();
	    this.drawBackground();
	    this.graphics.setColor(0, 0, 0);
	}
	
	private Graphics graphics;
	private int barStep;
	private int barY;
	private boolean started;
	private boolean barFull;
	private int progress;
	private int lastKey;
	private Main main;
	private boolean running;
	private static HttpConnection connection;
	private volatile Thread thread;
	private boolean ready;
	private int tick;
	
	static {
		LoadingCanvas.connection = null;
	}

	private void drawBackground() {
	    this.graphics.setColor(255, 255, 255);
	    this.graphics.fillRect(0, 0, this.main.screenWidth, this.main.screenHeight);
	    this.graphics.drawImage(this.main.splashImage, (this.main.screenWidth - this.main.splashImage.getWidth()) / 2, 0, 0);
	    for (int i = 20; i < this.main.screenWidth - 20; ++i) {
	        this.graphics.drawImage(this.main.barTileImage, i, this.barY, 0);
	    }
	    this.graphics.drawImage(this.main.barCapImage, 20, this.barY, 0);
	    this.graphics.drawImage(this.main.barCapImage, this.main.screenWidth - 20, this.barY, 0);
	}
	
	public final void startLoop() {
	    this.thread = new Thread(this);
	    this.running = true;
	    this.thread.start();
	}
	
	public final void stopLoop() {
	    this.running = false;
	    this.thread = null;
	    System.gc();
	}
	
	public final void run() {
	    while (this.running) {
	        // Отрисовываем полосу загрузки, если она еще не заполнена
	        if (!this.barFull) {
	            for (int i = 0; i < this.barStep; ++i) {
	                // Each tick paints barStep new columns from 21+progress*barStep, so the fill
	                // moves steadily right.
	                this.graphics.drawImage(this.main.barFillImage, 21 + this.progress * this.barStep + i, this.barY, 0);
	            }
	        }
	        ++this.progress;
	        // Выполняем действия на стадии 1
	        if (this.progress == 1) {
	            this.main.fontHeight = this.graphics.getFont().getHeight();
	        }
	        // Выполняем действия на стадии 2
	        if (this.progress == 2) {
	            this.main.loadResources();
	        }
	        // Отрисовываем изображение, когда полоса загрузки полностью заполнена
	        if (this.progress * this.barStep > this.main.screenWidth - 40 && !this.barFull) {
	            this.barFull = true;
	            this.graphics.setColor(255, 255, 255);
	            this.graphics.fillRect(0, 0, this.main.screenWidth, this.main.screenHeight);
	            this.graphics.drawImage(this.main.readyImage, (this.main.screenWidth - this.main.readyImage.getWidth()) / 2, 0, 0);
	        }
	        // Переходим к следующей стадии загрузки
	        if (this.progress * this.barStep > this.main.screenWidth - 40 + 300) {
	            this.main.selectedIndex = 0;
	            this.main.changeStage(1, 2);
	        }
	        // Очищаем состояние последней нажатой клавиши
	        this.lastKey = 0;
	        // Отображаем изображение на экране
	        flushGraphics();
	        try {
	            // Замедляем выполнение потока на 10 миллисекунд
	            Thread.sleep(10L);
	        } catch (InterruptedException ex) {
	        }
	    }
	}
	
	protected final void keyPressed(int keyCode) {
	    this.lastKey = keyCode;
	}
}
