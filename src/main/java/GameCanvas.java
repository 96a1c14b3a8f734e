/*
 * Drives a 128x160 MIDP role-playing game from one Canvas. The thread started in startGame runs
 * the update for whichever screen `state` names, then forces a paint, whose switch on the same
 * value draws that screen and any open overlays. Key events arrive on the event thread and are
 * ORed into static bit masks. latchKeys freezes them once per pass, and setState wipes them so the
 * key that changed screens is not read again. Loading runs on short-lived threads that fill the
 * player, map and flags through loadGame and then run a load script. Paid options also run on
 * their own threads: each calls billing.send and, on success, applies a grant chosen by request
 * id, reporting the outcome through resultMessage.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract: subclasses provide onLoaded, which runs at the end of every load, and may override the
 * empty or minimal hooks drawSplash, drawOverlay, onEnter, openMenu and collectGarbage. The canvas
 * is Runnable so that it can be its own game loop.
 */
public abstract class GameCanvas
extends Canvas
implements Runnable {
    /**
     * Created in startGame. Every purchase thread calls its send(id, flag) and treats true as
     * success, passing !debugMode as the flag.
     */
    public SmsBilling billing;
    /**
     * Set in startGame so that static code, such as loadGame's reset of script var 10, can reach
     * the live canvas.
     */
    public static GameCanvas instance;
    /**
     * Counts loop passes that reached the update step. Passes skipped because the game is paused
     * or a paint is running are not counted.
     */
    public static long frameCount;
    public static boolean debugMode = false;
    /**
     * Everything drawn and updated on the map. loadGame adds the player first, and NPCs and units
     * follow. The list is re-sorted by y on map passes, so an index is not a stable handle across
     * passes.
     */
    public static Vector entities = new Vector();
    /**
     * When set, run leaves its loop and destroys the MIDlet. The last title menu entry sets it.
     */
    public boolean exitRequested = false;
    /**
     * False while paint runs. run does not begin an update while it is false, so game state is not
     * changed halfway through a paint that the loop requested.
     */
    public boolean paintDone = true;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row pitch for all text: the font height plus 2 px. Most box heights are a line count times
     * this value plus a fixed margin.
     */
    public static final int lineHeight = GameCanvas.font.getHeight() + 2;
    /**
     * Live bit set of keys currently down, written on the event thread by keyPressed and
     * keyReleased. Each bit comes from keyToMask.
     */
    private static int keysDown = 0;
    /**
     * Keys pressed since the last latchKeys. A bit stays set even if the key is released before
     * the latch, so a quick tap is not lost.
     */
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    /**
     * Snapshots taken by latchKeys. isPressed and isHeld read these, so every check within one
     * pass sees the same keys whatever the event thread does meanwhile.
     */
    private static int keysDownPrev = 0;
    private static int keysPressedPrev = 0;
    /**
     * Chooses the raw key-code table in keyToMask and the label sides in drawLabels. Layout 1 uses
     * one table and swaps the labels; layouts 0 and 2 share the other table.
     */
    public static int softKeyLayout = 2;
    /**
     * Committed sound settings, loaded from the sound record. The settings screen edits
     * pendingMusic and pendingSound and copies them here only on confirm.
     */
    public boolean musicOn = true;
    public boolean soundOn = true;
    public static int titleY = 20;
    public Animation logoScene;
    /**
     * Shared player: stats, item counts, equipment and skills. loadGame creates it lazily, so the
     * map, bag, status and purchase code assume a load has run before they are used.
     */
    public static Player playerData;
    /**
     * Current map, created by the first loadGame and reused afterwards. Tiles are indexed
     * [row][column], with 16 px per tile.
     */
    public static GameMap map;
    public static Ticker ticker;
    public ScriptRunner scriptRunner;
    /**
     * Picks the screen for both run and paint. Values used here: 0 logo, 1 splash, 2 title menu, 3
     * map, 4 in-game menu, 5 settings, 6 pages, 8 loading, 9 status, 10 scrolling text, 11 timed
     * text, 12 to 15 item panels, 16 skills, 17 battle, 18 overlay animation. States 19 and 20 are
     * painted but have no update case.
     */
    public int state = 0;
    /**
     * Progress from 0 to 10, set step by step by loadGame. drawProgress turns it into a bar
     * loadStep * 10 px wide.
     */
    public int loadStep = 0;
    /**
     * Read by enterMap and drawProgress. While it is false the progress bar is drawn. Once it is
     * true, the next loading pass switches to the map and clears it again.
     */
    public boolean loading = false;
    /**
     * Hint drawn under the progress bar. Each loading thread picks one of two strings at random
     * before it starts loading.
     */
    public String message = "";
    public Animation loadScene;
    /**
     * Last paint failure, written as "draw:" + state + the exception text. It is shown only in
     * debug mode.
     */
    public String errorText;
    /**
     * True when the title menu was opened from inside the game. Entry 1 then resumes play instead
     * of loading the save.
     */
    public boolean resumeFlag;
    public int menuIndex;
    /**
     * State that was active when enterMenu ran. Only the value 17 is checked, so that resuming can
     * go straight back to a battle.
     */
    public int savedState = 0;
    public String[] menuItems;
    /**
     * Baseline of the first menu entry. The title menu and the in-game menu both use it, since
     * both have six entries.
     */
    private int menuTop;
    public boolean menuDirty = false;
    /**
     * Index of the first of the two dialog lines on screen. It advances by 2 per key press.
     */
    public int textLine = 0;
    public String[] textLines;
    public boolean textOpen;
    public Image portrait;
    /**
     * Top of the dialog box. The value 115 leaves a 45 px box at the bottom of the 160 px screen,
     * room for two lines.
     */
    public int textTop;
    /**
     * Chooses what advanceText does after the last line; see advanceText.
     */
    public boolean textWaitInput = false;
    /**
     * Set by the title menu before loading. True makes loadGame reset the player instead of
     * reading the save.
     */
    private boolean isNewGame;
    /**
     * Stops the title menu from starting a second loading thread. It is cleared near the end of
     * loadGame.
     */
    private boolean loadingStarted = false;
    /**
     * Working copies edited on the settings screen. They are copied to musicOn/soundOn and stored
     * only on confirm, so back discards them.
     */
    private boolean pendingMusic;
    private boolean pendingSound;
    /**
     * True when the music row is selected, false for the sound row. It starts false and keeps its
     * value between visits.
     */
    private boolean settingsFocus;
    /**
     * Loop index shared by the draw loop in paint and the update loop in run. It is public and
     * static, so it holds the list position of the entity currently being drawn or updated.
     */
    public static int entityIndex = 0;
    /**
     * Chooses which of the two cut-in frames paint shows. flipCounter counts paints between flips.
     */
    public boolean flip;
    public Image cutinImage;
    public int flipCounter;
    /**
     * Option texts of the rewards list, in request-id order 0 to 3. drawScrollText wraps them into
     * scrollLines when the scroll ends.
     */
    public String[] rewardLabels = new String[]{"\u83b7\u5f97\u56de\u9b42\u4e393\u4e2a", "\u81ea\u52a8\u5347\u4e00\u7ea7", "\u83b7\u5f97300\u6e38\u620f\u5e01", "\u83b7\u5f97\u5927\u6cd5\u74f63\u4e2a"};
    /**
     * Option texts of the revive list, in order; drawReviveMenu sends them as ids 4 to 7.
     * onBattleEnd wraps them into scrollLines after a lost battle.
     */
    public String[] reviveLabels = new String[]{"\u7acb\u523b\u590d\u6d3b\u5e76\u6ee1\u88401\u5143", "\u590d\u6d3b\u5e76\u5f97300\u94b11.5\u5143", "\u590d\u6d3b\u5e76\u5347\u4e00\u7ea71.5\u5143", "\u590d\u6d3b\u8d60\u90013\u4e2a\u5927\u6cd5\u74f61.5\u5143"};
    /**
     * Outcome text written by a purchase thread once send returns. null means no result yet. The
     * rewards, revive, price-notice and task-prompt handlers switch behaviour when it is set.
     */
    public String resultMessage = null;
    /**
     * Selected option, 0 to 3. The rewards list and the revive list both use it; both wrap it over
     * four options.
     */
    public int rewardIndex = 0;
    /**
     * For each of the four options, the index in scrollLines of its first wrapped line. The
     * option's selector box is drawn on that line.
     */
    public int[] rewardRows = new int[4];
    /**
     * True while the revive options are open over the map after a lost battle. A successful revive
     * grant clears it from the purchase thread.
     */
    public boolean reviveOpen = false;
    /**
     * Current battle, created by openBattle and dropped by onBattleEnd. It is null outside battle,
     * which state 17 checks before updating or drawing.
     */
    public Battle battleScene;
    public Image rectImage;
    public Image selectImage;
    /**
     * Origin of the five equipment slots on the equip screen; slotOffsets are measured from it.
     */
    public int gridX;
    public int gridY;
    /**
     * Top-left of the item grid box. Each open method places it just above the label row: with two
     * rows, at y 84.
     */
    public int panelX;
    public int panelY;
    /**
     * Number of grid rows shown at once. Panel height and the scroll clamps in both update methods
     * are derived from it.
     */
    public int visibleRows = 2;
    public int panelHeight;
    /**
     * First grid row on screen. It is recomputed after every key by the update method, from
     * cursorIndex.
     */
    public int scrollRow = 0;
    /**
     * Number of grid cells. It is also the length of itemIds and itemDescs.
     */
    public int itemCount;
    /**
     * Next free cell. addBagEntry writes there and advances it; openSkills fills cells the same
     * way.
     */
    public int itemFill;
    /**
     * Selected grid cell, in reading order: row = cursorIndex / 5, column = cursorIndex % 5.
     */
    public int cursorIndex;
    /**
     * State the item panel goes back to on back. It is 4 for equip, the caller's state for buy and
     * sell, and the argument for the bag.
     */
    public int returnState;
    /**
     * Top-left of the detail area above the grid: an 18 px icon box, the name beside it, and
     * description lines from 22 px below.
     */
    public int cursorY = 20;
    public int cursorX;
    /**
     * Grid cells. In item panels each cell packs id << 16 | amount, and amount 0 means an empty
     * cell. In the skills panel each cell is a skill id, or -1 for none.
     */
    public int[] itemIds;
    /**
     * Description lines per cell, from Item.describe or a wrapped skill description.
     */
    public String[][] itemDescs;
    /**
     * Field list passed to Item.describe. Equip and bag use 0 to 8 and 11; sell adds 9; buy adds
     * 10.
     */
    public int[] descFields;
    /**
     * Player equipment index for each of the five slots on the equip grid, in on-screen order.
     */
    public int[] equipSlots = new int[]{0, 6, 2, 3, 5};
    /**
     * (x, y) pairs relative to gridX/gridY, one pair per equip slot: (17, 4), (36, 8), (16, 23),
     * (5, 41) and (35, 59). Slot n uses entries 2n and 2n + 1.
     */
    public int[] slotOffsets = new int[]{17, 4, 36, 8, 16, 23, 5, 41, 35, 59};
    /**
     * True when the cursor is on the equipment slots instead of the item grid. Only the equip
     * screen (state 13) can turn it on.
     */
    public boolean slotMode = false;
    /**
     * Selected equipment slot, 0 to 4, used while slotMode is set.
     */
    public int gridSlot;
    public String[][] slotDescs;
    /**
     * Grid cell found by findEmptySlot before the unequip question, so that the yes branch knows
     * where to put the removed item.
     */
    private int emptySlot;
    private String dialogText;
    private int dialogWidth;
    private int dialogHeight;
    private boolean showDialog = false;
    /**
     * 1 for a notice with only a confirm; 2 for a question with two answers.
     */
    private int dialogButtons;
    /**
     * Which of the two answers is highlighted. showConfirm resets it to the first.
     */
    private boolean dialogYes;
    /**
     * Wrapped popup text. The first line is drawn white and the others yellow.
     */
    private String[] popupLines;
    private int popupHeight;
    private int popupY;
    /**
     * While set, run sends input only to pickDigit, so the popup closes only on a digit key from 1
     * to 9.
     */
    private boolean showPopup;
    /**
     * Shows the top-up offer box over the skills grid. updateSkills then handles keys only for
     * that box.
     */
    public boolean showPriceNotice = false;
    /**
     * Set when a won battle ends through the one-button notice. onBattleEnd skips the enemy-36
     * script when it is set.
     */
    public boolean fromBattle = false;
    /**
     * Screen to return to from the pages, skills, scrolling text, timed text and overlay screens.
     */
    public int nextState;
    public String pageTitle;
    public int menuCursor;
    /**
     * In-game menu entries. updateMainMenu maps their indices 0 to 5 to status, equip, skills,
     * bag, quest pages and save.
     */
    private String[] mainMenu = new String[]{"\u72b6\u6001", "\u88c5\u5907", "\u6280\u80fd", "\u80cc\u5305", "\u4efb\u52a1", "\u5b58\u6863"};
    /**
     * Value from Tables.expForLevel for the next level. It is computed when the status screen
     * opens and shown after stat 1.
     */
    public int levelNeed;
    /**
     * Set by updateSkills when a skill's cost is not met, so that closing the resulting notice
     * opens the top-up offer.
     */
    public boolean notEnoughFlag = false;
    /**
     * 0 when the first cost check failed, 1 when the second failed. It picks offer 12 or 13.
     */
    public int buyChoice = 0;
    /**
     * Lines for the price notice and the task prompt. Purchase threads overwrite it with a result
     * line.
     */
    public String[] popupTexts;
    /**
     * True from the start of saveGame until the result box has been shown long enough. While it is
     * set, the in-game menu draws the save box and entry 5 does not save again.
     */
    private boolean saving;
    private boolean saveDone = false;
    /**
     * Counts passes while the save result is shown; see updateMainMenu.
     */
    public int saveTimer;
    /**
     * volatile, so a change made on another thread is seen by the game loop. While set, run skips
     * each pass without updating.
     */
    public volatile boolean paused = false;
    /**
     * False while the bars move. During that time the map update does only the fade step and a
     * sort, and paint draws the bars instead of the map overlays.
     */
    private boolean fadeDone = false;
    /**
     * True for an opening fade, where the bars shrink to reveal the map; false for a closing one.
     */
    private boolean fadeOut;
    /**
     * Height of each of the two black bars, from 0 to 80. At 80 the bars meet and cover the 160 px
     * screen.
     */
    private int fadeHeight;
    /**
     * Action taken when a closing fade ends: 1 in-game menu, 2 title menu, 3 reload the map from
     * spawnInfo. Other values do nothing.
     */
    public int fadeAction;
    /**
     * Makes loadGame keep the current player and flags and rebuild only the map and the entity
     * list. Map changes set it; title-menu loads clear it.
     */
    public boolean skipLoad = false;
    /**
     * Told onLeave when the map is left for a menu or battle, and onReturn when play comes back.
     * setSpawn clears it.
     */
    public StateListener callback;
    /**
     * Time the map title started showing, or -1 for none. paint shows the title while it is set,
     * and run resets it after 5 s.
     */
    public long mapTitleTime = -1L;
    /**
     * Lines for the pages, scrolling and centred text screens. All three reuse this one field.
     */
    public String[] pageLines;
    public int pageIndex = 0;
    /**
     * Last page index, derived in showPage; see the comment there.
     */
    public int pageCount;
    /**
     * Temporary array used by sortEntities and quickSort. It is null between sorts.
     */
    public Entity[] sortBuffer;
    /**
     * Stat indices shown on the status screen, in display order.
     */
    public byte[] statIds = new byte[]{0, 1, 2, 4, 6, 9, 10, 15, 17};
    /**
     * Lets 262144 end the scrolling text early.
     */
    public boolean skippable;
    /**
     * Current y of the first scrolling line, and the value at which the scroll ends; both are set
     * by showSkippable.
     */
    public int scrollPos;
    public int scrollEnd;
    public Image animImage;
    public Image decorImage;
    /**
     * Current y for the state 18 animation; updateAnim moves it up.
     */
    public int animY;
    /**
     * Time showCenteredText was called; updateTimedText measures 3 s from it.
     */
    public long timedTextStart;
    /**
     * Where loadGame puts the player: map id, camera x and y in pixels, player tile x and y, and
     * facing.
     */
    public int[] spawnInfo = new int[]{3, 192, 128, 17, 10, 2};
    /**
     * 9x9 corner art for drawBox. startGame loads it before the game thread starts.
     */
    private Image cornerImage;
    public Animation effectScene;
    /**
     * 0 blanks the screen behind the effect; other values draw the effect over the current screen.
     */
    public int effectMode = 1;
    public int effectFrame;
    /**
     * -1 ends the effect on any held key. Other values are passed to the animation's update, and
     * the effect ends when the animation reports it is done.
     */
    public int effectTarget;
    public boolean showEffect = false;
    /**
     * Time of the last battle end, set by onBattleEnd.
     */
    public long lastFightTime = 0L;
    /**
     * Lines of the scrolling text box, replaced by the rewards list when the scroll ends. The
     * revive list also stores its lines here.
     */
    public String[] scrollLines;
    /**
     * Current y of the first scrolling line. It falls by 1 per paint.
     */
    public int scrollY = 0;
    /**
     * Frame of the scrolling text box: 88x120 at (20, 20). Its bottom 20 px hold the skip hint.
     */
    public int boxX = 20;
    public int boxY = 20;
    public int boxW = 88;
    public int boxH = 120;
    /**
     * True while the scrolling text is on the map. paint draws it and advances it.
     */
    public boolean showScroll = false;
    /**
     * True while the rewards list is on the map. Its input is read in drawRewards.
     */
    public boolean showRewards = false;
    /**
     * Height of the rewards or revive box: scrollLines.length * lineHeight + 30.
     */
    public int rewardHeight;
    /**
     * Id passed to billing.send and used to pick the grant. The purchase threads read this field
     * when they run, not a copy, so it has to stay unchanged until send returns.
     */
    public int requestId;
    /**
     * True while the task prompt is open on the map. Its input is handled in run's map case.
     */
    public boolean showTaskPrompt = false;
    /**
     * True while the save-plan panel is open in the in-game menu. updateMainMenu then routes all
     * input to it.
     */
    public boolean showSaveMenu;
    /**
     * saveOk is the outcome of the last plan send. saveRunning lets back stop plan 1 between its
     * sends.
     */
    public boolean saveOk;
    public boolean saveRunning;
    /**
     * 0 choosing a plan, 1 sending, 2 showing the result.
     */
    public int saveStage = 0;
    /**
     * Lines drawn in the save-plan panel. They change with each stage.
     */
    public String[] saveTexts;
    public int saveX;
    public int saveY;
    public int saveHeight;
    /**
     * Chosen plan: 0 makes one send with id 8; 1 makes up to three sends, with ids 9 to 11.
     */
    public int saveMode;
    public Image selectButton;
    /**
     * Plan 1 sends completed so far. It is stored in the smscount record after each one. Once it
     * reaches 3, entry 5 saves directly without offering the panel.
     */
    public int smsCount;

    /**
     * Sets up the canvas and starts the game thread. Billing, the stored send count, settings and
     * cornerImage are set up first. The logo or splash screen is then chosen before the thread
     * starts, because the first pass in state 0 updates logoScene. The Item, Unit, Npc, Quest and
     * Skill tables, the script runner and the ticker are set up after the thread is already
     * running.
     */
    public final void startGame(int startState) {
        this.billing = new SmsBilling(GameMIDlet.instance, "/game.png");
        byte[] stored;
        // Only the first byte of the record is used. A missing or empty record leaves smsCount at
        // 0.
        if ((stored = Util.record(true, null, "smscount")) != null && stored.length > 0) {
            this.smsCount = stored[0];
        }
        this.loadSettings();
        this.cornerImage = Util.loadImage("/other/angle");
        this.state = startState;
        GameCanvas.instance = this;
        // 1 skips the logo animation and goes straight to the splash; any other value plays the
        // logo first.
        if (startState == 1) {
            this.showSplash();
        } else {
            this.showLogo();
        }
        new Thread(this).start();
        Item.init();
        Unit.init();
        Npc.init();
        Quest.init();
        Skill.init();
        this.scriptRunner = new ScriptRunner(this);
        GameCanvas.ticker = new Ticker();
        GameCanvas.ticker.start();
    }

    private void showLogo() {
        this.logoScene = new Animation("/logo.bin");
        this.state = 0;
    }

    public void showSplash() {
        this.state = 1;
    }

    /**
     * Removes the logo from Animation.cache by its key as well as dropping the field, so that
     * nothing keeps the animation reachable. Called once the logo reports done.
     */
    private void finishLogo() {
        this.showSplash();
        Animation.cache.remove(this.logoScene.key);
        this.logoScene = null;
        System.gc();
    }

    /**
     * Draws the two soft-key labels in the bottom row. Each label may be a String or an Image;
     * null or any other type draws nothing on that side. In layout 1 the first label goes bottom
     * right and the second bottom left; otherwise the reverse. Right-hand items end at x 119 and
     * left-hand ones start at x 9. For example, a 24 px wide string on the right starts at 119 -
     * 24 = 95.
     */
    public static void drawLabels(Graphics g, Object leftLabel, Object rightLabel) {
        block16 : {
            block15 : {
                // Resets the clip so the labels show even after a caller has narrowed it.
                g.setClip(0, 0, 128, 160);
                if (GameCanvas.softKeyLayout != 1) break block15;
                if (leftLabel != null) {
                    if (leftLabel instanceof String) {
                        String text = (String)leftLabel;
                        // Anchor 0 is top-left, so the text's top sits lineHeight px above the
                        // screen's bottom edge.
                        g.drawString(text, 119 - GameCanvas.font.stringWidth(text), 160 - GameCanvas.lineHeight, 0);
                    } else if (leftLabel instanceof Image) {
                        Image image = (Image)leftLabel;
                        g.drawImage(image, 119 - image.getWidth(), 160 - image.getHeight(), 0);
                    }
                }
                if (rightLabel == null) break block16;
                if (rightLabel instanceof String) {
                    g.drawString(rightLabel.toString(), 9, 160 - GameCanvas.lineHeight, 0);
                    break block16;
                }
                if (rightLabel instanceof Image) {
                    Image image = (Image)rightLabel;
                    g.drawImage(image, 9, 160 - image.getHeight(), 0);
                    break block16;
                }
                break block16;
            }
            if (rightLabel != null) {
                if (rightLabel instanceof String) {
                    String text = (String)rightLabel;
                    g.drawString(text, 119 - GameCanvas.font.stringWidth(text), 160 - GameCanvas.lineHeight, 0);
                } else if (rightLabel instanceof Image) {
                    Image image = (Image)rightLabel;
                    g.drawImage(image, 119 - image.getWidth(), 160 - image.getHeight(), 0);
                }
            }
            if (leftLabel == null) break block16;
            if (leftLabel instanceof String) {
                g.drawString(leftLabel.toString(), 9, 160 - GameCanvas.lineHeight, 0);
                break block16;
            }
            if (leftLabel instanceof Image) {
                Image image = (Image)leftLabel;
                g.drawImage(image, 9, 160 - image.getHeight(), 0);
            }
        }
    }

    /**
     * Loading screen. While loading is false it draws a 101x4 frame with a blue bar loadStep * 10
     * px wide, so step 10 fills 100 px, and the hint message centred below. The loader animation
     * is drawn at the tip of the bar and stepped once per paint; any exception from the animation
     * is ignored.
     */
    private void drawProgress(Graphics g) {
        g.setGrayScale(255);
        if (!this.loading) {
            g.drawRect(13, 75, 101, 4);
            g.setColor(0, 0, 255);
            g.fillRect(14, 76, this.loadStep * 10, 2);
            g.setColor(0xFFFFFF);
            g.drawString(this.message, 64, 100, 65);
        }
        if (this.loadScene != null) {
            try {
                // x = 14 + loadStep * 10 keeps the animation at the end of the bar; for example,
                // step 4 puts it at x 54.
                this.loadScene.draw(0, g, 14 + this.loadStep * 10, 76);
                this.loadScene.update(0, -1);
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Does nothing until loading is true. It then clears the flag, so the switch into the map
     * happens once, opens the map with an opening fade, and runs the map init script.
     */
    public final void enterMap() {
        if (this.loading) {
            this.loading = false;
            this.setState(3);
            this.loadStep = 0;
            this.beginFadeOut();
            this.scriptRunner.exec("/script/mapinit.scr");
        }
    }

    /**
     * Runs on the event thread. It only ORs bits in, so several presses between two passes are all
     * seen by the next one.
     */
    public final void keyPressed(int keyCode) {
        int mask = GameCanvas.keyToMask(keyCode);
        GameCanvas.keysPressed |= mask;
        GameCanvas.keysDown |= mask;
    }

    /**
     * Clears the bit in keysDown but not in keysPressed, so a key released before the next latch
     * still counts as pressed for that pass.
     */
    public final void keyReleased(int keyCode) {
        int mask = GameCanvas.keyToMask(keyCode);
        GameCanvas.keysReleased |= mask;
        GameCanvas.keysDown &= ~ mask;
    }

    /**
     * True for a key that went down since the previous latch. It reads the snapshot, so repeated
     * calls within one pass agree.
     */
    public static final boolean isPressed(int mask) {
        if ((GameCanvas.keysPressedPrev & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True for a key that was down when the last latch ran.
     */
    public static final boolean isHeld(int mask) {
        if ((GameCanvas.keysDownPrev & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the live keysDown, not the snapshot. After clearKeys, a key that is still held is seen
     * only once it is pressed again.
     */
    public static final boolean anyKeyHeld() {
        if (GameCanvas.keysDown != 0) {
            return true;
        }
        return false;
    }

    /**
     * Called once at the start of each loop pass. It copies pressed and down into the snapshot and
     * clears the accumulators. keysDown is kept because it tracks which keys are physically down.
     */
    public static final void latchKeys() {
        GameCanvas.keysPressedPrev = GameCanvas.keysPressed;
        GameCanvas.keysDownPrev = GameCanvas.keysDown;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysReleased = 0;
    }

    /**
     * Changes screen and calls clearKeys, so the key that triggered the change is not read again
     * by the new screen, even later in the same pass. Places that assign state directly skip this
     * clearing.
     */
    public final void setState(int newState) {
        this.state = newState;
        GameCanvas.clearKeys();
    }

    /**
     * Wipes live and latched bits alike. Afterwards isPressed is false for the rest of the pass,
     * and anyKeyHeld stays false until a new keyPressed arrives.
     */
    public static final void clearKeys() {
        GameCanvas.keysDown = 0;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysReleased = 0;
        GameCanvas.keysDownPrev = 0;
        GameCanvas.keysPressedPrev = 0;
    }

    // Maps a key code to a bit mask; digit keys '0'..'9' map to bits 1..10.
    public static final int keyToMask(int keyCode) {
        // Negative codes are folded to positive, so -5 and 5 give the same mask.
        int code = keyCode < 0 ? - keyCode : keyCode;
        int mask = 0;
        // '#' (35) and '*' (42) get their own high bits, and '5' (53) is mapped to the confirm bit
        // 32768 before the digit range is tested.
        if (code == 35) {
            mask = 131072;
        } else if (code == 42) {
            mask = 65536;
        } else if (code == 53) {
            mask = 32768;
        } else if (code >= 48 && code <= 57) {
            // Examples: '0' gives 1 << 1 = 2, '4' gives 1 << 5 = 32, '6' gives 1 << 7 = 128.
            mask = 1 << code - 47;
        } else {
            // Other codes depend on the device layout. In both tables, 2048, 4096, 8192 and 16384
            // are the directions (the screens here treat them as up, down, left and right), 32768
            // is confirm, 262144 acts as a confirm soft key and 524288 as back. Any code not
            // listed gives 0.
            switch (GameCanvas.softKeyLayout) {
                case 1: {
                    if (code == 20) {
                        mask = 32768;
                        break;
                    }
                    if (code == 22) {
                        mask = 262144;
                        break;
                    }
                    if (code == 21) {
                        mask = 524288;
                        break;
                    }
                    if (code == 1) {
                        mask = 2048;
                        break;
                    }
                    if (code == 6) {
                        mask = 4096;
                        break;
                    }
                    if (code == 2) {
                        mask = 8192;
                        break;
                    }
                    if (code != 5) break;
                    mask = 16384;
                    break;
                }
                case 0: 
                case 2: {
                    if (code == 5) {
                        mask = 32768;
                        break;
                    }
                    if (code == 6) {
                        mask = 262144;
                        break;
                    }
                    if (code == 7) {
                        mask = 524288;
                        break;
                    }
                    if (code == 1) {
                        mask = 2048;
                        break;
                    }
                    if (code == 2) {
                        mask = 4096;
                        break;
                    }
                    if (code == 3) {
                        mask = 8192;
                        break;
                    }
                    if (code != 4) break;
                    mask = 16384;
                    break;
                }
            }
        }
        return mask;
    }

    /**
     * Opens the title menu. With resume set, the cursor starts on entry 1 and that entry returns
     * to the game; without it, that entry loads the save. State is assigned directly, so keys are
     * not cleared, and the map callback, if any, is told that the map is being left.
     */
    public final void enterMenu(boolean resume) {
        this.savedState = this.state;
        this.resumeFlag = resume;
        this.menuDirty = false;
        this.menuIndex = this.resumeFlag ? 1 : 0;
        this.layoutMenu();
        this.state = 2;
        if (this.callback != null) {
            this.callback.onLeave();
        }
    }

    /**
     * Centres the six entries vertically: (160 - lineHeight * 6) >> 1, since >> binds more loosely
     * than -. With lineHeight 14 this gives (160 - 84) >> 1 = 38.
     */
    public void layoutMenu() {
        this.menuItems = new String[]{"\u5f00\u59cb", "\u7ee7\u7eed", "\u8f7d\u5165", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9000\u51fa"};
        this.menuTop = 160 - GameCanvas.lineHeight * this.menuItems.length >> 1;
    }

    public static void fillScreen(int color, Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Draws all entries in white, then redraws the selected one in blue (0x0000FF) on top of it.
     * Anchor 65 is BASELINE | HCENTER, so each y is a baseline centred on x 64.
     */
    public void drawMenu(Graphics graphics) {
        GameCanvas.fillScreen(0, graphics);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < this.menuItems.length; ++i) {
            graphics.drawString(this.menuItems[i], 64, this.menuTop + GameCanvas.lineHeight * i, 65);
        }
        graphics.setColor(255);
        graphics.drawString(this.menuItems[this.menuIndex], 64, this.menuTop + GameCanvas.lineHeight * this.menuIndex, 65);
    }

    /**
     * Down or right moves to the next entry and up or left to the previous one, wrapping at both
     * ends; confirm runs the selected entry.
     */
    public final void updateMenu() {
        if (GameCanvas.isPressed(4096) || GameCanvas.isPressed(16384)) {
            this.menuIndex++;
            if (this.menuIndex == this.menuItems.length) {
                this.menuIndex = 0;
            }
            this.menuDirty = false;
        } else if (GameCanvas.isPressed(2048) || GameCanvas.isPressed(8192)) {
            this.menuIndex--;
            if (this.menuIndex < 0) {
                this.menuIndex = this.menuItems.length - 1;
            }
            this.menuDirty = false;
        } else if (GameCanvas.isPressed(32768)) {
            switch (this.menuIndex) {
                case 0: {
                    // When the runtime reports a total heap of 0x600000 bytes (6 MiB) or more,
                    // this entry does nothing. Entries 1 and 2 make the same test.
                    if (Runtime.getRuntime().totalMemory() >= 0x600000) {
                        return;
                    }
                    // loadingStarted stays true until loadGame nearly finishes, so repeated
                    // presses while the load thread runs start nothing.
                    if (this.loadingStarted) break;
                    this.collectGarbage();
                    this.loadingStarted = true;
                    this.isNewGame = true;
                    this.skipLoad = false;
                    // State 8 is set before the thread starts, so the loop shows the progress
                    // screen while loading runs.
                    this.setState(8);
                    // Loading runs off the game thread so the loop keeps painting the progress
                    // bar. The body is the same in all four copies, here and in updateFade: pick a
                    // hint, reset vars[12] (the cut-in switch paint reads), clear the animation
                    // cache, load the loader animation, run loadGame, then run the load script.
                    new Thread(){

                        public final void run() {
                            try {
                                GameCanvas.this.message = Util.random(1, 3) > 1 ? "\u6309\u53f3\u8f6f\u952e\u83b7\u5f97\u9053\u5177!" : "\u6309\u53f3\u8f6f\u952e\u83b7\u5f97\u7269\u54c1!";
                                GameCanvas.this.scriptRunner.vars[12] = 0;
                                Animation.cache.clear();
                                GameCanvas.this.loadScene = new Animation("/load.bin");
                                GameCanvas.startLoad(GameCanvas.this);
                                GameCanvas.this.scriptRunner.exec("/script/load.scr");
                                return;
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                                return;
                            }
                        }
                    }.start();
                    break;
                }
                case 1: {
                    if (Runtime.getRuntime().totalMemory() >= 0x600000) {
                        return;
                    }
                    this.collectGarbage();
                    // From the game, a battle resumes by restoring state 17 as it was; anything
                    // else goes back to the map through an opening fade.
                    if (this.resumeFlag) {
                        if (this.savedState == 17) {
                            this.state = 17;
                            return;
                        }
                        this.beginFadeOut();
                        break;
                    }
                    if (this.loadingStarted) break;
                    this.loadingStarted = true;
                    // Without resume, this entry loads the save, the same as entry 2.
                    this.isNewGame = false;
                    this.skipLoad = false;
                    this.setState(8);
                    new Thread(){

                        public final void run() {
                            try {
                                GameCanvas.this.message = Util.random(1, 3) > 1 ? "\u6309\u53f3\u8f6f\u952e\u83b7\u5f97\u9053\u5177!" : "\u6309\u53f3\u8f6f\u952e\u83b7\u5f97\u7269\u54c1!";
                                GameCanvas.this.scriptRunner.vars[12] = 0;
                                Animation.cache.clear();
                                GameCanvas.this.loadScene = new Animation("/load.bin");
                                GameCanvas.startLoad(GameCanvas.this);
                                GameCanvas.this.scriptRunner.exec("/script/load.scr");
                                return;
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                                return;
                            }
                        }
                    }.start();
                    break;
                }
                case 2: {
                    if (Runtime.getRuntime().totalMemory() >= 0x600000) {
                        return;
                    }
                    // Loads the saved game with the same thread body; loadingStarted again blocks
                    // a second start.
                    if (!this.loadingStarted) {
                        this.collectGarbage();
                        this.loadingStarted = true;
                        this.isNewGame = false;
                        this.skipLoad = false;
                        this.setState(8);
                        new Thread(){

                            public final void run() {
                                try {
                                    GameCanvas.this.message = Util.random(1, 3) > 1 ? "\u6309\u53f3\u8f6f\u952e\u83b7\u5f97\u9053\u5177!" : "\u6309\u53f3\u8f6f\u952e\u83b7\u5f97\u7269\u54c1!";
                                    GameCanvas.this.scriptRunner.vars[12] = 0;
                                    Animation.cache.clear();
                                    GameCanvas.this.loadScene = new Animation("/load.bin");
                                    GameCanvas.startLoad(GameCanvas.this);
                                    GameCanvas.this.scriptRunner.exec("/script/load.scr");
                                    return;
                                }
                                catch (Exception exception) {
                                    exception.printStackTrace();
                                    return;
                                }
                            }
                        }.start();
                        break;
                    }
                    break;
                }
                case 3: {
                    // Settings are edited on copies, so leaving with back discards the changes.
                    this.pendingMusic = this.musicOn;
                    this.pendingSound = this.soundOn;
                    this.setState(5);
                    break;
                }
                case 4: {
                    // The help text is one UTF string at the start of /help.bin. It is shown as
                    // pages that return to the title menu (state 2). A read error leaves the menu
                    // as it was.
                    DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/help.bin"));
                    try {
                        this.showHelp(stream.readUTF(), 2, "\u5e2e\u52a9");
                    }
                    catch (IOException exception) {
                    }
                    finally {
                        try {
                            stream.close();
                        }
                        catch (IOException exception) {
                        }
                    }
                    break;
                }
                case 5: {
                    // run sees this at its next loop check and shuts the MIDlet down.
                    this.exitRequested = true;
                    break;
                }
            }
        }
    }

    /**
     * Opens the dialog box on the map. Lines are wrapped to 78 px because text starts at x 40,
     * beside the portrait. The speaker is the text before the U+FF1A character on the first line;
     * without that character, a fixed default name picks the portrait. waitInput decides what
     * advanceText does after the last line.
     */
    public final void showText(String text, boolean waitInput) {
        this.textLine = 0;
        this.textLines = Util.wrap(GameCanvas.font, text, 78);
        this.textTop = 115;
        int colon = this.textLines[0].indexOf("\uff1a");
        if (colon == -1) {
            colon = this.textLines[0].indexOf("\uff1a");
        }
        this.portrait = Npc.portrait(colon != -1 ? this.textLines[0].substring(0, colon) : "\u4e3b\u89d2");
        this.textOpen = true;
        // Puts the player at screen y 160 - viewHeight, above the box.
        GameCanvas.map.cameraY = GameCanvas.playerData.y - (160 - GameCanvas.map.viewHeight);
        this.textWaitInput = waitInput;
    }

    /**
     * Draws the box from textTop to the screen bottom and up to two lines from textLine, at x 40.
     * A portrait up to 40 px wide sits inside the box at the left; a wider one stands on top of
     * the box, with its bottom at textTop.
     */
    private final void drawText(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setGrayScale(0);
        this.drawBox(graphics, 0, this.textTop, 128, 160 - this.textTop);
        graphics.setColor(0xFFFFF);
        graphics.setClip(0, 0, 128, 160);
        if (this.textLines != null) {
            for (int i = this.textLine; i < this.textLine + 2 && i < this.textLines.length; ++i) {
                graphics.drawString(this.textLines[this.textLine + (i - this.textLine)], 40, this.textTop + 4 + (i - this.textLine) * GameCanvas.lineHeight, 0);
            }
            if (this.portrait != null) {
                if (this.portrait.getWidth() <= 40) {
                    graphics.drawImage(this.portrait, 0, this.textTop, 0);
                } else {
                    graphics.drawImage(this.portrait, 0, this.textTop - this.portrait.getHeight(), 0);
                }
            }
        }
    }

    /**
     * Any direction or confirm advances by two lines. Past the last page, textOpen becomes
     * !textWaitInput: with waitInput the box closes, otherwise textOpen stays set with no lines
     * until closeText ends it.
     */
    private final void advanceText() {
        if (GameCanvas.isPressed(4096) || GameCanvas.isPressed(8192) || GameCanvas.isPressed(2048) || GameCanvas.isPressed(16384) || GameCanvas.isPressed(32768)) {
            if (this.textLine + 2 < this.textLines.length) {
                this.textLine += 2;
            } else {
                this.textOpen = !this.textWaitInput;
                this.textLines = null;
                this.portrait = null;
                // Like the other screens here that end, this clears scriptRunner.skippable.
                System.gc();
                this.scriptRunner.skippable = false;
            }
        }
    }

    public final void closeText() {
        this.textOpen = false;
        this.scriptRunner.skippable = false;
        System.gc();
    }

    /**
     * Wraps to 98 px, the width available from x 15 on the page screen, then shows the text as
     * pages.
     */
    public final void showHelp(String text, int returnTo, String title) {
        this.pageLines = Util.wrap(GameCanvas.font, text, 98);
        this.showPage(this.pageLines, returnTo, title);
    }

    /**
     * pageCount is the last page index, not the number of pages. For example, 12 lines give
     * (12 - 1) / 5 = 2, so pages 0..2, labelled 1/3 to 3/3, and 10 lines give pages 0..1.
     */
    public final void showPage(String[] lines, int returnTo, String title) {
        this.nextState = returnTo;
        this.pageTitle = title;
        this.pageLines = lines;
        this.pageCount = (this.pageLines.length - 1) / 5;
        this.pageIndex = 0;
        this.setState(6);
    }

    /**
     * Shows the pending values, not the committed ones. The focused row is drawn blue and the
     * other in 0xFFFFF. Anchor 17 is TOP | HCENTER.
     */
    public final void drawSettings(Graphics graphics) {
        GameCanvas.fillScreen(0, graphics);
        this.drawBox(graphics, 0, 0, 128, 160);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u8bbe\u7f6e", 64, GameCanvas.titleY, 65);
        if (this.settingsFocus) {
            graphics.setColor(0, 0, 255);
            graphics.drawString("\u80cc\u666f\u97f3\u4e50:" + (this.pendingMusic ? "\u5f00" : "\u5173"), 64, 70, 17);
            graphics.setColor(0xFFFFF);
            graphics.drawString("\u6e38\u620f\u97f3\u6548:" + (this.pendingSound ? "\u5f00" : "\u5173"), 64, 90, 17);
        } else {
            graphics.setColor(0xFFFFF);
            graphics.drawString("\u80cc\u666f\u97f3\u4e50:" + (this.pendingMusic ? "\u5f00" : "\u5173"), 64, 70, 17);
            graphics.setColor(0, 0, 255);
            graphics.drawString("\u6e38\u620f\u97f3\u6548:" + (this.pendingSound ? "\u5f00" : "\u5173"), 64, 90, 17);
        }
        graphics.setColor(0xFFFFFF);
        GameCanvas.drawLabels(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
    }

    /**
     * Up or down switches between the two rows; left or right flips the focused value. Confirm or
     * 262144 commits and stores; 524288 returns to the title menu without storing.
     */
    public final void updateSettings() {
        if (GameCanvas.isPressed(2048) || GameCanvas.isPressed(4096)) {
            this.settingsFocus = !this.settingsFocus;
        } else if (GameCanvas.isPressed(8192) || GameCanvas.isPressed(16384)) {
            if (this.settingsFocus) {
                this.pendingMusic = !this.pendingMusic;
            } else {
                this.pendingSound = !this.pendingSound;
            }
        } else if (GameCanvas.isPressed(32768) || GameCanvas.isPressed(262144)) {
            this.musicOn = this.pendingMusic;
            this.soundOn = this.pendingSound;
            this.saveSettings();
            this.setState(2);
        } else if (GameCanvas.isPressed(524288)) {
            this.setState(2);
        }
    }

    /**
     * Needs at least two bytes in the sound record: byte 0 is music and byte 1 sound effects, with
     * 1 meaning on. A missing or short record turns both on.
     */
    public final void loadSettings() {
        byte[] stored;
        if ((stored = Util.record(true, null, "sound")) != null && stored.length > 1) {
            this.musicOn = stored[0] == 1;
            this.soundOn = stored[1] == 1;
        } else {
            this.musicOn = true;
            this.soundOn = true;
        }
    }

    /**
     * Stores music then sound as 1 or 0, the layout loadSettings reads.
     */
    public final void saveSettings() {
        Util.record(false, new byte[]{(byte)(this.musicOn ? 1 : 0), (byte)(this.soundOn ? 1 : 0)}, "sound");
    }

    /**
     * Hook for state 1. It draws nothing here, over the black fill that paint has already made.
     */
    public void drawSplash(Graphics graphics) {
    }

    /**
     * Draws one frame: a black fill, then the current state's screen, then the confirm dialog, the
     * digit popup and the effect, in that order, so each later one covers the earlier ones. An
     * exception while drawing the state is kept in errorText and the overlays still draw.
     * paintDone brackets the whole call for run.
     */
    public final synchronized void paint(Graphics graphics) {
        this.paintDone = false;
        graphics.setFont(GameCanvas.font);
        GameCanvas.fillScreen(0, graphics);
        try {
            switch (this.state) {
                case 0: {
                    this.logoScene.draw(0, graphics, 64, 80);
                    break;
                }
                case 1: {
                    this.drawSplash(graphics);
                    break;
                }
                case 2: {
                    this.drawMenu(graphics);
                    break;
                }
                case 17: {
                    if (this.battleScene == null) break;
                    this.battleScene.draw(graphics);
                    break;
                }
                case 3: {
                    // A nonzero vars[11] hides the map layers entirely; the overlays below still
                    // draw.
                    if (this.scriptRunner.vars[11] == 0) {
                        GameCanvas.map.drawGround(graphics);
                        // Entities are drawn in list order, which sortEntities keeps as ascending
                        // y, between the ground and top map layers.
                        for (GameCanvas.entityIndex = 0; GameCanvas.entityIndex < GameCanvas.entities.size(); ++GameCanvas.entityIndex) {
                            ((Entity)GameCanvas.entities.elementAt(GameCanvas.entityIndex)).draw(graphics);
                        }
                        GameCanvas.map.drawTop(graphics);
                        // vars[12] == 1 turns on the cut-in, which blacks out everything outside a
                        // 135x135 window. The window's top-left is 60 px left of and 81 px above
                        // the player, in screen coordinates.
                        if (this.scriptRunner.vars[12] == 1) {
                            if (this.cutinImage != null) {
                                // Example: a player at screen (64, 100) puts the window at left 4
                                // and top 19. The four fills then cover the strips above, left of,
                                // right of and below it.
                                int left = GameCanvas.playerData.x - 60 - GameCanvas.map.cameraX;
                                int top = GameCanvas.playerData.y - 81 - GameCanvas.map.cameraY;
                                graphics.setGrayScale(0);
                                graphics.setClip(0, 0, 128, 160);
                                graphics.fillRect(0, 0, 128, top);
                                graphics.fillRect(0, 0, left, 160);
                                graphics.fillRect(left + 135, 0, 128 - (left + 135), 160);
                                graphics.fillRect(0, top + 135, 128, 160 - (top + 135));
                                graphics.setClip(left, top, 135, 135);
                                // The image holds two 135 px frames side by side. Drawing it at
                                // left - 135 shows the second frame through the 135 px clip.
                                if (this.flip) {
                                    graphics.drawImage(this.cutinImage, left, top, 0);
                                } else {
                                    graphics.drawImage(this.cutinImage, left - 135, top, 0);
                                }
                                // flipCounter runs 0, 1, 2. The paint that finds 2 flips the frame
                                // and resets the counter, so each frame lasts three paints.
                                if (this.flipCounter++ >= 2) {
                                    this.flip = !this.flip;
                                    this.flipCounter = 0;
                                }
                            } else {
                                // Loaded lazily: the first paint with the cut-in on only loads the
                                // image and draws no window.
                                this.cutinImage = Util.loadImage("/cl.png");
                            }
                        }
                    }
                    // Until the fade finishes, only the bars are drawn over the map; the text box
                    // and panels are drawn after it.
                    if (this.fadeDone) {
                        if (this.mapTitleTime != -1L) {
                            Util.drawOutlined(graphics, GameCanvas.map.title, 64, 80, 0);
                        }
                        if (this.textOpen) {
                            this.drawText(graphics);
                        }
                        if (this.showScroll) {
                            this.drawScrollText(graphics);
                        }
                        if (this.showTaskPrompt) {
                            this.drawPrompt(graphics);
                        }
                        if (this.showRewards) {
                            this.drawRewards(graphics);
                        }
                        if (this.reviveOpen) {
                            this.drawReviveMenu(graphics);
                        }
                        // Quest hint shown while these three flags have these values. run opens
                        // the task prompt on 524288 under the same test.
                        if (Npc.flags[14] == 7 && Npc.flags[9] == 4 && Quest.flags[33] == 0) {
                            Util.drawOutlined(graphics, "\u6309\u5de6\u8f6f\u952e\u83b7\u5f97\u4efb\u52a1\u63d0\u793a", 64, 20, 65);
                            break;
                        }
                        break;
                    }
                    this.drawFade(graphics);
                    break;
                }
                case 4: {
                    this.drawMainMenu(graphics);
                    // Save box 80x20 at (24, 70). drawRect is given 79x19 because it covers width
                    // + 1 by height + 1 pixels.
                    if (this.saving) {
                        graphics.setClip(24, 70, 80, 20);
                        graphics.setColor(0);
                        graphics.fillRect(24, 70, 80, 20);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawRect(24, 70, 79, 19);
                        if (this.saveDone) {
                            graphics.drawString("\u4fdd\u5b58\u6210\u529f", 64, 85, 65);
                            break;
                        }
                        graphics.drawString("\u6b63\u5728\u4fdd\u5b58", 64, 85, 65);
                        break;
                    }
                    // Save-plan panel, drawn by saveStage: 0 shows the texts with a box per plan
                    // and the selector on saveMode, 1 shows the sending text, 2 shows the result.
                    if (this.showSaveMenu) {
                        graphics.setClip(0, 0, 128, 160);
                        this.drawBox(graphics, this.saveX, this.saveY, 128, this.saveHeight);
                        if (this.saveStage == 0) {
                            graphics.setColor(0xFFFFFF);
                            for (int i = 0; i < this.saveTexts.length; ++i) {
                                graphics.drawString(this.saveTexts[i], this.saveX + 35, this.saveY + i * GameCanvas.lineHeight + 5, 0);
                            }
                            // One box for each of the two plan rows. The selector image is drawn
                            // over the row of saveMode.
                            graphics.drawImage(this.rectImage, this.saveX + 12, this.saveY + 5, 0);
                            graphics.drawImage(this.rectImage, this.saveX + 12, this.saveY + GameCanvas.lineHeight + 5, 0);
                            graphics.drawImage(this.selectButton, this.saveX + 12, this.saveY + this.saveMode * GameCanvas.lineHeight + 5, 0);
                            GameCanvas.drawLabels(graphics, "\u786e\u5b9a", null);
                            break;
                        }
                        if (this.saveStage == 1) {
                            for (int i = 0; i < this.saveTexts.length; ++i) {
                                graphics.drawString(this.saveTexts[i], this.saveX + 12, this.saveY + i * GameCanvas.lineHeight + 10, 0);
                            }
                            break;
                        }
                        if (this.saveStage != 2) break;
                        graphics.setColor(0xFFFFFF);
                        if (this.saveOk) {
                            // y is the vertical middle of the panel, since the panel starts at 160
                            // - saveHeight.
                            graphics.drawString("\u53d1\u9001\u6210\u529f", 64, 160 - (this.saveHeight >> 1), 65);
                        } else {
                            graphics.drawString("\u53d1\u9001\u5931\u8d25", 64, 160 - (this.saveHeight >> 1), 65);
                        }
                        GameCanvas.drawLabels(graphics, "\u786e\u5b9a", null);
                        break;
                    }
                    break;
                }
                case 5: {
                    this.drawSettings(graphics);
                    break;
                }
                case 6: {
                    this.drawHelp(graphics);
                    break;
                }
                case 8: {
                    this.drawProgress(graphics);
                    break;
                }
                case 9: {
                    this.drawStatus(graphics);
                    break;
                }
                case 11: {
                    this.drawCenteredText(graphics);
                    break;
                }
                case 10: {
                    this.drawCredits(graphics);
                    break;
                }
                // The four item panels share one drawing method, which checks state for the
                // equip-only parts.
                case 12:
                case 13:
                case 14:
                case 15: {
                    this.drawItemPanel(graphics);
                    break;
                }
                case 16: {
                    this.drawSkills(graphics);
                    break;
                }
                case 18: {
                    this.drawOverlay(graphics);
                    break;
                }
                case 20: {
                    this.drawReviveMenu(graphics);
                    break;
                }
                case 19: {
                    this.drawRewards(graphics);
                }
            }
        }
        catch (Exception exception) {
            this.errorText = new StringBuffer().append("draw:").append(this.state).append(exception.toString()).toString();
            exception.printStackTrace();
        }
        // Shown only in debug mode, at the top-left, over the state's screen but under the
        // overlays.
        if (GameCanvas.debugMode && this.errorText != null) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setGrayScale(0xFF);
            graphics.drawString(this.errorText, 0, 0, 0);
        }
        if (this.showDialog) {
            this.drawConfirm(graphics);
        }
        if (this.showPopup) {
            this.drawPopup(graphics);
        }
        if (this.showEffect) {
            this.drawEffect(graphics);
        }
        this.paintDone = true;
    }

    /**
     * Reward panel: lines come from scrollLines, with a selector on the first line of
     * each of the four options (rewardRows). After a send, resultMessage replaces the list until
     * the 262144 key clears it.
     */
    public final void drawRewards(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        this.drawBox(graphics, 0, 160 - this.rewardHeight, 128, this.rewardHeight);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0xFFFFFF);
        if (this.resultMessage == null) {
            // Lines start 8 px below the box top at x 30, which leaves the column at x 8 for the
            // selector boxes.
            for (int i = 0; i < this.scrollLines.length; ++i) {
                graphics.drawString(this.scrollLines[i], 30, 160 - this.rewardHeight + 8 + i * GameCanvas.lineHeight, 0);
            }
            for (int i = 0; i < 4; ++i) {
                // One empty box per option, beside its first line and raised 2 px to line up with
                // the text.
                graphics.drawImage(this.rectImage, 8, 160 - this.rewardHeight + 8 + this.rewardRows[i] * GameCanvas.lineHeight - 2, 0);
            }
            graphics.drawImage(this.selectButton, 8, 160 - this.rewardHeight + 8 + this.rewardRows[this.rewardIndex] * GameCanvas.lineHeight - 2, 0);
            // Input for this panel is read here inside paint, not in run(). run() leaves state 3
            // alone while showRewards or reviveOpen is set, so this is the only consumer of these
            // keys.
            if (GameCanvas.isPressed(524288)) {
                // 524288 closes the list without sending anything.
                this.showRewards = false;
            } else if (GameCanvas.isPressed(262144) || GameCanvas.isPressed(32768) || GameCanvas.isPressed(64)) {
                // Reward options use request ids 0 to 3, equal to rewardIndex.
                this.requestId = this.rewardIndex;
                // Purchase runs on its own thread because send() blocks. Success applies the grant
                // for requestId and sets resultMessage; failure only sets text. This same grant
                // table also appears in drawReviveMenu, updateSkills, run and requestPurchase,
                // so an id changed in one copy behaves differently depending on which screen
                // started it.
                new Thread(){

                    public final synchronized void run() {
                        // send blocks. A true result applies the grant below; false only reports
                        // failure. The flag argument is true unless debugMode is set.
                        if (GameCanvas.this.billing.send(GameCanvas.this.requestId, !GameCanvas.debugMode)) {
                            switch (GameCanvas.this.requestId) {
                                case 0: {
                                    // Id 0: up to three of item 6, added one at a time, each only
                                    // while canAdd allows, so a nearly full bag gets fewer.
                                    for (int i = 0; i < 3; ++i) {
                                        if (GameCanvas.playerData.canAdd(6, 1)) {
                                            GameCanvas.playerData.itemCounts[6]++;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    // Id 1: one level, capped at 60, followed by levelUp.
                                    if (GameCanvas.playerData.stats[0] < 60) {
                                        GameCanvas.playerData.stats[0]++;
                                        GameCanvas.playerData.levelUp();
                                    }
                                    break;
                                }
                                case 2: {
                                    // Id 2: 300 added to stats[17], the money stat that the shop
                                    // checks and spends.
                                    GameCanvas.playerData.stats[17] += 300;
                                    break;
                                }
                                case 3: {
                                    for (int i = 0; i < 3; ++i) {
                                        if (GameCanvas.playerData.canAdd(9, 1)) {
                                            GameCanvas.playerData.itemCounts[9]++;
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    // Ids 4 to 7 are the revive options. stats[2] is set to
                                    // stats[3] (the status screen shows these as a current/maximum
                                    // pair), the revive list closes and the callback is told play
                                    // is back on the map.
                                    GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                    GameCanvas.this.reviveOpen = false;
                                    if (GameCanvas.this.callback != null) {
                                        GameCanvas.this.callback.onReturn();
                                    }
                                    break;
                                }
                                case 5: {
                                    // Id 5: revive plus 300 money.
                                    GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                    GameCanvas.this.reviveOpen = false;
                                    GameCanvas.playerData.stats[17] += 300;
                                    if (GameCanvas.this.callback != null) {
                                        GameCanvas.this.callback.onReturn();
                                    }
                                    break;
                                }
                                // Id 6 raises a level instead of setting stats[2], then closes the
                                // list like the other revive ids.
                                case 6: {
                                    if (GameCanvas.playerData.stats[0] < 60) {
                                        GameCanvas.playerData.stats[0]++;
                                        GameCanvas.playerData.levelUp();
                                    }
                                    GameCanvas.this.reviveOpen = false;
                                    if (GameCanvas.this.callback != null) {
                                        GameCanvas.this.callback.onReturn();
                                    }
                                    break;
                                }
                                // Id 7: revive plus up to three of item 9.
                                case 7: {
                                    GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                    GameCanvas.this.reviveOpen = false;
                                    if (GameCanvas.this.callback != null) {
                                        GameCanvas.this.callback.onReturn();
                                    }
                                    for (int i = 0; i < 3; ++i) {
                                        if (GameCanvas.playerData.canAdd(9, 1)) {
                                            GameCanvas.playerData.itemCounts[9]++;
                                        }
                                    }
                                    break;
                                }
                                // Ids 12 and 13 are the skill-screen top-ups. They put a success
                                // line in popupTexts, which the price notice shows.
                                case 12: {
                                    for (int i = 0; i < 3; ++i) {
                                        if (GameCanvas.playerData.canAdd(9, 1)) {
                                            GameCanvas.playerData.itemCounts[9]++;
                                        }
                                    }
                                    GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u6210\u529f!"};
                                    break;
                                }
                                case 13: {
                                    GameCanvas.playerData.stats[17] += 500;
                                    GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u6210\u529f!"};
                                    break;
                                }
                                // Id 14 sets stats[2] to stats[3] and reports through the battle's
                                // message lines rather than popupTexts.
                                case 14: {
                                    GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                    GameCanvas.this.battleScene.messageLines = new String[]{"\u53d1\u9001\u6210\u529f!"};
                                    break;
                                }
                                case 15: {
                                    // Id 15 sets quest flag 33, which turns off the quest hint and
                                    // its key test in state 3, and puts a wrapped hint text in
                                    // popupTexts.
                                    Quest.flags[33] = 1;
                                    GameCanvas.this.popupTexts = Util.wrap(GameCanvas.font, "\u63d0\u793a:\u4e4b\u6843\u4e43\u6843\u82b1\u4ed9\u5b50,\u5230\u5ff5\u6625\u56ed\u897f\u5317\u7684\u6843\u6811\u6797\u770b\u770b!", 108);
                                    break;
                                }
                            }
                            GameCanvas.this.resultMessage = "\u53d1\u9001\u6210\u529f";
                            return;
                        }
                        // On failure, id 14 writes to the battle, other ids above 11 write
                        // popupTexts, and ids below 12 only set resultMessage.
                        if (GameCanvas.this.requestId > 11) {
                            if (GameCanvas.this.requestId == 14) {
                                if (GameCanvas.this.battleScene != null) {
                                    GameCanvas.this.battleScene.messageLines = new String[]{"\u53d1\u9001\u5931\u8d25"};
                                }
                            } else {
                                GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u5931\u8d25"};
                            }
                        }
                        GameCanvas.this.resultMessage = "\u53d1\u9001\u5931\u8d25";
                    }

                }.start();
            } else if (GameCanvas.isPressed(2048) || GameCanvas.isPressed(8192)) {
                // Up or left moves back and down or right moves forward, wrapping over the four
                // options.
                --this.rewardIndex;
                if (this.rewardIndex < 0) {
                    this.rewardIndex = this.rewardLabels.length - 1;
                }
            } else if (GameCanvas.isPressed(4096) || GameCanvas.isPressed(16384)) {
                ++this.rewardIndex;
                if (this.rewardIndex > this.rewardLabels.length - 1) {
                    this.rewardIndex = 0;
                }
            }
        } else {
            graphics.drawString(this.resultMessage, 64, 160 - this.rewardHeight + 30, 65);
            if (GameCanvas.isPressed(262144)) {
                this.resultMessage = null;
            }
        }
        GameCanvas.drawLabels(graphics, "\u786e\u5b9a", null);
    }

    /**
     * Same layout as drawRewards, but for the revive options after a lost battle. Back leaves them
     * and goes to the title menu.
     */
    public final void drawReviveMenu(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        this.drawBox(graphics, 0, 160 - this.rewardHeight, 128, this.rewardHeight);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0xFFFFFF);
        if (this.resultMessage == null) {
            for (int i = 0; i < this.scrollLines.length; ++i) {
                graphics.drawString(this.scrollLines[i], 30, 160 - this.rewardHeight + 8 + i * GameCanvas.lineHeight, 0);
            }
            for (int i = 0; i < 4; ++i) {
                graphics.drawImage(this.rectImage, 8, 160 - this.rewardHeight + 8 + this.rewardRows[i] * GameCanvas.lineHeight - 2, 0);
            }
            graphics.drawImage(this.selectButton, 8, 160 - this.rewardHeight + 8 + this.rewardRows[this.rewardIndex] * GameCanvas.lineHeight - 2, 0);
            graphics.setColor(0xFFFFFF);
            GameCanvas.drawLabels(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
            // Back leaves the revive list without reviving and opens the title menu with resume
            // off.
            if (GameCanvas.isPressed(524288)) {
                this.reviveOpen = false;
                this.enterMenu(false);
                return;
            }
            if (GameCanvas.isPressed(262144) || GameCanvas.isPressed(32768) || GameCanvas.isPressed(64)) {
                // Revive choices use ids 4..7, offset from the reward list's 0..3, so the shared
                // grant table can tell them apart.
                this.requestId = 4 + this.rewardIndex;
                new Thread(){

                    public final synchronized void run() {
                        if (GameCanvas.this.billing.send(GameCanvas.this.requestId, !GameCanvas.debugMode)) {
                            // Requests from this screen arrive with ids 4 to 7, and each of those
                            // closes the revive list on success.
                            switch (GameCanvas.this.requestId) {
                                case 0: {
                                    for (int i = 0; i < 3; ++i) {
                                        if (GameCanvas.playerData.canAdd(6, 1)) {
                                            GameCanvas.playerData.itemCounts[6]++;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    if (GameCanvas.playerData.stats[0] < 60) {
                                        GameCanvas.playerData.stats[0]++;
                                        GameCanvas.playerData.levelUp();
                                    }
                                    break;
                                }
                                case 2: {
                                    GameCanvas.playerData.stats[17] += 300;
                                    break;
                                }
                                case 3: {
                                    for (int i = 0; i < 3; ++i) {
                                        if (GameCanvas.playerData.canAdd(9, 1)) {
                                            GameCanvas.playerData.itemCounts[9]++;
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                    GameCanvas.this.reviveOpen = false;
                                    if (GameCanvas.this.callback != null) {
                                        GameCanvas.this.callback.onReturn();
                                    }
                                    break;
                                }
                                case 5: {
                                    GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                    GameCanvas.this.reviveOpen = false;
                                    GameCanvas.playerData.stats[17] += 300;
                                    if (GameCanvas.this.callback != null) {
                                        GameCanvas.this.callback.onReturn();
                                    }
                                    break;
                                }
                                case 6: {
                                    if (GameCanvas.playerData.stats[0] < 60) {
                                        GameCanvas.playerData.stats[0]++;
                                        GameCanvas.playerData.levelUp();
                                    }
                                    GameCanvas.this.reviveOpen = false;
                                    if (GameCanvas.this.callback != null) {
                                        GameCanvas.this.callback.onReturn();
                                    }
                                    break;
                                }
                                case 7: {
                                    GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                    GameCanvas.this.reviveOpen = false;
                                    if (GameCanvas.this.callback != null) {
                                        GameCanvas.this.callback.onReturn();
                                    }
                                    for (int i = 0; i < 3; ++i) {
                                        if (GameCanvas.playerData.canAdd(9, 1)) {
                                            GameCanvas.playerData.itemCounts[9]++;
                                        }
                                    }
                                    break;
                                }
                                case 12: {
                                    for (int i = 0; i < 3; ++i) {
                                        if (GameCanvas.playerData.canAdd(9, 1)) {
                                            GameCanvas.playerData.itemCounts[9]++;
                                        }
                                    }
                                    GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u6210\u529f!"};
                                    break;
                                }
                                case 13: {
                                    GameCanvas.playerData.stats[17] += 500;
                                    GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u6210\u529f!"};
                                    break;
                                }
                                case 14: {
                                    GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                    GameCanvas.this.battleScene.messageLines = new String[]{"\u53d1\u9001\u6210\u529f!"};
                                    break;
                                }
                                case 15: {
                                    Quest.flags[33] = 1;
                                    GameCanvas.this.popupTexts = Util.wrap(GameCanvas.font, "\u63d0\u793a:\u4e4b\u6843\u4e43\u6843\u82b1\u4ed9\u5b50,\u5230\u5ff5\u6625\u56ed\u897f\u5317\u7684\u6843\u6811\u6797\u770b\u770b!", 108);
                                    break;
                                }
                            }
                            GameCanvas.this.resultMessage = "\u53d1\u9001\u6210\u529f";
                            return;
                        }
                        if (GameCanvas.this.requestId > 11) {
                            if (GameCanvas.this.requestId == 14) {
                                if (GameCanvas.this.battleScene != null) {
                                    GameCanvas.this.battleScene.messageLines = new String[]{"\u53d1\u9001\u5931\u8d25"};
                                }
                            } else {
                                GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u5931\u8d25"};
                            }
                        }
                        GameCanvas.this.resultMessage = "\u53d1\u9001\u5931\u8d25";
                    }

                }.start();
                return;
            }
            // Wraps over reviveLabels.length, which is also four.
            if (GameCanvas.isPressed(2048) || GameCanvas.isPressed(8192)) {
                --this.rewardIndex;
                if (this.rewardIndex < 0) {
                    this.rewardIndex = this.reviveLabels.length - 1;
                }
            } else if (GameCanvas.isPressed(4096) || GameCanvas.isPressed(16384)) {
                ++this.rewardIndex;
                if (this.rewardIndex > this.reviveLabels.length - 1) {
                    this.rewardIndex = 0;
                }
            }
        } else {
            // After a failure the options come back only once 262144 clears the message. After a
            // success reviveOpen is already false, so this box is no longer painted in state 3.
            graphics.drawString(this.resultMessage, 64, 160 - this.rewardHeight + 30, 65);
            GameCanvas.drawLabels(graphics, "\u786e\u5b9a", null);
            if (GameCanvas.isPressed(262144)) {
                this.resultMessage = null;
            }
        }
    }

    /**
     * Starts a battle against the given enemy and switches to state 17 with keys cleared. The map
     * callback is then told the map is being left.
     */
    public final void openBattle(int enemy, int arg) {
        this.battleScene = new Battle(enemy, arg);
        this.setState(17);
        if (this.callback != null) {
            this.callback.onLeave();
        }
    }

    /**
     * Cell frame and selection frame used by the item and skill grids.
     */
    public final void loadItemImages() {
        this.rectImage = Util.loadImage("/other/rect.png");
        this.selectImage = Util.loadImage("/other/selectrect.png");
    }

    /**
     * Builds the equip screen from gear items (type 2) in the player's counts, one cell per unit,
     * plus the five equipment slots drawn from gridX/gridY. With two visible rows the panel is 18
     * * 2 + 4 + 15 = 55 px high at y 139 - 55 = 84, which leaves the area above it for details.
     * Back returns to the in-game menu (state 4).
     */
    public final void openEquip() {
        this.setState(13);
        this.panelX = 3;
        this.panelHeight = 18 * this.visibleRows + (this.visibleRows - 1) * 4 + 15;
        this.panelY = 139 - this.panelHeight;
        this.gridX = 3;
        this.gridY = 3;
        this.cursorX = this.gridX + 5;
        this.cursorY = this.gridY;
        this.loadItemImages();
        this.scrollRow = 0;
        // Cells are sized by Tables.itemCount(); addBagEntry drops anything beyond that.
        this.itemCount = Tables.itemCount();
        this.itemIds = new int[this.itemCount];
        this.itemDescs = new String[this.itemCount][];
        this.itemFill = 0;
        this.cursorIndex = 0;
        this.returnState = 4;
        this.descFields = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 11};
        for (int i = 0; i < GameCanvas.playerData.itemCounts.length; ++i) {
            byte count = GameCanvas.playerData.itemCounts[i];
            // Skips empty counts, ids beyond the cell count and items that are not type 2.
            if (count <= 0 || i >= this.itemCount || Item.items[i].type != 2) continue;
            for (int j = 0; j < count; ++j) {
                this.addBagEntry(i, 1);
            }
        }
        this.slotDescs = new String[this.equipSlots.length][];
    }

    /**
     * Sell list of the current bag: type 1 items in stacks of up to 10, type 2 items one per cell,
     * other types left out. Back returns to whatever state opened the list.
     */
    public final void openSell() {
        this.panelX = 3;
        this.panelHeight = 18 * this.visibleRows + (this.visibleRows - 1) * 4 + 15;
        this.panelY = 139 - this.panelHeight;
        this.cursorX = this.panelX;
        this.loadItemImages();
        this.scrollRow = 0;
        this.itemCount = Tables.itemCount();
        this.itemIds = new int[this.itemCount];
        this.itemDescs = new String[this.itemCount][];
        this.itemFill = 0;
        this.cursorIndex = 0;
        this.returnState = this.state;
        this.descFields = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11};
        for (int i = 0; i < GameCanvas.playerData.itemCounts.length; ++i) {
            byte count = GameCanvas.playerData.itemCounts[i];
            if (count <= 0 || i >= this.itemCount) continue;
            if (Item.items[i].type == 1) {
                // Example: 23 of a type 1 item give cells of 10, 10 and 3.
                int stacks = count / 10;
                for (int j = 0; j < stacks; ++j) {
                    this.addBagEntry(i, 10);
                }
                int rest = count % 10;
                if (rest > 0) {
                    this.addBagEntry(i, rest);
                }
                continue;
            }
            if (Item.items[i].type != 2) continue;
            for (int j = 0; j < count; ++j) {
                this.addBagEntry(i, 1);
            }
        }
        this.setState(15);
    }

    /**
     * Shop list. With type -1 it lists every item whose type is not 0; otherwise, items whose type
     * and slot both match. Each cell shows amount 1, which also marks it as non-empty.
     */
    public final void openBuy(int type, int slot) {
        this.panelX = 3;
        this.panelHeight = 18 * this.visibleRows + (this.visibleRows - 1) * 4 + 15;
        this.panelY = 139 - this.panelHeight;
        this.cursorX = this.panelX;
        this.loadItemImages();
        this.scrollRow = 0;
        this.itemCount = Tables.itemCount();
        this.itemIds = new int[this.itemCount];
        this.itemDescs = new String[this.itemCount][];
        this.itemFill = 0;
        this.cursorIndex = 0;
        this.returnState = this.state;
        this.descFields = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11};
        for (int i = 0; i < Item.items.length; ++i) {
            Item item = Item.items[i];
            if (type == -1 && item.type != 0) {
                this.addBagEntry(i, 1);
                continue;
            }
            if (type != item.type || slot != item.slot) continue;
            this.addBagEntry(i, 1);
        }
        this.setState(14);
    }

    /**
     * Bag view. Outside battle, types 0 and 1 are stacked by 10 and every other type gets one cell
     * per unit. When the bag returns to a battle (17), only type 1 items are listed.
     */
    public final void openBag(int returnTo) {
        this.panelX = 3;
        this.panelHeight = 18 * this.visibleRows + (this.visibleRows - 1) * 4 + 15;
        this.panelY = 139 - this.panelHeight;
        this.cursorX = this.panelX;
        this.cursorY = 10;
        this.loadItemImages();
        this.scrollRow = 0;
        this.itemCount = Tables.itemCount();
        this.itemIds = new int[this.itemCount];
        this.itemDescs = new String[this.itemCount][];
        this.itemFill = 0;
        this.cursorIndex = 0;
        this.returnState = returnTo;
        this.descFields = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 11};
        for (int i = 0; i < GameCanvas.playerData.itemCounts.length; ++i) {
            byte count = GameCanvas.playerData.itemCounts[i];
            if (count <= 0) continue;
            // returnState decides the filter, so the caller's return target also decides which
            // items are usable here.
            if (this.returnState != 17) {
                if (Item.items[i].type < 2) {
                    int stacks = count / 10;
                    for (int j = 0; j < stacks; ++j) {
                        this.addBagEntry(i, 10);
                    }
                    int rest = count % 10;
                    if (rest > 0) {
                        this.addBagEntry(i, rest);
                    }
                    continue;
                }
                for (int j = 0; j < count; ++j) {
                    this.addBagEntry(i, 1);
                }
                continue;
            }
            if (Item.items[i].type != 1) continue;
            int stacks = count / 10;
            for (int j = 0; j < stacks; ++j) {
                this.addBagEntry(i, 10);
            }
            int rest = count % 10;
            if (rest <= 0) continue;
            this.addBagEntry(i, rest);
        }
        this.setState(12);
    }

    // Each entry packs the item id in the high 16 bits and the stack size in the low 16 bits.
    public final void addBagEntry(int itemId, int amount) {
        // Once every cell is used, further entries are dropped silently. Example: item 7 with 10
        // gives (7 << 16) | 10 = 458762. Cells never written stay 0, which reads as empty.
        if (this.itemFill < this.itemIds.length) {
            this.itemIds[this.itemFill] = itemId << 16 | amount;
            this.itemDescs[this.itemFill] = Item.describe(itemId, this.descFields);
            ++this.itemFill;
        }
    }

    /**
     * Grid of 5 cells per row, 22 px apart, showing `visibleRows` rows starting at scrollRow. The
     * selected item's icon, name, count and description are drawn at cursorX/cursorY above the
     * grid.
     */
    public final void drawItemPanel(Graphics graphics) {
        this.drawBox(graphics, 0, 0, 128, 160);
        this.drawBox(graphics, this.panelX, this.panelY, 121, this.panelHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawImage(this.rectImage, this.cursorX, this.cursorY, 0);
        int selectX;
        int selectY;
        // The selection frame goes on a grid cell derived from cursorIndex, or on an equipment
        // slot from slotOffsets in slot mode. Example: cursorIndex 7, scrollRow 1 and the panel at
        // (3, 84) give y (1 - 1) * 22 + 92 = 92 and x 2 * 22 + 10 = 54.
        if (!this.slotMode) {
            selectY = (this.cursorIndex / 5 - this.scrollRow) * 22 + this.panelY + 8;
            selectX = this.cursorIndex % 5 * 22 + this.panelX + 7;
        } else {
            selectY = this.gridY + this.slotOffsets[(this.gridSlot << 1) + 1];
            selectX = this.gridX + this.slotOffsets[this.gridSlot << 1];
        }
        // Equipped icons are drawn centred (anchor 3), 9 px into each 18 px slot. An equipment
        // value of -1 means the slot is empty.
        if (this.state == 13) {
            for (int i = 0; i < this.equipSlots.length; ++i) {
                byte equipped = GameCanvas.playerData.equipment[this.equipSlots[i]];
                if (equipped == -1) continue;
                graphics.drawImage(Item.icon(equipped), this.gridX + this.slotOffsets[i << 1] + 9, this.gridY + this.slotOffsets[(i << 1) + 1] + 9, 3);
            }
        }
        if (this.slotMode) {
            // In slot mode the details show the equipped item, and its description is rebuilt on
            // every paint.
            byte equipped = GameCanvas.playerData.equipment[this.equipSlots[this.gridSlot]];
            if (equipped != -1) {
                graphics.drawImage(Item.icon(equipped), this.cursorX + 9, this.cursorY + 9, 3);
                graphics.drawString(Item.items[equipped].name, this.cursorX + 20, this.cursorY + (18 - (GameCanvas.lineHeight - 2)), 0);
                this.slotDescs[this.gridSlot] = Item.describe(equipped, this.descFields);
                for (int i = 0; i < this.slotDescs[this.gridSlot].length; ++i) {
                    graphics.drawString(this.slotDescs[this.gridSlot][i], this.cursorX, this.cursorY + 22 + i * GameCanvas.lineHeight, 0);
                }
            }
        } else if ((this.itemIds[this.cursorIndex] & 65535) != 0) {
            graphics.drawImage(Item.icon(this.itemIds[this.cursorIndex] >>> 16), this.cursorX + 9, this.cursorY + 9, 3);
            graphics.drawString(new StringBuffer().append(Item.items[this.itemIds[this.cursorIndex] >> 16].name).append("(").append(this.itemIds[this.cursorIndex] & 65535).append(")").toString(), this.cursorX + 20, this.cursorY + (18 - (GameCanvas.lineHeight - 2)), 0);
            this.itemDescs[this.cursorIndex] = Item.describe(this.itemIds[this.cursorIndex] >> 16, this.descFields);
            for (int i = 0; i < this.itemDescs[this.cursorIndex].length; ++i) {
                graphics.drawString(this.itemDescs[this.cursorIndex][i], this.cursorX, this.cursorY + 22 + i * GameCanvas.lineHeight, 0);
            }
        }
        // Draws visibleRows rows from scrollRow and stops at itemCount. With scrollRow 1 and two
        // rows, that is cells 5 to 14.
        int index = this.scrollRow * 5;
        for (int i = 0; i < this.visibleRows * 5 && index < this.itemCount; ++i, ++index) {
            int cellY = (index / 5 - this.scrollRow) * 22 + this.panelY + 8;
            int cellX = index % 5 * 22 + this.panelX + 7;
            graphics.drawImage(this.rectImage, cellX, cellY, 0);
            if ((this.itemIds[index] & 65535) == 0) continue;
            graphics.drawImage(Item.icon(this.itemIds[index] >>> 16), cellX + 9, cellY + 9, 3);
        }
        graphics.drawImage(this.selectImage, selectX, selectY, 0);
        // Hint for the '0' key, which toggles slot mode; shown only on the equip screen.
        if (this.state == 13) {
            graphics.drawString("0\u952e\u5207\u6362", 64, 155, 33);
        }
        GameCanvas.drawLabels(graphics, "\u786e\u5b9a", "\u8fd4\u56de");
    }

    /**
     * Input for the four item panels. Up and down move a row (5 cells) and left and right move one
     * cell, staying in range. '4' and '6' jump to the row start and end, and '0' toggles slot mode
     * on the equip screen. Confirm checks the choice and opens a dialog whose answer updateConfirm
     * applies. Back frees the lists and the icon cache and returns to returnState.
     */
    public final void updateItemPanel() {
        if (GameCanvas.isPressed(524288)) {
            this.setState(this.returnState);
            this.itemIds = null;
            this.itemDescs = null;
            Item.iconCache.clear();
            this.slotMode = false;
            this.gridSlot = 0;
            this.scriptRunner.skippable = false;
            System.gc();
        } else if (GameCanvas.isPressed(2048)) {
            if (!this.slotMode) {
                if (this.cursorIndex - 5 >= 0) {
                    this.cursorIndex -= 5;
                }
            } else {
                // In slot mode, up and down cycle through the five slots, wrapping.
                --this.gridSlot;
                if (this.gridSlot < 0) {
                    this.gridSlot = this.equipSlots.length - 1;
                }
            }
        } else if (GameCanvas.isPressed(4096)) {
            if (!this.slotMode) {
                if (this.cursorIndex + 5 < this.itemCount) {
                    this.cursorIndex += 5;
                }
            } else {
                ++this.gridSlot;
                if (this.gridSlot >= this.equipSlots.length) {
                    this.gridSlot = 0;
                }
            }
        } else if (GameCanvas.isPressed(128)) {
            // Last cell of the row: cursor 7 gives (7 + 5) / 5 * 5 - 1 = 9. On a short last row
            // the result is clamped to itemCount - 1.
            this.cursorIndex = (this.cursorIndex + 5) / 5 * 5 - 1;
            if (this.cursorIndex > this.itemCount - 1) {
                this.cursorIndex = this.itemCount - 1;
            }
        } else if (GameCanvas.isPressed(32)) {
            // First cell of the row: 7 / 5 * 5 = 5.
            this.cursorIndex = this.cursorIndex / 5 * 5;
        } else if (GameCanvas.isPressed(16384)) {
            if (!this.slotMode && this.cursorIndex + 1 < this.itemCount) {
                ++this.cursorIndex;
            }
        } else if (GameCanvas.isPressed(8192)) {
            if (!this.slotMode && this.cursorIndex - 1 >= 0) {
                --this.cursorIndex;
            }
        } else if (GameCanvas.isPressed(2)) {
            if (this.state == 13) {
                this.slotMode = !this.slotMode;
            }
            // gridSlot resets on every '0' press, even on screens where slot mode cannot change.
            this.gridSlot = 0;
        } else if (GameCanvas.isPressed(262144) || GameCanvas.isPressed(32768)) {
            switch (this.state) {
                case 14: {
                    // Confirm on an empty cell (amount 0) does nothing.
                    if ((this.itemIds[this.cursorIndex] & 65535) == 0) break;
                    int itemId = this.itemIds[this.cursorIndex] >> 16;
                    // Buying needs stats[17] to be at least the item's stats[19] price, and room
                    // for one more of the item; otherwise a notice is shown.
                    if (GameCanvas.playerData.stats[17] < Item.items[itemId].stats[19]) {
                        this.showConfirm("\u91d1\u94b1\u4e0d\u591f!", 1);
                        break;
                    }
                    if (!GameCanvas.playerData.canAdd(itemId, 1)) {
                        this.showConfirm("\u80cc\u5305\u5df2\u6ee1!", 1);
                        break;
                    }
                    this.showConfirm("\u8d2d\u4e70\u7269\u54c1\u5417?", 2);
                    break;
                }
                case 13: {
                    if (this.slotMode) {
                        byte equipped = GameCanvas.playerData.equipment[this.equipSlots[this.gridSlot]];
                        // Unequipping needs an empty grid cell to hold the item and room in the
                        // counts. emptySlot remembers that cell for the yes branch.
                        if (equipped == -1) break;
                        this.emptySlot = this.findEmptySlot();
                        if (this.emptySlot != -1 && GameCanvas.playerData.canAdd(equipped, 1)) {
                            this.showConfirm("\u53d6\u4e0b\u88c5\u5907\u5417?", 2);
                            break;
                        }
                        this.showConfirm("\u80cc\u5305\u5df2\u6ee1!", 1);
                        return;
                    }
                    if ((this.itemIds[this.cursorIndex] & 65535) == 0) break;
                    int itemId = this.itemIds[this.cursorIndex] >> 16;
                    // Equipping needs player level stats[0] to be at least the item's stats[20].
                    if (GameCanvas.playerData.stats[0] < Item.items[itemId].stats[20]) {
                        this.showConfirm("\u7b49\u7ea7\u4e0d\u591f!", 1);
                        break;
                    }
                    this.showConfirm("\u88c5\u5907\u7269\u54c1\u5417?", 2);
                    break;
                }
                case 12: {
                    if ((this.itemIds[this.cursorIndex] & 65535) == 0) break;
                    // Bag actions by type: type 0 with slot 0 gets a notice only; type 0 with slot
                    // 1, and type 2, get the question whose yes removes one; type 1 gets the
                    // question whose yes uses one. Other type 0 slots do nothing.
                    int type = Item.items[this.itemIds[this.cursorIndex] >>> 16].type;
                    if (type == 0) {
                        int itemId = this.itemIds[this.cursorIndex] >>> 16;
                        if (Item.items[itemId].slot == 0) {
                            this.showConfirm("\u65e0\u6cd5\u4f7f\u7528!", 1);
                            break;
                        }
                        if (Item.items[itemId].slot != 1) break;
                        this.showConfirm("\u6254\u6389\u7269\u54c1\u5417?", 2);
                        break;
                    }
                    if (type == 1) {
                        this.showConfirm("\u4f7f\u7528\u7269\u54c1\u5417?", 2);
                        break;
                    }
                    if (type != 2) break;
                    this.showConfirm("\u6254\u6389\u7269\u54c1\u5417?", 2);
                    break;
                }
                case 15: {
                    if ((this.itemIds[this.cursorIndex] & 65535) == 0) break;
                    this.showConfirm("\u5356\u6389\u7269\u54c1\u5417?", 2);
                }
            }
        }
        // Keeps the cursor's row on the second visible line where it can: row = cursorIndex / 5 -
        // 1, clamped to 0 .. 10 - visibleRows. Cursor 27 gives row 4; cursor 3 gives -1, so 0;
        // cursor 57 gives 10, so 8 with two rows.
        int row = this.cursorIndex / 5 - 1;
        if (row < 0) {
            row = 0;
        } else if (row + this.visibleRows > 10) {
            row = 10 - this.visibleRows;
        }
        this.scrollRow = row;
    }

    /**
     * First cell whose amount is 0, or -1 if every cell is in use.
     */
    private int findEmptySlot() {
        for (int i = 0; i < this.itemIds.length; ++i) {
            if ((this.itemIds[i] & 65535) != 0) continue;
            return i;
        }
        return -1;
    }

    /**
     * Sizes the dialog at 15 + lineHeight * buttons high, and the text width plus 16 px wide but
     * at least 56. It opens with the first answer selected, and run then sends input only to
     * updateConfirm until the dialog closes.
     */
    public final void showConfirm(String text, int buttons) {
        this.dialogText = text;
        this.dialogHeight = 15 + GameCanvas.lineHeight * buttons;
        this.dialogButtons = buttons;
        int width = GameCanvas.font.stringWidth(text) + 16;
        this.dialogWidth = width > 56 ? width : 56;
        this.dialogYes = true;
        this.showDialog = true;
    }

    /**
     * Centred box. The text is top-centred 8 px down; for questions, the two answers sit at x 44
     * and 84, with the selected one in blue. Example: width 80 and height 43 place the box at (24,
     * 58).
     */
    private void drawConfirm(Graphics g) {
        int x = (128 - this.dialogWidth) >> 1;
        int y = (160 - this.dialogHeight) >> 1;
        this.drawBox(g, x, y, this.dialogWidth, this.dialogHeight);
        g.setColor(0xFFEA06);
        g.drawString(this.dialogText, 64, y + 8, 17);
        if (this.dialogButtons == 2) {
            if (this.dialogYes) {
                g.setColor(0, 0, 255);
                g.drawString("\u662f", 44, y + 12 + GameCanvas.lineHeight, 17);
                g.setColor(0xFFFFFF);
                g.drawString("\u5426", 84, y + 12 + GameCanvas.lineHeight, 17);
            } else {
                g.setColor(0xFFFFFF);
                g.drawString("\u662f", 44, y + 12 + GameCanvas.lineHeight, 17);
                g.setColor(0, 0, 255);
                g.drawString("\u5426", 84, y + 12 + GameCanvas.lineHeight, 17);
            }
        }
    }

    /**
     * Wraps to 120 px and anchors the box to the screen bottom. Three lines at lineHeight 14 give
     * a 57 px box at y 103.
     */
    public final void showPopup(String text) {
        this.popupLines = Util.wrap(GameCanvas.font, text, 120);
        this.popupHeight = this.popupLines.length * GameCanvas.lineHeight + 15;
        this.popupY = 160 - this.popupHeight;
        this.showPopup = true;
    }

    /**
     * The first line is white and the others yellow (0xFFEA06), each lineHeight below the last.
     */
    private void drawPopup(Graphics graphics) {
        this.drawBox(graphics, 0, this.popupY, 128, this.popupHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString(this.popupLines[0], 20, this.popupY + 8, 0);
        graphics.setColor(0xFFEA06);
        for (int i = 1; i < this.popupLines.length; ++i) {
            graphics.drawString(this.popupLines[i], 20, this.popupY + 8 + i * GameCanvas.lineHeight, 0);
        }
    }

    /**
     * Digit choice for the popup. Digit i has mask 1 << (i + 1), the value keyToMask gives for
     * code 48 + i. The lowest pressed digit from 1 to 9 goes to script var 9 and closes the popup;
     * '0' is not accepted.
     */
    private void pickDigit() {
        for (int i = 1; i < 10; ++i) {
            if (!GameCanvas.isPressed(1 << 1 + i)) continue;
            System.out.println(i);
            this.scriptRunner.vars[9] = i;
            this.showPopup = false;
            this.scriptRunner.skippable = false;
            break;
        }
    }

    /**
     * Input for the confirm dialog. Left and right both toggle the answer, since there are only
     * two. Confirm or 262144 closes the dialog. A notice then lets a battle continue or opens a
     * top-up offer; a first-answer reply to a question applies the action for the current panel.
     */
    private void updateConfirm() {
        if (GameCanvas.isPressed(16384)) {
            this.dialogYes = !this.dialogYes;
        } else if (GameCanvas.isPressed(8192)) {
            this.dialogYes = !this.dialogYes;
        } else if (GameCanvas.isPressed(32768) || GameCanvas.isPressed(262144)) {
            if (this.dialogButtons == 1) {
                this.showPriceNotice = false;
                this.closeConfirm();
                // A notice closed during a battle either ends a won battle or moves the battle to
                // phase 3 and its next turn.
                if (this.state == 17 && this.battleScene != null) {
                    if (this.battleScene.won) {
                        this.fromBattle = true;
                        this.onBattleEnd(true);
                    } else {
                        this.battleScene.phase = 3;
                        this.battleScene.step = 0;
                        this.battleScene.nextTurn();
                    }
                }
                // A failed skill cost turns into a top-up offer. buyChoice picks which of the two
                // offers (ids 12 or 13) the notice in updateSkills will send.
                if (this.notEnoughFlag) {
                    this.popupTexts = Util.wrap(GameCanvas.font, this.buyChoice == 0 ? "\u4e00\u5143\u7acb\u523b\u83b7\u5f973\u5927\u6cd5\u74f6" : "\u4e00\u5143\u7acb\u523b\u83b7\u5f97300\u94b1", 108);
                    this.showPriceNotice = true;
                    this.resultMessage = null;
                    // Keys are cleared so that the same confirm press is not read by the notice in
                    // this pass.
                    GameCanvas.clearKeys();
                }
                return;
            }
            // The second answer closes the dialog without changing anything.
            if (!this.dialogYes) {
                this.closeConfirm();
                return;
            }
            this.closeConfirm();
            switch (this.state) {
                case 12: {
                    if ((this.itemIds[this.cursorIndex] & 65535) != 0) {
                        int type = Item.items[this.itemIds[this.cursorIndex] >> 16].type;
                        // Type 1: the item's effect is applied through applyEquip, then the count
                        // and the cell amount drop by one; the count is floored at 0.
                        if (type == 1) {
                            GameCanvas.playerData.applyEquip(this.itemIds[this.cursorIndex] >> 16, true);
                            GameCanvas.playerData.itemCounts[this.itemIds[this.cursorIndex] >> 16]--;
                            if (GameCanvas.playerData.itemCounts[this.itemIds[this.cursorIndex] >> 16] < 0) {
                                GameCanvas.playerData.itemCounts[this.itemIds[this.cursorIndex] >> 16] = 0;
                            }
                            // The amount is in the low 16 bits, so a decrement turns (6 << 16) | 3
                            // into (6 << 16) | 2.
                            this.itemIds[this.cursorIndex]--;
                            // In battle, using an item closes the bag at once and hands control
                            // back to the battle through afterItem.
                            if (this.battleScene != null && this.returnState == 17) {
                                this.setState(this.returnState);
                                this.itemIds = null;
                                this.itemDescs = null;
                                Item.iconCache.clear();
                                this.slotMode = false;
                                this.gridSlot = 0;
                                System.gc();
                                this.battleScene.afterItem();
                                break;
                            }
                        } else if (type == 2 || type == 0 && Item.items[this.itemIds[this.cursorIndex] >>> 16].slot == 1) {
                            GameCanvas.playerData.itemCounts[this.itemIds[this.cursorIndex] >> 16]--;
                            if (GameCanvas.playerData.itemCounts[this.itemIds[this.cursorIndex] >> 16] < 0) {
                                GameCanvas.playerData.itemCounts[this.itemIds[this.cursorIndex] >> 16] = 0;
                            }
                            this.itemIds[this.cursorIndex]--;
                        }
                        return;
                    }
                    break;
                }
                case 13: {
                    // Unequip: the slot is set to -1, the item's bonus removed, its count raised,
                    // and the item put in the empty cell found before the question.
                    if (this.slotMode) {
                        byte equipped = GameCanvas.playerData.equipment[this.equipSlots[this.gridSlot]];
                        this.slotDescs[this.gridSlot] = null;
                        GameCanvas.playerData.equipment[this.equipSlots[this.gridSlot]] = -1;
                        GameCanvas.playerData.applyEquip(equipped, false);
                        GameCanvas.playerData.itemCounts[equipped]++;
                        this.itemIds[this.emptySlot] = (equipped << 16) + 1;
                        return;
                    }
                    // Equip: the cell is emptied first, so if the slot was free the cell stays
                    // empty.
                    int itemId = this.itemIds[this.cursorIndex] >> 16;
                    int slot = Item.items[itemId].slot;
                    this.itemIds[this.cursorIndex] = 0;
                    // Slot in use: the old item's bonus is removed and it takes the chosen item's
                    // cell with amount 1; then the new item is applied and stored. Each count
                    // moves by one.
                    if (GameCanvas.playerData.equipment[slot] != -1) {
                        byte previous = GameCanvas.playerData.equipment[slot];
                        GameCanvas.playerData.applyEquip(previous, false);
                        this.slotDescs[this.gridSlot] = null;
                        this.itemDescs[this.cursorIndex] = null;
                        this.itemIds[this.cursorIndex] = (previous << 16) + 1;
                        GameCanvas.playerData.itemCounts[previous]++;
                        GameCanvas.playerData.applyEquip(itemId, true);
                        GameCanvas.playerData.equipment[slot] = (byte)itemId;
                        GameCanvas.playerData.itemCounts[itemId]--;
                        break;
                    }
                    GameCanvas.playerData.applyEquip(itemId, true);
                    GameCanvas.playerData.equipment[slot] = (byte)itemId;
                    GameCanvas.playerData.itemCounts[itemId]--;
                    return;
                }
                case 14: {
                    // Buy: the count goes up and the stats[19] price comes off money, then a
                    // one-button notice is shown.
                    int itemId = this.itemIds[this.cursorIndex] >> 16;
                    short price = Item.items[itemId].stats[19];
                    GameCanvas.playerData.itemCounts[itemId]++;
                    GameCanvas.playerData.stats[17] -= price;
                    this.showConfirm("\u8d2d\u4e70\u6210\u529f!", 1);
                    return;
                }
                case 15: {
                    // Sell: the count goes down, the stats[18] price is added to money, and the
                    // cell amount drops by one.
                    int itemId = this.itemIds[this.cursorIndex] >> 16;
                    short price = Item.items[itemId].stats[18];
                    GameCanvas.playerData.itemCounts[itemId]--;
                    GameCanvas.playerData.stats[17] += price;
                    this.itemIds[this.cursorIndex]--;
                    break;
                }
            }
        }
    }

    /**
     * Hides the dialog; run then gives input back to the current state.
     */
    private void closeConfirm() {
        this.dialogText = null;
        this.showDialog = false;
        System.gc();
    }

    /**
     * Same centred layout as drawMenu, reusing menuTop, which layoutMenu computed for six rows,
     * the same count as this menu.
     */
    public void drawMainMenu(Graphics graphics) {
        GameCanvas.fillScreen(0, graphics);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < this.mainMenu.length; i++) {
            graphics.drawString(this.mainMenu[i], 64, this.menuTop + GameCanvas.lineHeight * i, 65);
        }
        graphics.setColor(255);
        graphics.drawString(this.mainMenu[this.menuCursor], 64, this.menuTop + GameCanvas.lineHeight * this.menuCursor, 65);
        graphics.setColor(0xFFFFFF);
        GameCanvas.drawLabels(graphics, "\u7ee7\u7eed", "\u4e3b\u83dc\u5355");
    }

    /**
     * Hook run just before the in-game menu returns to the map; empty here.
     */
    public void onEnter() {
    }

    /**
     * Input for the in-game menu. While the save-plan panel is open it takes all input and steps
     * through saveStage; otherwise the cursor moves and confirm opens a screen. The saveGame call
     * at the end is reached in two ways: entry 5 when the panel is not offered, and a successful
     * plan 0 send.
     */
    public final void updateMainMenu() {
        if (this.showSaveMenu) {
            if (this.saveStage == 0) {
                // Up or down switch between the two plans (saveMode 0 and 1).
                if (!GameCanvas.isPressed(4096) && !GameCanvas.isPressed(2048)) {
                    if (GameCanvas.isPressed(524288)) {
                        this.showSaveMenu = false;
                        this.saveTexts = null;
                        return;
                    }
                    if (!GameCanvas.isPressed(262144) && !GameCanvas.isPressed(32768)) {
                        return;
                    }
                    this.saveStage = 1;
                    // Plan 0 shows a short sending line; plan 1 shows a longer wrapped notice.
                    if (this.saveMode == 0) {
                        this.saveTexts = new String[]{"\u6b63\u5728\u53d1\u9001"};
                    } else {
                        this.saveTexts = Util.wrap(GameCanvas.font, "\u7cfb\u7edf\u5c06\u4e09\u6b21\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u8fde\u7eed\u786e\u8ba4\u5373\u53ef\u5f00\u542f\u65e0\u9650\u6b21\u4fdd\u5b58\u529f\u80fd\uff0c\u5e76\u83b7500\u6e38\u620f\u5e01\u8d60\u9001!", 108);
                    }
                    // Sends run off the game thread. Plan 1 sends id 9 + smsCount, that is ids 9,
                    // 10 and 11, storing the count after each success and stopping on the first
                    // failure or when saveRunning is cleared. It counts as success only when all
                    // three are done. Plan 0 sends id 8 once. Either way, stage 2 follows.
                    new Thread(){

                        public final synchronized void run() {
                            GameCanvas.this.saveOk = false;
                            if (GameCanvas.this.saveMode != 0) {
                                while (GameCanvas.this.smsCount < 3 & GameCanvas.this.saveRunning) {
                                    GameCanvas.this.saveOk = GameCanvas.this.billing.send(9 + GameCanvas.this.smsCount, !GameCanvas.debugMode);
                                    if (!GameCanvas.this.saveOk) {
                                        break;
                                    }
                                    GameCanvas.this.smsCount++;
                                    GameCanvas.this.saveSmsCount();
                                }
                                GameCanvas.this.saveSmsCount();
                                if (GameCanvas.this.smsCount < 3) {
                                    GameCanvas.this.saveOk = false;
                                }
                            } else {
                                GameCanvas.this.saveOk = GameCanvas.this.billing.send(8, !GameCanvas.debugMode);
                            }
                            GameCanvas.this.saveStage = 2;
                        }
                    }.start();
                    this.saveRunning = true;
                    return;
                }
                this.saveMode++;
                this.saveMode %= 2;
                return;
            }
            if (this.saveStage == 1) {
                // During plan 1 sending, back clears saveRunning so no further send starts.
                if (GameCanvas.isPressed(524288) && this.saveMode == 1) {
                    this.saveRunning = false;
                    return;
                }
                return;
            }
            if (this.saveStage != 2) {
                return;
            }
            // A failure returns to stage 0 with the plan text, without waiting for a key.
            if (!this.saveOk) {
                this.saveStage = 0;
                this.saveTexts = Util.wrap(GameCanvas.font, "\u4fdd\u5b58\u8fdb\u5ea6\u6bcf\u6b211\u5143|\u5f00\u542f\u65e0\u9650\u6b21\u4fdd\u5b58\u529f\u80fd4.5\u5143\u5e76\u83b7\u8d60500\u6e38\u620f\u5e01", 88);
                return;
            }
            if (!GameCanvas.isPressed(262144) && !GameCanvas.isPressed(524288) && !GameCanvas.isPressed(32768)) {
                return;
            }
            this.showSaveMenu = false;
            if (!this.saveOk) {
                return;
            }
            // Plan 1 success adds 1000 money and returns without saving. Plan 0 success falls
            // through to saveGame.
            if (this.saveMode != 0) {
                GameCanvas.playerData.stats[17] += 1000;
                return;
            }
        } else {
            // After a save finishes, the result box stays for 21 more passes (about a second at 50
            // ms each) before it clears.
            if (this.saveDone && this.saveTimer++ > 20) {
                this.saveTimer = 0;
                this.saving = false;
                this.saveDone = false;
            }
            if (GameCanvas.isPressed(4096)) {
                this.menuCursor++;
                if (this.menuCursor == this.mainMenu.length) {
                    this.menuCursor = 0;
                }
                return;
            }
            if (GameCanvas.isPressed(2048)) {
                this.menuCursor--;
                if (this.menuCursor < 0) {
                    this.menuCursor = this.mainMenu.length - 1;
                }
                return;
            }
            // 262144 runs onEnter and returns to the map with an opening fade. 524288 opens the
            // title menu in resume mode.
            if (GameCanvas.isPressed(262144)) {
                this.onEnter();
                this.beginFadeOut();
                return;
            }
            if (GameCanvas.isPressed(524288)) {
                this.enterMenu(true);
                return;
            }
            if (!GameCanvas.isPressed(32768)) {
                return;
            }
            switch (this.menuCursor) {
                case 0:
                    // The status screen needs the next level's target before it is drawn.
                    this.levelNeed = Tables.expForLevel(GameCanvas.playerData.stats[0] + 1);
                    this.setState(9);
                    return;
                case 1:
                    this.openEquip();
                    return;
                case 2:
                    this.openSkills(4);
                    return;
                case 3:
                    this.openBag(4);
                    return;
                case 4:
                    this.showHelp(Quest.listText(), 4, "\u4efb\u52a1\u5217\u8868");
                    return;
                case 5:
                    // Confirming again while the save result shows only dismisses it.
                    if (this.saveDone) {
                        this.saving = false;
                        this.saveDone = false;
                        this.saveTimer = 0;
                        return;
                    }
                    if (!this.saving) {
                        // The plan panel is offered when the named NPC's flag is above 2 and fewer
                        // than three plan 1 sends are done; otherwise entry 5 saves at once.
                        if (Npc.flags[Npc.indexOf("\u8bed\u84c9")] > 2 && this.smsCount < 3) {
                            this.saveStage = 0;
                            this.saveTexts = Util.wrap(GameCanvas.font, "\u4fdd\u5b58\u8fdb\u5ea6\u6bcf\u6b211\u5143|\u5f00\u542f\u65e0\u9650\u6b21\u4fdd\u5b58\u529f\u80fd4.5\u5143\u5e76\u83b7\u8d60500\u6e38\u620f\u5e01", 88);
                            this.saveX = 0;
                            // Panel height is the text lines plus 30 px of margin; saveY anchors
                            // the panel to the screen bottom.
                            this.saveHeight = this.saveTexts.length * GameCanvas.lineHeight + 30;
                            this.rectImage = Util.loadImage("/other/rect.png");
                            this.selectButton = Util.loadImage("/selectbutton.png");
                            this.saveMode = 1;
                            this.saveY = 160 - this.saveHeight;
                            this.showSaveMenu = true;
                            return;
                        }
                        break;
                    }
                    return;
                default:
                    return;
            }
        }
        this.saveGame();
    }

    /**
     * Sets saving and forces a paint so the in-progress box appears before the blocking record
     * writes. Player, map, NPC flags and quests are stored in that order. An exception stops at
     * that point and leaves saveDone false.
     */
    public final void saveGame() {
        this.saving = true;
        this.repaint();
        this.serviceRepaints();
        try {
            GameCanvas.playerData.save();
            GameCanvas.map.save();
            Npc.saveFlags();
            Quest.save();
            this.saveDone = true;
        } catch (Exception exception) {
            this.saveDone = false;
            exception.printStackTrace();
        }
    }

    /**
     * Skill grid with a fixed 15 cells (three rows). Cells hold skill ids, or -1 for none, filled
     * from the nonzero entries of playerData.skills. Descriptions are wrapped to 128 - 3 - 20 =
     * 105 px. returnTo is the screen to go back to; only 17 allows casting.
     */
    public final void openSkills(int returnTo) {
        this.showPriceNotice = false;
        this.nextState = returnTo;
        Skill.icons = new Image[Skill.ids.length];
        this.panelX = 3;
        this.panelHeight = 18 * this.visibleRows + (this.visibleRows - 1) * 4 + 15;
        this.panelY = 139 - this.panelHeight;
        this.cursorX = this.panelX;
        this.cursorY = 5;
        this.loadItemImages();
        this.scrollRow = 0;
        this.itemCount = 15;
        this.itemIds = new int[this.itemCount];
        for (int i = 0; i < this.itemIds.length; i++) {
            this.itemIds[i] = -1;
        }
        this.itemDescs = new String[this.itemCount][];
        this.cursorIndex = 0;
        this.itemFill = 0;
        for (int i = 0; i < GameCanvas.playerData.skills.length; i++) {
            if (GameCanvas.playerData.skills[i] == 0) continue;
            this.itemIds[this.itemFill] = i;
            this.itemDescs[this.itemFill++] = Util.wrap(GameCanvas.font, Skill.describe(i), 128 - this.panelX - 20);
        }
        this.setState(16);
    }

    /**
     * Same grid and detail layout as drawItemPanel. When the screen was opened from the in-game
     * menu, the first label is empty, since skills cannot be used from there.
     */
    private void drawSkills(Graphics graphics) {
        this.drawBox(graphics, 0, 0, 128, 160);
        this.drawBox(graphics, this.panelX, this.panelY, 121, this.panelHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawImage(this.rectImage, this.cursorX, this.cursorY, 0);
        int selectY = (this.cursorIndex / 5 - this.scrollRow) * 22 + this.panelY + 8;
        int selectX = this.cursorIndex % 5 * 22 + this.panelX + 7;
        if (this.itemIds[this.cursorIndex] != -1) {
            graphics.drawImage(Skill.icon(this.itemIds[this.cursorIndex]), this.cursorX + 9, this.cursorY + 9, 3);
            graphics.drawString(Skill.names[this.itemIds[this.cursorIndex]], this.cursorX + 20, this.cursorY + (18 - (GameCanvas.lineHeight - 2)), 0);
            for (int i = 0; i < this.itemDescs[this.cursorIndex].length; i++) {
                graphics.drawString(this.itemDescs[this.cursorIndex][i], this.cursorX, this.cursorY + 22 + i * GameCanvas.lineHeight, 0);
            }
        }
        int index = this.scrollRow * 5;
        for (int i = 0; i < this.visibleRows * 5 && index < this.itemCount; i++, index++) {
            int cellY = (index / 5 - this.scrollRow) * 22 + this.panelY + 8;
            int cellX = index % 5 * 22 + this.panelX + 7;
            graphics.drawImage(this.rectImage, cellX, cellY, 0);
            if (this.itemIds[index] != -1) {
                graphics.drawImage(Skill.icon(this.itemIds[index]), cellX + 9, cellY + 9, 3);
            }
        }
        graphics.drawImage(this.selectImage, selectX, selectY, 0);
        if (this.nextState == 4) {
            GameCanvas.drawLabels(graphics, "", "\u8fd4\u56de");
        } else {
            GameCanvas.drawLabels(graphics, "\u4f7f\u7528", "\u8fd4\u56de");
        }
        // The price notice is drawn last, over the grid and its labels.
        if (this.showPriceNotice) {
            graphics.setClip(0, 0, 128, 160);
            int height = this.popupTexts.length * GameCanvas.lineHeight + 30;
            this.drawBox(graphics, 0, 160 - height, 128, height);
            graphics.setColor(0xFFFFFF);
            for (int i = 0; i < this.popupTexts.length; i++) {
                graphics.drawString(this.popupTexts[i], 10, 160 - height + 8 + i * GameCanvas.lineHeight, 0);
            }
            GameCanvas.drawLabels(graphics, "\u786e\u5b9a", null);
        }
    }

    /**
     * While the price notice is up it takes all input. Before a result, confirm sends offer 12 +
     * buyChoice and back closes the notice; after a result, confirm closes it. Otherwise the grid
     * moves like the item panels, and from battle, confirm checks the chosen skill's two costs and
     * either shows a notice or casts the skill.
     */
    private void updateSkills() {
        if (this.showPriceNotice) {
            if (this.resultMessage != null) {
                if (GameCanvas.isPressed(262144) || GameCanvas.isPressed(32768)) {
                    this.showPriceNotice = false;
                    return;
                }
            } else {
                if (GameCanvas.isPressed(262144) || GameCanvas.isPressed(32768)) {
                    // buyChoice 0 gives id 12, and 1 gives 13.
                    this.requestId = 12 + this.buyChoice;
                    new Thread(){

                        public final synchronized void run() {
                            // The ids set here are 12 and 13.
                            if (GameCanvas.this.billing.send(GameCanvas.this.requestId, !GameCanvas.debugMode)) {
                                switch (GameCanvas.this.requestId) {
                                    case 0: {
                                        for (int i = 0; i < 3; ++i) {
                                            if (GameCanvas.playerData.canAdd(6, 1)) {
                                                GameCanvas.playerData.itemCounts[6]++;
                                            }
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (GameCanvas.playerData.stats[0] < 60) {
                                            GameCanvas.playerData.stats[0]++;
                                            GameCanvas.playerData.levelUp();
                                        }
                                        break;
                                    }
                                    case 2: {
                                        GameCanvas.playerData.stats[17] += 300;
                                        break;
                                    }
                                    case 3: {
                                        for (int i = 0; i < 3; ++i) {
                                            if (GameCanvas.playerData.canAdd(9, 1)) {
                                                GameCanvas.playerData.itemCounts[9]++;
                                            }
                                        }
                                        break;
                                    }
                                    case 4: {
                                        GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                        GameCanvas.this.reviveOpen = false;
                                        if (GameCanvas.this.callback != null) {
                                            GameCanvas.this.callback.onReturn();
                                        }
                                        break;
                                    }
                                    case 5: {
                                        GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                        GameCanvas.this.reviveOpen = false;
                                        GameCanvas.playerData.stats[17] += 300;
                                        if (GameCanvas.this.callback != null) {
                                            GameCanvas.this.callback.onReturn();
                                        }
                                        break;
                                    }
                                    case 6: {
                                        if (GameCanvas.playerData.stats[0] < 60) {
                                            GameCanvas.playerData.stats[0]++;
                                            GameCanvas.playerData.levelUp();
                                        }
                                        GameCanvas.this.reviveOpen = false;
                                        if (GameCanvas.this.callback != null) {
                                            GameCanvas.this.callback.onReturn();
                                        }
                                        break;
                                    }
                                    case 7: {
                                        GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                        GameCanvas.this.reviveOpen = false;
                                        if (GameCanvas.this.callback != null) {
                                            GameCanvas.this.callback.onReturn();
                                        }
                                        for (int i = 0; i < 3; ++i) {
                                            if (GameCanvas.playerData.canAdd(9, 1)) {
                                                GameCanvas.playerData.itemCounts[9]++;
                                            }
                                        }
                                        break;
                                    }
                                    case 12: {
                                        for (int i = 0; i < 3; ++i) {
                                            if (GameCanvas.playerData.canAdd(9, 1)) {
                                                GameCanvas.playerData.itemCounts[9]++;
                                            }
                                        }
                                        GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u6210\u529f!"};
                                        break;
                                    }
                                    case 13: {
                                        GameCanvas.playerData.stats[17] += 500;
                                        GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u6210\u529f!"};
                                        break;
                                    }
                                    case 14: {
                                        GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                        GameCanvas.this.battleScene.messageLines = new String[]{"\u53d1\u9001\u6210\u529f!"};
                                        break;
                                    }
                                    case 15: {
                                        Quest.flags[33] = 1;
                                        GameCanvas.this.popupTexts = Util.wrap(GameCanvas.font, "\u63d0\u793a:\u4e4b\u6843\u4e43\u6843\u82b1\u4ed9\u5b50,\u5230\u5ff5\u6625\u56ed\u897f\u5317\u7684\u6843\u6811\u6797\u770b\u770b!", 108);
                                        break;
                                    }
                                }
                                GameCanvas.this.resultMessage = "\u53d1\u9001\u6210\u529f";
                                return;
                            }
                            if (GameCanvas.this.requestId > 11) {
                                if (GameCanvas.this.requestId == 14) {
                                    if (GameCanvas.this.battleScene != null) {
                                        GameCanvas.this.battleScene.messageLines = new String[]{"\u53d1\u9001\u5931\u8d25"};
                                    }
                                } else {
                                    GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u5931\u8d25"};
                                }
                            }
                            GameCanvas.this.resultMessage = "\u53d1\u9001\u5931\u8d25";
                        }
                    }.start();
                    return;
                }
                if (GameCanvas.isPressed(524288)) {
                    this.showPriceNotice = false;
                }
            }
            return;
        }
        if (GameCanvas.isPressed(524288)) {
            this.setState(this.nextState);
            this.itemIds = null;
            this.itemDescs = null;
            Skill.icons = null;
            this.gridSlot = 0;
            System.gc();
        } else if (GameCanvas.isPressed(2048)) {
            if (this.cursorIndex - 5 >= 0) {
                this.cursorIndex -= 5;
            }
        } else if (GameCanvas.isPressed(4096)) {
            if (this.cursorIndex + 5 < this.itemCount) {
                this.cursorIndex += 5;
            }
        } else if (GameCanvas.isPressed(16384)) {
            if (this.cursorIndex + 1 < this.itemCount) {
                this.cursorIndex++;
            }
        } else if (GameCanvas.isPressed(8192)) {
            if (this.cursorIndex - 1 >= 0) {
                this.cursorIndex--;
            }
        } else if (GameCanvas.isPressed(128)) {
            this.cursorIndex = (this.cursorIndex + 5) / 5 * 5 - 1;
            if (this.cursorIndex > this.itemCount - 1) {
                this.cursorIndex = this.itemCount - 1;
            }
        } else if (GameCanvas.isPressed(32)) {
            this.cursorIndex = this.cursorIndex / 5 * 5;
        } else if (this.nextState == 17 && (GameCanvas.isPressed(262144) || GameCanvas.isPressed(32768)) && this.itemIds[this.cursorIndex] != -1) {
            this.buyChoice = 0;
            this.notEnoughFlag = false;
            int statIndex;
            // costStat names the stat being paid. Tables.statIndex maps that name to a stats
            // index, and -1 means no cost of this kind.
            if ((statIndex = Tables.statIndex(Skill.costStat[this.itemIds[this.cursorIndex]])) != -1 && GameCanvas.playerData.stats[statIndex] < Skill.cost[this.itemIds[this.cursorIndex]]) {
                this.showConfirm(new StringBuffer().append(Skill.costStat[this.itemIds[this.cursorIndex]]).append("\u4e0d\u591f!").toString(), 1);
                this.buyChoice = 0;
                this.notEnoughFlag = true;
                return;
            }
            int statIndex2;
            if ((statIndex2 = Tables.statIndex(Skill.costStat2[this.itemIds[this.cursorIndex]])) != -1 && GameCanvas.playerData.stats[statIndex2] < Skill.cost2[this.itemIds[this.cursorIndex]]) {
                this.showConfirm(new StringBuffer().append(Skill.costStat2[this.itemIds[this.cursorIndex]]).append("\u4e0d\u591f!").toString(), 1);
                this.buyChoice = 1;
                this.notEnoughFlag = true;
                return;
            }
            // The skill id is read from itemIds for castSkill before itemIds is cleared.
            if (this.itemIds[this.cursorIndex] != -1 && this.battleScene != null) {
                this.setState(this.nextState);
                this.itemDescs = null;
                Skill.icons = null;
                this.gridSlot = 0;
                this.battleScene.castSkill(this.itemIds[this.cursorIndex]);
                this.itemIds = null;
            }
        }
        // Same scroll rule as the item panels, clamped to three rows: with two visible rows, the
        // top row is 0 or 1.
        int row = this.cursorIndex / 5 - 1;
        if (row < 0) {
            row = 0;
        } else if (row + this.visibleRows > 3) {
            row = 3 - this.visibleRows;
        }
        this.scrollRow = row;
    }

    /**
     * Game loop, run on the thread started in startGame. Each pass latches keys, updates either the
     * top overlay or the current state, then forces a paint and waits for it. The pass is padded
     * to 50 ms, so there are at most about 20 updates per second.
     */
    public final void run() {
        while (!this.exitRequested) {
            long frameStart = System.currentTimeMillis();
            // Paused or painting: the pass is skipped at once, without sleeping, and retried.
            if (this.paused || !this.paintDone) {
                continue;
            }
            ++GameCanvas.frameCount;
            GameCanvas.latchKeys();
            // Overlays take input in strict priority: confirm dialog, then digit popup, then
            // effect. While any of them is up, the current state gets no update at all.
            if (this.showDialog) {
                this.updateConfirm();
            } else if (this.showPopup) {
                this.pickDigit();
            } else if (this.showEffect) {
                this.updateEffect();
            } else {
                try {
                    switch (this.state) {
                        // Logo: advance the animation and move to the splash when it reports done.
                        case 0:
                            this.logoScene.update(0, 1);
                            if (this.logoScene.isDone(0)) {
                                this.finishLogo();
                            }
                            break;
                        case 1:
                            // Splash: any key held down opens the title menu.
                            if (GameCanvas.anyKeyHeld()) {
                                this.enterMenu(false);
                            }
                            break;
                        case 2:
                            this.updateMenu();
                            break;
                        case 3:
                            // During a fade only the bars move; entities are sorted but not
                            // updated.
                            if (!this.fadeDone) {
                                this.updateFade();
                                this.sortEntities();
                                break;
                            }
                            // The dialog box takes input first, then the task prompt; the world
                            // updates only when neither is open.
                            if (this.textOpen) {
                                this.advanceText();
                            } else if (!this.showRewards && !this.showScroll && !this.reviveOpen) {
                                // Task prompt: after a result, confirm closes it. Before a result,
                                // confirm sends id 15 and back closes it.
                                if (this.showTaskPrompt) {
                                    if (this.resultMessage != null) {
                                        if (GameCanvas.isPressed(262144) || GameCanvas.isPressed(32768)) {
                                            this.showTaskPrompt = false;
                                        }
                                    } else if (!GameCanvas.isPressed(262144) && !GameCanvas.isPressed(32768)) {
                                        if (GameCanvas.isPressed(524288)) {
                                            this.showTaskPrompt = false;
                                        }
                                    } else {
                                        // Id 15 is the hint request. Its result line arrives in
                                        // popupTexts, which this prompt draws.
                                        this.requestId = 15;
                                        new Thread(){

                                            public final synchronized void run() {
                                                if (GameCanvas.this.billing.send(GameCanvas.this.requestId, !GameCanvas.debugMode)) {
                                                    switch (GameCanvas.this.requestId) {
                                                        case 0: {
                                                            for (int i = 0; i < 3; ++i) {
                                                                if (GameCanvas.playerData.canAdd(6, 1)) {
                                                                    GameCanvas.playerData.itemCounts[6]++;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 1: {
                                                            if (GameCanvas.playerData.stats[0] < 60) {
                                                                GameCanvas.playerData.stats[0]++;
                                                                GameCanvas.playerData.levelUp();
                                                            }
                                                            break;
                                                        }
                                                        case 2: {
                                                            GameCanvas.playerData.stats[17] += 300;
                                                            break;
                                                        }
                                                        case 3: {
                                                            for (int i = 0; i < 3; ++i) {
                                                                if (GameCanvas.playerData.canAdd(9, 1)) {
                                                                    GameCanvas.playerData.itemCounts[9]++;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 4: {
                                                            GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                                            GameCanvas.this.reviveOpen = false;
                                                            if (GameCanvas.this.callback != null) {
                                                                GameCanvas.this.callback.onReturn();
                                                            }
                                                            break;
                                                        }
                                                        case 5: {
                                                            GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                                            GameCanvas.this.reviveOpen = false;
                                                            GameCanvas.playerData.stats[17] += 300;
                                                            if (GameCanvas.this.callback != null) {
                                                                GameCanvas.this.callback.onReturn();
                                                            }
                                                            break;
                                                        }
                                                        case 6: {
                                                            if (GameCanvas.playerData.stats[0] < 60) {
                                                                GameCanvas.playerData.stats[0]++;
                                                                GameCanvas.playerData.levelUp();
                                                            }
                                                            GameCanvas.this.reviveOpen = false;
                                                            if (GameCanvas.this.callback != null) {
                                                                GameCanvas.this.callback.onReturn();
                                                            }
                                                            break;
                                                        }
                                                        case 7: {
                                                            GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                                            GameCanvas.this.reviveOpen = false;
                                                            if (GameCanvas.this.callback != null) {
                                                                GameCanvas.this.callback.onReturn();
                                                            }
                                                            for (int i = 0; i < 3; ++i) {
                                                                if (GameCanvas.playerData.canAdd(9, 1)) {
                                                                    GameCanvas.playerData.itemCounts[9]++;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 12: {
                                                            for (int i = 0; i < 3; ++i) {
                                                                if (GameCanvas.playerData.canAdd(9, 1)) {
                                                                    GameCanvas.playerData.itemCounts[9]++;
                                                                }
                                                            }
                                                            GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u6210\u529f!"};
                                                            break;
                                                        }
                                                        case 13: {
                                                            GameCanvas.playerData.stats[17] += 500;
                                                            GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u6210\u529f!"};
                                                            break;
                                                        }
                                                        case 14: {
                                                            GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                                                            GameCanvas.this.battleScene.messageLines = new String[]{"\u53d1\u9001\u6210\u529f!"};
                                                            break;
                                                        }
                                                        case 15: {
                                                            Quest.flags[33] = 1;
                                                            GameCanvas.this.popupTexts = Util.wrap(GameCanvas.font, "\u63d0\u793a:\u4e4b\u6843\u4e43\u6843\u82b1\u4ed9\u5b50,\u5230\u5ff5\u6625\u56ed\u897f\u5317\u7684\u6843\u6811\u6797\u770b\u770b!", 108);
                                                            break;
                                                        }
                                                    }
                                                    GameCanvas.this.resultMessage = "\u53d1\u9001\u6210\u529f";
                                                    return;
                                                }
                                                if (GameCanvas.this.requestId > 11) {
                                                    if (GameCanvas.this.requestId == 14) {
                                                        if (GameCanvas.this.battleScene != null) {
                                                            GameCanvas.this.battleScene.messageLines = new String[]{"\u53d1\u9001\u5931\u8d25"};
                                                        }
                                                    } else {
                                                        GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u5931\u8d25"};
                                                    }
                                                }
                                                GameCanvas.this.resultMessage = "\u53d1\u9001\u5931\u8d25";
                                            }
                                        }.start();
                                    }
                                    // Clears keys so nothing later in this pass, such as the
                                    // script runner or the hint key test, sees the press.
                                    GameCanvas.clearKeys();
                                } else {
                                    // Sorting before updating makes the update order, like the
                                    // draw order, follow y.
                                    this.sortEntities();
                                    for (GameCanvas.entityIndex = 0; GameCanvas.entityIndex < GameCanvas.entities.size(); ++GameCanvas.entityIndex) {
                                        Entity entity = (Entity)GameCanvas.entities.elementAt(GameCanvas.entityIndex);
                                        entity.update();
                                        entity.animate();
                                    }
                                    // A nonzero vars[5] turns on checkEncounter.
                                    if (this.scriptRunner.vars[5] != 0) {
                                        this.checkEncounter();
                                    }
                                }
                            }
                            // mapTitleTime is set when a map finishes loading; the title is
                            // shown for 5 s.
                            if (this.mapTitleTime != -1L && System.currentTimeMillis() - this.mapTitleTime >= 5000L) {
                                this.mapTitleTime = -1L;
                            }
                            // The script runner is updated on every map pass after the fade,
                            // whatever overlay is open.
                            this.scriptRunner.update();
                            // While the quest hint that paint shows is active, 524288 opens the
                            // task prompt.
                            if (GameCanvas.isPressed(524288) && Npc.flags[14] == 7 && Npc.flags[9] == 4 && Quest.flags[33] == 0) {
                                this.popupTexts = Util.wrap(GameCanvas.font, "\u4e00\u5143\u7acb\u523b\u77e5\u6653\u4e4b\u6843\u6240\u5728", 108);
                                this.showTaskPrompt = true;
                            }
                            break;
                        case 4:
                            this.updateMainMenu();
                            break;
                        case 5:
                            this.updateSettings();
                            break;
                        case 6:
                            this.updateHelp();
                            break;
                        case 8:
                            // After enterMap, loading is always false, so the script runner is
                            // updated on every loading pass.
                            this.enterMap();
                            if (!this.loading) {
                                this.scriptRunner.update();
                            }
                            break;
                        case 9:
                            this.updateStatus();
                            break;
                        case 10:
                            this.updateCredits();
                            break;
                        case 11:
                            this.updateTimedText();
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            this.updateItemPanel();
                            break;
                        case 16:
                            this.updateSkills();
                            break;
                        case 17:
                            // The battle updates only while a battle object exists.
                            if (this.battleScene != null) {
                                this.battleScene.update();
                            }
                            break;
                        case 18:
                            this.updateAnim();
                            break;
                        default:
                            break;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            this.repaint();
            this.serviceRepaints();
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - frameStart) < 50L) {
                GameCanvas.sleep(50L - elapsed);
            }
        }
        // Leaving the loop ends the MIDlet.
        GameMIDlet.instance.destroyApp(true);
        GameMIDlet.instance.notifyDestroyed();
    }

    /**
     * Switches to the map with keys cleared and starts opening bars from 80. The bars shrink by 13
     * per pass: 80, 67, ..., 2, -11. The eighth pass finds a height of 0 or less and finishes.
     */
    public final void beginFadeOut() {
        this.setState(3);
        this.fadeOut = true;
        this.fadeHeight = 80;
        this.fadeDone = false;
    }

    /**
     * Starts closing bars from 0 without changing state, so the fade advances only in state 3. The
     * heights go 13, 26, ..., 91, and the eighth pass, which finds 91, finishes and runs
     * fadeAction.
     */
    public final void beginFadeIn(int action) {
        this.fadeOut = false;
        this.fadeHeight = 0;
        this.fadeDone = false;
        this.fadeAction = action;
    }

    /**
     * One fade step per pass. An opening fade ends by notifying the map callback; a closing fade
     * ends by running fadeAction. Either end clears keys, so presses made during the fade are
     * dropped.
     */
    private final void updateFade() {
        if (this.fadeOut) {
            if (this.fadeHeight <= 0) {
                this.fadeDone = true;
                GameCanvas.clearKeys();
                if (this.callback != null) {
                    this.callback.onReturn();
                }
            } else {
                this.fadeHeight -= 13;
            }
        } else if (this.fadeHeight >= 80) {
            this.fadeDone = true;
            GameCanvas.clearKeys();
        } else {
            this.fadeHeight += 13;
        }
        if (this.fadeDone && !this.fadeOut) {
            if (this.fadeAction == 1) {
                this.openMenu();
                return;
            }
            // Action 2 opens the title menu in resume mode.
            if (this.fadeAction == 2) {
                this.enterMenu(true);
                return;
            }
            // Action 3 reloads with skipLoad set, keeping the player and flags and rebuilding the
            // map from spawnInfo.
            if (this.fadeAction == 3) {
                this.skipLoad = true;
                this.setState(8);
                new Thread() {

                    public final void run() {
                        try {
                            GameCanvas.this.message = Util.random(1, 3) > 1 ? "\u6309\u53f3\u8f6f\u952e\u83b7\u5f97\u9053\u5177!" : "\u6309\u53f3\u8f6f\u952e\u83b7\u5f97\u7269\u54c1!";
                            GameCanvas.this.scriptRunner.vars[12] = 0;
                            Animation.cache.clear();
                            GameCanvas.this.loadScene = new Animation("/load.bin");
                            GameCanvas.startLoad(GameCanvas.this);
                            GameCanvas.this.scriptRunner.exec("/script/load.scr");
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Target of fade action 1; overridable, and it defaults to the in-game menu.
     */
    public void openMenu() {
        this.setState(4);
    }

    /**
     * Two black bars grow from the top and bottom edges. A height of 0 or less draws nothing.
     */
    public final void drawFade(Graphics graphics) {
        graphics.setGrayScale(0);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, this.fadeHeight);
        graphics.fillRect(0, 160 - this.fadeHeight, 128, this.fadeHeight);
    }

    /**
     * Sleep that ignores any interruption.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception exception) {
        }
    }

    /**
     * Builds the world on a loading thread, raising loadStep and pausing 50 ms between steps so
     * the bar can be painted. It clears entities and the sprite cache and creates the map if
     * needed. Then it resets the player for a new game, reads the save, or keeps both when
     * skipLoad is set. The player becomes the first entity, is placed from spawnInfo, the map is
     * entered and the camera set. Finally it allows a new load, starts the map title and calls
     * onLoaded.
     */
    private final void loadGame() {
        GameCanvas.entities.removeAllElements();
        SpriteStore.cache.clear();
        GameCanvas.instance.scriptRunner.vars[10] = 0;
        System.gc();
        if (GameCanvas.map == null) {
            GameCanvas.map = new GameMap();
        }
        this.loadStep = 1;
        GameCanvas.sleep(50L);
        // Map changes skip this whole block; the player, flags and script vars stay as they are.
        if (!this.skipLoad) {
            if (this.isNewGame) {
                if (GameCanvas.playerData == null) {
                    GameCanvas.playerData = new Player();
                }
                GameCanvas.playerData.reset();
                this.scriptRunner.vars[12] = 0;
                this.scriptRunner.vars[11] = 0;
                this.textOpen = false;
                // New-game spawn: map 3, camera at (192, 0) px, player on tile (17, 10) facing 2.
                this.spawnInfo = new int[]{3, 192, 0, 17, 10, 2};
                Npc.flags = new byte[Npc.table.length];
            } else {
                if (GameCanvas.playerData == null) {
                    GameCanvas.playerData = new Player();
                }
                try {
                    GameCanvas.playerData.load();
                    GameMap.loadState();
                    Npc.loadFlags();
                    Quest.load();
                } catch (Exception exception) {
                    GameCanvas.playerData.reset();
                    this.scriptRunner.vars[12] = 0;
                    this.scriptRunner.vars[11] = 0;
                    this.textOpen = false;
                    this.spawnInfo = new int[]{3, 192, 0, 17, 10, 2};
                    Npc.flags = new byte[Npc.table.length];
                }
                GameCanvas.playerData.afterLoad();
            }
        }
        this.loadStep = 4;
        GameCanvas.sleep(50L);
        // Cleared again right before the player is added, so the player is the only entity at this
        // point, whatever the earlier steps added.
        GameCanvas.entities.removeAllElements();
        System.gc();
        GameCanvas.entities.addElement(GameCanvas.playerData);
        this.loadStep = 5;
        GameCanvas.sleep(50L);
        GameCanvas.playerData.place(this.spawnInfo[3], this.spawnInfo[4], this.spawnInfo[5]);
        this.loadStep = 6;
        this.loadStep = 7;
        GameCanvas.sleep(50L);
        GameCanvas.map.enter(this.spawnInfo[0]);
        this.loadStep = 9;
        GameCanvas.sleep(50L);
        GameCanvas.map.cameraX = this.spawnInfo[1];
        this.loadStep = 10;
        GameCanvas.map.cameraY = this.spawnInfo[2];
        // Lets the title menu start another load.
        this.loadingStarted = false;
        // Starts the 5 s map title that paint shows.
        this.mapTitleTime = System.currentTimeMillis();
        this.onLoaded();
    }

    /**
     * Called last by loadGame, on the loading thread.
     */
    public abstract void onLoaded();

    /**
     * Overridable; called by the title menu before loading or resuming.
     */
    public void collectGarbage() {
        System.gc();
    }

    /**
     * Five lines per page from y 35 at x 15. The second label shows page n of m, where m =
     * pageCount + 1.
     */
    public final void drawHelp(Graphics graphics) {
        this.drawBox(graphics, 0, 0, 128, 160);
        graphics.setColor(0xFFFFFF);
        if (this.pageTitle != null) {
            graphics.drawString(this.pageTitle, 64, GameCanvas.titleY, 65);
        }
        graphics.setColor(255, 255, 255);
        int first = this.pageIndex * 5;
        for (int i = 0; i < 5 && first + i < this.pageLines.length; i++) {
            graphics.drawString(this.pageLines[i + first], 15, 35 + GameCanvas.lineHeight * i, 0);
        }
        GameCanvas.drawLabels(graphics, "\u786e\u5b9a", new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pageCount + 1).toString());
    }

    /**
     * Down goes to the next page and up to the previous one, both clamped to the page range.
     * Confirm or 262144 returns to nextState and drops the lines.
     */
    public final void updateHelp() {
        if (GameCanvas.isPressed(4096)) {
            this.pageIndex++;
            if (this.pageIndex >= this.pageCount + 1) {
                this.pageIndex = this.pageCount;
            }
        } else if (GameCanvas.isPressed(2048)) {
            this.pageIndex--;
            if (this.pageIndex <= 0) {
                this.pageIndex = 0;
            }
        } else if (GameCanvas.isPressed(32768) || GameCanvas.isPressed(262144)) {
            this.setState(this.nextState);
            this.pageLines = null;
            this.pageIndex = 0;
            this.scriptRunner.skippable = false;
            System.gc();
        }
    }

    // Sorts entities so that lower y values are drawn first.
    private void sortEntities() {
        int size;
        // Copies the list to an array, sorts it by descending y, then rebuilds the Vector from the
        // end, which gives ascending order.
        if ((size = GameCanvas.entities.size()) == 0) {
            return;
        }
        this.sortBuffer = new Entity[size];
        GameCanvas.entities.copyInto(this.sortBuffer);
        this.quickSort(0, size - 1);
        GameCanvas.entities.removeAllElements();
        for (int i = this.sortBuffer.length - 1; i >= 0; i--) {
            GameCanvas.entities.addElement(this.sortBuffer[i]);
        }
        this.sortBuffer = null;
    }

    /**
     * Sorts sortBuffer[low..high] in place by descending y, with the first element's y as pivot.
     * left stops at the first y not above the pivot and right at the first y not below it; they
     * swap and step inward. Each side is then sorted while it has more than one element.
     */
    private void quickSort(int low, int high) {
        int left = low;
        int right = high;
        int pivot = this.sortBuffer[left].y;
        while (left < right) {
            while (this.sortBuffer[left].y > pivot) {
                left++;
            }
            while (this.sortBuffer[right].y < pivot) {
                right--;
            }
            if (left <= right) {
                Entity swap = this.sortBuffer[left];
                this.sortBuffer[left] = this.sortBuffer[right];
                this.sortBuffer[right] = swap;
                left++;
                right--;
            }
        }
        if (right > low) {
            this.quickSort(low, right);
        }
        if (left < high) {
            this.quickSort(left, high);
        }
    }

    /**
     * Nine stats in two columns: the first six at x 5 and the rest at x 69, in rows from y 25.
     * Stat 2 is followed by /stats[3], stat 4 by /stats[5] and stat 1 by /levelNeed. Example: i =
     * 7 goes to x 69, row 7 % 6 = 1.
     */
    public final void drawStatus(Graphics graphics) {
        GameCanvas.fillScreen(0, graphics);
        this.drawBox(graphics, 0, 0, 128, 160);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u72b6\u6001", 64, GameCanvas.titleY, 65);
        for (int i = 0; i < this.statIds.length; i++) {
            StringBuffer buffer = new StringBuffer(Tables.statNames[this.statIds[i]]);
            buffer.append(':');
            buffer.append(GameCanvas.playerData.stats[this.statIds[i]]);
            if (this.statIds[i] == 2) {
                buffer.append(new StringBuffer().append("/").append(GameCanvas.playerData.stats[3]).toString());
            } else if (this.statIds[i] == 4) {
                buffer.append(new StringBuffer().append("/").append(GameCanvas.playerData.stats[5]).toString());
            } else if (this.statIds[i] == 1) {
                buffer.append(new StringBuffer().append("/").append(this.levelNeed).toString());
            }
            graphics.drawString(buffer.toString(), i < 6 ? 5 : 69, 25 + i % 6 * GameCanvas.lineHeight, 0);
        }
        GameCanvas.drawLabels(graphics, "\u786e\u5b9a", "");
    }

    /**
     * Confirm or 262144 returns to the in-game menu.
     */
    public final void updateStatus() {
        if (GameCanvas.isPressed(262144) || GameCanvas.isPressed(32768)) {
            this.setState(4);
        }
    }

    /**
     * Scrolling text for state 10. Lines wrap to 98 px and start at y 140, the bottom of the
     * visible band. scrollEnd is 20 - lines * lineHeight, which is reached once the last line has
     * passed y 20. With canSkip set, 262144 ends the scroll early.
     */
    public final void showSkippable(String text, int returnTo, boolean canSkip) {
        this.nextState = returnTo;
        this.skippable = canSkip;
        this.pageLines = Util.wrap(GameCanvas.font, text, 98);
        this.scrollPos = 140;
        this.scrollEnd = -(this.pageLines.length * GameCanvas.lineHeight) + 20;
        this.setState(10);
    }

    public final void drawCredits(Graphics graphics) {
        GameCanvas.fillScreen(0, graphics);
        graphics.setColor(0xFFFFFF);
        // Text is clipped to the band from y 20 to 139; the skip label uses the strip below it.
        graphics.setClip(0, 20, 128, 120);
        for (int i = 0; i < this.pageLines.length; i++) {
            graphics.drawString(this.pageLines[i], 15, this.scrollPos + i * GameCanvas.lineHeight, 0);
        }
        if (this.skippable) {
            graphics.setClip(0, 140, 128, 20);
            GameCanvas.drawLabels(graphics, "\u8df3\u8fc7", "");
        }
    }

    public final void updateCredits() {
        // Moves up 1 px per pass and compares the value from before the decrement. So 10 lines at
        // lineHeight 14 (end -120) take 261 passes from 140.
        if (this.scrollPos-- <= this.scrollEnd || this.skippable && GameCanvas.isPressed(262144)) {
            this.setState(this.nextState);
            this.scriptRunner.skippable = false;
        }
    }

    /**
     * Hook for state 18; draws nothing here.
     */
    public void drawOverlay(Graphics graphics) {
    }

    /**
     * Moves animY up 1 px per pass until the image is fully above y 0 (animY <= -height), then
     * returns to nextState. animImage must be set before state 18 starts, since its height is read
     * here.
     */
    public final void updateAnim() {
        this.animY--;
        if (this.animY <= -this.animImage.getHeight()) {
            this.setState(this.nextState);
            this.scriptRunner.skippable = false;
        }
    }

    /**
     * Centres the block vertically: (160 - lines * lineHeight) >> 1, so 3 lines at 14 px give 59.
     * updateTimedText returns to nextState after 3 s.
     */
    public final void showCenteredText(String text, int returnTo) {
        this.nextState = returnTo;
        this.pageLines = Util.wrap(GameCanvas.font, text, 98);
        this.scrollPos = 160 - this.pageLines.length * GameCanvas.lineHeight >> 1;
        this.timedTextStart = System.currentTimeMillis();
        this.setState(11);
    }

    /**
     * Each line is centred on x 64 with y as its baseline (anchor 65).
     */
    public final void drawCenteredText(Graphics graphics) {
        GameCanvas.fillScreen(0, graphics);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < this.pageLines.length; i++) {
            graphics.drawString(this.pageLines[i], 64, this.scrollPos + i * GameCanvas.lineHeight, 65);
        }
    }

    /**
     * Ends once more than 3000 ms have passed since showCenteredText; no key skips it.
     */
    public final void updateTimedText() {
        if (System.currentTimeMillis() - this.timedTextStart > 3000L) {
            this.scriptRunner.skippable = false;
            this.setState(this.nextState);
        }
    }

    /**
     * Queues a map change. The camera tile is pulled toward the player when it is above the player
     * or more than 3 tiles to the player's left, then converted to pixels (tile << 4). The map
     * callback is told the map is being left and then dropped, and a closing fade with action 3
     * does the reload.
     */
    public final synchronized void setSpawn(int mapId, int cameraTileX, int cameraTileY, int tileX, int tileY, int direction) {
        // Example: camera tile x 2 and player tile x 10 are 8 apart, so the camera moves to tile
        // 5, pixel 80.
        if (cameraTileX < tileX && tileX - cameraTileX > 3) {
            cameraTileX = tileX - 5;
        }
        // Any camera row above the player moves to 7 rows above it: player row 12 gives row 5.
        if (cameraTileY < tileY) {
            cameraTileY = tileY - 7;
        }
        this.spawnInfo = new int[]{mapId, cameraTileX << 4, cameraTileY << 4, tileX, tileY, direction};
        if (this.callback != null) {
            this.callback.onLeave();
        }
        this.callback = null;
        this.beginFadeIn(3);
    }

    /**
     * Moves the NPC of the given type to a tile centre, (tile << 4) + 8. Its old tile gets its
     * saved value back, and the new one's value is saved, before the new one is flagged.
     * Out-of-map tiles and unknown names are ignored.
     */
    public static void moveNpc(String name, int tileX, int tileY) {
        if (tileX < 0 || tileY < 0 || tileX >= GameCanvas.map.cols || tileY >= GameCanvas.map.rows) {
            return;
        }
        int index = Npc.indexOf(name);
        if (index < 0 || index >= Npc.names.length) {
            return;
        }
        for (int i = 0; i < GameCanvas.entities.size(); i++) {
            Npc npc;
            if (GameCanvas.entities.elementAt(i) instanceof Npc && (npc = (Npc)GameCanvas.entities.elementAt(i)).typeId == index) {
                // y >> 4 and x >> 4 turn the pixel position into the [row][column] of its 16 px
                // tile.
                GameCanvas.map.tiles[npc.y >> 4][npc.x >> 4] = npc.savedTile;
                npc.x = (tileX << 4) + 8;
                npc.y = (tileY << 4) + 8;
                npc.savedTile = GameCanvas.map.tiles[npc.y >> 4][npc.x >> 4];
                // XOR with 0x80000000 flips the sign bit, so a positive tile value reads as
                // negative while the NPC stands on it.
                GameCanvas.map.tiles[npc.y >> 4][npc.x >> 4] ^= 0x80000000;
                return;
            }
        }
    }

    /**
     * Restores the saved tile under the first NPC of that type and removes the NPC. Nothing
     * happens if no such NPC is on the map.
     */
    public static void disableNpc(String name) {
        int index = Npc.indexOf(name);
        if (index < 0 || index >= Npc.names.length) {
            return;
        }
        for (int i = 0; i < GameCanvas.entities.size(); i++) {
            Npc npc;
            if (GameCanvas.entities.elementAt(i) instanceof Npc && (npc = (Npc)GameCanvas.entities.elementAt(i)).typeId == index) {
                GameCanvas.map.tiles[npc.y >> 4][npc.x >> 4] = npc.savedTile;
                npc.remove();
                return;
            }
        }
    }

    /**
     * Stops every unit of the named type, not just the first one.
     */
    public static void stopUnit(String name) {
        int index = Unit.indexOf(name);
        if (index < 0 || index >= Npc.names.length) {
            return;
        }
        for (int i = 0; i < GameCanvas.entities.size(); i++) {
            Unit unit;
            if (GameCanvas.entities.elementAt(i) instanceof Unit && (unit = (Unit)GameCanvas.entities.elementAt(i)).typeId == index) {
                unit.stop();
            }
        }
    }

    /**
     * Calls reset on every unit in the entity list.
     */
    public static void resetUnits() {
        for (int i = 0; i < GameCanvas.entities.size(); i++) {
            if (GameCanvas.entities.elementAt(i) instanceof Unit) {
                Unit unit = (Unit)GameCanvas.entities.elementAt(i);
                unit.reset();
            }
        }
    }

    /**
     * Adds a unit at the given tile; negative tile coordinates are ignored.
     */
    public static void spawnUnit(String name, int tileX, int tileY) {
        if (tileX < 0 || tileY < 0) {
            return;
        }
        GameCanvas.entities.addElement(Unit.create(name, tileX, tileY));
    }

    /**
     * Sets mode on the first NPC of that type.
     */
    public static void setNpcState(String name, int mode) {
        int index = Npc.indexOf(name);
        if (index < 0 || index >= Npc.names.length) {
            return;
        }
        for (int i = 0; i < GameCanvas.entities.size(); i++) {
            Actor actor;
            if (GameCanvas.entities.elementAt(i) instanceof Npc && (actor = (Npc)GameCanvas.entities.elementAt(i)).typeId == index) {
                actor.mode = mode;
                return;
            }
        }
    }

    /**
     * Creates an NPC on an in-map tile, saving the tile value and flipping its sign bit as moveNpc
     * does, then adds it to entities. Out-of-map tiles are ignored.
     */
    public static void addNpc(String name, int tileX, int tileY, int facing) {
        if (tileX < 0 || tileY < 0 || tileX >= GameCanvas.map.cols || tileY >= GameCanvas.map.rows) {
            return;
        }
        Npc npc = Npc.create(name, tileX, tileY, facing);
        npc.savedTile = GameCanvas.map.tiles[tileY][tileX];
        GameCanvas.map.tiles[tileY][tileX] ^= 0x80000000;
        GameCanvas.entities.addElement(npc);
    }

    public static void placePlayer(int tileX, int tileY, int direction) {
        GameCanvas.playerData.place(tileX, tileY, direction);
    }

    private void checkEncounter() {
        if (GameCanvas.countUnits(-1) < this.scriptRunner.vars[6]) {
            int tileX = Util.random(4, GameCanvas.map.cols - 3);
            int tileY = Util.random(4, GameCanvas.map.rows - 3);
            if (GameCanvas.map.tiles[tileY][tileX] > 0 && Math.abs((tileX << 4) - GameCanvas.playerData.x) <= 16) {
                Math.abs((tileY << 4) - GameCanvas.playerData.y);
            }
        }
    }

    /**
     * -1 counts every unit; any other value counts only units with that typeId.
     */
    public static int countUnits(int typeId) {
        int count = 0;
        for (int i = 0; i < GameCanvas.entities.size(); i++) {
            if (!(GameCanvas.entities.elementAt(i) instanceof Unit)) continue;
            Entity unit = (Entity)GameCanvas.entities.elementAt(i);
            if (typeId == -1) {
                count++;
            } else if (unit.typeId == typeId) {
                count++;
            }
        }
        return count;
    }

    /**
     * Framed panel: a light outer line, a darker 2 px band, a black line and a dark fill, each
     * inset further than the last. The 9x9 corner image is drawn at all four corners with a
     * different transform code at each. Edge lines stop 9 px from each corner to leave room for
     * the corners. The clip is reset to the full screen at the end.
     */
    public final void drawBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(248, 188, 64);
        graphics.drawLine(x + 9, y, x + width - 9, y);
        graphics.drawLine(x, y + 9, x, y + height - 9);
        graphics.drawLine(x + width - 1, y + 9, x + width - 1, y + height - 9);
        graphics.drawLine(x + 9, y + height - 1, x + width - 9, y + height - 1);
        graphics.setColor(152, 112, 0);
        // drawRect with height 1 covers two rows, giving a 2 px band.
        graphics.drawRect(x + 9, y + 1, width - 18, 1);
        graphics.drawRect(x + 1, y + 9, 1, height - 18);
        graphics.drawRect(x + width - 3, y + 9, 1, height - 18);
        graphics.drawRect(x + 9, y + height - 3, width - 18, 1);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(x + 9, y + 3, x + width - 9, y + 3);
        graphics.drawLine(x + 3, y + 9, x + 3, y + height - 9);
        graphics.drawLine(x + width - 4, y + 9, x + width - 4, y + height - 9);
        graphics.drawLine(x + 9, y + height - 4, x + width - 9, y + height - 4);
        graphics.setColor(56, 40, 56);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        // Requires cornerImage, which startGame loads.
        Util.drawRegion(graphics, this.cornerImage, x, y, 0, 0, 9, 9, 0);
        Util.drawRegion(graphics, this.cornerImage, x + width - 9, y, 0, 0, 9, 9, 5);
        Util.drawRegion(graphics, this.cornerImage, x, y + height - 9, 0, 0, 9, 9, 1);
        Util.drawRegion(graphics, this.cornerImage, x + width - 9, y + height - 9, 0, 0, 9, 9, 7);
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Shows an animation overlay. Unless a dialog or popup is open, run updates only the effect
     * until it ends.
     */
    public final void startEffect(int mode, int target, int frame, String path) {
        this.effectScene = new Animation(path);
        this.effectMode = mode;
        this.effectFrame = frame;
        this.effectTarget = target;
        this.showEffect = true;
    }

    /**
     * Drawn centred at (64, 80) after everything else in paint, so it covers the dialog and popup
     * too.
     */
    public final void drawEffect(Graphics graphics) {
        if (this.effectMode == 0) {
            GameCanvas.fillScreen(0, graphics);
        }
        this.effectScene.draw(this.effectFrame, graphics, 64, 80);
    }

    /**
     * Steps the animation once per pass, then ends the effect by key or by animation end,
     * depending on effectTarget.
     */
    public final void updateEffect() {
        this.effectScene.update(this.effectFrame, this.effectTarget);
        if (this.effectTarget == -1 && GameCanvas.anyKeyHeld() || this.effectTarget != -1 && this.effectScene.isDone(this.effectFrame)) {
            this.showEffect = false;
            this.scriptRunner.skippable = false;
        }
    }

    /**
     * Ends a battle. A win returns to the map and calls the map callback, first running the
     * enemy-36 script unless fromBattle is set. A loss builds the revive list from reviveLabels
     * and opens it over the map. battleScene is cleared last, after the win branch has read its
     * enemyId.
     */
    public final void onBattleEnd(boolean won) {
        this.resultMessage = null;
        this.scriptRunner.skippable = false;
        this.lastFightTime = System.currentTimeMillis();
        if (won) {
            if (!this.fromBattle && this.battleScene.enemyId == 36) {
                this.scriptRunner.exec("/npc/fight.scr");
            }
            this.setState(3);
            if (this.callback != null) {
                this.callback.onReturn();
            }
        } else {
            this.rewardIndex = 0;
            this.rectImage = Util.loadImage("/other/rect.png");
            this.selectButton = Util.loadImage("/selectbutton.png");
            Vector lines = new Vector();
            // rewardRows records where each option starts. Options that wrap to 2, 1, 2 and 2
            // lines start at 0, 2, 3 and 5, and the 7 lines give rewardHeight = 7 * lineHeight +
            // 30.
            for (int i = 0; i < this.reviveLabels.length; i++) {
                this.rewardRows[i] = lines.size();
                String[] wrapped = Util.wrap(GameCanvas.font, this.reviveLabels[i], 98);
                for (int j = 0; j < wrapped.length; j++) {
                    lines.addElement(wrapped[j]);
                }
            }
            this.scrollLines = new String[lines.size()];
            lines.copyInto(this.scrollLines);
            this.rewardHeight = this.scrollLines.length * GameCanvas.lineHeight + 30;
            this.resultMessage = null;
            this.setState(3);
            this.reviveOpen = true;
        }
        this.battleScene = null;
    }

    /**
     * Wraps the text to boxW - 2 = 86 px, starting 40 px above the box bottom (y 100). Keys are
     * cleared so a key still held from the action that opened the scroll does not count as a skip.
     */
    public final void openScrollText(String text) {
        this.scrollLines = Util.wrap(GameCanvas.font, text, this.boxW - 2);
        this.scrollY = this.boxH + this.boxY - 40;
        this.showScroll = true;
        GameCanvas.clearKeys();
    }

    /**
     * Scrolling happens in paint: each paint moves the text up 1 px, so the speed follows the
     * paint rate. The bottom 20 px of the box hold the skip hint.
     */
    public final void drawScrollText(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(this.boxX - 1, this.boxY - 1, this.boxW + 1, this.boxH + 1);
        graphics.setColor(0);
        graphics.drawRect(this.boxX - 1, this.boxY - 1, this.boxW, this.boxH);
        this.scrollY--;
        // The clip stops 20 px short of the box bottom, keeping the scrolling text out of the hint
        // strip.
        graphics.setClip(this.boxX - 1, this.boxY - 1, this.boxW + 1, this.boxH - 20);
        // When the text has scrolled past the top, or any key is held, the scroll is replaced by
        // the reward list and its input moves to drawRewards.
        if (this.scrollY < this.boxY - this.scrollLines.length * GameCanvas.lineHeight || GameCanvas.anyKeyHeld()) {
            this.rectImage = Util.loadImage("/other/rect.png");
            this.selectButton = Util.loadImage("/selectbutton.png");
            Vector lines = new Vector();
            for (int i = 0; i < this.rewardLabels.length; i++) {
                this.rewardRows[i] = lines.size();
                String[] wrapped = Util.wrap(GameCanvas.font, this.rewardLabels[i], 98);
                for (int j = 0; j < wrapped.length; j++) {
                    lines.addElement(wrapped[j]);
                }
            }
            this.scrollLines = new String[lines.size()];
            lines.copyInto(this.scrollLines);
            this.rewardHeight = this.scrollLines.length * GameCanvas.lineHeight + 30;
            this.showRewards = true;
            this.showScroll = false;
            this.resultMessage = null;
            GameCanvas.clearKeys();
        }
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < this.scrollLines.length; i++) {
            graphics.drawString(this.scrollLines[i], this.boxX + 2, this.scrollY + i * GameCanvas.lineHeight, 0);
        }
        graphics.setClip(this.boxX - 1, this.boxY - 1, this.boxW + 1, this.boxH + 1);
        graphics.setColor(0);
        // Black strip over the bottom 20 px of the box, behind the hint.
        graphics.fillRect(this.boxX - 1, this.boxH + this.boxY - 20, this.boxW, 20);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u6309\u4efb\u610f\u952e\u8df3\u8fc7", 64, this.boxH + this.boxY - 6, 65);
    }

    /**
     * Same box and line layout as the price notice in drawSkills.
     */
    public final void drawPrompt(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        int height = this.popupTexts.length * GameCanvas.lineHeight + 30;
        this.drawBox(graphics, 0, 160 - height, 128, height);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < this.popupTexts.length; i++) {
            graphics.drawString(this.popupTexts[i], 10, 160 - height + 8 + i * GameCanvas.lineHeight, 0);
        }
        GameCanvas.drawLabels(graphics, "\u786e\u5b9a", null);
    }

    /**
     * Runs the same grant table for the requestId the caller has already set. The thread reads the
     * field when it runs, so the field has to be set before this call.
     */
    public final void requestPurchase() {
        new Thread() {

            public final synchronized void run() {
                if (GameCanvas.this.billing.send(GameCanvas.this.requestId, !GameCanvas.debugMode)) {
                    switch (GameCanvas.this.requestId) {
                        case 0: {
                            for (int i = 0; i < 3; ++i) {
                                if (GameCanvas.playerData.canAdd(6, 1)) {
                                    GameCanvas.playerData.itemCounts[6]++;
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (GameCanvas.playerData.stats[0] < 60) {
                                GameCanvas.playerData.stats[0]++;
                                GameCanvas.playerData.levelUp();
                            }
                            break;
                        }
                        case 2: {
                            GameCanvas.playerData.stats[17] += 300;
                            break;
                        }
                        case 3: {
                            for (int i = 0; i < 3; ++i) {
                                if (GameCanvas.playerData.canAdd(9, 1)) {
                                    GameCanvas.playerData.itemCounts[9]++;
                                }
                            }
                            break;
                        }
                        case 4: {
                            GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                            GameCanvas.this.reviveOpen = false;
                            if (GameCanvas.this.callback != null) {
                                GameCanvas.this.callback.onReturn();
                            }
                            break;
                        }
                        case 5: {
                            GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                            GameCanvas.this.reviveOpen = false;
                            GameCanvas.playerData.stats[17] += 300;
                            if (GameCanvas.this.callback != null) {
                                GameCanvas.this.callback.onReturn();
                            }
                            break;
                        }
                        case 6: {
                            if (GameCanvas.playerData.stats[0] < 60) {
                                GameCanvas.playerData.stats[0]++;
                                GameCanvas.playerData.levelUp();
                            }
                            GameCanvas.this.reviveOpen = false;
                            if (GameCanvas.this.callback != null) {
                                GameCanvas.this.callback.onReturn();
                            }
                            break;
                        }
                        case 7: {
                            GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                            GameCanvas.this.reviveOpen = false;
                            if (GameCanvas.this.callback != null) {
                                GameCanvas.this.callback.onReturn();
                            }
                            for (int i = 0; i < 3; ++i) {
                                if (GameCanvas.playerData.canAdd(9, 1)) {
                                    GameCanvas.playerData.itemCounts[9]++;
                                }
                            }
                            break;
                        }
                        case 12: {
                            for (int i = 0; i < 3; ++i) {
                                if (GameCanvas.playerData.canAdd(9, 1)) {
                                    GameCanvas.playerData.itemCounts[9]++;
                                }
                            }
                            GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u6210\u529f!"};
                            break;
                        }
                        case 13: {
                            GameCanvas.playerData.stats[17] += 500;
                            GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u6210\u529f!"};
                            break;
                        }
                        case 14: {
                            GameCanvas.playerData.stats[2] = GameCanvas.playerData.stats[3];
                            GameCanvas.this.battleScene.messageLines = new String[]{"\u53d1\u9001\u6210\u529f!"};
                            break;
                        }
                        case 15: {
                            Quest.flags[33] = 1;
                            GameCanvas.this.popupTexts = Util.wrap(GameCanvas.font, "\u63d0\u793a:\u4e4b\u6843\u4e43\u6843\u82b1\u4ed9\u5b50,\u5230\u5ff5\u6625\u56ed\u897f\u5317\u7684\u6843\u6811\u6797\u770b\u770b!", 108);
                            break;
                        }
                    }
                    GameCanvas.this.resultMessage = "\u53d1\u9001\u6210\u529f";
                    return;
                }
                if (GameCanvas.this.requestId > 11) {
                    if (GameCanvas.this.requestId == 14) {
                        if (GameCanvas.this.battleScene != null) {
                            GameCanvas.this.battleScene.messageLines = new String[]{"\u53d1\u9001\u5931\u8d25"};
                        }
                    } else {
                        GameCanvas.this.popupTexts = new String[]{"\u53d1\u9001\u5931\u8d25"};
                    }
                }
                GameCanvas.this.resultMessage = "\u53d1\u9001\u5931\u8d25";
            }
        }.start();
    }

    /**
     * Stores smsCount as a single byte, which startGame reads back.
     */
    public final void saveSmsCount() {
        Util.record(false, new byte[]{(byte)this.smsCount}, "smscount");
    }

    /**
     * Static entry to loadGame, used by the loading threads.
     */
    public static void startLoad(GameCanvas canvas) {
        canvas.loadGame();
    }
}
