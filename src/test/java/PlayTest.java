/*
 * Plays the game end to end through Phone, starting a fresh MIDlet at the title before each test.
 * Some tests let the MIDlet's own loop run and wait with Thread.sleep; most call Phone.halt first
 * and advance frames by hand with tap and step, so state can be asserted after an exact number of
 * frames. startRace, drive and steer build key sequences on top of Phone, and the static held is
 * shared by drive and steer so that only key changes are sent. Assertions read the game's static
 * fields, the painted screen and the "cfg" record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each thing the game does, run in MicroEmulator as a player runs it. */
public class PlayTest {
    /**
     * Phone.start destroys the MIDlet left by the previous test and resets the static fields a new
     * phone VM would clear, so each test opens at the title with the MIDlet's own loop running.
     */
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    /** From the title: 5 opens the music menu, up moves to tune, 5 starts the race. */
    static void startRace(int tuneUps) throws InterruptedException {
        // Every tap runs one frame by hand, so callers halt the loop first or frames would also
        // advance on their own.
        Phone.tap(Phone.OK);
        // One up wraps the selection from entry 0 to 3, and the music-menu test shows that a race
        // started there has sound disabled; 0 ups keep entry 0, which plays a tune.
        for (int i = 0; i < tuneUps; i++) {
            Phone.tap(Phone.UP);
        }
        Phone.tap(Phone.OK);
    }

    /**
     * Key code steer is holding down, or 0. It is static and outlives a test unless steer(0)
     * releases the key.
     */
    static int held;

    /** Steers as a careful player: the chosen lane on a split road, past rivals, else the middle. */
    static void drive(int side) throws InterruptedException {
        // When road[3] has a positive segment type, the target is side times 200 inside road[0]'s
        // half width, never below 0; otherwise it is the middle. Example: halfWidth 700 and side
        // -1 give target -500.
        int target = OutRun.road[3].segmentType > 0 ? side * Math.max(0, OutRun.road[0].halfWidth - 200) : 0;
        for (int i = 0; i < 3; i++) {
            int[] rival = OutRun.rival[i];
            // A rival is compared with the negated target. Example: target 0 and rival[0] 30 give
            // a sum of 30, below 80 and positive, so target becomes -100. Later rivals see the
            // moved target.
            if (rival[1] > 48 && rival[1] < 900 && Math.abs(rival[0] + target) < 80) {
                target += rival[0] + target > 0 ? -100 : 100;
            }
        }
        // Subtracts the drift expected from speed and handle (speed*handle/2048, then times 3).
        // The race test shows that LEFT raises view_x, so a positive error beyond the 15 dead band
        // steers left.
        int error = target - OutRun.view_x - OutRun.speed * OutRun.handle / 2048 * 3;
        steer(error > 15 ? Phone.LEFT : error < -15 ? Phone.RIGHT : 0);
        Phone.step(1);
    }

    /** Holds the key code, or none for 0. */
    static void steer(int code) throws InterruptedException {
        // Releases the old key before pressing the new one, so key_data never carries both flags.
        if (code != held) {
            if (held != 0) {
                Phone.key(held, false);
            }
            if (code != 0) {
                Phone.key(code, true);
            }
            held = code;
        }
    }

    /**
     * Checks that loading finished: the last entry of each image table is loaded, the pattern and
     * road tables have their lengths, and every best time starts at 2500.
     */
    @Test
    public void startLoadsEveryStepAndOpensTheTitle() {
        assertEquals(OutRun.TITLE, OutRun.stat);
        assertEquals(204, OutRun.counter);
        assertNotNull(OutRun.font_img[41]);
        assertNotNull(OutRun.car_img[12]);
        assertNotNull(OutRun.smoke_img[5]);
        assertNotNull(OutRun.enemy_img[0][13]);
        assertNotNull(OutRun.enemy_img[1][9]);
        assertNotNull(OutRun.img[OutRun.IMG_GOAL]);
        assertEquals(10, OutRun.car_pat.length);
        assertEquals(2, OutRun.enemy_pat.length);
        assertEquals(15, OutRun.obj_pat.length);
        assertNotNull(OutRun.obj_img[14][4]);
        assertEquals(10, OutRun.road.length);
        assertEquals(2500, OutRun.hi_score[2]);
        // The last object group holds a count byte followed by count pairs, so the data must end
        // right after it. With the road segment test's data, address 3 holds count 2 and the array
        // ends at 3 + 2*2 + 1 = 8.
        int last = OutRun.obj_addr[37];
        assertEquals(OutRun.etc_data.length, last + OutRun.etc_data[last] * 2 + 1);
        assertEquals(0xF08020, Phone.pixel(120, 130)); // the logo
    }

    @Test
    public void titlePagesCycleLeftAndRight() throws Exception {
        Phone.halt();
        int[] colours = new int[5];
        // Five rights from page 0 pass pages 1 to 4 and wrap to 0, so the loop records a colour at
        // (120,100) for every page.
        for (int page = 1; page <= 5; page++) {
            Phone.tap(Phone.RIGHT);
            assertEquals(page % 5, OutRun.stat_cnt);
            colours[page % 5] = Phone.pixel(120, 100);
        }
        assertEquals(0x203060, colours[0]);
        assertEquals(0x40A0A0, colours[1]);
        // Left from page 0 wraps to 4. Down there opens a text starting at page 0, and the test
        // looks for white anywhere in it.
        Phone.tap(Phone.LEFT);
        assertEquals(4, OutRun.stat_cnt);
        Phone.tap(Phone.DOWN);
        assertEquals(0, OutRun.menu_current_page);
        assertTrue(Phone.shows(0xFFFFFF, 8, 40, 232, 300)); // the credits
    }

    @Test
    public void downloadHandsTheLinkToPlatformRequestAndEnds() throws Exception {
        // Left unhalted, the loop needs the sleeps to handle each key. The test then expects the
        // MIDlet context to be gone and the download address to be among the messages Phone's
        // appender collected.
        Phone.press(Phone.RIGHT);
        Thread.sleep(300);
        Phone.press(Phone.SOFT_L);
        Thread.sleep(500);
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
        assertTrue(Phone.log.toString().contains("http://www.acme.example/outrun"));
    }

    @Test
    public void rightSoftKeyQuits() throws Exception {
        // The loop is still running, so the sleep gives it frames to reach QUIT and end the
        // MIDlet.
        Phone.press(Phone.SOFT_R);
        Thread.sleep(500);
        assertEquals(OutRun.QUIT, OutRun.stat);
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
    }

    @Test
    public void musicMenuWrapsGoesBackAndStartsTheRace() throws Exception {
        Phone.halt();
        Phone.tap(Phone.OK);
        assertEquals(OutRun.SOUND_SELECT, OutRun.stat);
        // Up from entry 0 wraps to 3 and down returns to 0. The left soft key goes back to the
        // title, and entry 1 plays "/pass.mid".
        Phone.tap(Phone.UP);
        assertEquals(3, OutRun.sound_select);
        Phone.tap(Phone.DOWN);
        assertEquals(0, OutRun.sound_select);
        Phone.tap(Phone.SOFT_L);
        assertEquals(OutRun.TITLE, OutRun.stat);
        Phone.tap(Phone.OK);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.OK);
        assertEquals(OutRun.GAME, OutRun.stat);
        assertEquals("/pass.mid", MusicPlayer.resourcePath);
        // The player is started outside the frame, so playerState polls until it reports STARTED.
        assertEquals(Player.STARTED, playerState(Player.STARTED));
        Phone.step(1);
        // The right soft key leaves the race so that startRace can begin again from the title,
        // this time on entry 3.
        Phone.tap(Phone.SOFT_R);
        startRace(1);
        assertEquals(OutRun.GAME, OutRun.stat);
        assertTrue(OutRun.soundFX.disabled);
        Phone.step(60);
        assertTrue(OutRun.speed > 0);
        assertNull(OutRun.soundFX.player);
    }

    /**
     * Polls up to 30 times, 100 ms apart, then returns the current state, or -1 when there is no
     * player. A timeout therefore fails the caller's assert instead of hanging.
     */
    static int playerState(int wanted) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Player player = OutRun.soundFX.player;
            if (player != null && player.getState() == wanted) {
                break;
            }
            Thread.sleep(100);
        }
        return OutRun.soundFX.player == null ? -1 : OutRun.soundFX.player.getState();
    }

    @Test
    public void tunePlaysPausesResumesAndStops() throws Exception {
        // Runs on the MIDlet's own loop: OK opens the menu and OK again plays entry 0. Each left
        // soft key then toggles between PREFETCHED (stopped) and STARTED, and the right soft key
        // returns to the title with the player released.
        Phone.press(Phone.OK);
        Thread.sleep(300);
        Phone.press(Phone.OK);
        assertEquals(Player.STARTED, playerState(Player.STARTED));
        assertEquals("/magic.mid", MusicPlayer.resourcePath);
        Phone.press(Phone.SOFT_L);
        assertEquals(Player.PREFETCHED, playerState(Player.PREFETCHED));
        Phone.press(Phone.SOFT_L);
        assertEquals(Player.STARTED, playerState(Player.STARTED));
        Phone.press(Phone.SOFT_R);
        Phone.waitFor(OutRun.TITLE);
        assertNull(OutRun.soundFX.player);
    }

    @Test
    public void raceCountsDownDrivesAndEndsOnTimeOut() throws Exception {
        Phone.halt();
        startRace(1);
        // After 47 frames the race is still counting down with speed 0; 100 frames later it is
        // racing (stat_cnt 3).
        Phone.step(47);
        assertEquals(2, OutRun.stat_cnt);
        assertEquals(0, OutRun.speed);
        Phone.step(100);
        assertEquals(3, OutRun.stat_cnt);
        int speed = OutRun.speed;
        assertTrue(speed > 1000);
        // Phone.key leaves the flag in key_data, so down is held for all five frames instead of
        // being pressed once.
        Phone.key(Phone.DOWN, true);
        Phone.step(5);
        assertTrue(OutRun.speed < speed && OutRun.speed_down);
        Phone.key(Phone.DOWN, false);
        int x = OutRun.view_x;
        Phone.key(Phone.LEFT, true);
        Phone.step(5);
        Phone.key(Phone.LEFT, false);
        assertTrue(OutRun.view_x > x + 40);
        // Zeroing the remaining time ends the race within two frames. OK then returns to the title
        // on page 1.
        OutRun.rest_time = 0;
        Phone.step(2);
        assertEquals(4, OutRun.stat_cnt);
        assertEquals(0xFFFFFF, Phone.pixel(45, 84)); // FIM DE JOGO DEMO
        Phone.tap(Phone.OK);
        Phone.step(1);
        assertEquals(OutRun.TITLE, OutRun.stat);
        assertEquals(1, OutRun.stat_cnt);
    }

    @Test
    public void forksPickTheStageAndTheGoalKeepsTheBestTime() throws Exception {
        Phone.halt();
        startRace(1);
        StringBuffer stages = new StringBuffer();
        int lastStage = -1;
        int bestTime = 0;
        boolean announced = false;
        for (int frame = 0; frame < 2000 && OutRun.stat == OutRun.GAME; frame++) {
            // RulesTest shows stage 0 turns to 1 at a negative view_x and stage 1 to 2 at a
            // positive one, so steering left first and then right should pass stages 0, 1 and 2.
            drive(OutRun.stage == 0 ? -1 : 1);
            announced |= OutRun.stage == 0 && Phone.pixel(120, 110) == 0xF0E000; // 2WAY
            if (OutRun.stage != lastStage) {
                lastStage = OutRun.stage;
                stages.append(lastStage);
                if (lastStage > 0) {
                    assertEquals(64, OutRun.extend_cnt); // TEMPO EXTRA
                }
            }
            // Records lap on the first frame goal_cnt goes negative. Stage 2 saves into slot 1,
            // which must then hold this time.
            if (OutRun.goal_cnt < 0 && bestTime == 0) {
                bestTime = OutRun.lap;
            }
        }
        // Releases the held key so held does not carry into the next test.
        steer(0);
        assertTrue(announced);
        assertEquals("012", stages.toString());
        assertTrue(bestTime > 0);
        assertEquals(bestTime, OutRun.hi_score[1]);
        assertEquals(OutRun.TITLE, OutRun.stat);
        assertEquals(0, OutRun.stat_cnt);
    }

    @Test
    public void pauseContinuesOrLeaves() throws Exception {
        Phone.halt();
        startRace(1);
        Phone.step(60);
        // The left soft key pauses (stat_cnt -3) and lap stays still for 10 frames; a second press
        // resumes it.
        Phone.tap(Phone.SOFT_L);
        Phone.step(1);
        int lap = OutRun.lap;
        assertEquals(-3, OutRun.stat_cnt);
        assertTrue(Phone.shows(0xFF00FF, 90, 100, 150, 120)); // PAUSA
        Phone.step(10);
        assertEquals(lap, OutRun.lap);
        Phone.tap(Phone.SOFT_L);
        Phone.step(2);
        assertTrue(OutRun.lap > lap);

        // The phone pausing and restarting the MIDlet must leave the race paused. The right soft
        // key from the pause leads to the title.
        Phone.access().pauseApp();
        Phone.access().startApp();
        Thread.sleep(300);
        Phone.halt();
        assertEquals(-3, OutRun.stat_cnt);
        Phone.tap(Phone.SOFT_R);
        assertEquals(OutRun.TITLE, OutRun.stat);
    }

    /**
     * Record 1 of "cfg" holds one leading byte, then three 4-byte big-endian times. & 255 undoes
     * byte sign extension; for example, bytes 0, 0, 9, 196 give 9*256 + 196 = 2500.
     */
    static int[] cfg() {
        byte[] data = OutRun.read_sram("cfg");
        assertEquals(13, data.length);
        int[] times = new int[3];
        for (int i = 0; i < 12; i++) {
            times[i / 4] = times[i / 4] << 8 | data[1 + i] & 255;
        }
        return times;
    }

    @Test
    public void bestTimesAreKeptInCfg() throws Exception {
        assertArrayEquals(new int[]{2500, 2500, 2500}, cfg());
        Phone.halt();
        startRace(1);
        Phone.step(60);
        // Leaving the race with the right soft key writes the times to cfg. load_config then
        // rebuilds hi_score from the store.
        OutRun.hi_score[1] = 777;
        Phone.tap(Phone.SOFT_R);
        assertArrayEquals(new int[]{2500, 777, 2500}, cfg());
        OutRun.hi_score = null;
        OutRun.load_config();
        assertEquals(777, OutRun.hi_score[1]);
    }

    @Test
    public void languageIsKeptInOrLng() {
        // With nothing saved, load_lang fails and leaves lang unchanged. After two saves, load
        // returns the later value, so the second save replaces the first.
        OutRun.lang = 5;
        assertFalse(OutRun.load_lang());
        assertEquals(5, OutRun.lang);
        OutRun.lang = 2;
        assertTrue(OutRun.save_lang());
        OutRun.lang = 3;
        assertTrue(OutRun.save_lang());
        OutRun.lang = 0;
        assertTrue(OutRun.load_lang());
        assertEquals(3, OutRun.lang);
    }
}
