/*
 * Runs a MIDP racing game as one state machine driven by the platform's loading, tick, paint, key
 * and command callbacks. stepState walks the startup states 1–6: it loads resources, the level
 * table and the saved game, builds the 3D scene and plays an intro, then hands over to the menu
 * states. From there tick, onKeyPressed, onCommand and onMenuEvent move the `state` field through
 * level selection (10), briefings (11, 12), play (8), pause (22), results (14), stars (17, 23) and
 * the total picture (15); paintView draws whichever state is current. Progress is kept in per-slot
 * arrays that saveGame and loadGame write to and read from the "gt" record in a fixed field order.
 * Navigation that leaves this class is queued in pendingMenuAction and carried out later by
 * applyPendingMenu.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Chase3D extends GameMIDlet implements SceneListener {
    /**
     * High score tables, handed out unchanged by getScoreTables: per table its title string id,
     * then the string id of each column label.
     */
    static final int[][] scoreTables = {
            {3, 7}, {4, 7}, {5, 7}, {6, 7}
    };
    /**
     * Resource ids loaded in order into `images` during state 4, so images[n] is resource
     * imageIndices[n]; the loop's progress runs from 0 to 10 percent.
     */
    private static final int[] imageIndices = {
            6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25
    };
    /**
     * Static, so it lasts across instances; while it is set, saveGame writes nothing and
     * finishTurn submits no high scores.
     */
    private static boolean cheatUnlocked;
    /**
     * Shift register built in state 15: each key press shifts it left four bits and ORs in the key
     * code's low nibble, so only the last eight presses are compared with the fixed value.
     */
    private static int cheatCode;
    /**
     * drawText uses it for titles and the score line.
     */
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Medium plain proportional font for status text, HUD messages and the width used when
     * wrapping messages.
     */
    private static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    // order in which the cells of the total score picture fill up, -1 marks an empty cell
    private static final byte[][] mosaicOrder = {
            {7, 26, 14, 5, 20, 18, -1},
            {25, 11, 4, 9, 31, 0, 15},
            {29, 1, 8, 27, 12, 3, -1},
            {6, 24, 17, 30, 10, 22, 19},
            {28, 23, 16, 2, 13, 21, -1}
    };
    /**
     * Per-row checkerboard colours for rows 0–6, made by initBoard; drawBoard picks dark or light
     * by the parity of row plus column.
     */
    int[] colorsDark;
    /**
     * Lighter partner of colorsDark for the same row, one entry per row.
     */
    int[] colorsLight;
    /**
     * Projected screen x of each board grid point, indexed [row][column], in fixed point scaled by
     * 1024 (shift right by 10 for pixels); only 7×7 of the 8×8 cells are used.
     */
    int[][] projectedX;
    /**
     * Projected y of each grid point before the wobble, scaled by 1024; updateWobble derives
     * projectedY from it.
     */
    int[][] baseY;
    /**
     * Projected depth divided by four; updateWobble adds it to the time phase so the wave runs
     * across the board.
     */
    int[][] depth;
    /**
     * Wobbled y actually drawn, refreshed by updateWobble on every clearScreen.
     */
    int[][] projectedY;
    /**
     * Created in loading state 4 and rendered in states 5, 8 and 22; startLevel reconfigures and
     * restarts it for each level.
     */
    private TrackScene scene;

    /**
     * Loading loops call this between steps: it stores the percentage and repaints at once, and
     * returns false when `busy` is set (pauseGame sets it) so that the caller abandons the step.
     */
    public final boolean updateLoadProgress(int percent) {
        if (busy != 0)
            return false;
        progressPercent = percent;
        repaintNow();
        return true;
    }

    /**
     * Current state number; setState runs entry actions before assigning it, and the startup and
     * error states are assigned directly.
     */
    private int state;
    private int savedState; // state to return to from the pause menu
    /**
     * Milliseconds since the last setState, fed by tick and addFrameTime; blinking frames use
     * frameTicks >> 7, which changes every 128 ms.
     */
    private int frameTicks;
    private int progress; // time of the result counting animation in ms

    /**
     * Remaining milliseconds of the power flash started by event 2, counted down in 50 ms logic
     * steps.
     */
    private int flashTime = 0;
    private int fadeTime; // remaining time of the score popup in ms

    /**
     * Remaining milliseconds of the goal-reached banner, set to 5000 when the goal is met; the
     * banner blinks while it is positive.
     */
    private int bannerTime;
    private long lastTick; // time of the last logic step
    public long stateStartTime;
    public boolean goalReached;
    private int displayValue; // value shown in the score popup
    private int highlightIndex; // score item the popup belongs to
    private boolean showSign;
    /**
     * Points per category for the current run: index 0 from event 2, 1 from event 1, 2 from events
     * 6 and 8, 3 from charge release (event 5).
     */
    private int[] scores = new int[4];
    private int[] prevScores = new int[4]; // scores before the last gain
    private int selectedLevel = 0;
    /**
     * computeFlags derives these bits from levelThresholds[selectedLevel], and the HUD, briefing
     * and goal test all read them.
     */
    private int levelFlags; // bits 0-2: positive thresholds 0-2, bit 3: negative threshold 0
    /**
     * Star capacity per [slot][category]; loadLevels fills only categories 0, 3 and 1, so category
     * 2 stays 0 and paintSlots never draws that row.
     */
    private int[][] slotCounts = new int[3][4];
    /**
     * Stars earned per [slot][category]; finishTurn raises them to a cleared level's award, and
     * they are persisted in the order 0, 3, 1.
     */
    private int[][] slotLevels = new int[3][4];
    /**
     * True between event 4 and event 5 (or event 0); while true each logic step adds 50 to
     * chargeTicks.
     */
    private boolean chargeActive;
    private int chargeTicks;
    /**
     * Scene speed sampled when charging began; it scales the charge reward in processGameEvent and
     * in the HUD readout.
     */
    private int chargeSpeed;
    /**
     * Extra points added into the combined ranking; it grows by one each time onMenuEvent finds
     * the ranking finished, and it is saved.
     */
    private int bonus = 0;
    /**
     * Per level, two 1-based level numbers that must be cleared before it unlocks; 0 means no
     * requirement.
     */
    private int[][] slotRequirements;
    /**
     * Stars each level awards per category; entries 0, 3 and 1 come from the level table.
     */
    private int[][] slotStars;
    /**
     * One flag per level, sized from the level table's level count; it must exist before loadGame
     * reads into it.
     */
    private boolean[] levelCleared;
    /**
     * Goal per [level][category index 0–2]; a negative index 0 selects the fixed 300-point goal
     * through flag bit 8.
     */
    private int[][] levelThresholds;
    /**
     * Zero-based slot each level belongs to, read as the table's 1-based byte minus one.
     */
    private int[] slotTypes;
    /**
     * Position of the next level to play within each slot's list in slotLevelLists; a value at or
     * past the list length means the slot is finished.
     */
    private int[] slotIndex = new int[3];
    /**
     * Ordered level ids for each slot, read from the level table in reverse slot order.
     */
    private int[][] slotLevelLists = new int[3][];
    /**
     * Total from the last save or from the last exit of state 15; paintStats compares it with the
     * current sum to find newly earned picture cells.
     */
    private int totalScore;
    /**
     * Best single-run sum for each slot, used for the displayed total together with bonus.
     */
    private int[] bestScores = new int[3];
    /**
     * Height of the title bar; layouts start their content below it.
     */
    private int hudHeight;
    /**
     * Highlighted entry on the selection screen: 0–2 are level slots and 3 is the ranking entry.
     */
    private int selectedSlot;
    private boolean upHeld;
    private boolean downHeld;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean fireHeld;
    private boolean skipHeld;
    private Image[] images;
    /**
     * Wrapped lines of the current HUD message; tick shows one per second and nulls each line once
     * it has been shown.
     */
    private String[] messageLines = new String[32];
    private int messageIndex;
    private int messageTimer = 0;
    private boolean messageSticky;
    private boolean needsRedraw;
    private int hudBarHeight;
    private boolean messageShowing; // whether the dialog bubble is displayed
    private int menuStep;
    private int targetScore;
    private boolean targetReached;
    private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Image loadingImage;
    private Image titleImage;
    private String levelTitle;
    /**
     * Id of the title string now cached in levelTitle; -2 matches no id, so the first paintTitle
     * always loads the string.
     */
    private int lastMenuId = -2;
    private String scoreText;
    private String statusText;
    private int progressPercent;
    private String[] labelTexts = new String[6];
    /**
     * Queued navigation action (1–4) that applyPendingMenu performs and then clears; 0 means none.
     */
    private int pendingMenuAction = 0;
    /**
     * Set to 1 by pauseGame so that in-progress loading loops (through updateLoadProgress) bail
     * out; setState, stepState and onMenuEvent clear it.
     */
    private int busy;
    private Command startCommand;
    private Command cancelCommand;
    private Command menuCommand;
    private Command confirmCommand;
    private Command backCommand;
    private Command retryCommand;
    private Command helpCommand;
    private Image backgroundImage;
    private String messageText = "";
    private int charSpacing = 0;

    /**
     * Passing -1 stops playback; any other value starts that sound with the argument -1. Access is
     * synchronised on soundPlayer, as in every other use.
     */
    private void playMusic(int sound) {
        if (sound == -1) {
            synchronized (soundPlayer) {
                soundPlayer.stop();
            }
            return;
        }
        synchronized (soundPlayer) {
            soundPlayer.play(sound, -1);
        }
    }

    /**
     * Returns 0–2: on screen 13 the slot comes from the chosen level's type; elsewhere option 9
     * values 3, 4 and 5 map to slots 0, 1 and 2, and any other value gives 0.
     */
    private int getSelectedSlot() {
        int slot = 0;
        if (Navigator.getScreen() == 13) {
            slot = slotTypes[selectedLevel];
        } else {
            switch (Navigator.getOption(9)) {
                case 3:
                    slot = 0;
                    break;
                case 4:
                    slot = 1;
                    break;
                case 5:
                    slot = 2;
                    break;
            }
        }
        return slot;
    }

    public final int[][] getScoreTables() {
        return scoreTables;
    }

    /**
     * Ignores the first two arguments and returns the decimal text of the third.
     */
    public final String formatNumber(int table, int column, int value) {
        return String.valueOf(value);
    }

    /**
     * Performs the navigation queued by handlers that ran during tick or command processing: 1 and
     * 2 exit the menu list to those targets, 3 opens the ranking and returns to the current
     * screen, 4 shows screen 2. The queue is cleared afterwards in every case.
     */
    public final void applyPendingMenu() {
        switch (pendingMenuAction) {
            case 1:
                menuList.exitTo(1);
                break;

            case 2:
                menuList.exitTo(2);
                break;

            case 3:
                ranking.returnScreen = Navigator.getScreen();
                Navigator.show(6);
                break;

            case 4:
                Navigator.show(2);
                break;

        }
        pendingMenuAction = 0;
    }

    /**
     * Precomputes a 7×7 perspective grid in fixed point (×1024). midX is half the screen width;
     * each point is offset by (column − 3) and by row, with depth (8 − row) shrinking as the row
     * grows. Example at width 176: midX = 90112 and boardX = 123·1024; for row 0, column 3, projX
     * = 0, so x is 123 px, and projZ = 8192 − 438 = 7754. Must run before updateWobble or
     * drawBoard.
     */
    public final void initBoard() {
        colorsDark = new int[7];
        colorsLight = new int[7];
        projectedX = new int[8][8];
        baseY = new int[8][8];
        depth = new int[8][8];
        projectedY = new int[8][8];
        int r1 = 98;
        int g1 = 154;
        int b1 = 206;
        int r2 = 98;
        int g2 = 154;
        int b2 = 206;
        int midX = GameMIDlet.screenWidth / 2 * 1024;
        int boardX = GameMIDlet.screenWidth * 7 / 10 * 1024;
        int boardY = (GameMIDlet.screenHeight - GameMIDlet.screenWidth * 6 / 10) * 1024;
        // Each row steps the colours from the base 98,154,206: row 0 gives light 0xff6c9ed5
        // (108,158,213) and dark 0xff598ecc (89,142,204), and row 6 ends at light 168,182,255 and
        // dark 35,70,192.
        for (int z = 0; z < 7; z++) {
            r1 += 10;
            g1 += 4;
            b1 += 7;
            r2 -= 9;
            g2 -= 12;
            b2 -= 2;
            colorsDark[z] = 0xff000000 | r2 << 16 | g2 << 8 | b2;
            colorsLight[z] = 0xff000000 | r1 << 16 | g1 << 8 | b1;
            for (int x = 0; x < 7; x++) {
                // The column shift and the row term both subtract multiples of 146, which skews
                // the grid so that rows and columns run diagonally on screen.
                int projX = (x - 3) * 1024 - z * 146;
                int projZ = (8 - z) * 1024 - x * 146;
                projectedX[z][x] = boardX + projX * midX / projZ;
                baseY[z][x] = boardY + 2560 * midX / projZ;
                depth[z][x] = projZ >> 2;
            }

        }

    }

    /**
     * Animates the grid: the phase advances one unit every 2 ms and wraps at 1024, so one wave
     * lasts about 2 s. The amplitude is 1/32 of each point's baseY, and depth offsets the phase
     * per point. Example: baseY 60·1024 gives an amplitude of 1920 units, under 2 px.
     */
    public final void updateWobble() {
        int timeOffset = (int) (System.currentTimeMillis() >> 1) & 0x3ff;

        for (int j = 0; j < 7; j++) {
            for (int k = 0; k < 7; k++) {
                int ampValue = baseY[j][k] >> 5;
                // sin1024 returns −1024…1024, so the product shifted right by 10 stays within
                // ±amplitude.
                projectedY[j][k] = baseY[j][k] + (ampValue * sin1024(timeOffset + depth[j][k]) >> 10);
            }
        }
    }

    // sin(angle) scaled by 1024, angle in 1024ths of a full circle
    private final int sin1024(int angle) {
        // Only the low ten bits of the angle are used, so any int wraps into one turn; angle 256
        // is a quarter turn and yields 1024.
        double rad = 6.283185307179586D * (float) (angle & 0x3ff) / 1024D;
        return (int) (1024D * Math.sin(rad));
    }

    // renders every board quad as two triangles
    public final void drawBoard(Graphics g) {
        // Fills the 6×6 cells between adjacent grid points, each as two triangles split along the
        // diagonal; projectedY must already be filled by updateWobble.
        for (int z = 0; z < 6; z++)
            for (int x = 0; x < 6; x++) {
                int color;
                // A cell is dark when its row and column have equal parity, which produces the
                // checkerboard.
                if ((z & 1) == (x & 1))
                    color = colorsDark[z];
                else
                    color = colorsLight[z];
                g.setColor(color);
                g.fillTriangle(projectedX[z][x] >> 10, projectedY[z][x] >> 10, projectedX[z][x + 1] >> 10, projectedY[z][x + 1] >> 10, projectedX[z + 1][x + 1] >> 10, projectedY[z + 1][x + 1] >> 10);
                g.fillTriangle(projectedX[z][x] >> 10, projectedY[z][x] >> 10, projectedX[z + 1][x + 1] >> 10, projectedY[z + 1][x + 1] >> 10, projectedX[z + 1][x] >> 10, projectedY[z + 1][x] >> 10);
            }
    }

    /**
     * Loads the splash image and enters state 1, which paintScreen shows until stepState reaches
     * state 4.
     */
    protected final void startLoading() {
        System.gc();
        loadingImage = ResourceLoader.loadImage(3);
        state = 1;
        ResourceLoader.loadImage(-1);
        statusText = "";
    }

    protected final void releaseResources() {
        loadingImage = null;
        System.gc();
    }

    /**
     * Performs one startup step per call and clears busy first. State 2 builds commands, the
     * board, the level table and the save; state 3 holds the splash for 2 s; state 4 loads images
     * and the scene and runs the intro. Returns false when state 6 moves to 7 and in error state
     * 24, true otherwise; any Throwable switches to the error text screen.
     */
    protected final boolean stepState(int densityIndex, int screenIndex) {
        busy = 0;
        try {
            switch (state) {
                case 1:
                    state = 2;
                    busy = 0;
                    return true;

                case 2:
                    stateStartTime = System.currentTimeMillis();
                    System.gc();
                    statusText = ResourceLoader.getString(44);
                    // The start command has an empty label; updateCommands pairs it with
                    // backgroundImage during play, and onCommand opens the pause menu when it is
                    // chosen.
                    startCommand = new Command("", Command.BACK, 1);
                    helpCommand = new Command(ResourceLoader.getString(12), Command.CANCEL, 1);
                    cancelCommand = new Command(ResourceLoader.getString(11), Command.BACK, 1);
                    menuCommand = new Command(ResourceLoader.getString(8), Command.OK, 1);
                    confirmCommand = new Command(ResourceLoader.getString(13), Command.OK, 1);
                    backCommand = new Command(ResourceLoader.getString(14), Command.BACK, 1);
                    retryCommand = new Command(ResourceLoader.getString(9), Command.OK, 1);

                    hudBarHeight = GameMIDlet.screenHeight / 8;
                    hudHeight = 35;
                    titleImage = ResourceLoader.loadImage(5);
                    // initBoard must precede updateWobble, because the wobble reads baseY and
                    // depth.
                    initBoard();
                    updateWobble();
                    backgroundImage = ResourceLoader.loadImage(2);
                    // loadLevels allocates levelCleared, which loadGame then fills, so this order
                    // is required.
                    loadLevels();
                    loadGame();
                    state = 3;
                    return true;

                case 3:
                    if (System.currentTimeMillis() > stateStartTime + 2000L)
                        state = 4;
                    return true;

                case 4:
                    // Previous images and scene are dropped first, so an abandoned attempt that
                    // re-enters state 4 reloads everything from scratch.
                    images = null;
                    scene = null;
                    System.gc();
                    images = new Image[imageIndices.length];
                    for (int i = 0; i < imageIndices.length; i++) {
                        // Image loading covers 0–9 percent; an abort leaves state at 4 so the next
                        // call starts over.
                        if (!updateLoadProgress(i * 10 / imageIndices.length))
                            return true;
                        images[i] = ResourceLoader.loadImage(imageIndices[i]);
                    }

                    if (!updateLoadProgress(10))
                        return true;
                    MathUtil.init();
                    scene = new TrackScene(this, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    if (!scene.loadModels()) {
                        return true;
                    }
                    if (!scene.loadScene())
                        return true;
                    // Scene set-up used for the intro; startLevel configures it again with the
                    // level's values before play.
                    scene.configure(3, 1, 1, 1, 72, 0, 16);
                    if (!scene.start())
                        return true;
                    playMusic(41);
                    state = 5;
                    // runIntro blocks until its phases end, busy is raised or fire is held; state
                    // 5 makes paintScreen render the scene meanwhile.
                    runIntro();
                    state = 6;
                    return true;

                case 5:
                    state = 6;
                    return true;

                case 6:
                    state = 7;
                    clearInputFlags();
                    break;

                case 24:
                    return false;
                default:
                    return true;
            }
            return false;
        } catch (Throwable t) {
            showText("us" + t.toString());
            return false;
        }
    }

    /**
     * Plays a scripted camera flythrough of 244 steps of 50 ms (about 12 s) on the calling thread.
     * Each pass catches up on the elapsed steps, moves the fixed camera point through three
     * positions by phase, aims it at the scene camera and repaints through updateLoadProgress.
     */
    private final void runIntro() {
        lastTick = System.currentTimeMillis();
        clearInputFlags();
        scene.enterResults();
        int phase = 0;
        while (phase < 244) {
            long curTime;
            // If more than 200 ms behind, the backlog is dropped and exactly one step runs, so a
            // stall does not replay a burst of steps.
            if ((curTime = System.currentTimeMillis()) > lastTick + 200L) {
                lastTick = curTime - 1L;
            }
            while (curTime > lastTick) {
                // The car steers right during phases 106–129 and 150–161 and straight otherwise.
                if (phase < 106) {
                    scene.setSteering(false, false);
                } else if (phase < 130) {
                    scene.setSteering(false, true);
                } else if (phase < 150) {
                    scene.setSteering(false, false);
                } else if (phase < 162) {
                    scene.setSteering(false, true);
                } else {
                    scene.setSteering(false, false);
                }
                // From phase 210 the scene advances only on odd phases, so the last 34 steps run
                // at half speed.
                if (phase < 210) {
                    scene.update();
                } else if ((phase & 1) == 1) {
                    scene.update();
                }
                phase++;
                lastTick += 50L;
            }
            float camX;
            float camY;
            float camZ;
            if (phase < 90) {
                camX = 9000;
                camY = -150;
                camZ = 150;
            } else if (phase < 180) {
                camX = 14000;
                camY = -3200;
                camZ = 350;
            } else {
                camX = 17600;
                camY = -10800;
                camZ = 150;
            }
            // Direction is the unit vector from the fixed point to the scene camera's current
            // position; invLen normalises it so the pose receives a length-1 vector.
            float dx = scene.camera.posX - camX;
            float dy = scene.camera.posY - camY;
            float invLen = 1.0F / (float) Math.sqrt(dx * dx + dy * dy);
            scene.setView(camX, camY, camZ, dx * invLen, dy * invLen);
            // Besides repainting, this returns false once busy is set, which ends the intro early,
            // as holding fire does.
            if (!updateLoadProgress(0)) {
                return;
            }
            if (fireHeld) {
                return;
            }
        }
    }

    /**
     * Paints the startup states: a white splash for states 1–3, the loading board for 4, the intro
     * scene for 5, and the error text in 24.
     */
    protected final void paintScreen(Graphics g) {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        try {
            switch (state) {
                case 1:
                case 2:
                case 3:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    g.drawImage(loadingImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
                    break;

                case 4:
                    paintLoading(g);
                    break;

                case 5:
                    scene.renderScene(g);
                    break;

                case 24:
                    g.setColor(0x010101);
                    g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    g.setFont(smallFont);
                    g.setColor(0xfefefe);
                    g.drawString(messageText, 0, 0, 20);
                    break;
            }
        } catch (Throwable t) {
            showText("us" + t.toString());
        }
    }

    /**
     * Starts sound 41 except during play (8) and the pause menu (22).
     */
    protected final void resumeGame() {
        if (state != 8 && state != 22) {
            playMusic(41);
        }
    }

    /**
     * Sets busy so that any running loading loop aborts, and moves play (state 8) into the pause
     * menu; other states are left as they are.
     */
    protected final void pauseGame() {
        busy = 1;
        if (state == 8) {
            setState(22);
        }
    }

    /**
     * Option 3 equal to 0 means sound on; when sound goes from off to on, sound 41 restarts at
     * once.
     */
    protected final void updateSound() {
        synchronized (soundPlayer) {
            boolean wasEnabled = soundPlayer.enabled;
            boolean enabled = Navigator.getOption(3) == 0;
            soundPlayer.setEnabled(enabled);
            if (enabled && !wasEnabled) {
                soundPlayer.play(41, -1);
            }
        }
    }

    /**
     * Ends a run: the four category scores are summed and kept as the slot's best. Unless the
     * cheat is active, the sum goes to that slot's high score table and table 3 gets the sum of
     * the tops of tables 0–2 plus bonus. The sum is wrapped in a one-element array because submit
     * takes int[].
     */
    private void finishTurn() {
        int maxScore[] = {0};
        int slot = getSelectedSlot();
        maxScore[0] = scores[2] + scores[3] + scores[1] + scores[0];
        if (maxScore[0] > bestScores[slot])
            bestScores[slot] = maxScore[0];
        if (Navigator.getScreen() == 13) {
            if (!cheatUnlocked) {
                int result = highScores.submitScore(slot, maxScore, null);
                // A submit result of 1 on level 3 or later triggers MathUtil.onRecord.
                if (result == 1 && selectedLevel >= 3) {
                    MathUtil.onRecord();
                }
                int levelScore[] = highScores.getScoreRow(0, 0);
                int slotScore[] = highScores.getScoreRow(1, 0);
                int thirdScore[] = highScores.getScoreRow(2, 0);
                int sum[] = {levelScore[0] + slotScore[0] + thirdScore[0] + bonus};
                highScores.submitScore(3, sum, null);
            }
            // A level clears only when processGameEvent set goalReached; star levels only ever
            // rise to the level's award and never drop.
            if (goalReached) {
                levelCleared[selectedLevel] = true;
                if (slotStars[selectedLevel][0] > slotLevels[slot][0])
                    slotLevels[slot][0] = slotStars[selectedLevel][0];
                if (slotStars[selectedLevel][3] > slotLevels[slot][3])
                    slotLevels[slot][3] = slotStars[selectedLevel][3];
                if (slotStars[selectedLevel][1] > slotLevels[slot][1])
                    slotLevels[slot][1] = slotStars[selectedLevel][1];
                slotIndex[selectedSlot]++;
            }
            // Screen 13 continues to the result dialog (12); other screens go straight to the
            // score count (14).
            saveGame();
            setState(12);
        } else {
            if (!cheatUnlocked) {
                highScores.submitScore(slot, maxScore, null);
                int levelScore[] = highScores.getScoreRow(0, 0);
                int slotScore[] = highScores.getScoreRow(1, 0);
                int thirdScore[] = highScores.getScoreRow(2, 0);
                int sum[] = {levelScore[0] + slotScore[0] + thirdScore[0] + bonus};
                highScores.submitScore(3, sum, null);
            }
            saveGame();
            setState(14);
        }
    }

    /**
     * Rates value against max in three bands: 0 below 50 %, 1 below 90 %, else 2. Example max 170:
     * half = 85 and high = 153, so a gain of 100 rates 1. The result indexes labelTexts 0–2.
     */
    private int rateScore(int value, int max) {
        int half = max * 50 / 100;
        int high = max * 90 / 100;
        if (value < half) {
            return 0;
        }
        if (value < high) {
            return 1;
        }
        return 2;
    }

    /**
     * Scales points by the square of the camera's speed relative to Camera.maxSpeed: at half
     * speed, 170 points give 170·0.25 = 42.
     */
    public final int scaleBySpeed(int points) {
        float k = scene.camera.speed / Camera.maxSpeed;
        return (int) (points * k * k);
    }

    /**
     * Reads the "gt" record in the same field order saveGame writes it. Any exception, including a
     * missing record, is swallowed, so fields read before the failure keep the new values and the
     * rest keep their defaults.
     */
    private final void loadGame() {
        try {
            DataInputStream d = Navigator.openRead("gt");
            slotIndex[0] = d.readByte();
            slotIndex[1] = d.readByte();
            slotIndex[2] = d.readByte();
            bonus = d.readInt();
            totalScore = d.readInt();
            bestScores[0] = d.readInt();
            bestScores[1] = d.readInt();
            bestScores[2] = d.readInt();
            // Star levels are stored per slot in category order 0, 3, 1, matching saveGame and
            // loadLevels.
            for (int i = 0; i < 3; i++) {
                slotLevels[i][0] = d.readByte();
                slotLevels[i][3] = d.readByte();
                slotLevels[i][1] = d.readByte();
            }

            // One byte per level, non-zero meaning cleared; the count comes from
            // levelCleared.length, so the level table must already be loaded.
            for (int i = 0; i < levelCleared.length; i++) {
                if (d.readByte() != 0)
                    levelCleared[i] = true;
                else
                    levelCleared[i] = false;
            }

            Navigator.closeRecord();
        } catch (Exception e) {
        }
    }

    /**
     * Writes nothing while the cheat is active; write errors are ignored.
     */
    protected final void saveGame() {
        if (cheatUnlocked)
            return;
        try {
            DataOutputStream d = Navigator.openWrite("gt");
            d.writeByte(slotIndex[0]);
            d.writeByte(slotIndex[1]);
            d.writeByte(slotIndex[2]);
            d.writeInt(bonus);
            // The total field is recomputed from the bests and bonus rather than copied from
            // totalScore, so after a reload totalScore equals the current sum.
            d.writeInt(bestScores[0] + bestScores[1] + bestScores[2] + bonus);
            d.writeInt(bestScores[0]);
            d.writeInt(bestScores[1]);
            d.writeInt(bestScores[2]);
            for (int i = 0; i < 3; i++) {
                d.writeByte(slotLevels[i][0]);
                d.writeByte(slotLevels[i][3]);
                d.writeByte(slotLevels[i][1]);
            }
            for (int i = 0; i < levelCleared.length; i++) {
                if (levelCleared[i])
                    d.writeByte(1);
                else
                    d.writeByte(0);
            }
            Navigator.closeRecord();
        } catch (Exception _ex) {
        }
    }

    /**
     * Parses level resource 45: level count, slot count with per-slot star capacities, three level
     * lists, then per-level records. All per-level arrays are sized from the first byte. Errors
     * are swallowed and leave any arrays already allocated.
     */
    private final void loadLevels() {
        try {
            DataInputStream d = ResourceLoader.openStream(45);
            int levelCount = d.readByte();
            // Slot count; slotCounts has three rows, so the table must not declare more than
            // three.
            int slotCount = d.readByte();
            for (int i = 0; i < slotCount; i++) {
                slotCounts[i][0] = d.readByte();
                slotCounts[i][3] = d.readByte();
                slotCounts[i][1] = d.readByte();
            }
            for (int i = 0; i < 3; i++) {
                // The first list read belongs to slot 2 and the last to slot 0.
                int listLength = d.readByte();
                slotLevelLists[2 - i] = new int[listLength];
                for (int l = 0; l < listLength; l++)
                    slotLevelLists[2 - i][l] = d.readByte();
            }
            levelCleared = new boolean[levelCount];
            for (int i = 0; i < levelCount; i++)
                levelCleared[i] = false;
            slotRequirements = new int[levelCount][2];
            slotStars = new int[levelCount][4];
            levelThresholds = new int[levelCount][4];
            slotTypes = new int[levelCount];
            // Each level record holds a byte that is read but not kept, the 1-based slot type, two
            // requirement bytes, stars for categories 0, 3 and 1, and three ints.
            for (int i = 0; i < levelCount; i++) {
                d.readByte();
                slotTypes[i] = d.readByte() - 1;
                for (int j1 = 0; j1 < 2; j1++)
                    slotRequirements[i][j1] = d.readByte(); // required level, 1-based, 0 = none
                slotStars[i][0] = d.readByte();
                slotStars[i][3] = d.readByte();
                slotStars[i][1] = d.readByte();
                // The three thresholds are stored last-to-first: the first int goes to index 2 and
                // the last to index 0.
                for (int l1 = 0; l1 < 3; l1++)
                    levelThresholds[i][2 - l1] = d.readInt();

            }

            d.close();
        } catch (Exception e) {
        }
    }

    /**
     * Runs when the platform menu returns to this class. Dialog state, fire and busy are cleared,
     * then the current screen decides what to do: 10 resets all progress and saves, 13 opens the
     * next level or slot selection (or credits a finished ranking), 15 opens a briefing and 16 the
     * totals. menuStep is then reset, and pendingMenuAction is set to 1 only on screen 10.
     */
    public final void onMenuEvent() {
        messageShowing = false;
        fireHeld = false;
        busy = 0;
        switch (Navigator.getScreen()) {
            case 10:
                for (int i = 0; i < levelCleared.length; i++)
                    levelCleared[i] = false;
                selectedLevel = 0;
                bestScores[0] = 0;
                bestScores[1] = 0;
                bestScores[2] = 0;
                slotIndex[0] = 0;
                slotIndex[1] = 0;
                slotIndex[2] = 0;
                for (int j = 0; j < 3; j++) {
                    slotLevels[j][0] = 0;
                    slotLevels[j][3] = 0;
                    slotLevels[j][1] = 0;
                }
                saveGame();
                state = 7;
                break;

            case 13:
                switch (menuStep) {
                    case 0:
                        // Before level 0 is cleared, slot selection is skipped and the first
                        // slot's briefing opens directly.
                        if (!levelCleared[0]) {
                            selectedSlot = 0;
                            computeFlags();
                            setState(11);
                            break;
                        }
                        setState(10);
                        break;

                    case 1:
                        // menuStep 1 is set when state 18 opened the ranking; a completed ranking
                        // adds one to bonus and resubmits the combined table 3 score.
                        if (ranking.isDone()) {
                            bonus++;
                            int levelScore[] = highScores.getScoreRow(0, 0);
                            int slotScore[] = highScores.getScoreRow(1, 0);
                            int thirdScore[] = highScores.getScoreRow(2, 0);
                            int sum[] = {levelScore[0] + slotScore[0] + thirdScore[0] + bonus};
                            highScores.submitScore(3, sum, null);
                            setState(19);
                            break;
                        }
                        setState(10);
                        break;
                }
                break;

            case 15:
                switch (menuStep) {
                    case 0:
                        setState(11);
                        break;

                }
                break;

            case 16:
                setState(15);
                break;

        }
        menuStep = 0;
        if (Navigator.getScreen() == 10)
            pendingMenuAction = 1;
        else
            pendingMenuAction = 0;
        updateCommands();
    }

    /**
     * Starts the rising number popup: paintHud draws value next to category icon `index` for
     * `duration` ms, and tick counts it down in 50 ms steps; `sign` only lifts the popup's end
     * point on screen 13.
     */
    private final void showScorePopup(int value, int duration, int index, boolean sign) {
        fadeTime = duration;
        displayValue = value;
        highlightIndex = index;
        showSign = sign;
    }

    /**
     * Loading view: board backdrop, centred title, status text and a bar whose unit is width/16.
     * Example width 176: unit 11, bar at x 22 and 132 px wide, so 5 % fills 6 px.
     */
    private final void paintLoading(Graphics g) {
        g.setColor(0x629ace);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

        drawBoard(g);

        g.drawImage(titleImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 33);

        int barUnit = GameMIDlet.screenWidth / 16;

        g.setFont(plainFont);
        g.setColor(0xfefefe);
        g.drawString(statusText, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight - barUnit * 3, 33);
        g.drawRect(barUnit << 1, GameMIDlet.screenHeight - (barUnit << 1), GameMIDlet.screenWidth - (barUnit << 2),
                barUnit);
        g.fillRect(barUnit << 1, GameMIDlet.screenHeight - (barUnit << 1), progressPercent
                * (GameMIDlet.screenWidth - (barUnit << 2)) / 100, barUnit);
    }

    /**
     * Wraps a HUD message to the screen width minus the portrait height and twice height/8: a 40
     * px portrait removes 50 px. Resetting the timer and index makes tick show the first line for
     * a full second.
     */
    private void displayMessage(String sMsg, boolean force) {
        if (messageLines != null && messageSticky && !force)
            return;
        Image image = images[2 + getSelectedSlot()];
        int height = image.getHeight();
        messageLines = Dialog.wrap(sMsg, GameMIDlet.screenWidth - (height + (height >> 3 << 1)), plainFont);

        messageTimer = 0;
        messageIndex = 0;
        needsRedraw = true;
    }

    /**
     * Prepares the scene and counters for one run. On screen 13 it passes the negated first
     * threshold and levelFlags; elsewhere slot 0 adds the constants 104 and 32, the bar height is
     * passed, and the rating labels load. Returns false if busy is set or the scene fails to
     * start; tick then shows state 13.
     */
    private final boolean startLevel() {
        if (!updateLoadProgress(0)) {
            return false;
        }
        int slot = getSelectedSlot();
        if (Navigator.getScreen() == 13) {
            computeFlags();
            int level1 = slotLevels[slot][1];
            int level3 = slotLevels[slot][3];
            int level0 = slotLevels[slot][0];
            scene.configure(slot, level1, level3, level0, -levelThresholds[selectedLevel][0], 0, levelFlags);
        } else {
            int level1 = slotLevels[slot][1];
            int level3 = slotLevels[slot][3];
            int level0 = slotLevels[slot][0];
            int extraA = 0;
            int extraB = 0;
            if (slot == 0) {
                extraA = 104;
                extraB = 32;
            }
            scene.configure(slot, level1, level3, level0, extraA, hudBarHeight, extraB);
            // labelTexts 0–2 are the three rating messages, 4 the target-beaten message and 5 the
            // message for event 0.
            labelTexts[0] = ResourceLoader.getString(72);
            labelTexts[1] = ResourceLoader.getString(73);
            labelTexts[2] = ResourceLoader.getString(74);
            labelTexts[3] = ResourceLoader.getString(75);
            labelTexts[4] = ResourceLoader.getString(77);
            labelTexts[5] = ResourceLoader.getString(76);
        }
        scores[2] = 0;
        scores[3] = 0;
        scores[1] = 0;
        scores[0] = 0;
        prevScores[2] = 0;
        prevScores[3] = 0;
        prevScores[1] = 0;
        prevScores[0] = 0;
        needsRedraw = true;
        messageLines = null;
        messageIndex = 0;
        chargeActive = false;
        targetReached = false;
        flashTime = 0;
        bannerTime = 0;
        goalReached = false;
        // The target is the top entry of this slot's high score table, which the HUD counts down
        // to on screen 15.
        targetScore = highScores.getScoreRow(slot, 0)[0];
        if (!scene.start()) {
            return false;
        }
        return true;
    }

    private void clearInputFlags() {
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
        skipHeld = false;
    }

    // maps key codes and game actions to: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 skip
    private int keyToAction(int keyCode, int gameAction) {
        // Digit keys take precedence over game actions: '0' skip, '2' up, '4' left, '5' fire, '6'
        // right, '8' down. Otherwise the MIDP actions UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5, 6,
        // 8) map to 1, 3, 4, 2, 5; anything else returns -1, which no caller handles.
        int action = -1;

        switch (keyCode) {
            case Canvas.KEY_NUM0:
                action = 6;
                break;
            case Canvas.KEY_NUM2:
                action = 1;
                break;
            case Canvas.KEY_NUM4:
                action = 3;
                break;
            case Canvas.KEY_NUM5:
                action = 5;
                break;
            case Canvas.KEY_NUM6:
                action = 4;
                break;
            case Canvas.KEY_NUM8:
                action = 2;
                break;
            default:
                switch (gameAction) {
                    case Canvas.UP:
                        action = 1;
                        break;
                    case Canvas.LEFT:
                        action = 3;
                        break;
                    case Canvas.RIGHT:
                        action = 4;
                        break;
                    case Canvas.DOWN:
                        action = 2;
                        break;
                    case Canvas.FIRE:
                        action = 5;
                        break;
                }
                break;
        }
        return action;
    }

    /**
     * Sets held flags from the mapped action, then handles per-state extras: cheat keys inject
     * game events during play, the pause menu receives keys, and state 15 feeds the cheat
     * register.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        // With the cheat active, digits 1, 2, 3, 7 and 9 inject events 6 (value 100), 1, 8 (value
        // 100), 4 and 5 directly into play.
        if (cheatUnlocked && state == 8) {
            if (keyCode == Canvas.KEY_NUM1)
                onGameEvent(6, 100);
            if (keyCode == Canvas.KEY_NUM2)
                onGameEvent(1, 0);
            if (keyCode == Canvas.KEY_NUM3)
                onGameEvent(8, 100);
            if (keyCode == Canvas.KEY_NUM7)
                onGameEvent(4, 0);
            if (keyCode == Canvas.KEY_NUM9)
                onGameEvent(5, 0);
        }
        switch (keyToAction(keyCode, gameAction)) {
            case 1:
                upHeld = true;
                break;

            case 2:
                downHeld = true;
                break;

            case 3:
                leftHeld = true;
                break;

            case 4:
                rightHeld = true;
                break;

            case 5:
                fireHeld = true;
                break;

            case 6:
                skipHeld = true;
                break;
        }

        if (state == 22) {
            // In the pause menu, key '5' or FIRE selects the item and all other keys move through
            // the list.
            if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
                menuList.keyPressed(keyCode, gameAction);
            } else {
                handleSelect();
            }
        }
        if (state == 15) {
            cheatCode <<= 4;
            cheatCode |= keyCode & 0xf;
            if (cheatCode == 927478567) {
                cheatUnlocked = true;
                clearInputFlags();
                showDialog(ResourceLoader.getString(71));
            }
        }
    }

    /**
     * Acts on the pause menu choice. Item 0 resumes the saved state, item 1 during play restarts
     * the level through state 9, and any other case queues an exit to the menu. Sound settings are
     * reapplied at the end in all cases.
     */
    private void handleSelect() {
        clearInputFlags();
        if (Navigator.selection != 0) {
            if (Navigator.selection == 1 && savedState == 8) {
                setState(9);
            } else {
                highScores.returnScreen = 4;
                playMusic(41);
                pendingMenuAction = 1;
            }
        } else {
            // Backdating lastTick by 100 ms makes the next play tick run two 50 ms steps right
            // away instead of waiting.
            lastTick = System.currentTimeMillis() - 100L;

            if (savedState == 8) {
                state = savedState;
                needsRedraw = true;
                playMusic(42 + getSelectedSlot());
            } else {
                playMusic(41);
                setState(savedState);
            }
            updateCommands();
            resetFrameTimer();
        }
        updateSound();
    }

    /**
     * Clears the held flag for the released key, using the same mapping as presses.
     */
    public final void onKeyReleased(int keyCode, int gameAction) {
        switch (keyToAction(keyCode, gameAction)) {
            case 1:
                upHeld = false;
                return;

            case 2:
                downHeld = false;
                return;

            case 3:
                leftHeld = false;
                return;

            case 4:
                rightHeld = false;
                return;

            case 5:
                fireHeld = false;
                return;

            case 6:
                skipHeld = false;
                break;

        }
    }

    /**
     * The start command opens the pause menu. The confirm, menu and retry commands and the back
     * and cancel commands then act according to the current state, either changing state directly
     * or queuing a pendingMenuAction.
     */
    public final void onCommand(Command command) {
        if (command == startCommand) {
            setState(22);
            return;
        }
        if (command == confirmCommand || command == menuCommand || command == retryCommand) {
            switch (state) {
                case 10:
                    confirmSlot();
                    break;

                case 13:
                    setState(9);
                    break;

                case 16:
                    setState(9);
                    break;

                case 17:
                    setState(14);
                    break;

                case 20:
                    highScores.returnScreen = Navigator.getScreen();
                    Navigator.setOption(5, 1);
                    pendingMenuAction = 4;
                    menuStep = 2;
                    break;

                case 22:
                    handleSelect();
                    break;

            }
        } else if (command == backCommand || command == cancelCommand) {
            switch (state) {
                case 10:
                    pendingMenuAction = 2;
                    break;

                // Back from slot summary 13 leaves the menu on screen 15 or before level 0 is
                // cleared; otherwise it returns to slot selection.
                case 13:
                    if (Navigator.getScreen() == 15)
                        pendingMenuAction = 2;
                    else if (!levelCleared[0]) {
                        pendingMenuAction = 2;
                    } else {
                        setState(10);
                    }
                    break;

                case 16:
                    pendingMenuAction = 2;
                    break;

                case 20:
                    setState(15);
                    break;

            }
        }
    }

    /**
     * Runs entry actions for the new state, then assigns it and refreshes the soft keys. Timers
     * and busy reset on every change, so blinking and count animations restart from 0.
     */
    private final void setState(int newState) {
        frameTicks = 0;
        progress = 0;
        busy = 0;
        switch (newState) {
            case 9:
                progressPercent = 0;
                break;

            // Preselects the slot with the fewest completed levels, using the lowest index on
            // ties; example slotIndex {2, 1, 3} selects slot 1. If slots 0–2 are all locked, the
            // ranking entry (3) is chosen.
            case 10:
                selectedSlot = 0;
                for (int j = 0; j < 3; j++)
                    if (slotIndex[j] < slotIndex[selectedSlot])
                        selectedSlot = j;
                if (!isSlotUnlocked(0) && !isSlotUnlocked(2) && !isSlotUnlocked(1))
                    selectedSlot = 3;
                break;

            // Builds the briefing dialog. On screen 13 it is the level name, a tip for levels 0–2
            // and the objective, with the parts joined by a backslash-p marker. Elsewhere it is a
            // slot text plus an extra line while levels remain uncleared.
            case 11: {
                String levelText = "";
                if (Navigator.getScreen() != 13) {
                    if (getSelectedSlot() == 0) {
                        levelText += ResourceLoader.getString(78);
                    } else
                        levelText += ResourceLoader.getString(79);
                    boolean allCleared = true;
                    for (int i = 0; i < levelCleared.length; i++)
                        if (!levelCleared[i])
                            allCleared = false;
                    if (!allCleared) {
                        levelText += ResourceLoader.getString(80);
                    }

                } else {
                    levelText += ResourceLoader.getString(95 + selectedLevel);
                    levelText += "\\p";
                    if (selectedLevel < 3) {
                        levelText += ResourceLoader.getString(92 + selectedLevel);
                        levelText += "\\p";
                    }
                    String numText;
                    // The objective shown follows the flag priority 2, then 4, then 1, then 8
                    // alone; when bit 8 is also set, the fixed 300 is passed as a second argument.
                    if ((levelFlags & 2) != 0) {
                        numText = String.valueOf(levelThresholds[selectedLevel][1]);
                        if ((levelFlags & 8) != 0) {
                            String obj = "300";
                            levelText += ResourceLoader.getFormattedString(90, new String[]{
                                    numText, obj
                            });
                        } else {
                            levelText += ResourceLoader.getFormattedString(87, new String[]{
                                    numText
                            });
                        }
                    } else if ((levelFlags & 4) != 0) {
                        numText = String.valueOf(levelThresholds[selectedLevel][2]);
                        if ((levelFlags & 8) != 0) {
                            String obj = "300";
                            levelText += ResourceLoader.getFormattedString(89, new String[]{
                                    numText, obj
                            });
                        } else {
                            levelText += ResourceLoader.getFormattedString(86, new String[]{
                                    numText
                            });
                        }
                    } else if ((levelFlags & 1) != 0) {
                        numText = String.valueOf(levelThresholds[selectedLevel][0]);
                        levelText += ResourceLoader.getFormattedString(88, new String[]{
                                numText
                        });
                    } else if ((levelFlags & 8) != 0) {
                        levelText += ResourceLoader.getString(91);
                    }
                }
                showDialog(levelText);
                break;
            }

            // Picks the result message: everything cleared, first level cleared, cleared with no
            // stars awarded, cleared with stars, or failed.
            case 12: {
                boolean allCleared = true;
                for (int i = 0; i < levelCleared.length; i++)
                    if (!levelCleared[i])
                        allCleared = false;
                if (allCleared) {
                    showDialog(ResourceLoader.getString(58));
                } else if (goalReached) {
                    if (selectedLevel == 0) {
                        showDialog(ResourceLoader.getString(57));
                    } else if (slotStars[selectedLevel][0] <= 0 && slotStars[selectedLevel][1] <= 0
                            && slotStars[selectedLevel][3] <= 0) {
                        showDialog(ResourceLoader.getString(56));
                    } else {
                        showDialog(ResourceLoader.getString(55));
                    }
                } else {
                    showDialog(ResourceLoader.getString(54));
                }
                break;
            }

            case 15: {
                if (totalScore <= 0)
                    showDialog(ResourceLoader.getString(70));
                int totalScoretmp = bestScores[0] + bestScores[1] + bestScores[2] + bonus;
                scoreText = ResourceLoader.getFormattedString(69, new String[]{
                        totalScoretmp + ""
                });
                break;
            }

            case 16:
                Dialog.open(null, ResourceLoader.getString(59), 1, 0, 0, GameMIDlet.screenWidth,
                        GameMIDlet.screenHeight, null);
                Dialog.setText(ResourceLoader.getString(60));
                break;

            case 18:
                showDialog(ResourceLoader.getString(82));
                break;

            case 19:
                showDialog(ResourceLoader.getString(84));
                break;

            case 20:
                Dialog.open(null, ResourceLoader.getString(63), 1, 0, 0, GameMIDlet.screenWidth,
                        GameMIDlet.screenHeight, null);
                Dialog.setText(ResourceLoader.getString(64));
                break;

            // savedState takes the current state before `state` is replaced below, so handleSelect
            // can return to it.
            case 22:
                System.gc();
                synchronized (soundPlayer) {
                    soundPlayer.stop();
                }
                savedState = state;
                Dialog.openMenu(3, null, ResourceLoader.getString(37), 0, 0, 0, GameMIDlet.screenWidth,
                        GameMIDlet.screenHeight, null);
                Dialog.setItem(0, null, ResourceLoader.getString(38), 0);
                Dialog.setItem(1, null, ResourceLoader.getString(39), 0);
                Dialog.setItem(2, null, ResourceLoader.getString(40), 0);
                menuList.open(0, 3, null);
                break;

            default:
                break;
        }
        state = newState;
        updateCommands();
    }

    /**
     * Sizes the dialog box below the title bar and the slot portrait with a 5 % side margin;
     * screens under 128 px tall drop the vertical margin. Example 176×208 with a 40 px portrait: x
     * 8, y 83, w 160, h 117.
     */
    private void showDialog(String text) {
        messageShowing = true;

        Image im = images[2 + selectedSlot];
        int margin = GameMIDlet.screenWidth * 5 / 100;
        int x, y, w, h;

        if (GameMIDlet.screenHeight < 128) {
            x = margin;
            y = hudHeight + im.getHeight();
            w = GameMIDlet.screenWidth - (margin << 1);
            h = GameMIDlet.screenHeight - hudHeight - im.getHeight();
        } else {
            x = margin;
            y = hudHeight + margin + im.getHeight();
            w = GameMIDlet.screenWidth - (margin << 1);
            h = GameMIDlet.screenHeight - (margin << 1) - hudHeight - im.getHeight();
        }
        int colors[] = new int[3];
        colors[0] = 0xff000000;
        colors[1] = 0xffffffff;
        colors[2] = 0xff7f7f7f;
        Dialog.setBounds(x, y, w, h, 0, 1, colors);
        Dialog.setText(text);
    }

    /**
     * Slot 3 is always open. A slot whose list is used up is locked; otherwise its next level's
     * requirements must all be cleared. Example: requirement 2 checks levelCleared[1].
     */
    private boolean isSlotUnlocked(int slot) {
        if (slot >= 3)
            return true;
        if (slotIndex[slot] >= slotLevelLists[slot].length) {
            return false;
        }
        int levelId = slotLevelLists[slot][slotIndex[slot]];
        for (int p = 0; p < slotRequirements[levelId].length; p++) {
            int required;
            if ((required = slotRequirements[levelId][p]) != 0
                    && !levelCleared[required - 1])
                return false;
        }
        return true;
    }

    /**
     * Events only count while playing (state 8); events from the scene or cheat keys in other
     * states are dropped.
     */
    public final void onGameEvent(int event, int value) {
        if (state != 8) {
            return;
        }
        processGameEvent(event, value);
    }

    /**
     * Applies one scoring event, copying all scores to prevScores first so that the popup and HUD
     * can animate from the old values. Afterwards screen 15 announces once when the total passes
     * the target, and the other screens test the level goal.
     */
    private void processGameEvent(int event, int value) {
        switch (event) {
            case 0:
                if (Navigator.getScreen() == 15) {
                    displayMessage(labelTexts[5], true);
                }
                chargeActive = false;
                break;

            case 1: {
                // Event 1 is worth up to 170, scaled by the square of speed; on screen 13 the
                // popup appears only if that category is a goal.
                int gain = scaleBySpeed(170);
                prevScores[0] = scores[0];
                prevScores[2] = scores[2];
                prevScores[3] = scores[3];
                prevScores[1] = scores[1];
                scores[1] += gain;
                if (Navigator.getScreen() == 13) {
                    if ((levelFlags & 2) != 0) {
                        showScorePopup(gain, 1000, 1, false);
                    }
                    break;
                }
                int rating = rateScore(gain, 170);
                displayMessage(labelTexts[rating], false);
                showScorePopup(gain, 1000, 1, false);
                break;
            }

            case 2: {
                // Event 2 is worth up to 40 points and also starts a 2 s power flash in the HUD.
                int gain = scaleBySpeed(40);
                prevScores[0] = scores[0];
                prevScores[2] = scores[2];
                prevScores[3] = scores[3];
                prevScores[1] = scores[1];
                scores[0] += gain;
                if (Navigator.getScreen() == 15) {
                    showScorePopup(gain, 1000, 0, false);
                }
                flashTime = 2000;
                break;
            }

            case 4:
                chargeActive = true;
                chargeTicks = 0;
                chargeSpeed = scene.getDisplaySpeed();
                break;

            case 5: {
                chargeActive = false;
                // Reward from the charge duration and the starting speed: 2000 ms held gives 160,
                // and at speed 33333 that becomes 160 points (half as much at half speed).
                int charge = chargeTicks * 80 / 1000;
                int gain = charge * chargeSpeed / 33333;
                prevScores[0] = scores[0];
                prevScores[2] = scores[2];
                prevScores[3] = scores[3];
                prevScores[1] = scores[1];
                scores[3] += gain;
                if (Navigator.getScreen() == 13) {
                    if ((levelFlags & 4) != 0) {
                        showScorePopup(gain, 1000, 3, false);
                    }
                    break;
                }
                int rating = rateScore(gain, 240);
                displayMessage(labelTexts[rating], false);
                showScorePopup(gain, 1000, 3, false);
                break;
            }

            case 6: {
                prevScores[0] = scores[0];
                prevScores[2] = scores[2];
                prevScores[3] = scores[3];
                prevScores[1] = scores[1];
                // Event 6 adds the given value to category 2 and is rated against 160.
                scores[2] += value;
                if (Navigator.getScreen() == 13) {
                    if ((levelFlags & 1) != 0) {
                        showScorePopup(value, 1000, 2, false);
                    }
                    break;
                }
                int rating = rateScore(value, 160);
                displayMessage(labelTexts[rating], false);
                showScorePopup(value, 1000, 2, false);
                break;
            }

            case 8:
                prevScores[0] = scores[0];
                prevScores[2] = scores[2];
                prevScores[3] = scores[3];
                prevScores[1] = scores[1];
                // Event 8 also feeds category 2 but is rated against 300 and shows the popup with
                // the sign flag.
                scores[2] += value;
                if (Navigator.getScreen() == 15) {
                    displayMessage(ResourceLoader.getString(72 + rateScore(value, 300)), false);
                }
                showScorePopup(value, 1000, 2, true);
                break;

            case 9:
                finishTurn();
                playMusic(41);
                break;

            default:
                break;
        }
        if (Navigator.getScreen() == 15) {
            if (scores[0] + scores[1] + scores[3] + scores[2] > targetScore && !targetReached) {
                displayMessage(labelTexts[4], true);
                targetReached = true;
                return;
            }
        } else if (!goalReached) {
            int needed;
            // Bit 8 replaces the first threshold with a fixed 300; all three categories must meet
            // their thresholds at once (thresholds of 0 or less are met at once). The goal holds
            // from then on and starts a 5 s banner.
            if ((levelFlags & 8) != 0) {
                needed = 300;
            } else {
                needed = levelThresholds[selectedLevel][0];
            }
            if (scores[2] >= needed && scores[3] >= levelThresholds[selectedLevel][2]
                    && scores[1] >= levelThresholds[selectedLevel][1]) {
                goalReached = true;
                bannerTime = 5000;
            }
        }
    }

    /**
     * Per-frame update. An open dialog consumes input first: fire or down scrolls on and closes at
     * the end, up scrolls back. The state's logic then runs: fixed-step play, screen transitions
     * on fire, and the result count. Flags are cleared after most states so each press acts once.
     * A Throwable switches to the error screen.
     */
    public final void tick(int elapsed, int keyState) {
        try {
            frameTicks += elapsed;
            if (messageShowing) {
                if (fireHeld) {
                    if (Dialog.isAtEnd()) {
                        Dialog.close();
                        messageShowing = false;
                    } else {
                        Dialog.scroll(1);
                    }
                } else if (upHeld) {
                    Dialog.scroll(-1);
                } else if (downHeld) {
                    if (Dialog.isAtEnd()) {
                        Dialog.close();
                        messageShowing = false;
                    } else {
                        Dialog.scroll(1);
                    }
                } else {
                    Dialog.scroll(0);
                }
                clearInputFlags();
            }
            switch (state) {
                case 8: {
                    // One message line shows per second; each shown line is nulled, and after the
                    // last the message clears.
                    if (messageLines != null) {
                        messageTimer += elapsed;
                        if (messageTimer > 1000) {
                            messageTimer = 0;
                            messageIndex++;
                            messageLines[messageIndex - 1] = null;
                            if (messageIndex >= messageLines.length) {
                                messageIndex = 0;
                                messageLines = null;
                            }
                            needsRedraw = true;
                        }
                    }
                    long curTime;
                    // More than 200 ms behind collapses the backlog to a single step; otherwise
                    // steps run until lastTick catches up with the clock.
                    if ((curTime = System.currentTimeMillis()) > lastTick + 200L) {
                        lastTick = curTime - 1L;
                    }
                    // fixed 50 ms logic steps
                    while (curTime > lastTick) {
                        // Each step feeds the left and right flags to the scene and counts every
                        // timer down by 50 ms.
                        scene.setSteering(leftHeld, rightHeld);
                        scene.update();
                        if (bannerTime > 0) {
                            bannerTime -= 50;
                        }
                        if (flashTime > 0) {
                            flashTime -= 50;
                        }
                        if (chargeActive) {
                            chargeTicks += 50;
                        }
                        if (fadeTime > 0) {
                            fadeTime -= 50;
                            if (fadeTime < 0) {
                                fadeTime = 0;
                            }
                        }
                        lastTick += 50L;
                    }
                    // Once the goal is met, the skip key ends the run: event 0 stops any charge,
                    // then event 9 finishes the turn.
                    if (goalReached && skipHeld) {
                        bannerTime = 0;
                        onGameEvent(0, 1);
                        onGameEvent(9, 0);
                    }
                    break;
                }

                case 9:
                    // A level that fails to start lands on the slot summary (13) instead of play.
                    if (startLevel()) {
                        setState(8);
                        playMusic(42 + getSelectedSlot());
                        clearInputFlags();
                        // Resetting lastTick avoids running a burst of catch-up steps for the
                        // loading time.
                        lastTick = System.currentTimeMillis();
                        break;
                    }
                    setState(13);
                    break;

                case 10:
                    if (!messageShowing) {
                        moveSelection();
                        clearInputFlags();
                    }
                    break;

                case 11:
                    if (!messageShowing) {
                        setState(13);
                    }
                    clearInputFlags();
                    break;

                case 12:
                    if (!messageShowing) {
                        // After the result dialog: everything cleared shows the finale (23), a
                        // cleared level that awards stars shows the stars (17), and anything else
                        // goes to the score count (14).
                        boolean hasStars = slotStars[selectedLevel][0] > 0 || slotStars[selectedLevel][3] > 0
                                || slotStars[selectedLevel][1] > 0;
                        boolean allCleared = true;
                        for (int i = 0; i < levelCleared.length; i++) {
                            if (!levelCleared[i]) {
                                allCleared = false;
                            }
                        }
                        if (allCleared) {
                            setState(23);
                        } else if (levelCleared[selectedLevel] && hasStars) {
                            setState(17);
                        } else {
                            setState(14);
                        }
                    }
                    clearInputFlags();
                    break;

                case 13:
                    if (!messageShowing && fireHeld) {
                        setState(9);
                    }
                    clearInputFlags();
                    break;

                case 14: {
                    // Each category gets 750 ms of counting, so 3000 ms shows all four; a category
                    // scoring 0 or less jumps straight to its end. Example progress 900 is in row
                    // 1 and shows 150/750 of scores[1].
                    progress += elapsed;
                    // skip the counting of empty score items
                    switch (progress / 750) {
                        case 0:
                            if (scores[0] <= 0) {
                                progress = 750;
                            }
                            break;
                        case 1:
                            if (scores[1] <= 0) {
                                progress = 1500;
                            }
                            break;
                        case 2:
                            if (scores[2] <= 0) {
                                progress = 2250;
                            }
                            break;
                        case 3:
                            if (scores[3] <= 0) {
                                progress = 3000;
                            }
                            break;
                        default:
                            break;
                    }
                    // First fire completes the count and a second fire moves on to the totals.
                    if (fireHeld) {
                        if (progress < 3000) {
                            progress = 3000;
                        } else {
                            showTotal();
                        }
                    }
                    clearInputFlags();
                    break;
                }

                case 15:
                    if (!messageShowing && fireHeld) {
                        // totalScore catches up with the current sum only when leaving the totals,
                        // so the next visit animates only the cells earned since then.
                        totalScore = bestScores[0] + bestScores[1] + bestScores[2] + bonus;
                        switch (Navigator.getScreen()) {
                            case 13: {
                                boolean allCleared = true;
                                for (int i = 0; i < levelCleared.length; i++) {
                                    if (!levelCleared[i]) {
                                        allCleared = false;
                                    }
                                }
                                if (allCleared) {
                                    pendingMenuAction = 2;
                                    break;
                                }
                                setState(10);
                                break;
                            }
                            case 15:
                                setState(16);
                                break;
                            case 16:
                                pendingMenuAction = 2;
                                break;
                            default:
                                break;
                        }
                    }
                    clearInputFlags();
                    break;

                case 16:
                    Dialog.scroll(0);
                    clearInputFlags();
                    break;

                case 17:
                    if (fireHeld) {
                        setState(14);
                    }
                    clearInputFlags();
                    break;

                case 18:
                    // After the ranking message, selection is shown and the ranking opens;
                    // menuStep 1 tells onMenuEvent to credit the bonus on return.
                    if (!messageShowing) {
                        setState(10);
                        menuStep = 1;
                        pendingMenuAction = 3;
                    }
                    clearInputFlags();
                    break;

                case 19:
                    if (!messageShowing) {
                        setState(15);
                    }
                    clearInputFlags();
                    break;

                case 20:
                    Dialog.scroll(0);
                    clearInputFlags();
                    break;

                case 22:
                    Dialog.scroll(0);
                    menuList.update(elapsed, keyState);
                    clearInputFlags();
                    break;

                case 23:
                    if (fireHeld) {
                        setState(17);
                    }
                    clearInputFlags();
                    break;

                default:
                    break;
            }
        } catch (Throwable t) {
            showText("lu:" + t.toString());
        }
    }

    private final void showTotal() {
        setState(15);
    }

    /**
     * Up moves to the nearest unlocked slot above and otherwise wraps to the lowest-placed
     * unlocked one counting down from 3; down does the reverse, wrapping from 0. Fire confirms the
     * current slot.
     */
    private void moveSelection() {
        if (upHeld) {
            boolean isFind = false;
            for (int i = selectedSlot - 1; i >= 0; i--) {
                if (isSlotUnlocked(i)) {
                    selectedSlot = i;
                    isFind = true;
                    break;
                }
            }

            if (!isFind) {
                for (int j = 3; j > selectedSlot; j--) {
                    if (isSlotUnlocked(j)) {
                        selectedSlot = j;
                        break;
                    }
                }

            }
        }
        if (downHeld) {
            boolean isFind = false;
            for (int k = selectedSlot + 1; k < 4; k++) {
                if (isSlotUnlocked(k)) {
                    selectedSlot = k;
                    isFind = true;
                    break;
                }
            }
            if (!isFind) {
                for (int l = 0; l < selectedSlot; l++) {
                    if (isSlotUnlocked(l)) {
                        selectedSlot = l;
                        break;
                    }
                }
            }
        }
        if (fireHeld) {
            confirmSlot();
        }
    }

    /**
     * With the ranking entry chosen, the combined table 3 score is formatted into the ranking
     * message and state 18 shows it. With a level slot, its next level becomes selectedLevel and
     * the briefing opens.
     */
    private void confirmSlot() {
        boolean notFind = true;
        for (int i = 0; i < 4; i++)
            if (isSlotUnlocked(i)) {
                notFind = false;
                break;
            }
        if (notFind) {
            playMusic(41);
            pendingMenuAction = 2;
            return;
        }

        if (isSlotUnlocked(selectedSlot)) {
            if (selectedSlot == 3) {
                int values[] = highScores.getScoreRow(3, 0);
                String str = "" + values[0];
                ranking.message = ResourceLoader.getFormattedString(85, new String[]{
                        str
                });
                setState(18);
                return;
            }
            selectedLevel = slotLevelLists[selectedSlot][slotIndex[selectedSlot]];
            computeFlags();
            setState(11);
        }
    }

    /**
     * Example thresholds {0, 500, 0}: only bit 2 is set, so only category 1 is a goal; {-1, 0,
     * 200} sets bits 4 and 8.
     */
    private void computeFlags() {
        levelFlags = 0;
        if (levelThresholds[selectedLevel][0] > 0)
            levelFlags |= 1;
        if (levelThresholds[selectedLevel][1] > 0)
            levelFlags |= 2;
        if (levelThresholds[selectedLevel][2] > 0)
            levelFlags |= 4;
        if (levelThresholds[selectedLevel][0] < 0)
            levelFlags |= 8;
    }

    /**
     * Removes every soft key, then adds the set for the current state; states without a case are
     * left with none.
     */
    private void updateCommands() {
        softkeys.remove(helpCommand);
        softkeys.remove(cancelCommand);
        softkeys.remove(menuCommand);
        softkeys.remove(backCommand);
        softkeys.remove(retryCommand);
        softkeys.remove(confirmCommand);
        softkeys.remove(startCommand);

        switch (state) {
            case 8:
                softkeys.add(startCommand, backgroundImage);
                break;
            case 10:
                softkeys.add(menuCommand, null);
                softkeys.add(cancelCommand, null);
                return;

            case 13:
                softkeys.add(retryCommand, null);
                softkeys.add(cancelCommand, null);
                return;

            case 16:
            case 20:
                softkeys.add(confirmCommand, null);
                softkeys.add(backCommand, null);
                return;

            case 22:
                softkeys.add(menuCommand, null);
                return;
        }
    }

    /**
     * Counts frame time into frameTicks and forces a full repaint.
     */
    protected final void addFrameTime(int ms, int delta) {
        frameTicks += ms;
        Navigator.repaintAll = true;
    }

    /**
     * Board backdrop plus a red line at y 30, a yellow line at y 32 and a yellow line near the
     * bottom.
     */
    protected final void drawBackground(Graphics g) {
        clearScreen(g);
        g.setColor(0xbb0f00);
        g.fillRect(0, 0x1e, GameMIDlet.screenWidth, 2);
        g.setColor(0xffe63f);
        g.fillRect(0, 0x20, GameMIDlet.screenWidth, 2);

        g.fillRect(0, GameMIDlet.screenHeight - 20 - 1, GameMIDlet.screenWidth, 2);
    }

    /**
     * Draws the screen for the current state; the speech bubble is painted last, on top, whenever
     * a dialog is showing. A Throwable switches to the error screen.
     */
    public final void paintView(Graphics g, boolean repaint) {
        try {
            switch (state) {
                case 7:
                    Dialog.paint(g);
                    break;
                case 8:
                    scene.renderScene(g);
                    paintHud(g);
                    break;

                case 9:
                    paintLoading(g);
                    break;

                case 10:
                    paintLevelSelect(g);
                    break;

                case 11:
                    paintMenuScreen(g);
                    break;

                case 12:
                    paintInfoScreen(g);
                    break;

                case 13:
                    paintSlots(g, false);
                    break;

                case 14:
                    paintResults(g);
                    break;

                case 15:
                    paintStats(g);
                    break;

                case 16:
                    clearScreen(g);
                    Dialog.paint(g);
                    break;

                case 17:
                    paintSlots(g, true);
                    break;

                case 18:
                    paintMenuScreen(g);
                    break;

                case 19:
                    paintInfoScreen(g);
                    break;

                case 20:
                    clearScreen(g);
                    Dialog.paint(g);
                    break;
                case 22:
                    scene.renderScene(g);
                    // Tiles images[19] every 12 px over the frozen scene before drawing the pause
                    // menu.
                    for (int y = 0; y < GameMIDlet.screenHeight; y += 12) {
                        for (int x = 0; x < GameMIDlet.screenWidth; x += 12) {
                            g.drawImage(images[19], x, y, 20);
                        }
                    }
                    Navigator.repaintAll = true;
                    Dialog.paint(g);
                    break;
                case 23:
                    clearScreen(g);
                    scene.drawLogo(g);
                    paintTitle(g, 65);
                    paintHelpHint(g);
                    break;
                case 24:
                    g.setColor(0x010101);
                    g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    g.setFont(smallFont);
                    g.setColor(0xfefefe);
                    g.drawString(messageText, 0, 0, 20);
                    break;
                default:
                    break;
            }
            if (messageShowing)
                paintBubble(g);
        } catch (Throwable t) {
            showText("dd:" + t.toString());
        }
    }

    /**
     * Draws the dialog as a speech bubble: slot portrait above the box centre, a dark shadow
     * offset by half the box's x, grey border, white fill, and a tail whose 2 px rows widen by 1
     * px each.
     */
    private void paintBubble(Graphics g) {
        Image image;
        if (Navigator.getScreen() == 13) {
            image = images[2 + selectedSlot];
        } else {
            int slot = getSelectedSlot();
            image = images[2 + slot];
        }
        int tail = image.getHeight() >> 2;
        int imageX = Dialog.x + (Dialog.width >> 1);
        int tailBottom;
        int tailTop = (tailBottom = Dialog.y + 1) - tail;
        int tailX = imageX + (tail >> 1);
        int shadow = Dialog.x >> 1;
        g.drawImage(image, imageX, Dialog.y - (tail >> 2), 33);
        g.setColor(0);
        g.fillRoundRect(Dialog.x + shadow, Dialog.y + shadow, Dialog.width, Dialog.height, 30, 30);
        g.setColor(0x7f7f7f);
        g.fillRoundRect(Dialog.x, Dialog.y, Dialog.width, Dialog.height, 30, 30);
        g.setColor(0xffffff);
        g.fillRoundRect(Dialog.x + 1, Dialog.y + 1, Dialog.width - 2, Dialog.height - 2, 30, 30);
        // speech bubble tail
        int lineW = 1;
        for (int ly = tailTop; ly < tailBottom; ly += 2) {
            g.fillRect(tailX, ly, lineW, 2);
            lineW++;
        }
        g.setColor(0x7f7f7f);
        g.fillRect(tailX - 1, tailTop - 1, 1, tail + 1);
        g.drawLine(tailX - 1, tailTop - 1, tailX + (tail >> 1), tailTop + (tail - 1));
        Dialog.paint(g);
        Dialog.scroll(0);
    }

    /**
     * In-play overlay. Screen 15 shows a coloured bar with the message line, the portrait and the
     * points left to the target (the total once beaten); other screens list each active goal's
     * remaining amount. Then come the speed gauge, power flash, score popup, charge readout and
     * goal banner.
     */
    private void paintHud(Graphics g) {
        Image imageDigits = images[6];
        Image imageGauge = images[14];
        Image imagePower = images[15];
        // The digit strip images[6] has five frames side by side, one per category icon plus a
        // finished mark.
        int digitW = imageDigits.getWidth() / 5;
        int digitH = imageDigits.getHeight();
        int x, y;

        if (Navigator.getScreen() == 15) {
            int slot = getSelectedSlot();
            int bgcolor = 0;
            int textcolor = 0;
            switch (slot) {
                case 0:
                    bgcolor = 0xd4ba3e;
                    textcolor = 0x6e6120;
                    break;

                case 1:
                    bgcolor = 0x428d79;
                    textcolor = 0x6ce5c5;
                    break;

                case 2:
                    bgcolor = 0xcd2b53;
                    textcolor = 0xffb2c6;
                    break;

            }
            Image imageSlot = images[2 + slot];
            if (messageLines != null) {
                int width;
                int textX = ((width = imageSlot.getWidth()) >> 1) + (width >> 2);
                g.setColor(bgcolor);
                g.fillRect(0, 0, GameMIDlet.screenWidth, hudBarHeight);
                g.setColor(textcolor);
                drawText(messageLines[messageIndex], (GameMIDlet.screenWidth >> 1) + (textX >> 1),
                        hudBarHeight >> 1, GameMIDlet.screenWidth - textX, g, false);
            } else {
                g.setColor(bgcolor);
                g.fillRect(0, 0, GameMIDlet.screenWidth, hudBarHeight - 1);
            }
            g.setColor(0);
            g.fillRect(0, hudBarHeight - 1, GameMIDlet.screenWidth, 1);

            int width;
            int iconW = ((width = imageSlot.getWidth()) >> 1) + (width >> 2);
            g.setClip(0, 0, iconW, hudBarHeight - 1);
            g.setColor(0);
            g.fillRect(0, 0, iconW + 1, hudBarHeight);
            g.drawImage(imageSlot, iconW >> 1, hudBarHeight >> 1, 3);

            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            needsRedraw = false;

            int prevTotalScore = prevScores[1] + prevScores[2] + prevScores[3]
                    + prevScores[0];
            int totalScore = scores[1] + scores[2] + scores[3] + scores[0];
            int leftScore = targetScore - totalScore;
            int prevleftScore = targetScore - prevTotalScore;

            x = GameMIDlet.screenWidth >> 2;
            y = hudBarHeight + (GameMIDlet.screenHeight >> 5);
            if (leftScore > 0) {
                if (fadeTime > 0) {
                    // During a popup the number slides from the old value to the new: prev left
                    // 300, now 200 and fadeTime 500 show 250.
                    leftScore += (prevleftScore - leftScore) * fadeTime / 1000;
                }
                drawNumber(g, leftScore + "", x, y, 20, 0);
            } else {
                if (fadeTime > 0) {
                    totalScore -= ((totalScore - prevTotalScore) * fadeTime) / 1000;
                }
                drawNumber(g, totalScore + "", x, y, 20, 0);
            }
        } else {
            x = GameMIDlet.screenWidth >> 6;
            y = GameMIDlet.screenHeight >> 5;
            if ((levelFlags & 2) != 0) {
                drawSprite(g, images[6], x, y, 5, 1);
                paintSlotBar(g, 1, 1, y);
                y += images[6].getHeight();
            }
            if ((levelFlags & 1) != 0) {
                drawSprite(g, images[6], x, y, 5, 2);
                paintSlotBar(g, 0, 2, y);
                y += images[6].getHeight();
            }
            if ((levelFlags & 4) != 0) {
                drawSprite(g, images[6], x, y, 5, 3);
                paintSlotBar(g, 2, 3, y);
                y += images[6].getHeight();
            }
            if ((levelFlags & 8) != 0) {
                drawSprite(g, images[6], x, y, 5, 2);
                paintSlotBar(g, 3, 2, y);
            }

        }

        // speed gauge
        int gaugeW = imageGauge.getWidth();
        // The gauge image has two halves: the first draw shows one half at full width, the second
        // shows the other half clipped to speedGaugeWidth.
        int halfH = imageGauge.getHeight() >> 1;
        x = GameMIDlet.screenWidth - gaugeW - (GameMIDlet.screenWidth >> 5);
        if (Navigator.getScreen() == 13) {
            y = GameMIDlet.screenHeight >> 5;
        } else {
            y = hudBarHeight + (GameMIDlet.screenHeight >> 5);
        }
        // Width grows with the square of speed: speed 31666 fills it, 15833 fills about a quarter;
        // the intermediate division keeps the product in int range.
        int speedGaugeWidth = gaugeW * (scene.getDisplaySpeed() * scene.getDisplaySpeed() / 31666)
                / 31666;
        g.setClip(x, y + (halfH >> 1), gaugeW, halfH);
        g.drawImage(imageGauge, x, y + (halfH >> 1), 20);

        g.setClip(x, y + (halfH >> 1), speedGaugeWidth, halfH);
        g.drawImage(imageGauge, x, y - halfH + (halfH >> 1), 20);

        if (flashTime > 0) {
            int powerW = imagePower.getWidth();
            int frameH = imagePower.getHeight() / 3;
            // Three-frame vertical strip advancing every 128 ms.
            int powerYOffset = (frameTicks >> 7) % 3 * frameH;

            g.setClip(x, y, powerW, frameH);
            g.drawImage(imagePower, x, y - powerYOffset, 20);
        }

        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

        if (fadeTime > 0) {
            int exFrom;
            if (Navigator.getScreen() == 13) {
                int top = GameMIDlet.screenHeight >> 5;
                if (showSign) {
                    top += images[6].getHeight();
                }
                exFrom = (GameMIDlet.screenHeight >> 1) - top;
            } else {
                int top = hudBarHeight + (GameMIDlet.screenHeight >> 5);
                exFrom = (GameMIDlet.screenHeight >> 1) - top;
            }

            // exFrom starts at 0 while fadeTime is 1000 and grows to the full distance, so the
            // popup rises from the centre toward the goal list.
            int y1 = images[0].getHeight();
            exFrom = (1000 - fadeTime) * exFrom / 1000;
            x = GameMIDlet.screenWidth >> 1;
            y = (GameMIDlet.screenHeight >> 1) - exFrom;
            int numW = drawNumber(g, displayValue + "", x, y, 17, 0);
            drawSprite(g, imageDigits, x - (numW >> 1) - digitW, y - ((digitH >> 1) - (y1 >> 1)), 5,
                    highlightIndex);
        }

        if ((Navigator.getScreen() == 15 || (levelFlags & 4) == 4)
                && chargeActive) {
            int n = chargeTicks * 80 / 1000;
            int speedBonus = n * chargeSpeed / 33333;
            x = GameMIDlet.screenWidth >> 1;
            y = (GameMIDlet.screenHeight >> 1) + hudHeight;
            int numW = drawNumber(g, speedBonus + "", x, y, 17, 0);
            drawSprite(g, imageDigits, x - (numW >> 1) - digitW, y, 5, 3);
        }
        // Bit 0x100 of frameTicks makes the banner blink 256 ms on and 256 ms off.
        if (bannerTime > 0 && (frameTicks & 0x100) != 0) {
            g.drawImage(images[18], GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight
                    - images[18].getHeight(), 3);
        }
    }

    /**
     * Draws what is left to reach a goal (300 for slot 3). Only the highlighted category animates
     * from its previous value during a popup, and a met goal shows frame 4 of the icon strip
     * instead of a number.
     */
    private final void paintSlotBar(Graphics g, int slot, int scoreIndex, int y) {
        int digitW = images[0].getWidth() / 10;
        int imgDigitW = images[6].getWidth() / 5;
        int maxScore = slot == 3 ? 300
                : levelThresholds[selectedLevel][slot];
        int leftScore = maxScore - scores[scoreIndex];
        int prevleftScore = maxScore - prevScores[scoreIndex];
        if ((leftScore > 0 || prevleftScore > 0 && fadeTime > 0)
                && scoreIndex == highlightIndex && fadeTime > 0) {
            leftScore += (prevleftScore - leftScore) * fadeTime / 1000;
        }
        if (leftScore > 0) {
            drawNumber(g, leftScore + "", imgDigitW + digitW * 4, y, 24, 0);
            return;
        }
        drawSprite(g, images[6], imgDigitW + digitW, y, 5, 4);
    }

    /**
     * Selection list of four rows: a coloured box with portrait and level markers for each open or
     * finished slot, the selected one blinking. Rows share three quarters of the height below the
     * title bar: for totalH 138, each row is 25 px high and the gaps are 9 px.
     */
    private final void paintLevelSelect(Graphics g) {
        Image imgSlot = images[1];
        int slotW = GameMIDlet.screenWidth * images[2].getWidth() / images[2].getHeight();
        int totalH = GameMIDlet.screenHeight - (hudHeight << 1);
        int slotX = (GameMIDlet.screenWidth >> 1) - (slotW >> 1);
        int blink = (frameTicks >> 7) % 3;
        clearScreen(g);

        int w = images[2].getWidth();

        int slotH = (totalH >> 1) + (totalH >> 2) >> 2;
        int gap = totalH - (slotH << 2) >> 2;
        int slotY = hudHeight + gap;
        for (int i = 0; i < 4; i++) {
            int iconW = (w >> 1) + (w >> 2);
            int bgColor = 0;

            switch (i) {
                case 0:
                    bgColor = 0xd4ba3e;
                    break;

                case 1:
                    bgColor = 0x428d79;
                    break;

                case 2:
                    bgColor = 0xcd2b53;
                    break;

                case 3:
                    bgColor = 0x365c9c;
                    break;

            }

            boolean finished = false;
            // A finished slot is still drawn but never shows the selector or the blinking marker.
            if (i != 3 && slotIndex[i] >= slotLevelLists[i].length) {
                finished = true;
            }
            if (finished || isSlotUnlocked(i)) {
                g.setColor(bgColor);
                g.fillRect(slotX, slotY, slotW, slotH);
                g.setClip(slotX, slotY, iconW, slotH);
                g.drawImage(images[2 + i], slotX + (iconW >> 1), slotY + (slotH >> 1), 3);
                g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

                g.setColor(0xffffff);
                g.drawRect(slotX, slotY, slotW, slotH);

                g.fillRect(slotX + iconW + 1, slotY + 1, 1, slotH);
                g.setColor(0);
                g.drawRect(slotX - 1, slotY - 1, slotW + 2, slotH + 2);

                if (selectedSlot == i && !finished) {
                    drawSprite(g, imgSlot, slotX
                            - ((imgSlot.getWidth() / 3) >> 1), slotY
                            - (imgSlot.getHeight() >> 1), 3, blink);
                }

                int step = (slotW - iconW) / 7;
                int drawH = images[7].getHeight();
                int x = slotX + iconW + (step >> 1);
                int y = slotY + (slotH >> 1) + (slotH & 1);
                if (i < 3) {
                    int levelCount = slotLevelLists[i].length;
                    // Marker frame 1 for completed levels, blinking for the next one when
                    // selected, frame 0 for the rest.
                    for (int j = 0; j < slotIndex[i]; j++) {
                        drawSprite(g, images[7], x, y - (drawH >> 1), 2, 1);
                        x += step;
                    }

                    if (selectedSlot == i && !finished) {
                        int frame = frameTicks >> 7 & 1;
                        drawSprite(g, images[7], x, y - (drawH >> 1), 2, frame);
                        int nextX = x + step;
                        for (int j = slotIndex[i] + 1; j < levelCount; j++) {
                            drawSprite(g, images[7], nextX, y - (drawH >> 1), 2, 0);
                            nextX += step;
                        }
                    } else {
                        for (int j = slotIndex[i]; j < levelCount; j++) {
                            drawSprite(g, images[7], x, y - (drawH >> 1), 2, 0);
                            x += step;
                        }
                    }
                } else {
                    int frame = 0;
                    int n = images[16].getHeight();

                    if (selectedSlot == i) {
                        frame = frameTicks >> 7 & 1;
                    }
                    if (frame == 0) {
                        g.drawImage(images[16], x, y - (n >> 1), 20);
                    }
                }

                slotY += slotH + gap;
            }

        }
        paintTitle(g, 50 + selectedSlot);
    }

    /**
     * Star rows per category for the current slot: filled stars up to the earned level, empty up
     * to capacity. With flag (state 17), the last earned star blinks when this level awards that
     * category.
     */
    private final void paintSlots(Graphics g, boolean flag) {
        Image img1 = images[6];
        Image img2 = images[7];

        int slot = getSelectedSlot();
        clearScreen(g);

        if (flag)
            paintTitle(g, 68);
        else {
            paintTitle(g, 50 + slot);
        }

        int iconW = img1.getWidth() >> 2;
        int iconH = img1.getHeight();
        int starW = img2.getWidth() >> 1;
        int starH = img2.getHeight();
        int top = (img1.getHeight() << 2) + (GameMIDlet.screenHeight >> 1);
        int rowW = starW * 6 + iconW;
        int itemGap = iconH >> 3;
        int spacing = ((GameMIDlet.screenWidth * 3 >> 2) - rowW) / 6;
        int cx = GameMIDlet.screenWidth >> 3;
        int cy = (GameMIDlet.screenHeight >> 1) - (top + itemGap * 5 >> 1) + hudHeight;

        for (int catId = 0; catId < 4; catId++) {
            if (slotCounts[slot][catId] > 0) {
                drawSprite(g, img1, cx, cy, 5, catId);
                int x = cx + iconW + spacing;
                int starY = cy + itemGap + (iconH >> 1) - (starH >> 1);

                int capacity = slotCounts[slot][catId];
                int earned = slotLevels[slot][catId];

                if (flag) {
                    for (int j = 0; j < earned; j++) {
                        if (j == earned - 1
                                && slotStars[selectedLevel][catId] > 0) {
                            // the star just earned blinks
                            drawSprite(g, img2, x, starY, 2, (frameTicks >> 7) & 1);
                        } else {
                            drawSprite(g, img2, x, starY, 2, 1);
                        }
                        x += starW + spacing;
                    }

                    for (int j = earned; j < capacity; j++) {
                        drawSprite(g, img2, x, starY, 2, 0);
                        x += starW + spacing;
                    }
                } else {
                    for (int j = 0; j < earned; j++) {
                        drawSprite(g, img2, x, starY, 2, 1);
                        x += starW + spacing;
                    }

                    for (int j = earned; j < capacity; j++) {
                        drawSprite(g, img2, x, starY, 2, 0);
                        x += starW + spacing;
                    }
                }
                cy += iconH + itemGap;
            }
        }
        if (state == 17) {
            paintHelpHint(g);
        }
    }

    /**
     * Score count: each row shows its category's share of the progress animation, then a shadowed
     * line and the running total of the values shown.
     */
    private final void paintResults(Graphics g) {
        int areaH = GameMIDlet.screenHeight - hudHeight;
        int digitH = images[0].getHeight();

        int h = (digitH << 2) + (digitH << 1);
        h += 2;
        int gap;
        if ((gap = areaH - h >> 3) < 0)
            gap = 0;
        int lineW = GameMIDlet.screenWidth - (digitH << 1);
        int left = (GameMIDlet.screenWidth >> 1) - (lineW >> 1);
        int right = (GameMIDlet.screenWidth >> 1) + (lineW >> 1);
        int y = hudHeight + (gap << 1);
        clearScreen(g);
        paintTitle(g, 49);
        int shown[] = new int[4];
        // Same 750 ms rows as tick: progress 1200 shows all of scores[0] and 450/750 of scores[1].
        switch (progress / 750) {
            case 0:
                shown[0] = scores[0] * progress / 750;
                break;

            case 1:
                shown[0] = scores[0];
                shown[1] = scores[1] * (progress - 750) / 750;
                break;

            case 2:
                shown[0] = scores[0];
                shown[1] = scores[1];
                shown[2] = scores[2] * (progress - 1500) / 750;
                break;

            case 3:
                shown[0] = scores[0];
                shown[1] = scores[1];
                shown[2] = scores[2];
                shown[3] = scores[3] * (progress - 2250) / 750;
                break;

            default:
                shown[0] = scores[0];
                shown[1] = scores[1];
                shown[2] = scores[2];
                shown[3] = scores[3];
                break;

        }
        int total = shown[0] + shown[2] + shown[3] + shown[1];
        int iconH = images[6].getHeight();
        for (int category = 0; category < 4; category++) {
            drawSprite(g, images[6], left, y, 5, category);
            drawNumber(g, shown[category] + "", right, y + iconH - digitH, 24, 0);
            y += digitH + gap;
        }
        g.setColor(0xffffff);
        g.fillRect(left, y, lineW, 1);
        g.setColor(0);
        g.fillRect(left + 1, y + 1, lineW, 1);

        y += 2;
        g.drawImage(images[17], left, y + iconH - digitH, 20);
        drawNumber(g, total + "", right, y + iconH - digitH, 24, 0);

        paintHelpHint(g);
    }

    private final void paintMenuScreen(Graphics g) {
        clearScreen(g);
        paintTitle(g, 61);
    }

    private final void paintInfoScreen(Graphics g) {
        clearScreen(g);
        paintTitle(g, 62);
    }

    /**
     * Switches to error state 24, where the text is drawn in small white letters on black.
     */
    public final void showText(String s) {
        state = 24;
        messageText = s;
    }

    /**
     * Total picture: the mosaic fills its 7×5 cells in the order of mosaicOrder. Cells below computeBarFill
     * of the current sum are shown, and those at or above the previous total's count slide in over
     * the first second; odd rows are offset by half a cell.
     */
    private final void paintStats(Graphics g) {
        clearScreen(g);
        paintTitle(g, 67);
        Image imageMosaic = images[13];
        Image imageFrame = images[11];
        Image imageLabel = images[12];

        int currentTotal = bestScores[0] + bestScores[1] + bestScores[2]
                + bonus;
        int width = imageFrame.getWidth();
        int rowStep = imageLabel.getHeight() * 2 / 5;
        int pictureH = imageFrame.getHeight() + 4 * rowStep + imageLabel.getHeight();
        int x = (GameMIDlet.screenWidth >> 1) - (width >> 1);
        int y = hudHeight + ((GameMIDlet.screenHeight - hudHeight >> 1) - (pictureH >> 1));
        g.drawImage(imageFrame, x, y, 20);
        g.setColor(0x606060);
        g.drawRect(x - 1, y - 1, width + 1, pictureH + 1);
        g.setColor(0xe5e5e5);
        g.drawRect(x - 2, y - 2, width + 3, pictureH + 3);
        g.setColor(0);
        g.drawRect(x - 3, y - 3, width + 5, pictureH + 5);

        int cellW = imageMosaic.getWidth() / 7;
        int cellH = imageMosaic.getHeight() / 5;

        int filled = computeBarFill(currentTotal, 32);
        int filledBefore = computeBarFill(totalScore, 32);
        int rowY = y + imageFrame.getHeight();
        for (int row = 0; row < 5; row++) {
            int rowShift = ((row & 1) == 0) ? (cellW >> 1) : 0;
            for (int column = 0; column < 7; column++) {
                byte order;
                // mosaicOrder holds each cell's fill order, so a cell appears once the fill count
                // exceeds its number; -1 cells are never drawn.
                if ((order = mosaicOrder[row][column]) != -1 && order < filled) {
                    if (order >= filledBefore) {
                        // newly earned cells slide in
                        int slide;
                        if (frameTicks < 1000) {
                            slide = cellH - frameTicks * cellH / 1000;
                        } else {
                            slide = 0;
                        }
                        int sx = x + column * cellW + rowShift;
                        g.setClip(sx, rowY - cellH + slide, cellW, cellH - slide);
                        g.drawImage(imageMosaic, sx - column * cellW, rowY - row * cellH - cellH + slide, 20);
                        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    } else {
                        int sx = x + column * cellW + rowShift;
                        g.setClip(sx, rowY - cellH, cellW, cellH);
                        g.drawImage(imageMosaic, sx - column * cellW, rowY - row * cellH - cellH, 20);
                        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    }
                }
            }
            g.drawImage(imageLabel, x, rowY, 20);
            rowY += rowStep;
        }

        g.setColor(0xffff00);
        int scrollingWidth = (width * 5) / 7;
        drawText(scoreText, (GameMIDlet.screenWidth >> 1),
                y + imageFrame.getHeight() / 4, scrollingWidth, g, true);
        paintHelpHint(g);
    }

    /**
     * Maps a score onto a number of cells: the first 20 % over 0–3000 points, the other 80 % over
     * 3000–7800, and full above 7800. Any positive score gives at least one cell. Example 32 cells:
     * 1500 gives 3 cells and 5400 gives 6 + 13 = 19.
     */
    private final int computeBarFill(int score, int cells) {
        int firstCells = cells * 20 / 100;
        int otherCells = cells - firstCells;
        int filled;
        if (score > 7800) {
            filled = cells;
        } else {
            if (score < 3000)
                filled = (score * firstCells) / 3000;
            else
                filled = firstCells;
            if (score >= 3000)
                filled += ((score - 3000) * otherCells) / 4800;
            if (filled == 0 && score > 0)
                filled++;
        }
        return filled;
    }

    /**
     * Draws text centred in a clipped box of the given width. Text that fits is drawn as is;
     * longer text moves back and forth by its overflow plus four "w" widths as frameTicks
     * advances.
     */
    private final void drawText(String text, int cx, int cy, int width, Graphics g, boolean bold) {
        int charW;
        int height;
        int textW;
        if (bold) {
            g.setFont(boldFont);
            charW = boldFont.stringWidth("w");
            height = boldFont.getHeight();
            textW = boldFont.stringWidth(text);
        } else {
            g.setFont(plainFont);
            charW = plainFont.stringWidth("w");
            height = plainFont.getHeight();
            textW = plainFont.stringWidth(text);
        }
        int top = cy - (height >> 1);
        g.setClip(cx - (width >> 1), top, width, height);
        int left = cx - (textW >> 1);
        int overflow;
        if ((overflow = textW - width) < 0) {
            g.drawString(text, left, top, 20);
        } else {
            // text wider than the box scrolls back and forth
            int range = overflow + (charW << 2);
            int offset;
            // Offset runs 0 to 2·range and is folded back above range, which makes the movement a
            // ping-pong.
            if ((offset = (frameTicks * charW >>> 8) / 3 % (range << 1)) > range) {
                offset = (range << 1) - offset;
            }
            g.drawString(text, left - (offset - (range >> 1)), top, 20);
        }
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * Drawn only when no dialog is open, since the dialog covers the bottom area.
     */
    private final void paintHelpHint(Graphics g) {
        if (!messageShowing)
            Dialog.drawHint(g, (GameMIDlet.screenWidth >> 1) - 6,
                    GameMIDlet.screenHeight - (GameMIDlet.screenHeight >> 4) - 6,
                    true);
    }

    /**
     * Draws frame picIndex of an image holding numPics equal frames side by side, by clipping to
     * one frame and shifting the image left by picIndex widths.
     */
    private void drawSprite(Graphics g, Image img, int tx, int ty, int numPics, int picIndex) {
        int w = img.getWidth() / numPics;
        int h = img.getHeight();
        int sy = picIndex * w;
        g.setClip(tx, ty, w, h);
        g.drawImage(img, tx - sy, ty, 20);
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * Draws digit characters from a ten-frame strip. Datum bit 0x10 aligns to the top, otherwise
     * it centres vertically; bit 8 aligns right, otherwise it centres horizontally. Returns the
     * drawn width. Example "42" with 8 px frames at x 100, centred: the clip starts at 92 and the
     * strip is drawn at 60, so frame 4 lands there.
     */
    private int drawNumber(Graphics g, String sNumber, int tx, int ty, int datum, int picIndex) {
        Image img = images[picIndex];
        char aChar[] = sNumber.toCharArray();
        int frameWidth = img.getWidth() / 10;
        int frameHeight = img.getHeight();

        int topOffset;
        if ((datum & 0x10) != 0)
            topOffset = 0;
        else
            topOffset = frameHeight >> 1;
        int leftOffset;
        if ((datum & 8) != 0)
            leftOffset = aChar.length * frameWidth;
        else
            leftOffset = aChar.length * frameWidth >> 1;
        for (int i = 0; i < aChar.length; i++) {
            g.setClip(tx - leftOffset + i * (frameWidth + charSpacing), ty - topOffset, frameWidth,
                    frameHeight);

            g.drawImage(img, tx - leftOffset - (aChar[i] - 48 - i) * frameWidth + i
                    * charSpacing, ty - topOffset, 20);

            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
        return aChar.length * frameWidth;
    }

    /**
     * Title bar from left and right caps with the middle tile repeated; a partial last tile is
     * clipped. The title string is fetched only when the id changes.
     */
    private void paintTitle(Graphics g, int titleId) {
        if (lastMenuId != titleId) {
            lastMenuId = titleId;

            levelTitle = ResourceLoader.getString(lastMenuId);
        }

        int i = 0;
        int j = 0;
        Image imgStart = images[8];
        Image imgMid = images[9];
        Image imgEnd = images[10];
        g.drawImage(imgStart, 0, 0, 20);
        g.drawImage(imgEnd, GameMIDlet.screenWidth, 0, 24);
        int titleW = imgStart.getWidth();
        int midW = imgMid.getWidth();
        int midH = imgMid.getHeight();
        int midMaxW = GameMIDlet.screenWidth - titleW - imgEnd.getWidth();
        i = midMaxW / midW;
        for (j = 0; j < i; j++) {
            g.drawImage(imgMid, titleW + j * midW, 0, 20);
        }
        j = midMaxW % midW;
        if (j != 0) {
            g.setClip(titleW + i * midW, 0, j, midH);
            g.drawImage(imgMid, titleW + i * midW, 0, 20);
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
        g.setColor(0);
        int y = hudHeight >> 1;

        drawText(levelTitle, GameMIDlet.screenWidth >> 1, y, GameMIDlet.screenWidth * 8 / 10, g, true);
    }

    /**
     * Fills the backdrop colour and draws the board with the wobble refreshed, so every screen
     * that calls it animates the board.
     */
    private void clearScreen(Graphics g) {
        g.setColor(0x629ace);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        updateWobble();
        drawBoard(g);
    }

}
