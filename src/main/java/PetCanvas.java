/*
 * Runs a virtual-pet game on a 128x160 MIDP canvas. One thread (run) ticks about every 62 ms:
 * handleInput turns key bitmasks into actions, updateFrame advances the numbered screen held in
 * state and, once a save exists, the pet itself through updatePlay, and repaint draws the result.
 * setState is where screens change: it tears down the old state, prepares the new one, then
 * rebuilds the radial menu and the soft keys for it. Pet stats, stock, credits and items placed on
 * four staggered tile maps live in shared static arrays that the update, paint and save code all
 * read, so loadStage must finish its five steps first. Settings and the game persist in two record
 * stores, and a score can be sent over HTTP.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class PetCanvas extends Canvas implements Runnable {
    /**
     * State entered once the save dialog (state 90) has saved; checkPromptTimeout, handleChoice
     * and submitScore set it before switching to 90.
     */
    public int nextState;
    public int state;
    /**
     * State that was current before the last setState; the country, gender and back soft keys
     * return to it, and the language menu treats 3 here as being opened straight from loading.
     */
    public int prevState;
    /**
     * Set when leaving states 4, 10, 11, 49 or 50; the options screen (8) returns to it and draws
     * the plain frame instead of the map when it is 4.
     */
    public int returnState;
    public Thread gameThread;
    public boolean stopped;
    public boolean paused = false;
    /**
     * Next loadStage step, 0..4; the loading bar fills 78 * loadStep / 4 pixels and reaching 5
     * ends loading.
     */
    public int loadStep;
    /**
     * Lever image offset 0..2 (image 31 + leverFrame); leverDir is +1 while pulling and -1 while
     * springing back, and leverTimer counts ticks between steps.
     */
    public int leverFrame;
    public int leverDir;
    public int leverTimer;
    /**
     * True from tryBonus until the lever is back at frame 0.
     */
    public boolean animating;
    /**
     * True while the reels are still turning after the lever reached frame 2; the select key does
     * nothing until it clears.
     */
    public boolean rollDone;
    /**
     * True while payout coins are dropping; paint also makes the payout number flash while it is
     * set.
     */
    public boolean coinsFalling;
    /**
     * Ticks between reel steps, reloaded to 3 after each step; paint uses it to offset turning
     * reels.
     */
    public int bonusTimer;
    /**
     * Remaining steps per reel, 5, 7 and 9 at the start, so the reels stop left to right.
     */
    public byte[] reelTimers = new byte[3];
    /**
     * Credits still owed by the current payout; bonusLeft counts coins not yet launched.
     */
    public int bonusCount;
    public int bonusLeft;
    public int cursorColor;
    /**
     * [reel][row] image ids 214..216; row 0 is the symbol on the pay line and row 1 the one shown
     * above it while turning.
     */
    public static final short[][] reelSymbols = new short[3][2];
    /**
     * Ten coins of two bytes each: fall step (0..9 falling, 50 waiting, -1 landed) and x offset
     * 0..49.
     */
    public byte[] bonusGrid = new byte[20];
    /**
     * Percent chance that reel 2 is forced to match reel 1 (biasA) and reel 3 to match both
     * (biasB); both start at 30, drop after a forced match and rise after a refusal.
     */
    public int biasA;
    public int biasB;
    /**
     * Set by paint once the saving message has been drawn, so updateFrame saves only after the
     * message is on screen.
     */
    public boolean dialogShown;
    /**
     * Time read at the start of each tick; all timers compare against it.
     */
    public long now;
    public long nextFrameTime;
    public long deadline;
    /**
     * After a save, play is re-entered directly until this time, 3 minutes later; past it,
     * checkPromptTimeout goes through the save dialog first.
     */
    public long autoSaveAt;
    /**
     * Index 0..3 of the tile map in use, -1 until loadLevel runs.
     */
    public int currentLevel = -1;
    public Image imgLogo;
    public Image imgPlate;
    public Image imgBar;
    public Image imgVolume;
    public Image imgBg;
    public Image imgFrame;
    public Image imgSplash;
    /**
     * Shared generator behind randomInt, seeded from the clock.
     */
    public static Random rng = new Random(System.currentTimeMillis());
    /**
     * Pet activity code. setLocation applies the stat effect of the code being left and starts the
     * animation of the new one; 1 walks, 2 is the base code the others fall back to and where idle
     * checks happen, 3 is the night code and 14 ends play with a fixed image.
     */
    public int location = -1;
    /**
     * Base code (1, 2 or 3) that the one-shot animations 4, 5, 6, 11 and 13 return to when they
     * finish.
     */
    public int subState;
    public boolean isSick;
    /**
     * True while all five stats are 0; unhappySince records when that began, and five days
     * (432000000 ms) of it move the pet to location 14.
     */
    public boolean unhappy;
    public long unhappySince = 0L;
    /**
     * Time location 14 was entered; updateAge stops counting there.
     */
    public long hospitalSince = 0L;
    /**
     * While set, drawMap shows a bubble with image 34 + itemType over the pet; leaving location 11
     * clears it.
     */
    public boolean itemUsed;
    public int itemType;
    /**
     * Hour 1..24 whose effects updateTime has already applied; midnight is kept as 24.
     */
    public int lastHour;
    /**
     * nextPrompt is the next idle check, nextHint the next sickness hint, nextRandomEvent the
     * earliest next illness roll and nextHourRoll the next 15-minute item spawn.
     */
    public long nextPrompt;
    public long nextHint;
    public long nextRandomEvent;
    public long nextHourRoll;
    public int hourNext;
    /**
     * Flips every fourth tick; drawMap hides items close to expiry while it is set.
     */
    public boolean blink;
    public int blinkTimer;
    /**
     * Idle prompts shown in a row with animation 5; after three, animation 6 plays instead.
     */
    public int promptCount;
    /**
     * updateTime runs its slow checks at most every 5 seconds.
     */
    public long nextTick;
    /**
     * Column and staggered row written by computeTile; callers read them right after the call.
     */
    public int tileX;
    public int tileY;
    /**
     * [0] gender choice and [1] country choice, -1 while unset; [2] credits.
     */
    public static final int[] profile = new int[3];
    /**
     * Five stats in 0..99; adjustStats adds a row of five deltas at a time.
     */
    public static final byte[] stats = new byte[5];
    /**
     * Pet position in map pixels; computeTile finds the tile under it.
     */
    public int petX = 50;
    public int petY = 100;
    /**
     * Tile the pet stands on; drawMap draws the pet right after this row so later rows overlap it.
     */
    public int focusX;
    public int focusY;
    /**
     * Walking step in pixels per tick, ±3 on each axis while walking; it also decides which way
     * the camera leads.
     */
    public int dirX = -3;
    public int dirY = 3;
    /**
     * Wall-clock start of this pet; age in days is measured from it.
     */
    public long startTime;
    /**
     * Location played when a unit from each of the seven stock pages is used.
     */
    public static final int[] poolIds = {10, 17, 15, 9, 8, 7, 16};
    /**
     * Six rows of five stat deltas, one row per applyHappy argument 0..5.
     */
    public static final byte[] happyDeltas = {10, 5, 5, 0, 0, 0, 15, -10, 0, 0, 0, 0, 0, 0, 10, 0, 5, 0, 20, 0, -5, 0,
            20, 0, -5, 0, 40, 40, 0, 0};
    /**
     * Eleven rows of five stat deltas, one row per applyHunger argument 0..10; row 7 takes 10 from
     * every stat.
     */
    public static final byte[] hungerDeltas = {0, 5, 5, 0, 0, 0, 5, 0, 0, 0, 0, -50, -50, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5,
            0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, -10, -10, -10, -10, -10, 0, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, -5, 0, 0};
    /**
     * drawMap draws viewRadiusX + 1 columns and viewRadiusY + 1 staggered rows from its starting
     * tile.
     */
    public int viewRadiusX = 9;
    public int viewRadiusY = 21;
    /**
     * mapW is half the map's pixel width (the camera clamps at mapW * 2 = 256); mapH is its
     * height.
     */
    public int mapW;
    public int mapH;
    /**
     * -1 while no game has been saved, 1 after saveGame; stored in the settings record so loading
     * knows whether to read the game record.
     */
    public int savedSlot;
    /**
     * Pixel x, y of each level's spawn point, found from its -2 tile while levels load.
     */
    public static final int[] spawnPos = new int[8];
    /**
     * Four maps of 17 columns by 41 staggered rows: -1 blocks the pet, -2 marks the spawn tile, 0
     * is free floor and a positive value is an itemTable slot + 1.
     */
    public static final byte[][] tileMaps = new byte[4][697];
    /**
     * camX, camY is where the camera wants to be; drawX, drawY is the offset actually drawn, which
     * eases toward it.
     */
    public int camX;
    public int camY;
    public int drawX;
    public int drawY;
    /**
     * Image table; packed images sit at their id + 1, files loaded by loadImage at their own
     * number.
     */
    public Image[] images;
    /**
     * Per level, triples of decoration sprite n (image 112 + n), x and y.
     */
    public short[][] mapData;
    /**
     * Width and height of decoration sprites 0..80, two entries each.
     */
    public int[] spriteSize = new int[162];
    public static final int[] bgColors = {15529719, 10786686, 13877886, 8045023};
    public static final int[] menuIds = {201, 198, 203, 202, 199, 197, 200};
    /**
     * paint redraws its slow layer only while this is set and clears it afterwards.
     */
    public boolean needRepaint;
    public int petAge;
    public String petSort;
    /**
     * keyCodes[i] sets bit keyMasks[i] in keysDown. Digits, '*' and '#' get their own bits, and
     * the handlers test pairs such as 0x810 (digit 4 with code -3), 0x1080 (6 with -4), 0x2004 (2
     * with -1), 0x4200 (8 with -2) and 0x8020 (5 with -5).
     */
    public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11, -8};
    public int[] keyMasks = {16, 2048, 128, 4096, 4, 8192, 512, 16384, 32, 32768, 2, 8, 256, 1024, 262144, 524288,
            65536, 131072, 1, 1048576, 2097152};
    /**
     * keysDown holds the keys down now; keysPrev is its value after the previous tick, so
     * (keysDown ^ keysPrev) & keysDown gives new presses.
     */
    public int keysDown;
    public int keysPrev;
    /**
     * Auto-repeat for the country list: the next step waits repeatDelay ms, which halves after
     * each step and goes back to 300 on release.
     */
    public long nextRepeat;
    public int repeatDelay;
    /**
     * Soft-key slot (0 left, 1 right) that each soft-key type 0..9 occupies.
     */
    public static final byte[] slotByType = {0, 0, 1, 0, 1, 1, 1, 0, 1, 1};
    /**
     * Soft-key type shown in each slot, 0 for none; the two side keys act on these through
     * handleSideKeys.
     */
    public int[] slots = new int[2];
    /**
     * Cleared at every tick; playTrack sets it, so at most one sound starts per tick.
     */
    public boolean soundStarted;
    /**
     * While set, run calls start on the current player each tick; the flag clears once musicEnd
     * passes.
     */
    public boolean musicPlaying;
    public long musicEnd;
    /**
     * Milliseconds the music flag stays on, per track.
     */
    public static final int[] musicDelays = {55000};
    public Player[] players = new Player[4];
    public int trackIndex = 0;
    /**
     * Volume step 0..4, applied as level volume * 99 / 5, so step 3 gives 59.
     */
    public int volume = 3;
    public boolean soundOn;
    public boolean vibrateOn;
    public boolean musicOn;
    /**
     * Store opened by openRecord or createRecord and closed by the matching close method.
     */
    public RecordStore store;
    /**
     * Decimal player id from the score server, "-1" before one is assigned; resultText holds the
     * rank text of the last submission.
     */
    public StringBuffer playerId;
    public StringBuffer resultText;
    /**
     * Hour counter 1..24 that advanceTime walks forward; loadGame sets it from the saved lastHour.
     */
    public int hourIndex;
    public MenuList activeMenu;
    public int menuX;
    public int menuY;
    /**
     * While set, layoutMenu skips menu.refresh(true); layoutMenu always clears it.
     */
    public boolean menuDirty;
    public MenuList menuHome;
    public MenuList menuOptions;
    public MenuList menuInGame;
    public MenuList menuLanguage;
    /**
     * Index 0..5 into languageOffsets; languageOffset is added to every text id above 157.
     */
    public int language;
    public int languageOffset;
    /**
     * Offsets of the text blocks described at measureItem, indexed by language 0..5.
     */
    public static final int[] languageOffsets = {0, 47, 94, 141, 188, 235};
    /**
     * Focused entry of the radial menu; lastCursor keeps the main menu's entry between visits.
     */
    public int cursor = 0;
    public int lastCursor = 0;
    /**
     * Entries in the radial menu; menuIcons holds their image ids and itemCounts the number shown
     * under each.
     */
    public int menuCount = 4;
    public int[] menuIcons = new int[20];
    /**
     * categorySizes is how many kinds each category holds; categoryStarts is the first kind of
     * each category.
     */
    public static final byte[] categorySizes = {23, 6, 11, 6, 7, 3, 1, 1, 1, 1};
    /**
     * Seven stock pages: page p lists kinds pageStarts[p] through pageStarts[p] + pageSizes[p] -
     * 1.
     */
    public static final byte[] pageSizes = {18, 5, 6, 11, 6, 7, 3};
    public static final byte[] categoryStarts = {0, 23, 29, 40, 46, 53, 56, 57, 58, 59};
    public static final byte[] pageStarts = {0, 18, 23, 29, 40, 46, 53};
    /**
     * Units held of each kind 0..59; kind k uses image 34 + k.
     */
    public static final byte[] stockLevels = new byte[60];
    /**
     * Lottery entries per category, 58 in all, written into slotCount by resetSlots.
     */
    public static final byte[] slotCounts = {12, 5, 12, 5, 5, 1, 6, 5, 5, 2};
    /**
     * slotOrder lists the slotCount entries still unused (orderCount of them); slotCount gives
     * each entry's category, -1 once drawn or unused.
     */
    public static final byte[] slotOrder = new byte[60];
    public static final byte[] slotCount = new byte[60];
    public int orderCount;
    /**
     * Forty placed items of four bytes: kind (-1 when free), level, column, row.
     */
    public static final byte[] itemTable = new byte[160];
    /**
     * Expiry time of each placed item.
     */
    public static final long[] itemTimers = new long[40];
    public short[] itemCounts = new short[20];
    /**
     * Stock page open in state 28, and the cursor restored on the page list 27.
     */
    public int stockPage;
    /**
     * Status screen: icon of each stat and the x, y of its row.
     */
    public static final short[] buttonIds = {99, 97, 98, 104, 100};
    public static final short[] buttonPos = {2, 88, 66, 88, 2, 113, 66, 113, 34, 136};
    /**
     * Icons of the six main menu entries; entry 3 shows 29 instead while the pet is in location 3.
     */
    public static final byte[] menuItemIds = {23, 24, 26, 28, 25, 30};
    /**
     * Step 0..4 of a slide between two ring positions; slideDir is +1 for the left key and -1 for
     * the right key, and slideTimer paces the steps.
     */
    public int slideIndex;
    public int slideDir;
    public int slideTimer;
    public boolean sliding;
    public static final byte[] arrowIds = {17, 18};
    /**
     * Positions of the two ring arrows relative to (64, 185).
     */
    public static final byte[] arrowPos = {-24, -42, 24, -42};
    /**
     * Six ring positions as x, y offsets from (64, 185); with the centre below the screen only
     * positions 0, 1 and 5 reach above y 175 and are drawn.
     */
    public static final byte[] petPos = {0, -49, 42, -24, 42, 24, 0, 49, -42, 24, -42, -24};
    /**
     * Thirty points, five for each step from one ring position to the next, used while sliding.
     */
    public static final byte[] petPosPath = {8, -48, 16, -46, 24, -42, 31, -37, 37, -31, 46, -16, 48, -8, 49, 0, 48,
            8, 46, 16, 37, 31, 31, 37, 24, 42, 16, 46, 8, 48, -8, 48, -16, 46, -24, 42, -31, 37, -37, 31, -46, 16, -48,
            8, -49, 0, -48, -8, -46, -16, -37, -31, -31, -37, -24, -42, -16, -46, -8, -48};
    /**
     * Font in use: the cur* fields point at either the main or the alt sheet with its index and
     * part data.
     */
    private Image curSheet;
    private byte[] curIndex;
    private byte[] curSpriteData;
    private Image altSheet;
    private byte[] altIndex;
    private byte[] altSpriteData;
    private Image mainSheet;
    private byte[] mainIndex;
    private byte[] mainSpriteData;
    /**
     * Font selectors: colorNormal picks the alt sheet, colorHighlight the main sheet.
     */
    public static int colorNormal = 0;
    public static int colorHighlight = 1;
    public int cursorHeight = 12;
    /**
     * Image id of the first inline symbol drawn for escape codes 8..13.
     */
    public int symbolBase;
    /**
     * The last two glyph codes of the alphabet: escapeByte introduces a control code, and a word
     * starting with newlineByte acts as a break marker.
     */
    public byte escapeByte;
    public byte newlineByte;
    /**
     * Font chosen by escape codes 0 and 1.
     */
    public static final int[] colorTable = {colorNormal, colorHighlight};
    /**
     * Scratch buffer for numbers; during loading it also builds charset.
     */
    public static StringBuffer textBuffer;
    /**
     * Glyph code n is the character at index n of charset.
     */
    public static String charset;
    /**
     * A text id maps to stringLength word ids starting at stringStart in stringData; a word id
     * maps to glyphLength glyph codes starting at glyphStart in glyphData.
     */
    public short[] stringStart;
    public short[] stringData;
    public short[] stringLength;
    public short[] glyphStart;
    public byte[] glyphData;
    public byte[] glyphLength;
    /**
     * Scroll box state: textIndex is the unshifted text id, pageStart the first word shown,
     * listScroll the position, pageCount the number of positions (-1 for fitted text), wrapWidth
     * and listHeight the box size in pixels.
     */
    public int textIndex;
    public int pageCount;
    public int pageStart;
    public int listScroll;
    public int wrapWidth;
    public int listHeight;
    /**
     * Animation data: frameStart gives each animation's start in frameTable, which holds a count
     * followed by part indices into frameData; frameIndexData holds the source rectangles.
     */
    public byte[] frameData;
    public static final short[] frameTable = new short[240];
    public static final short[] frameStart = new short[20];
    public static byte[] frameIndexData;
    /**
     * Pet animation playing: frameCur counts down from frameCount - 2 to 0, frameTick gives each
     * frame two ticks, loopCount counts completed passes.
     */
    public int animIndex;
    public int frameCur;
    public int frameBase;
    public int frameCount;
    public int loopCount;
    public int frameTick;
    /**
     * keyBits[i] is the mask of digit i, so the text inputs receive the digit pressed.
     */
    public static final int[] keyBits = {1, 2, 4, 8, 16, 32, 128, 256, 512, 1024};
    public String playerName;
    public TextInput nameMenuInput;
    public String petText;
    public TextInput textMenuInput;
    /**
     * Copies taken by backupNames: savedGender holds profile[1] and savedCountry holds profile[0],
     * and restoreNames writes them back to the same indices.
     */
    public int savedGender;
    public int savedCountry;
    public String savedText;
    public String savedName;
    /**
     * Fill colour behind the chosen letter in the key's character list.
     */
    public static int colorSelect = 10526880;
    /**
     * Frames left in which empty fields of the registration screen blink; -1 when off.
     */
    public int blinkCounter = -1;
    /**
     * Focused row 0..4 of the registration screen: name, gender, country, text, confirm.
     */
    public int menuIndex = 0;
    public MenuList menuCountry;
    public MenuList menuGender;
    /**
     * Length of a catch round in ticks; framesLeft counts it down for the time bar.
     */
    public int roundFrames;
    /**
     * Fifteen falling sprites of four ints: index into spriteTypes (-1 when free), x, y and fall
     * speed.
     */
    public int[] spriteSlots = new int[60];
    /**
     * Highest sprite slot in use plus one; spawnCatchItem grows it up to 15.
     */
    public int spriteCount;
    public int framesLeft;
    public int spawnTimer;
    /**
     * Lives in the catch game, starting at 3; flashTimer makes the catcher blink after a hit.
     */
    public int livesLeft;
    public int flashTimer;
    /**
     * Catcher x; it sits at y 138 and catches anything strictly between rangeLow (128) and
     * rangeHigh (143).
     */
    public int spriteX;
    public int spriteY = 138;
    public int rangeLow = spriteY - 10;
    public int rangeHigh = spriteY + 5;
    /**
     * Gap in ticks before the next catch spawn: 45 minus 3 per spawn, never below 15.
     */
    public int spawnDelay;
    /**
     * Per-mille weights of stock categories 0..5 for the two rare catch items; they sum to 1000.
     */
    public static final int[] scoreWeights = {300, 125, 300, 125, 125, 25};
    /**
     * Image id of each of the round's 20 items, -1 once removed.
     */
    public int[] spriteTypes = new int[20];
    /**
     * Counts shown on the catch result screen.
     */
    public int caughtItems;
    public int caughtCoins;
    public int roundIndex;
    /**
     * Column 0..7 of the last spawn; the next must be 2 to 5 columns away.
     */
    public int lastSpriteX = 4;

    /**
     * Only sets state 0, which updateFrame and paint ignore, so nothing happens before start.
     */
    public PetCanvas() {
        state = 0;
    }

    /**
     * Starts the tick thread, enters state 2, whose first tick loads the loading-screen images,
     * and puts the canvas on screen; failures are swallowed.
     */
    public final void start() {
        try {
            gameThread = new Thread(this);
            stopped = false;
            gameThread.start();
            setState(2);
            setFullScreenMode(true);
            Display.getDisplay(GM.instance).setCurrent(this);
        } catch (Exception e) {

        }
    }

    /**
     * Reads the packed images. i.hdr holds a count and, per image, a short id, eight skipped bytes
     * and a short size; i.pak holds the image bytes back to back in the same order. The read
     * buffer is sized by the first entry, so every image must fit in that many bytes, and images
     * at most one pixel wide are stored as null.
     */
    private void loadImages() throws Exception {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/i.hdr"));
        short count = stream.readShort();
        short[] ids = new short[count];
        short[] sizes = new short[count];
        for (int i = 0; i < count; i++) {
            ids[i] = stream.readShort();
            stream.readLong();
            sizes[i] = stream.readShort();
        }
        stream.close();
        byte[] buf = new byte[sizes[0]];
        DataInputStream pack = new DataInputStream(getClass().getResourceAsStream("/i.pak"));
        for (int i = 0; i < count; i++) {
            int pos = 0;
            short size = sizes[i];
            int n;
            do {
                // Reads until all of this image's bytes are in or the stream ends.
                n = pack.read(buf, pos, size - pos);
                pos += n;
            } while (n != -1 && pos < size);
            images[ids[i] + 1] = Image.createImage(buf, 0, size);
            if (images[ids[i] + 1].getWidth() <= 1) {
                images[ids[i] + 1] = null;
            }
        }
        pack.close();
    }

    /**
     * One loading step, run once per tick from state 3 with loadStep 0..4: packed images, the
     * sprite sheet, fonts and texts, animations with levels and map, and finally menus and sound.
     * Failures are swallowed, and every step ends with a collection and a 300 ms pause.
     */
    private void loadStage(int stage) {
        switch (stage) {
            case 0:
                images = new Image[232];
                try {
                    loadImages();
                } catch (Exception e) {

                }
                break;
            case 1:
                try {
                    imgBg = Image.createImage("/a.png");
                } catch (Exception e) {

                }
                break;
            case 2: {
                try {
                    loadAll("/txt", "/abc");
                } catch (Exception e) {

                }
                // The version and pet type from the application properties are written into fixed
                // words of text 200 (words 5 and 2) as glyph codes; they are cut to the word's
                // stored length, and a shorter value is ended with glyph 126, which drawText
                // treats as the end of the word.
                String appVersion = GM.instance.getAppProperty("MIDlet-Version");
                int versionLength = appVersion.length();
                int versionId = itemId(200, 5);
                byte maxLength = glyphLength[versionId];
                if (versionLength >= maxLength) {
                    versionLength = maxLength;
                } else {
                    glyphData[glyphStart[versionId] + versionLength] = 126;
                }
                for (int i = 0; i < versionLength; i++) {
                    glyphData[glyphStart[versionId] + i] = charIndex(appVersion.charAt(i));
                }
                String petType = GM.instance.getAppProperty("PetType").toUpperCase();
                int typeLength = petType.length();
                int typeId = itemId(200, 2);
                byte maxTypeLength = glyphLength[typeId];
                if (typeLength >= maxTypeLength) {
                    typeLength = maxTypeLength;
                } else {
                    glyphData[glyphStart[typeId] + typeLength] = 126;
                }
                petSort = GM.instance.getAppProperty("PetSort");
                for (int i = 0; i < typeLength; i++) {
                    glyphData[glyphStart[typeId] + i] = charIndex(petType.charAt(i));
                }
                break;
            }
            case 3:
                try {
                    loadFrames();
                } catch (Exception e) {

                }
                // Each level file is exactly 697 bytes, one per tile of the 17 x 41 grid.
                for (int level = 3; level >= 0; level--) {
                    try {
                        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(level).append(".lvl").toString());
                        int pos = 0;
                        int n;
                        do {
                            n = in.read(tileMaps[level], pos, 697 - pos);
                            pos += n;
                        } while (n != -1 && pos < 697);
                        in.close();
                        // The last -2 tile gives the spawn point: x = column * 16 + 8 (8 less on
                        // even rows), y = row * 8 + 8. For index 100, column 15 and row 5 give
                        // (248, 48).
                        for (int k = 696; k >= 0; k--) {
                            if (tileMaps[level][k] == -2) {
                                int col = k % 17;
                                int row = k / 17;
                                int px = col * 16 + 8;
                                int py = row * 16 / 2 + 8;
                                if (row % 2 == 0) {
                                    px -= 8;
                                }
                                spawnPos[level * 2] = px;
                                spawnPos[level * 2 + 1] = py;
                                break;
                            }
                        }
                    } catch (Exception e) {

                    }
                }
                // Decorations use images 112..192; their sizes are cached so drawMap can cull them
                // without querying the images.
                for (int i = 80; i >= 0; i--) {
                    Image image;
                    if ((image = images[112 + i]) != null) {
                        spriteSize[i * 2 + 1] = image.getHeight();
                        spriteSize[i * 2 + 0] = image.getWidth();
                    }
                }
                try {
                    // The map file holds a level count and, per level, a sprite count followed by
                    // (sprite, x, y) shorts.
                    InputStream in = getClass().getResourceAsStream("/map");
                    DataInputStream stream = new DataInputStream(in);
                    short count = stream.readShort();
                    mapData = new short[count][];
                    for (int i = 0; i < count; i++) {
                        short n = stream.readShort();
                        int j = 0;
                        mapData[i] = new short[n * 3];
                        int k = 0;
                        for (int m = n * 3 - 1; m >= 0; m--) {
                            mapData[i][j] = stream.readShort();
                            // Both coordinates are scaled by 8/11 as they are read, so 110 becomes
                            // 80.
                            if (k == 1 || k == 2) {
                                mapData[i][j] = (short) (mapData[i][j] * 8 / 11);
                            }
                            if (++k >= 3) {
                                k = 0;
                            }
                            j++;
                        }
                    }
                    in.close();
                } catch (Exception e) {

                }
                // Settings come first because savedSlot decides whether the game record is read.
                loadSettings();
                if (savedSlot >= 0) {
                    loadGame();
                    break;
                }
                clearNames();
                break;
            case 4:
                menuHome = new MenuList(7, 159, menuIds);
                menuOptions = new MenuList(12, 171, null);
                menuLanguage = new MenuList(6, 0, null);
                menuInGame = new MenuList(3, 168, null);
                menuCountry = new MenuList(151, 6, null);
                menuCountry.maxRows = 6;
                menuGender = new MenuList(2, 166, null);
                // Only the volume entry matching the current step stays visible.
                for (int i = 4; i >= 0; i--) {
                    menuOptions.setHidden(178 + i, i != volume);
                }
                players = new Player[4];
                // Players are created and realized here, so playTrack only has to prefetch and
                // start them.
                for (int i = 3; i >= 0; i--) {
                    String name;
                    String type;
                    if (i < 4) {
                        name = new StringBuffer().append("/").append(i).append(".mid").toString();
                        type = "audio/midi";
                    } else {
                        name = new StringBuffer().append("/").append(i).append(".wav").toString();
                        type = "audio/x-wav";
                    }
                    players[i] = createPlayer(name, type);
                }
                break;
            default:
                break;
        }
        System.gc();
        try {
            Thread.sleep(300L);
        } catch (Exception e) {

        }
    }

    /**
     * Places the camera so the pet leads in its walking direction: pet at x 85 when moving left,
     * 43 otherwise; at y 64 when moving up, 96 otherwise. The target is clamped to the 256 x 320
     * map, and the drawn offset moves toward it 6 pixels per tick, snapping when a step would pass
     * it: from 0 toward 14 it goes 6, 12, then 14.
     */
    private void updateCamera() {
        int offX;
        if (dirX < 0) {
            offX = 85;
        } else {
            offX = 43;
        }
        camX = petX - offX;
        int offY;
        if (dirY < 0) {
            offY = 64;
        } else {
            offY = 96;
        }
        camY = petY - offY;
        if (camX < 0) {
            camX = 0;
        }
        if (camX + 128 > mapW * 2) {
            camX = mapW * 2 - 128;
        }
        if (camY < 0) {
            camY = 0;
        }
        if (camY + 160 > mapH) {
            camY = mapH - 160;
        }
        if (drawX != camX) {
            byte sg = sign(camX - drawX);
            drawX += sg * 6;
            if (sg != sign(camX - drawX)) {
                drawX = camX;
            }
        }
        if (drawY != camY) {
            byte sg = sign(camY - drawY);
            drawY += sg * 6;
            if (sg != sign(camY - drawY)) {
                drawY = camY;
            }
        }
    }

    /**
     * Fills both rows of all three reels with random symbols 214..216 and resets both match
     * chances to 30 percent.
     */
    private void shuffleReels() {
        for (int i = 1; i >= 0; i--) {
            reelSymbols[0][i] = (short) (214 + randomInt(3));
            reelSymbols[1][i] = (short) (214 + randomInt(3));
            reelSymbols[2][i] = (short) (214 + randomInt(3));
        }
        biasA = 30;
        biasB = 30;
    }

    /**
     * Spends one credit to pull the lever: timers 5, 7 and 9 make the reels stop left to right,
     * and soft keys 3 and 8 are cleared until the round is settled. Without credits it only
     * vibrates.
     */
    private void tryBonus() {
        if (profile[2] > 0) {
            profile[2]--;
            playTrack(3, 1);
            animating = true;
            for (int i = 2; i >= 0; i--) {
                reelTimers[i] = (byte) (5 + i * 2);
            }
            leverDir = 1;
            leverTimer = 1;
            leverFrame = 0;
            clearSlot(3);
            clearSlot(8);
            return;
        }
        vibrate();
    }

    /**
     * Returns to the main play screen (7); once autoSaveAt has passed it goes through the save
     * dialog (90) with 7 queued as nextState.
     */
    private void checkPromptTimeout() {
        int next;
        if (now > autoSaveAt) {
            nextState = 7;
            next = 90;
        } else {
            next = 7;
        }
        setState(next);
    }

    /**
     * Advances one tick of the current state. While a game exists the pet keeps living in every
     * state except loading (0..3) and the score screens (80..83).
     */
    private void updateFrame() {
        if (savedSlot >= 0 && state != 80 && state != 81 && state != 82 && state != 83 && state != 0 && state != 2
                && state != 1 && state != 3) {
            updatePlay();
        }
        TextInput input;
        switch (state) {
            case 2:
                try {
                    imgLogo = Image.createImage("/l.png");
                    imgVolume = Image.createImage("/v.png");
                    imgBar = Image.createImage("/b.png");
                    imgPlate = Image.createImage("/p.png");
                } catch (Exception e) {

                }
                setState(3);
                return;
            case 3:
                loadStage(loadStep);
                if (++loadStep == 5) {
                    if (savedSlot < 0) {
                        setState(95);
                        return;
                    }
                    setState(15);
                    return;
                }
                return;
            // Radial menu states: slideTimer starts at 0 and falls below 0 on the next tick, so a
            // slide moves one path point per tick and ends after stepping past 4 or below 0.
            case 7: case 11: case 14: case 27: case 28:
                if (sliding && --slideTimer < 0) {
                    slideIndex += slideDir;
                    slideTimer = 0;
                    if (slideIndex < 0 || slideIndex > 4) {
                        sliding = false;
                        // The left key changes the cursor only when its slide ends; menus with
                        // fewer than three entries still use a ring of three places, so wrapping
                        // lands on 2.
                        if (slideDir == 1) {
                            cursor--;
                            if (cursor < 0) {
                                if (menuCount >= 3) {
                                    cursor = menuCount - 1;
                                } else {
                                    cursor = 2;
                                }
                            }
                        }
                        // In the games menu place 2 is empty, so a slide that stops there
                        // continues with one more slide in the same direction.
                        if (state == 11 && cursor == 2) {
                            if (slideDir == -1) {
                                sliding = true;
                                slideIndex = 4;
                                slideTimer = 0;
                                cursor++;
                                if (menuCount > 6) {
                                    if (cursor > menuCount - 1) {
                                        cursor = 0;
                                    }
                                } else if (cursor > menuCount - 1 && cursor >= 3) {
                                    cursor = 0;
                                }
                            } else if (slideDir == 1) {
                                sliding = true;
                                slideDir = 1;
                                slideIndex = 0;
                                slideTimer = 0;
                            }
                        }
                    }
                }
                if (state == 7) {
                    lastCursor = cursor;
                }
                updateCamera();
                return;
            case 13:
                // New game: clock, base location and fresh stats; nextHourRoll 0 lets
                // updateClockDay place every item due since 07:00 today.
                initClock();
                setLocation(2);
                resetStats();
                nextHourRoll = 0L;
                updateClockDay(lastHour);
                currentLevel = -1;
                loadLevel(0);
                checkPromptTimeout();
                return;
            case 15:
                // needRepaint is raised only in the last 3333 ms, when paint's own test (under
                // 5000 ms left) already holds, so the prompt label shows then; a key press sets
                // deadline to 0 to skip the splash.
                if (deadline - now < 3333L) {
                    needRepaint = true;
                }
                if (now > deadline) {
                    setState(4);
                    return;
                }
                return;
            case 16:
                // Continue: state 16 makes loadLevel put the pet back on the level's spawn tile.
                nextPrompt = now;
                loadLevel(currentLevel);
                checkPromptTimeout();
                return;
            case 19:
                updateCamera();
                return;
            case 35:
                // Lever: each step going down waits one tick; at frame 2 the reels start and the
                // lever reverses, and on the way back leverTimer++ makes each step take two ticks.
                if (animating && --leverTimer <= 0) {
                    leverTimer = 1;
                    leverFrame += leverDir;
                    if (leverFrame >= 2) {
                        rollDone = true;
                        for (int i = 2; i >= 0; i--) {
                            reelSymbols[i][1] = reelSymbols[i][0];
                            reelSymbols[i][0] = (short) (214 + randomInt(3));
                        }
                        bonusTimer = 3;
                        leverDir = -leverDir;
                    }
                    if (leverDir < 0) {
                        leverTimer++;
                        if (leverFrame <= 0) {
                            animating = false;
                        }
                    }
                }
                // Every 3 ticks each reel still running counts down; while its timer stays at 0 or
                // above it turns one symbol, so reels 0, 1 and 2 turn 5, 7 and 9 times.
                if (rollDone && --bonusTimer <= 0) {
                    bonusTimer = 3;
                    int settled = 1;
                    for (int i = 0; i < 3; i++) {
                        if (reelTimers[i] >= 0) {
                            reelTimers[i]--;
                        }
                        if (reelTimers[i] >= 0) {
                            settled = 0;
                            reelSymbols[i][1] = reelSymbols[i][0];
                            reelSymbols[i][0] = (short) (214 + randomInt(3));
                            // When a reel lands its symbol may be forced: reel 1 copies reel 0
                            // with chance biasA, otherwise it is redrawn until it differs; reel 2
                            // is considered only when reels 0 and 1 match and uses biasB the same
                            // way.
                            if (reelTimers[i] == 0) {
                                if (i == 1) {
                                    if (randomInt(100) < biasA) {
                                        reelSymbols[1][0] = reelSymbols[0][0];
                                        biasA -= 49;
                                    } else {
                                        while (reelSymbols[1][0] == reelSymbols[0][0]) {
                                            reelSymbols[1][0] = (short) (214 + randomInt(3));
                                        }
                                        biasA += 27;
                                    }
                                } else if (i == 2 && reelSymbols[1][0] == reelSymbols[0][0]) {
                                    if (randomInt(100) < biasB) {
                                        reelSymbols[2][0] = reelSymbols[1][0];
                                        biasB -= 61;
                                    } else {
                                        while (reelSymbols[2][0] == reelSymbols[1][0]) {
                                            reelSymbols[2][0] = (short) (214 + randomInt(3));
                                        }
                                        biasB += 21;
                                    }
                                }
                            }
                        }
                    }
                    // Payout once every reel has stopped: 1 for two matching left reels, 5 for
                    // three, times the symbol's rank (214 is 1, 216 is 3), so three 216s pay 15
                    // credits.
                    if (settled != 0) {
                        rollDone = false;
                        if (reelSymbols[0][0] == reelSymbols[1][0]) {
                            vibrate();
                            bonusCount = 1;
                            if (reelSymbols[1][0] == reelSymbols[2][0]) {
                                bonusCount = 5;
                            }
                            bonusCount *= reelSymbols[0][0] - 214 + 1;
                            // Coin 0 starts falling at once; coins 1..9 wait (50) until a falling
                            // coin reaches step 4 and launches the next one, reusing landed slots
                            // in a cycle of ten.
                            for (int i = 9; i > 0; i--) {
                                bonusGrid[i * 2] = 50;
                                bonusGrid[i * 2 + 1] = (byte) randomInt(50);
                            }
                            bonusGrid[0] = 0;
                            bonusLeft = bonusCount - 1;
                            coinsFalling = true;
                        }
                        // Nothing won: the soft keys come back at once.
                        if (bonusCount <= 0) {
                            setSlot(3);
                            setSlot(8);
                        }
                    }
                }
                // Each falling coin advances one step per tick and lands at step 10, adding one
                // credit; the last owed coin ends the payout and restores the soft keys.
                if (coinsFalling) {
                    for (int i = 9; i >= 0; i--) {
                        if (bonusGrid[i * 2] < 10 && bonusGrid[i * 2] >= 0) {
                            byte step = ++bonusGrid[i * 2];
                            if (step >= 10) {
                                profile[2]++;
                                bonusGrid[i * 2] = -1;
                                if (--bonusCount <= 0) {
                                    coinsFalling = false;
                                    setSlot(3);
                                    setSlot(8);
                                }
                            } else if (step == 4 && bonusLeft > 0) {
                                int next;
                                if ((next = i + 1) >= 10) {
                                    next = 0;
                                }
                                bonusGrid[next * 2] = 0;
                                bonusGrid[next * 2 + 1] = (byte) randomInt(50);
                                bonusLeft--;
                            }
                        }
                    }
                }
                return;
            case 36:
                updateSprites();
                return;
            case 48:
                input = nameMenuInput;
                break;
            case 51:
                input = textMenuInput;
                break;
            case 80:
                // The HTTP exchange runs inside the tick, so the tick thread waits for it.
                submitScore();
                return;
            case 90:
                // Saving waits for the tick after paint has shown the message.
                if (dialogShown) {
                    saveGame();
                    setState(nextState);
                    return;
                }
                return;
            default:
                return;
        }
        // The text input states give their input a timed update each tick.
        input.update(now);
    }

    /**
     * Switches screens. The first switch cleans up the state being left; the second prepares next
     * while state still holds the old value, which some cases test. Only then are prevState and
     * state updated, the radial menu rebuilt and the soft keys assigned for the new state.
     */
    private void setState(int next) {
        activeMenu = null;
        menuDirty = false;
        switch (state) {
            // Loading finished: its images are dropped before the splash image is loaded.
            case 3:
                imgLogo = null;
                imgPlate = null;
                imgBar = null;
                imgVolume = null;
                System.gc();
                try {
                    imgSplash = Image.createImage("/s.png");
                } catch (Exception e) {

                }
                break;
            case 4: case 10: case 11: case 49: case 50:
                returnState = state;
                break;
            case 5:
                menuDirty = true;
                break;
            case 8:
                menuDirty = true;
                saveSettings();
                break;
            // Leaving the splash: it is released and the common frame c.png loaded, which most
            // later screens draw behind them.
            case 15:
                imgSplash = null;
                System.gc();
                try {
                    imgFrame = Image.createImage("/c.png");
                } catch (Exception e) {

                }
                break;
            // Leaving the walk screen stops the pet, and a walking pet returns to location 2.
            case 19:
                dirX = 0;
                dirY = 0;
                if (location == 1) {
                    setLocation(2);
                }
                break;
            case 47:
                blinkCounter = -1;
                break;
            // Typed text is copied out of the input as its entry screen is left.
            case 48:
                playerName = nameMenuInput.text.toString();
                break;
            case 51:
                petText = textMenuInput.text.toString();
                break;
            default:
                break;
        }
        switch (next) {
            case 3:
                loadStep = 0;
                break;
            case 4:
                activeMenu = menuHome;
                System.gc();
                loadImage(0);
                menuY = 8;
                // Entry 160 (continue) is hidden without a save, and 161 (send score) also while
                // the pet is in location 14.
                menuHome.setHidden(160, savedSlot < 0);
                menuHome.setHidden(161, location == 14 || savedSlot < 0);
                // Arriving from the splash, the save dialog or the score result with a save
                // present preselects entry 1.
                if (savedSlot >= 0 && (state == 15 || state == 90 || state == 83)) {
                    activeMenu.selected = 1;
                    menuDirty = true;
                }
                layoutMenu(menuHome, false);
                menuX = (128 - activeMenu.width) / 2;
                menuDirty = true;
                break;
            case 5:
                initScroll(200, 120, 160);
                break;
            case 8:
                activeMenu = menuOptions;
                menuOptions.maxRows = 12;
                // saveOptions(true) refreshes the three on/off entries before layout.
                saveOptions(true);
                layoutMenu(menuOptions, true);
                menuX = (128 - activeMenu.width) / 2 + 2;
                menuY = (160 - activeMenu.height) / 2;
                menuDirty = false;
                break;
            case 10:
                activeMenu = menuInGame;
                layoutMenu(menuInGame, true);
                menuX = (128 - activeMenu.width) / 2;
                menuY = (160 - activeMenu.height) / 2;
                break;
            case 15:
                playMusic(0);
                deadline = now + 10000L;
                break;
            case 18:
                updateAge();
                break;
            case 23:
                setScroll(203, 100);
                break;
            case 35:
                animating = false;
                rollDone = false;
                shuffleReels();
                break;
            case 36:
                initCatch();
                break;
            // All three text states reload both inputs from the stored strings, so editing starts
            // from the last accepted text.
            case 47:
            case 48:
            case 51:
                nameMenuInput.setText(playerName);
                textMenuInput.setText(petText);
                break;
            case 49:
                // Country list: auto-repeat restarts at 300 ms and the stored choice is
                // preselected.
                repeatDelay = 300;
                activeMenu = menuCountry;
                layoutMenu(activeMenu, false);
                menuX = (128 - activeMenu.width) / 2;
                menuY = (160 - activeMenu.height) / 2;
                if (profile[1] >= 0) {
                    menuCountry.selected = profile[1];
                    menuDirty = true;
                    menuCountry.refresh(false);
                } else {
                    menuCountry.selected = 0;
                }
                break;
            case 50:
                activeMenu = menuGender;
                layoutMenu(activeMenu, false);
                menuX = (128 - activeMenu.width) / 2;
                menuY = (160 - activeMenu.height) / 2;
                menuDirty = true;
                if (profile[0] >= 0) {
                    menuGender.selected = profile[0];
                } else {
                    menuGender.selected = 0;
                }
                break;
            case 70:
                setScroll(198, 85);
                break;
            case 75:
                blinkCounter = 50;
                setScroll(199, 85);
                break;
            case 80:
                setScroll(189, 106);
                break;
            case 81:
                setScroll(194, 85);
                break;
            case 82:
                setScroll(190, 116);
                break;
            case 83:
                setScroll(191, 116);
                break;
            case 90:
                dialogShown = false;
                break;
            case 95:
                activeMenu = menuLanguage;
                layoutMenu(menuLanguage, true);
                // The current language is preselected except when the menu appears straight after
                // loading.
                if (prevState != 3) {
                    activeMenu.selected = language;
                    menuDirty = true;
                }
                menuX = (128 - activeMenu.width) / 2 + 2;
                menuY = (160 - activeMenu.height) / 2;
                break;
            default:
                break;
        }
        if (activeMenu != null) {
            layoutMenu(activeMenu, false);
        }
        // Every switch repaints the slow layer once.
        needRepaint = true;
        prevState = state;
        state = next;
        setupMenu();
        applyMenuMode();
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Clearing keysDown keeps keys released while the canvas was hidden from staying down.
     */
    public final void resume() {
        needRepaint = true;
        paused = false;
        keysDown = 0;
    }

    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }

    /**
     * Key events only toggle bits; the tick thread reads them in handleInput, and unknown codes
     * are ignored.
     */
    public final void keyPressed(int key) {
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            if (key == keyCodes[i]) {
                keysDown |= keyMasks[i];
                return;
            }
        }
    }

    public final void keyReleased(int key) {
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            if (key == keyCodes[i]) {
                keysDown &= ~keyMasks[i];
                return;
            }
        }
    }

    /**
     * Main loop: polls every 50 ms and runs a tick once 62 ms have passed and the game is not
     * paused. State 1 stops the loop, stops music and ends the application through
     * GM.instance.notifyDestroyed.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        while (!stopped && thread == gameThread) {
            now = System.currentTimeMillis();
            if (now >= nextFrameTime && !paused) {
                nextFrameTime = now + 62L;
                soundStarted = false;
                if (musicPlaying && now > musicEnd) {
                    musicPlaying = false;
                }
                if (state == 1) {
                    stopped = true;
                    stopMusic();
                    gameThread = null;
                    GM.instance.notifyDestroyed();
                } else {
                    // While the music flag is on, start is called on the current player every
                    // tick.
                    if (musicPlaying) {
                        try {
                            players[trackIndex].start();
                        } catch (Exception e) {

                        }
                    }
                    // Input, update, then paint; serviceRepaints waits for paint to finish before
                    // the next tick changes the data it draws.
                    handleInput();
                    updateFrame();
                    repaint();
                    serviceRepaints();
                }
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {

            }
        }
    }

    private void loadImage(int idx) {
        try {
            images[idx] = Image.createImage(new StringBuffer().append("/").append(idx).append(".png").toString());
        } catch (Exception e) {

        }
    }

    /**
     * Moves the pet to the level's spawn tile and snaps the camera only when the level changes or
     * when continuing (state 16); the level's item marks are rebuilt every time.
     */
    private void loadLevel(int level) {
        if (level != currentLevel || state == 16) {
            mapW = 128;
            mapH = 320;
            currentLevel = level;
            petX = spawnPos[currentLevel * 2];
            petY = spawnPos[currentLevel * 2 + 1];
            computeTile(petX, petY);
            focusX = tileX;
            focusY = tileY;
            updateCamera();
            drawX = camX;
            drawY = camY;
        }
        rebuildMap();
    }

    /**
     * Divides a signed random int by Integer.MAX_VALUE / n and drops the sign; n of 0 or less
     * gives 0.
     */
    private static int randomInt(int n) {
        if (n > 0) {
            return Math.abs(rng.nextInt() / (Integer.MAX_VALUE / n));
        }
        return 0;
    }

    /**
     * The first switch applies the effect of leaving the current location, e.g. leaving 7 applies
     * happiness row 4 and leaving 11 applies hunger row 9 and hides the item bubble. The second
     * starts the new location's animation; 1, 2 and 3 also become subState, which one-shot
     * animations return to.
     */
    private void setLocation(int loc) {
        switch (location) {
            case 1:
                subState = 2;
                dirX = -3;
                dirY = 3;
                break;
            case 3:
                menuIcons[3] = 28;
                break;
            case 7:
                applyHappy(4);
                break;
            case 8:
                applyHappy(3);
                break;
            case 9:
            case 19:
            case 20:
                applyHappy(2);
                break;
            case 10:
            case 17:
                applyHappy(0);
                break;
            case 11:
                applyHunger(9);
                itemUsed = false;
                break;
            case 15:
                applyHappy(1);
                break;
            case 16:
            case 18:
                applyHappy(5);
                break;
            default:
                break;
        }
        switch (loc) {
            // Walking picks one of four animations by diagonal: 16 down-right, 18 up-right, 15
            // down-left, 17 up-left.
            case 1: {
                    int next;
                    if (dirX > 0) {
                        if (dirY > 0) {
                            next = 16;
                        } else {
                            next = 18;
                        }
                    } else if (dirY > 0) {
                        next = 15;
                    } else {
                        next = 17;
                    }
                    setFrame(next);
                    subState = loc;
                    break;
                }
            case 2:
                setFrame(7);
                subState = loc;
                break;
            case 3:
                setFrame(12);
                if (state == 7) {
                    menuIcons[3] = 29;
                }
                subState = loc;
                break;
            case 4:
                setFrame(13);
                break;
            case 5:
                setFrame(4);
                break;
            case 6:
                setFrame(0);
                break;
            case 7:
                setFrame(14);
                break;
            case 8:
                setFrame(10);
                break;
            case 9:
                setFrame(3);
                break;
            case 10:
            case 15:
                setFrame(5);
                break;
            case 11:
                setFrame(6);
                break;
            case 13:
                setFrame(9);
                break;
            // Location 14 has no animation: drawMap shows a fixed image, and the pet's age stops
            // at this time.
            case 14:
                hospitalSince = now;
                break;
            case 16:
                setFrame(11);
                break;
            case 17:
                setFrame(19);
                break;
            case 18:
                setFrame(8);
                break;
            case 19:
                setFrame(1);
                break;
            case 20:
                setFrame(2);
                break;
            default:
                break;
        }
        location = loc;
    }

    /**
     * The first item roll is 15 minutes away.
     */
    private void initClock() {
        Calendar instance = Calendar.getInstance();
        lastHour = instance.get(Calendar.HOUR_OF_DAY);
        nextHourRoll = now + 900000L;
        hourNext = instance.get(Calendar.HOUR_OF_DAY);
        // The first idle check is due at once.
        nextPrompt = now;
    }

    /**
     * Per-tick clock work. The blink flag flips every fourth tick; every 5 seconds items expire
     * and, unless the pet is in location 14, the hour is checked. A new hour applies that hour's
     * needs; otherwise a due idle check, a sickness hint or, during 08..17, a 15-minute item spawn
     * is handled, at most one of them per check.
     */
    private void updateTime() {
        if (--blinkTimer < 0) {
            blinkTimer = 3;
            blink = !blink;
        }
        if (now > nextTick) {
            nextTick = now + 5000L;
            expireItems();
            if (location != 14) {
                // Five days (432000000 ms) with every stat at 0 end in location 14.
                if (unhappy && now - unhappySince > 432000000L) {
                    setLocation(14);
                }
                hourNext = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Midnight is kept as 24, matching the 1..24 range of hourIndex.
                if (hourNext == 0) {
                    hourNext = 24;
                }
                if (hourNext != lastHour) {
                    int changed = 0;
                    // Illness roll, at most once per new hour: 40 percent makes the pet sick and
                    // blocks the next roll for 56 hours; a miss allows another roll 3 hours later.
                    if (!isSick && now > nextRandomEvent && location != 3) {
                        if (randomInt(100) < 40) {
                            nextRandomEvent = now + 201600000L;
                            applyHunger(2);
                        } else {
                            nextRandomEvent += 10800000L;
                        }
                    }
                    // At 07:00 the lottery restarts with eight new items and the map marks are
                    // rebuilt.
                    if (hourNext == 7) {
                        fastForward(now);
                        rebuildMap();
                        changed = 1;
                    }
                    int val;
                    // 07..08 and 21..22: hunger row 7 unless in location 3. 09..20: location 3
                    // ends, otherwise row 7. 23..06: a pet in location 2 gets row 7 and moves to
                    // location 3.
                    if (hourNext >= 7 && hourNext < 9) {
                        switch (location) {
                            case 3:
                                val = 1;
                                break;
                            default:
                                applyHunger(7);
                                val = 1;
                                break;
                        }
                        changed = val;
                    } else if (hourNext >= 9 && hourNext < 21) {
                        switch (location) {
                            case 3:
                                setLocation(2);
                                break;
                            default:
                                applyHunger(7);
                                break;
                        }
                        val = 1;
                        changed = val;
                    } else if (hourNext >= 21 && hourNext < 23) {
                        switch (location) {
                            case 3:
                                val = 1;
                                break;
                            default:
                                applyHunger(7);
                                val = 1;
                                break;
                        }
                        changed = val;
                    } else {
                        switch (location) {
                            case 2:
                                applyHunger(7);
                                setLocation(3);
                                val = 1;
                                changed = val;
                                break;
                            case 3:
                                val = 1;
                                changed = val;
                                break;
                            default:
                                break;
                        }
                    }
                    // lastHour advances only when a band handled the hour; in 23..06 with the pet
                    // outside locations 2 and 3 the hour is tried again at the next check.
                    if (changed != 0) {
                        lastHour = hourNext;
                        return;
                    }
                } else if (now > nextPrompt && state != 19) {
                    // Idle check every 60 s in location 2: with all stats at least 50, daytime and
                    // healthy, animation 13 plays and the count resets; otherwise animation 5
                    // plays up to three times in a row, then 6.
                    if (location == 2) {
                        int allHigh = 1;
                        for (int i = 4; i >= 0; i--) {
                            if (stats[i] < 50) {
                                allHigh = 0;
                                break;
                            }
                        }
                        if (allHigh != 0 && hourNext >= 9 && hourNext < 21 && !isSick) {
                            setLocation(13);
                            promptCount = 0;
                        } else if (promptCount < 3) {
                            setLocation(5);
                            promptCount++;
                        } else {
                            setLocation(6);
                        }
                        nextPrompt = now + 60000L;
                        nextHint = now + 30000L;
                        return;
                    }
                } else {
                    // Hint 30 s after an idle check and then every 60 s: a sick pet in location 2
                    // plays animation 4.
                    if (now > nextHint) {
                        if (isSick) {
                            switch (location) {
                                case 2:
                                    setLocation(4);
                                    break;
                                default:
                                    break;
                            }
                        }
                        nextHint = now + 60000L;
                        return;
                    }
                    // Daytime spawn: one item every 15 minutes between 08:00 and 18:00.
                    if (hourNext >= 8 && hourNext < 18 && now > nextHourRoll) {
                        spawnItem(now);
                        // A used-up lottery starts over through resetSlots, which frees every item.
                        rebuildMap();
                    }
                }
            }
        }
    }

    /**
     * Maps a pixel point to the staggered diamond grid. Each 16 x 16 block holds one diamond on
     * odd row row * 2 + 1; points outside it belong to the row above or below, one column right on
     * the block's right half, and points exactly on the upper edges go outward. Example: (40, 24)
     * is block (2, 1) with dx 1, dy 1, so tile column 2, row 3.
     */
    private void computeTile(int x, int y) {
        int col = x / 16;
        int row = y / 16;
        int dx = x % 16;
        int dy = y % 16;
        dx -= 7;
        dy -= 7;
        if (Math.abs(dx) + Math.abs(dy) == 8 && dy <= 0) {
            dy--;
        }
        int tx;
        if (Math.abs(dx) + Math.abs(dy) <= 8) {
            tx = row * 2 + 1;
        } else {
            tx = row * 2 + 1 + sign(dy);
            if (dx > 0) {
                col++;
            }
        }
        tileX = col;
        tileY = tx;
    }

    /**
     * Per-tick pet logic: step the animation, act for the location, then run the clock. Walking
     * moves 3 px per axis per tick and a -1 tile pushes the pet back. On floor it looks for an
     * item on the four diagonal neighbours whose centre lies within sqrt(113), about 10.6 px;
     * stepping onto an item tile picks it up directly.
     */
    private void updatePlay() {
        stepAnimation();
        switch (location) {
            case 1: {
                    if (dirX == 0 && dirY == 0) {
                        break;
                    }
                    petX += dirX;
                    petY += dirY;
                    computeTile(petX, petY);
                    byte tile = tileMaps[currentLevel][tileX + tileY * 17];
                    int hitX = -1;
                    int hitY = -1;
                    if (tile == -1) {
                        petX -= dirX;
                        petY -= dirY;
                    } else {
                        focusX = tileX;
                        focusY = tileY;
                        if (tile <= 0) {
                            int startX = tileX;
                            int startY = tileY - 1;
                            // On staggered rows the diagonal neighbours of column c are columns c
                            // and c + 1 for odd rows, c - 1 and c for even rows.
                            if (tileY % 2 == 0) {
                                startX--;
                            }
                            for (int cx = startX; cx < startX + 2; cx++) {
                                for (int cy = startY; cy <= startY + 2; cy += 2) {
                                    int tx = cx;
                                    if (cx == tileX && cy == tileY) {
                                        if (tileY % 2 != 0) {
                                            tx++;
                                        } else {
                                            tx--;
                                        }
                                    }
                                    if (tx >= 0 && tx < 17 && cy >= 0 && cy < 41 && tileMaps[currentLevel][tx + cy * 17] > 0) {
                                        // Item centre: x = column * 16 + 8 (8 less on even rows),
                                        // y = row * 8.
                                        int ix = cx * 16 + 8;
                                        int iy = cy * 16 / 2;
                                        if (cy % 2 == 0) {
                                            ix -= 8;
                                        }
                                        if ((petX - ix) * (petX - ix) + (petY - iy) * (petY - iy) <= 113) {
                                            hitX = tx;
                                            hitY = cy;
                                            break;
                                        }
                                    }
                                }
                                if (hitX >= 0) {
                                    break;
                                }
                            }
                        } else {
                            hitX = tileX;
                            hitY = tileY;
                        }
                    }
                    // Pickup: sound, tile cleared, item slot freed, and location 11 shows the
                    // bubble with the item.
                    if (hitX >= 0) {
                        playTrack(2, 1);
                        byte slot = tileMaps[currentLevel][hitX + hitY * 17];
                        tileMaps[currentLevel][hitX + hitY * 17] = 0;
                        int base = (slot - 1) * 4;
                        byte kind = itemTable[base + 0];
                        setLocation(11);
                        itemType = kind;
                        // Kinds below 56 are stock counted in stockLevels, capped at 99; kinds
                        // 56..59 add 1, 2, 5 or 10 credits instead.
                        if (itemType < 56) {
                            if (++stockLevels[kind] > 99) {
                                stockLevels[kind] = 99;
                            }
                        } else {
                            switch (itemType) {
                                case 56:
                                    profile[2] += 1;
                                    break;
                                case 57:
                                    profile[2] += 2;
                                    break;
                                case 58:
                                    profile[2] += 5;
                                    break;
                                case 59:
                                    profile[2] += 10;
                                    break;
                                default:
                                    break;
                            }
                        }
                        itemUsed = true;
                        itemTable[base + 0] = -1;
                    }
                    break;
                }
            // These one-shot animations end after one full pass: frameCur is at frameCount - 2
            // with frameTick 1 only right after stepAnimation wrapped around.
            case 4: case 5: case 6: case 11: case 13:
                if (frameCur == frameCount - 2 && frameTick == 1) {
                    setLocation(subState);
                }
                break;
            // Activity animations go to location 11 after one pass, which in turn returns to
            // subState.
            case 7: case 8: case 9: case 10: case 15:
            case 16: case 17: case 18:
                if (frameCur == frameCount - 2 && frameTick == 1) {
                    setLocation(11);
                }
                break;
            // Animations 19 and 20 run two passes before ending.
            case 19: case 20:
                if (frameCur == frameCount - 2 && frameTick == 1 && loopCount > 1) {
                    setLocation(11);
                }
                break;
            default:
                break;
        }
        updateTime();
    }

    /**
     * Adds row offset of deltas to the five stats, clamping to 0..99 (95 + 10 gives 99). The pet
     * is unhappy when every stat ends at 0, and unhappySince is set only on the change into that
     * condition.
     */
    private void adjustStats(byte[] deltas, int offset) {
        int baseIdx = offset * 5;
        boolean allZero = true;
        for (int i = 4; i >= 0; i--) {
            int v;
            if ((v = stats[i] + deltas[baseIdx + i]) <= 0) {
                v = 0;
            } else {
                allZero = false;
            }
            if (v >= 100) {
                v = 99;
            }
            stats[i] = (byte) v;
        }
        if (allZero && !unhappy) {
            unhappySince = now;
        }
        unhappy = allZero;
    }

    /**
     * Row 5 also cures illness and pushes the next illness roll 56 hours away.
     */
    private void applyHappy(int i) {
        switch (i) {
            case 5:
                isSick = false;
                nextRandomEvent = now + 201600000L;
                break;
            default:
                break;
        }
        adjustStats(happyDeltas, i);
    }

    /**
     * Row 1 also costs one credit when there is one; row 2 makes the pet sick.
     */
    private void applyHunger(int i) {
        switch (i) {
            case 1:
                if (profile[2] > 0) {
                    profile[2]--;
                }
                break;
            case 2:
                isSick = true;
                break;
            default:
                break;
        }
        adjustStats(hungerDeltas, i);
    }

    private void drawBackground(Graphics graphics) {
        graphics.drawImage(imgFrame, 0, 0, 20);
    }

    /**
     * Two layers: the slow part (menus, text boxes, status screen) is drawn only while needRepaint
     * is set, the fast part every frame, and the soft keys last with the full clip.
     */
    public final void paint(Graphics graphics) {
        if (needRepaint) {
            switch (state) {
                case 4:
                    drawBackground(graphics);
                    drawMenuPanel(graphics, activeMenu, menuX, menuY, true, false);
                    break;
                case 5:
                    drawBackground(graphics);
                    drawScroll(graphics, 65, 5, 1, colorNormal);
                    break;
                case 8:
                    if (returnState == 4) {
                        graphics.drawImage(imgFrame, 0, 0, 20);
                    } else {
                        drawMap(graphics);
                    }
                    drawMenu(graphics, activeMenu, menuX, menuY, false);
                    break;
                case 10:
                    drawMap(graphics);
                    drawMenu(graphics, activeMenu, menuX, menuY, false);
                    break;
                case 15:
                    graphics.drawImage(imgSplash, 0, 0, 20);
                    if (deadline - now < 5000L) {
                        drawLabel(graphics, 158, 5, 132, 4, 12288);
                    }
                    break;
                // Status screen: each stat bar shows the fill image clipped to barW * stat / 100,
                // so a 40 px bar at stat 51 shows 20 px.
                case 18: {
                    graphics.drawImage(imgFrame, 0, 0, 20);
                    int width = images[102].getWidth();
                    int height = images[102].getHeight();
                    graphics.drawImage(images[102], (128 - width) / 2, 7 + height / 2, 6);
                    drawFrame(graphics, 35, -5, 7, 0);
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawImage(images[94], 20, 48, 3);
                    drawNumber(graphics, petAge, 38, 42, 4, false, colorHighlight);
                    graphics.drawImage(images[96], 20, 73, 3);
                    drawNumber(graphics, profile[2], 38, 67, 4, false, colorHighlight);
                    for (int i = 4; i >= 0; i--) {
                        short sx = buttonPos[i * 2];
                        short sy = buttonPos[i * 2 + 1];
                        graphics.drawImage(images[101], sx, sy, 20);
                        graphics.drawImage(images[buttonIds[i]], sx + 11, sy + 6 + images[buttonIds[i]].getHeight() / 2, 3);
                        int barW = images[103].getWidth();
                        int barH = images[103].getHeight();
                        int fillW = barW * stats[i] / 100;
                        graphics.drawImage(images[103], sx + 22, sy + 8, 20);
                        graphics.setClip(sx + 22, sy + 8, fillW, barH);
                        graphics.drawImage(images[95], sx + 22, sy + 8, 20);
                        graphics.setClip(0, 0, 128, 160);
                    }
                    setFont(colorHighlight);
                    drawString(graphics, (128 - width) / 2 + 12, 2 + height / 2, playerName, 0, playerName.length());
                    break;
                }
                case 23:
                    drawMap(graphics);
                    drawCenteredText(graphics, 64, 80, colorNormal);
                    break;
                case 49: case 50:
                    drawInputScreen(graphics, -1, false);
                    graphics.setClip(0, 0, 128, 160);
                    drawMenu(graphics, activeMenu, menuX, menuY, false);
                    break;
                case 70:
                    drawBackground(graphics);
                    drawCenteredText(graphics, 64, 80, colorNormal);
                    break;
                case 75:
                    drawInputScreen(graphics, -1, false);
                    drawScroll(graphics, 64, 53, 1, colorNormal);
                    break;
                case 80: case 81:
                    drawBackground(graphics);
                    drawCenteredText(graphics, 64, 80, colorNormal);
                    break;
                case 82: {
                    drawBackground(graphics);
                    int ty = (160 + listHeight) / 2 - 12 - 12 - 12 - 12;
                    drawCenteredText(graphics, 63, 80, colorNormal);
                    drawLabel(graphics, 192, 64, ty, 1, colorNormal);
                    setFont(colorHighlight);
                    ty += 12;
                    drawString(graphics, (128 - drawString(null, 0, 0, resultText.toString(), 0, resultText.length())) / 2, ty, resultText.toString(), 0, resultText.length());
                    ty += 12;
                    drawLabel(graphics, 193, 64, ty, 1, colorNormal);
                    setFont(colorHighlight);
                    ty += 12;
                    drawString(graphics, (128 - drawString(null, 0, 0, playerId.toString(), 0, playerId.length())) / 2, ty, playerId.toString(), 0, playerId.length());
                    break;
                }
                case 83:
                    drawBackground(graphics);
                    drawCenteredText(graphics, 63, 80, colorNormal);
                    break;
                default:
                    break;
            }
            needRepaint = false;
        }
        switch (state) {
            case 3: {
                    graphics.setColor(11066099);
                    graphics.fillRect(0, 0, 128, 160);
                    graphics.drawImage(imgPlate, 64, 5, 17);
                    int logoY = 5 + (imgPlate.getHeight() + 15);
                    graphics.drawImage(imgLogo, 64, logoY, 17);
                    int volumeY = logoY + (imgLogo.getHeight() + 10);
                    graphics.drawImage(imgVolume, 64, volumeY, 17);
                    imgVolume.getHeight();
                    graphics.setColor(0);
                    graphics.drawRect(25, 110, 78, 5);
                    // Loading bar: 78 * loadStep / 4 px, so 39 after two steps.
                    graphics.fillRect(25, 110, 78 * loadStep / 4, 5);
                    graphics.drawImage(imgBar, 64, 155, 33);
                    break;
                }
            case 4:
                drawMenuItems(graphics, activeMenu, menuX, menuY, true);
                break;
            case 7: case 11: case 14: case 27: case 28:
                drawMap(graphics);
                drawMenuBar(graphics);
                break;
            case 19:
                drawMap(graphics);
                break;
            case 35: {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawImage(imgFrame, 0, 0, 20);
                    // Credits end at x 123 and the coin icon is placed left of the width returned.
                    int creditsW = drawNumber(graphics, profile[2], 123, 8, 8, false, 0);
                    graphics.drawImage(images[96], 120 - creditsW, 5, 24);
                    int color;
                    // While coins fall the payout number alternates fonts every frame.
                    if (coinsFalling) {
                        if (cursorColor == colorNormal) {
                            color = colorHighlight;
                        } else {
                            color = colorNormal;
                        }
                    } else {
                        color = colorNormal;
                    }
                    cursorColor = color;
                    graphics.drawImage(images[223], 33, 25, 20);
                    drawLabel(graphics, 201, 41, 30, 4, colorNormal);
                    drawNumber(graphics, bonusCount, 73, 30, 4, false, cursorColor);
                    graphics.drawImage(images[213], 24, 40, 20);
                    graphics.drawImage(images[31 + leverFrame], 99, 40 + images[213].getHeight(), 36);
                    // Lit lamps when the first two, or all three, reels match and the reels have
                    // stopped.
                    if (!rollDone && reelSymbols[0][0] == reelSymbols[1][0]) {
                        graphics.drawImage(images[217], 37, 91, 20);
                        graphics.drawImage(images[219], 56, 91, 20);
                    } else {
                        graphics.drawImage(images[218], 37, 90, 20);
                        graphics.drawImage(images[220], 56, 90, 20);
                    }
                    if (!rollDone && reelSymbols[0][0] == reelSymbols[1][0] && reelSymbols[1][0] == reelSymbols[2][0]) {
                        graphics.drawImage(images[221], 73, 91, 20);
                    } else {
                        graphics.drawImage(images[222], 73, 90, 20);
                    }
                    if (coinsFalling) {
                        for (int i = 9; i >= 0; i--) {
                            int coinFrame = 0;
                            byte step;
                            if ((step = bonusGrid[i * 2]) >= 0) {
                                if (step > 7) {
                                    coinFrame = 2;
                                } else if (step > 4) {
                                    coinFrame = 1;
                                }
                                int coinX = 37 + bonusGrid[i * 2 + 1];
                                // Coins accelerate: y = 125 + step * step / 2, so step 4 is at 133
                                // and step 9 at 165, below the screen.
                                int coinY = 125 + step * step / 2;
                                Image coin = images[12 + coinFrame];
                                graphics.drawImage(coin, coinX, coinY, 20);
                                graphics.drawImage(images[224 + step % 7], coinX + coin.getWidth() / 2, coinY + 3, 33);
                            }
                        }
                    }
                    // The reel window clip shows one row; a turning reel is drawn 9 px higher on
                    // two of every three ticks.
                    graphics.setClip(43, 64, 45, 18);
                    for (int reel = 2; reel >= 0; reel--) {
                        int offY = 28;
                        if (rollDone && reelTimers[reel] >= 0 && bonusTimer > 1) {
                            offY -= 9;
                        }
                        for (int row = 1; row >= 0; row--) {
                            graphics.drawImage(images[reelSymbols[reel][row]], 44 + reel * 15, 40 + offY + row * 15 + randomInt(1), 20);
                        }
                    }
                    break;
                }
            case 36: {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawImage(imgFrame, 0, 0, 20);
                    // After a hit the catcher blinks with a 200 ms phase for ten drawn frames.
                    if (flashTimer > 0 && now / 200L % 2L == 0L) {
                        flashTimer--;
                    } else {
                        graphics.drawImage(images[4], spriteX, spriteY, 3);
                    }
                    int base = 0;
                    for (int i = 0; i < spriteCount; i++) {
                        if (spriteSlots[base + 0] >= 0) {
                            graphics.drawImage(images[spriteTypes[spriteSlots[base + 0]]], spriteSlots[base + 1], spriteSlots[base + 2], 3);
                        }
                        base += 4;
                    }
                    setFont(colorHighlight);
                    int lifeW = images[97].getWidth() + 2;
                    for (int i = 0; i < livesLeft; i++) {
                        graphics.drawImage(images[97], 5 + lifeW * i, 6, 20);
                    }
                    graphics.setColor(0);
                    graphics.drawRect(15, 154, 98, 4);
                    graphics.setColor(65280);
                    // Time bar width is 96 * framesLeft / roundFrames.
                    graphics.fillRect(16, 155, 96 * framesLeft / roundFrames, 3);
                    break;
                }
            case 47:
                drawInputScreen(graphics, menuIndex, false);
                break;
            case 48:
                drawInputScreen(graphics, -1, true);
                break;
            case 51:
                drawSelect(graphics);
                break;
            case 60: {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawImage(imgFrame, 0, 0, 20);
                    // With no lives left only the failure message is shown.
                    if (livesGone()) {
                        setFont(colorNormal);
                        drawBox(graphics, 14, 60, 100, 35);
                        drawLabel(graphics, 197, 64, 73, 1, colorNormal);
                        break;
                    }
                    drawBox(graphics, 2, 40, 124, 80);
                    setFont(colorHighlight);
                    drawLabel(graphics, 195, 64, 55, 1, colorNormal);
                    drawLabel(graphics, 196, 64, 75, 1, colorNormal);
                    graphics.setClip(0, 0, 128, 160);
                    int total = caughtItems + caughtCoins;
                    // Coins and items are centred as one row, coins 17 px apart and then items 24
                    // px apart: two coins and one item give half 20 and x 44, 61 and 85.
                    int half = ((caughtCoins - 1) * 17 + caughtItems * 24) / 2;
                    int idx = 0;
                    int offX = 0;
                    for (; idx < caughtCoins; idx++) {
                        graphics.drawImage(images[spriteTypes[idx]], 64 - half + offX, 98, 3);
                        offX += 17;
                    }
                    int itemOffX = offX - 17;
                    for (; idx < total; idx++) {
                        itemOffX += 24;
                        graphics.drawImage(images[spriteTypes[idx]], 64 - half + itemOffX, 98, 3);
                    }
                    break;
                }
            case 90: {
                    int textW = measureItem(202);
                    drawBox(graphics, (128 - textW) / 2 - 10, 69, textW + 10 + 10, 22);
                    drawLabel(graphics, 202, 64, 75, 1, colorHighlight);
                    // Marks the dialog as shown so the next tick saves.
                    dialogShown = true;
                    break;
                }
            case 95:
                // The language menu draws over the loading colour at startup, the frame when
                // opened from home, and the map otherwise.
                if (prevState == 3) {
                    graphics.setColor(11066099);
                    graphics.fillRect(0, 0, 128, 160);
                } else if (returnState == 4) {
                    graphics.drawImage(imgFrame, 0, 0, 20);
                } else {
                    drawMap(graphics);
                }
                drawMenu(graphics, activeMenu, menuX, menuY, false);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 128, 160);
        drawSlots(graphics);
    }

    /**
     * Draws the level: background colour, decorations overlapping the screen, then tile rows from
     * one before the tile under the view's corner, items with their shadows, the pet after its own
     * row, and the HUD with the stat average bar and the item bubble.
     */
    private void drawMap(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(bgColors[currentLevel]);
        graphics.fillRect(0, 0, 128, 160);
        for (int i = mapData[currentLevel].length / 3 - 1; i >= 0; i--) {
            short s = mapData[currentLevel][i * 3 + 0];
            int sx = mapData[currentLevel][i * 3 + 1] - drawX;
            int sy = mapData[currentLevel][i * 3 + 2] - drawY;
            int sw = spriteSize[s * 2 + 0];
            int sh = spriteSize[s * 2 + 1];
            // Both products are negative only when sx < 128 and sx + sw > 0 (likewise for y), that
            // is when the sprite overlaps the screen.
            if ((128 - sx) * (0 - (sx + sw)) < 0 && (160 - sy) * (0 - (sy + sh)) < 0) {
                graphics.drawImage(images[112 + s], sx, sy, 20);
            }
        }
        computeTile(drawX, drawY);
        int startCol = tileX - 1;
        int startRow = tileY - 1;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        int col = startCol;
        int row = startRow;
        int baseX = col * 16 - drawX;
        // Row r is centred at y = r * 8; even rows are shifted 8 px left.
        int rowY = row * 16 / 2 - 8 - drawY;
        for (int r = viewRadiusY; r >= 0; r--) {
            int x = baseX;
            if (row % 2 == 0) {
                x -= 8;
            }
            int rowBase = row * 17;
            for (int n = viewRadiusX; n >= 0; n--) {
                if (tileMaps[currentLevel][col + rowBase] > 0) {
                    int item = tileMaps[currentLevel][col + rowBase] - 1;
                    // items about to expire blink
                    if (itemTimers[item] - now > 300000L || !blink) {
                        graphics.drawImage(images[209], x + 8 - 1, rowY + 8 + 7, 3);
                        graphics.drawImage(images[208], x + 8, rowY + 8, 3);
                    }
                }
                if (++col >= 17) {
                    break;
                }
                x += 16;
            }
            // Drawing the pet after its own tile row lets rows further down cover it.
            if (row == focusY) {
                if (location == 14) {
                    graphics.drawImage(images[231], petX - 30 - drawX, petY - 60 - drawY, 20);
                } else {
                    drawFrame(graphics, petX - 70 - drawX, petY - 80 - drawY, animIndex, frameCur);
                    graphics.setClip(0, 0, 128, 160);
                }
            }
            if (++row >= 41) {
                break;
            }
            col = startCol;
            rowY += 8;
        }
        Image image = images[22];
        int hudX = 128 - image.getWidth();
        int width = images[27].getWidth();
        int height = images[27].getHeight();
        graphics.drawImage(image, hudX, 0, 20);
        graphics.drawImage(images[0], hudX + 64, 19, 3);
        int sum = 0;
        for (int i = 4; i >= 0; i--) {
            sum += stats[i];
        }
        // The HUD fill is the stat average as a percentage of the bar width.
        int fillW = width * sum / 5 / 100;
        graphics.drawImage(images[27], hudX + 5, 7, 20);
        graphics.setClip(hudX + 5, 7, fillW, height);
        graphics.drawImage(images[20], hudX + 5, 7, 20);
        graphics.setClip(0, 0, 128, 160);
        if (itemUsed) {
            int bubbleY = petY - 40 - drawY;
            Image bubble = images[5];
            // The bubble's top is kept on screen.
            if (bubbleY < bubble.getHeight() / 2) {
                bubbleY = bubble.getHeight() / 2;
            }
            graphics.drawImage(bubble, petX - drawX, bubbleY, 3);
            graphics.drawImage(images[34 + itemType], petX - drawX, bubbleY, 3);
        }
    }

    /**
     * Draws the six-place menu ring centred at (64, 185), mostly below the screen. Place 0 shows
     * the cursor entry, place 1 the next and place 5 the previous; the loop starts at place 3 with
     * entry cursor + 3 and walks both down, wrapping the entry index as the cursor wraps.
     */
    private void drawMenuBar(Graphics graphics) {
        if (location != 14) {
            int slot = cursor + 3;
            int pos = 3;
            for (int n = 5; n >= 0; n--) {
                int x;
                int baseY;
                byte[] path;
                int pathIdx;
                if (sliding) {
                    x = 64 + petPosPath[(pos * 5 + slideIndex) * 2];
                    baseY = 185;
                    path = petPosPath;
                    pathIdx = pos * 5 + slideIndex;
                } else {
                    x = 64 + petPos[pos * 2];
                    baseY = 185;
                    path = petPos;
                    pathIdx = pos;
                }
                int y;
                if ((y = baseY + path[pathIdx * 2 + 1]) < 175) {
                    int iconIdx;
                    if (slot < menuCount) {
                        iconIdx = slot;
                    } else if ((iconIdx = menuCount < 6 ? (menuCount >= 3 ? slot % menuCount : slot % 3) : slot - menuCount) >= menuCount) {
                        iconIdx = -1;
                    }
                    // The games menu (11) also leaves out the bubble of empty places.
                    if (state != 11 || iconIdx >= 0) {
                        if (slot == cursor && !sliding) {
                            graphics.drawImage(images[21], x, y + 2, 3);
                        }
                        graphics.drawImage(images[19], x, y + 2, 3);
                    }
                    if (iconIdx >= 0) {
                        graphics.drawImage(images[menuIcons[iconIdx]], x, y + 2, 3);
                        if (!sliding && (state == 27 || state == 28)) {
                            drawNumber(graphics, itemCounts[iconIdx], x, y, 1, false, colorHighlight);
                        }
                    }
                }
                if (--slot < 0) {
                    slot = menuCount > 6 ? menuCount - 1 : (menuCount >= 3 ? menuCount - 1 : 2);
                }
                if (--pos < 0) {
                    pos = 5;
                }
            }
            if (!sliding) {
                for (int i = 1; i >= 0; i--) {
                    int x = 64 + arrowPos[i * 2];
                    int y = 185 + arrowPos[i * 2 + 1];
                    graphics.drawImage(images[arrowIds[i]], x, y, 3);
                }
            }
        }
    }

    /**
     * Fresh pet: stats 51, no stock, no credits, clock restarted, first illness roll in 56 hours,
     * and a full lottery, which also frees every placed item.
     */
    private void resetStats() {
        for (int i = 4; i >= 0; i--) {
            stats[i] = 51;
        }
        for (int i = 59; i >= 0; i--) {
            stockLevels[i] = 0;
        }
        profile[2] = 0;
        startTime = System.currentTimeMillis();
        nextRandomEvent = startTime + 201600000L;
        isSick = false;
        unhappy = false;
        resetSlots();
    }

    /**
     * Whole days since startTime, e.g. 3 days 20 hours gives 3; in location 14 the count stops at
     * hospitalSince.
     */
    private void updateAge() {
        long t = now;
        if (location == 14) {
            t = hospitalSince;
        }
        petAge = (int) ((t - startTime) / 1000L / 60L / 60L / 24L);
    }

    /**
     * Draws each non-empty soft-key slot's icon, slot 0 at x 8 and slot 1 at x 120; a type without
     * an icon draws a small rectangle and returns.
     */
    private void drawSlots(Graphics graphics) {
        for (int i = 1; i >= 0; i--) {
            int type;
            if ((type = slots[i]) != 0) {
                int id;
                switch (type) {
                    case 1: case 3:
                        id = 11;
                        break;
                    case 2: case 7:
                        id = 10;
                        break;
                    case 4:
                        id = 8;
                        break;
                    case 6:
                        id = 9;
                        break;
                    case 8:
                        id = 6;
                        break;
                    case 9:
                        id = 7;
                        break;
                    default:
                        graphics.drawRect(64 + 54 * (i * 2 - 1), 150, 8, 8);
                        return;
                }
                if (id >= 0) {
                    graphics.drawImage(images[id], 64 + 56 * (i * 2 - 1), 152, 3);
                }
            }
        }
    }

    private static byte sign(int v) {
        if (v == 0) {
            return 0;
        }
        if (v > 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Scroll text (state 5): the up keys (0x2004) and down keys (0x4200) move one line, clamped to
     * 0..pageCount - 1, and scrollTo recounts the first line from the start.
     */
    private boolean handleVerticalMenu() {
        if ((keysDown & 0x2004) != 0) {
            if (--listScroll < 0) {
                listScroll = 0;
            }
        } else {
            if ((keysDown & 0x4200) == 0) {
                return false;
            }
            if (++listScroll >= pageCount) {
                listScroll = pageCount - 1;
            }
        }
        needRepaint = true;
        scrollTo(listScroll);
        return true;
    }

    /**
     * Side keys: the bit 0x40000 acts on slot 0 and 0x80000 on slot 1; an empty slot leaves the
     * press to the state's normal handling.
     */
    private boolean handleSideKeys(int keys) {
        int type = 0;
        if ((keys & 0x40000) != 0) {
            type = slots[0];
        } else if ((keys & 0x80000) != 0) {
            type = slots[1];
        }
        if (type != 0) {
            handleChoice(type);
            return true;
        }
        return false;
    }

    /**
     * Held keys are handled first (scrolling, catcher movement, list auto-repeat); then new
     * presses, bits set now but not last tick, go to the side keys or the state's handler; finally
     * releases stop walking or reset the repeat delay.
     */
    private void handleInput() {
        boolean handled = false;
        if (keysDown != 0) {
            switch (state) {
                case 5:
                    handled = handleVerticalMenu();
                    break;
                case 36:
                    if ((keysDown & 0x810) != 0) {
                        moveLeft();
                        break;
                    }
                    if ((keysDown & 0x1080) != 0) {
                        moveRight();
                    }
                    break;
                case 49:
                    if (now > nextRepeat && ((keysDown & 0x2004) != 0 || (keysDown & 0x4200) != 0)) {
                        handleAction(keysDown);
                        needRepaint = true;
                        handled = true;
                        nextRepeat = now + repeatDelay;
                        repeatDelay /= 2;
                    }
                    break;
                default:
                    break;
            }
        }
        int newKeys;
        if (keysPrev != keysDown && !handled && (newKeys = (keysDown ^ keysPrev) & keysDown) != 0 && !handleSideKeys(newKeys)) {
            switch (state) {
                case 4: case 8: case 10: case 49: case 50: case 95:
                    handleAction(newKeys);
                    // keysDown is cleared after a list action, so a held key acts once and has to
                    // be pressed again.
                    keysDown = 0;
                    needRepaint = true;
                    break;
                case 7: case 11: case 14: case 27: case 28:
                    handleMenuKeys(keysDown);
                    break;
                case 15:
                    deadline = 0L;
                    break;
                case 19:
                    // Walking starts only from location 2 and always diagonally: left or 1 goes
                    // up-left, right or 9 down-right, up or 3 up-right, down or 7 down-left; 5 is
                    // ignored.
                    if (location == 2) {
                        if ((keysDown & 0x810) != 0 && (keysDown & 0x4200) == 0 || (keysDown & 2) != 0) {
                            dirX = -3;
                            dirY = -3;
                            setLocation(1);
                        } else if (((keysDown & 0x1080) != 0 && (keysDown & 0x2004) == 0) || (keysDown & 0x400) != 0) {
                            dirX = 3;
                            dirY = 3;
                            setLocation(1);
                        } else {
                            if ((keysDown & 0x8020) != 0) {
                                break;
                            }
                            if ((keysDown & 0x2004) != 0 || (keysDown & 8) != 0) {
                                dirX = 3;
                                dirY = -3;
                                setLocation(1);
                            } else if ((keysDown & 0x4200) != 0 || (keysDown & 0x100) != 0) {
                                dirX = -3;
                                dirY = 3;
                                setLocation(1);
                            }
                        }
                    }
                    break;
                case 35:
                    if ((keysDown & 0x8020) != 0 && !animating && !rollDone && !coinsFalling) {
                        tryBonus();
                    }
                    break;
                case 47:
                    if ((keysDown & 0x2004) != 0) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 4;
                        }
                    } else if ((keysDown & 0x4200) != 0) {
                        menuIndex++;
                        if (menuIndex >= 5) {
                            menuIndex = 0;
                        }
                    } else if ((newKeys & 0x8020) != 0) {
                        menuNext();
                    }
                    break;
                case 48:
                    // Exactly one digit must be new this tick; its index in keyBits is the digit
                    // passed on.
                    for (int i = 0; i < keyBits.length; i++) {
                        if (keyBits[i] == newKeys) {
                            nameMenuInput.press(i);
                            break;
                        }
                    }
                    // The key with code -5 (0x8000) returns to the registration screen and code -8
                    // (0x200000) deletes.
                    if ((newKeys & 0x8000) != 0) {
                        setState(47);
                    } else if ((newKeys & 0x200000) != 0) {
                        nameMenuInput.backspace();
                    }
                    break;
                case 51:
                    for (int i = 0; i < keyBits.length; i++) {
                        if (keyBits[i] == newKeys) {
                            textMenuInput.press(i);
                            break;
                        }
                    }
                    if ((newKeys & 0x8000) != 0) {
                        setState(47);
                    } else if ((newKeys & 0x200000) != 0) {
                        textMenuInput.backspace();
                    }
                    break;
                default:
                    break;
            }
        }
        // Any release on the walk screen stops walking.
        if (((keysPrev ^ keysDown) & keysPrev) != 0) {
            switch (state) {
                case 19:
                    if (location == 1) {
                        setLocation(2);
                    }
                    break;
                case 49:
                    repeatDelay = 300;
                    break;
                default:
                    break;
            }
        }
        keysPrev = keysDown;
    }

    /**
     * Radial menu keys. Right starts a slide with slideDir -1 and moves the cursor at once,
     * wrapping; left starts a slide with slideDir 1 and leaves the cursor change to the end of the
     * slide. Select acts on the focused entry of the current state.
     */
    private void handleMenuKeys(int keys) {
        if (!sliding) {
            if ((keys & 0x1080) != 0) {
                sliding = true;
                slideDir = -1;
                slideIndex = 4;
                slideTimer = 0;
                cursor++;
                if (menuCount > 6 ? cursor > menuCount - 1 : cursor > menuCount - 1 && cursor >= 3) {
                    cursor = 0;
                }
                if (state == 7) {
                    lastCursor = cursor;
                    return;
                }
            } else {
                if ((keys & 0x810) != 0) {
                    sliding = true;
                    slideDir = 1;
                    slideIndex = 0;
                    slideTimer = 0;
                    return;
                }
                if ((keys & 0x8020) != 0) {
                    int next;
                    switch (state) {
                        case 7:
                            if (location == 14) {
                                return;
                            }
                            int nextLoc;
                            // Main menu entries: 0 status (18), 1 stock pages (27), 2 games (11),
                            // 3 toggles location 3, 4 level choice (14), 5 walk (19).
                            switch (cursor) {
                                case 0:
                                    nextLoc = 18;
                                    break;
                                case 1:
                                    stockPage = 0;
                                    nextLoc = 27;
                                    break;
                                case 2:
                                    nextLoc = 11;
                                    break;
                                case 3:
                                    // Leaving location 3 outside 07..08 plays animation 5 with
                                    // hunger row 10, inside it animation 11 with row 5. Entering
                                    // it needs 21..06 and applies row 4; otherwise animation 5
                                    // plays and the phone vibrates.
                                    if (location == 3) {
                                        setLocation(2);
                                        if (lastHour < 7 || lastHour >= 9) {
                                            setLocation(5);
                                            applyHunger(10);
                                            return;
                                        } else {
                                            setLocation(11);
                                            applyHunger(5);
                                            return;
                                        }
                                    } else if (location == 2) {
                                        if (lastHour < 7 || lastHour >= 21) {
                                            setLocation(3);
                                            applyHunger(4);
                                            return;
                                        } else {
                                            setLocation(5);
                                            vibrate();
                                            return;
                                        }
                                    } else {
                                        return;
                                    }
                                case 4:
                                    nextLoc = 14;
                                    break;
                                case 5:
                                    nextLoc = 19;
                                    break;
                                default:
                                    return;
                            }
                            setState(nextLoc);
                            return;
                        case 11:
                            if (cursor == 0) {
                                next = 36;
                                break;
                            } else {
                                if (cursor == 1) {
                                    next = 35;
                                    break;
                                } else {
                                    return;
                                }
                            }
                        case 14:
                            if (cursor < 4) {
                                // After a level choice lastCursor 5 puts the main menu back on the
                                // walk entry.
                                loadLevel(cursor);
                                lastCursor = 5;
                                checkPromptTimeout();
                            }
                            return;
                        case 27:
                            if (itemCounts[cursor] > 0) {
                                stockPage = cursor;
                                cursor = 0;
                                next = 28;
                                break;
                            } else {
                                return;
                            }
                        case 28:
                            // Using stock: only from location 2. It takes one unit from
                            // stockLevels, resets the idle prompt count and plays the page's
                            // animation location.
                            if (itemCounts[cursor] > 0 && location == 2) {
                                promptCount = 0;
                                int stockId = menuIcons[cursor];
                                // Icons are 34 + kind, so this removes one unit of the used kind.
                                stockLevels[stockId - 34]--;
                                int loc;
                                // Pages whose location is 16 play 18 for kinds below 54; pages
                                // with 9 play 19 below kind 31 and 20 from kind 36.
                                if ((loc = poolIds[stockPage]) == 16) {
                                    if (stockId < 88) {
                                        loc = 18;
                                    }
                                } else if (loc == 9) {
                                    if (stockId < 65) {
                                        loc = 19;
                                    } else if (stockId >= 70) {
                                        loc = 20;
                                    }
                                }
                                setLocation(loc);
                                setupMenu();
                                // An emptied page returns to the page list; a cursor past the last
                                // entry moves to it, or slides left when fewer than three entries
                                // remain.
                                if (menuCount <= 0) {
                                    next = 27;
                                    break;
                                }
                                if (cursor > menuCount - 1) {
                                    if (menuCount >= 3) {
                                        cursor = menuCount - 1;
                                        next = 28;
                                        break;
                                    }
                                    sliding = true;
                                    slideDir = 1;
                                    slideIndex = 0;
                                    slideTimer = 0;
                                }
                                next = 28;
                                break;
                            }
                            return;
                        default:
                            return;
                    }
                    setState(next);
                }
            }
        }
    }

    /**
     * List menu input: up and down move the selection; select first handles the state (country,
     * gender, language) and then the id s of the selected entry.
     */
    private void handleAction(int keys) {
        if (activeMenu != null) {
            short s = activeMenu.ids[activeMenu.selected];
            if ((keys & 0x2004) != 0) {
                activeMenu.move(true);
                needRepaint = true;
                return;
            }
            if ((keys & 0x4200) != 0) {
                activeMenu.move(false);
                needRepaint = true;
                return;
            }
            if ((keys & 0x8020) != 0) {
                switch (state) {
                    case 49:
                        profile[1] = menuCountry.selected;
                        setState(prevState);
                        break;
                    case 50:
                        profile[0] = menuGender.selected;
                        setState(prevState);
                        break;
                    case 95:
                        // Changing language only swaps the text block offset; after loading the
                        // menu goes on to the splash, otherwise back to options.
                        if (language != activeMenu.selected) {
                            language = activeMenu.selected;
                            languageOffset = languageOffsets[language];
                        }
                        if (prevState == 3) {
                            setState(15);
                            break;
                        }
                        setState(8);
                        break;
                    default:
                        break;
                }
                // By id: 159 new game, 160 continue, 161 send score, 162 and 169 options, 164 help
                // text, 165 quit, 168 back to play, 170 quit question, 171 language, 172..182 the
                // option toggles and volume.
                switch (s) {
                    case 159:
                        stopMusic();
                        startNewGame();
                        return;
                    case 160:
                        stopMusic();
                        setState(16);
                        return;
                    case 161:
                        stopMusic();
                        setState(80);
                        return;
                    case 162: case 169:
                        setState(8);
                        return;
                    case 163:
                        try {
                            GM.instance.platformRequest("http://www.vendor.example/wap/index.html");
                        } catch (Exception e) {

                        }
                        return;
                    case 164:
                        setState(5);
                        return;
                    case 165:
                        setState(1);
                        return;
                    case 168:
                        checkPromptTimeout();
                        return;
                    case 170:
                        setState(23);
                        return;
                    case 171:
                        setState(95);
                        return;
                    case 172: case 173:
                        // Each toggle pair shows one entry; saveOptions gets the new flag as the
                        // move direction, and true is the direction the up keys use.
                        soundOn = !soundOn;
                        stopMusic();
                        saveOptions(soundOn);
                        return;
                    case 174: case 175:
                        musicOn = !musicOn;
                        stopMusic();
                        playMusic(0);
                        saveOptions(musicOn);
                        return;
                    case 176: case 177:
                        vibrateOn = !vibrateOn;
                        vibrate();
                        saveOptions(vibrateOn);
                        return;
                    case 178: case 179: case 180: case 181: case 182:
                        // Volume cycles 0..4 and only its own entry is shown, so the selection
                        // moves with it: from 4 it wraps to 0, moving the selection up by 4 in
                        // total.
                        menuOptions.setHidden(178 + volume, true);
                        volume++;
                        menuOptions.selected++;
                        if (volume >= 5) {
                            volume = 0;
                            menuOptions.selected -= 5;
                        }
                        menuOptions.setHidden(178 + volume, false);
                        if (musicPlaying) {
                            try {
                                ((VolumeControl) players[trackIndex].getControl("VolumeControl")).setLevel(volume * 99 / 5);
                                players[trackIndex].start();
                            } catch (Exception e) {

                            }
                        }
                        needRepaint = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Assigns soft keys for the new state: both are cleared, then the state's types are set; type
     * 3 acts as select, 8 goes back, 4 opens the in-game menu, 1 and 2 answer questions and 9
     * deletes a character.
     */
    private void applyMenuMode() {
        setSlotValue(0, 0);
        setSlotValue(0, 1);
        int next;
        switch (state) {
            case 4: case 60: case 75: case 81: case 82: case 83:
                next = 3;
                break;
            case 5: case 18: case 19: case 36:
                next = 8;
                break;
            case 7:
                setSlot(4);
                // In location 14 the main screen offers only the menu key.
                if (location != 14) {
                    next = 3;
                    break;
                }
                return;
            case 8: case 10: case 11: case 14: case 27:
            case 28: case 35: case 47: case 49: case 50:
                setSlot(8);
                next = 3;
                break;
            case 23: case 70:
                setSlot(1);
                next = 2;
                break;
            case 48: case 51:
                setSlot(9);
                next = 3;
                break;
            case 95:
                setSlot(3);
                if (prevState != 3) {
                    next = 8;
                    break;
                }
                return;
            default:
                return;
        }
        setSlot(next);
    }

    /**
     * setSlot, isSlot and clearSlot address a type's fixed slot through slotByType.
     */
    private void setSlot(int type) {
        setSlotValue(type, slotByType[type]);
    }

    private boolean isSlot(int type) {
        if (slots[slotByType[type]] == type) {
            return true;
        }
        return false;
    }

    private void clearSlot(int type) {
        setSlotValue(0, slotByType[type]);
    }

    private void setSlotValue(int value, int idx) {
        slots[idx] = value;
    }

    /**
     * Soft-key dispatch by state and type. Type 3 on list screens is a select press, and a break
     * reaches handleMenuKeys with the same select bits, so radial menus treat it as select too.
     */
    private void handleChoice(int type) {
        switch (state) {
            case 4: case 5: case 49: case 50: case 95:
                if (type == 8) {
                    setState(prevState);
                    return;
                }
                if (type == 3) {
                    // 32800 is 0x8020, the select key bits.
                    handleAction(32800);
                    return;
                }
                return;
            case 7:
                if (type == 4) {
                    setState(10);
                    return;
                }
                if (type == 3) {
                    break;
                }
                return;
            case 8:
                if (type == 8) {
                    setState(returnState);
                    return;
                }
                if (type == 3) {
                    handleAction(32800);
                    return;
                }
                return;
            case 10:
                if (type == 8) {
                    checkPromptTimeout();
                    return;
                }
                if (type == 3) {
                    handleAction(32800);
                    return;
                }
                return;
            case 11: case 14: case 27:
                if (type == 8) {
                    checkPromptTimeout();
                    return;
                }
                if (type == 3) {
                    break;
                }
                return;
            case 18: case 19:
                if (type == 8 && isSlot(8)) {
                    checkPromptTimeout();
                    return;
                }
                return;
            case 23:
                if (type == 1) {
                    nextState = 4;
                    setState(90);
                    return;
                }
                if (type == 2) {
                    setState(10);
                    return;
                }
                return;
            case 28:
                if (type == 8) {
                    setState(27);
                    return;
                }
                if (type == 3) {
                    break;
                }
                return;
            case 35:
                if (type == 8 && isSlot(8)) {
                    setState(11);
                    return;
                }
                if (type == 3) {
                    tryBonus();
                    return;
                }
                return;
            case 36:
                if (type == 8) {
                    endCatch();
                    return;
                }
                return;
            case 47:
                if (type == 8) {
                    restoreNames();
                    setState(4);
                    return;
                }
                if (type == 3) {
                    menuNext();
                    return;
                }
                return;
            case 48:
                if (type == 9) {
                    nameMenuInput.backspace();
                    return;
                }
                if (type == 3) {
                    setState(47);
                    return;
                }
                return;
            case 51:
                if (type == 9) {
                    textMenuInput.backspace();
                    return;
                }
                if (type == 3) {
                    setState(47);
                    return;
                }
                return;
            case 60:
                if (type == 3) {
                    setState(11);
                    return;
                }
                return;
            case 70:
                if (type == 1) {
                    setState(47);
                    return;
                }
                if (type == 2) {
                    restoreNames();
                    setState(4);
                    return;
                }
                return;
            case 75:
                if (type == 3) {
                    validateNames();
                    setState(47);
                    return;
                }
                return;
            case 81: case 82:
                if (type == 3) {
                    setState(83);
                    return;
                }
                return;
            case 83:
                if (type == 3) {
                    setState(4);
                    return;
                }
                return;
            default:
                return;
        }
        handleMenuKeys(32800);
    }

    /**
     * Creates and realizes a player from a resource; a failure leaves null.
     */
    private Player createPlayer(String res, String type) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(res), type);
            player.realize();
        } catch (Exception e) {

        }
        return player;
    }

    /**
     * Plays a track from its start with the given loop count, at most once per tick and only with
     * sound on. Switching track frees the old player's resources and prefetches the new one.
     */
    private void playTrack(int track, int loops) {
        if (soundOn && !soundStarted && track < 4) {
            stopMusic();
            if (track != trackIndex) {
                try {
                    players[trackIndex].deallocate();
                    players[track].prefetch();
                } catch (Exception e) {

                }
            }
            trackIndex = track;
            try {
                ((VolumeControl) players[trackIndex].getControl("VolumeControl")).setLevel(volume * 99 / 5);
            } catch (Exception e) {

            }
            try {
                players[trackIndex].setMediaTime(0L);
            } catch (Exception e) {

            }
            try {
                players[trackIndex].setLoopCount(loops);
            } catch (Exception e) {

            }
            try {
                players[trackIndex].start();
            } catch (Exception e) {

            }
            soundStarted = true;
        }
    }

    /**
     * Starts music only when sound and music are both on; musicPlaying then blocks restarts until
     * musicEnd, 55 s for track 0.
     */
    private void playMusic(int track) {
        if (musicOn && soundOn && !musicPlaying) {
            playTrack(track, 1);
            musicPlaying = true;
            musicEnd = System.currentTimeMillis() + musicDelays[track];
        }
    }

    private void stopMusic() {
        try {
            if (players[trackIndex] != null) {
                players[trackIndex].stop();
            }
        } catch (Exception e) {

        }
        musicPlaying = false;
    }

    /**
     * Vibrates 350 ms when vibration is on.
     */
    private void vibrate() {
        try {
            if (vibrateOn) {
                Display.getDisplay(GM.instance).vibrate(350);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens an existing store and returns its first record; a missing store throws, which callers
     * treat as no data.
     */
    private ByteArrayInputStream openRecord(String name) throws Exception {
        store = RecordStore.openRecordStore(name, false);
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        return new ByteArrayInputStream(enumeration.nextRecord());
    }

    /**
     * Deletes and recreates the store so it holds only the record about to be written.
     */
    private ByteArrayOutputStream createRecord(String name) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {

        }
        store = RecordStore.openRecordStore(name, true);
        return new ByteArrayOutputStream();
    }

    private void closeRecordOut(ByteArrayOutputStream stream) throws Exception {
        byte[] record = stream.toByteArray();
        store.addRecord(record, 0, record.length);
        stream.close();
        store.closeRecordStore();
        store = null;
    }

    private void closeRecordIn(ByteArrayInputStream stream) throws Exception {
        stream.close();
        store.closeRecordStore();
        store = null;
    }

    /**
     * Byte order: sound, music, vibrate, volume, savedSlot, language, matching saveSettings.
     */
    private void loadSettings() {
        ByteArrayInputStream stream = null;
        try {
            stream = openRecord("VPS");
            soundOn = stream.read() != 0;
            musicOn = stream.read() != 0;
            vibrateOn = stream.read() != 0;
            volume = stream.read();
            // savedSlot is written as one byte, so -1 comes back as 255 and is turned back into -1
            // here.
            savedSlot = (byte) (0xff & stream.read());
            language = stream.read();
            languageOffset = languageOffsets[language];
            closeRecordIn(stream);
        } catch (Exception e) {
            if (stream != null) {
                try {
                    closeRecordIn(stream);
                } catch (Exception e1) {

                }
            }
            language = 0;
            languageOffset = languageOffsets[language];
            soundOn = true;
            musicOn = true;
            savedSlot = -1;
            vibrateOn = true;
            volume = 3;
        }
    }

    /**
     * Writes six bytes in the order loadSettings reads them; savedSlot keeps only its low 8 bits.
     */
    private void saveSettings() {
        ByteArrayOutputStream stream = null;
        try {
            stream = createRecord("VPS");
            stream.write(soundOn ? 1 : 0);
            stream.write(musicOn ? 1 : 0);
            stream.write(vibrateOn ? 1 : 0);
            stream.write(volume);
            stream.write(savedSlot);
            stream.write(language);
            closeRecordOut(stream);
        } catch (Exception e) {
            if (stream != null) {
                try {
                    closeRecordOut(stream);
                } catch (Exception e1) {

                }
            }
        }
    }

    /**
     * Catches up today's item spawns. Nothing happens before 07:00. slot starts at today 07:00; if
     * that is past nextHourRoll the lottery restarts there with eight items, then each later
     * quarter hour before the current time spawns one item when due. At 08:10 with an old
     * nextHourRoll: eight items at 07:00, then 07:15, 07:30, 07:45 and 08:00, and nextHourRoll
     * ends at 08:15.
     */
    private void updateClockDay(int hour) {
        if (hour < 7) {
            return;
        }
        Calendar instance = Calendar.getInstance();
        int hh = instance.get(Calendar.HOUR_OF_DAY);
        int mm = instance.get(Calendar.MINUTE);
        int ss = instance.get(Calendar.SECOND);
        int ms = instance.get(Calendar.MILLISECOND);
        long offset = 25200000L;
        long dayMs = hh * 60 * 60 * 1000 + mm * 60 * 1000 + ss * 1000 + ms;
        long slot;
        if ((slot = now - dayMs + offset) >= nextHourRoll) {
            fastForward(slot);
        }
        long lastSlot = offset;
        while (true) {
            long nextSlot = lastSlot + 900000L;
            slot += 900000L;
            if (nextSlot >= dayMs) {
                break;
            }
            if (slot >= nextHourRoll) {
                spawnItem(slot);
            }
            lastSlot = nextSlot;
        }
        if (slot > nextHourRoll) {
            nextHourRoll = slot;
        }
        expireItems();
    }

    /**
     * Replays the hours missed since a save, one hour at a time from target, with updateTime's
     * hour bands (row 7 takes 10 per stat, so 51 reaches 0 after six hours). Unless already
     * unhappy, the first simulated hour where stats hit zero becomes unhappySince instead of the
     * real time adjustStats used, and the replay continues without tracking. It ends with today's
     * item catch-up, an overdue illness and the five-day check.
     */
    private void advanceTime(long target) {
        int flag = 0;
        int go;
        if (!unhappy) {
            flag = 1;
            go = 1;
        } else {
            go = 0;
        }
        replay:
        while (true) {
            if (go != 0) {
                int keep = flag;
                while (target < now) {
                    target += 3600000L;
                    if (++hourIndex > 24) {
                        hourIndex = 1;
                    }
                    if (target < now) {
                        if (hourIndex >= 9 && hourIndex < 21) {
                            if (location != 3) {
                                applyHunger(7);
                            } else {
                                setLocation(2);
                            }
                        } else if (hourIndex >= 21 && hourIndex < 23) {
                            applyHunger(7);
                        } else if (location == 2) {
                            applyHunger(7);
                            setLocation(3);
                        }
                        if (keep == 0 || !unhappy) {
                            continue;
                        }
                        unhappySince = target;
                        go = 0;
                        continue replay;
                    } else if (--hourIndex < 1) {
                        hourIndex = 24;
                    }
                }
                lastHour = hourIndex;
                updateClockDay(hourIndex);
                if (now > nextRandomEvent) {
                    applyHunger(2);
                }
                if (unhappy && now - unhappySince > 432000000L) {
                    setLocation(14);
                }
                return;
            } else {
                flag = 0;
                go = 1;
            }
        }
    }

    /**
     * Reads the game record in exactly the order saveGame writes it, then rebuilds the lottery
     * order, replays the time away and snaps the camera. Any failure keeps the fresh defaults and
     * clears the names.
     */
    private void loadGame() {
        initClock();
        resetStats();
        ByteArrayInputStream stream = null;
        try {
            stream = openRecord("VPG");
            DataInputStream in = new DataInputStream(stream);
            long savedAt = in.readLong();
            startTime = in.readLong();
            nextRandomEvent = in.readLong();
            nextHourRoll = in.readLong();
            currentLevel = in.readByte();
            petX = in.readInt();
            petY = in.readInt();
            computeTile(petX, petY);
            focusX = tileX;
            focusY = tileY;
            // setLocation also applies the leaving effect of the current location and starts the
            // saved one's animation.
            setLocation(in.readByte());
            isSick = in.readByte() > 0;
            unhappy = in.readByte() > 0;
            unhappySince = in.readLong();
            hospitalSince = in.readLong();
            for (int i = 2; i >= 0; i--) {
                profile[i] = in.readInt();
            }
            for (int i = 4; i >= 0; i--) {
                stats[i] = in.readByte();
            }
            for (int i = 159; i >= 0; i--) {
                itemTable[i] = in.readByte();
            }
            for (int i = 39; i >= 0; i--) {
                itemTimers[i] = in.readLong();
            }
            for (int i = 59; i >= 0; i--) {
                slotCount[i] = in.readByte();
            }
            for (int i = 59; i >= 0; i--) {
                stockLevels[i] = in.readByte();
            }
            // hourIndex takes the saved lastHour, and advanceTime steps it forward from the save
            // time.
            lastHour = hourNext - 1;
            hourIndex = in.readByte();
            rebuildSlots();
            advanceTime(savedAt);
            updateCamera();
            drawX = camX;
            drawY = camY;
            nextPrompt = now + 60000L;
            nextHint = now + 30000L;
            setPlayerId(in.readLong());
            petText = readString(stream);
            playerName = readString(stream);
            closeRecordIn(stream);
        } catch (Exception e) {
            clearNames();
            if (stream != null) {
                try {
                    closeRecordIn(stream);
                } catch (Exception e1) {

                }
            }
        }
    }

    /**
     * Writes the whole game, then sets savedSlot to 1, saves the settings and offers the next
     * automatic save in 3 minutes.
     */
    private void saveGame() {
        ByteArrayOutputStream stream = null;
        try {
            // The record is written to data first; the old save is replaced only once it is whole.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(data);
            out.writeLong(now);
            out.writeLong(startTime);
            out.writeLong(nextRandomEvent);
            out.writeLong(nextHourRoll);
            out.writeByte(currentLevel);
            out.writeInt(petX);
            out.writeInt(petY);
            int loc;
            // Locations other than 3 and 14 are saved as 2, so walks and animations do not resume
            // on load.
            if (location != 3 && location != 14) {
                loc = 2;
            } else {
                loc = location;
            }
            out.writeByte(loc);
            out.writeByte(isSick ? 1 : 0);
            out.writeByte(unhappy ? 1 : 0);
            out.writeLong(unhappySince);
            out.writeLong(hospitalSince);
            for (int i = 2; i >= 0; i--) {
                out.writeInt(profile[i]);
            }
            for (int i = 4; i >= 0; i--) {
                out.writeByte(stats[i]);
            }
            for (int i = 159; i >= 0; i--) {
                out.writeByte(itemTable[i]);
            }
            for (int i = 39; i >= 0; i--) {
                out.writeLong(itemTimers[i]);
            }
            for (int i = 59; i >= 0; i--) {
                out.writeByte(slotCount[i]);
            }
            for (int i = 59; i >= 0; i--) {
                out.writeByte(stockLevels[i]);
            }
            out.writeByte(lastHour);
            // playerId must hold a decimal number (-1 before registration), or the save throws and
            // is abandoned, keeping the previous save.
            out.writeLong(Long.parseLong(playerId.toString()));
            writeString(data, petText);
            writeString(data, playerName);
            stream = createRecord("VPG");
            data.writeTo(stream);
            closeRecordOut(stream);
            savedSlot = 1;
            saveSettings();
            autoSaveAt = now + 180000L;
        } catch (Exception e) {
            if (stream != null) {
                try {
                    closeRecordOut(stream);
                } catch (Exception e1) {

                }
            }
        }
    }

    /**
     * Frees all forty items and refills the lottery with slotCounts entries per category (58),
     * marking the two remaining entries unused; tile marks are left for rebuildMap.
     */
    private void resetSlots() {
        for (int i = 39; i >= 0; i--) {
            itemTable[i * 4 + 0] = -1;
        }
        int idx = 0;
        for (byte category = 9; category >= 0; category--) {
            for (int n = slotCounts[category] - 1; n >= 0; n--) {
                slotCount[idx] = category;
                idx++;
            }
        }
        for (; idx < 60; idx++) {
            slotCount[idx] = -1;
        }
        rebuildSlots();
    }

    /**
     * Compacts the unused entries into slotOrder; an empty lottery is refilled.
     */
    private void rebuildSlots() {
        orderCount = 0;
        for (byte pos = 59; pos >= 0; pos--) {
            if (slotCount[pos] >= 0) {
                slotOrder[orderCount] = pos;
                orderCount++;
            }
        }
        if (orderCount <= 0) {
            resetSlots();
        }
    }

    /**
     * Restarts the lottery at time t and places eight items timed from it.
     */
    private void fastForward(long t) {
        resetSlots();
        for (int i = 7; i >= 0; i--) {
            spawnItem(t);
        }
    }

    /**
     * Draws a lottery entry, picks a random kind of its category (category 2 gives kinds 29..39)
     * and stores it in the highest free item slot above 0, on a random level and a free floor tile
     * not under the pet. The tile is marked only on the current level; other levels get it from
     * rebuildMap. Items last 3 to 4.5 hours, and the next spawn is due 15 minutes after t.
     */
    private boolean spawnItem(long t) {
        // Picks and uses up a random used entry, so a category's chance is its slotCounts share,
        // e.g. 12 of 58 for category 0.
        int entry = slotOrder[randomInt(orderCount)];
        byte category = slotCount[entry];
        slotCount[entry] = -1;
        rebuildSlots();
        int extra = randomInt(categorySizes[category]);
        int kind = categoryStarts[category] + extra;
        int free = -1;
        for (int i = 39; i >= 0; i--) {
            if (itemTable[i * 4 + 0] < 0) {
                free = i;
                break;
            }
        }
        if (free > 0) {
            itemTable[free * 4 + 0] = (byte) kind;
            byte level = (byte) randomInt(4);
            itemTable[free * 4 + 1] = level;
            // Tiles are drawn until a free one turns up, so every level needs free floor.
            while (true) {
                int slotX = randomInt(17);
                int slotY = randomInt(41);
                if (tileMaps[level][slotX + slotY * 17] == 0 && (slotX != focusX || slotY != focusY || level != currentLevel)) {
                    itemTable[free * 4 + 2] = (byte) slotX;
                    itemTable[free * 4 + 3] = (byte) slotY;
                    if (level == currentLevel) {
                        tileMaps[currentLevel][slotX + slotY * 17] = (byte) (free + 1);
                    }
                    itemTimers[free] = t + 10800000L + randomInt(5400000);
                    nextHourRoll = t + 900000L;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Frees items whose time has passed and clears their tile on their own level.
     */
    private void expireItems() {
        for (int i = 39; i >= 0; i--) {
            int base = i * 4;
            if (itemTable[base + 0] >= 0 && itemTimers[i] < now) {
                itemTable[base + 0] = -1;
                tileMaps[itemTable[base + 1]][itemTable[base + 2] + itemTable[base + 3] * 17] = 0;
            }
        }
    }

    /**
     * Clears the item marks of the current level and marks each live item placed there with its
     * slot + 1.
     */
    private void rebuildMap() {
        for (int i = 696; i >= 0; i--) {
            if (tileMaps[currentLevel][i] > 0) {
                tileMaps[currentLevel][i] = 0;
            }
        }
        for (int i = 39; i >= 0; i--) {
            int base = i * 4;
            if (itemTable[base + 0] >= 0 && itemTable[base + 1] == currentLevel) {
                tileMaps[currentLevel][itemTable[base + 2] + itemTable[base + 3] * 17] = (byte) (i + 1);
            }
        }
    }

    /**
     * Fills the radial menu for the state just entered.
     */
    private void setupMenu() {
        switch (state) {
            case 7: {
                menuCount = 6;
                for (int i = 5; i >= 0; i--) {
                    menuIcons[i] = menuItemIds[i];
                }
                cursor = lastCursor;
                int[] icons;
                int i;
                int v;
                if (location == 3) {
                    icons = menuIcons;
                    i = 3;
                    v = 29;
                } else {
                    icons = menuIcons;
                    i = 3;
                    v = 28;
                }
                icons[i] = v;
                break;
            }
            case 11:
                menuCount = 2;
                for (int i = 1; i >= 0; i--) {
                    menuIcons[i] = 15 + i;
                }
                // Coming back from the slot machine keeps the cursor on it.
                if (prevState == 35) {
                    cursor = 1;
                    return;
                }
                cursor = 0;
                return;
            case 14:
                menuCount = 4;
                for (int i = 3; i >= 0; i--) {
                    menuIcons[i] = 193 + i;
                }
                cursor = currentLevel;
                return;
            case 27:
                // Seven stock pages; pageStarts and pageSizes split kinds 0..55 into ranges of
                // 18, 5, 6, 11, 6, 7 and 3. The count shown is the page total.
                menuCount = 7;
                for (int i = 6; i >= 0; i--) {
                    menuIcons[i] = 105 + i;
                    int sum = 0;
                    byte start = pageStarts[i];
                    for (int j = pageSizes[i] - 1; j >= 0; j--) {
                        sum += stockLevels[start + j];
                    }
                    itemCounts[i] = (short) sum;
                }
                cursor = stockPage;
                return;
            case 28: {
                menuCount = 0;
                for (int i = 19; i >= 0; i--) {
                    itemCounts[i] = 0;
                }
                byte start = pageStarts[stockPage];
                for (int i = pageSizes[stockPage] - 1; i >= 0; i--) {
                    byte lv;
                    if ((lv = stockLevels[start + i]) > 0) {
                        itemCounts[menuCount] = (short) lv;
                        // Only kinds in stock are listed, highest kind of the page first, each
                        // with its count.
                        menuIcons[menuCount] = 34 + i + start;
                        menuCount++;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sizes a list menu: width is the widest label plus 8, counting hidden entries when all is set
     * so the width stays put as toggles change; height is 22 px per visible row, capped at
     * maxRows, plus 4.
     */
    private void layoutMenu(MenuList menu, boolean all) {
        int rows;
        if ((rows = menu.countVisible(0, menu.count - 1)) > menu.maxRows) {
            rows = menu.maxRows;
        }
        int w = 0;
        for (int i = 0; i < menu.count; i++) {
            int itemW;
            if ((all || menu.hiddenFlags[i] == 0) && (itemW = measureItem(menu.ids[i])) > w) {
                w = itemW;
            }
        }
        menu.width = w + 8;
        menu.height = rows * 22 + 4;
        if (!menuDirty) {
            menu.refresh(true);
        }
        menuDirty = false;
    }

    /**
     * Scroll thumb placed h * pos / (count - 1) into the track between its top and bottom caps.
     */
    private void drawScrollBar(Graphics graphics, int x, int y, int h, int pos, int count) {
        y += 6;
        h -= 13;
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(images[212], x, y + h * pos / (count - 1), 20);
        graphics.drawImage(images[211], x, y - 7, 20);
        graphics.drawImage(images[210], x, y + h + 9, 20);
    }

    /**
     * Bevelled box: a fill, a lighter inner outline and a darker outer outline, both with cut
     * corners.
     */
    private static void drawBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(13163755);
        graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
        graphics.setColor(9026255);
        graphics.drawLine(x + 4, y + 1, x + w - 1 - 4, y + 1);
        graphics.drawLine(x + 1, y + 4, x + 1, y + h - 1 - 4);
        graphics.drawLine(x + w - 2, y + 4, x + w - 2, y + h - 1 - 4);
        graphics.drawLine(x + 4, y + h - 2, x + w - 1 - 4, y + h - 2);
        graphics.drawLine(x, y + 4, x + 4, y);
        graphics.drawLine(x + w - 1 - 4, y, x + w - 1, y + 4);
        graphics.drawLine(x + w - 1 - 4, y + h - 1, x + w - 1, y + h - 1 - 4);
        graphics.drawLine(x, y + h - 1 - 4, x + 4, y + h - 1);
        graphics.setColor(1922414);
        graphics.drawLine(x + 3, y, x + w - 1 - 3, y);
        graphics.drawLine(x, y + 3, x, y + h - 1 - 3);
        graphics.drawLine(x + w - 1, y + 3, x + w - 1, y + h - 1 - 3);
        graphics.drawLine(x + 3, y + h - 1, x + w - 1 - 3, y + h - 1);
        graphics.drawLine(x, y + 3, x + 3, y);
        graphics.drawLine(x + w - 1 - 3, y, x + w - 1, y + 3);
        graphics.drawLine(x + w - 1 - 3, y + h - 1, x + w - 1, y + h - 1 - 3);
        graphics.drawLine(x, y + h - 1 - 3, x + 3, y + h - 1);
    }

    // redraws only the selected item's icon with a small random wobble
    private void drawMenuItems(Graphics graphics, MenuList menu, int x, int y, boolean centered) {
        if (menu.icons != null) {
            int w = menu.width;
            int rowY = y + 4;
            int idx = menu.first;
            do {
                if (menu.hiddenFlags[idx] == 0) {
                    if (idx == menu.selected) {
                        int dx = randomInt(3) - 1;
                        int dy = randomInt(3) - 1;
                        int ix = x + 4;
                        Image image = null;
                        int iw = 0;
                        if (menu.icons != null) {
                            image = images[menu.icons[idx]];
                            iw = image.getWidth();
                        }
                        if (centered) {
                            ix = x + w / 2 + iw / 2 + 2;
                        }
                        int tw = measureItem(menu.ids[idx]);
                        int height = image.getHeight();
                        int iconX = ix - iw - tw / 2 - 5;
                        int iconY = rowY + (11 - height) / 2;
                        // The icon area plus 1 px is redrawn from the frame first, so the wobble
                        // leaves no trail.
                        graphics.setClip(iconX - 1, iconY - 1, iw + 2, height + 2);
                        graphics.drawImage(imgFrame, 0, 0, 20);
                        graphics.setClip(0, 0, 128, 160);
                        graphics.drawImage(image, iconX + dx, iconY + dy, 20);
                        return;
                    }
                    rowY += 22;
                }
                idx++;
            } while (idx < menu.count);
        }
    }

    private void drawMenu(Graphics graphics, MenuList menu, int x, int y, boolean centered) {
        drawMenuPanel(graphics, menu, x, y, centered, true);
    }

    /**
     * Draws a list menu: optional box with an 18 px left margin for the selection marker, rows 22
     * px apart, text centred or left aligned with an optional icon before it. Only the first
     * maxRows visible rows are drawn, and a scroll bar appears when there are more.
     */
    private void drawMenuPanel(Graphics graphics, MenuList menu, int x, int y, boolean centered, boolean panel) {
        int w = menu.width;
        int h = menu.height;
        int rowY = y + 4;
        int px = x - 15 - 3;
        int py = y - 11 + 3;
        int pw = w + 30 + 6;
        int ph = h + 11 - 3;
        if (panel) {
            drawBox(graphics, px, py, pw, ph);
        }
        int idx = menu.first;
        int shown = 0;
        int firstY = rowY;
        do {
            if (menu.hiddenFlags[idx] == 0) {
                int col = colorNormal;
                if (idx == menu.selected) {
                    col = colorHighlight;
                    if (panel) {
                        graphics.drawImage(images[207], x - 15, rowY - 2, 20);
                    }
                }
                if (shown < menu.maxRows) {
                    int ix = x + 4;
                    int align = 4;
                    Image image = null;
                    int iw = 0;
                    if (menu.icons != null) {
                        image = images[menu.icons[idx]];
                        iw = image.getWidth();
                    }
                    if (centered) {
                        ix = x + w / 2 + iw / 2 + 2;
                        align = 1;
                    }
                    drawLabel(graphics, menu.ids[idx], ix, rowY, align, col);
                    if (menu.icons != null) {
                        graphics.drawImage(image, ix - iw - measureItem(menu.ids[idx]) / 2 - 5, rowY + (11 - image.getHeight()) / 2, 20);
                    }
                    rowY += 22;
                }
                shown++;
            }
            idx++;
        } while (idx < menu.count);
        if (shown + menu.first > menu.maxRows) {
            graphics.setClip(0, 0, 128, 160);
            drawScrollBar(graphics, px + pw - 11 - 4, firstY, rowY - firstY - 22, menu.selected, idx);
        }
    }

    /**
     * Shows id when on is set and id + 1 otherwise.
     */
    private void setSoundToggle(int id, boolean on) {
        menuOptions.setHidden(id, !on);
        menuOptions.setHidden(id + 1, on);
    }

    /**
     * Refreshes the three on/off pairs and moves the options selection; up is the direction the up
     * keys use.
     */
    private void saveOptions(boolean up) {
        needRepaint = true;
        setSoundToggle(172, soundOn);
        setSoundToggle(174, musicOn);
        setSoundToggle(176, vibrateOn);
        menuOptions.move(up);
        menuDirty = true;
        menuOptions.refresh(false);
    }

    /**
     * Loads two fonts, each an image sheet plus a data file of frame rectangles and parts; the
     * main sheet serves colorHighlight and the alt sheet colorNormal, which is selected at the
     * end.
     */
    private void loadFonts() throws Exception {
        mainSheet = Image.createImage("/chy.png");
        InputStream mainStream = getClass().getResourceAsStream("/chy.dat");
        mainIndex = readHeader(mainStream);
        mainSpriteData = readBytes(mainStream);
        curSheet = mainSheet;
        curIndex = mainIndex;
        curSpriteData = mainSpriteData;
        mainStream.close();
        altSheet = Image.createImage("/chb.png");
        InputStream altStream = getClass().getResourceAsStream("/chb.dat");
        altIndex = readHeader(altStream);
        altSpriteData = readBytes(altStream);
        setFont(colorNormal);
        altStream.close();
    }

    /**
     * Any value other than colorNormal selects the main sheet.
     */
    private void setFont(int font) {
        if (font == colorNormal) {
            curSheet = altSheet;
            curIndex = altIndex;
            curSpriteData = altSpriteData;
        } else {
            curSheet = mainSheet;
            curIndex = mainIndex;
            curSpriteData = mainSpriteData;
        }
    }

    private int currentFont() {
        if (curSheet == mainSheet) {
            return colorHighlight;
        }
        return colorNormal;
    }

    /**
     * Fonts first, then text tables, which need textBuffer for the alphabet.
     */
    private void loadAll(String txt, String abc) throws Exception {
        textBuffer = new StringBuffer(10);
        loadFonts();
        loadTables(txt, abc);
        createInputs();
        playerId = new StringBuffer();
        resultText = new StringBuffer();
    }

    /**
     * Reads the text tables. The first byte is the alphabet size, whose last two codes become the
     * escape and newline codes; then come the word glyphs and the texts' word lists. The alphabet
     * file skips two bytes and holds one little-endian 16-bit character per glyph.
     */
    private void loadTables(String txt, String abc) throws Exception {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(txt));
        byte count = stream.readByte();
        escapeByte = (byte) (count - 1);
        newlineByte = (byte) (count - 2);
        short stringCount = stream.readShort();
        short wordRefCount = stream.readShort();
        short wordCount = stream.readShort();
        short glyphByteCount = stream.readShort();
        stringStart = new short[stringCount];
        stringLength = new short[stringCount];
        stringData = new short[wordRefCount];
        glyphStart = new short[wordCount];
        glyphLength = new byte[wordCount];
        glyphData = new byte[glyphByteCount];
        short gpos = 0;
        for (int i = 0; i < wordCount; i++) {
            glyphStart[i] = gpos;
            glyphLength[i] = stream.readByte();
            int j = 0;
            while (j < glyphLength[i]) {
                glyphData[gpos] = stream.readByte();
                j++;
                gpos++;
            }
        }
        short spos = 0;
        for (int i = 0; i < stringCount; i++) {
            stringStart[i] = spos;
            byte len = stream.readByte();
            stringLength[i] = len;
            int j = 0;
            while (j < len) {
                stringData[spos] = stream.readShort();
                j++;
                spos++;
            }
        }
        stream.close();
        InputStream charStream = new DataInputStream(getClass().getResourceAsStream(abc));
        charStream.read();
        charStream.read();
        for (int i = 0; i < count; i++) {
            int low = charStream.read();
            int high = charStream.read();
            textBuffer.append((char) ((high & 0xff) << 8 | low));
        }
        charset = textBuffer.toString();
        charStream.close();
    }

    /**
     * Width of a word in the current font; negative ids count 0.
     */
    private int measureText(int word, int from) {
        if (word < 0) {
            return 0;
        }
        return drawGlyph(null, word, from, 0, 0);
    }

    /**
     * Text ids above 157 are shifted by languageOffset (47 per language step). Each language
     * therefore owns a block of 47 texts, e.g. id 200 becomes 247 for language 1.
     */
    private int measureItem(int textId) {
        if (textId > 157) {
            textId += languageOffset;
        }
        return measureGlyph(textId, 0, stringLength[textId]);
    }

    /**
     * Measures with align 4, which skips the alignment pass.
     */
    private int measureGlyph(int textId, int from, int to) {
        return drawSegment(null, textId, from, 0, 0, to, 0, 0, 4);
    }

    private int drawGlyph(Graphics graphics, int word, int from, int x, int y) {
        return drawText(graphics, glyphData, glyphStart[word] + from, glyphStart[word] + glyphLength[word], x, y);
    }

    /**
     * Draws words from..to of a text with 3 px between words. align 4 draws from x, 8 right-aligns
     * and 1 centres, both needing a measuring pass first. A word that draws no width drops the gap
     * added before it; words 20 and 15 wide take 38 px and centre with a shift of 20. Only the
     * first word starts at wordOffset.
     */
    private int drawSegment(Graphics graphics, int textId, int from, int color, int wordOffset, int to, int x, int y, int align) {
        int shift = 0;
        if ((align & 4) == 0) {
            int w = measureGlyph(textId, from, to);
            if ((align & 8) != 0) {
                shift = w;
            } else if ((align & 1) != 0) {
                shift = w / 2 + 1;
            }
        }
        if (graphics != null) {
            setFont(color);
        }
        int total = 0;
        short s = stringStart[textId];
        for (int i = from; i < to; i++) {
            short word;
            if ((word = stringData[s + i]) >= 0) {
                if (total > 0) {
                    total += 3;
                }
                int gw;
                if ((gw = drawGlyph(graphics, word, wordOffset, x + total - shift, y)) <= 0 && i != from) {
                    total -= 3;
                }
                total += gw;
                wordOffset = 0;
            }
        }
        if (graphics != null) {
            graphics.setClip(0, 0, 128, 160);
        }
        return total;
    }

    /**
     * Draws glyph codes: 127 is a 3 px space, 126 ends the word, escapeByte followed by 0..7
     * switches font, by 8..13 draws a 12 px inline symbol and by anything else is skipped. Glyphs
     * are 1 px apart, so widths 4 and 5 take 10 px. A word starting with the newline code draws
     * nothing and returns -3.
     */
    private int drawText(Graphics graphics, byte[] glyphs, int from, int to, int x, int y) {
        int total = 0;
        if (glyphs[from] == newlineByte) {
            return -3;
        }
        for (int i = from; i < to; i++) {
            byte ch;
            if ((ch = glyphs[i]) == 127) {
                total += 3;
            } else {
                int start;
                int w;
                if (ch == escapeByte) {
                    if (i + 1 >= to) {
                        continue;
                    }
                    i++;
                    byte code;
                    if ((code = glyphs[i]) < 8) {
                        if (graphics != null) {
                            setFont(colorTable[code]);
                        }
                        continue;
                    }
                    if (code >= 14) {
                        continue;
                    }
                    if (graphics != null) {
                        // The symbol is drawn through a 24 px clip and the caller's clip restored.
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        graphics.setClip(x + total, y + 0, 24, 24);
                        graphics.drawImage(images[symbolBase + (code - 8)], x + total, y - 1 + 0, 20);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    start = total;
                    w = 12;
                } else {
                    if (ch == 126) {
                        return total;
                    }
                    if (total > 0) {
                        total++;
                    }
                    start = total;
                    w = drawChar(graphics, x + total, y, ch);
                }
                total = start + w;
            }
        }
        return total;
    }

    /**
     * Width byte of the rectangle of the glyph's first part.
     */
    private int glyphWidth(int ch) {
        byte frame = curSpriteData[ch * 3];
        return curIndex[frame * 6 + 4];
    }

    private int drawChar(Graphics graphics, int x, int y, int ch) {
        if (ch == 127) {
            return 3;
        }
        if (graphics != null) {
            drawSprite(graphics, curSheet, x, y, ch, curSpriteData, curIndex);
        }
        return glyphWidth(ch);
    }

    /**
     * Draws a whole text after shifting ids above 157 to the current language.
     */
    private int drawLabel(Graphics graphics, int textId, int x, int y, int align, int color) {
        if (textId > 157) {
            textId += languageOffset;
        }
        return drawSegment(graphics, textId, 0, color, 0, stringLength[textId], x, y, align);
    }

    /**
     * Draws |value| with an optional sign glyph (10, or 11 when negative), characters 1 px apart.
     * align 8 ends at x, 1 centres on x, other values start at x. With 5 px digits 120 is 17 px
     * wide, so centring starts 8 px left. Returns the width drawn.
     */
    private int drawNumber(Graphics graphics, int value, int x, int y, int align, boolean withSign, int color) {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(Math.abs(value));
        int signChar = 10;
        if (value < 0) {
            signChar = 11;
        }
        int w = 0;
        if ((align & 4) == 0) {
            if (withSign) {
                w = glyphWidth(signChar) + 1;
            }
            for (int i = 0; i < textBuffer.length(); i++) {
                w += glyphWidth(charIndex(textBuffer.charAt(i))) + 1;
            }
            w--;
            if (align == 8) {
                x -= w;
            } else if (align == 1) {
                x -= w / 2;
            }
        }
        int total = 0;
        if (graphics != null) {
            setFont(color);
        }
        if (withSign) {
            total = 0 + drawChar(graphics, x + 0, y, signChar);
            total++;
        }
        for (int i = 0; i < textBuffer.length(); i++) {
            total += drawChar(graphics, x + total, y, charIndex(textBuffer.charAt(i)));
            total++;
        }
        total--;
        if (graphics != null) {
            graphics.setClip(0, 0, 128, 160);
        }
        return total;
    }

    /**
     * Font chosen by the last font escape in a word, -1 if none.
     */
    private int findColor(int word) {
        short s = glyphStart[word];
        byte len;
        for (int i = (len = glyphLength[word]) - 1; i >= 0; i--) {
            byte code;
            if (glyphData[s + i] == escapeByte && i + 1 < len && (code = glyphData[s + i + 1]) < 8) {
                return colorTable[code];
            }
        }
        return -1;
    }

    /**
     * Fits the box to the whole text: 12 px per wrapped line and no scrolling.
     */
    private void setScroll(int textIdx, int wrapW) {
        pageStart = 0;
        listScroll = 0;
        textIndex = textIdx;
        if (textIdx > 157) {
            textIdx += languageOffset;
        }
        wrapWidth = wrapW;
        listHeight = wrapCount(textIdx, wrapW) * 12;
        pageCount = -1;
    }

    /**
     * Centres the text box vertically on y.
     */
    private void drawCenteredText(Graphics graphics, int x, int y, int color) {
        drawScroll(graphics, x, y - listHeight / 2, 1, color);
    }

    /**
     * Fixed-height scroll box: the height is cut to whole 12 px lines and pageCount is the number
     * of start lines; 20 lines in 160 px (13 shown) give 8.
     */
    private void initScroll(int textIdx, int wrapW, int h) {
        pageStart = 0;
        listScroll = 0;
        textIndex = textIdx;
        wrapWidth = wrapW;
        listHeight = h - h % 12;
        if (textIdx > 157) {
            textIdx += languageOffset;
        }
        pageCount = wrapCount(textIdx, wrapW) - h / 12 + 1;
    }

    /**
     * Recomputes the first word by wrapping page lines from the start.
     */
    private void scrollTo(int page) {
        pageStart = 0;
        int textIdx;
        if ((textIdx = textIndex) > 157) {
            textIdx += languageOffset;
        }
        for (int i = 0; i < page; i++) {
            pageStart = nextLine(textIdx, pageStart, wrapWidth);
        }
    }

    /**
     * Box 6 px larger than the text on each side; with align 1 it is centred on x.
     */
    private void drawScroll(Graphics graphics, int x, int y, int align, int color) {
        int bw = wrapWidth + 12;
        int bh = listHeight + 12 - 3;
        int bx = x - 6;
        int by = y - 6;
        if (align == 1) {
            bx += 6;
            bx -= bw / 2 + 1;
        }
        drawBox(graphics, bx, by, bw, bh);
        drawWrapped(graphics, textIndex, pageStart, x, y, wrapWidth, listHeight, align, color);
        if (pageCount > 1) {
            drawScrollBar(graphics, bx + bw - 8 - 3, y, listHeight - 12, listScroll, pageCount);
        }
    }

    private short drawWrapped(Graphics graphics, int textIdx, int startLine, int x, int y, int w, int h, int align, int color) {
        if (textIdx > 157) {
            textIdx += languageOffset;
        }
        int lineY = 0;
        for (int i = startLine - 1; i >= 0; i--) {
            int fc;
            if ((fc = findColor(stringData[stringStart[textIdx] + i])) >= 0) {
                color = fc;
                break;
            }
        }
        if (graphics != null) {
            setFont(color);
        }
        int cur = color;
        int lineEnd;
        do {
            if (lineY + 11 > h) {
                return (short) startLine;
            }
            lineEnd = nextLine(textIdx, startLine, w);
            if (graphics != null) {
                cur = currentFont();
            }
            drawSegment(graphics, textIdx, startLine, cur, 0, lineEnd, x, y + lineY, align);
            startLine = lineEnd;
            lineY += 12;
        } while (lineEnd < stringLength[textIdx]);
        return -1;
    }

    private int wrapCount(int textIdx, int maxW) {
        return countLines(textIdx, maxW);
    }

    /**
     * Returns the first word of the next line, filling words 3 px apart up to maxW. A word ending
     * with the escape code ends the line after it. A newline word in the middle keeps the words on
     * both sides together by breaking before the earlier one when the later would overflow, unless
     * the two would not fit on one line anyway.
     */
    private int nextLine(int textIdx, int startLine, int maxW) {
        int w = 0;
        int lastW = 0;
        int pos;
        for (pos = startLine; pos < stringLength[textIdx]; pos++) {
            if (glyphData[glyphStart[stringData[stringStart[textIdx] + pos]] + 0] == newlineByte && pos > startLine && pos < stringLength[textIdx] - 1) {
                int nw = measureText(stringData[stringStart[textIdx] + pos + 1], 0);
                if (w + nw - 3 > maxW) {
                    if (nw + lastW > maxW) {
                        continue;
                    }
                    return pos - 1;
                }
            }
            if (pos != startLine) {
                w += 3;
            }
            short s = stringStart[textIdx];
            lastW = measureText(stringData[s + pos], 0);
            if ((w += lastW) > maxW) {
                return pos;
            }
            short prev;
            if (pos > startLine && (prev = stringData[s + pos - 1]) >= 0) {
                if (glyphData[glyphStart[prev] + glyphLength[prev] - 1] == escapeByte) {
                    return pos;
                }
            }
        }
        return pos;
    }

    /**
     * Counts lines by repeated nextLine calls, stopping at the end or when a call makes no
     * progress.
     */
    private int countLines(int textIdx, int maxW) {
        int n = 0;
        int pos = 0;
        int prev = 0;
        while (pos < stringLength[textIdx] && (pos = nextLine(textIdx, pos, maxW)) != prev) {
            prev = pos;
            n++;
        }
        return n;
    }

    /**
     * Characters missing from the alphabet become 127, a 3 px space.
     */
    private static byte charIndex(char c) {
        int index;
        if ((index = charset.indexOf(c)) < 0) {
            return 127;
        }
        return (byte) index;
    }

    /**
     * Draws a Java string, 1 px after every character including the last; with null graphics it
     * only measures.
     */
    private int drawString(Graphics graphics, int x, int y, String s, int from, int to) {
        int total = 0;
        for (int i = from; i < s.length() && i < to; i++) {
            total += drawChar(graphics, x + total, y, charIndex(s.charAt(i)));
            total++;
        }
        return total;
    }

    /**
     * Draws a string wrapped at maxW, breaking at the last space when there is one and skipping
     * spaces at line starts, 11 px per line until maxH. The return packs the end position as last
     * line width + (rows - 1) * maxW, which drawSelect splits back: 145 with maxW 115 means x 30
     * on the second line.
     */
    private int drawWrappedString(Graphics graphics, int x, int y, int maxW, int maxH, String s) {
        int lineW = 0;
        int lineY = 0;
        int lineStart = 0;
        int brk = -1;
        int rows = 0;
        while (lineY > maxH || lineStart < s.length()) {
            rows++;
            lineW = -1;
            int pos = lineStart;
            byte ch;
            for (; pos < s.length() && lineW < maxW; lineW += drawChar(null, 0, 0, ch), pos++) {
                lineW++;
                if ((ch = charIndex(s.charAt(pos))) == 127) {
                    brk = pos + 1;
                }
            }
            if (brk < 0) {
                brk = pos;
            }
            if (lineW >= maxW) {
                brk--;
            } else {
                brk = pos;
            }
            drawString(graphics, x, y + lineY, s, lineStart, brk);
            lineY += 11;
            for (; brk < s.length() && charIndex(s.charAt(brk)) == 127; brk++) {
            }
            lineStart = brk;
            brk = -1;
            if (lineY > maxH) {
                break;
            }
        }
        if (--rows < 0) {
            rows = 0;
        }
        return lineW + rows * maxW;
    }

    /**
     * Word id at position wordIdx of a text, after the language shift.
     */
    private int itemId(int textId, int wordIdx) {
        if (textId > 157) {
            textId += languageOffset;
        }
        return stringData[stringStart[textId] + wordIdx];
    }

    /**
     * Starts an animation: its frameTable block holds a count of boundaries, giving count - 1
     * frames, then the boundaries; play starts at the last frame, and each frame shows for two
     * ticks.
     */
    private void setFrame(int anim) {
        animIndex = anim;
        frameBase = frameStart[animIndex];
        frameCount = frameTable[frameBase++];
        frameCur = frameCount - 2;
        frameTick = 1;
        loopCount = 0;
    }

    /**
     * Frames run backwards; passing frame 0 wraps to the last frame and counts a loop.
     */
    private void stepAnimation() {
        if (--frameTick < 0) {
            frameTick = 1;
            frameCur--;
            if (frameCur < 0) {
                frameCur = frameCount - 2;
                loopCount++;
            }
        }
    }

    /**
     * Rectangle table: one skipped byte, a count byte, then count * 6 bytes.
     */
    private static byte[] readHeader(InputStream stream) throws Exception {
        stream.read();
        int count = stream.read() & 0xff;
        int pos = 0;
        int total;
        byte[] bs = new byte[total = count * 4 + count * 2];
        int n;
        do {
            n = stream.read(bs, pos, total - pos);
            pos += n;
        } while (n != -1 && pos < total);
        return bs;
    }

    /**
     * Part table: a big-endian 16-bit count, then count * 3 bytes.
     */
    private static byte[] readBytes(InputStream stream) throws Exception {
        int count = (stream.read() & 0xff) << 8 | stream.read() & 0xff;
        byte[] bs = new byte[count * 3];
        int pos = 0;
        int total = count * 3;
        int n;
        do {
            n = stream.read(bs, pos, total - pos);
            pos += n;
        } while (n != -1 && pos < total);
        return bs;
    }

    /**
     * Loads the animation parts from /dat and, from /frm, an animation count and per animation a
     * count byte followed by big-endian shorts; frameCount serves only as scratch here.
     */
    private void loadFrames() throws Exception {
        InputStream partStream = getClass().getResourceAsStream("/dat");
        frameIndexData = readHeader(partStream);
        frameData = readBytes(partStream);
        partStream.close();
        InputStream frameStream = getClass().getResourceAsStream("/frm");
        int animCount = frameStream.read();
        int pos = 0;
        int anim = 0;
        for (int i = 0; i < animCount; i++) {
            frameCount = frameStream.read();
            frameStart[anim++] = (short) pos;
            frameTable[pos++] = (short) frameCount;
            for (int j = 0; j < frameCount; j++) {
                int value = (0xff & frameStream.read()) << 8 | 0xff & frameStream.read();
                frameTable[pos++] = (short) value;
            }
        }
        frameStream.close();
    }

    /**
     * Draws frame frameNo: the parts between its boundary and the next, last part first, from the
     * imgBg sheet; the clip is left on the last part.
     */
    private void drawFrame(Graphics graphics, int x, int y, int anim, int frameNo) {
        int base = frameStart[anim];
        base++;
        int idx = base + frameNo;
        short first = frameTable[idx];
        for (int i = frameTable[idx + 1] - first - 1; i >= 0; i--) {
            drawSprite(graphics, imgBg, x, y, first + i, frameData, frameIndexData);
        }
    }

    /**
     * parts holds 3 bytes per part: frame number, x offset, y offset. frameRects holds 6 bytes per
     * frame: big-endian source x, big-endian source y, width, height. The clip is left set to the
     * part, so callers reset it to the full 128x160 screen afterwards.
     */
    private static void drawSprite(Graphics graphics, Image image, int x, int y, int idx, byte[] parts, byte[] frameRects) {
        int pos = idx * 3;
        byte frame = parts[pos++];
        int sx = x + parts[pos++];
        int sy = y + parts[pos];
        int base = frame * 6;
        int srcX = (0xff & frameRects[base + 0]) << 8 | 0xff & frameRects[base + 1];
        int srcY = (0xff & frameRects[base + 2]) << 8 | 0xff & frameRects[base + 3];
        graphics.setClip(sx, sy, frameRects[base + 4], frameRects[base + 5]);
        // The whole sheet is drawn offset by the source corner, so only the part's rectangle shows
        // through the clip.
        graphics.drawImage(image, sx - srcX, sy - srcY, 20);
    }

    // escapes characters that would split or end a query parameter
    private static String encodeParam(String s) {
        if (s == null) {
            return null;
        }
        String hex = "0123456789ABCDEF";
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == ' ' || ch == '&' || ch == '=' || ch == '?' || ch == '#' || ch == '%' || ch == '+') {
                out.append('%');
                // High and low nibbles become hex digits, so '&' (0x26) is written as %26.
                out.append(hex.charAt(ch >> 4));
                out.append(hex.charAt(ch & 15));
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Sends the pet's registration as query parameters of a POST with an empty body. Reply
     * characters before the comma become playerId and those after it resultText; CR and LF are
     * ignored, and a '-' or an empty part counts as failure. Success leads to 82, failure restores
     * the previous id and leads to 81, both through the save dialog, which stores the id.
     */
    private void submitScore() {
        HttpConnection connection = null;
        InputStream stream = null;
        OutputStream out = null;
        int next = 82;
        long code = -1L;
        StringBuffer buffer = new StringBuffer("http://www.vendor.example/highscore/_send.php");
        try {
            try {
                buffer.append("?cid=CLIENT_ID_PLACEHOLDER");
                buffer.append("&regName=");
                buffer.append(encodeParam(playerName));
                updateAge();
                buffer.append("&regPetAge=");
                buffer.append(petAge);
                buffer.append("&regCredits=");
                buffer.append(profile[2]);
                buffer.append("&regPetSort=");
                buffer.append(petSort);
                buffer.append("&regGender=");
                buffer.append(profile[0]);
                buffer.append("&regCountry=");
                buffer.append(profile[1]);
                buffer.append("&regText=");
                buffer.append(encodeParam(petText));
                int sumH = 0;
                for (int i = 4; i >= 0; i--) {
                    sumH += stats[i];
                }
                int avgH = sumH / 5;
                buffer.append("&regHappiness=");
                buffer.append(avgH);
                // An id below 0 is not sent; an id that is not a number throws and ends in failure
                // with id -1.
                if ((code = Long.parseLong(playerId.toString())) >= 0L) {
                    buffer.append("&regUserID=");
                    buffer.append(playerId.toString());
                }
                connection = (HttpConnection) Connector.open(buffer.toString());
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "image/jpeg");
                out = connection.openOutputStream();
                out.flush();
                stream = connection.openInputStream();
                connection.getType();
                int toId = 1;
                playerId.delete(0, playerId.length());
                resultText.delete(0, resultText.length());
                int read;
                // response is "<id>,<rank>"; a '-' marks an error
                while ((read = stream.read()) != -1) {
                    if (read == '-') {
                        throw new Exception("e1");
                    }
                    if (read != 10 && read != 13) {
                        if (read == ',') {
                            toId = 0;
                            continue;
                        }
                        if (toId != 0) {
                            playerId.append((char) read);
                            continue;
                        }
                        resultText.append((char) read);
                    }
                }
                if (playerId.length() <= 0 || resultText.length() <= 0) {
                    throw new Exception("e2 ");
                }
            } catch (Exception e) {
                // code still holds the id parsed before the request, or -1.
                setPlayerId(code);
                next = 81;
            } finally {
                if (stream != null) {
                    stream.close();
                }
                if (out != null) {
                    out.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        } catch (Exception e) {
            next = 81;
        }
        nextState = next;
        setState(90);
    }

    private void createInputs() {
        nameMenuInput = new TextInput();
        textMenuInput = new TextInput();
        textMenuInput.maxLength = 45;
    }

    /**
     * While the input's mode is 2, lists the characters of the current key, with the chosen one on
     * a filled background.
     */
    private void drawCharList(Graphics graphics, int x, int y, TextInput input) {
        if (input.mode == 2) {
            int key = input.keyIndex;
            int offX = 0;
            setFont(colorNormal);
            for (int i = 0; i < TextInput.keyChars[key].length; i++) {
                if (input.selection == i) {
                    setFont(colorHighlight);
                    int w = drawChar(null, 0, 0, charIndex(TextInput.keyChars[key][i])) + 2;
                    graphics.setClip(x + offX - 1, y - 2, w, 13);
                    graphics.setColor(colorSelect);
                    graphics.fillRect(x + offX - 1, y - 2, w, 13);
                }
                offX += drawChar(graphics, x + offX, y, charIndex(TextInput.keyChars[key][i]));
                offX += 2;
                if (input.selection == i) {
                    setFont(colorNormal);
                }
            }
        }
    }

    /**
     * Pet text entry screen: the wrapped text, the key's character choices and a cursor placed
     * from the packed end position.
     */
    private void drawSelect(Graphics graphics) {
        graphics.drawImage(imgFrame, 0, 0, 20);
        drawBox(graphics, 2, 48, 124, 64);
        drawLabel(graphics, 187, 64, 11, 1, colorNormal);
        setFont(colorHighlight);
        int textW = drawWrappedString(graphics, 7, 53, 115, 55, textMenuInput.text.toString());
        drawCharList(graphics, 74, 36, textMenuInput);
        drawCursor(graphics, 7 + textW % 115, 53 + textW / 115 * 11);
    }

    /**
     * Registration screen: four field labels 33 px apart and a confirm label, with the marker on
     * the focused row. While blinkCounter runs, empty fields blink, each 300 ms out of phase with
     * the one above. The chosen gender and country names come from texts 166 + choice and 6 +
     * choice.
     */
    private void drawInputScreen(Graphics graphics, int selected, boolean editing) {
        graphics.drawImage(imgFrame, 0, 0, 20);
        drawBox(graphics, 1, 1, 127, 159);
        if (blinkCounter >= 0) {
            blinkCounter--;
        }
        if (nameMenuInput.text.length() > 0 || blinkCounter < 0 || now / 500L % 2L == 0L) {
            drawLabel(graphics, 184, 21, 10, 4, selected == 0 ? colorHighlight : colorNormal);
        }
        if (profile[0] >= 0 || blinkCounter < 0 || (now + 300L) / 500L % 2L == 0L) {
            drawLabel(graphics, 185, 21, 43, 4, selected == 1 ? colorHighlight : colorNormal);
        }
        if (profile[1] >= 0 || blinkCounter < 0 || (now + 600L) / 500L % 2L == 0L) {
            drawLabel(graphics, 186, 21, 76, 4, selected == 2 ? colorHighlight : colorNormal);
        }
        if (textMenuInput.text.length() > 0 || blinkCounter < 0 || (now + 900L) / 500L % 2L == 0L) {
            drawLabel(graphics, 187, 21, 109, 4, selected == 3 ? colorHighlight : colorNormal);
        }
        int labelW = drawLabel(graphics, 188, 64, 135, 1, selected == 4 ? colorHighlight : colorNormal);
        if (selected == 4) {
            graphics.drawImage(images[207], (128 - labelW) / 2 - 3, 133, 24);
        } else if (selected >= 0) {
            graphics.drawImage(images[207], 19, 8 + 33 * selected, 24);
        }
        if (profile[1] >= 0) {
            drawLabel(graphics, 6 + profile[1], 64, 89, 1, colorHighlight);
        }
        if (profile[0] >= 0) {
            drawLabel(graphics, 166 + profile[0], 64, 56, 1, colorHighlight);
        }
        setFont(colorHighlight);
        int nameW = drawString(null, 0, 0, nameMenuInput.text.toString(), 0, nameMenuInput.text.length());
        drawString(graphics, (128 - nameW) / 2, 23, nameMenuInput.text.toString(), 0, nameMenuInput.text.length());
        if (editing) {
            drawCharList(graphics, 79, 7, nameMenuInput);
            drawCursor(graphics, (128 - nameW) / 2 + nameW, 23);
        }
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * The cursor line blinks with a 1 s period.
     */
    private void drawCursor(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 128, 160);
        if (now / 500L % 2L == 0L) {
            graphics.setColor(0);
            graphics.drawLine(x + 2, y - 3, x + 2, y + cursorHeight);
        }
    }

    /**
     * Opens the editor for the focused field; confirm starts a new game (13) with player id -1
     * only when all four fields are filled, otherwise shows the warning (75).
     */
    private void menuNext() {
        int next;
        switch (menuIndex) {
            case 0:
                next = 48;
                break;
            case 1:
                next = 50;
                break;
            case 2:
                next = 49;
                break;
            case 3:
                next = 51;
                break;
            case 4:
                if (nameMenuInput.text.length() > 0 && profile[0] >= 0 && profile[1] >= 0 && textMenuInput.text.length() > 0) {
                    setPlayerId(-1L);
                    next = 13;
                    break;
                }
                next = 75;
                break;
            default:
                return;
        }
        setState(next);
    }

    /**
     * One byte of length, then the low byte of each character; readString reads the same layout.
     */
    private static void writeString(ByteArrayOutputStream stream, String s) throws Exception {
        int length = s.length();
        stream.write(length);
        for (int i = 0; i < length; i++) {
            stream.write(s.charAt(i));
        }
    }

    private static String readString(ByteArrayInputStream stream) throws Exception {
        int length = stream.read();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            buffer.append((char) stream.read());
        }
        return buffer.toString();
    }

    private void clearNames() {
        profile[1] = -1;
        profile[0] = -1;
        petText = "";
        playerName = "";
    }

    /**
     * Backs up the profile so cancelling can restore it; with an existing save a confirmation (70)
     * comes first. The strings are cleared after the switch.
     */
    private void startNewGame() {
        menuIndex = 0;
        backupNames();
        int next;
        if (savedSlot >= 0) {
            next = 70;
        } else {
            next = 47;
        }
        setState(next);
        clearNames();
    }

    private void backupNames() {
        savedGender = profile[1];
        savedCountry = profile[0];
        savedText = new String(petText);
        savedName = new String(playerName);
    }

    private void restoreNames() {
        profile[1] = savedGender;
        profile[0] = savedCountry;
        petText = savedText;
        playerName = savedName;
    }

    /**
     * Focuses the first empty field; the checks run from last to first so the earliest empty field
     * wins.
     */
    private void validateNames() {
        if (textMenuInput.text.length() <= 0) {
            menuIndex = 3;
        }
        if (profile[1] < 0) {
            menuIndex = 2;
        }
        if (profile[0] < 0) {
            menuIndex = 1;
        }
        if (nameMenuInput.text.length() <= 0) {
            menuIndex = 0;
        }
    }

    /**
     * Builds a catch round of 20 items: 9 from images 204..206, 5 hazards (images 1..3), 4 of
     * image 90 and 2 stock items picked by scoreWeights, then swaps random positions from 2 upward
     * 80 times. Spawn gaps run 42, 39 and down to 15, so the round lasts 285 + 10 * 15 + 63 = 498
     * ticks.
     */
    private void initCatch() {
        spriteCount = 0;
        livesLeft = 3;
        flashTimer = 0;
        spriteX = 64;
        roundFrames = 0;
        spawnDelay = 45;
        for (int i = 0; i < 20; i++) {
            spriteTypes[i] = -1;
            roundFrames += nextDelay();
        }
        roundFrames += 63;
        spawnDelay = 45;
        spawnTimer = 0;
        framesLeft = roundFrames;
        int kind = randomInt(3);
        int pos = 0;
        int n = 0;
        while (n < 9) {
            addItem(pos, 204 + kind % 3);
            n++;
            kind++;
            pos++;
        }
        int kind2 = randomInt(3);
        int n2 = 0;
        while (n2 < 5) {
            addItem(pos, 1 + kind2 % 3);
            n2++;
            kind2++;
            pos++;
        }
        int n3 = 0;
        while (n3 < 4) {
            addItem(pos, 90);
            n3++;
            pos++;
        }
        int n4 = 0;
        while (n4 < 2) {
            int roll = randomInt(1000);
            int sum = 0;
            int category;
            // Cumulative weights: a roll of 500 passes 300 and 425 and stops at 725, category 2.
            for (category = 0; category < scoreWeights.length && (sum += scoreWeights[category]) <= roll; category++) {
            }
            int min = Math.min(category, scoreWeights.length - 1);
            addItem(pos, 34 + categoryStarts[min] + randomInt(categorySizes[min]));
            n4++;
            pos++;
        }
        for (int i = 0; i < 80; i++) {
            int a = randomInt(18) + 2;
            int b = randomInt(18) + 2;
            int tmp = spriteTypes[a];
            spriteTypes[a] = spriteTypes[b];
            spriteTypes[b] = tmp;
        }
        roundIndex = 0;
    }

    /**
     * Puts type in the first free position from start, wrapping; with none free it returns start.
     */
    private int addItem(int start, int type) {
        int pos = start;
        do {
            if (spriteTypes[pos] == -1) {
                spriteTypes[pos] = type;
                return pos;
            }
            if (++pos >= 20) {
                pos = 0;
            }
        } while (pos != start);
        return pos;
    }

    private void tickCatch() {
        if (roundIndex < 20) {
            spawnCatchItem(roundIndex);
        }
        roundIndex++;
    }

    /**
     * Reuses the first free sprite slot or grows the list, up to 15. The column 0..7 must be 2..5
     * away from the last (from 4: 0, 1, 2, 6 or 7); x = 25 + 9 * column, starting at y -25 and
     * falling 3 px per tick.
     */
    private void spawnCatchItem(int item) {
        int base = 0;
        int n = 0;
        while (n < spriteCount && spriteSlots[base + 0] >= 0) {
            base += 4;
            n++;
        }
        if (n == spriteCount) {
            spriteCount++;
        }
        if (spriteCount >= 15) {
            spriteCount = 15;
            return;
        }
        spriteSlots[base + 0] = item;
        int column;
        do {
            column = randomInt(8);
        } while (Math.abs(lastSpriteX - column) < 2 || Math.abs(lastSpriteX - column) > 5);
        spriteSlots[base + 1] = 25 + column * 9;
        spriteSlots[base + 2] = -25;
        spriteSlots[base + 3] = 3;
        lastSpriteX = column;
    }

    private void loseLife() {
        playTrack(1, 1);
        livesLeft--;
        flashTimer = 10;
        vibrate();
    }

    private boolean livesGone() {
        if (livesLeft <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Ends the round with no lives, so the result screen shows the failure message.
     */
    private void endCatch() {
        livesLeft = 0;
        setState(60);
    }

    /**
     * Moves the remaining items to the front, then coins (image 90) before the rest, and pays one
     * credit per coin and one stock unit per item (kind = image - 34).
     */
    private void settleCatch() {
        caughtItems = 0;
        caughtCoins = 0;
        int n = 0;
        for (int i = 0; i < 20; i++) {
            for (int j = i + 1; j < 20; j++) {
                if (spriteTypes[i] < 0 && spriteTypes[j] >= 0) {
                    spriteTypes[i] = spriteTypes[j];
                    spriteTypes[j] = -1;
                    break;
                }
            }
            if (spriteTypes[i] >= 0) {
                n++;
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (spriteTypes[i] != 90 && spriteTypes[j] == 90) {
                    spriteTypes[j] = spriteTypes[i];
                    spriteTypes[i] = 90;
                }
            }
            if (spriteTypes[i] == 90) {
                caughtCoins++;
                profile[2]++;
            } else {
                caughtItems++;
                stockLevels[spriteTypes[i] - 34]++;
            }
        }
        setState(60);
    }

    /**
     * Moves sprites down; past y 180 a missed non-hazard costs a life, and inside the catch band
     * within 11 px of the catcher a hazard costs a life while anything else is caught. The round
     * ends when lives run out, or when time is up and no sprite is left falling.
     */
    private void updateSprites() {
        int base = 0;
        int active = 0;
        for (int i = 0; i < spriteCount; i++) {
            if (spriteSlots[base + 0] >= 0) {
                active++;
                spriteSlots[base + 2] += spriteSlots[base + 3];
                if (spriteSlots[base + 2] > 180) {
                    if (!isHazard(base)) {
                        loseLife();
                    }
                    clearCatchSlot(base);
                } else if (spriteSlots[base + 2] > rangeLow && spriteSlots[base + 2] < rangeHigh && Math.abs(spriteSlots[base + 1] - spriteX) < 11) {
                    if (isHazard(base)) {
                        loseLife();
                        clearCatchSlot(base);
                    } else {
                        playTrack(2, 1);
                        // Caught items of images 204..206 are removed; others stay in spriteTypes
                        // for settleCatch to pay.
                        removeItem(base);
                    }
                }
            }
            base += 4;
        }
        if (livesGone()) {
            endCatch();
        }
        if (--framesLeft < 0) {
            if (active == 0) {
                settleCatch();
            }
        } else if (--spawnTimer < 0) {
            tickCatch();
            spawnTimer = nextDelay();
        }
    }

    /**
     * Images 1..3 are the hazards.
     */
    private boolean isHazard(int base) {
        if (spriteTypes[spriteSlots[base + 0]] >= 1 && spriteTypes[spriteSlots[base + 0]] < 4) {
            return true;
        }
        return false;
    }

    private void removeItem(int base) {
        int type;
        if ((type = spriteTypes[spriteSlots[base + 0]]) >= 204 && type < 207) {
            spriteTypes[spriteSlots[base + 0]] = -1;
        }
        spriteSlots[base + 0] = -1;
    }

    private void clearCatchSlot(int base) {
        spriteTypes[spriteSlots[base + 0]] = -1;
        spriteSlots[base + 0] = -1;
    }

    private int nextDelay() {
        spawnDelay -= 3;
        if (spawnDelay < 15) {
            spawnDelay = 15;
        }
        return spawnDelay;
    }

    /**
     * The catcher moves 3 px per tick and stays between x 13 and 115.
     */
    private void moveLeft() {
        spriteX -= 3;
        if (spriteX <= 12) {
            spriteX += 3;
        }
    }

    private void moveRight() {
        spriteX += 3;
        if (spriteX >= 116) {
            spriteX -= 3;
        }
    }

    private void setPlayerId(long value) {
        playerId.delete(0, playerId.length());
        playerId.append(value);
    }
}
