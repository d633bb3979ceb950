/*
 * Tests the game rules by setting static game state directly on a halted MIDlet and calling single
 * routines: run_game, check_crash, control_car and draw_vertical_center. beforeFork is the shared
 * setup. It finds a stage's first type-2 segment, fills the ten road slots starting one before it,
 * clears the rivals and sets speed, position and timers so that the next run_game crosses that
 * point. The music tests read MusicPlayer's private thread by reflection and measure its CPU time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** The rules the game rests on, with the shipped data loaded in MicroEmulator. */
public class RulesTest {
    /**
     * Start address of each of stages 0 to 5, passed to loadSegment and used as road_addr.
     */
    static final int[] STAGE_ADDR = {0, 144, 284, 432, 568, 716};

    /** Racing one frame before the stage's fork point, at view_x. */
    static void beforeFork(int stage, int viewX) {
        int fork = 0;
        RoadSegment probe = new RoadSegment();
        // Starts at position 1 and searches upward, so the stage must contain a type-2 segment for
        // the loop to end.
        do {
            probe.loadSegment(STAGE_ADDR[stage], ++fork, true);
        } while (probe.segmentType != 2);
        OutRun.stage = stage;
        OutRun.road_addr = STAGE_ADDR[stage];
        // rival has three entries, so i % 3 reaches each of them.
        for (int i = 0; i < 10; i++) {
            OutRun.road[i].loadSegment(OutRun.road_addr, fork - 1 + i, true);
            OutRun.rival[i % 3][1] = -1;
        }
        // The slots hold positions fork-1 to fork+8, so fork+9 is the next one to load.
        OutRun.road_p = fork + 9;
        OutRun.road_z = 250;
        OutRun.speed = 2500;
        OutRun.view_x = viewX;
        OutRun.stat_cnt = 3;
        OutRun.goal_cnt = OutRun.crash_cnt = OutRun.spin_cnt = 0;
        OutRun.rest_time = 500;
    }

    static void halted() throws Exception {
        Phone.start();
        Phone.halt();
    }

    @Test
    public void forkSidePicksTheNextStage() throws Exception {
        halted();
        // Each case is {stage, view_x, next stage}. A negative view_x takes one branch and a
        // positive one the other; for example, stage 1 goes to 4 on the left and to 2 on the
        // right.
        int[][] cases = {{0, -500, 1}, {0, 500, 3}, {1, -500, 4}, {1, 500, 2}, {3, -500, 2}, {3, 500, 5}};
        for (int i = 0; i < cases.length; i++) {
            beforeFork(cases[i][0], cases[i][1]);
            OutRun.run_game();
            assertEquals(cases[i][2], OutRun.stage);
            assertEquals(1, OutRun.stat_cnt);
        }
    }

    @Test
    public void goalKeepsOnlyALowerTime() throws Exception {
        halted();
        // Stages 2, 4 and 5 end in a goal and save into slots 1, 2 and 0. Lap 899 before the call
        // is stored as 900, and a later 1200 leaves 900 in place.
        int[][] stageSlot = {{2, 1}, {4, 2}, {5, 0}};
        for (int i = 0; i < 3; i++) {
            int slot = stageSlot[i][1];
            OutRun.hi_score[slot] = 1000;
            beforeFork(stageSlot[i][0], 0);
            OutRun.lap = 899;
            OutRun.run_game();
            assertTrue(OutRun.goal_cnt < 0);
            assertEquals(stageSlot[i][0], OutRun.stage);
            assertEquals(900, OutRun.hi_score[slot]);
            beforeFork(stageSlot[i][0], 0);
            OutRun.lap = 1200;
            OutRun.run_game();
            assertEquals(900, OutRun.hi_score[slot]);
        }
    }

    @Test
    public void hitsSpinTheCarAndASlowSpinEndsInACrash() throws Exception {
        halted();
        // view_x -250 meets an object at offset +250, the same opposite sign drive uses for
        // rivals.
        beforeFork(0, -250);
        OutRun.road_z = 220;
        OutRun.speed = 2000;
        OutRun.road[1].objectType = 13;
        OutRun.road[1].objectOffset = 250;
        OutRun.check_crash();
        assertEquals(0, OutRun.spin_cnt); // types from 13 up never collide
        OutRun.road[1].objectType = 0;
        OutRun.check_crash();
        // At speed 2000 the spin lasts 16 + 2000/128 = 31 frames with spin_down 240 - 2000/32 =
        // 178. Running control_car until the spin ends leaves speed under 100 and crash_cnt 32.
        assertEquals(16 + 2000 / 128, OutRun.spin_cnt);
        assertEquals(240 - 2000 / 32, OutRun.spin_down);
        while (OutRun.spin_cnt > 0) {
            OutRun.control_car();
        }
        assertTrue(OutRun.speed < 100);
        assertEquals(32, OutRun.crash_cnt);

        beforeFork(0, 0);
        OutRun.road[1].objectType = -1;
        // beforeFork sets speed 2500 and the rival runs at 1000, so the spin uses the 1500
        // difference: 16 + 1500/128 = 27.
        OutRun.rival[0] = new int[]{20, 100, 0, 1000, 0};
        OutRun.check_crash();
        assertEquals(16 + 1500 / 128, OutRun.spin_cnt);
        assertTrue(OutRun.spin_speed > 0);

        // Type 7 is drawn with pattern 11: its hit range comes from that pattern's width.
        beforeFork(0, -370);
        OutRun.road_z = 220;
        OutRun.road[1].objectType = 7;
        OutRun.road[1].objectOffset = 250;
        OutRun.obj_pat[11] = new int[][][]{{{200, 40}}};
        OutRun.check_crash();
        assertTrue(OutRun.spin_cnt > 0);
    }

    @Test
    public void keyFieldsHoldWhatTheirReadersExpect() throws Exception {
        halted();
        // 50, 56, 52, 54 and 53 are the codes of keys 2, 8, 4, 6 and 5. The other codes reach
        // their flags through game actions or the soft-key cases.
        int[][] codes = {{50, OutRun.KEY_UP}, {56, OutRun.KEY_DOWN}, {52, OutRun.KEY_LEFT}, {54, OutRun.KEY_RIGHT},
                {53, OutRun.KEY_A}, {Phone.OK, OutRun.KEY_A}, {Phone.UP, OutRun.KEY_UP}, {Phone.SOFT_L, OutRun.SOFT_L},
                {Phone.SOFT_R, OutRun.SOFT_R}};
        for (int i = 0; i < codes.length; i++) {
            Phone.press(codes[i][0]);
            assertEquals(codes[i][1], OutRun.key_pressed);
        }
        // Clears what the press loop left, so the frame below copies only DOWN into key_push.
        OutRun.key_pressed = OutRun.key_pushed = 0;
        Phone.key(Phone.DOWN, true);
        assertEquals(OutRun.KEY_DOWN, OutRun.key_data);
        Phone.step(1);
        assertEquals(OutRun.KEY_DOWN, OutRun.key_push);
        assertEquals(0, OutRun.key_pushed);
        Phone.step(1);
        // key_pushed is cleared by each frame, so the second frame sees no new key while key_data
        // still holds DOWN.
        assertEquals(0, OutRun.key_push | OutRun.key);
        assertEquals(OutRun.KEY_DOWN, OutRun.key_data);
        Phone.key(Phone.DOWN, false);
        assertEquals(0, OutRun.key_data);

        // The left soft key that leaves the music menu does not pause the race started after it.
        Phone.tap(Phone.OK);
        Phone.tap(Phone.SOFT_L);
        PlayTest.startRace(0);
        OutRun.soundFX.release();
        Phone.step(60);
        // stat_cnt 3 means racing, not the paused -3.
        assertEquals(3, OutRun.stat_cnt);
    }

    @Test
    public void longTextsBreakWrapAndPage() throws Exception {
        halted();
        // Sets y so the space down to the soft key bar is two lines, one page. "a%b%c%d" breaks
        // into four lines, giving last page (4-1)/2 = 1; "a b c d e" fits on one line, giving page
        // 0.
        int twoLines = OutRun.SCREEN_HEIGHT - 16 - 2 * OutRun.fontHeight;
        assertEquals(1, OutRun.draw_vertical_center(0xFFFFFF, "a%b%c%d", twoLines, 0));
        assertEquals(0, OutRun.draw_vertical_center(0xFFFFFF, "a b c d e", twoLines, 0));
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            words.append("palavra ");
        }
        // Twenty words wrap to more than two lines, so the last page is above 0.
        assertTrue(OutRun.draw_vertical_center(0xFFFFFF, words.toString(), twoLines, 1) > 0);
    }

    @Test
    public void endOfMediaWhileRacingStartsTheTuneAgain() throws Exception {
        Phone.start();
        // Uses the MIDlet's own loop to start a race with tune 0, then waits up to 10 s for
        // GS_GAME.
        Phone.press(Phone.OK);
        Thread.sleep(300);
        Phone.press(Phone.OK);
        for (int i = 0; i < 100 && OutRun.gameState != OutRun.GS_GAME; i++) {
            Thread.sleep(100);
        }
        Player first = OutRun.soundFX.player;
        assertEquals(Player.STARTED, PlayTest.playerState(Player.STARTED));
        // MicroEmulator closes a MIDI player at its end before it tells the listeners, where MMAPI
        // leaves it PREFETCHED; so END_OF_MEDIA goes to the listeners the player holds, as MMAPI does.
        Field field = first.getClass().getDeclaredField("vListeners");
        field.setAccessible(true);
        Vector listeners = (Vector) field.get(first);
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(first, PlayerListener.END_OF_MEDIA, null);
        }
        // The listener must close the ended player and start a new one.
        assertEquals(Player.STARTED, PlayTest.playerState(Player.STARTED));
        assertNotSame(first, OutRun.soundFX.player);
        assertEquals(Player.CLOSED, first.getState());
    }

    /**
     * Reads MusicPlayer's private field "thread" from the game's soundFX.
     */
    static Thread musicThread() throws Exception {
        Field field = MusicPlayer.class.getDeclaredField("thread");
        field.setAccessible(true);
        return (Thread) field.get(OutRun.soundFX);
    }

    /** Nanoseconds of CPU the thread takes in half a second. */
    static long busy(Thread thread) throws InterruptedException {
        // getThreadCpuTime takes the thread id and returns nanoseconds; the difference covers the
        // sleep only.
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        long start = bean.getThreadCpuTime(thread.getId());
        Thread.sleep(500);
        return bean.getThreadCpuTime(thread.getId()) - start;
    }

    @Test
    public void musicThreadEndsWhenReplacedAndNeverSpins() throws Exception {
        halted();
        OutRun.soundFX.setSource("/magic.mid", "audio/midi", -1, 100);
        OutRun.soundFX.start();
        assertEquals(Player.STARTED, PlayTest.playerState(Player.STARTED));
        Thread first = musicThread();
        // Stopping and starting again must end the first thread within one second.
        OutRun.soundFX.stop();
        OutRun.soundFX.start();
        first.join(1000);
        assertFalse(first.isAlive());

        // MicroEmulator closes a MIDI player at its end; a missing tune leaves no player at all.
        assertEquals(Player.STARTED, PlayTest.playerState(Player.STARTED));
        OutRun.soundFX.player.close();
        // 100000000 ns is 0.1 s, a fifth of the measured half second. A closed player and a
        // missing resource must both stay under it.
        assertTrue(busy(musicThread()) < 100000000L);
        OutRun.soundFX.stop();
        OutRun.soundFX.setSource("/none.mid", "audio/midi", -1, 100);
        OutRun.soundFX.start();
        assertTrue(busy(musicThread()) < 100000000L);
        OutRun.soundFX.stop();
    }
}
