/*
 * Runs a frame-by-frame state machine for a road racing MIDlet. draw_synch dispatches on stat:
 * first to init_data, which loads one asset step per call as counter advances, then to the title
 * pages, the music choice and play. A handler's non-negative return value becomes the next state.
 * Nearly all state is static and shared by the handlers and renderers. During play, game_main
 * keeps its phase in stat_cnt (negated while paused), run_game moves the car, the rivals and a
 * ten-slot road window, and draw_game projects those slots into screen rows before drawing sprites
 * and the status bar.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class OutRun extends MIDletBase2 implements CommandListener {
    /**
     * Set to GS_GAME by run_game and to GS_TITLE by title on each frame they run.
     */
    public static int gameState;

    public static final int GS_TITLE = 0;
    public static final int GS_SSELECT = 1;
    public static final int GS_GAME = 2;
    public static final int GS_PAUSE = 3;

    public static boolean setvariables;

    public static String version;
    public static String GID = "0100";
    public static int FILE_MAIN = 1;
    public static int FILE_TITLE = 2;
    public static int FILE_STAGE = 5;
    public static int FILE_BGM = 7;

    /**
     * Index into font_img of the start signal sprite; draw_game uses the next index once start_cnt
     * reaches 0.
     */
    public static int SPR_SIGNAL = 39;
    /**
     * Set when the game-over countdown ends. draw_synch then starts the next state with stat_cnt 1
     * instead of 0, so the title opens on its page 1 (the download page) rather than page 0.
     * select_sound clears it again.
     */
    public static boolean GAME_ENDED = false;

    static {
        setvariables = true;
    }
    /**
     * Read from the application descriptor; title passes it to platformRequest when the left soft
     * key is pressed on page 1.
     */
    public String LINK_URL = this.getAppProperty("LINK_URL");
    /**
     * Scenery and banner rows are offsets from Y_BASE; with Y_BASE 34, Y_HORIZON is 249 and Y_BACK
     * is 188.
     */
    public static int Y_BASE = 34;
    public static int Y_START = Y_BASE + 40;
    public static int Y_GOAL = Y_BASE + 40;
    /**
     * The road projection adds 3905/depth to this row, so nearer slots land lower on screen.
     */
    public static int Y_HORIZON = Y_BASE + 215;
    public static int Y_BACK = Y_BASE + 154;
    public static int Y_2WAY = Y_BASE + 70;
    public static int Y_SIGNAL = Y_BASE + 90;

    /**
     * Slot numbers into img; IMG_MAX sizes that array in the static block below.
     */
    public static int IMG_AGES = 0;
    public static int IMG_TITLE_LOGO = 1;
    public static int IMG_BACK = 2;
    public static int IMG_START = 3;
    public static int IMG_SIGNAL = 4;
    public static int IMG_2WAY = 5;
    public static int IMG_GOAL = 6;
    public static int IMG_MAX = 7;

    /**
     * Values for stat. TITLE_INIT must stay exactly one below TITLE, because draw_synch moves on
     * with stat++ and falls through into the TITLE case.
     */
    public static final int QUIT = 3;
    public static final int LOAD = 4;
    public static final int INIT = 5;
    public static final int SOUND_SELECT = 6;
    public static final int GAME = 7;
    public static final int TITLE_INIT = 8;
    public static final int TITLE = 9;
    public static final int RANK = 10;

    public static int temp_lang;
    public static int lang;
    public static String language = "";

    /**
     * stat selects the draw_synch handler, and stat_cnt is that handler's sub-state. On the title
     * it is the page index 0..4; in play it is the game phase 0..6, stored negated while paused.
     */
    public static int stat;
    public static int stat_cnt;

    /**
     * Three best times in frames, where lower is better. run_game picks the slot by negating the
     * final next-stage code; load_config and save_config persist them.
     */
    public static int[] hi_score;

    /**
     * Title and music screens redraw only while this is set; draw_select_sound and draw_title
     * clear it after drawing.
     */
    public static boolean draw_flag = true;
    public static int menu_item;
    public static int menu_max;
    public static int menu_num;
    public static int menu_max_page;
    public static int menu_current_page;
    public static boolean menu_selected;
    public static boolean first_time = true;
    public static int rank_y;
    public static int rank_num;
    /**
     * Stage index 0..5 into the per-stage tables in game_main and run_game and into stage_color.
     */
    public static int stage;
    /**
     * Frames driven so far, raised once per run_game call until the finish. It is shown as the
     * time on the status bar and compared with hi_score.
     */
    public static int lap;
    /**
     * Remaining time in frames. It starts at 50000/FRAME_RATE, gains 10000/FRAME_RATE per stage
     * loaded, and the game is over once it drops below 0.
     */
    public static int rest_time;
    public static int prev_lap;
    /**
     * Forward speed; road_z grows by speed/16 per frame, so at the 2500 cap a 256-deep segment
     * passes in under two frames.
     */
    public static int speed;
    public static int max_speed;
    /**
     * Lateral offset of the road from the car. The car's own road position is -view_x, and
     * steering left raises view_x.
     */
    public static int view_x;
    public static int handle;
    /**
     * Horizon scroll in 1/256-pixel units, kept in 0..SCREEN_WIDTH*256-1 by run_game.
     */
    public static int back_x;
    /**
     * Spin state set by check_crash: spin_cnt is the frames left, spin_r a rotation in 0..255,
     * spin_speed its step per frame, and spin_down the speed multiplier out of 256.
     */
    public static int spin_cnt;
    public static int spin_r;
    public static int spin_speed;
    public static int spin_down;
    /**
     * crash_cnt counts down a crash stop. crash_x is view_x when the stop began, so draw_game can
     * shift the car by how far the road has eased since.
     */
    public static int crash_cnt;
    public static int crash_x;
    /**
     * Car pose 0..6 used as the car_pat index; braking adds 7.
     */
    public static int act;
    public static boolean speed_down;
    /**
     * Frame countdowns: start_cnt for the start lights, over_cnt for game over, extend_cnt for the
     * time-extension banner, and goal_cnt for the finish (negative before the goal zone, positive
     * inside it).
     */
    public static int start_cnt;
    public static int over_cnt;
    public static int extend_cnt;
    public static int goal_cnt;
    /**
     * Ten-slot window onto the track; road[0] is the slot under the car and road[9] the farthest.
     */
    public static RoadSegment[] road;
    /**
     * Progress through road[0] in 0..255; inc_road subtracts 256 each time a segment is passed.
     */
    public static int road_z;
    /**
     * Stripe parity, flipped for each segment passed, so band colours stay fixed to the road while
     * it scrolls.
     */
    public static boolean road_f;
    /**
     * Index, within the current stage, of the next segment loadSegment will read.
     */
    public static int road_p;
    /**
     * Three rival cars, each {lateral x, depth z, lateral velocity, speed, sprite type}; a z of -1
     * marks a free slot.
     */
    public static int[][] rival;
    /**
     * etc_data holds 38 object groups, each a count byte followed by that many two-byte entries,
     * and obj_addr holds each group's start. road_data holds control points four bytes apart, with
     * each stage starting at road_addr.
     */
    public static byte[] etc_data;
    public static byte[] road_data;
    public static int[] obj_addr;
    public static int road_addr;
    public static Image[] img;
    public static Image[] font_img;
    public static Image[] smoke_img;
    /**
     * Pattern sets from load_pat, indexed [pattern][row]: row 0 is {width, height} and each later
     * row is {image index, x, y}.
     */
    public static int[][][] car_pat;
    public static Image[] car_img;
    /**
     * One pattern set per sprite type, indexed like obj_pat by distance level times two plus a
     * mirror bit.
     */
    public static int[][][][] enemy_pat;
    public static Image[][] enemy_img;
    public static int[][][][] obj_pat;
    public static Image[][] obj_img;
    /**
     * Buffer and stream for the pattern resource, read over init_data steps 104 to 106.
     */
    public static byte[] load_buf;
    public static int counter;
    public static DataInputStream dis;
    /**
     * Per-stage colours, with columns as draw_game uses them: 0 and 1 alternate road bands, 2 and
     * 3 alternate roadside bands, 4 is the marker line, 5 the sky and 6 the status bar.
     */
    public static int[][] stage_color;
    /**
     * Highlighted music option 0..3; option 3 turns music off.
     */
    public static int sound_select;

    static {
        img = new Image[IMG_MAX];
        enemy_img = new Image[3][];
        obj_img = new Image[15][];
        stage_color = new int[][]{
            {6447714, 8553090, 15122821, 15188901, 16777215, 4210660, 2105457},
            {6447714, 8553090, 8699746, 10797701, 16777215, 7426536, 3219570},
            {6447714, 8553090, 8569186, 8577634, 16777215, 2171111, 1052787},
            {4210752, 3158064, 2097152, 4194304, 16777215, 4333733, 2166866},
            {6447714, 8553090, 13017732, 15188901, 16777215, 10855077, 5394514},
            {6447714, 6447746, 8626498, 10797667, 16777215, 9185511, 4329586}};
        sound_select = 0;
    }

    /**
     * Set by resume during play, so game_main's next call enters the paused phase even without a
     * key press.
     */
    public static boolean pauseRequested = false;
    public static MusicPlayer soundFX;

    static {
        soundFX = new MusicPlayer();
    }

    /*========================================================
    Fatores de projeção
    ========================================================*/
    public static final int spriteTransformFactor = 90;
    /**
     * Both factors are divided by depth; at depth 55 the road factor maps one unit to one pixel.
     */
    public static final int roadTransformFactor = 55;
    public static final int transformFactor2 = 71;
    public static boolean rest = false;

    /**
     * Starts in LOAD with counter 1, so the first frame runs init_data step 1.
     */
    public OutRun() {
        version = getAppProperty("MIDlet-Version");
        stat = LOAD;
        counter = 1;
    }

    public final int game_synch() {
        if (stat == LOAD) {
            return 1;
        }
        return FRAME_RATE;
    }

    /**
     * Only affects play: it flags a pause, pauses music and drops the held key.
     */
    public final void pause() {
        if (stat == GAME) {
            pause_flag = true;
            soundFX.pause();
            key = 0;
            draw_flag = true;
        }
    }

    /**
     * During play this sets pauseRequested, so the game comes back paused and waits for the left
     * soft key. In every state it clears all key variables.
     */
    public final void resume() {
        if (stat == GAME) {
            pauseRequested = true;
            pause_flag = true;
            draw_flag = true;
            key = 0;
        }
        key_pressed = key_pushed = key = 0;
    }

    public final void setDrawFlag() {
        draw_flag = true;
    }

    /**
     * Called once per frame. A handler returns -1 to stay in its state, or else the next stat
     * value.
     */
    public final void draw_synch(Graphics graphics) {
        // Limpa a tela inteira quando paint_flag está ativo.
        if (paint_flag) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            paint_flag = false;
        }

        int nextStat = -1;
        switch (stat) {
            case QUIT:
                // counter stays at 204 after loading (step 204 returns before incrementing), so
                // this test already holds on the first QUIT frame.
                if (counter >= 202) {
                    quitApp = true;
                }
                break;
            case LOAD:
                // Carrega assets um por frame.
                nextStat = init_data();
                break;

            case INIT:
                // Inicializa dados do jogo após carregamento completo.
                // etc_data, road_data, car_pat, enemy_pat e obj_pat estão todos prontos aqui.
                load_config();
                // Only the ten slot objects are made here; game_main fills them at each stage
                // start.
                road = new RoadSegment[10];
                for (int i = 0; i < 10; ++i) {
                    road[i] = new RoadSegment();
                }
                rival = new int[3][5];
                nextStat = TITLE_INIT;
                break;
            case SOUND_SELECT:
                nextStat = select_sound();
                break;
            case TITLE_INIT:
                // Stop current audio
                soundFX.stop();
                stat++; // advance to TITLE (stat 9)
            case TITLE:
                nextStat = title();
                break;
            case GAME:
                nextStat = game_main();
                break;

        }

        // On a state change, stat_cnt resets to 0 (or to 1 after a game over) and the new state
        // draws in full.
        if (nextStat >= 0) {
            stat = nextStat;
            if (GAME_ENDED) {
                stat_cnt = 1;
            } else {
                stat_cnt = 0;
            }

            draw_flag = true;
        }
    }

    /**
     * Up and down wrap over 0..3, so up from 0 gives 3.
     */
    public static int select_sound() {
        GAME_ENDED = false;

        if (key_pressed == KEY_UP) {
            sound_select--;
            if (sound_select < 0) {
                sound_select = 3;
            }

            key_pressed = 0;
            draw_flag = true;
        } else if (key_pressed == KEY_DOWN) {
            sound_select++;
            if (sound_select > 3) {
                sound_select = 0;
            }

            key_pressed = 0;
            draw_flag = true;
        }

        // The left soft key backs out to the title without starting music.
        if (key_pressed == SOFT_L) {
            key_pressed = 0;
            draw_flag = true;
            return TITLE;
        }

        // Drawing comes after the key handling, so the highlight shows this frame's choice.
        if (draw_flag) {
            draw_select_sound();
        }

        // Selecting starts the chosen MIDI file (or releases the player for option 3), resets the
        // highlight to 0 for the next visit and starts the game.
        if (key_pressed == KEY_A) {

                switch (sound_select) {
                    case 0: soundFX.setSource("/magic.mid", "audio/midi", -1, 100); soundFX.start(); break;
                    case 1: soundFX.setSource("/pass.mid", "audio/midi", -1, 100); soundFX.start(); break;
                    case 2: soundFX.setSource("/splash.mid", "audio/midi", -1, 100); soundFX.start(); break;
                    default: soundFX.release(); break;
                }
                sound_select = 0;
                return GAME;
            }
        return -1;
    }

    public static void clear_screen() {
        _gc.setColor(0x000000);
        _gc.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Record layout: byte 0 stays 0, then three big-endian 4-byte times fill bytes 1..12. A null
     * from read_sram is treated as no saved data.
     */
    public static void load_config() {
        hi_score = new int[3];

        byte[] data = read_sram("cfg");
        if (data != null) {
            int pos = 1;

            for (int i = 0; i < 3; ++i) {
                hi_score[i] = 0;

                for (int j = 0; j < 4; ++j) {
                    hi_score[i] <<= 8;
                    hi_score[i] += data[pos++] & 255;
                }
            }
        } else {
            for (int i = 0; i < 3; ++i) {
                // The default best time is 200000 ms rounded up to whole frames. With FRAME_RATE
                // 100 that is 2000 frames, which draw_lap shows as 3 minutes 20 seconds. These
                // defaults are written at once.
                hi_score[i] = (200000 + FRAME_RATE - 1) / FRAME_RATE;
            }

            save_config(true);
        }
    }

    /**
     * Packs each time most significant byte first, so 2000 becomes 0, 0, 7, 208 (stored as the
     * signed byte -48); load_config reverses this with & 255.
     */
    public static void save_config(boolean firstSave) {
        byte[] data = new byte[13];
        int pos = 1;

        for (int i = 0; i < 3; ++i) {
            for (int shift = 24; shift >= 0; shift -= 8) {
                data[pos++] = (byte) (hi_score[i] >> shift & 255);
            }
        }

        write_sram("cfg", data, firstSave);
    }

    /**
     * Overwrites record 1 when the store already has records, otherwise adds it; any record store
     * error gives false.
     */
    public static boolean save_lang() {
        byte[] data = new byte[]{(byte) lang};
        temp_lang = lang;
        try {
            RecordStore store = RecordStore.openRecordStore("or_lng", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //Laad data van RecordStore
    public static boolean load_lang() {
        // Opens without creating, so a missing store throws and returns false with lang unchanged;
        // the stored byte is read as signed.
        try {
            RecordStore store = RecordStore.openRecordStore("or_lng", false);
            lang = store.getRecord(1)[0];
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    // Retorna o número de frames para cada ID de tile
    public static int getTileFrames(int tileId) {
        // Ids outside 0..14 give -1, which makes load_tiles return null.
        switch (tileId) {
            case 0: return 16;
            case 1: return 14;
            case 2: return 10;
            case 3: return 13;
            case 4: return 16;
            case 5: return 15;
            case 6: return 10;
            case 7: return 6;
            case 8: return 6;
            case 9: return 5;
            case 10: return 5;
            case 11: return 10;
            case 12: return 10;
            case 13: return 5;
            case 14: return 5;
            default: return -1;
        }
    }

    // Carrega as imagens dos tiles de um ID
    public static Image[] load_tiles(int tile_id) {
        // Files are /tiles/tile<id>/tile<i>.png with i counted from 0. A file that fails to load
        // leaves its slot null, and loading continues.
        int index = getTileFrames(tile_id);
        Image[] tileImages = null;
    
        if (index > 0) {
            tileImages = new Image[index];
            String basePath = "/tiles/tile" + tile_id + "/";
            for (int i = 0; i < index; i++) {
                try {
                    tileImages[i] = Image.createImage(basePath + "tile"+ i + ".png"); 
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("Error loading tiles.");
                }
            }
        }
        return tileImages;
    }

    // Carrega as imagens divididas com padronização de nome
    public static Image[] load_divide_image(String img_name, int img_len) {
        // File numbers start at 1 and are padded to two digits below 10; file k goes to slot k-1.
        // For img_len 13, the loop reads car_01 to car_12 and the final step reads car_13 into
        // slot 12. A failed file leaves its slot null.
        Image[] c_img = new Image[img_len];
        String basePath = "/" + img_name + "/" + img_name + "_";
        for (int i = 1; i < img_len; i++) {
            if (i < 10) {
                try {
                    c_img[i - 1] = Image.createImage(basePath + "0" + i + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("Error loading divide image.");
                }
            } else {
                try {
                    c_img[i - 1] = Image.createImage(basePath + i + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("Error loading divide image.");
                }
            }
        }
        // Carregar o último asset (img_len) fora do loop
        if (img_len < 10) {
            try {
                c_img[img_len - 1] = Image.createImage(basePath + "0" + (img_len) + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                c_img[img_len - 1] = Image.createImage(basePath + (img_len) + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return c_img;
    }
    /**
     * Each call runs one step chosen by counter and then increments it; numbers with no case
     * simply pass. Any exception skips the increment, so the failing step is retried on the next
     * frame. It returns stat to stay in LOAD until step 204 returns INIT.
     */
    public static int init_data() {
        try {
        switch (counter) {
            case 1:
                file_open("/OutRun_ez.bin");
                break;
            case 2:
                // Carrega font - 42 imagens
                font_img = load_divide_image("font", 42);
                waitFrames(16);
                break;
            case 3: //load img car
                car_img = load_divide_image("car", 13);
                waitFrames(16);
                break;
            case 4: //load img smoke
                smoke_img = load_divide_image("smoke", 6);
                waitFrames(16);
                break;
            case 5: //load img enemy0
                enemy_img[0] = load_divide_image("enemy0", 14);
                waitFrames(16);
                break;
            case 6: //load img enemy1
                enemy_img[1] = load_divide_image("enemy1", 10);
                waitFrames(16);
                break;  
            case 7:
                img[IMG_START] = Image.createImage("/misc/start.png");
                waitFrames( 8);
                break;
            case 8:
                img[IMG_SIGNAL] = Image.createImage("/misc/signal.png");
                waitFrames( 8);
                break;                           
            case 9:
                    img[IMG_2WAY] = Image.createImage("/misc/2way.png");
                    waitFrames( 8);
                    break;
            case 10:
                    img[IMG_GOAL] = Image.createImage("/misc/goal.png");
                    waitFrames( 8);
                    break;
            case 11:
                // Step 11 sets counter itself and returns before the increment, so the next frame
                // runs exactly step 1 again or step 100.
                if (!file_close()) {
                    counter = 1;
                } else {
                    counter = 100;
                }
                return stat; // permite a atualização de tela, e seguir após a próxima repaint
            // FILE_MAIN: etc_data, road_data e padrões
            case 100:
                file_open(FILE_MAIN);
                break;
            case 101:
                etc_data = load_resource();
                waitFrames( 16);
                break;
            case 102:
                road_data = load_resource();
                waitFrames( 16);
                break;
            case 103:
                load_buf = load_resource();
                // Steps 104 to 106 read car, rival and object patterns from this stream in that
                // order, so they must stay in sequence.
                dis = new DataInputStream(new ByteArrayInputStream(load_buf));
                waitFrames( 8);
                break;
            case 104:
                // Ajuste manual dos padrões do carro
                car_pat = load_pat(dis);
                // Patterns 7 to 9 are the braking poses (draw_game adds 7 to act 0..2); these
                // lines overwrite the x and y of parts 2 and 3 after loading.
                car_pat[7][2][1] = 0; car_pat[7][2][2] = 10; car_pat[7][3][1] = 33; car_pat[7][3][2] = 10;
                car_pat[8][2][1] = 0; car_pat[8][2][2] = 10; car_pat[8][3][1] = 30; car_pat[8][3][2] = 10;
                car_pat[9][2][1] = 2; car_pat[9][2][2] = 10; car_pat[9][3][1] = 21; car_pat[9][3][2] = 10;
                waitFrames( 16);
                break;
            case 105:
                // The rival section is a count followed by that many pattern sets, and the object
                // section at step 106 is the same.
                enemy_pat = new int[dis.readInt()][][][];
                for (int i = 0; i < enemy_pat.length; i++) {
                    enemy_pat[i] = OutRun.load_pat(dis);
                }
                waitFrames( 16);
                break;
            case 106:
                obj_pat = new int[dis.readInt()][][][];
                for (int i = 0; i < obj_pat.length; i++) {
                    obj_pat[i] = OutRun.load_pat(dis);
                }
                waitFrames( 16);
                break;
            // Libera InputStream para economizar memória
            case 107:
                dis = null;
                break;
            case 108:
                // Tile set 14 is loaded once here; game_main loads each stage's three sets when
                // the stage starts.
                obj_img[14] = load_tiles(14);
                waitFrames( 16);
                break;
            case 110:
                // Same restart-or-advance pattern as step 11, moving on to step 200.
                if (!file_close()) {
                    counter = 100;
                } else {
                    counter = 200;
                }

                return stat;
            // Imagens do título
            case 200:
                    img[IMG_AGES] = Image.createImage("/misc/bgimg.png");
                    img[IMG_TITLE_LOGO] = Image.createImage("/misc/outrun_logo.png");
                waitFrames( 4);
                break;
            case 201:
                // Define endereços de cada objeto
                {
                    // Walks etc_data group by group; a group starting with count n spans 2n+1
                    // bytes, so if etc_data[0] were 3, group 1 would start at byte 7.
                    int objPtr = 0;
                    obj_addr = new int[38];
                    for (int i = 0; i < obj_addr.length; i++) {
                        obj_addr[i] = objPtr;
                        objPtr += OutRun.etc_data[objPtr] * 2 + 1;
                    }
                    waitFrames( 4);
                    break;
                }
            case 203: // wait resources loaded
                // Decrementing cancels the increment below, so this step repeats every frame until
                // isLoaded returns true.
                if (!isLoaded()) {
                    --counter;
                }
                break;
            case 204:
                // Returns without the increment, leaving counter at 204.
                return INIT;
        }
        counter++;
        } catch (Exception ignored) {}
        return stat;
    }

    /**
     * Format, all ints: the pattern count, then for each pattern its row count R, a header {width,
     * height} and R-1 rows {image index, x, y}. A pattern with R of 3 reads 2 + 6 ints.
     */
    public static int[][][] load_pat(DataInputStream stream) throws IOException {
        int[][][] pat = new int[stream.readInt()][][];

        for (int i = 0; i < pat.length; ++i) {
            pat[i] = new int[stream.readInt()][];
            pat[i][0] = new int[2];
            pat[i][0][0] = stream.readInt();
            pat[i][0][1] = stream.readInt();

            for (int j = 1; j < pat[i].length; ++j) {
                pat[i][j] = new int[3];
                pat[i][j][0] = stream.readInt();
                pat[i][j][1] = stream.readInt();
                pat[i][j][2] = stream.readInt();
            }
        }

        return pat;
    }

    /**
     * Handles the pause and exit keys first, then loops over phases in stat_cnt so one phase can
     * hand over to the next within a single frame. Returns -1 to stay in play, or TITLE when done.
     */
    public static synchronized int game_main() {
        if (stat_cnt == 0) {
            pause_flag = false;
        } else if (stat_cnt < 0) {
            if ((key & OutRun.SOFT_R) != 0) {
                draw_flag = true;
                pause_flag = false;
                pauseRequested = false;
                stat_cnt = 6;
                key = 0;
                soundFX.stop();
            } else {
                if ((key & OutRun.SOFT_L) == 0) {
                    draw_game();
                    return -1;
                }

                stat_cnt = -stat_cnt;
                draw_flag = true;
                pause_flag = false;
                pauseRequested = false;
                key = 0;
                soundFX.resume();
            }
        } else if ((key & OutRun.SOFT_L) != 0 || pauseRequested) {
            stat_cnt = -stat_cnt;
            pause_flag = true;
            paint_flag = true;
            key = 0;
            soundFX.pause();
            return -1;
        } else if ((key & OutRun.SOFT_R) != 0) {
            stat_cnt = 6;
            key = 0;
            soundFX.stop();
            draw_flag = true;
        }

        if (pause_flag) {
            pause_flag = false;
        }

        // Each case either returns, or sets stat_cnt and loops again so the next phase runs in the
        // same frame.
        while(true) {
            switch (stat_cnt) {
                case 0:
                    random.setSeed(0L);
                    stage = 0;
                    lap = 0;
                    GAME_ENDED = false;
                    // rest_time counts frames: 50000/FRAME_RATE is shown by draw_game as 50
                    // seconds, and phase 1 adds 10 more, so a run begins with 60 (600 frames at
                    // FRAME_RATE 100).
                    rest_time = 50000 / FRAME_RATE;
                    start_cnt = 48;
                    over_cnt = 0;
                    extend_cnt = 0;
                    goal_cnt = 0;
                    speed = 0;
                    max_speed = 2500;
                    view_x = 0;
                    handle = 0;
                    back_x = 0;
                    spin_cnt = 0;
                    crash_cnt = 0;
                    act = 0;
                    speed_down = false;
                    road_z = 0;
                    road_f = true;
                    // halfWidth 200 makes phase 1's view_x shift zero on the first stage, and
                    // phase 1 then overwrites the track fields. The projection fields set here
                    // never change afterwards: depth 55 bounds the nearest rival band, and screenY
                    // at SCREEN_HEIGHT makes the nearest road band reach the bottom edge.
                    road[0].halfWidth = 200;
                    road[0].depth = 55;
                    road[0].offsetY = 0;
                    road[0].screenY = SCREEN_HEIGHT;
                    road[0].screenCenterX = 0;

                    for(int i = 0; i < 3; ++i) {
                        OutRun.rival[i][1] = -1;
                    }

                    ++stat_cnt;
                case 1:
                    // Prepara o trecho da fase atual
                    int[] stageAddr = new int[]{0, 144, 284, 432, 568, 716};
                    // Each stage's first byte in road_data.
                    road_addr = stageAddr[stage];
                    // Carries the car into the new stage on the branch it took by replacing the
                    // old road[0] width with 200, which moves view_x by 200 - halfWidth. With
                    // halfWidth 600 and view_x 500, view_x becomes 100. Rivals on the car's side
                    // shift the same way, and those on the other branch are freed.
                    if (OutRun.view_x > 0) {
                        OutRun.view_x += 200 - OutRun.road[0].halfWidth;

                        for(int i = 0; i < 3; ++i) {
                            if (OutRun.rival[i][1] >= 0) {
                                if (OutRun.rival[i][0] < 0) {
                                    OutRun.rival[i][0] -= 200 - OutRun.road[0].halfWidth;
                                } else {
                                    OutRun.rival[i][1] = -1;
                                }
                            }
                        }
                    } else {
                        OutRun.view_x -= 200 - OutRun.road[0].halfWidth;

                        for(int i = 0; i < 3; ++i) {
                            if (OutRun.rival[i][1] >= 0) {
                                if (OutRun.rival[i][0] > 0) {
                                    OutRun.rival[i][0] += 200 - OutRun.road[0].halfWidth;
                                } else {
                                    OutRun.rival[i][1] = -1;
                                }
                            }
                        }
                    }

                    OutRun.road_p = 0;

                    // All ten slots load with rightTurn true; later loads in inc_road follow the
                    // car's side.
                    while (OutRun.road_p < 10) {
                        OutRun.road[OutRun.road_p].loadSegment(OutRun.road_addr, OutRun.road_p, true);
                        ++OutRun.road_p;
                    }

                    OutRun.rest_time += 10000 / FRAME_RATE;
                    int[][] stageTiles = new int[][]{{0, 1, 2}, {3, 4, 5}, {7, 6, 8}, {9, 10, 2}, {11, 12, 13}, {3, 4, 5}};
                    int[][] stageExtras = new int[][]{{7, 0, 0}, {2, 0, 0}, {4, 0, 0}, {1, 0, 5}, {2, 0, 0}, {0, 0, 0}};
                    // The old horizon image is dropped before the next one is created.
                    OutRun.img[IMG_BACK] = null;

                    try {
                        System.gc();
                        OutRun.img[IMG_BACK] = Image.createImage("/horizons/horizonte" + stage + ".png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Loads the stage's three object tile sets; sets from earlier stages stay in
                    // obj_img.
                    for(int i = 0; i < 3; ++i) {
                        OutRun.obj_img[stageTiles[OutRun.stage][i]] = load_tiles(stageTiles[OutRun.stage][i]);
                    }

                    System.gc();
                    OutRun.draw_flag = true;
                    soundFX.start();
                    // Only stage 0 runs the start countdown; later stages go straight to driving
                    // within this frame through continue.
                    if (OutRun.stage == 0) {
                        OutRun.stat_cnt = 2;
                        continue;
                    }

                    OutRun.stat_cnt = 3;
                    continue;
                case 2:
                    // Counts down 48 frames from phase 0; on the frame it reaches 0, the loop
                    // moves straight into phase 3.
                    --start_cnt;
                    if(start_cnt == 0) {
                        ++stat_cnt;
                    } else {
                        draw_game();
                        return -1;
                    }
                    break;

                case 3:
                    // run_game returns false only on time-out, after setting phase 4, which then
                    // runs in this same frame.
                    if (run_game()) {
                        return -1;
                    }
                    break;
                case 4:
                    // over_cnt is decremented first, so the 100 set by run_game gives 99 frames of
                    // the game-over screen unless KEY_A in key_push cuts it short.
                    --over_cnt;
                    if (over_cnt != 0 && (key_push & OutRun.KEY_A) == 0) {
                        draw_game();
                        return -1;
                    }

                    stat_cnt = 6;
                    GAME_ENDED = true;
                    break;
                case 5:
                    // The goal display runs 120 frames, or until KEY_A, then falls into phase 6.
                    --goal_cnt;
                    if (goal_cnt != 0 && (key_push & OutRun.KEY_A) == 0) {
                        draw_game();
                        return -1;
                    }

                    stat_cnt = 6;
                case 6:
                    // Best times are saved on every exit from play, whether the run finished,
                    // timed out or was quit.
                    save_config(false);
                    soundFX.stop();
                    key_pressed = 0;
                    draw_flag = true;
                    return TITLE;
            }
        }
    }

    /**
     * One frame of driving: timer, rivals, collisions, road advance and stage change, goal
     * countdown, steering, road limits, then drawing. Returns false only when time has run out.
     */
    public static boolean run_game() {
        gameState = GS_GAME;
        int nextStage = -1;
        if (OutRun.rest_time < 0) {
            OutRun.stat_cnt = 4;
            OutRun.over_cnt = 100;
            return false;
        } else {
            // Time stops counting once goal_cnt leaves 0, so the recorded time is frozen at the
            // final checkpoint.
            if (OutRun.goal_cnt == 0) {
                ++OutRun.lap;
                --OutRun.rest_time;
            }

            if (OutRun.extend_cnt > 0) {
                --OutRun.extend_cnt;
            }

            OutRun.move_rival();
            // Collisions are tested before road_z advances this frame, because check_crash relies
            // on the old road_z.
            if (OutRun.crash_cnt == 0) {
                OutRun.check_crash();
            } else {
                OutRun.speed = 0;
                --OutRun.crash_cnt;
                // For the last 30 crash frames, the car eases 1/8 of the way per frame back to the
                // road centre, or on a split road to its branch's middle (halfWidth - 200 from
                // centre). From view_x 160 toward 0: (0 + 1120) / 8 = 140.
                if (OutRun.crash_cnt < 30) {
                    OutRun.view_x = ((OutRun.road[0].segmentType == 0 ? 0 : (OutRun.view_x > 0 ?
                            OutRun.road[0].halfWidth - 200 : -OutRun.road[0].halfWidth + 200)) + OutRun.view_x * 7) / 8;
                }
            }

            // The curve of road[1] pushes the car sideways, and the push grows with speed squared:
            // curve 8 at speed 2500 gives 8 * 2500 * 3400 / 2688000 = 25 per frame.
            OutRun.road_z += OutRun.speed / 16;
            OutRun.view_x += OutRun.road[1].curve * OutRun.speed * (OutRun.speed + 900) / 2688000;
            // On a split road, the widening from road[0] to road[1] pushes view_x away from
            // centre, keeping the car on its branch.
            if (OutRun.road[0].segmentType > 0) {
                int drift = (OutRun.road[1].halfWidth - OutRun.road[0].halfWidth) * OutRun.speed / 4096;
                OutRun.view_x += OutRun.view_x > 0 ? drift : -drift;
            }

            // SCREEN_WIDTH*256 is added before %, so a negative scroll step still yields a
            // non-negative result; the horizon scrolls with the same curve.
            OutRun.back_x = (OutRun.back_x + SCREEN_WIDTH * 256 + OutRun.road[1].curve * OutRun.speed / 16) % (SCREEN_WIDTH * 256);
            // For each stage, the stage reached from the left branch (view_x < 0) and from the
            // right branch. A value of 0 or less marks the final checkpoint, and its negation
            // selects the hi_score slot: -1 gives slot 1, -2 slot 2 and 0 slot 0.
            int[][] nextStages = new int[][]{{1, 3}, {4, 2}, {-1, -1}, {2, 5}, {-2, -2}, {0, 0}};
            // inc_road runs only once road_z reaches 256, and its true result means a type-2
            // marker segment has reached road[0].
            if (OutRun.road_z >= 256 && OutRun.inc_road()) {
                int next = nextStages[stage][OutRun.view_x < 0 ? 0 : 1];
                if (next > 0) {
                    nextStage = next;
                    // The new stage loads next frame through phase 1; stage itself changes only
                    // after this frame is drawn, at the end of the method.
                    OutRun.stat_cnt = 1;
                    OutRun.extend_cnt = 64;
                    OutRun.prev_lap = OutRun.lap;
                } else {
                    // goal_cnt -1 starts the approach to the finish, and a time lower than the
                    // slot's record replaces it.
                    OutRun.goal_cnt = -1;
                    if (OutRun.lap < OutRun.hi_score[-next]) {
                        OutRun.hi_score[-next] = OutRun.lap;
                    }
                }
            }

            // Before the goal zone, goal_cnt counts from -1 to -16, which draw_game uses to move
            // the goal banner. A type-3 segment under the car sets it to 40, and counting that
            // down to 0 starts phase 5 with 120 frames.
            if (OutRun.goal_cnt != 0) {
                if (OutRun.goal_cnt > 0) {
                    --OutRun.goal_cnt;
                    if (OutRun.goal_cnt == 0) {
                        OutRun.stat_cnt = 5;
                        OutRun.goal_cnt = 120;
                    }
                } else if (OutRun.road[0].segmentType == 3) {
                    OutRun.goal_cnt = 40;
                } else if (OutRun.goal_cnt > -16) {
                    --OutRun.goal_cnt;
                }
            }

            if (OutRun.crash_cnt == 0) {
                OutRun.control_car();
            }

            // Road half width at the car, interpolated by road_z: half widths 200 and 300 at
            // road_z 128 give 250.
            int width = (OutRun.road[0].halfWidth * (256 - OutRun.road_z) + OutRun.road[1].halfWidth * OutRun.road_z) / 256;
            boolean onRoad = true;
            // Beyond an edge the car is off-road and may go at most 100 units further.
            if (OutRun.view_x < -width) {
                onRoad = false;
                if (OutRun.view_x < -width - 100) {
                    OutRun.view_x = -width - 100;
                }
            } else if (OutRun.view_x > width) {
                onRoad = false;
                if (OutRun.view_x > width + 100) {
                    OutRun.view_x = width + 100;
                }
            }

            // On a split road each branch spans the outer 400 units. Being nearer the middle than
            // that also counts as off-road, with at most 50 units into the median.
            if (OutRun.road[0].segmentType > 0) {
                if (OutRun.view_x > 0) {
                    if (OutRun.view_x < width - 400) {
                        onRoad = false;
                        if (OutRun.view_x < width - 450) {
                            OutRun.view_x = width - 450;
                        }
                    }
                } else if (OutRun.view_x > -width + 400) {
                    onRoad = false;
                    if (OutRun.view_x > -width + 450) {
                        OutRun.view_x = -width + 450;
                    }
                }
            }

            // control_car eases speed toward max_speed from above as well, so leaving the road
            // slows the car toward 1200.
            OutRun.max_speed = onRoad ? 2500 : 1200;
            // On narrower roads, curve and lateral position change the cap: at curve 8 and view_x
            // 100 it loses 2500 * 8 * 100 / 131072 = 15. Opposite signs raise it instead.
            if (OutRun.road[0].halfWidth < 450) {
                OutRun.max_speed -= OutRun.max_speed * OutRun.road[0].curve * OutRun.view_x / 131072;
            }

            OutRun.draw_game();
            if (nextStage != -1) {
                OutRun.stage = nextStage;
            }

            return true;
        }
    }

    /**
     * Moves each active rival relative to the player, keeps it between the road edges, steers it
     * along split roads and frees it when out of range, then may spawn one into a free slot.
     */
    public static void move_rival() {
        RoadSegment[] segments = OutRun.road;
        int farthest = 0;
        int[] freeSlot = null;

        for (int i = 0; i < 3; ++i) {
            int[] car = OutRun.rival[i];
            // The last free slot found is the one used for spawning.
            if (car[1] < 0) {
                freeSlot = car;
            } else {
                // Depth changes by the speed difference, so a rival slower than the player falls
                // back toward the car.
                car[1] += (car[3] - OutRun.speed) / 16;
                // Slot index under the rival: road[1] starts at depth 311 minus road_z and each
                // slot adds 256, so z 2048 falls in slot 7.
                int seg = (car[1] - 55) / 256;
                if (seg < 10) {

                    // At an edge and still moving outward, the lateral velocity stops.
                    if (car[0] < -segments[seg].halfWidth && car[2] < 0 || car[0] > segments[seg].halfWidth && car[2] > 0) {
                        car[2] = 0;
                    }

                    car[0] += car[2] / 16;
                    // A pull toward the centre that grows near an edge: half width 200 and x 100
                    // give 6144/748 - 6144/548 = 8 - 11 = -3.
                    car[2] += 6144 / (OutRun.road[seg].halfWidth + car[0] + 448) - 6144 / (OutRun.road[seg].halfWidth - car[0] + 448);
                    // On a split road the rival follows the widening like the player, and its
                    // velocity gains a pull toward halfWidth - 50 from centre on its side. With
                    // half width 600 and x 500, that pull adds 3.
                    if (segments[seg].segmentType > 0) {
                        int steer;
                        if (seg < 9) {
                            steer = (segments[seg + 1].halfWidth - segments[seg].halfWidth) * car[3] / 4096;
                            car[0] += car[0] > 0 ? steer : -steer;
                        }

                        steer = car[2];
                        if (car[0] > 0) {
                            steer -= (car[0] - segments[seg].halfWidth + 50) / 16;
                        } else {
                            steer -= (car[0] + segments[seg].halfWidth - 50) / 16;
                        }

                        car[2] = steer;
                    }
                }

                // Rivals nearer than 48 or beyond 2559 are freed.
                if (car[1] < 48 || car[1] >= 2560) {
                    car[1] = -1;
                }

                if (car[1] > farthest) {
                    farthest = car[1];
                }
            }
        }

        // Spawning needs the farthest rival nearer than 1184 (1024 on stages 1 and 4), rnd(16)
        // returning 0, player speed above 2000, a free slot, and slot 7 with segmentType below 2.
        int limit = stage != 1 && stage != 4 ? 1184 : 1024;
        if (farthest < limit && OutRun.rnd(16) == 0 && OutRun.speed > 2000 && freeSlot != null && segments[7].segmentType < 2) {
            int width = segments[7].halfWidth;
            // On a straight road x lies around the centre within half a width; on a split road it
            // lands near one branch chosen by rnd(2). Depth 2048 lies in slot 7, the slot checked
            // above, and sprite type 1 goes to rivals faster than 2150.
            freeSlot[0] = segments[7].segmentType == 0 ? OutRun.rnd(width) - width / 2 :
                    OutRun.rnd(400) + (OutRun.rnd(2) == 0 ? width - 200 : -width + 200);
            freeSlot[1] = 2048;
            freeSlot[2] = 0;
            freeSlot[3] = OutRun.rnd(300) + 2000;
            freeSlot[4] = freeSlot[3] > 2150 ? 1 : 0;
        }
    }

    /**
     * Sets up a spin on impact with a roadside object or a rival; without a hit nothing changes.
     */
    public static void check_crash() {
        int impact = 0;
        int type = road[1].objectType;
        // An object in road[1] of type 0..12 is tested only on the frame whose advance carries
        // road_z across 224, and rivals are not tested while that holds.
        if (type >= 0 && type < 13 && OutRun.road_z < 224 && OutRun.road_z + OutRun.speed / 16 >= 224) {
            // Hit range comes from the drawn pattern's width. Width 40 gives 40/8*6+24 = 54.
            int range = OutRun.obj_pat[typeRemap[type]][0][0][0] / 8 * 6 + 24;
            // A hit needs the car's road position -view_x within range of the object's offset; the
            // spin direction depends on which side of it the car is.
            if (-OutRun.view_x > OutRun.road[1].objectOffset - range && -OutRun.view_x < OutRun.road[1].objectOffset + range) {
                impact = OutRun.speed;
                OutRun.spin_speed = -OutRun.view_x > OutRun.road[1].objectOffset ? -impact / 32 : impact / 32;
            }
        } else {
            for (int i = 0; i < 3; ++i) {
                int[] car = OutRun.rival[i];
                // A rival counts when its depth is above 48 and at most speed/16 - 40, and it lies
                // within 48 units sideways. At speed 2500 that means depths 49 to 116.
                if (car[1] > 48 && car[1] <= OutRun.speed / 16 - 40 && -OutRun.view_x + 48 > car[0] &&
                        -OutRun.view_x - 48 < car[0]) {
                    // Impact is the speed difference, so hitting a faster rival yields 0 or less
                    // and no spin.
                    impact = OutRun.speed - car[3];
                    OutRun.spin_speed = -OutRun.view_x > car[0] ? -impact / 32 : impact / 32;
                    break;
                }
            }
        }

        // At impact 2500: spin_speed 78, spin_cnt 16 + 19 = 35 frames, spin_down 240 - 78 = 162
        // (speed keeps 162/256 per frame), and handle 78 * 2500 / 1024 = 190.
        if (impact > 0) {
            OutRun.spin_r = OutRun.spin_speed > 0 ? 32 : 224;
            OutRun.spin_cnt = 16 + impact / 128;
            OutRun.spin_down = 240 - impact / 32;
            OutRun.handle = OutRun.spin_speed * impact / 1024;
        }
    }

    /**
     * Shifts the window one segment forward, keeping road_z's remainder. Only track fields are
     * copied, because draw_game recomputes the projection of slots 1..9 every frame. The new
     * road[9] reads position road_p, with rightTurn following the car's side.
     */
    public static boolean inc_road() {
        road_z -= 256;
        road_f = !road_f;

        for(int i = 0; i < 9; ++i) {
            OutRun.road[i].copyFrom(OutRun.road[i + 1]);
        }

        OutRun.road[9].loadSegment(OutRun.road_addr, OutRun.road_p, OutRun.view_x > 0);
        ++OutRun.road_p;
        // True when the new road[0] is a type-2 marker.
        return OutRun.road[0].segmentType == 2;
    }

    /**
     * Works in one of three modes (finish, normal driving or spinning); each ends by decaying
     * handle and moving view_x by speed * handle / 2048.
     */
    public static void control_car() {
        OutRun.speed_down = false;
        // After the last checkpoint (goal_cnt < 0), speed eases toward 1500. Inside the goal zone
        // it drops 63 per frame, with pose 3 at 500 or below and pose 4 at 350 or below. Both pull
        // view_x toward the centre by 1/32 per frame.
        if (OutRun.goal_cnt != 0) {
            if (OutRun.goal_cnt > 0) {
                OutRun.speed -= 63;
                if (OutRun.speed < 0) {
                    OutRun.speed = 0;
                }

                OutRun.act = OutRun.speed > 500 ? 0 : (OutRun.speed > 350 ? 3 : 4);
            } else {
                OutRun.speed += (1500 - OutRun.speed) / 32;
                OutRun.act = 0;
            }

            OutRun.view_x = OutRun.view_x * 31 / 32;
        } else if (OutRun.spin_cnt == 0) {
            if ((OutRun.key_data & OutRun.KEY_DOWN) != 0) {
                // Braking takes 85000 / (2500 + 600) = 27 per frame at the on-road cap.
                OutRun.speed -= 85000 / (OutRun.max_speed + 600);
                if (OutRun.speed < 0) {
                    OutRun.speed = 0;
                }

                OutRun.speed_down = true;
            } else {
                // Below half the cap minus 80 (1170 at 2500), speed grows by speed/32 + 5, so from
                // 0 it gains 5. Above that, it closes 1/32 of the remaining gap.
                OutRun.speed += OutRun.speed < OutRun.max_speed / 2 - 80 ? OutRun.speed / 32 + 5 : (OutRun.max_speed - OutRun.speed) / 32;
            }

            if ((OutRun.key_data & OutRun.KEY_LEFT) != 0) {
                OutRun.handle += 11;
                OutRun.act = 1;
            } else if ((OutRun.key_data & OutRun.KEY_RIGHT) != 0) {
                OutRun.handle -= 11;
                OutRun.act = 2;
            } else {
                OutRun.act = 0;
            }
        } else {
            // Spinning scales speed by spin_down/256, picks pose 3..6 from the quarter of spin_r,
            // and decays the rotation step by 7/8. A spin that ends below speed 100 starts a
            // 32-frame crash stop at the current view_x.
            OutRun.speed = OutRun.speed * OutRun.spin_down / 256;
            OutRun.act = OutRun.spin_r / 64 + 3;
            OutRun.spin_r = (OutRun.spin_r + 256 + OutRun.spin_speed) % 256;
            OutRun.spin_speed = OutRun.spin_speed * 7 / 8;
            --OutRun.spin_cnt;
            if (OutRun.spin_cnt == 0 && OutRun.speed < 100) {
                OutRun.crash_cnt = 32;
                OutRun.crash_x = OutRun.view_x;
            }
        }

        // Holding a turn settles handle at 30 in integer steps (0, 8, 14, 18, ... 30), which is
        // the smoke threshold in draw_game; at speed 2500 that moves view_x by 36 per frame.
        OutRun.handle = OutRun.handle * 3 / 4;
        OutRun.view_x += OutRun.speed * OutRun.handle / 2048;
    }

    /**
     * Draws back to front: sky and scrolling horizon, then road bands from slot 9 down to slot 1
     * with each slot's object and rivals, then the car and smoke, the banners, and finally the
     * status bar and soft keys.
     */
    public static void draw_game() {
        // The horizon row rises and falls with a quarter of the summed slopes of slots 1..9, read
        // from offsetY values left by the previous frame's projection, which is computed further
        // down.
        int backY = Y_BACK + (road[9].offsetY + road[1].slope - road[1].offsetY) / 4;
        _gc.setColor(stage_color[stage][5]);
        _gc.fillRect(0, 16, SCREEN_WIDTH, backY - 16);
        int backOffset = back_x / 256;
        // Four copies of the horizon image, two ending at SCREEN_WIDTH - backOffset and two
        // starting there, cover the width as it scrolls.
        _gc.drawImage(img[IMG_BACK], SCREEN_WIDTH - backOffset - img[IMG_BACK].getWidth(), backY, Graphics.LEFT | Graphics.TOP);
        _gc.drawImage(img[IMG_BACK],
                (SCREEN_WIDTH - backOffset - img[IMG_BACK].getWidth()) - img[IMG_BACK].getWidth(), backY, Graphics.LEFT | Graphics.TOP);
        if (backOffset >= 0) {
            _gc.drawImage(img[IMG_BACK], SCREEN_WIDTH - backOffset, backY, Graphics.LEFT | Graphics.TOP);
            _gc.drawImage(img[IMG_BACK], (SCREEN_WIDTH - backOffset) + img[IMG_BACK].getWidth(), backY, Graphics.LEFT | Graphics.TOP);
        }

        int splitBase = 0;
        int splitStep = 0;
        int farLeft;
        int farRight;
        int nearLeft;
        int nearRight;
        // stripe starts from road_f so band colours stay tied to segments.
        boolean stripe = road_f;
        // road[1] lies 311 - road_z deep, and each farther segment is 256 deeper. screenY =
        // Y_HORIZON + 3905/depth + offsetY/4, so depth 311 adds 12 rows before slope.
        OutRun.road[1].depth = 311 - road_z;
        // Slot 1's height and curve offsets shrink as the car moves through road[0], so the view
        // glides toward them.
        OutRun.road[1].offsetY = OutRun.road[1].slope * (256 - road_z) / 256;
        OutRun.road[1].screenY = OutRun.Y_HORIZON + 3905 / OutRun.road[1].depth + OutRun.road[1].offsetY / 4;
        OutRun.road[1].screenCenterX = OutRun.road[1].curve * (256 - road_z) / 256;

        int seg;
        // Each farther slot adds 256 of depth and accumulates slope and curve, so hills and bends
        // build up with distance.
        for (seg = 2; seg < 10; ++seg) {
            OutRun.road[seg].depth = OutRun.road[seg - 1].depth + 256;
            OutRun.road[seg].offsetY = OutRun.road[seg - 1].offsetY + OutRun.road[seg].slope;
            OutRun.road[seg].screenY = OutRun.Y_HORIZON + 3905 / OutRun.road[seg].depth + OutRun.road[seg].offsetY / 4;
            OutRun.road[seg].screenCenterX = OutRun.road[seg - 1].screenCenterX + OutRun.road[seg].curve;
        }

        for (seg = 9; seg > 0; --seg) {
            // A band is drawn only when the nearer slot sits lower on screen, so slots hidden
            // behind a crest are skipped; their objects and rivals are still drawn.
            if (OutRun.road[seg].screenY < OutRun.road[seg - 1].screenY) {
                int rows = OutRun.road[seg - 1].screenY - OutRun.road[seg].screenY;
                _gc.setColor(stage_color[stage][stripe ? 0 : 1]);
                _gc.fillRect(0, OutRun.road[seg].screenY, SCREEN_WIDTH, rows);
                // Type-2 segments get a one-row line in colour 4 at their far edge.
                if (OutRun.road[seg].segmentType == 2) {
                    _gc.setColor(stage_color[stage][4]);
                    _gc.fillRect(0, OutRun.road[seg].screenY, SCREEN_WIDTH, 1);
                }

                // Calculate road screen borders
                if (seg > 1) {
                    // Edges are relative to the screen centre. For slot 2 and up, the near edge is
                    // slot seg-1 projected; for slot 1 it is road[0] at the car, taken unprojected
                    // as the interpolated half width.
                    nearLeft = (view_x - OutRun.road[seg - 1].halfWidth) * roadTransformFactor / OutRun.road[seg - 1].depth + OutRun.road[seg - 1].screenCenterX;
                    nearRight = (view_x + OutRun.road[seg - 1].halfWidth) * roadTransformFactor / OutRun.road[seg - 1].depth + OutRun.road[seg - 1].screenCenterX;
                } else {
                    nearLeft = view_x - (OutRun.road[seg - 1].halfWidth * (256 - road_z) + OutRun.road[seg].halfWidth * road_z) / 256;
                    nearRight = view_x + (OutRun.road[seg - 1].halfWidth * (256 - road_z) + OutRun.road[seg].halfWidth * road_z) / 256;
                }

                farLeft = (view_x - OutRun.road[seg].halfWidth) * roadTransformFactor / OutRun.road[seg].depth + OutRun.road[seg].screenCenterX;
                farRight = (view_x + OutRun.road[seg].halfWidth) * roadTransformFactor / OutRun.road[seg].depth + OutRun.road[seg].screenCenterX;
                // Base, step and rows give x(y) = (base + step*y) / rows, a straight line equal to
                // the far edge at the far row and to the near edge at the near row.
                int leftStep = nearLeft - farLeft;
                int rightStep = nearRight - farRight;
                int leftBase = farLeft * OutRun.road[seg - 1].screenY - nearLeft * OutRun.road[seg].screenY;
                int rightBase = farRight * OutRun.road[seg - 1].screenY - nearRight * OutRun.road[seg].screenY;
                if (OutRun.road[seg - 1].segmentType > 0) {
                    // The median inset on a split road shrinks with depth: slot 1 at road_z 0 has
                    // depth 311, giving 22000 / 311 = 70 pixels.
                    int nearInset = 22000 / OutRun.road[seg - 1].depth;
                    int farInset = 22000 / OutRun.road[seg].depth;
                    splitStep = nearInset - farInset;
                    splitBase = farInset * OutRun.road[seg - 1].screenY - nearInset * OutRun.road[seg].screenY;
                }

                // Draw road line
                _gc.setColor(stage_color[stage][stripe ? 2 : 3]);
                // Scanlines run from the near row, clamped to the screen bottom, up to the far
                // row.
                int y = OutRun.road[seg - 1].screenY > OutRun.SCREEN_HEIGHT ? OutRun.SCREEN_HEIGHT - 1 : OutRun.road[seg - 1].screenY - 1;
                if (y >= OutRun.road[seg].screenY) {
                    do {
                        int left = (leftBase + leftStep * y) / rows + OutRun.SCREEN_WIDTH / 2;
                        int right = (rightBase + rightStep * y) / rows + OutRun.SCREEN_WIDTH / 2;
                        // The areas left and right of the road edges get the roadside colour; a
                        // right edge at or left of 0 fills the whole row.
                        if (left > 0) {

                            _gc.fillRect(0, y, left < OutRun.SCREEN_WIDTH ? left : OutRun.SCREEN_WIDTH, 1);
                        }

                        if (right < OutRun.SCREEN_WIDTH) {

                            if (right > 0) {
                                _gc.fillRect(right, y, OutRun.SCREEN_WIDTH - right, 1);
                            } else {
                                _gc.fillRect(0, y, OutRun.SCREEN_WIDTH, 1);
                            }
                        }

                        // The median between the branches is painted in the roadside colour,
                        // clipped to the screen.
                        if (OutRun.road[seg - 1].segmentType > 0) {
                            int inset = (splitBase + splitStep * y) / rows;
                            int innerLeft = left + inset;
                            int innerRight = right - inset;
                            if (innerRight > innerLeft && innerRight > 0 && innerLeft < OutRun.SCREEN_WIDTH) {
                                if (innerLeft < 0) {
                                    innerLeft = 0;
                                }

                                if (innerRight > OutRun.SCREEN_WIDTH) {
                                    innerRight = OutRun.SCREEN_WIDTH;
                                }


                                _gc.fillRect(innerLeft, y, innerRight - innerLeft, 1);
                            }
                        }
                    } while (--y >= OutRun.road[seg].screenY);
                }
            }

            // Each slot's object is drawn after its band, so nearer bands cover it; objects right
            // of centre use the mirrored pattern.
            if (OutRun.road[seg].objectType >= 0) {
                OutRun.draw_object(OutRun.road[seg].objectType, OutRun.road[seg].objectOffset, OutRun.road[seg].screenY, OutRun.road[seg].depth, OutRun.road[seg].screenCenterX, OutRun.road[seg].objectOffset > 0);
            }

            for (int k = 0; k < 3; ++k) {
                int z = OutRun.rival[k][1];
                // A rival belongs to the slot whose depth range (seg-1, seg] contains it. Its y
                // and centre are interpolated by t out of 256, and /1024 is the /4 height scale
                // times /256.
                if (z >= 0 && z > OutRun.road[seg - 1].depth && z <= OutRun.road[seg].depth) {
                    int t = z - OutRun.road[seg - 1].depth;
                    OutRun.draw_enemy(OutRun.rival[k][4], OutRun.rival[k][0],
                            OutRun.Y_HORIZON + 3905 / z + (OutRun.road[seg].offsetY * t + OutRun.road[seg - 1].offsetY * (256 - t)) / 1024,
                            z, (OutRun.road[seg].screenCenterX * t + OutRun.road[seg - 1].screenCenterX * (256 - t)) / 256,
                            OutRun.road[seg].screenCenterX * z / 16 < OutRun.rival[k][0] + OutRun.view_x);
                }
            }
            stripe = !stripe;
        }

        // During a crash stop, the car sprite shifts by how far view_x has moved since crash_x.
        int carX = SCREEN_WIDTH / 2;
        if (crash_cnt > 0) {
            carX += view_x - crash_x;
        }

        // Braking selects patterns 7..9 instead of 0..2.
        draw_car(act + (speed_down ? 7 : 0), carX, SCREEN_HEIGHT - 25);
        // Smoke shows when gaining speed in the low range, turning hard above 1400, or spinning
        // above 300; common_counter % 3 * 2 picks pair 0, 2 or 4 of smoke_img.
        if (OutRun.speed < OutRun.max_speed / 2 - 80 && OutRun.speed > 0 && !OutRun.speed_down && OutRun.spin_cnt == 0 && OutRun.goal_cnt == 0 && OutRun.over_cnt == 0 ||
                OutRun.speed > 1400 && (OutRun.handle >= 30 || OutRun.handle <= -30) || OutRun.speed > 300 && OutRun.spin_cnt > 0) {
            int smoke = OutRun.common_counter % 3 * 2;
            _gc.drawImage(smoke_img[smoke], carX - 2 - 38, OutRun.SCREEN_HEIGHT - 28, Graphics.LEFT | Graphics.TOP);
            _gc.drawImage(smoke_img[smoke + 1], carX + 2 + 6, OutRun.SCREEN_HEIGHT - 28, Graphics.LEFT | Graphics.TOP);
        }
        // lap stays 0 through the countdown, so the start banner and signal hold still. Once
        // driving starts, for 20 frames the banner rises 2 pixels and the signal moves 1 pixel
        // left per frame.
        if (OutRun.lap < 20) {
            _gc.drawImage(img[IMG_START], SCREEN_WIDTH - img[IMG_START].getWidth() >> 1, OutRun.Y_START - OutRun.lap * 2, Graphics.LEFT | Graphics.TOP);
            int signalX = 4 - OutRun.lap;

            _gc.drawImage(img[IMG_SIGNAL], signalX, OutRun.Y_SIGNAL, Graphics.LEFT|Graphics.TOP);

            // Signal row: start_cnt 31..17 gives row 0, 16..1 gives row 1 (14 pixels lower), and 0
            // gives row 2 with the next sprite.
            if (OutRun.start_cnt < 32) {
                try {
                    _gc.drawImage(font_img[OutRun.start_cnt == 0 ? SPR_SIGNAL + 1 : SPR_SIGNAL], signalX + 7, OutRun.Y_SIGNAL + 5 + (2 - (OutRun.start_cnt + 15) / 16) * 14, Graphics.LEFT | Graphics.TOP);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } //Game finish line
        else if (OutRun.goal_cnt != 0) {
            // The banner rises from Y_GOAL + 15 to Y_GOAL as goal_cnt goes from -1 to -16, and
            // stays at Y_GOAL inside the goal zone.
            int goalOffset = OutRun.goal_cnt < 0 ? -OutRun.goal_cnt : 16;
            _gc.drawImage(img[IMG_GOAL], SCREEN_WIDTH - img[IMG_GOAL].getWidth() >> 1, OutRun.Y_GOAL + 16 - goalOffset, Graphics.LEFT | Graphics.TOP);
        } //display GAME OVER
        else if (OutRun.over_cnt > 0) {
            draw_eng("FIM DE JOGO DEMO", 40, 78);
        } //Extend
        else if (OutRun.extend_cnt > 0) {
            // Blinks in 8-frame halves; prev_lap is the time at the last stage change.
            if (OutRun.extend_cnt / 8 % 2 == 0) {
                draw_eng("TEMPO EXTRA", 65, 78);
            }

            draw_eng("VOLTA", 50, 58);
            draw_lap(OutRun.prev_lap, 200, 58);
        } else if (OutRun.road[0].segmentType == 0 && OutRun.road_data[OutRun.road_addr + (OutRun.road_p / 16) * 4 + 8 + 3] == -2) {

            // Shows the fork sign on a plain segment when the marker byte one control point beyond
            // the one loadSegment reads for road_p is -2, the code loadSegment turns into a split
            // segment.
            _gc.drawImage(img[IMG_2WAY], SCREEN_WIDTH - img[IMG_2WAY].getWidth() >> 1, OutRun.Y_2WAY, Graphics.LEFT | Graphics.TOP);
        }
        _gc.setColor(stage_color[stage][6]);
        // The status bar takes 28 rows in colour 6 and is drawn after the road so it covers it.
        _gc.fillRect(0, 0, SCREEN_WIDTH, 28);
        draw_eng("VOLTA", 137, 3);
        draw_eng("TEMPO", 43, 3);
        if (OutRun.lap > 0) {
            draw_lap(OutRun.lap, 198, 16);
        }
        
        // Seconds left, rounded up: 450 frames at FRAME_RATE 100 gives (45000 + 999) / 1000 = 45.
        draw_value((OutRun.rest_time * FRAME_RATE + 1000 - 1) / 1000, 98, 16, 0);
        // pause soft buttons implementation
        if (pause_flag) {
            draw_center(0xFF00FF, "PAUSA", (SCREEN_WIDTH - 16 - fontHeight) / 2);
        }
        if (pause_flag == false) {
            draw_soft_button("Pausar", "Sair");    // game running
        } else {
            draw_soft_button("Continuar", "Sair");    // game paused
        }
    }

    /**
     * stat_cnt is the page: 0 start, 1 download, 2 goal, 3 instructions, 4 credits. Left and right
     * wrap over the five pages, up and down scroll within a page up to menu_max_page, and KEY_A
     * starts only from page 0.
     */
    public final int title() {
        gameState = GS_TITLE;
        // Parar está música atual ao entrar no MENU
        soundFX.stop();
        if (stat_cnt < 5) {
            if (key_pressed == KEY_A && stat_cnt == 0) {
                key_pressed = 0;
                draw_flag = true;
                return SOUND_SELECT;
            }
            if (key_pressed == KEY_RIGHT) {
                key_pressed = 0;
                stat_cnt = (stat_cnt + 1) % 5;
                menu_current_page = 0;
                draw_flag = true;
            } else if (key_pressed == KEY_LEFT) {
                key_pressed = 0;
                // Adding 4 modulo 5 steps back one page with wrap, so page 0 goes to 4.
                stat_cnt = (stat_cnt + 4) % 5;
                menu_current_page = 0;
                draw_flag = true;
            }
            if (key_pressed == KEY_DOWN) {
                key_pressed = 0;
                menu_current_page = Math.min(menu_current_page + 1, menu_max_page);
                draw_flag = true;
            }
            if (key_pressed == KEY_UP) {
                key_pressed = 0;
                menu_current_page = Math.max(menu_current_page - 1, 0);
                draw_flag = true;
            }
        }
        // Forces a full redraw on every title frame.
        draw_flag = true;
        if (draw_flag) {
            draw_title();
        }

        ///main MENU options
        if (key_pressed == SOFT_R) {
            return QUIT;
        } else if (key_pressed == SOFT_L && (stat_cnt == 1)) {
            // On page 1 the left soft key opens LINK_URL and closes the MIDlet; if no connection
            // is found it stays on the page.
            try {
                platformRequest(LINK_URL);
                destroyApp(false);
                notifyDestroyed();
                quitApp = true;
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    //Setinha para MENU
    public static void drawDownArrow() {
        // Six shrinking lines form a downward triangle centred 14 pixels left of centre in the
        // soft-key bar.
        _gc.setColor(0xFFFFFF);
        for (int i = 0; i < 6; i++) {
            _gc.drawLine(SCREEN_WIDTH / 2 - (19) + i, SCREEN_HEIGHT - 16 + 5 + i, SCREEN_WIDTH / 2 - (9) - i, SCREEN_HEIGHT - 16 + 5 + i);
        }
    }
    /**
     * Widening lines form an upward triangle centred 14 pixels right of centre.
     */
    public static void drawUpArrow() {
        _gc.setColor(0xFFFFFF);
        for (int i = 0; i < 6; i++) {
            _gc.drawLine(SCREEN_WIDTH / 2 + (14) - i, SCREEN_HEIGHT - 16 + 5 + i, SCREEN_WIDTH / 2 + (14) + i, SCREEN_HEIGHT - 16 + 5 + i);
        }
    }

    /**
     * Clears the bottom 16 rows to black, then draws str2 right-aligned by the default font's
     * width and str1 at x 2; a null label leaves that side empty.
     */
    public static void draw_soft_button(String str1, String str2) {
         _gc.setColor(0x000000);
        _gc.fillRect(0, SCREEN_HEIGHT - 16, SCREEN_WIDTH, 16);
        int len = Font.getDefaultFont().stringWidth(str2);

        if (str2 != null) {
            draw_string(0xFFFFFF, str2, SCREEN_WIDTH - len - 2, 2 + SCREEN_HEIGHT - 16 + (16 - fontHeight) / 2);
        }

        if (str1 != null) {
            draw_string(0xFFFFFF, str1, 2, 2 + SCREEN_HEIGHT - 16 + (16 - fontHeight) / 2);
        }

    }
    /**
     * Draws only while draw_flag is set, and clears it.
     */
    public static void draw_select_sound(){
        if(draw_flag){
            draw_flag = false;

            _gc.setColor(0x806020);
            _gc.drawRect(1, 1, SCREEN_WIDTH - 2, SCREEN_HEIGHT - 16);

            _gc.setColor(0xC0A040);
            _gc.drawRect(0, 0, SCREEN_WIDTH - 2, SCREEN_HEIGHT - 16);

            _gc.setColor(0x40A0A0);
            _gc.fillRect(2, 2, SCREEN_WIDTH - 4, SCREEN_HEIGHT - 18);

            draw_center(0xFFFF80, "Selecione a música", 4);

            int y_base = 0;
            int y_space = 5;
            int size_h = SCREEN_HEIGHT - y_base - 18;
            // Centres the four options in the area above the soft keys; screens 200 rows tall or
            // less use half that offset.
            int y_text = (size_h - (_font.getHeight() * 4 + y_space * 3)) / 2;
            y_text = y_base + ((SCREEN_HEIGHT>200)? y_text: y_text/2);
            
            draw_center(sound_select == 0 ? 0xFFFFCC : 0x999999, "Magical Sound Shower", y_text);
            y_text += fontHeight + y_space;
            draw_center(sound_select == 1 ? 0xFFFFCC : 0x999999, "Passing Breeze", y_text);
            y_text += fontHeight + y_space;
            draw_center(sound_select == 2 ? 0xFFFFCC : 0x999999, "Splash Wave", y_text);
            y_text += fontHeight + y_space;
            draw_center(sound_select == 3 ? 0xFFFFCC : 0x999999, "Música desligada", y_text);
            
            _gc.setColor(0x806020);
            _gc.drawLine(0, SCREEN_HEIGHT - 16, SCREEN_WIDTH, SCREEN_HEIGHT - 16);
            _gc.setColor(0xC0A040);
            _gc.drawLine(0, SCREEN_HEIGHT - 17, SCREEN_WIDTH, SCREEN_HEIGHT - 17);

            draw_soft_button("Voltar","");
        }
    }
    /**
     * A pending pause_flag is cleared and forces a redraw. Pages 1..4 use a framed panel, while
     * page 0 tiles the background image starting at (-20, -10).
     */
    public static void draw_title() {

        if (pause_flag) {
            pause_flag = false;
            draw_flag = true;
        }
        if (draw_flag) {
            draw_flag = false;

            if(stat_cnt > 0) {
                _gc.setColor(0x806020);
                _gc.drawRect(1, 1, SCREEN_WIDTH - 2, SCREEN_HEIGHT - 18);

                _gc.setColor(0xC0A040);
                _gc.drawRect(0, 0, SCREEN_WIDTH - 2, SCREEN_HEIGHT - 18);

                _gc.setColor(0x40A0A0);
                _gc.fillRect(2, 2, SCREEN_WIDTH - 4, SCREEN_HEIGHT - 20);
            } else {
                int width = img[IMG_AGES].getWidth();
                int height = img[IMG_AGES].getHeight();

                for (int y = -10; y < SCREEN_HEIGHT; y += height) {
                    for (int x = -20; x < SCREEN_WIDTH; x += width) {
                        _gc.drawImage(img[IMG_AGES], x, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }

            _gc.setColor(0xFFFFFF);
            // Triangles at the middle of both side edges mark left and right paging.
            for (int i = 0; i < 6; i++) {
                _gc.drawLine(i, SCREEN_HEIGHT / 2 - i, i, SCREEN_HEIGHT/ 2 + i);
                _gc.drawLine(SCREEN_WIDTH - 1 - i, SCREEN_HEIGHT / 2 - i, SCREEN_WIDTH - 1 - i, SCREEN_HEIGHT/ 2 + i);
            }

            final int spacing = 5;
            int point;
            switch (stat_cnt) {
                case 0:
                    // Título e menu principal
                    int menuHeight = 42 + fontHeight;
                    // The logo and the reserved menu height are centred together vertically.
                    point = (SCREEN_HEIGHT - menuHeight - img[IMG_TITLE_LOGO].getHeight()) / 2;
                    _gc.drawImage(img[IMG_TITLE_LOGO], (SCREEN_WIDTH - img[IMG_TITLE_LOGO].getWidth()) / 2, point,
                            Graphics.LEFT | Graphics.TOP);

                    draw_center(0xFFFFFF, "Pressione 5 ou OK para jogar a Demo", point + spacing + img[IMG_TITLE_LOGO].getHeight());

                    //Text bar items in Rect
                    _gc.setColor(0xF040A0);
                    _gc.fillRect(0, SCREEN_HEIGHT - 32, SCREEN_WIDTH, 16);

                    //Menu Options in center
                    draw_center(0xFFFFFF, 24, SCREEN_HEIGHT - 32 + (16 - _font.getHeight()) / 2);

                    //Menu background
                    _gc.setColor(0xF040A0);
                    _gc.fillRect(0, SCREEN_HEIGHT, SCREEN_WIDTH, 2);
                    break;
                case 1:
                    draw_center(0xFFFF80, "Baixar Jogo Completo", 6);
                    draw_center(0xFFFFFF, "Deseja baixar o jogo completo?", 140);
                    break;
                case 2:
                    draw_center(0xFFFF80, "OBJETIVO", 4);
                    // The result becomes menu_max_page, the highest menu_current_page that title
                    // allows.
                    menu_max_page = draw_vertical_center(0xFFFFFF, "Atravesse o país em alta velocidade, passando por todos " +
                            "checkpoints na sua jornada para ser o melhor! Quão longe você poderá ir?% " +
                            "Só o tempo irá dizer...", 20, menu_current_page);
                    break;
                case 3:
                    draw_center(0xFFFF80, "INSTRUÇÕES", 4);
                    menu_max_page = draw_vertical_center(0xFFFFFF,
                            "Seu carro sempre irá acelerar até a velocidade máxima.%" +
                            "6, DIREITA: Virar p/ direita%" +
                            "4, ESQUERDA: Virar p/ esquerda%" +
                            "8, BAIXO: frear",
                            20, menu_current_page);
                    break;
                case 4:
                    // Créditos
                    menu_max_page = draw_vertical_center(0xFFFFFF,
                            "ACME GAMES%" +
                            "Versão " + version + "%" +
                            "www.acme.example%" +
                            "(c) 2006 ACME INC.%" +
                            "Todos direitos reservados%" +
                            "O uso deste programa está sujeito aos termos da licença de software descritos integralmente em: www.acme.example%" +
                            "Distribuído e localizado por EXEMPLO LOCAL%" +
                            "Atendimento:%" + "sac@distribuidor.example",
                            4, menu_current_page);
                    break;
            }
            // Only page 1 offers a left soft key.
            if (stat_cnt == 1) {
                draw_soft_button("Baixar", "Sair");
            } else {
                draw_soft_button(null, "Sair");
            }
            // On text pages, arrows show when more pages lie below or above.
            if(stat_cnt > 1) {
                if(menu_current_page < menu_max_page) {
                    drawDownArrow();
                }
                if(menu_current_page > 0) {
                    drawUpArrow();
                }
            }
            System.gc();
        }
    }

    //Adiciona a tag de ' e " para GAME TIMER
    public static void draw_lap(int n, int x, int y) {
        // Frames become hundredths of a second, drawn right to left: two hundredths digits, a
        // separator, two seconds digits, a separator, then minutes. 1234 frames at FRAME_RATE 100
        // is 12340 hundredths: 40, then 123 seconds shown as 03, then 2 minutes.
        n = n * FRAME_RATE / 10;
        x = draw_value(n % 100, x, y, 2) - 6;
        n /= 100;
        
        _gc.drawImage(font_img[38], x, y, Graphics.LEFT | Graphics.TOP);
        x = draw_value(n % 60, x, y, 2) - 5;
        n /= 60;
        _gc.drawImage(font_img[37], x, y, Graphics.LEFT | Graphics.TOP);
        draw_value(n, x, y, 0);
    }

    public static void draw_lap_bg(int color, int n, int x, int y) {
        StringBuffer s = new StringBuffer();
        // Builds the same time as text: 12340 hundredths gives minutes 2, seconds digits 0 and 3,
        // and hundredths digits 4 and 0.
        n = n * FRAME_RATE / 10;
        s.append(n / 6000);
        n %= 6000;
        s.append("'" + (n / 1000));
        n %= 1000;
        s.append(n / 100);
        n %= 100;
        s.append("\"" + (n / 10));
        s.append(n % 10);
        draw_string(color, s.toString(), x, y);
    }

    public static void draw_eng(String str, int x, int y) {
        for (int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) != ' ') {
                // A character c maps to font_img[c - 54], so 'A' (65) is 11 and 'Z' (90) is 36,
                // right after the digit glyphs 1..10 used by draw_value. Glyphs advance 11 pixels
                // and spaces 9.
                _gc.drawImage(font_img[-54 + str.charAt(i)], x, y, Graphics.LEFT | Graphics.TOP);
                x += 11;
            } else {
                x += 9;
            }
        }

    }

    public static int draw_value(int n, int x, int y, int len) {
        // Draws right to left ending at x, with at least len digits padded with leading zeros, and
        // always at least one digit; returns the leftmost x. n 5 with len 2 draws 5 then 0 and
        // returns x - 22.
        do {
            x -= 11;
            _gc.drawImage(font_img[1 + n % 10], x, y, Graphics.LEFT | Graphics.TOP);
            n /= 10;
            --len;
        } while (len > 0 || n > 0);

        return x;
    }

    public static void draw_car(int pattern, int x, int y) {
        // Anchors the pattern's bottom centre at (x, y); each later row places one car_img part.
        int[][] frame = car_pat[pattern];
        int half = frame[0][0] / 2;
        int h = frame[0][1];

        for (int part = 1; part < frame.length; ++part) {
            _gc.drawImage(car_img[frame[part][0]], (x - half) + frame[part][1], (y - h) + frame[part][2],
                    Graphics.LEFT | Graphics.TOP);
        }

    }

    public static void draw_enemy(int type, int x, int y, int z, int sprite_x, boolean direction) {
        _draw_obj(enemy_img[type], enemy_pat[type], x, y, z, sprite_x, direction);
    }

    /**
     * Maps road object types to obj_pat and obj_img slots. Some types share a set (2 and 11 both
     * use 2), and type 15 uses tile set 14 loaded at start. check_crash uses the same map for hit
     * width.
     */
    static final int[] typeRemap = new int[]{0, 1, 2, 3, 4, 5, 6, 11, 12, 9, 10, 2, 13, 7, 8, 14};

    public static void draw_object(int type, int x, int y, int z, int sprite_x, boolean direction) {
        type = typeRemap[type];
        _draw_obj(obj_img[type], obj_pat[type], x, y, z, sprite_x, direction);
    }

    public static void _draw_obj(Image[] img, int[][][] pat, int object_offset_x, int object_y, int z,
                                  int sprite_x, boolean direction) {
        // Objects nearer than depth 48 are not drawn.
        if (z >= 48) {

            // Escolhe o tamanho pela distância; o índice ímpar é a versão espelhada
            int level = z < 128 ? 0 : (z < 200 ? 1 : (z < 394 ? 2 : (z < 821 ? 3 : 4)));
            // Distance levels: below 128 is 0, below 200 is 1, below 394 is 2, below 821 is 3, and
            // anything farther is 4. Depth 300 uses pattern 4, or 5 when mirrored.
            int[][] frame = pat[level * 2 + (direction ? 1 : 0)];

            // Projects the road position to screen x with spriteTransformFactor, adds the slot's
            // curve offset and centres the pattern's width; object_y becomes the top of the
            // pattern.
            int object_x = (view_x + object_offset_x) * spriteTransformFactor / z + sprite_x + SCREEN_WIDTH/ 2 - frame[0][0]  / 2;
            object_y -= frame[0][1];

            for (int part = 1; part < frame.length; ++part) {
                _gc.drawImage(img[frame[part][0]], object_x + frame[part][1], object_y + frame[part][2], Graphics.LEFT | Graphics.TOP);
            }

        }
    }

    /**
     * Command events are accepted and ignored; input arrives through the key fields.
     */
    public final void commandAction(Command command, Displayable displayable) {}
}
