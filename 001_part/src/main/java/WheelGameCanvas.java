/*
 * Runs a MIDP game screen as a state machine on top of GameEngine: update() moves screenState
 * through loading, a two-second splash, the menu, intro, play and transition phases, render()
 * paints the matching phase, and setScreenState does each phase's entry work. Menus are data:
 * loadLevelData splits a bank into 9-byte level records and 4-byte row records, loadLevel applies
 * one record, and processTick turns keys into command ids for handleCommand or into row actions
 * for handlePieceAction. A piece's look is a set of indices kept in saveData and pieceStates,
 * turned into sprites by recolouring asset chunks through the HSL helpers. Nearly all state is
 * static and shared with subclasses, and handleAppState step 0 must run first because it creates
 * random, menuController and pieceStates.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class WheelGameCanvas
        extends GameEngine {
    /**
     * Cached copies of the engine's screen size and its centre; the constructor and handleAppState
     * step 4 refresh them, and the static draw and clip helpers here use them.
     */
    public static int screenWidth2;
    public static int centerX;
    public static int screenHeight2;
    public static int centerY;
    /**
     * Anchor values in MIDP Graphics terms: 17 is TOP|HCENTER, 20 is TOP|LEFT and 24 is TOP|RIGHT.
     */
    public static int anchorDefault = 17;
    public static int anchorTopLeft = 20;
    public static int anchorBottomRight = 24;
    /**
     * Length of saveData; the 32-byte serial that submitScore reads from offset 82 ends exactly at
     * 114.
     */
    public static int saveSize = 114;
    /**
     * Side value compared with saveData[0] and pieceStates[..][2]; a match selects the 48-slot
     * tile layout, animation set 0x401 and the alternate asset banks.
     */
    public static int primarySide = 0;
    public static String serverUrl = "http://game-server.example/PuzzleServer/Wheel2008.php";
    /**
     * Colour shift rows: a pieceDefs row gives hue, saturation and lightness for loadTileOverlay,
     * while pieceDefsExtra holds 12 rows per side, indexed side*12+reel, whose fourth and fifth
     * values are the contrast bounds for loadTileBorder.
     */
    public static short[][] pieceDefs;
    public static short[][] pieceDefsExtra;
    /**
     * 1 waits on isLoadingDone, 2 shows introSprites for two seconds, 3 runs the menu, 4 and 6 run
     * until isIntroDone or isTransitionDone report false, 5 runs handleGameTick, and 8 shows the
     * message for an unsupported width.
     */
    public static int screenState = 0;
    public static int frameTime2;
    /**
     * A value of 2 makes the next download a score blob stored in record 3 and makes entering
     * state 4 write savedScore to saveData; any other value stores a level blob in record 2.
     */
    public static int loadMode;
    public static int pendingCommand = 0;
    public static int unusedCounterA;
    public static int idleTime;
    public static boolean debugEnabled = false;
    public static int inputCooldown;
    public static int introTimer = 0;
    public static int scrollOffset = 0;
    public static int unusedCounterB = 0;
    public static int dotCount = 6;
    public byte[] settingsData = null;
    public byte[] saveData = null;
    public static boolean saveError;
    public static boolean saveDirty;
    public static boolean isNewGame;
    public static MenuController menuController;
    public static Image backgroundImage;
    public static Image backgroundImageTail;
    public static Sprite[] introSprites;
    public static Image footerImage;
    public static Sprite[] menuSprites;
    public static Sprite[] menuTextSprites;
    public static Sprite[] pieceSprites;
    /**
     * Sprite arrays for up to three pieces; slot 0 holds the piece described by saveData bytes
     * 0..6 and is the one adjustPiece edits in place.
     */
    public static Sprite[][] tileSprites = new Sprite[3][];
    public static Sprite[] overlaySprites;
    public static Sprite[] borderSprites;
    public static Sprite[] helpSprites;
    /**
     * Per-piece rows: [1] behaviour state, [2] side, [3] board, [4] colour, [5] border, [6] reel,
     * [7] border colour, [8] variant; pickUniqueRandom reads columns 3, 4 and 6 to keep pieces
     * distinct.
     */
    public static int[][] pieceStates;
    public static int pieceTotal;
    public static int pieceCount;
    public static int pendingScreen;
    public static boolean statusDirty;
    public static int stickyFlags = 0;
    public static int keyFlags;
    public static int keyFlagsNext;
    public static boolean needsRedraw;
    public static int frameDelta;
    public static int tickCounter;
    public static int introElapsed;
    public static int dataIndex;
    public static int unusedFlagA = 0;
    public static int statusRightIndex = -1;
    public static int statusLeftIndex = -1;
    public static int savedStatusLeft = 0;
    public static int savedStatusRight = 0;
    public static String statusRightText;
    public static String statusLeftText;
    public static Random random;
    public byte[] receivedData;
    public byte[] levelBlob;
    public byte[] saveBlob;
    public boolean gotData;
    public int saveOffset;
    public static int gameCounter;
    public int unusedIndexA;
    public int saveIndex;
    public int gamesLeft;
    public static String nameText;
    public static String scoreText;
    public static String timeText;
    public static String levelText;
    public static String[] menuLines;
    public static int lineCount;
    public static int scrollPos;
    public static boolean canScrollDown;
    public static String fallbackText;
    public static String[] subLabels;
    public static byte[] levelData;
    public static byte[] levelFlags;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int iconX;
    public static int iconY;
    public static int startTile;
    public static int currentLevel;
    public static int currentTile;
    public static int levelType = -1;
    public static int minTile;
    public static int maxTile;
    public static int actionA;
    public static int actionB;
    public static int actionC;
    public static int actionD;
    public static boolean isCardLevel = false;
    public static String lastScoreText;
    public static int savedScore;
    public static int saveLength;
    public static boolean submitPending;
    public static boolean isDownloading;
    public static int submitType = -1;
    public static int pendingSubmit = -1;
    public static Platform platform = null;
    public static boolean hasSaveFile;
    public static String purchaseUrl;
    public static String instanceId;
    public static String carrierId;
    public static int nextScreenCode;
    public static boolean soundEnabled2;
    public static boolean hasLoadedMenuText;
    public static boolean isPaused;
    /**
     * Animation completions per piece since its last setPieceState; above 5 updatePieces widens
     * its random rolls so state changes become possible.
     */
    public int[] pieceAges = new int[3];

    /**
     * update() calls isIntroDone and isTransitionDone with true each frame and leaves states 4 and
     * 6 once they return false, while isLoadingDone moves state 1 on when it returns true.
     */
    public abstract boolean isTransitionDone(boolean update);

    public abstract boolean isIntroDone(boolean update);

    public abstract boolean isLoadingDone();

    public abstract void processPendingState();

    public abstract int pieceStateSize();

    public abstract void updateView();

    public abstract void updateAnimation();

    public abstract boolean handleDirectionInput(boolean up, boolean down, boolean left, boolean right);

    public abstract boolean canAct();

    public abstract boolean isReady();

    public abstract void onEnter();

    public abstract void advanceTurn();

    public abstract void paintMenu(Graphics g, boolean full);

    public abstract void paintItem(Graphics g, int y, int textId, int rowType, int tileIndex);

    public abstract void paintTile(Graphics g, int type, int x, int y, int frame, int frameCount);

    public abstract void paintFrame(Graphics g);

    public abstract void paintSummary(Graphics g);

    public abstract void handleGameTick();

    public abstract void resetLevel();

    public abstract void loadLevelAssets();

    public abstract void showTitle();

    public abstract void goToScreen(boolean primary, boolean secondary);

    public abstract byte[] unpackData(byte[] data);

    public abstract void paintHud(Graphics g);

    /**
     * Builds the Platform helper and reads three application properties that command 117 joins
     * into the purchase link; the centre is the size halved by shift, e.g. a 240-pixel width gives
     * centerX 120.
     */
    public WheelGameCanvas(MIDlet midlet) {
        super(midlet);
        platform = new Platform(midlet);
        purchaseUrl = midlet.getAppProperty("Purchase-Game-WAP-URL");
        instanceId = midlet.getAppProperty("sony.motricity.instanceIdentifier");
        carrierId = midlet.getAppProperty("CarrierDeviceId");
        screenWidth2 = super.screenWidth;
        centerX = screenWidth2 >> 1;
        screenHeight2 = super.screenHeight;
        centerY = screenHeight2 >> 1;
    }

    /**
     * nextInt() % range lies in -(range-1)..range-1, so abs yields 0..range-1; range must be
     * positive, and random exists only after handleAppState step 0.
     */
    public static int randomInt(int range) {
        return Math.abs(random.nextInt() % range);
    }

    /**
     * The entry action runs while screenState still holds the old state; resetKeys runs after it
     * and before the switch, and a redraw is always requested.
     */
    public final void setScreenState(int state) {
        switch (state) {

            // Menu entry: row 1's action is refreshed from the save flags before loadLevel(0)
            // reads the menu, then the subclass's onEnter runs.
            case 3:
                updateSaveFlags();
                loadLevel(0);
                onEnter();
                break;
            // For a score blob, savedScore is stored big-endian at saveData offset 22, where
            // onRequestComplete later compares new scores; both status texts are cleared.
            case 4:
                if (loadMode == 2) {
                    writeInt(saveData, 22, savedScore);
                }
                setStatusText(-1, -1);
                break;
            case 5:
                resetLevel();
                break;
            case 6:
                setStatusText(-1, -1);
                break;
        }
        resetKeys();
        screenState = state;
        requestRedraw();
    }

    /**
     * Steps one past either end around to the other end, e.g. wrapIndex(7, 7) is 0 and
     * wrapIndex(-1, 7) is 6; adjustPiece relies on this with a direction of ±1.
     */
    public static int wrapIndex(int value, int limit) {
        if (value >= limit) {
            value = 0;
        }
        if (value < 0) {
            value = limit - 1;
        }
        return value;
    }

    public static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth2, screenHeight2);
    }

    /**
     * Uses sin(a + 270) = -cos(a): 270 is added and 360s removed so sine receives 1..360 for
     * non-negative input, e.g. angle 0 becomes 270 and returns -257, angle 90 becomes 360 and
     * returns 0.
     */
    public static int negativeCosine(int angle) {
        for (angle += 270; angle > 360; angle -= 360) {
        }
        return sine(angle);
    }

    /**
     * Folds the angle into 0..90, takes the sign from whether the input was at most 180, and
     * evaluates the series in 8.8 fixed point, where 256 stands for 1.0.
     */
    public static int sine(int angle) {
        boolean positive = angle <= 180;
        if (angle > 90) {
            if (angle < 270) {
                if (angle < 180) {
                    angle = 180 - angle;
                } else {
                    angle -= 180;
                }
            } else {
                angle = 360 - angle;
            }
        }
        // angle in radians, 8.8 fixed point
        int x = angle * 804 / 180;
        // Trace for 90 degrees: x = 402, cube = 402³ >> 16 = 991, the fifth-order term is
        // 991*631/120 >> 8 = 20, so the result is 402 - 165 + 20 = 257.
        int cube = x * x * x >> 16;
        // series approximation x - x^3/6 + x^5/120
        int result = x + (-cube / 6 + (cube * (x * x >> 8) / 120 >> 8));
        if (positive) {
            return result;
        }
        return -result;
    }

    /**
     * 16.16 fixed point: the product carries 32 fraction bits and the shift drops 16, e.g.
     * fixedMul(32768, 131072) = 65536, that is 0.5 × 2.0 = 1.0.
     */
    public static long fixedMul(long first, long second) {
        return first * second >> 16;
    }

    /**
     * The dividend is shifted first so the quotient keeps 16 fraction bits, e.g. fixedDiv(65280,
     * 65280) = 65536; a zero divisor throws ArithmeticException.
     */
    public static long fixedDiv(long first, long second) {
        return (first << 16) / second;
    }

    public static int[] lerpBetween(int[] from, int[] to, int percent) {
        return lerpPoint(from[0], from[1], to[0], to[1], percent);
    }

    /**
     * percent runs 0..100 from the first point to the second and integer division truncates, e.g.
     * (0,0) to (10,20) gives (5,10) at 50 and (3,6) at 33.
     */
    public static int[] lerpPoint(int x1, int y1, int x2, int y2, int percent) {
        int[] point = new int[2];
        point[0] = x1 + (percent * (x2 - x1)) / 100;
        point[1] = y1 + (percent * (y2 - y1)) / 100;
        return point;
    }

    /**
     * points[index] is x and points[index + 2] its y, so the array interleaves coordinates with
     * each y two slots after its x; the point moves toward target in place.
     */
    public static void lerpPointInArray(int[] points, int index, int[] target, int percent) {
        int[] point = lerpPoint(points[index], points[index + 2], target[0], target[1], percent);
        points[index] = point[0];
        points[index + 2] = point[1];
    }

    /**
     * alpha is first's weight out of 256 and 256 - alpha is second's; each channel's weighted sum
     * is 256 times a byte, and the shifts and masks put it back in its byte lane. Example: alpha
     * 128 blending 0xFF0000 with 0 gives a red sum of 32640, shifted left 8 and masked to
     * 0x7F0000.
     */
    public static int blendColor(int first, int second, int alpha) {
        int inverse = 256 - alpha;
        return (0xFF0000 & alpha * ((first & 0xFF0000) >> 16) + inverse * ((second & 0xFF0000) >> 16) << 8)
                + (0xFF00 & alpha * ((first & 0xFF00) >> 8) + inverse * ((second & 0xFF00) >> 8))
                + (alpha * (first & 0xFF) + inverse * (second & 0xFF) >> 8);
    }

    /**
     * Halving shifts one bit of each channel into the channel below; the 0x7F7F7F mask removes
     * those bits before adding, e.g. 0xFFFFFF and 0 average to 0x7F7F7F.
     */
    public static int averageColor(int first, int second) {
        return (first >> 1 & 0x7F7F7F) + (second >> 1 & 0x7F7F7F);
    }

    /**
     * For non-negative values, x counts digits plus commas from the end, so it grows by 4 per
     * pass. Trace 1234567: x = 3 inserts at 4 giving 1234,567, x = 7 inserts at 1 giving
     * 1,234,567, and x = 11 ends the loop.
     */
    public static String groupThousands(int value) {
        StringBuffer buffer = new StringBuffer(Integer.toString(value));
        // each inserted comma lengthens the buffer by one
        for (int x = 3; x < buffer.length(); x++, x += 3) {
            buffer.insert(buffer.length() - x, ',');
        }
        return buffer.toString();
    }

    /**
     * from and to are both inclusive indices into sprites.
     */
    public static void drawSprites(Graphics g, Sprite[] sprites, int from, int to, int x, int y, int anchor) {
        for (int l = from; l <= to; l++) {
            sprites[l].drawFrame(g, x, y, anchor);
        }
    }

    /**
     * Big-endian: the low byte goes to offset+3 first, e.g. 20 becomes 00 00 00 14, which readInt
     * reads back.
     */
    public static void writeInt(byte[] b, int offset, int value) {
        for (int t = 3; t >= 0; t--) {
            b[offset + t] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    /**
     * Big-endian read of length bytes; with length 4 a set top bit yields a negative int, and
     * readShort's cast restores the sign of two bytes, e.g. FF FE gives 65534 and then -2.
     */
    public static int readUnsigned(byte[] buf, int offset, int length) {
        int result = 0;
        for (int k = 0; k < length; k++) {
            result = result << 8 | buf[offset + k] & 0xFF;
        }
        return result;
    }

    public static int readInt(byte[] b, int offset) {
        return readUnsigned(b, offset, 4);
    }

    public static short readShort(byte[] b, int offset) {
        return (short) readUnsigned(b, offset, 2);
    }

    public static void selectMenu(int index) {
        menuController.select(index);
    }


    /**
     * Reads rows × cols big-endian shorts row by row into rows that must already exist, returning
     * the offset just past them so reads can be chained.
     */
    public final int readShortGrid(short[][] target, int rows, int cols, byte[] buf, int offset) {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                target[i][j] = readShort(buf, offset);
                offset += 2;
            }
        }
        return offset;
    }

    /**
     * Fills all of dst from src starting at srcOffset and returns the next unread offset; src
     * needs dst.length bytes left from there.
     */
    public static int copyBytes(byte[] src, byte[] dst, int srcOffset) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = src[srcOffset];
            srcOffset++;
        }
        return srcOffset;
    }

    /**
     * target's length sets the count; the returned offset is 2 bytes per element further on, ready
     * for the next read.
     */
    public final int readShortArray(byte[] b, short[] target, int offset) {
        for (int i = 0; i < target.length; i++) {
            target[i] = readShort(b, offset);
            offset += 2;
        }
        return offset;
    }

    /**
     * As readShortArray, but 4 bytes per element.
     */
    public final int readIntArray(byte[] b, int[] target, int offset) {
        for (int i = 0; i < target.length; i++) {
            target[i] = readInt(b, offset);
            offset += 4;
        }
        return offset;
    }

    /**
     * saveError is sticky: after one failed write neither this nor setPlaying writes records 0 or
     * 1 again, and startNewGame stores the flag in saveData[7].
     */
    public final void saveProgress() {
        if (!saveError) {
            saveError |= !GameEngine.saveRecordBytes(1, saveData);
        }
    }

    /**
     * Record 0 is tried first on every call. saveData[8] becomes 0 when flag is true and 1 when
     * false; record 1 is rewritten only when that byte changed, saveIfChanged is set and
     * hasSaveFile is false.
     */
    public final void setPlaying(boolean flag, boolean saveIfChanged) {
        if (!saveError) {
            saveError |= !GameEngine.saveRecordBytes(0, settingsData);
        }
        if (saveData != null) {
            byte previous = saveData[8];
            byte current = (byte) (flag ? 0 : 1);
            saveData[8] = current;
            if (previous != current && saveIfChanged && !hasSaveFile) {
                saveProgress();
            }
        }
    }

    /**
     * processPendingState and setPlaying act on the previous saveData before it is replaced. The
     * new record has saveData[1] = -1 so refreshBoard randomizes a piece, saveData[9] = 1, a count
     * of 20 at offset 10, and saveData[7] noting whether storage still worked.
     */
    public final void startNewGame(boolean refresh) {
        processPendingState();
        setPlaying(true, false);
        saveData = new byte[saveSize];
        for (int i = 0; i < saveSize; i++) {
            saveData[i] = 0;
        }
        saveData[1] = (byte) -1;
        saveData[9] = 1;
        isNewGame = true;
        writeInt(saveData, 10, 20);
        saveData[7] = (byte) (saveError ? 0 : 1);
        if (!saveError) {
            saveProgress();
        }
        if (refresh) {
            refreshBoard();
            updateSaveFlags();
        }
    }

    public static void requestSave() {
        saveDirty = true;
    }

    /**
     * A non-negative saveData[1] means a piece was chosen before, so its sprites are rebuilt from
     * saveData bytes 0..6; otherwise randomizeTile(0) picks one and writes it back. Sequence 0
     * uses animation set 0x401 on primarySide and 0x400 otherwise.
     */
    public final void refreshBoard() {
        if (saveData[1] >= 0) {
            tileSprites[0] = buildTileSprites(saveData[0], saveData[3], saveData[1], saveData[5], saveData[4], saveData[2], saveData[6] == 1);
            initAnimation(0, saveData[0] == primarySide ? 0x401 : 0x400, 0);
            return;
        }
        tileSprites[0] = randomizeTile(0);
    }

    // Returns hue, saturation and lightness in 16.16 fixed point, or null for a grey colour
    public static long[] rgbToHsl(byte[] colors) {
        // Each channel becomes 0..65280 by the shift. Hue is in 1/65536 turns, so 10922, 21845 and
        // 43690 are 1/6, 1/3 and 2/3 of a turn. Example pure red 255,0,0: hue 0, lightness 32640,
        // saturation fixedDiv(65280, 65280) = 65536.
        long red = (colors[0] & 255) << 8;
        long green = (colors[1] & 255) << 8;
        long blue = (colors[2] & 255) << 8;
        long max = Math.max(red, Math.max(green, blue));
        long min = Math.min(red, Math.min(green, blue));
        if (max == min) {
            return null;
        }
        long hue;

        if (max == red) {
            if (green >= blue) {
                hue = 10922L * (green - blue) / (max - min);
            } else {
                hue = 10922L * (green - blue) / (max - min) + 65536L;
            }
        } else if (max == green) {
            hue = 10922L * (blue - red) / (max - min) + 21845L;
        } else {
            hue = 10922L * (red - green) / (max - min) + 43690L;
        }
        long lightness;
        long saturation;
        // Saturation divides the spread by 2L up to half lightness and by 2 - 2L above it, where
        // 131072 is 2.0.
        if ((lightness = max + min >> 1) <= 32768L) {
            saturation = fixedDiv(max - min, lightness << 1);
        } else {
            saturation = fixedDiv(max - min, 131072L - (lightness << 1));
        }
        return new long[]{
                hue, saturation, lightness
        };
    }

    /**
     * high and low are the two HSL levels, with low = 2L - high; the channels sample the hue a
     * third of a turn apart and wrap into 0..65536. Example back to red from hue 0, S 65536, L
     * 32640: high 65280, low 0, and red's sample 21845 falls in the flat band, giving 255.
     */
    public static byte[] hslToRgb(long hue, long saturation, long lightness) {
        long high;

        if (lightness < 32768L) {
            high = fixedMul(lightness, 65536L + saturation);
        } else {
            high = lightness + saturation - fixedMul(lightness, saturation);
        }
        long low = fixedMul(131072L, lightness) - high;
        long[] channels;
        (channels = new long[3])[0] = hue + 21845L;
        channels[1] = hue;
        channels[2] = hue - 21845L;
        for (int i = 0; i < 3; i++) {
            if (channels[i] < 0L) {
                channels[i] += 65536L;
            } else if (channels[i] > 65536L) {
                channels[i] -= 65536L;
            }
        }
        byte[] rgb = new byte[3];
        for (int i = 0; i < 3; i++) {
            // 393216 is 6.0: below 1/6 turn the level ramps from low to high, up to 1/2 it stays
            // high, up to 2/3 it ramps back down, and after that it is low; >> 8 turns the 16.16
            // value into a byte.
            if (channels[i] < 10922L) {
                channels[i] = low + fixedMul(high - low, fixedMul(393216L, channels[i]));
            } else if (channels[i] < 32768L) {
                channels[i] = high;
            } else if (channels[i] < 43690L) {
                channels[i] = low + fixedMul(high - low, fixedMul(43690L - channels[i], 393216L));
            } else {
                channels[i] = low;
            }
            rgb[i] = (byte) (int) (channels[i] >> 8);
        }

        return rgb;
    }

    // Shifts hue, saturation and lightness of every RGB triplet from offset 3 on
    public static void adjustColors(byte[] data, int trailing, int hueDelta, int saturationDelta, int lightnessDelta) {
        // Bytes 0..2 and the trailing bytes are left alone, and grey triplets, for which rgbToHsl
        // returns null, stay unchanged. hueDelta is in degrees, e.g. 180 adds 32768; a negative
        // percent scales a value toward 0 and a positive one moves it that share of the way to
        // 65536, e.g. saturation 32768 with +50 becomes 49152.
        for (int index = 3; index <= data.length - trailing; index += 3) {
            long[] hsl;
            if ((hsl = rgbToHsl(new byte[]{data[index], data[index + 1], data[index + 2]})) != null) {
                hsl[0] += hueDelta * 65536 / 360;
                if (hsl[0] < 0L) {
                    hsl[0] += 65536L;
                } else if (hsl[0] > 65536L) {
                    hsl[0] -= 65536L;
                }
                if (saturationDelta < 0) {
                    hsl[1] = hsl[1] * (100 + saturationDelta) / 100L;
                } else {
                    hsl[1] += (65536L - hsl[1]) * saturationDelta / 100L;
                }
                if (lightnessDelta < 0) {
                    hsl[2] = hsl[2] * (100 + lightnessDelta) / 100L;
                } else {
                    hsl[2] += (65536L - hsl[2]) * lightnessDelta / 100L;
                }
                byte[] rgb = hslToRgb(hsl[0], hsl[1], hsl[2]);
                data[index] = rgb[0];
                data[index + 1] = rgb[1];
                data[index + 2] = rgb[2];
            }
        }
    }

    /**
     * Stretches bytes from..to-1 so start maps to 0 and end to 255, stored as -1; e.g. start 64
     * and end 192 turn 128 into 127. Equal bounds return at once, which is how the zero bounds
     * from loadTileOverlay leave contrast untouched.
     */
    public static void adjustContrast(byte[] bytes, int from, int to, int start, int end) {
        int range;
        if ((range = end - start) == 0) {
            return;
        }
        for (int index = from; index < to; index++) {
            int value;
            if ((value = bytes[index] & 255) <= start) {
                bytes[index] = 0;
            } else if (value >= end) {
                bytes[index] = -1;
            } else {
                bytes[index] = (byte) ((value - start) * 255 / range);
            }
        }
    }

    /**
     * The chunk is picked by side and index, recoloured except for its last 4 bytes,
     * contrast-stretched, and passed to appendChunkCrc before readGlyphs, so glyphs are built from
     * the edited bytes.
     */
    public final Sprite[] loadPieceImages(int side, int index, int hue, int saturation, int lightness, int low, int mid, int high) {
        int glyphBank = side == primarySide ? 4119 : 4112;

        byte[] chunk = readEntry((side == primarySide ? 4149 : 4142) + index);
        adjustColors(chunk, 4, hue, saturation, lightness);
        adjustContrast(chunk, 3, chunk.length - 4, low, mid);
        GameEngine.appendChunkCrc(chunk);

        return readGlyphs(glyphBank + index, chunk);
    }

    /**
     * Same pipeline as loadPieceImages for the board layer, with the last 55 bytes of the chunk
     * kept out of both colour passes.
     */
    public final Sprite[] loadBoardImages(int turn, int dir, int hue, int sat, int light, int low, int mid, int high) {
        int scriptIndex = turn == primarySide ? 4131 : 4126;
        int clutIndex = turn == primarySide ? 4101 : 4096;

        byte[] data = readEntry(scriptIndex + dir);
        adjustColors(data, 55, hue, sat, light);
        adjustContrast(data, 3, data.length - 55, low, mid);
        GameEngine.appendChunkCrc(data);

        return readGlyphs(clutIndex + dir, data);
    }

    /**
     * Draws from 0..count-1 until no piece 0..limit-1 holds the value in column reels of
     * pieceStates; each clash draws again and forces another full scan, and with limit 0 the first
     * draw is returned.
     */
    public static int pickUniqueRandom(int limit, int reels, int count) {
        int value = randomInt(count);
        boolean exists = true;
        while (exists) {
            exists = false;
            for (int k = 0; k < limit; k++) {
                if (pieceStates[k][reels] == value) {
                    exists = true;
                    value = randomInt(count);
                }
            }
        }
        return value;
    }

    /**
     * Piece 0 is also written to saveData bytes 0..6 so refreshBoard can rebuild it; every piece's
     * choices go to its pieceStates row, with colour, board and reel kept distinct from
     * lower-numbered pieces. The ranges of 7 colours, 5 boards, 3 borders, 5 border colours and 12
     * reels match the wrap limits in adjustPiece.
     */
    public final Sprite[] randomizeTile(int index) {
        // Random selections for this tile
        int playerTurn = randomInt(2);
        int colorIndex = pickUniqueRandom(index, 4, 7);
        int boardIndex = pickUniqueRandom(index, 3, 5);
        int borderIndex = randomInt(3);
        int borderColorIndex = randomInt(5);
        int reelIndex = pickUniqueRandom(index, 6, 12);
        int variant = randomInt(2);

        // Persist single-tile selections to save data
        if (index == 0) {
            saveData[3] = (byte) colorIndex;
            saveData[1] = (byte) boardIndex;
            saveData[5] = (byte) borderIndex;
            saveData[6] = (byte) variant;
            saveData[4] = (byte) borderColorIndex;
            saveData[2] = (byte) reelIndex;
            saveData[0] = (byte) playerTurn;
        }

        // Update piece state cache
        pieceStates[index][2] = playerTurn;
        pieceStates[index][3] = boardIndex;
        pieceStates[index][4] = colorIndex;
        pieceStates[index][5] = borderIndex;
        pieceStates[index][7] = borderColorIndex;
        pieceStates[index][6] = reelIndex;
        pieceStates[index][8] = variant;

        initAnimation(0 + index, playerTurn == primarySide ? 0x401 : 0x400, 0);

        return buildTileSprites(playerTurn, colorIndex, boardIndex, borderIndex, borderColorIndex, reelIndex, variant != 0);
    }

    /**
     * Slot layout: 0..1 overlay, 2..3 and 4..count from the frame bank, then the border run. On
     * primarySide frames fill 4..20 and the border 21..47, 48 slots; on the other side 4..21 and
     * 22..50, 51 slots. adjustPiece reloads single runs in place, so these ranges must stay in
     * step.
     */
    public final Sprite[] buildTileSprites(int teamIndex, int colorIndex, int boardIndex, int borderIndex, int borderColorIndex, int reelIndex, boolean mirrorFrames) {
        Sprite[] tile = new Sprite[teamIndex == primarySide ? 48 : 51];

        loadTileFrames(tile, teamIndex, borderIndex, mirrorFrames);
        loadTileOverlay(tile, teamIndex, colorIndex, borderColorIndex);
        loadTileBorder(tile, teamIndex, boardIndex, reelIndex);

        return tile;
    }

    // Copies src[srcStart..] into dst[dstStart..dstEnd]
    public static void copyArray(Object[] src, int srcStart, Object[] dst, int dstStart, int dstEnd) {
        // dstEnd is inclusive, e.g. copyArray(s, 3, t, 4, 20) moves the 17 elements s[3..19] into
        // t[4..20].
        System.arraycopy(src, srcStart, dst, dstStart, dstEnd - dstStart + 1);
    }

    /**
     * With reverse, frames 0 and 1 fill slots 2 and 3; otherwise both slots share frame 2. The
     * bank depends on side and borderIndex, and frames from index 3 fill slot 4 up to count.
     */
    public final void loadTileFrames(Sprite[] tile, int turn, int borderIndex, boolean reverse) {
        int bank = 4106;
        int count = 21;

        if (turn == primarySide) {
            bank = 4109;
            count = 20;
        }

        Sprite[] spriteFrames = loadGlyphs(bank + borderIndex);
        copyArray(spriteFrames, 3, tile, 4, count);

        if (reverse) {
            copyArray(spriteFrames, 0, tile, 2, 3);

        } else {
            for (int fStart = 2; fStart <= 3; fStart++) {
                tile[fStart] = spriteFrames[2];
            }
        }
    }

    /**
     * pieceDefs[defIndex] supplies the colour shift; the contrast bounds are 0 so adjustContrast
     * does nothing, and the first two returned sprites become slots 0 and 1.
     */
    public final void loadTileOverlay(Sprite[] tile, int turn, int colorIndex, int defIndex) {
        short[] pieceDef = pieceDefs[defIndex];
        Sprite[] spriteLoads = loadPieceImages(turn, colorIndex, pieceDef[0], pieceDef[1], pieceDef[2], 0, 0, 0);
        copyArray(spriteLoads, 0, tile, 0, 1);
    }

    /**
     * The shift row is pieceDefsExtra[turn*12 + defIndex], e.g. side 1 with reel 3 uses row 15;
     * its five values give hue, saturation, lightness and the two contrast bounds, and the sprites
     * fill slots start..count.
     */
    public final void loadTileBorder(Sprite[] tile, int turn, int boardIndex, int defIndex) {
        int start = 22;
        int count = 50;

        if (turn == primarySide) {
            start = 21;
            count = 47;
        }

        short[] pieceDef = pieceDefsExtra[turn * 12 + defIndex];

        Sprite[] spriteLoads = loadBoardImages(turn, boardIndex, pieceDef[0], pieceDef[1], pieceDef[2], pieceDef[3], pieceDef[4], 0);
        copyArray(spriteLoads, 0, tile, start, count);
    }

    public final void loadLevelData(int bank) {
        byte[] dat;
        int levelSize;

        // The bank's first byte times 9 is the number of record bytes, copied from dat[1..]; every
        // byte after them becomes levelFlags, 4 per row. Example: a first byte of 40 gives 360
        // record bytes at dat[1..360] and flags from dat[361].
        levelData = new byte[(levelSize = (dat = copyBank(bank))[0] * 9) * 9];
        for (int i = 1; i < levelSize + 1; i++) {
            levelData[i - 1] = dat[i];
        }
        ++levelSize;
        levelFlags = new byte[dat.length - levelSize];
        for (int i = levelSize; i < dat.length; i++) {
            levelFlags[i - levelSize] = dat[i];
        }
        // Overrides byte 3, the row mask tested by nextTileIndex, of rows 25, 5, 15, 23 and 21
        // (103 is 25*4+3, and so on); 3 sets bits 1 and 2, and 0 leaves the row neither drawn nor
        // reachable.
        levelFlags[103] = 3;
        levelFlags[23] = 0;
        levelFlags[63] = 3;
        levelFlags[95] = 3;
        levelFlags[87] = 0;
    }

    /**
     * Sets the text box for a level type; types 5, 6, 1, 10 and 7 also place the icon and move the
     * box down 18 when the current record's first byte is positive, so currentLevel must be set
     * first. Types with no case keep the previous box.
     */
    public static void setLevelLayout(int type) {
        switch (type) {
            case 0:
            case 2:
                textX = 22;
                textY = 213;
                textWidth = 198;
                textHeight = 54;
                break;

            case 5:
            case 6:
            case 1:
            case 10:
            case 7:
                textX = 22;
                textY = 134;
                textWidth = 196;
                textHeight = 151;
                iconX = 120;
                iconY = 134;
                if (levelData[currentLevel * 9 + 0] > 0) {
                    textY += 18;
                    textHeight -= 18;
                }
                if (type == 7) {
                    textWidth = 106;
                }
                break;

            case 3:
            case 4:
                textX = 42;
                textY = 129;
                textWidth = 157;
                textHeight = 64;
                iconX = 120;
                iconY = 132;
                break;
        }
    }

    public final void loadLevel(int index) {
        requestRedraw();
        idleTime = 0;
        // Record layout at index*9: [0] startTile, [1] type, [2] first row, [3] last row, [4]
        // status string ids as high and low nibble, [5..8] command ids for actionA..D. The cursor
        // starts on the first row.
        int offset = index * 9;
        currentLevel = index;
        startTile = levelData[offset];
        minTile = levelData[offset + 2];
        currentTile = minTile;
        maxTile = levelData[offset + 3];
        levelType = levelData[offset + 1];
        actionA = levelData[offset + 5];
        actionB = levelData[offset + 6];
        actionC = levelData[offset + 7];
        actionD = levelData[offset + 8];
        setLevelLayout(levelType);
        byte statusByte;
        // Example status byte 0x38: string 3 on the left and 8 on the right; a negative byte still
        // masks to 0..240, so both nibbles stay non-negative.
        int left = (statusByte = levelData[offset + 4]) & 240;
        left >>= 4;
        setStatusText(left, statusByte & 15);
        updateView();
        if (levelType == 7) {
            pieceCount = 1;
        }
        // Entering level 1 clears saveData[8] and refreshes row 1's action before the rows are
        // used.
        if (index == 1) {
            saveData[8] = 0;
            updateSaveFlags();
        }
        // Card levels use the 150 ms key repeat, scroll text with up and down, and skip
        // handlePieceAction on key 8.
        isCardLevel = levelType == 1 || levelType == 4 || levelType == 5 || levelType == 6 || levelType == 2;
    }

    /**
     * Scans forward for a row whose flag byte shares a bit with flags; past maxTile the starting
     * index comes back, so an unchanged result means there is none, which ends the loop in
     * drawLevelRows.
     */
    public static int nextTileIndex(int currentTile, int flags) {
        int rootTile = currentTile;
        do {
            if (++currentTile > maxTile) {
                return rootTile;
            }
        } while ((levelFlags[currentTile * 4 + 3] & flags) == 0);
        return currentTile;
    }

    /**
     * Mirror of nextTileIndex that scans backward and stops at minTile.
     */
    public static int prevTileIndex(int currentTile, int flags) {
        int rootTile = currentTile;
        do {
            if (--currentTile < minTile) {
                return rootTile;
            }
        } while ((levelFlags[currentTile * 4 + 3] & flags) == 0);
        return currentTile;
    }

    public final void handleCommand(int commandId, boolean key1, boolean key2) {
        // Ids below 100 name levels and are loaded directly; they match no case below. Larger ids
        // are actions, and processTick treats an actionD of 100 as none.
        if (commandId < 100) {
            loadLevel(commandId);
        }

        switch (commandId) {
            case 106:
            case 105:
                // key2 (select with key 15 held) makes these ignored. On saveError the record of
                // level 20 is patched: bytes 185, 187 and 188 are its actionA, actionC and actionD
                // (20*9 + 5, 7, 8), so all three lead to level 32.
                if (key2) {
                    return;
                }
                menuController.setEnabled(commandId == 105);
                selectMenu(8);
                if (saveError) {
                    nextScreenCode = 3;
                    levelData[185] = 32;
                    levelData[187] = 32;
                    levelData[188] = 32;
                    loadLevel(20);
                } else {
                    nextScreenCode = 3;
                    loadLevel(32);
                }
                break;

            case 113:
                // Resets the game record: flag 9 to 1, 20 games at offset 10, zeros at offsets 14
                // and 18, cursors to 0; then record 1 is written and the intro state starts.
                saveData[9] = 1;
                writeInt(saveData, 10, 20);
                writeInt(saveData, 14, 0);
                writeInt(saveData, 18, 0);
                saveOffset = 0;
                saveIndex = 0;
                saveData[18] = 0;
                gamesLeft = 20;
                saveData[8] = 0;
                saveProgress();
                setScreenState(4);
                break;
            case 101:
                handlePieceAction();
                break;

            case 102:
                // Leaving during play sets saveData[8] to 1 and saves it if it changed, before
                // step 3 goes to handleAppState.
                if (screenState == 5) {
                    setPlaying(false, true);
                }
                handleAppState(3);
                break;

            case 115:
                // isDownloading is false from submitScore until onRequestComplete runs, so this
                // cancel returns to level 0 only before a response arrives.
                if (!isDownloading) {
                    cancelRequest();
                    loadLevel(0);
                }
                break;

            case 103:
                loadLevel(31);
                break;

            case 104:
                showTitle();
                break;

            case 107:
                // A pending save is written first. key1 comes from key 4 and key2 from fire held:
                // either sends the player to level 3 when pendingScreen is 3 and to level 0
                // otherwise, while a plain press clears isNewGame and opens pendingScreen.
                if (saveDirty) {
                    saveProgress();
                }
                saveDirty = false;
                if (!key1 && !key2) {
                    isNewGame = false;
                    loadLevel(pendingScreen);
                } else {
                    if (pendingScreen == 3) {
                        loadLevel(3);
                    } else {
                        loadLevel(0);
                    }
                }
                break;

            case 108:
                // Without a save file, loadGame chooses between levels 19 and 21.
                if (hasSaveFile) {
                    loadLevel(35);
                } else {
                    loadGame();
                }
                break;

            case 109:
                loadLevel(32);
                nextScreenCode = 2;
                break;

            case 114:
                setScreenState(4);
                break;

            case 116:
                goToScreen(true, false);
                pendingScreen = 4;
                break;

            case 117:
                String purchaseUrl2 = purchaseUrl;
                // The identifiers are appended with & when the link already has a query and with ?
                // otherwise.
                if (purchaseUrl.indexOf("?") != -1) {
                    purchaseUrl2 = purchaseUrl2 + "&instanceIdentifier=";
                } else {
                    purchaseUrl2 = purchaseUrl2 + "?instanceIdentifier=";
                }
                purchaseUrl2 = purchaseUrl2 + instanceId;
                purchaseUrl2 = purchaseUrl2 + "&ownerIdentifier=";
                purchaseUrl2 = purchaseUrl2 + carrierId;

                openUrl(purchaseUrl2);
                handleAppState(3);
                break;

            case 112:
                goToScreen(true, false);
                break;

            case 111:
                // Stores which submission processTick sends once a type 9 level is active and
                // submitPending is set.
                loadLevel(22);
                submitType = pendingSubmit;
                break;

            case 119:
                soundEnabled = true;
                loadLevel(16);
                break;

            case 120:
                soundEnabled = false;
                loadLevel(16);
                break;

            case 122:
                // Without a save file, both 122 and 121 fall back to command 102.
                if (hasSaveFile) {
                    loadLevel(38);
                } else {
                    handleCommand(102, false, false);
                }
                break;

            case 121:
                if (hasSaveFile) {
                    loadLevel(39);
                } else {
                    handleCommand(102, false, false);
                }
                break;
        }
    }

    public final void adjustPiece(int commandId, int direction) {
        // Each id cycles one saveData byte with wrapIndex and reloads only the sprite run it
        // affects in tileSprites[0]; 15 flips the side and rebuilds the whole array because the
        // slot count differs by side. Any handled id marks the save dirty, and command 107 writes
        // it.
        boolean updated = true;

        switch (commandId) {
            case 15:
                saveData[0] = (byte) (1 - saveData[0]);
                refreshBoard();
                break;

            case 16:
                saveData[5] = (byte) wrapIndex(saveData[5] + direction, 3);
                loadTileFrames(tileSprites[0], saveData[0], saveData[5], saveData[6] != 0);
                break;

            case 17:
                saveData[3] = (byte) wrapIndex(saveData[3] + direction, 7);
                loadTileOverlay(tileSprites[0], saveData[0], saveData[3], saveData[4]);
                break;

            case 18:
                saveData[1] = (byte) wrapIndex(saveData[1] + direction, 5);
                loadTileBorder(tileSprites[0], saveData[0], saveData[1], saveData[2]);
                break;

            case 19:
                saveData[2] = (byte) wrapIndex(saveData[2] + direction, 12);
                loadTileBorder(tileSprites[0], saveData[0], saveData[1], saveData[2]);
                break;

            case 20:
                saveData[4] = (byte) wrapIndex(saveData[4] + direction, 5);
                loadTileOverlay(tileSprites[0], saveData[0], saveData[3], saveData[4]);
                break;

            case 21:
                saveData[6] = (byte) (1 - saveData[6]);
                loadTileFrames(tileSprites[0], saveData[0], saveData[5], saveData[6] != 0);
                break;

            case 22:
                tileSprites[0] = randomizeTile(0);
                break;

            default:
                updated = false;
                break;
        }

        if (updated) {
            requestSave();
        }
    }

    public final void handlePieceAction() {
        // Acts on the row under the cursor: its byte 1 is the action type and byte 2 a target
        // level; nothing happens until isReady() allows it.
        if (!isReady()) {
            return;
        }

        int tileOffset = currentTile * 4;
        int type = levelFlags[tileOffset + 1];
        int targetLevel = levelFlags[tileOffset + 2];

        switch (type) {
            case 1:
                advanceTurn();
                return;

            case 2:
                // A new game goes to level 25 with pendingScreen 1 for command 107; otherwise
                // level 26 is shown when saveData[8] is positive and no save file exists, and
                // level 1 in every other case.
                if (isNewGame) {
                    loadLevel(25);
                    pendingScreen = 1;
                    saveDirty = true;

                } else {
                    if (saveData[8] > 0 && !hasSaveFile) {
                        loadLevel(26);
                    } else {
                        loadLevel(1);
                    }
                }
                return;

            case 0:
                loadLevel(targetLevel);
                return;

            case 3:
                loadMode = 0;
                pieceCount = 3;
                loadLevel(2);
                return;

            case 4:
                loadLevel(32);
                nextScreenCode = 1;
                return;

            case 5:
                saveData[8] = 0;
                loadMode = 3;
                pieceCount = 1;
                loadGame();
                return;

            case 10:
                // Type 10 limits play to one piece and falls through; types 7 to 10 become
                // pendingCommand 0 to 3.
                pieceCount = 1;
            case 7:
            case 8:
            case 9:
                saveData[8] = 0;
                pendingCommand = type - 7;
                loadGame();
                return;

            case 11:
                loadLevel(6);
                if (isNewGame) {
                    requestSave();
                }
                pendingScreen = 3;
                return;

            case 12:
                showTitle();
                return;

            case 23:
                soundEnabled = !soundEnabled;
                return;

            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                adjustPiece(type, 1);
                return;
        }
    }

    public final void loadGame() {
        System.out.println("BaseCanvas.loadGame");
        // Without a save file the player goes to level 19 while gamesLeft is positive and to level
        // 21 once it reaches 0; with one, the cursors reset, saveData[9] becomes 1 and the intro
        // state starts.
        if (gamesLeft > 0 && !hasSaveFile) {
            loadLevel(19);
            return;
        }
        if (!hasSaveFile) {
            loadLevel(21);
            return;
        }
        System.out.println("gameDataOffset = " + saveOffset);
        System.out.println("gamesLeft = " + gamesLeft);
        saveOffset = 0;
        saveIndex = 0;
        saveData[9] = 1;
        setScreenState(4);
    }

    public final void submitScore() {
        // The serial is the 32 bytes at saveData offset 82, decoded with the default charset, or
        // NULL when the first byte is 0. submitType 0 and 1 choose between two query forms, and
        // any other value sends nothing.
        lastScoreText = null;
        isDownloading = false;
        String serial;
        if (saveData[82] == 0) {
            serial = "NULL";
        } else {
            serial = new String(saveData, 82, 32);
        }
        if (submitType == 0) {
            sendRequest(serverUrl + "?SN=" + serial + "&BKT=" + 10, null);
        } else if (submitType == 1) {
            sendRequest(serverUrl + "?SN=" + serial + "&BKT=" + 0 + "&GOTD=" + 1, null);
        }
    }

    public final void processTick() {
        // Directions fire on wasKeyDown, or while held once inputCooldown passes repeatDelay; any
        // fired direction resets the cooldown, so a held key repeats about every 400 ms, or 150 ms
        // on card levels, e.g. about every 27 frames at 15 ms.
        int repeatDelay = isCardLevel ? 150 : 400;
        idleTime += frameDelta;

        boolean up = wasKeyDown((byte) 1) || (isKeyDown((byte) 1) && inputCooldown > repeatDelay);
        boolean down = wasKeyDown((byte) 6) || (isKeyDown((byte) 6) && inputCooldown > repeatDelay);
        boolean left = wasKeyDown((byte) 2) || (isKeyDown((byte) 2) && inputCooldown > repeatDelay);
        boolean right = wasKeyDown((byte) 5) || (isKeyDown((byte) 5) && inputCooldown > repeatDelay);

        inputCooldown += frameDelta;
        if (up || down || right || left) {
            inputCooldown = 0;
        }

        if (levelType == 9 && submitPending && submitType >= 0) {
            submitScore();
            submitType = -1;
        }
        // The subclass's direction handler may consume the frame before any command runs, and
        // canAct() can block all commands.
        if (handleDirectionInput(up, down, left, right)) {
            return;
        }
        if (!canAct()) {
            return;
        }

        boolean fireHeld = isKeyDown((byte) 15);
        // Key 4 runs actionC with key1 set; then at most one of action, select or key 8 runs, in
        // that order. Key 8 goes to actionD unless it is 100, and otherwise to the row action on
        // non-card levels.
        if (wasKeyDown((byte) 4)) {
            handleCommand(actionC, true, false);
        }

        if (isActionPressed(false)) {
            handleCommand(actionA, false, false);

        } else if (isSelectPressed()) {
            handleCommand(actionB, false, fireHeld);

        } else if (wasKeyDown((byte) 8) && actionD != 100) {
            handleCommand(actionD, false, false);

        } else if (wasKeyDown((byte) 8) && !isCardLevel) {
            handlePieceAction();
        }

        if (isCardLevel) {
            if (up) {
                scrollText(true);
            } else if (down) {
                scrollText(false);
            }
        }
    }

    public final void updateSaveFlags() {
        // Flag bytes 5 and 6 are row 1's type and target: with a save file, or with saveData[8] at
        // 0, it stays type 2; otherwise it becomes type 0, jumping to level 7.
        if (hasSaveFile) {
            levelFlags[5] = 2;
        } else if (saveData[8] > 0) {
            levelFlags[5] = 0;
            levelFlags[6] = 7;
        } else {
            levelFlags[5] = 2;
        }
    }

    public static final String replaceAll(String target, String find, String replacement) {
        int i;
        // Replaces the first match and recurses on the whole result, so depth grows with the
        // number of matches; a string without find comes back unchanged.
        if ((i = target.indexOf(find)) == -1) {
            return target;
        } else {
            target = new StringBuffer(String.valueOf(target.substring(0, i))).append(replacement).append(target.substring(i + find.length())).toString();
            return replaceAll(target, find, replacement);
        }
    }

    public final String[] wrapText(int start, int end, int maxLines) {
        // Joins strings start..end into one list of lines; ids -1..-5 and 75 pick runtime texts
        // and the rest come from readString. maxLines must cover every line produced, and the
        // scroll state is reset for drawTextLines.
        subLabels = null;
        String[] lines = new String[maxLines];
        int lineCount2 = 0;
        for (int stringIdx = start; stringIdx <= end; stringIdx++) {
            System.out.println("sts " + stringIdx + " " + end);
            String text;
            if (stringIdx == -1) {
                text = fallbackText;
            } else if (stringIdx == -2) {
                text = nameText;
            } else if (stringIdx == -3) {
                text = scoreText;
            } else if (stringIdx == -4) {
                text = timeText;
            } else if (stringIdx == -5) {
                text = levelText;
            } else if (stringIdx == 75) {
                text = lastScoreText;
            } else {
                text = readString(stringIdx);
            }
            int textLen = text.length();
            int lineStart = 0;
            int textPos = 0;
            // The usable width is textWidth less 8, e.g. 190 for a 198-pixel box.
            int lineWidth = textWidth - 1 - 4 - 3;
            while (lineStart < textLen) {
                int w = 0;
                boolean isNewline = false;
                char ch2;
                // Character widths are added until the total passes lineWidth or a newline is met;
                // textPos ends one past the character that took the total over.
                for (; w <= lineWidth; w += measureChar(ch2)) {
                    if (textPos >= textLen) {
                        break;
                    }
                    ch2 = text.charAt(textPos);
                    if (ch2 == '\n') {
                        isNewline = true;
                        break;
                    }
                    textPos++;
                }
                if (textPos < textLen && text.charAt(textPos) == ' ' && textPos > 0) {
                    textPos--;
                }
                // A newline ends the line on that character, which trim removes; the end of text
                // takes the rest; otherwise the latest space, '@' or '.' near textPos wins, with a
                // hard break near textPos when none exists or it lies before the line start.
                int lineEnd;
                if (isNewline) {
                    lineEnd = textPos;
                } else if (textPos == textLen) {
                    lineEnd = textLen - 1;
                } else {
                    int atIdx = text.lastIndexOf('@', textPos);
                    int dotIdx = text.lastIndexOf('.', textPos - 1);
                    int maxAt = Math.max(atIdx, dotIdx);
                    int spaceIdx = text.lastIndexOf(' ', textPos);
                    lineEnd = Math.max(spaceIdx, maxAt);
                    if (lineEnd == -1) {
                        lineEnd = Math.min(textPos, textLen - 1);
                    } else if (lineEnd < lineStart) {
                        lineEnd = textPos - 1;
                    }
                }
                lines[lineCount2] = text.substring(lineStart, lineEnd + 1).trim();
                lineStart = lineEnd + 1;
                textPos = lineStart;
                lineCount2++;
            }
        }
        lineCount = lineCount2;
        scrollPos = 0;
        canScrollDown = false;
        return lines;
    }

    public static void scrollText(boolean up) {
        // Down moves only while the last drawTextLines found more text below.
        if (up) {
            if (scrollPos > 0) {
                scrollPos--;
            }
        } else if (scrollPos < lineCount - 1 && canScrollDown) {
            scrollPos++;
        }

    }

    public final void drawText(Graphics g, boolean bl, int offsetY) {
        drawTextLines(g, menuLines, bl, offsetY);
    }

    public final void drawTextLines(Graphics g, String[] lines, boolean isPlaying, int offsetY) {
        // Text that fits is centred vertically and, without subLabels, horizontally on the box
        // middle; longer text starts at scrollPos, shifts 2 pixels left and gets a scroll bar.
        // With subLabels rows are left-aligned and each label is right-aligned at the box's right
        // edge.
        int clipOffset = 0 + offsetY;
        g.setClip(0, textY + clipOffset, super.screenWidth, textHeight);

        int shiftX = 0;
        setGlyphs(menuSprites);
        int itemSpace = getLineHeight();
        int spare = textHeight - lineCount * itemSpace;
        int drawY = textY + clipOffset;
        if (spare < 0) {
            shiftX = -2;
        } else {
            drawY = textY + clipOffset + (spare >> 1);
        }

        int line = scrollPos;
        for (; line < lineCount && drawY < textY + textHeight + offsetY; drawY += itemSpace, line++) {
            if (lines[line] != null) {
                int anchor = anchorDefault;
                if (subLabels != null) {
                    anchor = anchorTopLeft;
                }
                int drawX = textX + shiftX;
                int centerOffset = subLabels == null ? (textWidth - 4) / 2 + 1 : 0;
                drawString(g, lines[line], drawX + centerOffset, drawY, anchor);
                if (subLabels != null && subLabels[line] != null) {
                    drawString(g, subLabels[line], textX + shiftX + textWidth, drawY, anchorBottomRight);
                }
            }
        }

        // Set after drawing so scrollText knows whether lines remain below.
        canScrollDown = (lineCount - scrollPos) * itemSpace > textHeight;
        if (canScrollDown) {
            line--;
        }
        applyScreenClip(g);
        if (spare < 0) {
            // scroll bar
            int trackHeight = textHeight - 1;
            // The thumb spans scrollPos to line in proportion to lineCount, e.g. 10 lines, track
            // 99 and scrollPos 2 put its top 19 pixels down.
            int thumbTop = textY + clipOffset + scrollPos * trackHeight / lineCount;
            int thumbBottom = textY + clipOffset + line * trackHeight / lineCount;
            g.setColor(4474111);
            g.fillRect(textX + textWidth - 4, thumbTop, 3, thumbBottom - thumbTop);
            g.setColor(11184810);
            g.drawRect(textX + textWidth - 4 - 1, textY + clipOffset, 4, trackHeight);
        }

    }

    /**
     * Bit 1 of keyFlags is set by resumeGame and merged from keyFlagsNext in render; during play
     * it makes render ask for a full redraw.
     */
    public static boolean isFlagSet(int flag) {
        return (keyFlags & flag) != 0;
    }

    public static boolean isStickyFlagSet(int flag) {
        return (stickyFlags & flag) != 0;
    }

    public final void pauseGame() {
        // The status ids are saved before loadLevel(5) replaces them, so resumeGame can restore
        // them; isPaused stops a second pause from overwriting them.
        if (!isPaused) {
            menuController.pause();
            isPaused = true;
            needsRedraw = true;
            saveStatus();
            loadLevel(5);
            loadLevelAssets();
        }
    }

    public final void resumeGame() {
        // Setting bit 1 makes the following render in play request a full redraw.
        if (isPaused) {
            isPaused = false;
            restoreStatus();
            keyFlags |= 1;
        }
    }

    public final String getLevelName(int level) {
        // Level 0 uses string 145; others append their one-based number to string 146, e.g. level
        // 2 gives string 146 followed by 3.
        if (level == 0) {
            return readString(145);
        } else {
            return readString(146) + (level + 1);
        }
    }

    public final void setPieceState(int piece, short state) {
        // Resets the piece's age, records the state and starts the matching animation on sequence
        // piece; piece 0 takes its side from saveData[0], others from pieceStates. States with no
        // case keep the running animation until updatePieces picks the next.
        pieceAges[piece] = 0;
        pieceStates[piece][1] = state;

        int animSeq = 0 + piece;
        int side;
        if (piece > 0) {
            side = pieceStates[piece][2] == primarySide ? 0x401 : 0x400;
        } else {
            side = saveData[0] == primarySide ? 0x401 : 0x400;
        }

        switch (state) {
            case 0:
                // State 0 starts animation 1 or 2 at random.
                initAnimation(animSeq, side, 1 + randomInt(2));
                break;

            case 8:
                initAnimation(animSeq, side, 31);
                break;

            case 10:
                initAnimation(animSeq, side, 0);
                break;

            case 11:
                initAnimation(animSeq, side, 32);
                break;

            case 12:
                initAnimation(animSeq, side, 36);
                break;

            case 14:
                initAnimation(animSeq, side, 35);
                break;

            case 15:
                initAnimation(animSeq, side, 33 + randomInt(2));
                break;

            default:
                break;
        }
    }

    public final void clearPiece(int piece) {
        setPieceState(piece, (short) 0);
    }

    public final void clearAllPieces() {
        for (int piece = 0; piece < pieceCount; piece++) {
            clearPiece(piece);
        }
    }

    public final void markAllPieces() {
        for (int piece = 0; piece < pieceCount; piece++) {
            setPieceState(piece, (short) 10);
        }
    }

    /**
     * When a piece's animation ends (advanceAnimation returns false) its state picks the next one.
     * Per call, at most one idle piece leaves state 0 and at most one state-10 piece, with a 1 in
     * 3 chance, moves to 11 or 12. After more than 5 completions the rolls widen, e.g. state 1
     * normally rolls 0..3 for animations 1..4, while rolls 4, 5 and 6 move to states 5, 2 and 3.
     */
    public final void updatePieces() {
        boolean markedReacted = false;
        boolean idleRestarted = false;
        for (int piece = 0; piece < pieceCount; piece++) {
            boolean nextFrame = !advanceAnimation(0 + piece, frameDelta);
            int team = piece == 0 ? saveData[0] : pieceStates[piece][2];
            int animSeq = 0 + piece;
            int side;
            if (team == primarySide) {
                side = 0x401;
            } else {
                side = 0x400;
            }

            boolean sickMode = pieceAges[piece] > 5;
            if (nextFrame) {
                done:
                {
                    int roll;
                    switch (pieceStates[piece][1]) {
                        case 0:
                            if (!idleRestarted) {
                                idleRestarted = true;
                                setPieceState(piece, (short) (1 + randomInt(3)));
                            }
                            break done;

                        case 1:
                            roll = sickMode ? randomInt(7) : randomInt(4);
                            initAnimation(animSeq, side, 1 + roll);
                            if (roll == 4) {
                                setPieceState(piece, (short) 5);
                            }
                            if (roll == 5) {
                                setPieceState(piece, (short) 2);
                            }
                            if (roll == 6) {
                                setPieceState(piece, (short) 3);
                            }
                            break done;

                        case 2:
                            roll = sickMode ? randomInt(4) : randomInt(2);
                            initAnimation(animSeq, side, 8 + roll);
                            if (roll == 2) {
                                setPieceState(piece, (short) 4);
                                break done;
                            }
                            if (roll == 3) {
                                setPieceState(piece, (short) 1);
                            }
                            break done;

                        case 3:
                            roll = sickMode ? randomInt(6) : randomInt(4);
                            initAnimation(animSeq, side, 12 + roll);
                            if (roll == 4) {
                                setPieceState(piece, (short) 1);
                                break done;
                            }
                            if (roll == 5) {
                                setPieceState(piece, (short) 7);
                            }
                            break done;

                        case 4:
                            roll = sickMode ? randomInt(4) : randomInt(3);
                            initAnimation(animSeq, side, 18 + roll);
                            if (roll == 3) {
                                setPieceState(piece, (short) 2);
                            }
                            break done;

                        case 5:
                            // State 5 leaves only the switch and reaches the shared code after it.
                            break;

                        case 7:
                            roll = sickMode ? randomInt(4) : randomInt(3);
                            initAnimation(animSeq, side, 27 + roll);
                            if (roll == 3) {
                                setPieceState(piece, (short) 3);
                            }
                            break done;

                        case 8:
                        case 13:
                            setPieceState(piece, (short) 10);
                            break done;

                        case 10:
                            if (!markedReacted && randomInt(3) == 0) {
                                markedReacted = true;
                                setPieceState(piece, (short) (11 + randomInt(2)));
                            }
                            break done;

                        default:
                            clearPiece(piece);
                            break done;
                    }
                    // state 5 continues with this animation
                    roll = sickMode ? randomInt(5) : randomInt(4);
                    initAnimation(animSeq, side, 22 + roll);
                    if (roll == 4) {
                        setPieceState(piece, (short) 1);
                    }
                }
                // Counts each completed animation, so a piece that just changed state has age 1
                // here.
                pieceAges[piece]++;
            }
        }
    }

    public final void drawLevelRows(Graphics g, boolean animateFlags, int offsetY) {
        // Centres on the height of all rows minTile..maxTile, hidden ones included, but paints
        // only rows with flag bit 1, passing each row's text id, type and index to paintItem; the
        // loop stops when nextTileIndex returns the same index.
        int drawY = textY + (0 + offsetY);

        setGlyphs(menuSprites);
        int rowSpace = getLineHeight();

        int totalRowsHeight = (maxTile - minTile + 1) * rowSpace;
        if (totalRowsHeight < textHeight) {
            drawY += (textHeight - totalRowsHeight) >> 1;
        }

        int tileIndex = minTile;
        int prevIndex;
        do {
            prevIndex = tileIndex;

            int tileOffset = tileIndex * 4;
            byte rowType = levelFlags[tileOffset + 1];
            byte visibilityFlags = levelFlags[tileOffset + 3];
            byte textId = levelFlags[tileOffset];

            if ((visibilityFlags & 1) != 0) {
                paintItem(g, drawY, textId, rowType, tileIndex);
                drawY += rowSpace;
            }

            tileIndex = nextTileIndex(tileIndex, 1);

        } while (prevIndex != tileIndex);
    }

    public static void setClipPlayfield(Graphics g) {
        // Height 303 stops above the footer band that drawFooter paints from y 303.
        g.setClip(0, 0, screenWidth2, 303);
    }

    public static void setClipFull(Graphics g) {
        // Same height, but a fixed 240-pixel width, the only width update() accepts.
        g.setClip(0, 0, 240, 303);
    }

    public final void drawFooter(Graphics g) {
        // The clip is reset to the whole screen, the footer image is tiled across at y 303, and
        // the left status is drawn at x 3 and the right one anchored 3 pixels from the right edge.
        g.setClip(0, 0, screenWidth2, screenHeight2);
        int footerWidth = footerImage.getWidth();

        for (int x = 0; x < screenWidth2; x += footerWidth) {
            g.drawImage(footerImage, x, 303, anchorTopLeft);
        }

        setGlyphs(menuTextSprites);
        String left = statusLeftText;
        String right = statusRightText;
        drawString(g, left, 3, 305, anchorTopLeft);
        drawString(g, right, screenWidth2 - 3, 305, anchorBottomRight);

        statusDirty = false;
    }

    public final void setStatusText(int leftId, int rightId) {
        // A negative id gives an empty string; statusDirty makes render redraw the footer.
        statusDirty = true;
        statusRightIndex = rightId;
        statusLeftIndex = leftId;

        if (statusLeftIndex >= 0) {
            statusLeftText = readString(statusLeftIndex);
        } else {
            statusLeftText = "";
        }

        if (statusRightIndex >= 0) {
            statusRightText = readString(statusRightIndex);
        } else {
            statusRightText = "";
        }
    }

    public static void saveStatus() {
        // Keeps the ids rather than the text, so restoreStatus reads the strings again.
        savedStatusLeft = statusLeftIndex;
        savedStatusRight = statusRightIndex;
    }

    public final void restoreStatus() {
        setStatusText(savedStatusLeft, savedStatusRight);
    }

    public final boolean isActionPressed(boolean allowFire) {
        // Key 27, or key 8 when allowFire is set; processTick passes false.
        return wasKeyDown((byte) 27)
                || (allowFire && wasKeyDown((byte) 8));
    }

    public final boolean isSelectPressed() {
        return wasKeyDown((byte) 29)
                || wasKeyDown((byte) 15);
    }

    public final boolean isKeyHeld(byte keyCode, boolean includeFire) {
        // With includeFire, a key that is only held also counts.
        return wasKeyDown(keyCode)
                || (includeFire && isKeyDown(keyCode));
    }

    @Override
    public final void update() {
        // frameDelta is taken before any state logic. State 2 has no return, so when its two
        // seconds end the same call goes on into state 3 and runs its first menu tick.
        frameDelta = super.frameTime;
        flushKeys();

        if (screenState <= 0) {
            // The width must be exactly 240; otherwise state 8 is set directly, skipping
            // setScreenState's entry actions.
            if (240 != super.screenWidth) {
                screenState = 8;
            } else {
                setScreenState(1);
            }
            return;
        }

        if (screenState == 1) {
            // The loading images are dropped once loading ends, since only state 1 draws them.
            if (isLoadingDone()) {
                setScreenState(2);
                backgroundImage = null;
                backgroundImageTail = null;
            }
            return;
        }

        if (screenState == 4) {
            if (!isIntroDone(true)) {
                setScreenState(5);
            }
            return;
        }

        if (screenState == 6) {
            // When the transition ends, the menu opens at pendingScreen.
            if (!isTransitionDone(true)) {
                setScreenState(3);
                loadLevel(pendingScreen);
            }
            return;
        }

        if (screenState == 2) {
            introElapsed += frameDelta;
            advanceAnimation(4, frameDelta);
            if (introElapsed >= 2000) {
                setScreenState(3);
                loadLevel(37);
                introSprites = null;
            }
        }

        if (screenState == 3) {
            updateAnimation();
            processTick();
            return;
        }

        if (screenState == 5) {
            // keyFlags is replaced by keyFlagsNext each play frame. While paused, processTick
            // drives level 5; pausing needs right status id 8 and select or key 4.
            keyFlags = keyFlagsNext;
            if (isPaused) {
                processTick();
                return;
            }
            if (statusRightIndex == 8 && (isSelectPressed() || wasKeyDown((byte) 4))) {
                pauseGame();
                return;
            }
            handleGameTick();
        }
    }

    @Override
    public final void render(Graphics g) {
        // needsRedraw starts from the engine's letterbox flag and is raised in play by keyFlags
        // bit 1; the footer is drawn only when it or statusDirty is set.
        needsRedraw = super.letterbox;
        if (screenState <= 0) {
            return;
        }

        if (screenState == 1) {
            if (introTimer <= 0) {
                return;
            }

            clearScreen(g);
            // The two loading images sit side by side from a centred start, e.g. a 200-pixel image
            // on a 240 screen starts at x 20; paintTile receives introTimer - 1 of dotCount - 1 at
            // three quarters height.
            int x = screenWidth2 - backgroundImage.getWidth() >> 1;
            int y = screenHeight2 - backgroundImage.getHeight() >> 1;
            g.drawImage(backgroundImage, x, y, anchorTopLeft);
            g.drawImage(backgroundImageTail, x + backgroundImage.getWidth(), y, anchorTopLeft);
            paintTile(g, 3, centerX, 3 * centerY >> 1, introTimer - 1, dotCount - 1);
            return;
        }

        if (screenState == 2) {
            clearScreen(g);
            drawSprite(g, introSprites, 4, centerX, centerY, 0);
            return;
        }

        if (screenState == 8) {
            // This screen loads its font and strings on demand and clears both redraw flags, so
            // after the shared clip step no footer is drawn.
            clearScreen(g);
            needsRedraw = false;
            statusDirty = false;
            if (menuTextSprites == null) {
                menuTextSprites = loadGlyphs(1035);
            }
            if (!hasLoadedMenuText) {
                loadStringTable(1049);
                hasLoadedMenuText = true;
            }
            setGlyphs(menuTextSprites);
            String message = readString(181);
            drawString(g, message, centerX - (stringWidth(message) >> 1), centerY, anchorTopLeft);
        }

        setClipPlayfield(g);
        if (screenState == 4) {
            paintFrame(g);
        } else if (screenState == 6) {
            paintSummary(g);
        } else if (screenState == 3) {
            paintMenu(g, true);
        } else if (screenState == 5) {
            keyFlags |= keyFlagsNext;
            if (isFlagSet(1) && !isPaused) {
                needsRedraw = true;
            }

            paintHud(g);
            if (isPaused) {
                paintMenu(g, false);
            }
        }

        if (statusDirty || needsRedraw) {
            drawFooter(g);
        }
    }

    public final void onRequestComplete(int responseCode, byte[] data) {
        // A negative response code, null data or a null unpack result shows level 23. For a score
        // blob (loadMode 2) the first saveLength bytes go to record 3; otherwise they go to record
        // 2 as a level blob and the counters reset to 10 games.
        isDownloading = true;
        byte[] downloaded = null;
        if (responseCode >= 0 && data != null) {
            downloaded = unpackData(data);
        }

        if (downloaded == null) {
            loadLevel(23);
            return;
        }

        if (loadMode == 2) {
            // A positive savedScore not above the stored one is refused with level 27, e.g. 500
            // against a stored 800; a savedScore of 0 always passes.
            if (savedScore > 0 && savedScore <= readInt(saveData, 22)) {
                loadLevel(27);
                return;
            }

            saveBlob = new byte[saveLength];
            for (int i = 0; i < saveLength; ++i) {
                saveBlob[i] = downloaded[i];
            }

            if (!GameEngine.saveRecordBytes(3, saveBlob)) {
                savedScore = 0;
                loadLevel(24);
                return;
            }

            // A non-empty reply text shows level 29 instead of starting the intro.
            if (lastScoreText != null && lastScoreText.length() > 0) {
                loadLevel(29);
                return;
            }

            setScreenState(4);
            return;
        }

        levelBlob = new byte[saveLength];
        for (int i = 0; i < saveLength; ++i) {
            levelBlob[i] = downloaded[i];
        }

        if (!GameEngine.saveRecordBytes(2, levelBlob)) {
            loadLevel(24);
            return;
        }

        // Record 1 changes only after record 2 is written: 10 games at offset 10, flag 9 cleared,
        // offsets 14 and 18 zeroed, saveData[8] cleared.
        writeInt(saveData, 10, 10);
        saveData[9] = 0;
        writeInt(saveData, 14, 0);
        writeInt(saveData, 18, 0);
        saveData[8] = 0;
        saveProgress();

        gamesLeft = 10;
        saveOffset = 0;
        saveIndex = 0;
        gotData = false;
        setScreenState(4);
    }

    @Override
    public final void handleAppState(int step) {
        // Step 0 must come before the first tick: it creates the menu controller, also the
        // engine's scene, pieceStates rows sized by the subclass, the frame timing limits and
        // random. Step 1 pauses a game in play when status id 8 is shown, step 4 re-reads the
        // screen size, and every step then reaches the engine.
        if (step == 0) {
            scene = menuController = new MenuController(this, 10);
            pieceStates = new int[3][pieceStateSize()];
            super.targetFrameTime = 15;
            super.maxFrameTime = 200;
            random = new Random();

        } else if (step == 1) {
            if (screenState == 5 && statusRightIndex == 8) {
                pauseGame();
            }

        } else if (step == 4) {
            screenWidth2 = super.screenWidth;
            centerX = screenWidth2 >> 1;
            screenHeight2 = super.screenHeight;
            centerY = screenHeight2 >> 1;
            requestRedraw();
        }

        super.handleAppState(step);
    }
}
