/*
 * Runs one MIDP game screen through its phases: a timed splash, world cards, a loading bar, the
 * animated play view drawn from the state in progress, list menus, message panels and an options
 * list, chosen by the int screen. Key and command handlers only record intent in pendingKey, dirX
 * and dirY. update consumes that intent in logic steps of at least 40 ms, dispatching to
 * handleSelect or handleCancel before the per-screen logic, and paint draws whatever screen now
 * holds. screenImage is shared: it holds the pre-drawn room, or a frozen scene snapshot while a
 * panel is open. World progress and mission flags persist through Store records.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Party extends GameMIDlet implements Game {

    /**
     * Splash phase: -1 when no splash is running, 0 the first image, 1 the text pages, 2 the
     * closing image. Unless it is -1, keyPressed treats every key as a splash skip.
     */
    private int introState = -1;
    /**
     * Deadline of the current splash phase, on the now clock passed to splashStep.
     */
    private int introTimer = -1;
    /**
     * Set by any key while the splash runs. Phases 1 and 2 end early on it, but phase 0 clears it
     * before testing, so a key has no effect there.
     */
    private boolean introSkip = false;

    private Image introImage = null;
    private Image outroImage = null;
    /**
     * Set by splashStep on each call in phases 0 and 1, which includes the switch into phase 2.
     * paintSplash draws only while it is set and then clears it.
     */
    private boolean introDirty = false;

    /**
     * Pending exit read by handOnLeave. 1 and 2 call menu.show with that number, 3 goes to the
     * share state, 4 sets Store state 2, and 0 does nothing. handOnLeave copies it into lastState
     * and resets it to 0.
     */
    private int nextState = 0;
    /**
     * nextState of the last leave. A value of 3 marks a return from the share state, which enter,
     * resumed and interrupted check for.
     */
    private int lastState;

    private Command cmdContinue;
    private Command cmdBack;
    private Command cmdSelect;
    private Command cmdYes;
    private Command cmdNo;
    private Command cmdClose;
    private Command cmdResume;
    private Command cmdBuy;
    private Command cmdPlay;
    private Command cmdUse;
    private Command cmdChord;
    /**
     * Sound choice, mirrored in settings slot 3 as 0 for on and 1 for off.
     */
    private boolean soundOn = true;
    /**
     * Static 256-step sine table filled by initTables, with a peak of about 65536. It is read only
     * through sin() and cos().
     */
    private static int[] sinTable;
    /**
     * Six x edges of the five wall bands in roadTypes, set by initScreen. drawRoom sets entry 0 to
     * 0.
     */
    private static int[] bandX;
    private int[] wobbleX;
    private int[] wobbleY;
    /**
     * Level per floor tile in row-major order, for at most 25 tiles. drawTiles uses level >> 8 as
     * the barImages index, so levels must stay below barImages.length * 256.
     */
    private int[] tileLevels;
    private int offsetX;
    private int offsetY;
    /**
     * Lowest y drawn for the scene: GameMIDlet.c_4, or camY + 149 when c_4 exceeds the 149-pixel
     * room height.
     */
    private int clipBottom;
    /**
     * Play time in ms summed by updateScene. The phases of tiles, lights, glows, sparks and the
     * 500 ms blinking are all taken from it.
     */
    private int tick;
    /**
     * Play ms not yet spent on whole-second logic. Each full 1000 runs progress.runSecond() once.
     */
    private int stepAcc;
    /**
     * True while any spark lies inside the range 0–65536. updateSparks and drawSparks do nothing
     * while it is false.
     */
    private boolean sparksOn;
    /**
     * Wall baseline y in screenImage, set by drawRoom from horizonY and bandX[1].
     */
    private int roadY;
    private int msgX;
    private int msgY;
    private int msgW;
    private int msgH;
    private int pageX;
    private int pageY;
    private int pageW;
    private int pageH;
    /**
     * Top y of the floor grid in screenImage. initScreen sets it to 45, and drawRoom and drawRays
     * build on it.
     */
    private int horizonY;
    /**
     * Play ms counted while progress.heldOfKind(1, 0) is not -1. It returns to 0 when item 3, 4 or
     * 5 is bought.
     */
    private int effectTime;
    private int[] spikeX;
    private int[] spikeY;
    private int[] spikeT;
    /**
     * One entry per pixel of the stage rectangle's width, taken from column 3 of
     * stageSprite.a_2()[0]. World 2 keeps bar heights of 0–512 here and world 1 keeps line offsets
     * of -512–512.
     */
    private int[] waveAmp;
    /**
     * Number of live sparks, at most 15; playChord adds 6 at a time.
     */
    private int sparkCount;
    /**
     * Spark positions in units of 1/65536 of GameMIDlet.b_3 and c_4. A sparkY of 65536 is the
     * bottom edge.
     */
    private int[] sparkX;
    private int[] sparkY;
    /**
     * Upward speed per spark. updateSparks subtracts elapsed from it each step, and playChord adds
     * progress.random(1500).
     */
    private int[] sparkVel;
    /**
     * Wrapped title lines of the open list panel, scrolled by scrollB.
     */
    private String[] pageLines;
    /**
     * Wrapped label lines for each row of the open list. It is null when no list is built, which
     * handleSelect forces after a purchase.
     */
    private String[][] rowLines;
    private String[] rowValues;
    /**
     * lineH is the height of font, used for list rows and the play-view menu label. fontH is the
     * height of bodyFont, used for titles and card text.
     */
    private int lineH;
    private int fontH;
    /**
     * Width of the price column, six zero-digit widths. showMenu takes it off the label width on
     * every screen but options.
     */
    private int colWidth;
    private Font font;
    private Font bodyFont;
    private int rowCount;
    /**
     * Scroll clocks in ms passed to scrollOffset: scrollA for the selected row's lines and scrollB
     * for the title. update wraps each of them after one full cycle.
     */
    private int scrollA;
    private int scrollB;
    /**
     * Number of rows that fit the list panel, computed by showMenu.
     */
    private int visibleRows;
    /**
     * Wrapped label of each menuRows entry. paint draws the one for selMenu under the play view.
     */
    private String[][] menuText;
    /**
     * Index into menuRows, changed with left and right in play; it wraps at both ends.
     */
    private int selMenu;
    /**
     * Selected row of the open list. showMenu starts it at the first row that isSelectable
     * accepts.
     */
    private int selRow;
    /**
     * Height of upArrow. showMenu reserves it twice in the panel height for the scroll arrows.
     */
    private int sepH;
    /**
     * True when the open list has a price or points column, which is every list except options.
     */
    private boolean hasValues;
    /**
     * Scene draw offsets produced by updateCamera. camX is the negated horizontal scroll, and camY
     * already includes topBarH.
     */
    private int camX;
    private int camY;
    /**
     * Camera target in 1/8 pixel. Held direction keys add dirX or dirY once per ms, so the view
     * moves 125 pixels a second.
     */
    private int tiltX;
    private int tiltY;
    private int menuIdle = 0;
    /**
     * Argument of the last showHint call, or -1 before any. update and paint look for 0, the
     * first-run intro hint.
     */
    private int lastHint = -1;
    /**
     * Queued action: 1 for select, 2 for cancel, 0 for none. Keys, commands, events and paint set
     * it, and update runs handleSelect or handleCancel on it.
     */
    private int pendingKey;
    /**
     * Current screen: 1 is the play view, 2–5 and 12 are lists built by openMenu, 6 is options, 7
     * the world cards, 8 and 13 message panels, and 11 loading. keyPressed and update ignore 10.
     */
    private int screen;
    private boolean gameRunning;
    /**
     * Result of progress.runSecond(). Index 0 holds the event kind or -1, and index 1 holds an
     * item id for kinds 0, 2 and 14; kinds 2 and 14 are skipped when it is -1.
     */
    private int[] event = new int[2];
    /**
     * Page of the options screen: 0 is the list and 1 is the restart confirm message.
     */
    private int subScreen;
    /**
     * Ms since the open list or message appeared. drawPanel grows the panel over the first 500 ms,
     * and select or back on it wait until then.
     */
    private int screenTimer = 0;
    /**
     * Unit type per slot of slotSprite.a_2(): -1 is empty, 0 or 1 is the first type (chosen by
     * slot parity), 8 is the special sprite, and any other value v is type v - 1.
     */
    private int[] unitSlots;
    /**
     * Per-unit values from unitSprites[k].f(), read on the first world load only. updateMusic
     * scales them by tempo.
     */
    private int[] unitSpeed;
    /**
     * Set when a panel opens. The next paint draws the full scene into screenImage, which then
     * stays as the panel's backdrop.
     */
    private boolean needRedraw;
    /**
     * Set when play resumes. The next paint rebuilds the bare room in screenImage before drawing
     * the scene.
     */
    private boolean redrawAll;
    private c[] unitSprites;
    private c[] trackSprites;
    private c beamSprite;
    private c[] explosionSprites;
    private c specialSprite;
    private c[] playerSprites;
    private c beatSprite;
    private c scoreSprite;
    private c[] cardSprites;
    private c[] effectSprites;
    private c stageSprite;
    private c tailSprite;
    private c[] targetSprites;
    private c floorSprite;
    private c crowdSprite;
    private c[] turretSprites;
    private c flashSprite;
    private c[] decorSprites;
    private int[] gridX;
    private int[] gridY;
    private c rollSprite;
    private c slotSprite;
    private Image[] trendImages;
    private Image[] hudImages;
    private Image[] iconImages = new Image[4];
    private Image[] pipImages;
    private Image[] floorImages;
    private Image[] wallImages;
    private Image[] wallAltImages;
    private Image[] wallTopImages;
    private Image[] barImages;
    private Image[] bubbleImages;
    private Image[] sparkImages;
    private Image upArrow;
    private Image downArrow;
    private Image leftEdge;
    private Image rightEdge;
    private Image leftArrow;
    private Image rightArrow;
    private Image screenImage;
    private Image[] lightImages;
    private Image[] glowImages;
    private Image[] ringImages;
    /**
     * World state and rules. It stays null until the first world load calls initProgress.
     */
    Club progress;
    /**
     * Ms since selMenu last changed. Left and right are ignored until it reaches 400.
     */
    private int menuSwitchTime;
    /**
     * Ms left of the second player sprite. Event 10 sets it to 3000.
     */
    private int playerBoost;
    /**
     * Height of the HUD bar. loadLevel sets it to 2 more than the taller of lineH and
     * scoreSprite.e().
     */
    private int topBarH = 13;
    /**
     * Rows of the open list: column 0 is the id and column 1 the label text id. For kind 2 it
     * holds a copy of shopRows with ids rewritten.
     */
    private int[][] activeTable;
    /**
     * Whether hints show. It is saved both in the missions record and in settings slot 11.
     */
    private boolean hintsOn = true;
    /**
     * Hints 11 and 13 each show at most once per instance of this class.
     */
    private boolean chordHintShown;
    private boolean crowdHintShown;
    /**
     * Tutorial stage from 0 to 10, saved in the missions record. Purchases set odd values, update
     * moves each odd value to the next even one, and 10 unlocks the remaining menu rows.
     */
    private int stage;
    /**
     * Six jagged lines drawn over the dark alert: a position and a time counting down from at most
     * 511 ms. The time also sets each line's brightness and length.
     */
    private int[] dustX = new int[6];
    private int[] dustY = new int[6];
    private int[] dustT = new int[6];
    /**
     * Menu ms from menuStep. It counts up, and in Store state 4 counts down from at most 500.
     * World cards take select only above 500.
     */
    private int fillTime;
    private boolean screenInit;
    /**
     * Current world, 0 to 2. It picks the record name, art set, missions and stage drawing.
     */
    private int world;
    /**
     * Value from 0 to 2, raised by done missions with reward 1000 or 1001. World unlock rows can
     * be bought only while cleared is below it.
     */
    private int unlockLevel;
    /**
     * Ms left of the world card slide-in: 800 at each card change, counting down to 0. Left, right
     * and select on the cards wait for 0.
     */
    private int cardSlide;
    /**
     * Ms the first-run intro message has been open.
     */
    private int introTime;
    /**
     * True for the alert started by event 8 and false for event 9. It chooses the shake strength
     * and the closing hint.
     */
    private boolean bonusMode;
    /**
     * In play, true when direction keys move the camera and false when they browse menuRows.
     */
    private boolean viewMode;
    /**
     * Per type, the units now in slots and the units wanted this second. update rebuilds both.
     */
    private int[] unitCount = new int[10];
    private int[] unitCap = new int[10];
    /**
     * Set by initScreen when the screen is narrower than 128 or shorter than 149 below topBarH, so
     * the camera scrolls on that axis.
     */
    private boolean scrollH;
    private boolean scrollV;
    private boolean cheatActive = false;
    /**
     * Index of the next cheatCode char to match.
     */
    private int cheatPos;
    private int pageIndex;
    private String[] introTitle;
    private String[][] introPages;
    /**
     * Points and money of each world at the moment it was left for the next one.
     */
    private int[] worldMoney = new int[3];
    private int[] worldPoints = new int[3];
    /**
     * Bytes of resource 335 that come before the start data, as returned by progress.readItems.
     */
    private int saveOffset;
    /**
     * Set to 1000 by playChord and lowered by elapsed in updateScene.
     */
    private int chordTimer;
    private String digits = "0123456789";
    /**
     * Pixel width of each digit in font.
     */
    private int[] charW;
    /**
     * Wrapped card text per world, built once by loadCommon.
     */
    private String[][] worldText;
    /**
     * Set when a gating hint is shown for a menu row. The next select on that row opens its list
     * and clears it.
     */
    private boolean hintShown;
    /**
     * Set by drawCrowd when extra crowd figures first appear. update then shows hint 13 once.
     */
    private boolean crowdHint;
    /**
     * Ms left of the beat icons shown over matching units and the track sprite after a track
     * purchase.
     */
    private int beatFlash;
    /**
     * Ms left of the alert; play logic freezes while it is above 0. lastAlert holds the value from
     * before the last step.
     */
    private int alertTimer;
    private int lastAlert;
    /**
     * Done flag per mission, in the same shape as missionData, saved in the missions record.
     */
    private boolean[][] missionDone;
    /**
     * Index of a mission just reached in this world, or -1 when none. handleSelect shows it.
     */
    private int pendingMission;
    /**
     * Ms collected since the last logic step.
     */
    private int frameAcc;
    /**
     * Held direction of camera movement: -1, 0 or 1. keyReleased clears it.
     */
    private int dirX;
    private int dirY;
    /**
     * Whole seconds of play in this world. It is saved and loaded with the world record and reset
     * to 0 when start data is read.
     */
    private int saveSeq;
    /**
     * progress.points() now and at the last play-time entry. Their difference is the gain used for
     * that entry.
     */
    private int nowScore;
    private int baseScore;
    /**
     * Counted in Store.breakMode only: ms of play since the last play-time entry, ms since any key
     * or command, and ms since the last break message.
     */
    private int activeTime;
    private int inputIdle;
    private int breakTime;
    private boolean needBase;
    private boolean breakShown;
    /**
     * True while the share state was entered from enter at Store state 14, rather than from a list
     * row with item 43.
     */
    private boolean demoMode;
    /**
     * Makes applySettings restart sound call 7 when sound is on.
     */
    private boolean resetMusic;
    /**
     * Set when the world cards open after a demo share round trip. The next world load then
     * applies the share result.
     */
    private boolean giveItems;
    /**
     * True while the next-world prompt is up. It selects the yes/no commands and the select path
     * on screen 8.
     */
    private boolean nextWorld;
    private boolean speedsReady;
    /**
     * Set once the world card has been drawn. On the first run the card is then left as it is
     * under the intro message.
     */
    private boolean cardShown;
    private int anim;
    /**
     * Ms per beat of the held track, set by updateMusic. drawLights pulses with it.
     */
    private int beatPeriod;
    /**
     * Set when a world is chosen on the cards; paint then starts the load.
     */
    private boolean worldChosen;
    /**
     * Number of worlds completed, 0 to 2. Worlds above it are locked on the cards. It is saved in
     * the missions record.
     */
    private int cleared;
    /**
     * Percent shown by the load bar.
     */
    private int loadPct;
    /**
     * Set by interrupted outside play. loadStep returns it, which ends a world load early.
     */
    private boolean suspended = false;
    /**
     * saveWorld writes only while this is set. It is off on the world cards, where world can
     * change.
     */
    private boolean saveEnabled = true;
    private boolean commandsMade;

    /**
     * Prepares fonts, tables, common art and the missions record, then builds bonusRowsAvail and
     * writes the hints setting.
     */
    public Party() {
        // The monospace face's fixed width lets drawMenu size text as charW[0] times its length.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bodyFont = font;
        // Each entry is one digit's width, used by drawNumber to advance. Layout code uses
        // charW[0] per character.
        charW = new int[10];
        for (int k = 0; k < 10; k++) {
            charW[k] = font.charWidth(digits.charAt(k));
        }
        lineH = font.getHeight();
        fontH = bodyFont.getHeight();
        // Fills the spike, spark and wobble arrays and the sine table before any update or paint
        // can read them.
        initTables();
        try {
            c.b_2();
        } catch (IOException e1) {
        }
        loadCommon();
        loadMissions();
        // Rows with id 43 are dropped unless Store.shareMode is set. The length is cut by exactly one, so
        // bonusRows must hold exactly one such row.
        int length = bonusRows.length;
        int skip = 0;
        if (!Store.shareMode) {
            skip = 1;
            length--;
        }
        bonusRowsAvail = new int[length][];
        int row = 0;
        for (int k = 0; k < bonusRows.length; k++) {
            if (bonusRows[k][0] != 43 || skip == 0) {
                bonusRowsAvail[row] = new int[bonusRows[k].length];
                for (int q = 0; q < bonusRowsAvail[row].length; q++) {
                    bonusRowsAvail[row][q] = bonusRows[k][q];
                }
                row++;
            }
        }
        // hintsOn was just read by loadMissions. Setting 11 stores 0 for on and 1 for off, the
        // encoding applySettings() reads back.
        if (hintsOn) {
            Store.setSetting(11, 0);
            return;
        }
        Store.setSetting(11, 1);
    }

    /**
     * Leaves play for the menu. gameRunning is cleared first so that updateMusic picks the menu
     * sound call, and nextState 2 is read by handOnLeave. Progress, missions and scores are
     * written before the buffer is cleared.
     */
    private void resetStage() {
        gameRunning = false;
        nextState = 2;
        loadCommon();
        saveWorld();
        saveMissions();
        submitScores(false);
        updateMusic();
        clearBuffer();
    }

    private void initProgress() {
        int[] tracks = {29, 30, 31, 32};
        // progress is seeded with the current time. The int readItems returns is kept as
        // saveOffset, the number of bytes later skipped in the same resource before progress.start
        // reads.
        progress = new Club((int) System.currentTimeMillis(), tracks);
        try {
            DataInputStream stream = Resources.stream(335);
            saveOffset = progress.readItems(stream);
            stream.close();
        } catch (IOException e1) {
        }
        Resources.image(3);
        menuText = new String[menuRows.length][];
        for (int k = 0; k < menuRows.length; k++) {
            // Labels wrap to 80 percent of GameMIDlet.b_3.
            menuText[k] = Text.wrap(Resources.text(menuRows[k][2]), GameMIDlet.b_3 * 8 / 10, bodyFont);
        }
        // A saved stage of 10 or more enables events at once, as update does when stage moves from
        // 9 to 10.
        if (stage >= 10) {
            progress.eventsOn = true;
        }
    }

    protected final void resumed() {
        // Both resumed and interrupted return early on a return from the share state in share
        // mode; enter has its own handling for that case.
        if (Store.shareMode && lastState == 3) {
            return;
        }
        // A resume during play clears suspended and shows the options list, unless that list is
        // already the screen.
        if (gameRunning) {
            suspended = false;
            if (screen != 6) {
                openOptions();
            }
        }
    }

    protected final void interrupted() {
        if (Store.shareMode && lastState == 3) {
            return;
        }
        // During play an interruption only opens the options list. Outside play, suspended makes
        // the next loadStep abort a world load, and menu state 2 becomes the exit target.
        if (gameRunning) {
            openOptions();
            return;
        }
        // Resetting lastHint from 0 lets update show hint 0 again when the first-run world card
        // comes back.
        if (lastHint == 0 && stage == 0) {
            lastHint = -1;
        }
        suspended = true;
        nextState = 2;
    }

    /**
     * Opens the options list as screen 6. It clears nextWorld and breakShown so a pending yes/no
     * prompt is dropped; with screen 6 during play, updateMusic stops sound.
     */
    private void openOptions() {
        subScreen = 0;
        nextWorld = false;
        breakShown = false;
        openMenu(6);
        updateMusic();
    }

    private void resumePlay() {
        screen = 1;
        // redrawAll makes the next paint rebuild the room in screenImage, replacing the snapshot
        // taken while the list was open.
        redrawAll = true;
        updateCommands();
        updateMusic();
    }

    /**
     * Saves the current world on exit. saveWorld itself skips the write while saving is off or the
     * cheat is active.
     */
    protected final void exiting() {
        saveWorld();
    }

    /**
     * Writes score entries: -1 for play time, world for this world's points, and 3 for the total.
     * handleSelect passes true after purchases and before the share state; resetStage, the world
     * switch and restartWorld pass false.
     */
    private void submitScores(boolean skipPlayTime) {
        // The play-time entry (-1) is sent only with Store.breakMode set, no cheat, more than 2 minutes
        // counted, and skipPlayTime false.
        if (Store.breakMode && !cheatActive && activeTime > 120000 && !skipPlayTime) {
            nowScore = progress.points();
            int gain;
            // The play-time value is activeTime/450 - 7 * activeTime / (3600 + 24 * gain), with
            // gain taken as 200/208 of the rise in progress.points() and floored at 0. Example: 180000
            // ms and no gain give 400 - 350 = 50; gain 100 makes the divisor 6000 and the value
            // 400 - 210 = 190.
            if ((gain = (nowScore - baseScore) * 200 / 208) < 0) {
                gain = 0;
            }
            int[] values;
            (values = new int[1])[0] = activeTime / 450 - 7 * activeTime / (3600 + 24 * gain);
            scores.add(-1, values, null);
            // baseScore and activeTime restart so the next play-time entry covers only the time
            // and gain after this one.
            baseScore = nowScore;
            activeTime = 0;
        }
        if (!cheatActive) {
            // Each world's entry gets progress.points(); entry 3 gets the sum of entries 0–2 as read
            // back from scores.
            scores.add(world, new int[]{progress.points()}, null);
            int total = 0;
            for (int k = 0; k < 3; k++) {
                total += scores.result(k, 0)[0];
            }
            scores.add(3, new int[]{total}, null);
        }
    }

    protected final void loadSplash() {
        introImage = Resources.image(4);
        outroImage = Resources.image(6);
    }

    /**
     * Drops the splash text and images once the splash ends and starts sound call 7, the same call
     * used outside play.
     */
    protected final void endSplash() {
        introPages = null;
        introTitle = null;
        introImage = null;
        outroImage = null;
        sound.play(7, -1);
    }

    /**
     * Advances the splash on the now clock and returns false once it is done. Example with now =
     * 1000 on the first call: phase 0 lasts until 3000, each text page 4000 more, and the closing
     * image 5000 after the last page. A key cuts phases 1 and 2 short.
     */
    protected final boolean splashStep(int delta, int now) {
        boolean running = true;
        if (introState == -1) {
            introTimer = now + 2000;
            introState = 0;
            introDirty = true;
        }
        if (introState == 0) {
            introSkip = false;
            if (introTimer < now || introSkip) {
                introSkip = false;
                introTimer = now + 4000;
                introTitle = Text.wrap(Resources.text(130), GameMIDlet.b_3 - 20, bodyFont);
                // Pages get what is left of GameMIDlet.c_4 after the title lines and 30 pixels of
                // margin.
                int pageHeight = GameMIDlet.c_4 - 30 - bodyFont.getHeight() * introTitle.length;
                introPages = Text.pages(Resources.text(131), pageHeight, GameMIDlet.b_3 - 20, font);
                pageIndex = 0;
                introState = 1;
            }
            introDirty = true;
        }
        if (introState == 1) {
            if (introTimer < now || introSkip) {
                introSkip = false;
                pageIndex++;
                introTimer = now + 4000;
                // After the last page the closing image gets its own 5000 ms deadline.
                if (pageIndex >= introPages.length) {
                    introTimer = now + 5000;
                    introState = 2;
                }
            }
            introDirty = true;
        }
        if (introState == 2 && (introTimer < now || introSkip)) {
            introState = -1;
            running = false;
            introSkip = false;
        }
        return running;
    }

    /**
     * Repaints only when splashStep has flagged a change. Anchor 3 centres an image and anchor 17
     * places text top-centred at that x.
     */
    protected final void paintSplash(Graphics graphics) {
        if (introDirty) {
            if (introState == 0) {
                graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
                graphics.setColor(-1);
                graphics.fillRect(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
                if (introImage != null) {
                    graphics.drawImage(introImage, GameMIDlet.b_3 >> 1, GameMIDlet.c_4 >> 1, 3);
                }
            } else if (introState == 1) {
                graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
                graphics.setColor(-13619152);
                graphics.fillRect(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
                graphics.setColor(-65536);
                graphics.setFont(bodyFont);
                int rowY = 10;
                for (int k = 0; k < introTitle.length; k++) {
                    graphics.drawString(introTitle[k], GameMIDlet.b_3 / 2, rowY, 17);
                    rowY += bodyFont.getHeight();
                }
                rowY += 10;
                graphics.setColor(-1);
                graphics.setFont(font);
                for (int k = 0; k < introPages[pageIndex].length; k++) {
                    graphics.drawString(introPages[pageIndex][k], GameMIDlet.b_3 / 2, rowY, 17);
                    rowY += font.getHeight();
                }
            } else if (introState == 2) {
                graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
                if (outroImage != null) {
                    graphics.drawImage(outroImage, GameMIDlet.b_3 >> 1, GameMIDlet.c_4 >> 1, 3);
                }
            }
            introDirty = false;
        }
    }

    /**
     * Back action for the current screen. List and message screens ignore it until screenTimer
     * reaches 500, when their panel has fully grown. Every path leaves pendingKey at 0.
     */
    private void handleCancel(int elapsed) {
        switch (screen) {
            case 1:
                // In play outside viewMode, back switches viewMode on; inside viewMode, it opens
                // the options list.
                if (viewMode) {
                    openOptions();
                    break;
                }
                viewMode = !viewMode;
                updateCommands();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                if (screenTimer >= 500) {
                    screen = 1;
                    redrawAll = true;
                    updateCommands();
                }
                break;
            case 6:
                // On the options list back leaves play through resetStage. On the confirm message
                // it returns to the list.
                switch (subScreen) {
                    case 0:
                        resetStage();
                        pendingKey = 0;
                        return;
                    case 1:
                        subScreen = 0;
                        updateCommands();
                        pendingKey = 0;
                        return;
                    default:
                        pendingKey = 0;
                        return;
                }
            case 7:
                // Back on the world cards targets menu state 2.
                nextState = 2;
                break;
            case 8:
                if (screenTimer >= 500) {
                    // Back on a break message or next-world prompt drops it and returns to play.
                    if (Store.breakMode && breakShown) {
                        breakShown = false;
                    }
                    nextWorld = false;
                    screen = 1;
                    redrawAll = true;
                    updateCommands();
                }
                break;
            case 12:
                if (screenTimer >= 500) {
                    screen = 1;
                    redrawAll = true;
                    updateCommands();
                }
                break;
            default:
                break;
        }
        pendingKey = 0;
    }

    /**
     * Select action for the current screen. Finished cases use break l1 to reach the pendingKey
     * reset. The play view (screen 1), and screen 8 after a gating hint, fall out of the switch
     * into the event, mission and menu handling below.
     */
    private void handleSelect(int elapsed) {
        l1: {
            switch (screen) {
                case 1:
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    if (screenTimer >= 500) {
                        int item = activeTable[selRow][0];
                        if (Store.shareMode && item == 43) {
                            sound.stop();
                            clearBuffer();
                            screenTimer = 0;
                            share.returnState = Store.state();
                            demoMode = false;
                            submitScores(true);
                            nextState = 3;
                        } else {
                            int buy = 0;
                            // Rows other than 1000/1001 need the item not held, affordable and
                            // available. Unlock rows need cleared below 2 and below unlockLevel.
                            // Example: unlockLevel 1 with cleared 0 allows the first unlock; after
                            // it cleared is 1, and the row waits for unlockLevel 2.
                            if (item != 1000 && item != 1001) {
                                if (!progress.isHeld(item) && progress.canAfford(item) && progress.isAvailable(item)) {
                                    buy = 1;
                                }
                            } else if (cleared < 2 && progress.canAfford(item) && cleared < unlockLevel) {
                                buy = 1;
                            }
                            if (buy != 0) {
                                if (item == 3 || item == 4 || item == 5) {
                                    effectTime = 0;
                                }
                                // Buying item 0, then 16, then 12, then a track moves stage to the
                                // odd values 3, 5, 7 and 9 and makes the next item available.
                                // update later moves each odd stage to the next even one with its
                                // hint.
                                if (item == 0 && stage <= 2) {
                                    stage = 3;
                                    saveMissions();
                                    progress.setAvailable(16, true);
                                    saveWorld();
                                } else if (item == 16 && stage <= 4) {
                                    stage = 5;
                                    saveMissions();
                                    progress.setAvailable(12, true);
                                    saveWorld();
                                } else if (item == 12 && stage <= 6) {
                                    stage = 7;
                                    saveMissions();
                                    progress.setAvailable(29, true);
                                    saveWorld();
                                } else if (item >= 29 && item <= 34 && stage <= 8) {
                                    stage = 9;
                                    saveMissions();
                                }
                                // rowLines is dropped because the list closes. Buying 1000/1001
                                // raises cleared and asks on screen 8 whether to move to the next
                                // world; other items return to play.
                                rowLines = null;
                                progress.buy(item);
                                if (item != 1000 && item != 1001) {
                                    screen = 1;
                                    redrawAll = true;
                                } else {
                                    cleared++;
                                    saveMissions();
                                    nextWorld = true;
                                    showMessage(Resources.text(124));
                                    screen = 8;
                                    screenTimer = 0;
                                    needRedraw = true;
                                }
                                viewMode = true;
                                // Items 29–34 start a 5000 ms beatFlash and retune the units
                                // through updateMusic.
                                if (item >= 29 && item <= 34) {
                                    beatFlash = 5000;
                                    updateMusic();
                                }
                                updateCommands();
                                saveWorld();
                                submitScores(true);
                            }
                        }
                    }
                    break l1;
                case 6:
                    if (subScreen == 0) {
                        // Column 0 of optionRows picks the action: 0 resumes, 1 asks to restart, 3
                        // toggles sound and 4 toggles hints. The toggles rewrap the row label with
                        // the new state text.
                        switch (optionRows[selRow][0]) {
                            case 0:
                                resumePlay();
                                break;
                            case 1:
                                subScreen = 1;
                                showMessage(Resources.text(132));
                                updateCommands();
                                needRedraw = true;
                                break;
                            case 3: {
                                String toggle;
                                if (soundOn) {
                                    soundOn = false;
                                    // Stored as 0 for on and 1 for off, as applySettings() reads it.
                                    Store.setSetting(3, 1);
                                    toggle = Resources.text(14);
                                } else {
                                    soundOn = true;
                                    Store.setSetting(3, 0);
                                    toggle = Resources.text(13);
                                }
                                sound.setOn(soundOn);
                                rowLines[selRow] = Text.wrap(new StringBuffer().append(Resources.text(optionRows[selRow][1])).append(" [").append(toggle)
                                        .append("]").toString(), pageW, font);
                                updateMusic();
                                break;
                            }
                            case 4: {
                                String toggle;
                                if (hintsOn) {
                                    hintsOn = false;
                                    Store.setSetting(11, 1);
                                    toggle = Resources.text(14);
                                } else {
                                    hintsOn = true;
                                    Store.setSetting(11, 0);
                                    toggle = Resources.text(13);
                                }
                                rowLines[selRow] = Text.wrap(new StringBuffer().append(Resources.text(optionRows[selRow][1])).append(" [").append(toggle)
                                        .append("]").toString(), pageW, font);
                                saveMissions();
                                break;
                            }
                            default:
                                break;
                        }
                        break l1;
                    }
                    // Confirming the restart message returns to the list and rereads the world's
                    // start data.
                    if (subScreen == 1) {
                        subScreen = 0;
                        updateCommands();
                        restartWorld();
                    }
                    break l1;
                case 7:
                    // World cards take select only once fillTime passes 500. On the first run
                    // (stage 0) it moves stage to 1 once the intro has been open over 500 ms.
                    // Otherwise an unlocked world (world <= cleared) whose card has stopped
                    // sliding is chosen, and paint then starts the load.
                    if (fillTime > 500) {
                        if (stage == 0) {
                            if (introTime > 500) {
                                stage = 1;
                                updateCommands();
                            }
                        } else if (world <= cleared && cardSlide <= 0) {
                            canvas.removeCommand(cmdSelect);
                            canvas.removeCommand(cmdBack);
                            sound.close();
                            worldChosen = true;
                        }
                    }
                    break l1;
                case 8:
                    if (screenTimer >= 500) {
                        // Yes on a break message leaves play and targets Store state 2 through
                        // nextState 4.
                        if (Store.breakMode && breakShown) {
                            breakShown = false;
                            resetStage();
                            nextState = 4;
                        } else if (nextWorld) {
                            // Yes on the next-world prompt stores this world's points and money,
                            // leaves play as resetStage does, and shows the next card sliding in.
                            // saveWorld runs before world is raised, so it writes under the
                            // finished world.
                            cardShown = false;
                            cardSlide = 800;
                            worldPoints[world] = progress.points();
                            worldMoney[world] = progress.money();
                            gameRunning = false;
                            loadCommon();
                            saveWorld();
                            submitScores(false);
                            updateMusic();
                            // Saving stays off while world cards are browsed, since saveWorld() would
                            // otherwise write under whichever world is showing.
                            saveEnabled = false;
                            screen = 7;
                            updateCommands();
                            clearBuffer();
                            nextWorld = false;
                            world++;
                        } else {
                            screen = 1;
                            if (hintShown) {
                                // continue below and open the menu the hint was shown for
                                break;
                            }
                            redrawAll = true;
                            updateCommands();
                        }
                    }
                    break l1;
                // Loads a world. It drops the previous world's sprites, creates progress on the
                // first load, reads the stored world or its start data, then loads the art with
                // loadLevel, which paints the bar at each step. If loadLevel returns false because
                // of a suspend, only the common art comes back and play does not start.
                case 11: {
                    updateCommands();
                    screenImage = null;
                    screenInit = false;
                    c.a_4();
                    tileLevels = null;
                    floorSprite = null;
                    crowdSprite = null;
                    stageSprite = null;
                    unitSprites = null;
                    turretSprites = null;
                    explosionSprites = null;
                    beamSprite = null;
                    slotSprite = null;
                    rowLines = null;
                    playerSprites = null;
                    decorSprites = null;
                    if (progress == null) {
                        initProgress();
                    } else {
                        redrawAll = true;
                    }
                    try {
                        // loadWorld() throws when the world has no stored stream; the start data is then
                        // read from resource 335 past saveOffset.
                        loadWorld();
                    } catch (Exception e1) {
                        try {
                            DataInputStream stream;
                            (stream = Resources.stream(335)).skip(saveOffset);
                            progress.start(world, stream);
                            stream.close();
                            saveSeq = 0;
                        } catch (IOException e2) {
                        }
                    }
                    if (!loadLevel()) {
                        loadCommon();
                        pendingKey = 0;
                        return;
                    }
                    screen = 1;
                    // Setting event and pendingMission to -1 discards anything queued from an
                    // earlier world. checkMissions grants again the rewards of missions already
                    // done.
                    event[0] = -1;
                    checkMissions();
                    pendingMission = -1;
                    updateCommands();
                    restartClock();
                    gameRunning = true;
                    // Slots start empty; the first whole second fills them.
                    for (int k = 0; k < unitSlots.length; k++) {
                        unitSlots[k] = -1;
                    }
                    // After a demo share round trip, item 43 is bought if the message was sent,
                    // and item 35 is made available.
                    if (Store.shareMode && giveItems) {
                        giveItems = false;
                        if (share.wasSent()) {
                            progress.buy(43);
                        }
                        progress.setAvailable(35, true);
                        saveWorld();
                    }
                    sparksOn = false;
                    for (int k = 0; k < sparkVel.length; k++) {
                        sparkVel[k] = 0;
                    }
                    updateMusic();
                    // stepAcc at 1000 runs the first whole second on the first play step. Saving
                    // resumes now that world is fixed.
                    stepAcc = 1000;
                    saveEnabled = true;
                    break l1;
                }
                case 12: {
                    // The mission detail uses text 120 with the mission's points and label.
                    String text = Resources.text(120,
                            new String[]{String.valueOf(missionData[world][selRow][2]),
                            Resources.text(missionData[world][selRow][1])});
                    screen = 13;
                    showMessage(text);
                    updateCommands();
                    needRedraw = true;
                    break l1;
                }
                case 13:
                    screen = 12;
                    updateCommands();
                    needRedraw = true;
                    break l1;
                default:
                    break l1;
            }
            // During an alert a select on the play view returns here with pendingKey still 1, so
            // update retries it each step until the alert ends.
            if (alertTimer > 0) {
                return;
            }
            // A queued event goes first, then a reached mission, then the menu action. Events 9
            // and 8 start a 5000 ms alert, with 8 in bonusMode; when it ends, update shows hint 16
            // or 15.
            if (event[0] != -1) {
                if (event[0] == 9) {
                    alertTimer = 5000;
                    bonusMode = false;
                    viewMode = true;
                    updateCommands();
                    updateMusic();
                } else if (event[0] == 8) {
                    alertTimer = 5000;
                    bonusMode = true;
                    viewMode = true;
                    updateCommands();
                } else {
                    handleEvent();
                }
                event[0] = -1;
            } else if (pendingMission >= 0) {
                // World 0's first mission and every middle mission name the next mission's points
                // and label. The last mission of worlds 0 and 1 uses text 123, and world 2's last
                // mission uses text 125. pendingMission + 1 stays in range because the last row is
                // caught first.
                String text;
                if (world == 0 && pendingMission == 0) {
                    text = Resources.text(121,
                            new String[]{Resources.text(missionData[world][pendingMission][1]),
                            String.valueOf(missionData[world][pendingMission + 1][2]),
                            Resources.text(missionData[world][pendingMission + 1][1])});
                } else if (world < 2 && pendingMission == missionData[world].length - 1) {
                    text = Resources.text(123, new String[]{Resources.text(missionData[world][pendingMission][1])});
                } else if (world == 2 && pendingMission == missionData[world].length - 1) {
                    text = Resources.text(125);
                } else {
                    text = Resources.text(122,
                            new String[]{Resources.text(missionData[world][pendingMission][1]),
                            String.valueOf(missionData[world][pendingMission + 1][2]),
                            Resources.text(missionData[world][pendingMission + 1][1])});
                }
                showMessage(text);
                screen = 8;
                needRedraw = true;
                updateCommands();
                pendingMission = -1;
            } else if (!viewMode) {
                // With hints on, the first select on a row shows its hint and sets hintShown.
                // Closing that hint on screen 8 falls back here with hintShown set, so the list
                // opens. Action ids 1, 2, 3 and 6 need stage 10, and id 4 needs stage 8.
                switch (menuRows[selMenu][0]) {
                    case 0:
                        if (!hintShown && hintsOn) {
                            showHint(2);
                            screenTimer = 0;
                            break;
                        }
                        hintShown = false;
                        openMenu(2);
                        break;
                    case 1:
                        if (stage >= 10) {
                            if (!hintShown && hintsOn) {
                                showHint(10);
                                screenTimer = 0;
                                break;
                            }
                            hintShown = false;
                            openMenu(5);
                        }
                        break;
                    case 2:
                        if (stage >= 10) {
                            if (!hintShown && hintsOn) {
                                showHint(9);
                                screenTimer = 0;
                                break;
                            }
                            hintShown = false;
                            openMenu(3);
                        }
                        break;
                    case 3:
                        if (stage >= 10) {
                            // The chord needs progress.isAvailable(38); otherwise only hint 17 shows.
                            if (progress.isAvailable(38)) {
                                if (!chordHintShown && hintsOn) {
                                    chordHintShown = true;
                                    showHint(11);
                                    screenTimer = 0;
                                    break;
                                }
                                playChord();
                                break;
                            }
                            showHint(17);
                            screenTimer = 0;
                        }
                        break;
                    case 4:
                        if (stage >= 8) {
                            if (!hintShown && hintsOn) {
                                showHint(12);
                                screenTimer = 0;
                                break;
                            }
                            hintShown = false;
                            openMenu(4);
                        }
                        break;
                    case 6:
                        if (stage >= 10) {
                            if (!hintShown && hintsOn) {
                                showHint(4);
                                break;
                            }
                            hintShown = false;
                            openMenu(12);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // In viewMode, select switches viewMode off again.
                viewMode = !viewMode;
                updateCommands();
            }
        }
        pendingKey = 0;
    }

    /**
     * Per-frame entry. In Store.breakMode, play time and break time count only while the last key
     * or command came less than 30 s ago.
     */
    public final void update(int elapsed, int flags) {
        if (Store.breakMode) {
            inputIdle += elapsed;
            if (inputIdle <= 30000) {
                activeTime += elapsed;
                breakTime += elapsed;
            }
        }
        frameAcc += elapsed;
        if (frameAcc < 40) {
            return;
        }
        // Logic runs in steps of at least 40 ms, capped at 250. With 16 ms frames it runs every
        // third frame with step 48, and a 2 s stall counts as 250.
        int step = Math.min(250, frameAcc);
        frameAcc = 0;
        // Queued select and cancel run on this thread, before the screen logic.
        if (pendingKey == 1) {
            handleSelect(step);
        }
        if (pendingKey == 2) {
            handleCancel(step);
        }
        switch (screen) {
            case 1:
                // lastAlert keeps the value from before this step, so the step on which alertTimer
                // crosses 0 can be detected below.
                lastAlert = alertTimer;
                alertTimer -= step;
                tiltX += dirX * step;
                tiltY += dirY * step;
                // During an alert the scene and logic are frozen. Only the dust moves, and an
                // entry whose time has run out gets a new position and time from progress.random.
                if (alertTimer > 0) {
                    for (int k = 0; k < dustT.length; k++) {
                        dustT[k] -= step;
                        if (dustT[k] < 0) {
                            dustX[k] = progress.random(GameMIDlet.b_3);
                            dustY[k] = progress.random(GameMIDlet.c_4);
                            dustT[k] = progress.random(512);
                        }
                    }
                    return;
                }
                // Odd stages come from purchases in handleSelect. Each is moved to the next even
                // stage with its hint on the first play step after the purchase.
                if (stage == 3) {
                    stage = 4;
                    saveMissions();
                    showHint(18);
                } else if (stage == 5) {
                    stage = 6;
                    saveMissions();
                    showHint(19);
                } else if (stage == 7) {
                    stage = 8;
                    saveMissions();
                    showHint(20);
                } else if (stage == 9) {
                    stage = 10;
                    saveMissions();
                    showHint(21);
                    progress.eventsOn = true;
                } else if (lastAlert > 0) {
                    if (bonusMode) {
                        showHint(15);
                    } else {
                        showHint(16);
                    }
                    updateCommands();
                    screenTimer = 0;
                }
                updateCamera(step);
                updateScene(step);
                updateSprites(step);
                // Play keeps screenTimer at 0, so a list opened later grows from 0.
                screenTimer = 0;
                stepAcc += step;
                menuIdle += step;
                menuSwitchTime += step;
                // The first play step of a new run moves stage to 2 and shows hint 1.
                if (stage <= 1) {
                    stage = 2;
                    saveMissions();
                    showHint(1);
                    screenTimer = 0;
                } else if (crowdHint && hintsOn) {
                    crowdHint = false;
                    crowdHintShown = true;
                    showHint(13);
                }
                if (stepAcc >= 1000) {
                    event = progress.runSecond();
                    // In Store.breakMode, progress.points() at the first step becomes the base for the
                    // play-time entry.
                    if (Store.breakMode && needBase) {
                        needBase = false;
                        baseScore = progress.points();
                    }
                    // An event queues a select so that handleSelect shows it on the next update.
                    if (event[0] != -1) {
                        pendingKey = 1;
                    }
                    stepAcc -= 1000;
                    saveSeq++;
                    int mission;
                    if ((mission = checkMissions()) >= 0) {
                        saveMissions();
                        pendingMission = mission;
                    }
                    // A reached mission queues a select only when no event came this second. A
                    // break message needs Store.breakMode and 1800000 ms (30 min) of active time,
                    // and ends this step.
                    if (event[0] == -1) {
                        if (pendingMission >= 0) {
                            pendingKey = 1;
                        } else if (Store.breakMode && breakTime >= 1800000) {
                            breakTime = 0;
                            showMessage(Resources.text(145));
                            screen = 8;
                            needRedraw = true;
                            breakShown = true;
                            updateCommands();
                            return;
                        }
                    }
                    // Slot refill for this tick. wanted is split into specials (one for each of
                    // items 45–47 for which progress.isHeld holds) and regular units, which are shared
                    // by the progress.fanWeights weights.
                    int wanted = calcUnitCount();
                    int specials = 0;
                    int specialCount = 0;
                    for (int k = 0; k < 3; k++) {
                        if (progress.isHeld(45 + k)) {
                            specials++;
                        }
                    }
                    int regular;
                    if ((regular = wanted - specials) < 0) {
                        regular = 0;
                    }
                    for (int k = 0; k < unitCap.length; k++) {
                        unitCap[k] = 0;
                        unitCount[k] = 0;
                    }
                    for (int k = 0; k < unitSlots.length; k++) {
                        if (k >= maxUnits()) {
                            unitSlots[k] = -1;
                        }
                    }
                    // Current slots are counted per type: values 0 and 1 both count as type 0, 8
                    // counts as a special, and any other value v counts as type v - 1.
                    for (int k = 0; k < unitSlots.length; k++) {
                        if (unitSlots[k] != -1 && unitSlots[k] != 8) {
                            if (unitSlots[k] != 0 && unitSlots[k] != 1) {
                                unitCount[unitSlots[k] - 1]++;
                            } else {
                                unitCount[0]++;
                            }
                        }
                        if (unitSlots[k] == 8) {
                            specialCount++;
                        }
                    }
                    for (int k = 0; k < unitCap.length; k++) {
                        unitCap[k] = 0;
                    }
                    int[] weights;
                    int[] remaining;
                    int[] order = new int[(remaining = new int[(weights = progress.fanWeights).length]).length];
                    for (int k = 0; k < order.length; k++) {
                        remaining[k] = weights[k];
                        order[k] = k;
                    }
                    // hand out the regular slots, always to the type with the largest remaining weight
                    if (regular > 0) {
                        // Example: regular 2 and weights {200, 100, 50}. The first slot goes to
                        // type 0, whose remaining weight drops by 256 / 2 to 72. The second goes
                        // to type 1, the largest at 100. The caps become {1, 1, 0}.
                        for (int k = 0; k < regular; k++) {
                            for (int a = 0; a < remaining.length; a++) {
                                for (int b = 0; b < remaining.length; b++) {
                                    if (a != b && remaining[order[a]] > remaining[order[b]]) {
                                        int tmp = order[a];
                                        order[a] = order[b];
                                        order[b] = tmp;
                                    }
                                }
                            }
                            unitCap[order[0]]++;
                            remaining[order[0]] -= 256 / regular;
                        }
                    }
                    // Extra specials are removed from the lowest slots first. Then each type over
                    // its cap loses slots from the lowest index, and missing units and specials
                    // are placed in random free slots.
                    int slot = 0;
                    while (specialCount > specials) {
                        if (unitSlots[slot] == 8) {
                            unitSlots[slot] = -1;
                            specialCount--;
                        }
                        slot++;
                    }
                    for (int k = 0; k < remaining.length; k++) {
                        int pos = 0;
                        while (unitCount[k] > unitCap[k]) {
                            if (k == 0) {
                                if (unitSlots[pos] == 0 || unitSlots[pos] == 1) {
                                    unitSlots[pos] = -1;
                                    unitCount[0]--;
                                }
                            } else if (unitSlots[pos] - 1 == k) {
                                unitSlots[pos] = -1;
                                unitCount[k]--;
                            }
                            pos++;
                        }
                    }
                    for (int k = 0; k < remaining.length; k++) {
                        while (unitCount[k] < unitCap[k]) {
                            // Slots are picked with progress.random(maxUnits()) until a free one turns
                            // up. There is room because the caps add up to regular, and regular
                            // plus specials never exceeds maxUnits(): wanted is capped by
                            // maxUnits(), and when specials exceed wanted, regular is 0 and
                            // specials is at most 3.
                            int free = progress.random(maxUnits());
                            if (unitSlots[free] == -1) {
                                if (k == 0) {
                                    // Type 0 uses value 0 in even slots and 1 in odd slots.
                                    if ((free & 1) == 0) {
                                        unitSlots[free] = 0;
                                    } else {
                                        unitSlots[free] = 1;
                                    }
                                    unitCount[0]++;
                                    continue;
                                }
                                unitSlots[free] = k + 1;
                                unitCount[k]++;
                            }
                        }
                    }
                    while (specialCount < specials) {
                        int free = progress.random(maxUnits());
                        if (unitSlots[free] == -1) {
                            unitSlots[free] = 8;
                            specialCount++;
                        }
                    }
                    return;
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                screenTimer += step;
                scrollA += step;
                // scrollA and scrollB wrap after one scrollOffset cycle of 2000 ms per line (pause
                // 1500 plus move 500), so each text scroll restarts from the top.
                if (scrollA > 2000 * (1 + rowLines[selRow].length - 1)) {
                    scrollA = 0;
                }
                scrollB += step;
                if (scrollB > 2000 * pageLines.length) {
                    scrollB = 0;
                    return;
                }
                break;
            case 6:
            case 12:
                if (subScreen == 1) {
                    scrollB += step;
                    if (scrollB > 2000 * pageLines.length) {
                        scrollB = 0;
                    }
                }
                scrollA += step;
                if (scrollA > 2000 * (1 + rowLines[selRow].length - 1)) {
                    scrollA = 0;
                }
                screenTimer += step;
                return;
            case 7:
            case 13:
                // Hint 0, the first-run intro, appears once the card has stopped sliding and
                // fillTime has passed 500. While it is up on stage 0 only introTime runs, and
                // menuStep is skipped.
                if (lastHint != 0 && stage == 0 && fillTime > 500 && cardSlide == 0) {
                    showHint(0);
                }
                if (stage <= 0 && lastHint == 0) {
                    introTime += step;
                } else {
                    menuStep(step, flags);
                }
                if (cardSlide > 0) {
                    cardSlide -= step;
                    if (cardSlide < 0) {
                        cardSlide = 0;
                    }
                }
                break;
            case 8:
                screenTimer += step;
                return;
            case 10:
                return;
            default:
                break;
        }
    }

    /**
     * Advances play-view animation by elapsed ms: tick, sprite timers of held items, floor tile
     * levels for floors 12–15, the rotated grid, wobble and spike offsets, sparks, and waveAmp for
     * the world's stage drawing.
     */
    private void updateScene(int elapsed) {
        chordTimer -= elapsed;
        int turret;
        if ((turret = progress.heldOfKind(7, 0)) != -1) {
            // turretSprites is indexed from 16, so progress.heldOfKind(7, 0) must return -1 or an id in
            // 16–19.
            turretSprites[turret - 16].a(elapsed);
        }
        tick += elapsed;
        beatSprite.a(elapsed);
        // range is the level span; 5 bar images give 1280. wave sweeps -12 to 11 once per 24 * 64
        // ms, and axis switches between rows and columns every 1536 ms. A tile within 5 of the
        // sweep gets level dist * 256, which selects bar image dist.
        int range = barImages.length * 256;
        int wave = (tick >> 6) % 24 - 12;
        int idx = 0;
        int axis = (tick >> 7) % 24 / 12;
        if (progress.isHeld(42)) {
            decorSprites[1].a(elapsed);
        }
        if (progress.isHeld(43) && Store.shareMode) {
            decorSprites[2].a(elapsed);
        }
        int floor;
        // Floor 12 uses a 3 by 3 grid, and floor 14 uses 4 columns by 5 rows.
        if ((floor = progress.heldOfKind(6, 0)) == 12 || floor == 14) {
            int cols;
            int rows;
            if (floor == 14) {
                cols = 4;
                rows = 5;
            } else {
                cols = 3;
                rows = 3;
            }
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int dist;
                    if (axis > 0) {
                        dist = Math.abs(row - wave);
                    } else {
                        dist = Math.abs(col - wave);
                    }
                    if (dist < barImages.length) {
                        tileLevels[idx] = dist * range / barImages.length;
                    } else {
                        // (row + col) & 1 makes odd tiles fade twice as fast. A tile that drops
                        // below 0 restarts at progress.random(range).
                        tileLevels[idx] -= elapsed + (row + col & 1) * elapsed;
                        if (tileLevels[idx] < 0) {
                            tileLevels[idx] = progress.random(range);
                        }
                    }
                    idx++;
                }
            }
        } else if (floor == 13) {
            // For floor 13, rows and columns from -2 to 1 give its 16 tiles. Off the sweep they
            // cycle with tick, offset by 64 per step of distance from the centre.
            for (int row = -2; row < 2; row++) {
                for (int col = -2; col < 2; col++) {
                    int dist;
                    if (axis > 0) {
                        dist = Math.abs(row - wave);
                    } else {
                        dist = Math.abs(col - wave);
                    }
                    if (dist < barImages.length) {
                        int level = dist * range / barImages.length;
                        tileLevels[idx] = level;
                    } else {
                        tileLevels[idx] = ((Math.abs(col) + Math.abs(row) << 6) + tick) % range;
                    }
                    idx++;
                }
            }
        } else if (floor == 15) {
            // Each ring of the 5 by 5 grid follows a triangle wave from 0 to 1279, with rings 256
            // apart. Example with tick 320: ring 0 gets 1279, ring 1 gets 1023 and ring 2 gets
            // 767, which are bars 4, 3 and 2. Odd checker cells get half the level.
            for (int ring = 0; ring < 3; ring++) {
                int level;
                if ((level = (ring + (tick >> 6) << 8) % (range << 1)) >= range) {
                    level = (range << 1) - 1 - level;
                }
                for (int k = ring; k < 5 - ring; k++) {
                    tileLevels[ring * 5 + k] = level >> (k + ring & 1);
                    tileLevels[(4 - ring) * 5 + k] = level >> (k + ring & 1);
                }
                for (int k = ring + 1; k < 5 - (ring + 1); k++) {
                    tileLevels[k * 5 + ring] = level >> (k + ring & 1);
                    tileLevels[k * 5 + 5 - 1 - ring] = level >> (k + ring & 1);
                }
            }
        }
        // Offsets of rollSprite.a_2() columns 1 and 2 from rollSprite.b() and c_3() are rotated by
        // tick >> 3, a full 256-step turn every 2048 ms. They are scaled by 12/32, since sin
        // reaches about 65536 and >> 21 divides by 2^21.
        if (progress.heldOfKind(3, 0) >= 10 || progress.isHeld(5)) {
            int[][] points = rollSprite.a_2();
            int angle = tick >> 3;
            for (int k = 0; k < points.length; k++) {
                int dx = points[k][1] - rollSprite.b();
                int dy = points[k][2] - rollSprite.c_3();
                gridX[k] = (dx * sin(angle + 64) + dy * sin(angle)) * 12 >> 21;
                gridY[k] = (-dx * sin(angle) + dy * sin(angle + 64)) * 12 >> 21;
            }
        }
        if (progress.isHeld(7)) {
            // wobbleY falls by about (30000 + sine) * elapsed / 4096 per step. Below 0 it restarts
            // at 65536 with wobbleX at 0, which drawEffect maps to the bottom centre of its
            // rectangle.
            for (int k = 0; k < 4; k++) {
                wobbleX[k] += sin(k * 23 + tick / (12 + k)) * elapsed >> 12;
                wobbleY[k] -= (30000 + sin(k * 40 + tick / (20 + (k << 1)))) * elapsed >> 12;
                if (wobbleY[k] < 0) {
                    wobbleX[k] = 0;
                    wobbleY[k] = 65536;
                }
            }
        }
        if (progress.isHeld(8)) {
            // The seven spike offsets are redrawn in -8..8 on every step, while spikeT counts down
            // and restarts at progress.random(256).
            for (int k = 0; k < 7; k++) {
                spikeX[k] = progress.random(17) - 8;
                spikeY[k] = progress.random(17) - 8;
                spikeT[k] -= elapsed;
                if (spikeT[k] < 0) {
                    spikeT[k] = progress.random(256);
                }
            }
        }
        if (progress.isHeld(6)) {
            effectSprites[0].a(elapsed);
        }
        updateSparks(elapsed);
        if (progress.heldOfKind(1, 0) != -1) {
            effectTime += elapsed;
            if (world == 2) {
                // World 2 bars count down by elapsed and restart from progress.random(513); world 1
                // takes a new progress.random(1025) - 512 every frame.
                for (int k = 0; k < waveAmp.length; k++) {
                    waveAmp[k] -= elapsed;
                    if (waveAmp[k] < 0) {
                        waveAmp[k] = progress.random(513);
                    }
                }
                return;
            }
            if (world == 1) {
                for (int k = 0; k < waveAmp.length; k++) {
                    waveAmp[k] = progress.random(1025) - 512;
                }
                return;
            }
        }
    }

    /**
     * Moves each spark up by sparkVel * elapsed / 16 while sparkVel loses elapsed per step, so a
     * spark rises, slows and then falls. sparksOn stays set only while some spark is within
     * 0..65536, so sparks that have all dropped below the bottom stop both updating and drawing.
     */
    private void updateSparks(int elapsed) {
        if (sparksOn) {
            sparksOn = false;
            for (int k = 0; k < sparkCount; k++) {
                // drift grows with the index: 7 for spark 0, 24 for spark 5, 63 for spark 14, so
                // later sparks sway wider.
                int drift = (k + 7) * (1 + k * 3 / 15);
                sparkX[k] += sin(k * 25 + (tick >> 4)) * elapsed * drift >> 18;
                sparkVel[k] -= elapsed;
                sparkY[k] -= sparkVel[k] * elapsed >> 4;
                // A spark reaching the top restarts at the bottom, at x = progress.random(65536).
                if (sparkY[k] <= 0) {
                    sparkY[k] = 65536;
                    sparkX[k] = progress.random(65536);
                }
                if (sparkY[k] >= 0 && sparkY[k] <= 65536) {
                    sparksOn = true;
                }
            }
        }
    }

    /**
     * Advances the timers of sprites drawn in play. playerBoost counts down from the 3000 set by
     * event 10.
     */
    private void updateSprites(int elapsed) {
        beatFlash -= elapsed;
        playerBoost -= elapsed;
        if (playerBoost > 0 && progress.isHeld(39)) {
            playerSprites[1].a(elapsed);
        }
        if (progress.heldOfKind(11, 0) != -1) {
            // trackSprites is indexed from 29, so only track ids 29–32 have a sprite.
            trackSprites[progress.heldOfKind(11, 0) - 29].a(elapsed);
        }
        for (int k = 0; k < 6; k++) {
            if (k == 0) {
                unitSprites[k].a(elapsed);
            } else {
                unitSprites[k].a(elapsed);
            }
        }
        explosionSprites[0].a(elapsed);
        specialSprite.a(elapsed);
        if (progress.isHeld(39)) {
            playerSprites[0].a(elapsed);
        }
    }

    /**
     * Turns tiltX/tiltY into draw offsets. Example with GameMIDlet.c_4 = 120 and topBarH 13: viewH
     * is 107 and the view top is kept within 0..42, so camY ends between 13 and -29. With c_4 =
     * 200 there is no vertical scroll: camY becomes (149 - 200) >> 1 = -26, then 39, and
     * clipBottom becomes 188.
     */
    private void updateCamera(int elapsed) {
        if (viewMode) {
            anim += elapsed;
            // anim wraps at 10000 ms.
            if (anim > 10000) {
                anim = 0;
            }
        }
        int viewH = GameMIDlet.c_4 - topBarH;
        if (scrollV) {
            camY = (tiltY >> 3) - (viewH >> 1);
        }
        if (scrollH) {
            camX = (tiltX >> 3) - (GameMIDlet.b_3 >> 1);
            if (camX < 0) {
                camX = 0;
            }
            if (camX + GameMIDlet.b_3 >= 128) {
                camX = 128 - GameMIDlet.b_3;
            }
            camX = -camX;
        }
        // At each vertical limit tiltY is rewritten to match the clamped view, so holding a key
        // past the edge does not build up a lag.
        if (camY + viewH > 149) {
            camY = 149 - viewH;
            tiltY = camY + (viewH >> 1) << 3;
        }
        if (camY < 0) {
            camY = 0;
            tiltY = viewH >> 1 << 3;
        }
        if (!scrollV) {
            camY = 149 - GameMIDlet.c_4 >> 1;
        }
        // From here on camY is the screen y of the room's top edge, below the HUD.
        camY = topBarH - camY;
        clipBottom = GameMIDlet.c_4;
        if (GameMIDlet.c_4 > 149) {
            clipBottom = camY + 149;
        }
    }

    /**
     * The options list accepts every row; item 43 is selectable only with Store.shareMode set and
     * progress.isAvailable(43) true.
     */
    private boolean isSelectable(int item) {
        if (screen == 6) {
            return true;
        }
        if (item == 43) {
            if (Store.shareMode && progress.isAvailable(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Picks the sound call by state and retunes unit animation to the held track's tempo.
     */
    private void updateMusic() {
        // track stays -1 outside play, so the menu sound call is chosen there.
        int track = -1;
        if (gameRunning) {
            track = progress.heldOfKind(11, 0);
        }
        if (soundOn) {
            if (!gameRunning) {
                sound.play(7, -1);
            } else if (screen == 6) {
                sound.stop();
            } else if (track == -1) {
                sound.play(7, -1);
            } else {
                if (track == 29) {
                    sound.play(8, -1);
                } else if (track == 30) {
                    sound.play(9, -1);
                }
                if (track == 31) {
                    sound.play(11, -1);
                } else if (track == 32) {
                    sound.play(10, -1);
                }
            }
        }
        if (gameRunning) {
            int bpm;
            if (track == 29) {
                bpm = 105;
            } else if (track == 30) {
                bpm = 200;
            } else if (track == 31) {
                bpm = 120;
            } else if (track == 32) {
                bpm = 95;
            } else if (track == 33) {
                bpm = 150;
            } else if (track == 34) {
                bpm = 117;
            } else {
                bpm = 120;
            }
            // beatPeriod is ms per beat, so 120 bpm gives 500. Each unitSprites[k].b gets
            // unitSpeed[k] * beatPeriod / 600, which is 500/600 of the stored value at 120 bpm and
            // 300/600 at 200 bpm. With no track the stored values pass unchanged.
            beatPeriod = 60000 / bpm;
            if (track == -1) {
                for (int k = 0; k < 6; k++) {
                    unitSprites[k].b(unitSpeed[k]);
                }
                return;
            }
            for (int k = 0; k < 6; k++) {
                int speed = beatPeriod * unitSpeed[k] / 600;
                unitSprites[k].b(speed);
            }
        }
    }

    protected final void applySettings() {
        boolean wasOn = soundOn;
        // Settings slots 3 and 11 read 0 as on. The sound.play(7, -1) call reruns when sound turns on
        // or resetMusic is pending.
        if (Store.setting(3) == 0) {
            soundOn = true;
        } else {
            soundOn = false;
        }
        sound.setOn(soundOn);
        if (!wasOn && soundOn || soundOn && resetMusic) {
            sound.play(7, -1);
            resetMusic = false;
        }
        if (Store.setting(11) == 0) {
            hintsOn = true;
            return;
        }
        hintsOn = false;
    }

    /**
     * Sets up the screen on entry. In share mode at Store state 14 it goes straight to the share
     * state as a demo, with Store state 4 to return to. A return from share during play resumes
     * the play view; otherwise the world cards open with saving off.
     */
    public final void enter() {
        suspended = false;
        nextState = 0;
        if (Store.shareMode && Store.state() == 14) {
            nextState = 3;
            share.returnState = 4;
            demoMode = true;
            resetMusic = true;
            return;
        }
        // Commands are created once and reused on later entries.
        if (!commandsMade) {
            commandsMade = true;
            cmdContinue = new Command(Resources.text(5), Command.OK, 1);
            cmdBack = new Command(Resources.text(7), Command.BACK, 1);
            cmdSelect = new Command(Resources.text(4), Command.OK, 1);
            cmdYes = new Command(Resources.text(9), Command.OK, 1);
            cmdNo = new Command(Resources.text(10), Command.BACK, 1);
            cmdClose = new Command(Resources.text(41), Command.BACK, 1);
            cmdResume = new Command(Resources.text(6), Command.BACK, 1);
            cmdBuy = new Command(Resources.text(38), Command.OK, 1);
            cmdPlay = new Command(Resources.text(39), Command.OK, 1);
            cmdUse = new Command(Resources.text(40), Command.OK, 1);
            cmdChord = new Command(Resources.text(45), Command.OK, 1);
        }
        if (Store.shareMode && lastState == 3 && !demoMode) {
            if (share.wasSent()) {
                progress.buy(43);
                progress.setAvailable(35, true);
            }
            saveWorld();
            updateMusic();
            updateCommands();
            redrawAll = true;
            needRedraw = false;
            screen = 1;
            return;
        }
        saveEnabled = false;
        if (Store.shareMode && lastState == 3 && demoMode) {
            giveItems = true;
        }
        cardShown = false;
        cardSlide = 800;
        screen = 7;
        updateCommands();
    }

    public final void handOnLeave() {
        lastState = nextState;
        switch (nextState) {
            case 1:
                removeCommands();
                menu.show(1);
                break;
            case 2:
                removeCommands();
                menu.show(2);
                break;
            case 3:
                if (Store.shareMode) {
                    sound.close();
                    removeCommands();
                    // The share message quotes entry 3 of scores, the total that submitScores
                    // writes.
                    int[] totals = scores.result(3, 0);
                    share.message = Resources.text(91, new String[]{String.valueOf(totals[0])});
                    Store.setState(6);
                }
                break;
            case 4:
                removeCommands();
                Store.setState(2);
                break;
            default:
                break;
        }
        nextState = 0;
    }

    /**
     * Draws by screen. Nothing is drawn while nextState is 3. Screen 7 draws the world card,
     * screen 11 the load bar, and every other screen draws the scene and then any open panel.
     */
    public final void paint(Graphics graphics, boolean forced) {
        if (nextState == 3) {
            return;
        }
        if (screen == 7) {
            // The card is repainted each frame, except on the first run (stage 0 with hint 0
            // shown) after it has been drawn once; then only the intro message is drawn over it.
            if (stage != 0 || lastHint != 0 || !cardShown) {
                paintMenuBackground(graphics);
                cardShown = true;
                graphics.setFont(bodyFont);
                int color = 16777215;
                if (world > cleared) {
                    color = 16711680;
                }
                // At cardSlide 800 the card's centre is at GameMIDlet.c_4 * 3 / 2 and the text
                // sits c_4 / 2 above its rest place. Both reach rest when cardSlide reaches 0.
                int textY = GameMIDlet.c_4 / 8 - (worldText[world].length * fontH >> 1) - cardSlide * GameMIDlet.c_4 / 1600;
                for (int k = 0; k < worldText[world].length; k++) {
                    drawOutlined(graphics, worldText[world][k], GameMIDlet.b_3 >> 1, textY + k * fontH, 17, color, 0);
                }
                cardSprites[world].a(graphics, GameMIDlet.b_3 >> 1, cardSlide * GameMIDlet.c_4 / 800 + (GameMIDlet.c_4 >> 1), 3);
                if (!worldChosen) {
                    if (world > 0) {
                        graphics.drawImage(leftArrow, 2, GameMIDlet.c_4 >> 1, 6);
                    }
                    if (world < 2) {
                        graphics.drawImage(rightArrow, GameMIDlet.b_3 - 2, GameMIDlet.c_4 >> 1, 10);
                    }
                }
                if (world > cleared) {
                    graphics.drawImage(iconImages[2], GameMIDlet.b_3 >> 1, GameMIDlet.c_4 >> 1, 3);
                }
            } else {
                drawMessage(graphics, introTime);
            }
            // A chosen world switches to loading and queues a select; handleSelect's screen 11
            // case then loads the world.
            if (worldChosen) {
                loadPct = 0;
                worldChosen = false;
                screen = 11;
                pendingKey = 1;
            }
            return;
        }
        if (screen == 11) {
            // Example with GameMIDlet.c_4 = 160: barH is 480 >> 6 = 7 and barY is 120 + 7 = 127.
            // The bar spans three quarters of b_3, and the inner fill grows with loadPct.
            int barW = 3 * GameMIDlet.b_3 >> 2;
            int barH;
            if ((barH = 3 * GameMIDlet.c_4 >> 6) < 4) {
                barH = 4;
            }
            int barX = GameMIDlet.b_3 - barW >> 1;
            int barY = (3 * GameMIDlet.c_4 >> 2) + barH;
            graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
            graphics.setColor(0);
            graphics.fillRect(barX, barY, barW, barH);
            graphics.setColor(16777215);
            graphics.fillRect(barX + 1, barY + 1, loadPct * (barW - 2) / 100, barH - 2);
            return;
        }
        // With a panel open and no redraw flag, the background is the frozen screenImage, or black
        // during an alert, plus the HUD. Otherwise the scene is drawn. redrawAll first rebuilds
        // the bare room in screenImage, while needRedraw draws the whole scene into screenImage as
        // the panel's backdrop, and intoBuffer keeps the message panel out of that pass.
        int intoBuffer = 0;
        if (screen != 1 && !needRedraw && !redrawAll) {
            if (alertTimer <= 0 && lastAlert <= 0 || bonusMode) {
                drawBackground(graphics);
            } else {
                graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
            }
            if (screen != 6) {
                drawHud(graphics);
            }
        } else {
            if (needRedraw) {
                intoBuffer = 1;
            }
            if (redrawAll) {
                drawRoom(screenImage.getGraphics());
                redrawAll = false;
                restartClock();
            }
            graphics.setClip(0, topBarH, GameMIDlet.b_3, clipBottom - topBarH);
            int savedCamY = camY;
            if (needRedraw) {
                graphics = screenImage.getGraphics();
                drawRoom(graphics);
            } else {
                drawBackground(graphics);
            }
            // Shake example: in bonusMode at alertTimer 5000 the shake is min(18, 12) = 12, so
            // camY moves by -6..6. Otherwise it is 6 * (alertTimer % 1000) / 1000, a 0–5 sawtooth
            // repeating every second.
            if (alertTimer > 0) {
                int shake;
                if (bonusMode) {
                    shake = Math.min(18 * alertTimer / 5000, 12);
                } else {
                    shake = Math.min(6 * (alertTimer % 1000) / 1000, 6);
                }
                camY = savedCamY + progress.random(shake + 1) - (shake >> 1);
            }
            drawEffect(graphics);
            floorSprite.a(graphics, camX, camY);
            drawRays(graphics);
            drawTurret(graphics);
            drawTiles(graphics);
            drawUnits(graphics);
            drawGlows(graphics);
            drawStage(graphics);
            crowdSprite.a(graphics, camX, camY);
            // While playerBoost runs, playerSprites[1] and specialSprite are drawn instead of
            // playerSprites[0]. flashSprite is centred on whichever is shown.
            if (progress.heldOfKind(12, 0) != -1) {
                int shown = 1;
                if (playerBoost > 0) {
                    playerSprites[1].a(graphics, camX, camY);
                    int[][] points = playerSprites[1].a_2();
                    specialSprite.a(graphics, camX + points[0][1] - playerSprites[1].b(), camY + points[0][2] - playerSprites[1].c_3());
                } else {
                    shown = 0;
                    playerSprites[0].a(graphics, camX, camY);
                }
                // Blinks in 500 ms halves while progress.secondsLeft(12) is 4 or less.
                if (progress.secondsLeft(12) <= 4 && tick / 500 % 2 == 0) {
                    flashSprite.a(graphics, camX - playerSprites[shown].b() + playerSprites[shown].d() / 2,
                            camY - playerSprites[shown].c_3() + playerSprites[shown].e() / 2);
                }
            }
            drawCrowd(graphics);
            drawLights(graphics);
            drawBeam(graphics);
            int[][] tailPoints = tailSprite.a_2();
            tailSprite.a(graphics, camX, camY);
            if (progress.heldOfKind(13, 0) != -1) {
                int ex = camX + tailPoints[tailPoints.length - 1][1] - tailSprite.b();
                int ey = camY + tailPoints[tailPoints.length - 1][2] - tailSprite.c_3();
                c blast;
                (blast = explosionSprites[0]).a(graphics, ex, ey);
                if (progress.secondsLeft(13) <= 4 && tick / 500 % 2 == 0) {
                    flashSprite.a(graphics, ex - blast.b() + blast.d() / 2, ey - blast.c_3() + blast.e() / 2);
                }
            }
            graphics.setClip(0, topBarH, GameMIDlet.b_3, GameMIDlet.c_4);
            // Icons for held items 41 and 42, and for 43 in share mode, are placed leftward from
            // the right edge, each 1.5 widths left of the last. Each has a square that shrinks
            // from half the icon's width to 0 every 500 ms.
            int iconX = GameMIDlet.b_3;
            int iconY = topBarH + (decorSprites[0].e() >> 1);
            graphics.setColor(16777215);
            if (progress.isHeld(41)) {
                iconX -= decorSprites[0].d() * 3 / 2;
                decorSprites[0].a(graphics, iconX, iconY);
                int pulse = (decorSprites[0].d() >> 1) * (500 - tick % 500) / 500;
                graphics.drawRect(iconX - pulse, iconY - pulse, pulse << 1, pulse << 1);
            }
            if (progress.isHeld(42)) {
                iconX -= decorSprites[1].d() * 3 / 2;
                decorSprites[1].a(graphics, iconX, iconY);
                int pulse = (decorSprites[1].d() >> 1) * (500 - tick % 500) / 500;
                graphics.drawRect(iconX - pulse, iconY - pulse, pulse << 1, pulse << 1);
            }
            if (progress.isHeld(43) && Store.shareMode) {
                int lastX = iconX - decorSprites[2].d() * 3 / 2;
                decorSprites[2].a(graphics, lastX, iconY);
                int pulse = (decorSprites[2].d() >> 1) * (500 - tick % 500) / 500;
                graphics.drawRect(lastX - pulse, iconY - pulse, pulse << 1, pulse << 1);
            }
            drawSparks(graphics);
            camY = savedCamY;
            graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
            // Outside viewMode and alerts, the label of the selected menuRows entry is drawn near
            // the bottom. Its side arrows move 0–9 pixels in 70 ms steps.
            if (alertTimer <= 0 && !viewMode) {
                int textY = GameMIDlet.c_4 - 24 - 14;
                int arrowOffset = tick / 70 % 10;
                graphics.drawImage(leftArrow, arrowOffset, textY, 20);
                graphics.drawImage(rightArrow, GameMIDlet.b_3 - arrowOffset, textY, 24);
                int color = 16777215;
                // A marked entry gets iconImages[2] and the alternate color: id 3 without
                // progress.isAvailable(38), id 4 below stage 7, or any id other than 0, 3 and 4
                // below stage 10.
                if (menuRows[selMenu][0] == 3 && !progress.isAvailable(38) || menuRows[selMenu][0] == 4 && stage < 7
                        || menuRows[selMenu][0] != 3 && menuRows[selMenu][0] != 4 && menuRows[selMenu][0] != 0 && stage < 10) {
                    graphics.drawImage(iconImages[2], GameMIDlet.b_3 >> 1, textY - lineH, 17);
                    color = 16711680;
                }
                graphics.setFont(font);
                graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
                for (int k = 0; k < menuText[selMenu].length; k++) {
                    drawOutlined(graphics, menuText[selMenu][k], GameMIDlet.b_3 >> 1, textY, 17, color, 0);
                    textY += lineH;
                }
            }
            // In viewMode the arrows show the directions in which the camera can still move.
            if (viewMode) {
                if (scrollV) {
                    int arrowX = GameMIDlet.b_3 >> 1;
                    if (camY < topBarH) {
                        int arrowY = (GameMIDlet.c_4 - topBarH) / 4 + topBarH - (tick >> 6) % 12;
                        graphics.drawImage(upArrow, arrowX, arrowY, 17);
                    }
                    if (camY > GameMIDlet.c_4 - 149) {
                        int arrowY = (GameMIDlet.c_4 - topBarH) * 3 / 4 + topBarH + (tick >> 6) % 12;
                        graphics.drawImage(downArrow, arrowX, arrowY, 33);
                    }
                }
                if (scrollH) {
                    if (camX < 0) {
                        graphics.drawImage(leftEdge, GameMIDlet.b_3 / 4 - (tick >> 6) % 12, GameMIDlet.c_4 / 2, 6);
                    }
                    if (camX > GameMIDlet.b_3 - 128) {
                        graphics.drawImage(rightEdge, GameMIDlet.b_3 * 3 / 4 + (tick >> 6) % 12, GameMIDlet.c_4 / 2, 10);
                    }
                }
            }
            // The HUD is skipped on the pass that went into screenImage.
            if (!needRedraw) {
                drawHud(graphics);
            } else {
                needRedraw = false;
            }
        }
        // The options screen draws at amount 500, so it appears fully grown.
        if (screen == 6) {
            graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
            switch (subScreen) {
                case 0:
                    drawMenu(graphics, 500);
                    return;
                case 1:
                    drawMessage(graphics, 500);
                    break;
                default:
                    break;
            }
            return;
        }
        // Lists and messages grow with screenTimer. On the buffer pass the message is left out.
        if (screenTimer > 0 && screen != 1) {
            if (screen != 8 && screen != 13) {
                drawMenu(graphics, screenTimer);
            } else if (intoBuffer == 0) {
                drawMessage(graphics, screenTimer);
            }
        }
        // Outside bonusMode the alert blacks out the scene on alternate 150 ms slices and draws
        // the dust lines.
        if (alertTimer > 0 && !bonusMode) {
            graphics.setColor(0);
            graphics.setClip(0, topBarH, GameMIDlet.b_3, GameMIDlet.c_4 - topBarH);
            if (alertTimer > 0) {
                if (alertTimer / 150 % 2 == 0) {
                    graphics.fillRect(0, topBarH, GameMIDlet.b_3, GameMIDlet.c_4 - topBarH);
                }
            } else {
                graphics.fillRect(0, topBarH, GameMIDlet.b_3, GameMIDlet.c_4 - topBarH);
            }
            for (int k = 0; k < dustT.length; k++) {
                int bright;
                if ((bright = dustT[k]) > 256) {
                    bright = 256;
                }
                // Example with dustT 400: brightness is capped at 256, angle is 232, length 50 and
                // jitter 12. The line is drawn as 8 segments, each end moved by a random -6..6.
                graphics.setColor(255 * bright >> 8, 255 * bright >> 8, 255 * bright >> 8);
                int centerX = dustX[k];
                int centerY = dustY[k];
                int angle = 32 + (dustT[k] >> 1);
                int len = dustT[k] >> 3;
                int dx = sin(angle) * len >> 16;
                int dy = cos(angle) * len >> 16;
                int jitter = dustT[k] >> 5;
                int x1 = centerX + dx;
                int y1 = centerY + dy;
                int x2 = centerX - dx;
                int y2 = centerY - dy;
                int px = x1;
                int py = y1;
                for (int s = 1; s < 9; s++) {
                    int nx = x1 + ((x2 - x1) * s >> 3) + progress.random(jitter + 1) - (jitter >> 1);
                    int ny = y1 + ((y2 - y1) * s >> 3) + progress.random(jitter + 1) - (jitter >> 1);
                    graphics.drawLine(px, py, nx, ny);
                    px = nx;
                    py = ny;
                }
            }
        }
    }

    private void drawTurret(Graphics graphics) {
        int turret;
        if ((turret = progress.heldOfKind(7, 0)) != -1) {
            turretSprites[turret - 16].a(graphics, camX, camY);
        }
    }

    /**
     * Draws by progress.heldOfKind(2, 0): 6 draws effectSprites[0], 8 the zigzag lines from the
     * spike offsets, and 7 a filled rectangle with images at the wobble positions.
     */
    private void drawEffect(Graphics graphics) {
        graphics.setClip(0, topBarH, GameMIDlet.b_3, clipBottom - topBarH);
        int x = camX;
        int y = camY;
        int effect;
        if ((effect = progress.heldOfKind(2, 0)) == 6) {
            effectSprites[0].a(graphics, x, y);
            return;
        }
        if (effect == 8) {
            int[][] points = effectSprites[2].a_2();
            int span = points[0][2] - points[1][2];
            // scale falls from 256 to 1 every 512 ms of tick, so the zigzag swings up to 8 pixels
            // each side and then collapses. The light image is min(scale >> 6, last index).
            int scale = 512 - (tick & 0x1ff) >> 1;
            int px = x + points[0][1] - effectSprites[2].b();
            int py = y + points[0][2] - effectSprites[2].c_3();
            int baseX = px;
            int baseY = py;
            graphics.setColor(16711807);
            for (int k = 0; k < 7; k++) {
                int ny = baseY - (k + 1) * span / 7;
                int nx = baseX + (spikeY[k] * scale >> 8);
                graphics.drawLine(px, py, nx, ny);
                py = ny;
                px = nx;
            }
            int qy = baseY;
            int qx = baseX;
            for (int k = 0; k < 7; k++) {
                int ny = baseY - (k + 1) * span / 7;
                int nx = baseX + (spikeX[k] * scale >> 8);
                graphics.setColor(8323327);
                graphics.drawLine(qx + 1, qy, nx + 1, ny);
                graphics.drawLine(qx - 1, qy, nx - 1, ny);
                graphics.setColor(16777215);
                graphics.drawLine(qx, qy, nx, ny);
                qy = ny;
                qx = nx;
            }
            effectSprites[2].a(graphics, camX, camY);
            graphics.drawImage(lightImages[Math.min(scale >> 6, lightImages.length - 1)], baseX, baseY, 3);
            return;
        }
        if (effect == 7) {
            int[][] points = effectSprites[1].a_2();
            int rx = x + points[0][1] - effectSprites[1].b();
            int ry = y + points[0][2] - effectSprites[1].c_3();
            int rw = points[0][3];
            int rh = points[0][4];
            // The rectangle comes from columns 1–4 of the first effectSprites[1].a_2() row.
            // Drawing is clipped to it so the moving images stay inside.
            graphics.setClip(rx, ry, rw, rh);
            graphics.setColor(14238083);
            graphics.fillRect(rx, ry, rw, rh);
            for (int k = 1; k >= 0; k--) {
                int half = bubbleImages[k].getWidth() >> 1;
                for (int b = 0; b < 4; b++) {
                    graphics.drawImage(bubbleImages[k], rx + (rw >> 1) + (wobbleX[b] * rw >> 16) - half,
                            ry + (wobbleY[b] * rh >> 16) - half, 20);
                }
            }
            graphics.setClip(0, 0, GameMIDlet.b_3, clipBottom);
            effectSprites[1].a(graphics, x, y);
        }
    }

    /**
     * Tiles step 6 pixels right and 3 down per column, and 6 left and 3 down per row, from
     * offsetX/offsetY. Floor 12 gives 3 by 3, 13 gives 4 by 4, 14 gives 5 rows of 4, and 15 gives
     * 5 by 5, the same order updateScene fills tileLevels in.
     */
    private void drawTiles(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.b_3, clipBottom);
        int floor;
        if ((floor = progress.heldOfKind(6, 0)) != -1) {
            int rows = 0;
            if (floor == 12) {
                rows = 3;
            } else if (floor == 13) {
                rows = 4;
            } else if (floor == 15) {
                rows = 5;
            }
            int cols;
            if (floor == 14) {
                rows = 5;
                cols = 4;
            } else {
                cols = rows;
            }
            int baseX = camX + offsetX - 6;
            int idx = 0;
            for (int row = 0; row < rows; row++) {
                int tx = baseX - row * 6;
                int ty = camY + offsetY + row * 3;
                for (int col = 0; col < cols; col++) {
                    graphics.drawImage(barImages[tileLevels[idx++] >> 8], tx, ty, 20);
                    tx += 6;
                    ty += 3;
                }
            }
        }
    }

    /**
     * Slot k is placed at row k of slotSprite.a_2(), columns 1 and 2, relative to slotSprite.b()
     * and c_3(). unitSlots has one entry per row of that array.
     */
    private void drawUnits(Graphics graphics) {
        int[][] points = slotSprite.a_2();
        for (int k = 0; k < unitSlots.length; k++) {
            int type = unitSlots[k];
            if (type != -1) {
                c sprite;
                if (unitSlots[k] == 8) {
                    sprite = specialSprite;
                } else {
                    sprite = unitSprites[type];
                }
                int ux = camX - slotSprite.b() + points[k][1];
                int uy = camY - slotSprite.c_3() + points[k][2];
                sprite.a(graphics, ux, uy, (k & 1) * 251);
                // The beat icon shows over a unit for 5 s after a purchase, when progress.isHeld holds
                // for the track matching its type.
                if (beatFlash > 0 && (unitSlots[k] == 7 && progress.isHeld(34) || unitSlots[k] == 5 && progress.isHeld(31)
                        || unitSlots[k] == 2 && progress.isHeld(29) || unitSlots[k] == 3 && progress.isHeld(30)
                        || unitSlots[k] == 4 && progress.isHeld(32) || unitSlots[k] == 6 && progress.isHeld(33))) {
                    beatSprite.a(graphics, ux, uy - (5 * sprite.e() >> 4));
                }
            }
        }
    }

    private void drawCrowd(Graphics graphics) {
        int[][] points = crowdSprite.a_2();
        int extra = 0;
        int level = 0;
        int floor;
        if ((floor = progress.heldOfKind(6, 0)) != -1) {
            // level is 0 without a floor, otherwise 1 + (floor id - 12), and it indexes appealLevels.
            level = 1 + floor - 12;
        }
        if (progress.appeal() >= Club.appealLevels[level]) {
            // Each fifth of the threshold above it adds one extra figure, at most 2. Example:
            // threshold 100 and appeal = 110 give 2 * 10 / 20 = 1; 120 gives 2.
            extra = 2 * (progress.appeal() - Club.appealLevels[level]) / Math.max(Club.appealLevels[level] / 5, 1);
        }
        int shown;
        // The first time extra figures appear, crowdHint makes update show hint 13.
        if ((shown = Math.min(Math.max(0, extra), 2)) > 0 && !crowdHintShown) {
            crowdHint = true;
        }
        for (int k = 0; k < shown; k++) {
            c sprite;
            if (k == 0) {
                sprite = unitSprites[0];
            } else {
                sprite = unitSprites[1];
            }
            sprite.a(graphics, camX - crowdSprite.b() + points[k][1], camY - crowdSprite.c_3() + points[k][2]);
        }
    }

    /**
     * Positions scale from 1/65536 units to GameMIDlet.b_3 and c_4. The image index k % 6 >> 1
     * gives pairs 0, 0, 1, 1, 2, 2.
     */
    private void drawSparks(Graphics graphics) {
        if (sparksOn) {
            for (int k = 0; k < sparkCount; k++) {
                int kind = k % 6 >> 1;
                int sx = sparkX[k] * GameMIDlet.b_3 >> 16;
                int sy = sparkY[k] * GameMIDlet.c_4 >> 16;
                graphics.drawImage(sparkImages[kind], sx, sy, 20);
            }
        }
    }

    private void drawStage(Graphics graphics) {
        int x = camX;
        int y = camY;
        int[][] points = stageSprite.a_2();
        stageSprite.a(graphics, x, y);
        c[] tracks = trackSprites;
        if (progress.heldOfKind(11, 0) != -1) {
            int track = progress.heldOfKind(11, 0) - 29;
            tracks[track].a(graphics, x, y);
            // After a track purchase, beatSprite shows at the bottom centre of the track sprite
            // for the length of beatFlash.
            if (beatFlash > 0) {
                beatSprite.a(graphics, x - tracks[track].b() + tracks[track].d() / 2, y - tracks[track].c_3() + tracks[track].e());
            }
            if (progress.secondsLeft(11) <= 4 && tick / 500 % 2 == 0) {
                flashSprite.a(graphics, -tracks[track].b() + camX + tracks[track].d() / 2, -tracks[track].c_3() + camY + tracks[track].e() / 2);
            }
        }
        if (progress.heldOfKind(1, 0) == -1) {
            return;
        }
        // The stage rectangle is the first row of stageSprite.a_2(): columns 1 and 2 for position
        // and 3 and 4 for size. Drawing is clipped to its width plus 2 pixels each side.
        int bx = x - stageSprite.b() + points[0][1];
        int by = y - stageSprite.c_3() + points[0][2];
        int bw = points[0][3];
        int bh = points[0][4];
        graphics.setClip(bx - 2, 0, bw + 4, clipBottom);
        if (world == 2) {
            int colorIdx = 0;
            // World 2 draws bars 2 pixels wide every 2 pixels, each half a pixel lower than the
            // last, with height waveAmp[k / 2] * bh / 512, so 512 fills bh. Colors cycle through
            // three values, and the two loops treat the left and right halves alike.
            for (int k = 0; k < bw >> 1; k += 2) {
                int barY = by + (k >> 1);
                if (colorIdx == 0) {
                    graphics.setColor(16711680);
                } else if (colorIdx == 1) {
                    graphics.setColor(16744192);
                } else if (colorIdx == 2) {
                    graphics.setColor(16776960);
                }
                if (++colorIdx > 2) {
                    colorIdx = 0;
                }
                int barH = waveAmp[k >> 1] * bh >> 9;
                graphics.fillRect(k + bx, barY + bh - barH, 2, barH);
            }
            for (int k = bw >> 1; k < bw; k += 2) {
                int barY = by + (k >> 1);
                if (colorIdx == 0) {
                    graphics.setColor(16711680);
                } else if (colorIdx == 1) {
                    graphics.setColor(16744192);
                } else if (colorIdx == 2) {
                    graphics.setColor(16776960);
                }
                if (++colorIdx > 2) {
                    colorIdx = 0;
                }
                int barH = waveAmp[k >> 1] * bh >> 9;
                graphics.fillRect(k + bx, barY + bh - barH, 2, barH);
            }
        } else if (world == 1) {
            // World 1 draws a doubled line sloping half a pixel per pixel, offset by waveAmp * bh
            // / 2048, which is at most a quarter of bh.
            int midY;
            int prevY = midY = by + (bh >> 1);
            for (int k = 2; k < bw - 2; k += 3) {
                int baseY = midY + (k >> 1);
                int lx = k - 2;
                int nextY = baseY + (waveAmp[k >> 1] * bh >> 11);
                graphics.setColor(13421568);
                graphics.drawLine(lx + bx, prevY, lx + bx + 2, nextY);
                graphics.drawLine(lx + bx, prevY + 1, lx + bx + 2, nextY + 1);
                prevY = nextY;
            }
        } else if (world == 0) {
            // World 0 draws 8 random 2 by 2 dots per frame. x is even, and y adds x / 2 so the
            // dots follow the slope.
            graphics.setColor(65280);
            for (int k = 0; k < 8; k++) {
                int px;
                int py = ((px = progress.random(bw) & 0xfe) >> 1) + progress.random(bh);
                graphics.fillRect(bx + px, by + py, 2, 2);
            }
        }
        graphics.setClip(0, 0, GameMIDlet.b_3, clipBottom);
    }

    private void drawBeam(Graphics graphics) {
        if (progress.heldOfKind(3, 0) != -1) {
            int x = camX;
            int y = camY;
            graphics.setClip(0, 0, GameMIDlet.b_3, clipBottom);
            int bx = x - beamSprite.b() + (beamSprite.d() >> 1);
            int by = y - beamSprite.c_3() + (beamSprite.e() >> 1);
            int radius = beamSprite.d() / 2;
            graphics.setColor(16777215);
            graphics.drawLine(bx, by, bx, by - 100);
            beamSprite.a(graphics, x, y);
            int frame;
            // With three lightImages, frame cycles -2..2 in 128 ms steps and the light shows on
            // the last three. It circles the beam top with horizontal radius d/2 and half that
            // vertically.
            if ((frame = -2 + (tick >> 7) % (lightImages.length + 2)) >= 0) {
                graphics.drawImage(lightImages[frame], bx + (sin(tick >> 1) * radius >> 16), by + (cos(tick >> 1) * radius >> 17), 3);
            }
        }
    }

    private void drawGlows(Graphics graphics) {
        if (progress.heldOfKind(3, 0) >= 10) {
            int baseX = camX + 64;
            int baseY = camY + 134;
            int count = gridX.length - 1;
            int length = glowImages.length;
            for (int k = 0; k < count; k++) {
                // Grid offsets are scaled by 1.25 across and 0.625 down around camX + 64, camY +
                // 134. The last grid point is not drawn, and the image index follows a sine,
                // clamped to the images present.
                int gx = baseX - (gridX[k] * 320 >> 8);
                int gy = baseY - (gridY[k] * 320 >> 9);
                int frame;
                if ((frame = sin((k << 5) + (tick >> 3)) * length >> 16) >= length) {
                    frame = length - 1;
                }
                if (frame < 0) {
                    frame = 0;
                }
                graphics.drawImage(glowImages[frame], gx, gy, 3);
            }
        }
    }

    private void drawLights(Graphics graphics) {
        if (progress.heldOfKind(0, 0) == -1) {
            return;
        }
        int x = camX;
        int y = camY;
        graphics.setClip(0, 0, GameMIDlet.b_3, clipBottom);
        // progress.heldOfKind(0, 0) must be -1 or 0–2, one target sprite each.
        int level = progress.heldOfKind(0, 0) - 0;
        int[][] points = targetSprites[level].a_2();
        targetSprites[level].a(graphics, x, y);
        for (int k = 0; k < points.length; k++) {
            int px = x + points[k][1] - targetSprites[level].b();
            int py = y + points[k][2] - targetSprites[level].c_3();
            int frame;
            // The frame follows sin(tick * 128 / beatPeriod + k * 128) * lightImages.length >> 16,
            // a full swing every two beats, with neighbouring points in opposite phase. Negative
            // values draw nothing, and the frame is capped at 2 + level and at the last image.
            if ((frame = sin(tick * 128 / beatPeriod + k * 128) * lightImages.length >> 16) >= 0) {
                if (frame > 2 + level) {
                    frame = 2 + level;
                }
                if (frame >= lightImages.length) {
                    frame = lightImages.length - 1;
                }
                graphics.drawImage(lightImages[frame], px, py, 3);
                if (level > 0) {
                    for (int r = 0; r < 3; r++) {
                        // reach swings between 128 and 256. The three ring images sit at 1/17,
                        // 4/17 and 9/17 of twice the point's offset toward the screen centre,
                        // scaled by reach / 128.
                        int reach = 192 + (sin(tick / 11) * 64 >> 16);
                        int ox = ((GameMIDlet.b_3 >> 1) - px) * reach >> 7;
                        int oy = ((GameMIDlet.c_4 >> 1) - py) * reach >> 7;
                        int ring = frame;
                        if (frame > 3) {
                            ring = 3;
                        }
                        graphics.drawImage(ringImages[ring], px + (ox * 2 + 1) * (r + 1) * (r + 1) / 17,
                                py + (oy * 2 + 1) * (r + 1) * (r + 1) / 17, 3);
                    }
                }
            }
        }
    }

    /**
     * Draws the open list inside its panel once amount reaches 500. Rows are lineH + 4 high; a row
     * shows its wrapped label, scrolling in place when selected and longer than one line, plus any
     * status icons and the value column.
     */
    private void drawMenu(Graphics graphics, int amount) {
        int left = pageX;
        int top = pageY;
        drawPanel(graphics, amount, pageLines, pageX, pageY, pageW, pageH);
        if (amount >= 500) {
            int rowH = 1 * lineH + 4;
            graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
            graphics.setFont(font);
            int listTop = top + (fontH + 6);
            int first = 0;
            int more = 0;
            // With more rows than fit, the window is centred on selRow and clamped. Example with 7
            // rows and 4 visible: selRow 5 starts the window at 3 with no down arrow, and selRow 1
            // starts it at 0 with one.
            if (rowCount > visibleRows) {
                if ((first = selRow - (visibleRows >> 1)) < 0) {
                    first = 0;
                }
                if (first + visibleRows >= rowCount) {
                    first = rowCount - visibleRows;
                    more = 0;
                } else {
                    more = 1;
                }
                if (first > 0) {
                    graphics.drawImage(upArrow, left + pageW / 2, listTop, 17);
                }
            }
            int rowY = listTop + (2 + sepH);
            int row = first;
            for (int k = 0; k < visibleRows && k < rowCount; k++) {
                int special = 0;
                if (row < rowCount) {
                    int textY = (rowH >> 1) - lineH * rowLines[row].length / 2;
                    graphics.setColor(0);
                    int textX = left + 2;
                    if (row == selRow) {
                        graphics.setColor(11189094);
                        graphics.fillRect(textX - 0, rowY, pageW - 4, rowH);
                    }
                    if (iconImages[3] != null && screen != 6) {
                        textX = left + iconImages[3].getWidth() + 4;
                    }
                    int lineStep = lineH;
                    lineStep++;
                    lineStep++;
                    // The list opened by menu action 0 draws pips: filled ones for the tiers held
                    // of the row's kind, then empty ones up to its slot count. Example: kind 6
                    // with floor 14 held fills 3 of 4. Unlock rows fill cleared + 1 of 3.
                    if (screen == 2) {
                        graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
                        int slots = 3;
                        int filled = 0;
                        if (activeTable[row][0] != 1000 && activeTable[row][0] != 1001) {
                            int kind;
                            if ((kind = progress.itemColumn(activeTable[row][0], 1)) == 6) {
                                int owned = progress.heldOfKind(6, 0);
                                slots = 4;
                                if (owned == -1) {
                                    filled = 0;
                                } else {
                                    filled = 1 + (owned - 12);
                                }
                            }
                            if (kind == 3) {
                                int owned = progress.heldOfKind(3, 0);
                                slots = 3;
                                if (owned == -1) {
                                    filled = 0;
                                } else {
                                    filled = 1 + (owned - 9);
                                }
                            }
                            if (kind == 2) {
                                int owned = progress.heldOfKind(2, 0);
                                slots = 3;
                                if (owned == -1) {
                                    filled = 0;
                                } else {
                                    filled = 1 + (owned - 6);
                                }
                            }
                            if (kind == 0) {
                                int owned = progress.heldOfKind(0, 0);
                                slots = 3;
                                if (owned == -1) {
                                    filled = 0;
                                } else {
                                    filled = 1 + (owned - 0);
                                }
                            }
                            if (kind == 7) {
                                int owned = progress.heldOfKind(7, 0);
                                slots = 4;
                                if (owned == -1) {
                                    filled = 0;
                                } else {
                                    filled = 1 + (owned - 16);
                                }
                            }
                            if (kind == 1) {
                                int owned = progress.heldOfKind(1, 0);
                                slots = 1;
                                if (owned == -1) {
                                    filled = 0;
                                } else {
                                    filled = 1;
                                }
                            }
                        } else {
                            special = 1;
                            slots = 3;
                            filled = cleared + 1;
                        }
                        int pipX = textX + 2;
                        for (int q = 0; q < filled; q++) {
                            graphics.drawImage(pipImages[1], pipX, rowY + lineStep, 20);
                            pipX += pipImages[0].getWidth() - 1;
                        }
                        for (int q = filled; q < slots; q++) {
                            graphics.drawImage(pipImages[0], pipX, rowY + lineStep, 20);
                            pipX += pipImages[0].getWidth() - 1;
                        }
                    }
                    // Multi-line labels are clipped to one line, and only the selected row
                    // scrolls.
                    if (rowLines[row].length > 1) {
                        textY = 2;
                        graphics.setClip(0, rowY + 2 - 1, GameMIDlet.b_3, 1 * lineStep);
                        if (selRow == row) {
                            textY = 2 + scrollOffset(rowLines[row].length, 1, 1500, 500, scrollA, lineStep);
                        }
                    }
                    for (int q = 0; q < rowLines[row].length; q++) {
                        drawOutlined(graphics, rowLines[row][q], textX + 2, rowY + textY + q * lineStep, 20, 16777215, 0);
                    }
                    graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
                    int bought = 0;
                    if (screen != 6) {
                        int iconX = left;
                        int iconY = rowY + rowH / 2;
                        if (iconImages[3] != null) {
                            graphics.drawImage(iconImages[3], left + 2, rowY + rowH / 2, 6);
                            iconX = left + iconImages[3].getWidth() / 2 + 2;
                        }
                        if (screen == 12) {
                            // A mission gets a tick once progress.points() reaches its points.
                            if (progress.points() >= missionData[world][row][2]) {
                                graphics.drawImage(iconImages[1], iconX, iconY, 3);
                            }
                        } else {
                            // A tick shows for rows counted as bought: the unlock row once cleared
                            // is 2, plain held items, and held tiered items only at the ids
                            // listed. A bought row hides its value.
                            if (special != 0) {
                                if (cleared == 2) {
                                    bought = 1;
                                    graphics.drawImage(iconImages[1], iconX, iconY, 3);
                                }
                            } else if (progress.isHeld(activeTable[row][0])) {
                                int kind;
                                if ((kind = progress.itemColumn(activeTable[row][0], 1)) != 6 && kind != 3 && kind != 2 && kind != 1 && kind != 7
                                        && kind != 0) {
                                    bought = 1;
                                    graphics.drawImage(iconImages[1], iconX, iconY, 3);
                                } else {
                                    int item;
                                    if ((item = activeTable[row][0]) == 15 || item == 11 || item == 2 || item == 19 || item == 8
                                            || item == 3 || item == 4 || item == 5) {
                                        bought = 1;
                                        graphics.drawImage(iconImages[1], iconX, iconY, 3);
                                    }
                                }
                            }
                            // iconImages[2] marks unlock rows beyond unlockLevel and items that
                            // progress.isAvailable rejects.
                            if (special != 0) {
                                if (unlockLevel == 0 || unlockLevel == 1 && activeTable[row][0] == 1001) {
                                    graphics.drawImage(iconImages[2], iconX, iconY, 3);
                                }
                            } else if (!progress.isAvailable(activeTable[row][0])) {
                                graphics.drawImage(iconImages[2], iconX, iconY, 3);
                            }
                        }
                    }
                    if (hasValues) {
                        if (bought == 0) {
                            drawOutlined(graphics, rowValues[row], this.pageX + pageW - 2 - 2, rowY + (rowH >> 1) - (lineH >> 1), 24, 16777215, 0);
                        }
                        if (screen == 12) {
                            graphics.drawImage(hudImages[1], this.pageX + pageW - 2 - 2 - charW[0] * rowValues[row].length(),
                                    rowY + (rowH >> 1) - (hudImages[1].getHeight() >> 1), 24);
                        } else if (!progress.canAfford(activeTable[row][0]) && bought == 0) {
                            // An unaffordable row that is not bought gets a cross in the value
                            // column, drawn twice with a 1-pixel offset.
                            int crossSize = rowH - 8;
                            int crossX = this.pageX + pageW - 4;
                            int crossY = rowY + 4;
                            graphics.setColor(0);
                            graphics.drawLine(crossX - 1, crossY, crossX - crossSize - 1, crossY + crossSize);
                            graphics.drawLine(crossX - crossSize - 1, crossY, crossX - 1, crossY + crossSize);
                            graphics.setColor(16711680);
                            graphics.drawLine(crossX, crossY, crossX - crossSize, crossY + crossSize);
                            graphics.drawLine(crossX - crossSize, crossY, crossX, crossY + crossSize);
                        }
                    }
                }
                rowY += rowH;
                row++;
            }
            graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
            if (more != 0) {
                graphics.drawImage(downArrow, left - 0 + pageW / 2, rowY + 2, 17);
            }
        }
    }

    /**
     * Grows a panel from its centre line over 500 ms. Example with amount 250 and height 100: grow
     * is 125, the top moves down 37 pixels, and 25 pixels show. From 500 the title lines are drawn
     * and scrolled by scrollB.
     */
    private void drawPanel(Graphics graphics, int amount, String[] lines, int x, int y, int width, int height) {
        int clamped;
        int grow = (clamped = Math.min(500, amount)) * clamped / 500;
        int top = y + (500 - grow) * (height >> 1) / 500;
        int shownH = height - (500 - grow) * height / 500;
        graphics.setClip(x, top, width, shownH);
        graphics.setColor(6978635);
        graphics.fillRect(x, top, width, shownH);
        graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
        graphics.setColor(0);
        graphics.drawRect(x - 1, top - 1, width + 1, shownH + 1);
        graphics.setColor(11189094);
        graphics.drawRect(x - 2, top - 2, width + 3, shownH + 3);
        if (lines != null && amount >= 500) {
            graphics.setFont(bodyFont);
            graphics.setClip(0, top + 2 - 1, GameMIDlet.b_3, fontH + 2);
            int offset = scrollOffset(lines.length, 1, 1500, 500, scrollB, fontH);
            for (int k = 0; k < lines.length; k++) {
                drawOutlined(graphics, lines[k], x + width / 2, top + 2 + k * fontH + offset, 17, 16777215, 0);
            }
            graphics.setClip(x, top, width, shownH);
        }
    }

    /**
     * Draws the message panel and, once it has fully grown, the Text box inside it.
     */
    private void drawMessage(Graphics graphics, int amount) {
        if (amount > 0) {
            drawPanel(graphics, amount, null, msgX, msgY, msgW, msgH);
            if (amount >= 500) {
                Text.scrollBox(0);
                Text.drawBox(graphics);
            }
        }
    }

    private void drawRays(Graphics graphics) {
        if (progress.heldOfKind(3, 0) < 11) {
            return;
        }
        graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
        int rx = 116 + camX;
        int ry = horizonY + (128 - bandX[1]) / 2 + camY;
        // sway runs 0..8. Four lines at x offsets -9, -3, 3 and 9 run from the top edge to one
        // point at the ray origin.
        int sway = (sin(tick >> 3) * 4 >> 16) + 4;
        graphics.setColor(8388352);
        for (int k = -3; k <= 3; k += 2) {
            graphics.drawLine(rx + (k * 12 >> 2) + sway, 0, rx, ry);
        }
        graphics.setClip(0, 0, GameMIDlet.b_3, clipBottom);
    }

    /**
     * Four copies offset by one pixel in the outline color, then the text, give a 1-pixel outline.
     */
    private void drawOutlined(Graphics graphics, String s, int x, int y, int anchor, int color, int outline) {
        graphics.setColor(outline);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Draws the HUD bar: the money icon and number, the score sprite with a trend arrow, then the
     * points icon and number.
     */
    private void drawHud(Graphics graphics) {
        graphics.setFont(font);
        graphics.setColor(2241297);
        graphics.fillRect(0, 0, GameMIDlet.b_3, topBarH);
        graphics.setColor(4482577);
        graphics.fillRect(0, topBarH - 2, GameMIDlet.b_3, 1);
        graphics.setColor(0);
        graphics.fillRect(0, topBarH - 1, GameMIDlet.b_3, 1);
        int moneyW = charW[0] * 5;
        int midY = topBarH / 2;
        graphics.drawImage(hudImages[0], 1, topBarH / 2 - hudImages[0].getHeight() / 2, 20);
        // Money is clamped to 0..99999 so it fits the five-digit width reserved as moneyW.
        int money = Math.max(0, Math.min(progress.money(), 99999));
        drawNumber(graphics, 1 + hudImages[0].getWidth(), topBarH / 2, money);
        int scoreX = 1 + (hudImages[0].getWidth() + moneyW) + (scoreSprite.b() << 1);
        scoreSprite.a(graphics, scoreX, midY);
        int trendX = scoreX + (scoreSprite.d() - scoreSprite.b());
        // progress.easedVisitors is compared after dropping 8 bits. Image 0 shows when it is below
        // progress.visitors(), image 1 when above, and none when they are equal.
        if (progress.easedVisitors >> 8 < progress.visitors()) {
            graphics.drawImage(trendImages[0], trendX, midY, 36);
        } else if (progress.easedVisitors >> 8 > progress.visitors()) {
            graphics.drawImage(trendImages[1], trendX, midY, 20);
        }
        int pointsX = trendX + charW[0] * 3;
        graphics.setClip(0, 0, GameMIDlet.b_3, topBarH);
        graphics.drawImage(hudImages[1], pointsX, midY, 6);
        graphics.setClip(0, 0, GameMIDlet.b_3, topBarH);
        drawNumber(graphics, pointsX + hudImages[1].getWidth(), midY, progress.points());
    }

    /**
     * Draws value digit by digit in font. Example: 4072 gives count 4 and place 1000, then digits
     * 4, 0, 7, 2, each advanced by its own charW. A negative value prints 0.
     */
    private void drawNumber(Graphics graphics, int x, int y, int value) {
        int count = 0;
        if (value < 0) {
            value = 0;
        }
        int rest = value;
        int place = 1;
        for (int k = 0; k < 31; k++) {
            count++;
            if (rest < 10) {
                break;
            }
            place *= 10;
            rest /= 10;
        }
        int top = y - (lineH >> 1);
        graphics.setColor(16777215);
        graphics.setFont(font);
        for (int k = 0; k < count; k++) {
            int digit = value / place;
            value -= value / place * place;
            place /= 10;
            graphics.drawSubstring(digits, digit, 1, x, top, 20);
            x += charW[digit];
        }
    }

    /**
     * Paints the room layer. Below a room of 149 pixels the rest stays black. With a panel open it
     * blits the frozen screenImage at 0,0; in play it offsets the room by camX (only when
     * scrolling across) and camY - topBarH.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
        if (GameMIDlet.c_4 > 149) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
            graphics.setClip(0, 0, GameMIDlet.b_3, clipBottom);
        }
        int x = 0;
        if (scrollH) {
            x = camX;
        }
        if (screen != 1 && !needRedraw && !redrawAll) {
            graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
            graphics.drawImage(screenImage, 0, 0, 20);
            return;
        }
        if (needRedraw || redrawAll) {
            graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
        }
        graphics.drawImage(screenImage, x, camY - topBarH + 0, 20);
    }

    /**
     * Draws the bare room into screenImage: a diamond grid of floor tiles shaded by distance from
     * col 15, row 10, then the wall bands along bandX.
     */
    private void drawRoom(Graphics graphics) {
        int top = topBarH;
        int roomH = 149;
        if (GameMIDlet.c_4 > 149) {
            roomH = GameMIDlet.c_4;
        }
        int width = Math.max(GameMIDlet.b_3, 128);
        int height = roomH + topBarH;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        // Example: height 149 + 13 = 162 gives 2 * 32 = 64 rows.
        int rows = 2 * (height / 5);
        bandX[0] = 0;
        this.roadY = horizonY - 1 + (bandX[1] - bandX[0] >> 1);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 30; col++) {
                int px = bandX[1] - 6 + (col * 12 >> 1) - (row * 12 >> 1);
                int py = horizonY + col * 3 + row * 3;
                if (px < width && py < height) {
                    // The expression (near << 3) + (near << 2) + near is 11 * near. Example: col
                    // 20, row 4 gives max 6 and near 5, so shade = 11 - (6 + 55 / 32) = 4. The
                    // centre tile gives 11, capped to 8.
                    int near = Math.min(Math.abs(col - 15), Math.abs(row - 10));
                    int shade;
                    if ((shade = 11
                            - (Math.max(Math.abs(col - 15), Math.abs(row - 10)) + ((near << 3) + (near << 2) + near >> 5)))
                            > 8) {
                        shade = 8;
                    }
                    if (world == 0) {
                        shade -= 2;
                    }
                    if (shade < 0) {
                        shade = 0;
                    }
                    // World 0 doubles the shade and adds checker parity, so its index reaches at
                    // most 13, below its last floor image.
                    if (world == 0) {
                        shade = (shade << 1) + (col + row & 1);
                    }
                    Image image = floorImages[shade];
                    // Columns 3 and 4 always use the last floor image, and in row 0 only columns
                    // 0–4 are drawn.
                    if (col == 3 || col == 4) {
                        image = floorImages[floorImages.length - 1];
                    }
                    if (col <= 4 || row != 0) {
                        graphics.drawImage(image, px, py + top, 20);
                    }
                }
            }
        }
        int wallY = this.roadY;
        if (GameMIDlet.b_3 > 128) {
            int leftY = wallY;
            for (int x = bandX[0]; x > -wallImages[0].getWidth(); x -= wallImages[0].getWidth()) {
                for (int level = 0; level < 8; level++) {
                    int piece = Math.max(0, Math.min(4, level - 3));
                    Image image = wallImages[piece];
                    if (roadTypes[0] == 1) {
                        image = wallAltImages[piece];
                    }
                    graphics.drawImage(image, x, leftY + top - level * (image.getHeight() - 2) + roadTypes[0] * 3, 36);
                }
                leftY += 3;
            }
        }
        // Each wall column steps 3 pixels up for road type 0 and 3 down for type 1. A band of the
        // same type as the one before it first moves wallY by twice its width. Bands 2 and 3 are
        // drawn 12 levels high with wallTopImages frames.
        for (int band = 0; band < roadTypes.length; band++) {
            if (band > 0 && roadTypes[band] == roadTypes[band - 1]) {
                wallY += (bandX[band + 1] - bandX[band]) * 2;
            }
            for (int x = bandX[band]; x < bandX[band + 1]; x += wallImages[0].getWidth()) {
                if (x < bandX[bandX.length - 1]) {
                    int levels = 8;
                    if (band == 2 || band == 3) {
                        levels = 12;
                    }
                    for (int level = 0; level < levels; level++) {
                        int piece = Math.max(Math.min(4, level - (levels - 5)), 0);
                        Image image = wallImages[piece];
                        if (roadTypes[band] == 1) {
                            image = wallAltImages[piece];
                        }
                        if (band != 2 && band != 3) {
                            graphics.drawImage(image, x, wallY + top - level * (wallImages[0].getHeight() - 2) + roadTypes[band] * 3,
                                    36);
                        } else {
                            int frame;
                            if (world == 0) {
                                if (level == 0) {
                                    frame = roadTypes[band] * 2 + 1;
                                } else {
                                    frame = roadTypes[band] * 2;
                                }
                            } else {
                                frame = roadTypes[band] * 2 + (level & 1);
                            }
                            if (world == 1) {
                                graphics.drawImage(image, x,
                                        wallY + top - level * (wallImages[0].getHeight() - 2) + roadTypes[band] * 3, 36);
                            }
                            int shift = 0;
                            if (frame == 3 && world == 1) {
                                shift = 1;
                            }
                            graphics.drawImage(wallTopImages[frame], x + shift,
                                    wallY + top - level * (wallImages[0].getHeight() - 2) + roadTypes[band] * 3, 36);
                        }
                    }
                    if (roadTypes[band] == 0) {
                        wallY -= 3;
                    } else {
                        wallY += 3;
                    }
                }
            }
        }
    }

    /**
     * Fills screenImage with the color paintMenuBackground uses.
     */
    private void clearBuffer() {
        Graphics graphics;
        (graphics = screenImage.getGraphics()).setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
        graphics.setColor(6719539);
        graphics.fillRect(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
    }

    public final void keyPressed(int keyCode, int gameAction) {
        inputIdle = 0;
        // During the splash every key only marks a skip.
        if (introState == -1) {
            int action = toAction(keyCode, gameAction);
            switch (screen) {
                case 1:
                    if (alertTimer > 0) {
                        return;
                    }
                    if (viewMode) {
                        if (action == 2) {
                            dirX = -1;
                        } else if (action == 3) {
                            dirX = 1;
                        }
                        if (action == 0) {
                            dirY = -1;
                        } else if (action == 1) {
                            dirY = 1;
                        }
                        if (!cheatActive) {
                            // Key codes are compared with the chars of cheatCode; for the number
                            // keys the codes equal the chars' values. A wrong key restarts
                            // matching at the first char. Once the cheat is active, keys go to
                            // progress.cheat and nothing is saved from then on.
                            if (keyCode == cheatCode[cheatPos++]) {
                                if (cheatPos == cheatCode.length) {
                                    cheatActive = true;
                                    cheatPos = 0;
                                    needRedraw = true;
                                    showMessage(Resources.text(126));
                                    screen = 8;
                                    updateCommands();
                                }
                            } else {
                                cheatPos = 0;
                            }
                        } else {
                            progress.cheat(keyCode, world);
                        }
                    } else if (menuSwitchTime >= 400) {
                        if (action == 2) {
                            menuIdle = 0;
                            menuSwitchTime = 0;
                            selMenu--;
                        } else if (action == 3) {
                            menuIdle = 0;
                            menuSwitchTime = 0;
                            selMenu++;
                        }
                        if (selMenu < 0) {
                            selMenu = menuText.length - 1;
                        }
                        if (selMenu >= menuText.length) {
                            selMenu = 0;
                        }
                    }
                    // Fire in play queues a select, with selRow and scrollA starting from 0.
                    if (action == 4) {
                        menuIdle = 0;
                        pendingKey = 1;
                        scrollA = 0;
                        selRow = 0;
                        return;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    // Up and down skip rows that isSelectable rejects, wrapping at both ends. At
                    // least one row of activeTable must pass, or these loops never end.
                    if (screenTimer >= 500) {
                        if (action == 0) {
                            scrollA = 0;
                            do {
                                selRow--;
                                if (selRow < 0) {
                                    selRow = rowCount - 1;
                                }
                            } while (!isSelectable(activeTable[selRow][0]));
                        } else if (action == 1) {
                            scrollA = 0;
                            do {
                                selRow++;
                                if (selRow >= rowCount) {
                                    selRow = 0;
                                }
                            } while (!isSelectable(activeTable[selRow][0]));
                        }
                        if (action == 4) {
                            pendingKey = 1;
                            return;
                        }
                    }
                    break;
                case 6:
                case 12:
                    // On the restart confirm message, up scrolls back and down or fire scroll on.
                    // On options rows 2 and 3, the sound and hint toggles, left and right also act
                    // as select.
                    if (subScreen != 0 && screen != 12) {
                        if (subScreen == 1) {
                            if (action == 0) {
                                Text.scrollBox(-1);
                                return;
                            }
                            if (action != 1 && action != 4) {
                                break;
                            }
                            Text.scrollBox(1);
                            return;
                        }
                        break;
                    }
                    if (action == 0) {
                        selRow--;
                        if (selRow < 0) {
                            selRow = rowCount - 1;
                            return;
                        }
                        break;
                    }
                    if (action == 1) {
                        selRow++;
                        if (selRow > rowCount - 1) {
                            selRow = 0;
                            return;
                        }
                        break;
                    }
                    if (action != 4 && (screen != 6 || selRow != 2 && selRow != 3 || action != 2 && action != 3)) {
                        break;
                    }
                    pendingKey = 1;
                    return;
                case 7:
                    // In the first-run intro, fire scrolls the text until Text.boxAtEnd() holds,
                    // and only then queues a select.
                    if (stage == 0 && introTime > 500) {
                        if (action == 0) {
                            Text.scrollBox(-1);
                            return;
                        }
                        if (action == 1) {
                            Text.scrollBox(1);
                            return;
                        }
                        if (action == 4) {
                            if (Text.boxAtEnd()) {
                                pendingKey = 1;
                                return;
                            }
                            Text.scrollBox(1);
                            return;
                        }
                        break;
                    }
                    // Once the card has stopped, left and right change world within 0..2 and
                    // restart the slide.
                    if (cardSlide <= 0) {
                        if (action == 2) {
                            if (world > 0) {
                                cardSlide = 800;
                                world--;
                                return;
                            }
                            break;
                        }
                        if (action == 3) {
                            if (world < 2) {
                                cardSlide = 800;
                                world++;
                                return;
                            }
                            break;
                        }
                        if (action == 4) {
                            pendingKey = 1;
                            return;
                        }
                    }
                    break;
                case 8:
                    if (action == 0) {
                        Text.scrollBox(-1);
                        return;
                    }
                    if (action == 1) {
                        Text.scrollBox(1);
                        return;
                    }
                    if (action == 4) {
                        pendingKey = 1;
                        return;
                    }
                    break;
                case 10:
                    return;
                case 13:
                    if (action == 4) {
                        pendingKey = 1;
                        return;
                    }
                    break;
                default:
                    return;
            }
        } else {
            introSkip = true;
        }
    }

    /**
     * Releasing a direction key stops camera movement on that axis.
     */
    public final void keyReleased(int keyCode, int gameAction) {
        int action = toAction(keyCode, gameAction);
        if (screen == 1 && viewMode) {
            if (action == 2 || action == 3) {
                dirX = 0;
            }
            if (action == 0 || action == 1) {
                dirY = 0;
            }
        }
    }

    /**
     * Back-type commands queue a cancel and the OK-type ones queue a select; any other command
     * only resets inputIdle.
     */
    public final void command(Command command) {
        inputIdle = 0;
        if (command != cmdBack && command != cmdNo && command != cmdClose && command != cmdResume) {
            if (command == cmdSelect || command == cmdYes || command == cmdContinue || command == cmdBuy || command == cmdPlay
                    || command == cmdUse || command == cmdChord) {
                menuIdle = 0;
                pendingKey = 1;
            }
            return;
        }
        menuIdle = 0;
        pendingKey = 2;
    }

    private void removeCommands() {
        // Nothing is removed before enter has created the commands.
        if (cmdSelect != null) {
            canvas.removeCommand(cmdSelect);
            canvas.removeCommand(cmdContinue);
            canvas.removeCommand(cmdBuy);
            canvas.removeCommand(cmdBack);
            canvas.removeCommand(cmdYes);
            canvas.removeCommand(cmdNo);
            canvas.removeCommand(cmdClose);
            canvas.removeCommand(cmdResume);
            canvas.removeCommand(cmdUse);
            canvas.removeCommand(cmdPlay);
            canvas.removeCommand(cmdChord);
        }
    }

    /**
     * Rebuilds the softkeys for the screen. In play, viewMode offers chord and close, otherwise
     * select and back; select and chord are left out during an alert.
     */
    private void updateCommands() {
        removeCommands();
        switch (screen) {
            case 1:
                if (viewMode) {
                    if (alertTimer <= 0) {
                        canvas.addCommand(cmdChord);
                    }
                    canvas.addCommand(cmdClose);
                    return;
                }
                if (alertTimer <= 0) {
                    canvas.addCommand(cmdSelect);
                }
                canvas.addCommand(cmdBack);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                // Lists 3 and 4 get play, list 5 gets use, and the rest get buy.
                if (screen != 3 && screen != 4) {
                    if (screen == 5) {
                        canvas.addCommand(cmdUse);
                    } else {
                        canvas.addCommand(cmdBuy);
                    }
                } else {
                    canvas.addCommand(cmdPlay);
                }
                canvas.addCommand(cmdBack);
                return;
            case 6:
                switch (subScreen) {
                    case 0:
                        canvas.addCommand(cmdSelect);
                        canvas.addCommand(cmdResume);
                        return;
                    case 1:
                        canvas.addCommand(cmdYes);
                        canvas.addCommand(cmdNo);
                        return;
                    default:
                        return;
                }
            case 7:
                if (stage == 0) {
                    canvas.addCommand(cmdContinue);
                    return;
                }
                canvas.addCommand(cmdSelect);
                canvas.addCommand(cmdBack);
                break;
            // Screen 8 offers yes and no for the break and next-world prompts, and continue
            // otherwise.
            case 8:
                if (Store.breakMode && breakShown) {
                    canvas.addCommand(cmdYes);
                    canvas.addCommand(cmdNo);
                    return;
                }
                if (nextWorld) {
                    canvas.addCommand(cmdYes);
                    canvas.addCommand(cmdNo);
                    return;
                }
                canvas.addCommand(cmdContinue);
                return;
            case 10:
                return;
            case 12:
                canvas.addCommand(cmdSelect);
                canvas.addCommand(cmdBack);
                return;
            case 13:
                canvas.addCommand(cmdContinue);
                return;
            default:
                break;
        }
    }

    /**
     * Builds the list for screen kind from its table; labels come from Resources.text and values from
     * progress or the tables.
     */
    private void openMenu(int kind) {
        // Kind 2 gets a copy of shopRows, because the loop below rewrites its ids in place; the
        // other kinds use their tables directly.
        activeTable = null;
        int titleId = 0;
        if (kind == 3) {
            titleId = 51;
            activeTable = extraRows;
        } else if (kind == 2) {
            titleId = 49;
            activeTable = new int[shopRows.length][];
            for (int k = 0; k < activeTable.length; k++) {
                activeTable[k] = new int[shopRows[k].length];
                for (int q = 0; q < activeTable[k].length; q++) {
                    activeTable[k][q] = shopRows[k][q];
                }
            }
        } else if (kind == 5) {
            titleId = 52;
            activeTable = bonusRowsAvail;
        } else if (kind == 4) {
            titleId = 50;
            activeTable = trackRows;
        } else if (kind == 6) {
            titleId = 41;
            activeTable = optionRows;
        } else if (kind == 12) {
            titleId = 43;
            activeTable = missionData[world];
        }
        String[] labels = new String[activeTable.length];
        String[] values = new String[activeTable.length];
        for (int k = 0; k < activeTable.length; k++) {
            int special = 0;
            if (kind == 12) {
                labels[k] = Resources.text(missionData[world][k][1]);
            } else if (kind == 2) {
                int textId = activeTable[k][1];
                if (activeTable[k][0] == 1000) {
                    special = 1;
                    if (cleared == 0) {
                        textId = 127;
                    } else {
                        textId = 128;
                        activeTable[k][0] = 1001;
                    }
                } else {
                    // owned is what progress.heldOfKind returns for this row's kind. Each base id is
                    // replaced by the next tier, and the top tier stays once it is reached.
                    int owned = progress.heldOfKind(progress.itemColumn(activeTable[k][0], 1), 0);
                    // Row 3 depends on the world, not on what is held: world 1 keeps id 3, world 2
                    // shows 4 and world 0 shows 5.
                    if (activeTable[k][0] == 3) {
                        if (world == 1) {
                            textId = 59;
                        } else if (world == 2) {
                            textId = 60;
                            activeTable[k][0] = 4;
                        } else if (world == 0) {
                            textId = 61;
                            activeTable[k][0] = 5;
                        }
                    } else if (activeTable[k][0] == 6) {
                        if (owned == 6) {
                            textId = 63;
                            activeTable[k][0] = 7;
                        } else if (owned == 7 || owned == 8) {
                            textId = 64;
                            activeTable[k][0] = 8;
                        }
                    } else if (activeTable[k][0] == 16) {
                        if (owned == 16) {
                            textId = 73;
                            activeTable[k][0] = 17;
                        } else if (owned == 17) {
                            textId = 74;
                            activeTable[k][0] = 18;
                        } else if (owned == 18 || owned == 19) {
                            textId = 75;
                            activeTable[k][0] = 19;
                        }
                    } else if (activeTable[k][0] == 12) {
                        if (owned == 12) {
                            textId = 69;
                            activeTable[k][0] = 13;
                        } else if (owned == 13) {
                            textId = 70;
                            activeTable[k][0] = 14;
                        } else if (owned == 14 || owned == 15) {
                            textId = 71;
                            activeTable[k][0] = 15;
                        }
                    } else if (activeTable[k][0] == 9) {
                        if (owned == 9) {
                            textId = 66;
                            activeTable[k][0] = 10;
                        } else if (owned == 10 || owned == 11) {
                            textId = 67;
                            activeTable[k][0] = 11;
                        }
                    } else if (activeTable[k][0] == 0) {
                        if (owned == 0) {
                            textId = 57;
                            activeTable[k][0] = 1;
                        } else if (owned == 1 || owned == 2) {
                            textId = 58;
                            activeTable[k][0] = 2;
                        }
                    }
                }
                labels[k] = Resources.text(textId);
            } else {
                labels[k] = Resources.text(activeTable[k][1]);
            }
            if (kind == 6) {
                if (activeTable[k][0] == 4) {
                    String state;
                    if (hintsOn) {
                        state = Resources.text(13);
                    } else {
                        state = Resources.text(14);
                    }
                    labels[k] = new StringBuffer().append(Resources.text(activeTable[k][1])).append(" [").append(state).append("]").toString();
                }
                if (activeTable[k][0] == 3) {
                    String state;
                    if (soundOn) {
                        state = Resources.text(13);
                    } else {
                        state = Resources.text(14);
                    }
                    labels[k] = new StringBuffer().append(Resources.text(activeTable[k][1])).append(" [").append(state).append("]").toString();
                }
            }
            // Options get no value column. Missions show their points, unlock rows show 20000
            // before the first unlock and 30000 after, and other rows show progress.itemColumn(id,
            // 0).
            if (kind == 6) {
                values = null;
            } else if (kind == 12) {
                values[k] = String.valueOf(missionData[world][k][2]);
            } else if (special != 0) {
                if (cleared == 0) {
                    values[k] = "20000";
                } else {
                    values[k] = "30000";
                }
            } else {
                values[k] = String.valueOf(progress.itemColumn(activeTable[k][0], 0));
            }
        }
        screen = kind;
        showMenu(Resources.text(titleId), labels, values);
        needRedraw = true;
        updateCommands();
        // progress.randomState is reseeded from the clock each time a list opens.
        progress.randomState = (int) System.currentTimeMillis();
    }

    /**
     * Without the cheat, this needs progress.canAfford(38) and progress.noneHeld(8) true, and then calls
     * progress.buy(38).
     */
    private void playChord() {
        if (!cheatActive && (!progress.canAfford(38) || !progress.noneHeld(8))) {
            return;
        }
        if (!cheatActive) {
            progress.buy(38);
        }
        // A chord restarts sparks from 0 when none were live; otherwise it adds 6 to those still
        // moving, up to 15.
        chordTimer = 1000;
        if (!sparksOn) {
            sparkCount = 0;
        }
        sparksOn = true;
        sparkCount += 6;
        if (sparkCount > 15) {
            sparkCount = 15;
        }
        for (int k = 0; k < sparkCount; k++) {
            // Sparks below the bottom restart there at rest; every spark gets progress.random(1500)
            // more upward speed.
            if (sparkY[k] > 65536) {
                sparkY[k] = 65536;
                sparkX[k] = progress.random(65536);
                sparkVel[k] = 0;
            }
            sparkVel[k] += progress.random(1500);
        }
    }

    /**
     * Rereads the world's start data from resource 335 past saveOffset and writes it out with saveWorld().
     * In world 0, items 12 and 16 are granted again.
     */
    private void restartWorld() {
        try {
            submitScores(false);
            DataInputStream stream;
            (stream = Resources.stream(335)).skip(saveOffset);
            progress.start(world, stream);
            stream.close();
            if (world == 0) {
                progress.setAvailable(12, true);
                progress.setAvailable(16, true);
            }
            saveWorld();
        } catch (IOException e1) {
        }
    }

    /**
     * Row k's first value is the text id that loadCommon wraps into worldText[k] for worlds 0–2.
     * scoreText shows each value as a plain number.
     */
    public final int[][] scoreTable() {
        return defaultRows;
    }

    public final String scoreText(int row, int col, int value) {
        return String.valueOf(value);
    }

    /**
     * Returns 0 up, 1 down, 2 left, 3 right, 4 fire, or -1. Number keys 2, 8, 4, 6, 5 take
     * precedence over the game actions.
     */
    private int toAction(int keyCode, int gameAction) {
        int action = -1;
        if (keyCode == Canvas.KEY_NUM2) {
            action = 0;
        } else if (keyCode == Canvas.KEY_NUM8) {
            action = 1;
        } else if (keyCode == Canvas.KEY_NUM4) {
            action = 2;
        } else if (keyCode == Canvas.KEY_NUM6) {
            action = 3;
        } else if (keyCode == Canvas.KEY_NUM5) {
            action = 4;
        } else if (gameAction == Canvas.UP) {
            action = 0;
        } else if (gameAction == Canvas.DOWN) {
            action = 1;
        } else if (gameAction == Canvas.LEFT) {
            action = 2;
        } else if (gameAction == Canvas.RIGHT) {
            action = 3;
        } else if (gameAction == Canvas.FIRE) {
            action = 4;
        }
        return action;
    }

    /**
     * Counts fillTime up, or in Store state 4 clamps it to 500 and counts it down to 0, then flags
     * the menu for repaint.
     */
    protected final void menuStep(int elapsed, int flags) {
        if (Store.state() == 4) {
            if (fillTime > 500) {
                fillTime = 500;
            }
            fillTime -= elapsed;
            if (fillTime < 0) {
                fillTime = 0;
            }
        } else {
            fillTime += elapsed;
        }
        Store.repaintMenu = true;
    }

    /**
     * Uses the same fill color as clearBuffer.
     */
    protected final void paintMenuBackground(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
        graphics.setColor(6719539);
        graphics.fillRect(0, 0, GameMIDlet.b_3, GameMIDlet.c_4);
    }

    private void loadCommon() {
        c.a_4();
        leftArrow = c.a_3(276);
        rightArrow = c.a_3(278);
        iconImages[2] = c.a_3(282);
        cardSprites = new c[3];
        cardSprites[0] = new c(0, 21);
        cardSprites[1] = new c(0, 23);
        cardSprites[2] = new c(0, 25);
        // Card texts are wrapped once to GameMIDlet.b_3 - 8.
        if (worldText == null) {
            int textW = GameMIDlet.b_3 - 8;
            worldText = new String[3][];
            worldText[1] = Text.wrap(Resources.text(127), textW, bodyFont);
            worldText[2] = Text.wrap(Resources.text(128), textW, bodyFont);
            worldText[0] = Text.wrap(Resources.text(129), textW, bodyFont);
        }
    }

    /**
     * Creates the play sprites and images for the current world, painting the load bar at fixed
     * percents. It returns false as soon as a loadStep reports suspended, leaving the later assets
     * unset.
     */
    private boolean loadLevel() {
        trackSprites = new c[4];
        trackSprites[0] = new c(0, 54);
        trackSprites[1] = new c(0, 57);
        trackSprites[3] = new c(0, 60);
        trackSprites[2] = new c(0, 51);
        if (loadStep(5)) {
            return false;
        }
        beatSprite = new c(0, 62);
        if (loadStep(10)) {
            return false;
        }
        unitSprites = new c[6];
        unitSprites[0] = new c(0, 31);
        unitSprites[1] = new c(0, 28);
        unitSprites[2] = new c(0, 43);
        unitSprites[3] = new c(0, 46);
        unitSprites[4] = new c(0, 37);
        unitSprites[5] = new c(0, 40);
        if (loadStep(15)) {
            return false;
        }
        explosionSprites = new c[1];
        playerSprites = new c[2];
        playerSprites[0] = new c(0, 17);
        playerSprites[1] = new c(0, 19);
        explosionSprites[0] = new c(0, 34);
        if (loadStep(20)) {
            return false;
        }
        if (loadStep(25)) {
            return false;
        }
        if (Store.shareMode) {
            decorSprites = new c[3];
            decorSprites[2] = new c(0, 13);
        } else {
            decorSprites = new c[2];
        }
        if (loadStep(30)) {
            return false;
        }
        decorSprites[0] = new c(1, 301);
        decorSprites[1] = new c(0, 15);
        specialSprite = new c(0, 86);
        if (loadStep(35)) {
            return false;
        }
        beamSprite = new c(0, 48);
        effectSprites = new c[3];
        effectSprites[0] = new c(0, 68);
        effectSprites[1] = new c(1, 313);
        effectSprites[2] = new c(1, 317);
        if (loadStep(40)) {
            return false;
        }
        if (world == 1) {
            stageSprite = new c(1, 307);
            floorSprite = new c(1, 329);
            crowdSprite = new c(1, 332);
        } else if (world == 2) {
            stageSprite = new c(1, 308);
            floorSprite = new c(1, 330);
            crowdSprite = new c(1, 333);
        } else if (world == 0) {
            stageSprite = new c(1, 309);
            floorSprite = new c(1, 331);
            crowdSprite = new c(1, 334);
        }
        if (loadStep(45)) {
            return false;
        }
        waveAmp = new int[stageSprite.a_2()[0][3]];
        tailSprite = new c(1, 305);
        rollSprite = new c(1, 325);
        targetSprites = new c[3];
        targetSprites[0] = new c(1, 320);
        targetSprites[1] = new c(1, 322);
        targetSprites[2] = new c(1, 324);
        turretSprites = new c[4];
        turretSprites[0] = new c(0, 72);
        turretSprites[1] = new c(0, 76);
        turretSprites[2] = new c(0, 79);
        turretSprites[3] = new c(0, 83);
        if (loadStep(50)) {
            return false;
        }
        flashSprite = new c(1, 327);
        gridX = new int[rollSprite.a_2().length];
        gridY = new int[rollSprite.a_2().length];
        scoreSprite = new c(0, 64);
        hudImages = new Image[2];
        // The HUD bar fits the taller of the font and the score sprite, plus 2 pixels.
        if (lineH > scoreSprite.e()) {
            topBarH = lineH + 2;
        } else {
            topBarH = scoreSprite.e() + 2;
        }
        if (loadStep(55)) {
            return false;
        }
        trendImages = new Image[2];
        trendImages[0] = c.a_3(266);
        trendImages[1] = c.a_3(264);
        hudImages[0] = c.a_3(284);
        hudImages[1] = c.a_3(300);
        camY = topBarH;
        iconImages[1] = c.a_3(280);
        if (loadStep(60)) {
            return false;
        }
        iconImages[2] = c.a_3(282);
        upArrow = c.a_3(298);
        downArrow = c.a_3(292);
        if (GameMIDlet.b_3 < 128) {
            leftEdge = c.a_3(294);
            rightEdge = c.a_3(296);
        }
        sepH = upArrow.getHeight();
        // unitSpeed is read on the first load only and kept for later worlds, so updateMusic
        // always scales the same stored values.
        if (!speedsReady) {
            speedsReady = true;
            unitSpeed = new int[unitSprites.length];
            for (int k = 0; k < 6; k++) {
                unitSpeed[k] = unitSprites[k].f();
            }
        }
        if (loadStep(65)) {
            return false;
        }
        leftArrow = c.a_3(276);
        rightArrow = c.a_3(278);
        pipImages = new Image[2];
        pipImages[0] = c.a_3(272);
        pipImages[1] = c.a_3(274);
        if (!loadLevelImages()) {
            return false;
        }
        if (loadStep(95)) {
            return false;
        }
        buildImages();
        if (loadStep(100)) {
            return false;
        }
        return true;
    }

    /**
     * Records the bar percent, calls paintNow() and returns suspended, so a suspend during loading
     * aborts the load.
     */
    private boolean loadStep(int percent) {
        this.loadPct = percent;
        paintNow();
        return suspended;
    }

    private void initTables() {
        spikeX = new int[7];
        spikeY = new int[7];
        spikeT = new int[7];
        sparkX = new int[15];
        sparkY = new int[15];
        sparkVel = new int[15];
        wobbleX = new int[4];
        wobbleY = new int[4];
        // sine table (amplitude 65536) built by incremental rotation
        int sine = 0;
        int cosine = 32768;
        sinTable = new int[256];
        for (int k = 0; k < 128; k++) {
            sinTable[k] = sine << 1;
            // 804 / 32768 is about 0.0245 rad, close to 2π / 256, so 128 steps cover half a turn
            // and the second half is the negated first. sin(64) is the peak.
            cosine -= sine * 804 >> 15;
            sine += cosine * 804 >> 15;
        }
        for (int k = 128; k < 256; k++) {
            sinTable[k] = -sinTable[k - 128];
        }
    }

    private boolean loadLevelImages() {
        barImages = new Image[5];
        if (loadStep(70)) {
            return false;
        }
        if (world == 1) {
            barImages[0] = c.a_3(94);
            barImages[1] = c.a_3(96);
            barImages[2] = c.a_3(98);
            barImages[3] = c.a_3(100);
            barImages[4] = c.a_3(102);
            // The last floor image in each set is the one drawRoom uses for columns 3 and 4.
            floorImages = new Image[]{c.a_3(104), c.a_3(106), c.a_3(108), c.a_3(110), c.a_3(112), c.a_3(114), c.a_3(116),
                    c.a_3(118), c.a_3(120), c.a_3(130)};
            wallImages = new Image[]{c.a_3(132), c.a_3(134), c.a_3(136), c.a_3(138), c.a_3(140)};
            wallAltImages = new Image[]{c.a_3(142), c.a_3(144), c.a_3(146), c.a_3(148), c.a_3(150)};
            wallTopImages = new Image[4];
            wallTopImages[0] = c.a_3(122);
            wallTopImages[1] = c.a_3(126);
            wallTopImages[2] = c.a_3(124);
            wallTopImages[3] = c.a_3(128);
        } else if (world == 2) {
            barImages[0] = c.a_3(151);
            barImages[1] = c.a_3(152);
            barImages[2] = c.a_3(153);
            barImages[3] = c.a_3(154);
            barImages[4] = c.a_3(155);
            floorImages = new Image[]{c.a_3(157), c.a_3(159), c.a_3(161), c.a_3(163), c.a_3(165), c.a_3(167), c.a_3(169),
                    c.a_3(171), c.a_3(173), c.a_3(130)};
            wallImages = new Image[]{c.a_3(183), c.a_3(185), c.a_3(187), c.a_3(189), c.a_3(191)};
            wallAltImages = new Image[]{c.a_3(193), c.a_3(195), c.a_3(197), c.a_3(199), c.a_3(201)};
            wallTopImages = new Image[4];
            wallTopImages[0] = c.a_3(175);
            wallTopImages[1] = c.a_3(179);
            wallTopImages[2] = c.a_3(177);
            wallTopImages[3] = c.a_3(181);
        } else if (world == 0) {
            barImages[0] = c.a_3(202);
            barImages[1] = c.a_3(203);
            barImages[2] = c.a_3(204);
            barImages[3] = c.a_3(205);
            barImages[4] = c.a_3(206);
            // World 0 has 15 floor images because drawRoom doubles its shade and adds checker
            // parity.
            floorImages = new Image[]{c.a_3(208), c.a_3(220), c.a_3(222), c.a_3(224), c.a_3(226), c.a_3(228), c.a_3(230),
                    c.a_3(232), c.a_3(234), c.a_3(210), c.a_3(212), c.a_3(214), c.a_3(216), c.a_3(218), c.a_3(130)};
            wallImages = new Image[]{c.a_3(244), c.a_3(246), c.a_3(248), c.a_3(250), c.a_3(252)};
            wallAltImages = new Image[]{c.a_3(254), c.a_3(256), c.a_3(258), c.a_3(260), c.a_3(262)};
            wallTopImages = new Image[4];
            wallTopImages[0] = c.a_3(236);
            wallTopImages[1] = c.a_3(240);
            wallTopImages[2] = c.a_3(238);
            wallTopImages[3] = c.a_3(242);
        }
        if (loadStep(75)) {
            return false;
        }
        tileLevels = new int[25];
        sparkImages = new Image[3];
        sparkImages[0] = c.a_3(88);
        sparkImages[1] = c.a_3(90);
        sparkImages[2] = c.a_3(92);
        bubbleImages = new Image[2];
        bubbleImages[0] = c.a_3(268);
        bubbleImages[1] = c.a_3(270);
        if (loadStep(80)) {
            return false;
        }
        initScreen();
        if (loadStep(85)) {
            return false;
        }
        drawRoom(screenImage.getGraphics());
        if (loadStep(90)) {
            return false;
        }
        // Tiles start at the first slotSprite point, and unitSlots gets one slot per point.
        slotSprite = new c(1, 303);
        int[][] points = slotSprite.a_2();
        offsetX = -slotSprite.b() + points[0][1];
        offsetY = -slotSprite.c_3() + points[0][2];
        unitSlots = new int[points.length];
        return true;
    }

    /**
     * Builds lightImages from resources and makes the glow and ring images from computed pixels,
     * decoded by Image.createImage from the bytes c.a returns.
     */
    private void buildImages() {
        lightImages = new Image[3];
        lightImages[0] = c.a_3(290);
        lightImages[1] = c.a_3(288);
        lightImages[2] = c.a_3(286);
        glowImages = new Image[4];
        for (int k = 0; k < glowImages.length; k++) {
            int width = 6 + k * 2;
            int height = 6 + k * 2;
            byte[] pixels = new byte[width * height * 4];
            for (int py = -height >> 1; py < height >> 1; py++) {
                for (int px = -width >> 1; px < width >> 1; px++) {
                    int value;
                    // Example for the smallest glow: the centre gives 256, capped to 255, for
                    // index 2. Distance² 1 gives 128 for index 1, distance² 2 gives 85 for index
                    // 0, and distance² 4 gives 51, below 64, so it becomes 0.
                    if ((value = (256 + k * 128) / (px * px + py * py + 1)) > 255) {
                        value = 255;
                    }
                    if (value < 64) {
                        value = 0;
                    }
                    int level;
                    int colorIdx;
                    if ((level = value >> 5) > 5) {
                        colorIdx = 2;
                    } else if (level > 3) {
                        colorIdx = 1;
                    } else {
                        colorIdx = 0;
                    }
                    pixels[(py + (height >> 1)) * width + (px + (width >> 1))] = (byte) colorIdx;
                }
            }
            byte[] png = c.a(new int[]{0, -33024, -256}, pixels, width, height, -1, 0);
            glowImages[k] = Image.createImage(png, 0, png.length);
        }
        ringImages = new Image[4];
        for (int k = 0; k < 4; k++) {
            int width = 12 + k * 6;
            int height = 12 + k * 6;
            byte[] pixels = new byte[width * height * 4];
            for (int py = -height >> 1; py < height >> 1; py++) {
                for (int px = -width >> 1; px < width >> 1; px++) {
                    int distSq = px * px + py * py;
                    int alpha = 0;
                    // Pixels are white with alpha = min(255, r² * 8 / (d² + 1)) * 2 / 3 inside d²
                    // < width² / 8. For width 12 the centre gets 170 and d² = 17 gets 10.
                    if (distSq < width * width >> 3) {
                        int radius;
                        int value;
                        if ((value = (radius = width >> 1) * radius * 8 / (distSq + 1)) > 255) {
                            value = 255;
                        }
                        alpha = value * 2 / 3;
                    }
                    int pos = ((py + (height >> 1)) * width + (px + (width >> 1))) * 4;
                    pixels[pos + 0] = -1;
                    pixels[pos + 1] = -1;
                    pixels[pos + 2] = -1;
                    pixels[pos + 3] = (byte) alpha;
                }
            }
            byte[] png = c.a(null, pixels, width, height, 255, 0);
            ringImages[k] = Image.createImage(png, 0, png.length);
        }
    }

    /**
     * Runs once. Example with GameMIDlet.b_3 = 176: camX is -24, bandBase becomes 60, and the band
     * edges are 66, 84, 90, 96 and 132. screenImage is max(128, b_3) wide and max(149, c_4) +
     * topBarH high.
     */
    private void initScreen() {
        if (screenInit) {
            return;
        }
        screenInit = true;
        int totalH = Math.max(149, GameMIDlet.c_4) + topBarH;
        horizonY = 45;
        camX = 128 - GameMIDlet.b_3 >> 1;
        int bandBase = 36;
        if (GameMIDlet.b_3 < 128) {
            scrollH = true;
        } else if (128 < GameMIDlet.b_3) {
            bandBase = 36 - camX;
        } else {
            bandBase = 36 + camX;
        }
        if (GameMIDlet.c_4 - topBarH < 149) {
            scrollV = true;
        } else {
            scrollV = false;
        }
        camX = Math.abs(camX);
        bandX = new int[6];
        bandX[1] = bandBase + 6;
        bandX[2] = bandBase + 6 + 18;
        bandX[3] = bandBase + 6 + 24;
        bandX[4] = bandBase + 6 + 30;
        bandX[5] = bandBase + 6 + 66;
        screenImage = Image.createImage(Math.max(128, GameMIDlet.b_3), totalH);
    }

    /**
     * Returns 3 when progress.isHeld holds for none of 12–15; otherwise the first match in the order
     * 12, 13, 14, 15 decides.
     */
    private int maxUnits() {
        if (progress.isHeld(12)) {
            return 4;
        }
        if (progress.isHeld(13)) {
            return 5;
        }
        if (progress.isHeld(14)) {
            return 6;
        }
        if (progress.isHeld(15)) {
            return 8;
        }
        return 3;
    }

    /**
     * Scroll offset of a text of lines lines. Example with 3 lines, visible 1, pause 1500, move
     * 500: period is 2000 and cycle 6000. time 2500 gives -1 line, 3800 gives -1.6 lines, and 5800
     * gives -0.8 lines on the way back to 0 at 6000.
     */
    private int scrollOffset(int lines, int visible, int pause, int move, int time, int lineStep) {
        int period;
        int cycle = (period = pause + move) * (1 + lines - visible);
        int offset = 0 - lineStep * (time % cycle / period);
        int result;
        if (time > cycle - move) {
            result = offset + (time - (cycle - move)) * (-1 + cycle / period) * lineStep / move;
        } else {
            result = offset - Math.max(0, time % period - pause) * lineStep / move;
        }
        return result;
    }

    /**
     * Bands by progress.appeal(): up to appealLevels[0] the count goes from 1 toward 3, then 3–4,
     * 4–5 and 5–6 up to appealLevels[3], then from 6 toward 8.
     */
    private int calcUnitCount() {
        int low = 0;
        int high = 0;
        int from = 0;
        int to = 0;
        if (progress.appeal() <= Club.appealLevels[0]) {
            low = 1;
            high = 3;
            from = 0;
            to = Club.appealLevels[0];
        }
        if (progress.appeal() > Club.appealLevels[0] && progress.appeal() <= Club.appealLevels[1]) {
            low = 3;
            high = 4;
            from = Club.appealLevels[0];
            to = Club.appealLevels[1];
        }
        if (progress.appeal() > Club.appealLevels[1] && progress.appeal() <= Club.appealLevels[2]) {
            low = 4;
            high = 5;
            from = Club.appealLevels[1];
            to = Club.appealLevels[2];
        }
        if (progress.appeal() > Club.appealLevels[2] && progress.appeal() <= Club.appealLevels[3]) {
            low = 5;
            high = 6;
            from = Club.appealLevels[2];
            to = Club.appealLevels[3];
        }
        if (progress.appeal() > Club.appealLevels[3]) {
            low = 6;
            high = 8;
            from = Club.appealLevels[3];
            to = Club.appealLevels[4];
        }
        // The count rises linearly between two thresholds. Example: from = 100, to = 200, appeal =
        // 150, low 3, high 4 gives 3 + 50 * 1 / 100 = 3; integer division reaches the next count
        // only at the upper threshold. Past appealLevels[3] it heads for 8 at appealLevels[4] and keeps rising
        // beyond, but maxUnits() caps it.
        return Math.min(low + (progress.appeal() - from) * (high - low) / (to - from), maxUnits());
    }

    /**
     * Records the hint, resets introTime and opens its message on screen 8; hint 0 shows on the
     * cards without changing screen. Only hints 2, 4, 9, 10 and 12 set hintShown, which lets the
     * next select open the matching list.
     */
    private void showHint(int hint) {
        lastHint = hint;
        introTime = 0;
        switch (hint) {
            case 0:
                if (stage == 0) {
                    showMessage(Resources.text(92));
                    updateCommands();
                    return;
                }
                break;
            case 1:
            case 13:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20: {
                int addSuffix = 0;
                int textId;
                if (hint == 18) {
                    textId = 95;
                } else if (hint == 19) {
                    textId = 97;
                } else if (hint == 20) {
                    textId = 99;
                } else if (hint == 13) {
                    textId = 115;
                    addSuffix = 1;
                } else if (hint == 1) {
                    textId = 93;
                } else if (hint == 16) {
                    textId = 117;
                } else {
                    textId = 118;
                }
                String text = Resources.text(textId);
                if (addSuffix != 0) {
                    text = new StringBuffer().append(text).append(" ").append(Resources.text(146)).toString();
                }
                showMessage(text);
                screen = 8;
                needRedraw = true;
                updateCommands();
                return;
            }
            case 2:
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 17: {
                int textId = -1;
                int addSuffix = 0;
                if (hint == 10) {
                    textId = 105;
                    addSuffix = 1;
                } else if (hint == 11) {
                    textId = 106;
                    addSuffix = 1;
                } else if (hint == 9) {
                    textId = 104;
                    addSuffix = 1;
                } else if (hint == 2) {
                    if (stage <= 2) {
                        textId = 94;
                    } else if (stage <= 4) {
                        textId = 96;
                    } else if (stage <= 6) {
                        textId = 98;
                    } else {
                        textId = 102;
                        addSuffix = 1;
                    }
                } else if (hint == 12) {
                    if (stage <= 8) {
                        textId = 100;
                    } else {
                        textId = 103;
                        addSuffix = 1;
                    }
                } else if (hint == 4) {
                    textId = 108;
                    addSuffix = 1;
                } else if (hint == 17) {
                    textId = 107;
                }
                String text = Resources.text(textId);
                if (addSuffix != 0) {
                    text = new StringBuffer().append(text).append(" ").append(Resources.text(146)).toString();
                }
                showMessage(text);
                screen = 8;
                needRedraw = true;
                updateCommands();
                if (hint != 11 && hint != 17) {
                    hintShown = true;
                    return;
                }
                break;
            }
            case 8:
                return;
            // Hint 21 announces world 0's first mission with its points and label.
            case 21:
                showMessage(Resources.text(101,
                        new String[]{String.valueOf(missionData[0][0][2]),
                        Resources.text(missionData[0][0][1])}));
                screen = 8;
                needRedraw = true;
                updateCommands();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the message for a second's event. Kinds 14 and 2 need an item id, and kind 0 shows
     * only for track and extra items. The argument is the label of the matching row in the chosen
     * table; without a table no message appears.
     */
    private void handleEvent() {
        switch (event[0]) {
            case 14:
                if (event[1] == -1) {
                    return;
                }
                // falls through
            case 2:
                if (event[1] == -1) {
                    return;
                }
                // falls through
            case 0: {
                int textId = -1;
                String[] args = new String[1];
                int[][] table = null;
                switch (progress.itemColumn(event[1], 1)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        textId = 119;
                        table = upgradeRows;
                        break;
                    case 11:
                        textId = 109;
                        table = trackRows;
                        updateMusic();
                        break;
                    case 12:
                    case 13:
                        textId = 110;
                        table = extraRows;
                        break;
                    default:
                        break;
                }
                if (event[0] == 0 && (textId == 110 || textId == 109) || event[0] == 2 || event[0] == 14) {
                    if (event[0] == 2) {
                        textId = 114;
                    } else if (event[0] == 14) {
                        textId = 119;
                    }
                    if (table != null) {
                        for (int k = 0; k < table.length; k++) {
                            if (table[k][0] == event[1]) {
                                args[0] = Resources.text(table[k][1]);
                                break;
                            }
                        }
                        showMessage(Resources.text(textId, args));
                        screen = 8;
                        needRedraw = true;
                        updateCommands();
                    }
                }
                break;
            }
            // Event 1 shows its message only while hints are on.
            case 1:
                if (hintsOn) {
                    showMessage(new StringBuffer().append(Resources.text(113)).append(" ").append(Resources.text(146)).toString());
                    screen = 8;
                    needRedraw = true;
                    updateCommands();
                    return;
                }
                break;
            // Event 10 starts the 3000 ms player boost.
            case 10:
                playerBoost = 3000;
                showMessage(Resources.text(116));
                screen = 8;
                needRedraw = true;
                updateCommands();
                return;
            default:
                break;
        }
    }

    /**
     * Centres the message box below the top margin. Example with GameMIDlet.b_3 = 128, c_4 = 160
     * and topBarH 13: the box is 115 by 112 at 6, 27, and after the 1-pixel inset it is 113 by 110
     * at 7, 28.
     */
    private void showMessage(String text) {
        msgW = GameMIDlet.b_3 * 9 / 10;
        msgH = GameMIDlet.c_4 - Math.max(topBarH, 20) - 28;
        msgY = Math.max(topBarH, 20) + (GameMIDlet.c_4 - Math.max(topBarH, 20) - msgH >> 1) - 7;
        msgX = GameMIDlet.b_3 - msgW >> 1;
        msgX++;
        msgY++;
        msgW -= 2;
        msgH -= 2;
        Text.openBox(null, "", 0, msgX, msgY, msgW, msgH, null);
        Text.setBoxText(text);
        restartClock();
    }

    /**
     * Wraps the title and labels, sizes the panel and picks the first selectable row. labels and
     * values are emptied as they are copied.
     */
    private void showMenu(String title, String[] labels, String[] values) {
        rowLines = new String[labels.length][];
        if (values != null) {
            rowValues = new String[values.length];
        }
        screenTimer = 0;
        selRow = 0;
        int rowH = 1 * lineH + 4;
        // Example with GameMIDlet.c_4 = 160, topBarH 13, lineH = fontH = 12 and sepH 6: rowH is
        // 16, visibleRows is 97 / 16 = 6, pageH is 132 and pageY is 13, then 14 and 130 after the
        // inset.
        visibleRows = (GameMIDlet.c_4 - topBarH - 14 - fontH - 12 - sepH * 2) / rowH;
        pageH = fontH + 12 + rowH * visibleRows + sepH * 2;
        pageW = GameMIDlet.b_3 * 9 / 10;
        pageX = GameMIDlet.b_3 - pageW >> 1;
        this.pageY = topBarH + (GameMIDlet.c_4 - topBarH - 14 - pageH >> 1);
        pageX++;
        this.pageY++;
        pageW -= 2;
        pageH -= 2;
        pageLines = Text.wrap(title, pageW - 4, bodyFont);
        colWidth = charW[0] * 6;
        rowCount = 0;
        int textW = pageW - 4;
        if (screen != 6) {
            textW -= colWidth;
        }
        if (iconImages[3] != null) {
            textW -= iconImages[3].getWidth() + 4;
        }
        if (screen == 12) {
            textW -= hudImages[1].getWidth();
        }
        for (int k = 0; k < labels.length; k++) {
            rowLines[k] = Text.wrap(labels[k], textW, font);
            labels[k] = null;
            if (values != null) {
                hasValues = true;
                rowValues[k] = values[k];
                values[k] = null;
            } else {
                hasValues = false;
            }
            rowCount++;
        }
        int first;
        // At least one row must pass isSelectable, or this search runs past the table.
        for (first = 0; !isSelectable(activeTable[first][0]); first++) {
        }
        selRow = first;
        restartClock();
    }

    /**
     * angle & 0xff wraps any int, negatives included, into the table. cos reads a quarter turn (64
     * steps) ahead.
     */
    private int sin(int angle) {
        return sinTable[angle & 0xff];
    }

    private int cos(int angle) {
        return sinTable[angle + 64 & 0xff];
    }

    /**
     * Layout per world: progress data, then progress.seconds as an int, then saveSeq as an int. saveWorld()
     * writes the same order. A missing stream throws so the caller can load start data.
     */
    protected final void loadWorld() throws RecordStoreNotFoundException, IOException {
        DataInputStream stream;
        if (world == 0) {
            stream = Store.read("disco1");
        } else if (world == 1) {
            stream = Store.read("disco2");
        } else {
            stream = Store.read("disco3");
        }
        // Store.read returning null is turned into the exception the screen 11 load catches.
        if (stream == null) {
            throw new RecordStoreNotFoundException();
        }
        progress.load(stream);
        progress.seconds = stream.readInt();
        saveSeq = stream.readInt();
        Store.close();
    }

    /**
     * Writes progress, progress.seconds and saveSeq to the world's record in the order loadWorld
     * reads them. Any exception is dropped, and nothing is written while saving is off, the cheat
     * is active or progress is null.
     */
    protected final void saveWorld() {
        if (saveEnabled) {
            if (!cheatActive && progress != null) {
                try {
                    DataOutputStream stream;
                    if (world == 0) {
                        stream = Store.write("disco1");
                    } else if (world == 1) {
                        stream = Store.write("disco2");
                    } else {
                        stream = Store.write("disco3");
                    }
                    progress.save(stream);
                    stream.writeInt(progress.seconds);
                    stream.writeInt(saveSeq);
                    Store.close();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Record layout: one boolean per mission for all worlds in missionData order, then stage as a
     * byte, hintsOn as a boolean and cleared as a byte. With no record, stage and cleared stay 0
     * and hintsOn keeps its value. unlockLevel is rebuilt from the done flags.
     */
    private void loadMissions() {
        missionDone = new boolean[missionData.length][];
        for (int k = 0; k < missionDone.length; k++) {
            missionDone[k] = new boolean[missionData[k].length];
        }
        unlockLevel = 0;
        stage = 0;
        cleared = 0;
        try {
            DataInputStream stream;
            if ((stream = Store.read("missions")) != null) {
                for (int k = 0; k < missionDone.length; k++) {
                    for (int q = 0; q < missionDone[k].length; q++) {
                        missionDone[k][q] = stream.readBoolean();
                        if (missionDone[k][q]) {
                            if (missionData[k][q][0] == 1000) {
                                unlockLevel = 1;
                            } else if (missionData[k][q][0] == 1001) {
                                unlockLevel = 2;
                            }
                        }
                    }
                }
                stage = stream.readByte();
                hintsOn = stream.readBoolean();
                cleared = stream.readByte();
            }
            Store.close();
        } catch (Exception e1) {
        }
    }

    /**
     * Writes the layout loadMissions reads. With the cheat active nothing is written.
     */
    private void saveMissions() {
        if (cheatActive) {
            return;
        }
        try {
            DataOutputStream stream = Store.write("missions");
            for (int k = 0; k < missionDone.length; k++) {
                for (int q = 0; q < missionDone[k].length; q++) {
                    stream.writeBoolean(missionDone[k][q]);
                }
            }
            stream.writeByte(stage);
            stream.writeBoolean(hintsOn);
            stream.writeByte(cleared);
            Store.close();
        } catch (Exception e1) {
        }
    }

    /**
     * Marks every mission of this world that progress.points() has reached and returns the highest
     * index newly marked, or -1. Example: world 1 at 1200 points with none done marks 0, 1 and 2
     * and returns 2.
     */
    private int checkMissions() {
        int points = progress.points();
        int found = -1;
        for (int k = 0; k < missionDone[world].length; k++) {
            if (!missionDone[world][k] && points >= missionData[world][k][2]) {
                missionDone[world][k] = true;
                found = k;
            }
        }
        // Rewards of all done missions in every world are granted again on each call.
        for (int k = 0; k < missionDone.length; k++) {
            for (int q = 0; q < missionDone[k].length; q++) {
                if (missionDone[k][q] || cheatActive) {
                    int reward;
                    if ((reward = missionData[k][q][0]) == 1000) {
                        unlockLevel = 1;
                    } else if (reward == 1001) {
                        unlockLevel = 2;
                    } else {
                        progress.setAvailable(reward, true);
                    }
                }
            }
        }
        // With the cheat active, every reward is granted and stage, progress.eventsOn and cleared are
        // set to their final values.
        if (cheatActive) {
            stage = 10;
            progress.eventsOn = true;
            progress.setAvailable(12, true);
            progress.setAvailable(16, true);
            cleared = 2;
        }
        return found;
    }

    /**
     * Wall type per band between consecutive bandX edges: type 0 walls step 3 pixels up per column
     * and type 1 step 3 down.
     */
    private static final int[] roadTypes = {0, 1, 1, 0, 1};

    /**
     * {track item id, label text id}. Ids 29–32 have sprites and sound calls.
     */
    private static int[][] trackRows = {{29, 76}, {30, 77}, {31, 78}, {32, 79}};

    /**
     * Base item of each shop row with its label. openMenu replaces base ids with the next tier,
     * and 1000 is the world unlock row.
     */
    private static final int[][] shopRows = {{0, 56}, {16, 72}, {12, 68}, {9, 65}, {6, 62}, {3, 59}, {1000, 127}};

    /**
     * Every tier id with its label. handleEvent looks labels up here for item kinds 0–7.
     */
    private static final int[][] upgradeRows = {
            {0, 56}, {1, 57}, {2, 58},
            {16, 72}, {17, 73}, {18, 74}, {19, 75},
            {12, 68}, {13, 69}, {14, 70}, {15, 71},
            {9, 65}, {10, 66}, {11, 67},
            {6, 62}, {7, 63}, {8, 64},
            {3, 59}, {4, 60}, {5, 61}
    };

    /**
     * {item id, label text id}, opened as list kind 3.
     */
    private static final int[][] extraRows = {{39, 82}, {40, 83}};

    /**
     * {item id, label text id}. The row for item 43 is left out of bonusRowsAvail without
     * Store.shareMode.
     */
    private static final int[][] bonusRows = {{41, 85}, {42, 86}, {43, 87}};

    /**
     * bonusRows as filtered by the constructor, opened as list kind 5.
     */
    private int[][] bonusRowsAvail;

    /**
     * Play-view menu rows: column 0 is the action id handleSelect dispatches on, and column 2 the
     * label text id.
     */
    private static final int[][] menuRows = {
            {0, -1, 49},
            {4, -1, 50},
            {2, -1, 51},
            {1, -1, 52},
            {3, -1, 54},
            {6, -1, 55}
    };

    /**
     * {option action id, label text id}. keyPressed relies on rows 2 and 3 being the sound and
     * hint toggles.
     */
    private static final int[][] optionRows = {{0, 42}, {1, 47}, {3, 22}, {4, 44}};

    /**
     * Returned by scoreTable, one row per score entry 0–3.
     */
    static final int[][] defaultRows = {{129, 2}, {127, 2}, {128, 2}, {3, 2}};

    /**
     * Per world, rows are {reward id, text id, progress.points() needed}, in rising order. The last
     * rows of worlds 0 and 1 reward 1000 and 1001, which raise unlockLevel.
     */
    private static final int[][][] missionData = {
            {{9, 65, 100}, {6, 62, 200}, {5, 61, 400}, {1000, 127, 800}},
            {{7, 63, 100}, {10, 66, 400}, {3, 59, 1000}, {1001, 128, 2000}},
            {{8, 64, 200}, {4, 60, 800}, {11, 67, 2000}, {38, 54, 4000}}
    };

    // key sequence that unlocks everything while the view mode is active
    private static final char[] cheatCode = "72789626".toCharArray();

}
