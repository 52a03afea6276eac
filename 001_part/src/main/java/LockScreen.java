import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class LockScreen extends WheelGameCanvas {

    private volatile boolean licenceChecked;

    // the saveData byte that row types 15-20 change
    private static final int[] LOOK_BYTES = {0, 5, 3, 1, 2, 4};

    public LockScreen(MIDlet midlet) {
        super(midlet);
    }

    // columns of pieceStates: [1] animation state, [2..8] contestant look
    public int readSigned() {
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

    public void processPendingState() {
    }

    public void updateView() {
        menuLines = null;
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
        if (nextScreenCode == 3) {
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
    }

    public void advanceTurn() {
        resumeGame();
    }

    public void paintMenu(Graphics g, boolean full) {
        if (full) {
            drawGradientRect(g, 0, 0, screenWidth2, 303, 0x2848A0, 0x080818);
        } else {
            g.setColor(0x182850);
            g.fillRect(textX - 6, textY - 22, textWidth + 12, textHeight + 28);
        }
        setGlyphs(menuSprites);
        if (startTile > 0) {
            drawString(g, readString(startTile), centerX, textY - 18, anchorDefault);
        }
        if (levelType == 7) {
            int x = textX + textWidth;
            drawSprite(g, tileSprites[0], 0, x + (screenWidth2 - x >> 1), textY + textHeight - 10, 0);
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
            text += readString((rowType == 23 ? soundEnabled : saveData[6] != 0) ? 12 : 13);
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

    public boolean isTransitionDone(boolean update) {
        return false;
    }

    public boolean isIntroDone(boolean update) {
        return false;
    }

    public void paintFrame(Graphics g) {
    }

    public void paintSummary(Graphics g) {
    }

    public void handleGameTick() {
    }

    public void resetLevel() {
    }

    public void loadLevelAssets() {
    }

    public void showTitle() {
        selectBank(3);
    }

    public void goToScreen(boolean primary, boolean secondary) {
        selectBank(6);
    }

    public byte[] unpackData(byte[] data) {
        return null;
    }

    public void paintHud(Graphics g) {
        clearScreen(g);
    }
}
