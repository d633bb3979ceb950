import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Test helper: starts OutRun in MicroEmulator (Headless, memory record stores), presses its keys
 * and reads its screen. After halt() the test runs the frames itself through step().
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_L = -6, SOFT_R = -7;
    static OutRun midlet;
    static final Vector log = new Vector();

    static {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.addElement(event.getMessage());
            }
        });
    }

    /** A fresh MIDlet, run by its own loop until the title shows. */
    static OutRun start() throws Exception {
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            access().destroyApp(true);
            OutRun.soundFX.stop();
            Thread.sleep(150);
        }
        // The classes stay loaded between MIDlets here, so what a new phone VM clears is cleared.
        OutRun.GAME_ENDED = OutRun.pauseRequested = OutRun.quitApp = false;
        OutRun.key_pressed = OutRun.key_data = OutRun.key_pushed = 0;
        Headless.main(new String[]{"-d", "org/microemu/device/large/device.xml", "--rms", "memory",
                "--appclassloader", "system", "OutRun", "--propertiesjad", "OutRun.jad"});
        midlet = (OutRun) MIDletBridge.getCurrentMIDlet();
        waitFor(OutRun.TITLE);
        return midlet;
    }

    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    static void waitFor(int stat) throws InterruptedException {
        for (int i = 0; i < 500 && OutRun.stat != stat; i++) {
            Thread.sleep(20);
        }
    }

    /** Stops the MIDlet's own loop, as the phone pausing it does. */
    static void halt() throws InterruptedException {
        access().pauseApp();
        Thread.sleep(150);
    }

    static DisplayAccess display() {
        return access().getDisplayAccess();
    }

    /** Waits until the display has handled every event sent so far. */
    static void sync() throws InterruptedException {
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(1000);
        }
    }

    static void key(int code, boolean down) throws InterruptedException {
        if (down) {
            display().keyPressed(code);
        } else {
            display().keyReleased(code);
        }
        sync();
    }

    static void press(int code) throws InterruptedException {
        key(code, true);
        key(code, false);
    }

    /** Presses a key and runs one frame. */
    static void tap(int code) throws InterruptedException {
        press(code);
        step(1);
    }

    static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            midlet.step();
        }
    }

    /** The screen's colours, row by row. */
    static int[] screen() {
        int width = OutRun.SCREEN_WIDTH;
        Image shot = Image.createImage(width, OutRun.SCREEN_HEIGHT);
        display().paint(shot.getGraphics());
        int[] rgb = new int[width * OutRun.SCREEN_HEIGHT];
        shot.getRGB(rgb, 0, width, 0, 0, width, OutRun.SCREEN_HEIGHT);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int pixel(int x, int y) {
        return screen()[y * OutRun.SCREEN_WIDTH + x];
    }

    /** Whether the colour shows anywhere in the box from x0, y0 to x1, y1. */
    static boolean shows(int color, int x0, int y0, int x1, int y1) {
        int[] rgb = screen();
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (rgb[y * OutRun.SCREEN_WIDTH + x] == color) {
                    return true;
                }
            }
        }
        return false;
    }
}
