import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet base: a full-screen Canvas painted from a back buffer, the game-loop thread, key flags,
 * text drawing, resource files and record stores. The subclass draws one frame per draw_synch.
 */
public abstract class MIDletBase2 extends MIDlet implements Runnable {
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    /** Milliseconds per frame after loading. */
    public static final int FRAME_RATE = 80;

    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 4;
    public static final int KEY_RIGHT = 8;
    public static final int KEY_A = 16;
    public static final int SOFT_L = 32;
    public static final int SOFT_R = 64;

    /**
     * key_data: keys held now. key_pressed: the last key pressed, kept until a menu clears it.
     * key_pushed: keys pressed since the last frame. key_push and key: the keys pressed for the
     * current frame.
     */
    public static int key, key_pressed, key_pushed, key_push, key_data;
    public static boolean pause_flag;
    public static boolean paint_flag;
    public static boolean quitApp;
    public static int common_counter;
    public static Random random = new Random();

    public static Graphics _gc;
    public static Font _font;
    public static int fontHeight;

    /** Texts drawn by number; only 24, the menu line of title page 0, is drawn. */
    private static final String[] text = new String[25];
    private static Image buffer;
    private static int wait_cnt;
    private static DataInputStream file;
    private Canvas canvas;
    private Thread loop;

    static {
        text[24] = "< Mais opções >";
    }

    public abstract int game_synch();

    public abstract void draw_synch(Graphics graphics);

    public abstract void pause();

    public abstract void resume();

    public abstract void setDrawFlag();

    protected void startApp() {
        if (canvas == null) {
            canvas = new Screen();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            SCREEN_WIDTH = canvas.getWidth();
            SCREEN_HEIGHT = canvas.getHeight();
            buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
            _gc = buffer.getGraphics();
            _font = Font.getDefaultFont();
            fontHeight = _font.getHeight();
        } else {
            synchronized (this) {
                resume();
            }
        }
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        synchronized (this) {
            loop = null;
            pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (loop == self) {
            long start = System.currentTimeMillis();
            step();
            if (quitApp && loop == self) {
                destroyApp(true);
                notifyDestroyed();
            }
            long rest = game_synch() - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: counter, this frame's keys, draw_synch unless waiting, then the screen. */
    final synchronized void step() {
        common_counter++;
        synchronized (MIDletBase2.class) {
            key = key_push = key_pushed;
            key_pushed = 0;
        }
        if (wait_cnt > 0) {
            wait_cnt--;
        } else {
            draw_synch(_gc);
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** Skips draw_synch for the next n frames. */
    public static void waitFrames(int n) {
        wait_cnt = n;
    }

    /** 0 to n-1. */
    public static int rnd(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    private final class Screen extends Canvas {
        /** The flag for a key code: digits and soft keys by code, the rest by game action. */
        private int key_flag(int code) {
            switch (code) {
                case -6: return SOFT_L;
                case -7: return SOFT_R;
                case Canvas.KEY_NUM2: return KEY_UP;
                case Canvas.KEY_NUM4: return KEY_LEFT;
                case Canvas.KEY_NUM5: return KEY_A;
                case Canvas.KEY_NUM6: return KEY_RIGHT;
                case Canvas.KEY_NUM8: return KEY_DOWN;
            }
            int action;
            try {
                action = getGameAction(code);
            } catch (IllegalArgumentException e) {
                return 0;
            }
            switch (action) {
                case Canvas.UP: return KEY_UP;
                case Canvas.DOWN: return KEY_DOWN;
                case Canvas.LEFT: return KEY_LEFT;
                case Canvas.RIGHT: return KEY_RIGHT;
                case Canvas.FIRE: return KEY_A;
            }
            return 0;
        }

        protected void paint(Graphics g) {
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        protected void keyPressed(int code) {
            int flag = key_flag(code);
            synchronized (MIDletBase2.class) {
                key_pressed = flag;
                key_pushed |= flag;
                key_data |= flag;
            }
        }

        protected void keyReleased(int code) {
            int flag = key_flag(code);
            synchronized (MIDletBase2.class) {
                key_data &= ~flag;
            }
        }

        protected void showNotify() {
            paint_flag = true;
            setDrawFlag();
        }
    }

    public static void draw_string(int color, String str, int x, int y) {
        _gc.setColor(color);
        _gc.setFont(_font);
        _gc.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public static void draw_center(int color, String str, int y) {
        _gc.setColor(color);
        _gc.setFont(_font);
        _gc.drawString(str, SCREEN_WIDTH / 2, y, Graphics.HCENTER | Graphics.TOP);
    }

    public static void draw_center(int color, int id, int y) {
        draw_center(color, text[id], y);
    }

    /**
     * Breaks str at '%' and wraps it to the screen width, then draws the given page of lines
     * centred between y and the soft key bar. Returns the last page number.
     */
    public static int draw_vertical_center(int color, String str, int y, int page) {
        Vector lines = new Vector();
        int width = SCREEN_WIDTH - 16;
        int start = 0;
        while (start <= str.length()) {
            int end = str.indexOf('%', start);
            if (end < 0) {
                end = str.length();
            }
            String part = str.substring(start, end).trim();
            do {
                int cut = part.length();
                while (_font.stringWidth(part.substring(0, cut)) > width) {
                    int space = part.lastIndexOf(' ', cut - 1);
                    cut = space > 0 ? space : cut - 1;
                }
                lines.addElement(part.substring(0, cut));
                part = part.substring(cut).trim();
            } while (part.length() > 0);
            start = end + 1;
        }
        int height = SCREEN_HEIGHT - 16 - y; // down to the soft key bar
        int per_page = height / fontHeight;
        int first = page * per_page;
        int count = Math.min(per_page, lines.size() - first);
        y += (height - count * fontHeight) / 2;
        for (int i = 0; i < count; i++) {
            draw_center(color, (String) lines.elementAt(first + i), y + i * fontHeight);
        }
        return (lines.size() - 1) / per_page;
    }

    /** Opens a jar resource for load_resource. */
    public static void file_open(String name) {
        InputStream in = MIDletBase2.class.getResourceAsStream(name);
        file = in == null ? null : new DataInputStream(in);
    }

    /** Opens the game's data file number n. */
    public static void file_open(int n) {
        file_open("/data" + n + ".bin");
    }

    /** Reads the next block of the open file: a 4-byte length, then that many bytes. */
    public static byte[] load_resource() throws java.io.IOException {
        byte[] data = new byte[file.readInt()];
        file.readFully(data);
        return data;
    }

    public static boolean file_close() {
        try {
            file.close();
            file = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True once no file is left open. */
    public static boolean isLoaded() {
        return file == null;
    }

    /** Record 1 of the store, or null when there is none. */
    public static byte[] read_sram(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Adds the record on the first save and replaces record 1 after. */
    public static void write_sram(String name, byte[] data, boolean firstSave) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (firstSave) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
