import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class LockScreen extends WheelGameCanvas {

    private volatile boolean licenceChecked;

    // the saveData byte that row types 15-20 change
    private static final int[] LOOK_BYTES = {0, 5, 3, 1, 2, 4};
    // the wheel's wedges, clockwise, and their colours
    private static final int[] WEDGES = {100, 500, 250, 800, 150, 600, 200, 1000, 300, 400};
    private static final int[] WEDGE_COLOURS = {0xD04040, 0xF0C040, 0x40A0D0, 0x60C060};
    // the first letter of the number keys 2-9
    private static final int[] KEYPAD = {0, 3, 6, 9, 12, 15, 19, 22};
    // phases of a round
    private static final int SPIN = 0, SPINNING = 1, CALL = 2, SOLVE = 3, SOLVED = 4;

    private String category;
    private char[] phrase;
    private boolean[] shown;
    private boolean[] attempt;
    private boolean[] called;
    private int[] money = new int[3];
    private int nextOffset;
    private int turn;
    private int phase;
    private int phaseTime;
    private int letter;
    private int value;
    private int wheelAngle;
    private int wheelSpeed;
    private int winner;
    private String message;

    public LockScreen(MIDlet midlet) {
        super(midlet);
    }

    // columns of pieceStates: [1] animation state, [2..8] contestant look
    public int pieceStateSize() {
        return 9;
    }

    // one loading step a frame; introTimer counts the steps for the progress dots
    public boolean isLoadingDone() {
        switch (introTimer) {
            case 0:
                backgroundImage = loadImage(1030);
                backgroundImageTail = loadImage(1031);
                break;
            case 1:
                loadStringTable(1049);
                loadLevelData(1026);
                break;
            case 2:
                menuSprites = loadGlyphs(1027);
                menuTextSprites = loadGlyphs(1035);
                footerImage = loadImage(1029);
                break;
            case 3:
                loadFrameSet(0x400);
                loadFrameSet(0x401);
                loadFrameSet(1032);
                introSprites = loadGlyphs(1033);
                initAnimation(4, 1032, 0);
                break;
            case 4:
                syncSettings(false);
                settingsData = loadRecordBytes(0);
                saveData = loadRecordBytes(1);
                if (saveData == null || saveData.length != saveSize) {
                    startNewGame(false);
                }
                gamesLeft = readInt(saveData, 10);
                saveOffset = readInt(saveData, 14);
                saveIndex = readInt(saveData, 18);
                byte[] tints = copyBank(1050);
                pieceDefs = new short[5][3];
                pieceDefsExtra = new short[24][5];
                readShortGrid(pieceDefsExtra, 24, 5, tints, readShortGrid(pieceDefs, 5, 3, tints, 0));
                break;
            default:
                return true;
        }
        introTimer++;
        return false;
    }

    // before a new save: its contestant is made anew
    public void processPendingState() {
        tileSprites[0] = null;
    }

    public void updateView() {
        menuLines = null;
        fallbackText = gamesLeft + readString(63);
        if ((levelFlags[currentTile * 4 + 3] & 1) == 0) {
            currentTile = nextTileIndex(currentTile, 1);
        }
        if (levelType == 7 && tileSprites[0] == null) {
            refreshBoard();
        }
    }

    // carries out the please-wait level's task
    public void updateAnimation() {
        if (levelType == 7) {
            updatePieces();
        }
        if (currentLevel != 32) {
            return;
        }
        if (nextScreenCode == 1 || nextScreenCode == 2) {
            // a download, in full mode only: the puzzle of the day (1), played alone, or a set of ten (2)
            if (hasSaveFile) {
                loadLevel(35);
            } else {
                if (nextScreenCode == 1) {
                    loadMode = 2;
                    pieceCount = 1;
                }
                pendingSubmit = 2 - nextScreenCode;
                submitPending = true;
                handleCommand(111, false, false);
            }
            nextScreenCode = 0;
        } else if (nextScreenCode == 3) {
            nextScreenCode = 0;
            new Thread(new Runnable() {
                public void run() {
                    platform.fetchStatus();
                    licenceChecked = true;
                }
            }).start();
        } else if (licenceChecked) {
            licenceChecked = false;
            hasSaveFile = platform.getStatusCategory() != 1;
            updateSaveFlags();
            loadLevel(0);
        }
    }

    public boolean handleDirectionInput(boolean up, boolean down, boolean left, boolean right) {
        int type = levelFlags[currentTile * 4 + 1];
        if ((left || right) && type >= 15 && type <= 22) {
            adjustPiece(type, left ? -1 : 1);
            return true;
        }
        if (isCardLevel || !(up || down)) {
            return false;
        }
        currentTile = up ? prevTileIndex(currentTile, 1) : nextTileIndex(currentTile, 1);
        return true;
    }

    public boolean canAct() {
        return currentLevel != 32;
    }

    public boolean isReady() {
        return (levelFlags[currentTile * 4 + 3] & 2) != 0;
    }

    public void onEnter() {
        isPaused = false;
        phaseTime = 0;
    }

    public void advanceTurn() {
        resumeGame();
    }

    public void paintMenu(Graphics g, boolean full) {
        if (full) {
            drawGradientRect(g, 0, 0, screenWidth2, 303, 0x2848A0, 0x080818);
        } else {
            g.setColor(0x182850);
            g.fillRect(0, textY - 40, screenWidth2, textHeight + 46);
        }
        setGlyphs(menuSprites);
        if (startTile > 0) {
            drawString(g, readString(startTile), centerX, textY - 18, anchorDefault);
        }
        if (levelType == 7) {
            int x = textX + textWidth;
            drawSprite(g, tileSprites[0], 0, x + (screenWidth2 - x >> 1), textY + textHeight - 10, 0);
        }
        HttpRequestThread request = requestThread;
        if (levelType == 9 && request != null) {
            // the download's progress
            paintTile(g, 3, centerX, textY + textHeight, request.contentLength > 0
                    ? request.bytesRead * 5 / request.contentLength - 1 : -1, 5);
        }
        if (!isCardLevel) {
            drawLevelRows(g, full, 0);
            return;
        }
        if (menuLines == null) {
            menuLines = wrapText(levelFlags[minTile * 4], levelFlags[minTile * 4 + 2], 64);
        }
        drawText(g, full, 0);
    }

    public void paintItem(Graphics g, int y, int textId, int rowType, int tileIndex) {
        String text = readString(textId);
        if (rowType == 23 || rowType == 21) {
            text += readString((rowType == 23 ? soundEnabled : saveData[6] != 0) ? 53 : 54);
        } else if (rowType >= 15 && rowType < 21) {
            text += saveData[LOOK_BYTES[rowType - 15]] + 1;
        }
        if (tileIndex == currentTile) {
            g.setColor(0xC08820);
            g.fillRect(textX, y, textWidth, getLineHeight());
        }
        drawString(g, text, textX + (textWidth >> 1), y, anchorDefault);
    }

    // the loading progress dots
    public void paintTile(Graphics g, int type, int x, int y, int frame, int frameCount) {
        for (int i = 0; i < frameCount; i++) {
            g.setColor(i <= frame ? 0xFFFFFF : 0x404040);
            g.fillArc(x + (2 * i - frameCount + 1) * 6 - 3, y - 3, 6, 6, 0, 360);
        }
    }

    // the summary after a round, until fire or four seconds
    public boolean isTransitionDone(boolean update) {
        phaseTime += frameDelta;
        updatePieces();
        return phaseTime < 4000 && !(phaseTime > 500 && wasKeyDown((byte) 8));
    }

    // before a round: the puzzle and the contestants, until fire or two seconds
    public boolean isIntroDone(boolean update) {
        if (phaseTime == 0) {
            if (saveData[8] > 0 && loadMode != 2 && settingsData != null && settingsData.length == 3) {
                // carrying on an interrupted game in its own mode
                loadMode = settingsData[0];
                pieceCount = settingsData[1];
                pendingCommand = settingsData[2];
            }
            settingsData = new byte[] {(byte) loadMode, (byte) pieceCount, (byte) pendingCommand};
            setPlaying(true, false);
            loadPuzzle();
            if (tileSprites[0] == null) {
                refreshBoard();
            }
            for (int i = 1; i < pieceCount; i++) {
                tileSprites[i] = randomizeTile(i);
            }
            for (int i = 0; i < pieceCount; i++) {
                money[i] = 0;
                setPieceState(i, (short) 14);
            }
        }
        phaseTime += frameDelta;
        updatePieces();
        return phaseTime < 2000 && !wasKeyDown((byte) 8);
    }

    // the puzzle at saveOffset of the set, or the puzzle of the day: a line CATEGORY:PHRASE
    private void loadPuzzle() {
        byte[] data = loadMode == 2 ? loadRecordBytes(3) : saveData[9] == 1 ? copyBank(1051) : loadRecordBytes(2);
        int start = loadMode == 2 || saveOffset >= data.length ? 0 : saveOffset;
        int end = start;
        while (data[end] != '\n') {
            end++;
        }
        nextOffset = end + 1;
        String line = new String(data, start, end - start);
        category = line.substring(0, line.indexOf(':'));
        phrase = line.substring(category.length() + 1).toCharArray();
        shown = new boolean[phrase.length];
        for (int i = 0; i < phrase.length; i++) {
            shown[i] = phrase[i] < 'A' || phrase[i] > 'Z';
        }
        called = new boolean[26];
    }

    public void paintFrame(Graphics g) {
        drawGradientRect(g, 0, 0, screenWidth2, 303, 0x2848A0, 0x080818);
        if (phaseTime == 0) {
            return;
        }
        setGlyphs(menuSprites);
        drawString(g, loadMode == 2 ? readString(24) : getLevelName(saveIndex), centerX, 30, anchorDefault);
        drawString(g, category, centerX, 60, anchorDefault);
        drawString(g, readString(94), centerX, 90, anchorDefault);
        drawContestants(g);
    }

    public void paintSummary(Graphics g) {
        drawGradientRect(g, 0, 0, screenWidth2, 303, 0x2848A0, 0x080818);
        drawBoard(g);
        message = winner < 0 ? readString(93) : readString(88) + readString(89 + winner);
        drawContestants(g);
    }

    public void handleGameTick() {
        keyFlagsNext = 0;
        phaseTime += frameDelta;
        updatePieces();
        boolean playersTurn = turn == 0;
        if (phase == SPIN) {
            if (!playersTurn && phaseTime > 800) {
                // a computer contestant solves once few letters are hidden, or else spins
                if (hiddenLetters() <= 1 + pendingCommand) {
                    solved();
                } else {
                    spin();
                }
            } else if (playersTurn && wasKeyDown((byte) 8)) {
                spin();
            } else if (playersTurn && isActionPressed(false)) {
                phase = SOLVE;
                attempt = (boolean[]) shown.clone();
            }
        } else if (phase == SPINNING) {
            wheelAngle = (wheelAngle + wheelSpeed * frameDelta / 1000) % 360;
            wheelSpeed -= frameDelta * 6 / 10;
            if (wheelSpeed <= 0) {
                value = WEDGES[(630 - wheelAngle) % 360 / 36];
                message = "$" + groupThousands(value);
                phase = CALL;
                phaseTime = 0;
            }
        } else if (phase == CALL && !playersTurn) {
            if (phaseTime > 900) {
                callLetter(opponentLetter());
            }
        } else if (phase == CALL || phase == SOLVE) {
            chooseLetter();
            if (wasKeyDown((byte) 8)) {
                if (phase == CALL) {
                    callLetter(letter);
                } else {
                    solveLetter(letter);
                }
            }
        } else if (phaseTime > 1500) {
            goToScreen(true, winner == 0);
        }
    }

    private void spin() {
        wheelSpeed = 600 + randomInt(600);
        phase = SPINNING;
        message = turn == 0 ? readString(95) : readString(89 + turn) + readString(87);
    }

    // left and right step through the letters; the number keys pick their letters as on a keypad
    private void chooseLetter() {
        if (wasKeyDown((byte) 2) || wasKeyDown((byte) 5)) {
            letter = (letter + (wasKeyDown((byte) 2) ? 25 : 1)) % 26;
        }
        for (int d = 2; d <= 9; d++) {
            if (wasKeyDown((byte) (16 + d))) {
                int first = KEYPAD[d - 2];
                letter = letter >= first && letter < (d == 9 ? 25 : KEYPAD[d - 1] - 1) ? letter + 1 : first;
            }
        }
    }

    // the contestant whose turn it is calls a letter: each one hidden in the puzzle earns the wheel's value;
    // a letter called before or not in the puzzle passes the turn on
    final int callLetter(int l) {
        char c = (char) ('A' + l);
        if (called[l]) {
            message = readString(83) + c;
            passTurn();
            return -1;
        }
        called[l] = true;
        int found = 0;
        for (int i = 0; i < phrase.length; i++) {
            if (phrase[i] == c && !shown[i]) {
                shown[i] = true;
                found++;
            }
        }
        if (found == 0) {
            message = readString(84) + c;
            passTurn();
            return 0;
        }
        money[turn] += found * value;
        message = readString(85) + c + " x" + found;
        setPieceState(turn, (short) 8);
        phase = SPIN;
        phaseTime = 0;
        if (hiddenLetters() == 0) {
            solved();
        }
        return found;
    }

    // solving: the letter for the first hidden place; a wrong one ends the attempt and passes the turn on
    final boolean solveLetter(int l) {
        int i = 0;
        while (shown[i]) {
            i++;
        }
        if (phrase[i] != 'A' + l) {
            shown = attempt;
            message = readString(86);
            passTurn();
            return false;
        }
        shown[i] = true;
        if (hiddenLetters() == 0) {
            solved();
        }
        return true;
    }

    // a computer contestant's letter: by its skill (30, 50 or 70 in 100) one that the puzzle hides, else any not called
    private int opponentLetter() {
        boolean right = randomInt(10) < 3 + 2 * pendingCommand;
        int l = randomInt(26);
        for (int k = 0; k < 52; k++, l = (l + 1) % 26) {
            if (!called[l] && (k >= 26 || !right || hides((char) ('A' + l)))) {
                return l;
            }
        }
        return l;
    }

    private boolean hides(char c) {
        for (int i = 0; i < phrase.length; i++) {
            if (phrase[i] == c && !shown[i]) {
                return true;
            }
        }
        return false;
    }

    private int hiddenLetters() {
        int n = 0;
        for (int i = 0; i < shown.length; i++) {
            n += shown[i] ? 0 : 1;
        }
        return n;
    }

    private void passTurn() {
        setPieceState(turn, (short) 15);
        turn = (turn + 1) % pieceCount;
        phase = SPIN;
        phaseTime = 0;
        setStatusText(turn == 0 ? 14 : 0, 8);
        keyFlagsNext = 1;
    }

    private void solved() {
        for (int i = 0; i < shown.length; i++) {
            shown[i] = true;
        }
        winner = turn;
        setPieceState(turn, (short) 12);
        message = readString(88) + readString(89 + turn);
        phase = SOLVED;
        phaseTime = 0;
        setStatusText(0, 8);
        keyFlagsNext = 1;
    }

    public void resetLevel() {
        isPaused = false;
        turn = 0;
        winner = -1;
        phase = SPIN;
        phaseTime = 0;
        message = readString(80);
        setStatusText(14, 8);
        keyFlagsNext = 1;
    }

    public void loadLevelAssets() {
        // the pause menu draws with the fonts and level data loaded at start
    }

    public void showTitle() {
        if (screenState == 5) {
            setPlaying(false, true);
        }
        setScreenState(3);
    }

    // the round is over; the primary end counts the puzzle as played and moves the set on
    public void goToScreen(boolean primary, boolean secondary) {
        if (primary && loadMode != 2) {
            saveOffset = nextOffset;
            saveIndex++;
            gamesLeft--;
            if (!hasSaveFile) {
                writeInt(saveData, 10, gamesLeft);
                writeInt(saveData, 14, saveOffset);
                writeInt(saveData, 18, saveIndex);
            }
        }
        if (primary && !hasSaveFile) {
            saveProgress();
        }
        pendingScreen = loadMode == 2 ? 0 : gamesLeft > 0 ? 4 : hasSaveFile ? 39 : 21;
        phaseTime = 0;
        setScreenState(6);
    }

    // the game server's answer: PUZZLES n, SN serial, for the puzzle of the day ID id and maybe MSG text, then n
    // lines CATEGORY:PHRASE; gives the puzzles as they are stored, or null when it is no such answer
    public byte[] unpackData(byte[] data) {
        String text = new String(data);
        String serial = null;
        StringBuffer puzzles = new StringBuffer();
        int left = -1;
        savedScore = 0;
        lastScoreText = null;
        try {
            for (int pos = 0, end; pos < text.length(); pos = end + 1) {
                end = text.indexOf('\n', pos);
                String line = text.substring(pos, end < 0 ? end = text.length() : end);
                if (left < 0) {
                    left = line.startsWith("PUZZLES ") ? Integer.parseInt(line.substring(8)) : -2;
                } else if (line.startsWith("SN ")) {
                    serial = line.substring(3);
                } else if (line.startsWith("ID ")) {
                    savedScore = Integer.parseInt(line.substring(3));
                } else if (line.startsWith("MSG ")) {
                    lastScoreText = line.substring(4);
                } else if (line.indexOf(':') > 0) {
                    puzzles.append(line).append('\n');
                    left--;
                } else {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (left != 0 || puzzles.length() == 0 || serial == null || serial.length() != 32) {
            return null;
        }
        System.arraycopy(serial.getBytes(), 0, saveData, 82, 32);
        byte[] result = puzzles.toString().getBytes();
        saveLength = result.length;
        return result;
    }

    public void paintHud(Graphics g) {
        g.setColor(0x182850);
        g.fillRect(0, 0, screenWidth2, 303);
        if (turn == 0 && (phase == CALL || phase == SOLVE)) {
            message = readString(phase == CALL ? 81 : 82) + (char) ('A' + letter);
        }
        drawBoard(g);
        StringBuffer left = new StringBuffer();
        for (char c = 'A'; c <= 'Z'; c++) {
            left.append(called[c - 'A'] ? ' ' : c);
        }
        setGlyphs(menuTextSprites);
        drawString(g, left.toString(), centerX, 128, anchorDefault);
        drawContestants(g);
        for (int i = 0; i < 30; i++) {
            // ten wedges of three slices, drawn with the fixed-point sine and cosine
            int a = (wheelAngle + i * 12) % 360;
            int b = (a + 12) % 360;
            g.setColor(WEDGE_COLOURS[i / 3 % 4]);
            fillTriangle(g, 120, 276, 120 - (27 * negativeCosine(a) >> 8), 276 + (27 * sine(a) >> 8),
                    120 - (27 * negativeCosine(b) >> 8), 276 + (27 * sine(b) >> 8));
        }
        g.setColor(0xFFFFFF);
        fillTriangle(g, 115, 241, 125, 241, 120, 251);
    }

    // the puzzle board: up to 12 letters a row, broken at spaces; then the category and the message
    private void drawBoard(Graphics g) {
        setGlyphs(menuSprites);
        int y = 6;
        for (int start = 0; start < phrase.length; y += 22) {
            int end = Math.min(start + 12, phrase.length);
            while (end < phrase.length && phrase[end] != ' ' && end > start + 1) {
                end--;
            }
            int x = centerX - (end - start) * 9;
            for (int i = start; i < end; i++, x += 18) {
                if (phrase[i] != ' ') {
                    g.setColor(shown[i] ? 0x2040C0 : 0xE0E0E0);
                    g.fillRect(x + 1, y, 16, 20);
                    if (shown[i]) {
                        drawChar(g, phrase[i], x + 9, y + 2, anchorDefault);
                    }
                }
            }
            start = end < phrase.length && phrase[end] == ' ' ? end + 1 : end;
        }
        drawString(g, category, centerX, 94, anchorDefault);
        drawString(g, message, centerX, 110, anchorDefault);
    }

    // the contestants side by side, the one whose turn it is on a light, each with the money of the round
    private void drawContestants(Graphics g) {
        setGlyphs(menuTextSprites);
        for (int i = 0; i < pieceCount; i++) {
            int x = pieceCount == 1 ? centerX : lerpPoint(40, 0, 200, 0, i * 50)[0];
            if (i == turn && screenState == 5) {
                g.setColor(0xF0E080);
                g.fillArc(x - 18, 218, 36, 8, 0, 360);
            }
            drawSprite(g, tileSprites[i], i, x, 222, 0);
            drawString(g, readString(89 + i) + " $" + groupThousands(money[i]), x, 224, anchorDefault);
        }
    }
}
