/*
 * Drives the game display. The constructor loads string groups and builds the menu screen. A
 * thread then repaints about every 50 ms, and paint hands off to the menu screen while screenState
 * is 0 and to the gameplay screen otherwise. Key events are normalized and routed the same way.
 * The class also holds the hero's stats and inventory, recomputed by resetGame. It provides the
 * shared drawing helpers (pixel blits with flips and rotations, and pixel grabbing) and loaders
 * for sprites from png.bin, palettes from pal.bin and strings from word.bin. Sprites, palettes and
 * strings are all read from fixed offset tables.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainGameCanvas
extends FullCanvas
implements Runnable {
    public byte goalType;
    public byte questIndex;
    public byte stageNo;
    public byte goalTarget;
    public byte goalCount;
    public boolean goalMet;
    public int[] questCodes = new int[]{10100020, 20100120, 90100201, 110100315, 120100420, 190100501, 210100615, 220100720, 230100820, 290100901, 310210203, 320210303, 330210405, 390101001, 410211201, 420211301, 430211401, 490101001};
    public byte[] monsterGroups = new byte[]{0, 0, 10, 1, 1, 11, 2, 2, 2, 12, 13};
    public byte[] monsterPalettes = new byte[]{0, 1, 2, 0, 3, 4, 0, 5, 6, 7, 8};
    public byte[] strikePauses = new byte[]{13, 13, 13, 10, 10, 10, 13, 13, 13, 13, 11};
    public byte[] monsterLevels = new byte[]{1, 2, 3, 3, 4, 5, 6, 7, 8, 9, 0, 9, 10, 17, 11, 12, 18, 13, 14, 15, 19, 16};
    public String[] monsterNames = null;
    public String[] placeNames = null;
    /**
     * drawRotatedPixels with transform 0 indexes this table by srcX / 20, so srcX 40 selects entry
     * 2.
     */
    public static int[] colorPalette = new int[]{-4469709, -13193, -13430511, -3359847, -13426176, -5592440, -8961007, -16711936, -256, -16776961, -65536, -3377357};
    public String[] texts = null;
    public String[] talkLines = null;
    public String[] helpLines = null;
    public short[] heroPixels = null;
    public byte level;
    public int exp;
    public int nextLevelExp;
    public int maxHp;
    public int maxMp;
    public int minAttack;
    public int maxAttack;
    public int minDefense;
    public int maxDefense;
    public byte rank;
    public int hp;
    public int mp;
    public byte animSlot;
    public byte hitStun;
    public byte targetIndex;
    public byte attackCooldown;
    public byte action;
    public byte attackInterval;
    public byte moveDir;
    public Vector inventory;
    public byte[] equipped = null;
    public int money;
    public byte[] skillLevels = null;
    public byte activeSkill;
    public short skillBonus;
    public short skillCost;
    public byte killCount;
    public byte hpPotions;
    public byte mpPotions;
    public byte stones;
    public byte spriteOffsetX;
    public byte spriteOffsetY;
    public byte[] attackBoxes;
    /**
     * Same layout as AnimationSet.advanceFrame's state. The -1 animation makes the first
     * setAnimation call always reset it.
     */
    public int[] animState = new int[]{-1, -1, -1, 0};
    public byte animStep;
    public AnimationSet animSet = null;
    public boolean animDone;
    public GameAppBase midlet;
    public Graphics gfx = null;
    public byte screenState;
    public Thread gameThread = null;
    /**
     * pauseThread stores the current time minus elapsed, and startThread turns it back into
     * elapsed against the new clock. Each one depends on the other's last value.
     */
    private long pausedAt;
    private long elapsed;
    public static int screenHeight;
    public static int screenWidth;
    public GameMap gameplayScreen = null;
    public GameScreen menuScreen = null;
    public boolean hidden = false;
    /**
     * Holds the gameplay state that hideNotify replaced with the pause state 2.
     */
    public byte savedState = 1;
    private Random rng = new Random();
    public boolean quitRequested = false;

    
    /**
     * Inclusive range; with minimum 3 and maximum 5, r % 3 gives 0..2, so the result is 3..5. When
     * minimum equals maximum, the result is always minimum.
     */
    public final int randomInRange(int minimum, int maximum) {
        int r = this.rng.nextInt();
        if (r < 0) {
            r = -r;
        }
        return r % (maximum + 1 - minimum) + minimum;
    }

    public MainGameCanvas(GameAppBase app) {
        this.midlet = app;
        MainGameCanvas.screenHeight = this.getHeight();
        MainGameCanvas.screenWidth = this.getWidth();
        // The menu screen must exist before its string arrays are assigned below. screenState 0
        // then sends paint and key events to it.
        this.menuScreen = new GameScreen(this);
        this.texts = this.loadStrings(true, 1);
        this.helpLines = this.loadStrings(true, 3);
        this.menuScreen.fadeLines = this.loadStrings(true, 4);
        this.menuScreen.titles = this.loadStrings(true, 5);
        this.menuScreen.statLabels = this.loadStrings(true, 6);
        this.menuScreen.statUnits = this.loadStrings(true, 7);
        this.menuScreen.itemTypeNames = this.loadStrings(true, 8);
        this.menuScreen.slotNames = this.loadStrings(true, 9);
        this.menuScreen.skillTexts = this.loadStrings(true, 10);
        this.monsterNames = this.loadStrings(true, 11);
        this.placeNames = this.loadStrings(true, 12);
        this.menuScreen.setState((byte) 1, (byte) 0, true);
        this.screenState = 0;
    }

    
    /**
     * Only acts after hideNotify. It clears pageDrawn so the menu redraws in full, and drops the
     * menu's worker while the menu is active.
     */
    public final void showNotify() {
        if (!this.hidden) {
            return;
        }
        this.menuScreen.pageDrawn = false;
        if (this.screenState == 0 && this.menuScreen.worker != null) {
            this.menuScreen.worker = null;
        }
        this.hidden = false;
    }

    public final void hideNotify() {
        this.hidden = true;
        if (this.gameplayScreen != null) {
            this.gameplayScreen.dialogDrawn = false;
        }
        // Pauses only in gameplay mode outside gameplay states 50, 0 and 3. This line assumes
        // gameplayScreen is set whenever screenState is 1.
        if (this.screenState != 1 || this.gameplayScreen.screenState == 50 || this.gameplayScreen.screenState == 0 || this.gameplayScreen.screenState == 3) {
            return;
        }
        // Shows the pause dialog with its cursor on the first entry, keeping the interrupted state
        // for later.
        this.gameplayScreen.dialogShowing = true;
        this.gameplayScreen.menuCursor = 0;
        this.savedState = this.gameplayScreen.screenState;
        this.gameplayScreen.screenState = 2;
    }

    public final void paint(Graphics g) {
        // gfx is valid only while paint runs, so drawOutlinedText must be called from within this
        // dispatch.
        this.gfx = g;
        this.gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (this.screenState == 0) {
            this.menuScreen.paint();
        } else {
            this.gameplayScreen.render();
        }
        this.gfx = null;
    }

    
    public final void startThread() {
        this.elapsed = System.currentTimeMillis() - this.pausedAt;
        // A new thread is made on each start. run exits as soon as gameThread no longer refers to
        // it, which is how pauseThread stops the loop.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    private void pauseThread() {
        this.pausedAt = System.currentTimeMillis() - this.elapsed;
        this.gameThread = null;
    }

    private void renderFrame() {
        this.repaint(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        // serviceRepaints blocks until paint finishes, so each loop iteration draws one whole
        // frame before the quit check.
        this.serviceRepaints();
        if (this.quitRequested) {
            this.pauseThread();
            // The thread reference is cleared before destroying so the run loop ends on its next
            // check.
            this.midlet.notifyDestroyed();
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.screenState == 0) {
            this.menuScreen.handleKey(MainGameCanvas.normalizeKey(keyCode));
            return;
        }
        this.gameplayScreen.handleKey(MainGameCanvas.normalizeKey(keyCode));
    }

    public final void keyReleased(int keyCode) {
        if (this.gameplayScreen != null) {
            // Any release stops the held-key repeat, whichever key was released.
            this.gameplayScreen.pendingKey = 0;
        }
    }

    public final void keyRepeated(int keyCode) {
        // Repeats are recorded only in gameplay state 1, so holding a key keeps feeding it there
        // and nowhere else.
        if (this.gameplayScreen != null && this.gameplayScreen.screenState == 1) {
            this.gameplayScreen.pendingKey = (byte) MainGameCanvas.normalizeKey(keyCode);
        }
    }

    // Maps keypad digits onto the direction/fire codes; corner digits become diagonal codes 1-4.
    private static int normalizeKey(int keyCode) {
        switch (keyCode) {
            case -7: {
                return -7;
            }
            case -6: {
                return -6;
            }
            // Digit keys share the navigation key's code: 5 select, 2 up, 8 down, 4 left, 6 right.
            case -5:
            case KEY_NUM5: {
                return -5;
            }
            case -4:
            case KEY_NUM6: {
                return -4;
            }
            case -3:
            case KEY_NUM4: {
                return -3;
            }
            case -2:
            case KEY_NUM8: {
                return -2;
            }
            case -1:
            case KEY_NUM2: {
                return -1;
            }
            case KEY_NUM1: {
                return 3;
            }
            case KEY_NUM3: {
                return 4;
            }
            case KEY_NUM7: {
                return 1;
            }
            case KEY_NUM9: {
                return 2;
            }
        }
        // Unlisted keys such as KEY_NUM0 pass through unchanged.
        return keyCode;
    }

    
    public final void run() {
        Thread myLoop = Thread.currentThread();
        while (myLoop == this.gameThread) {
            try {
                long now = System.currentTimeMillis();
                this.renderFrame();
                long work = System.currentTimeMillis() - now;
                // Pads each frame to 50 ms: a 30 ms render waits 20 ms, while a render of 50 ms or
                // more just yields and goes straight on.
                if (work < 50L) {
                    long remaining = 50L - work;
                    synchronized (this) {
                        // Waiting on this monitor rather than sleeping lets the loop be woken
                        // early. An interrupt ends the loop through the catch.
                        this.wait(remaining);
                        continue;
                    }
                }
                Thread.yield();
            }
            catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * pixels is a row-major sheet scanLength wide, so the first source pixel sits at srcX + srcY *
     * scanLength; srcX 10, srcY 2 and width 100 give offset 210. Transform 6 and unlisted values
     * keep manipulation 0, which draws untransformed.
     */
    public static void drawRotatedPixels(int x, int y, int width, int height, int srcX, int srcY, int scanLength, int transform, short[] pixels, Graphics graphics, int format) {
        if (pixels == null || graphics == null) {
            return;
        }
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int manipulation = 0;
        switch (transform) {
            case 0: {
                // Plain color fill; srcX selects the palette entry
                if (srcX != 0) {
                    int color = colorPalette[srcX / 20];
                    directGraphics.setARGBColor(color);
                    graphics.fillRect(x, y, width, height);
                }
                return;
            }
            case 1: {
                manipulation = DirectGraphics.ROTATE_90;
                break;
            }
            case 2: {
                manipulation = DirectGraphics.ROTATE_180;
                break;
            }
            case 3: {
                manipulation = DirectGraphics.ROTATE_270;
                break;
            }
            case 4: {
                manipulation = DirectGraphics.FLIP_HORIZONTAL;
                break;
            }
            case 5: {
                manipulation = DirectGraphics.FLIP_VERTICAL;
                break;
            }
            case 7: {
                // Transform 7 reads from 320 pixels further right in the same sheet, with no flip.
                srcX += 320;
                break;
            }
        }
        directGraphics.drawPixels(pixels, true, srcX + srcY * scanLength, scanLength, x, y, width, height, manipulation, format);
    }

    /**
     * Draws the text four times in outlineColor, offset one pixel left, up, down and right, then
     * draws the main color on top so the outline shows only at the edges.
     */
    public final void drawOutlinedText(String text, int x, int y, int color, int outlineColor, int anchor) {
        this.gfx.setColor(outlineColor);
        this.gfx.drawString(text, x - 1, y, anchor);
        this.gfx.drawString(text, x, y - 1, anchor);
        this.gfx.drawString(text, x, y + 1, anchor);
        this.gfx.drawString(text, x + 1, y, anchor);
        this.gfx.setColor(color);
        this.gfx.drawString(text, x, y, anchor);
    }

    // Returns the image's pixels followed by its width and height in the last two entries.
    public static short[] grabPixels(Image image, int format) {
        short width = (short) image.getWidth();
        short height = (short) image.getHeight();
        // The buffer starts filled with 0xFFFFFF, whose alpha byte is zero, so unpainted pixels
        // stay transparent.
        Image buffer = DirectUtils.createImage(width, height, 0xFFFFFF);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(buffer.getGraphics());
        buffer.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        // A 16 by 8 image gives 130 entries, with entry 128 holding 16 and entry 129 holding 8.
        short[] pixels = new short[width * height + 2];
        directGraphics.getPixels(pixels, 0, width, 0, 0, width, height, format);
        pixels[width * height] = width;
        pixels[width * height + 1] = height;
        return pixels;
    }

    /**
     * png.bin starts with a table of 2-byte offsets. Entry index and entry index + 1 bound the
     * image, and the data lies 40 bytes past the stored start. Any failure returns null.
     */
    public final Image loadSprite(byte index, byte palette) {
        try {
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/png.bin"));
            dataInputStream.skipBytes(index * 2);
            short start = dataInputStream.readShort();
            int length = dataInputStream.readShort() - start;
            // (index + 2) * 2 bytes have already been consumed, so this skip leaves the stream at
            // start + 40.
            dataInputStream.skipBytes(start + 40 - (index + 2) * 2);
            byte[] data = new byte[length];
            dataInputStream.readFully(data, 0, length);
            if (palette > 0) {
                // Overwrite the image's palette bytes with the selected record from pal.bin
                byte[] paletteData = new byte[52];
                dataInputStream.close();
                dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/pal.bin"));
                // Palette records are 52 bytes each and numbered from 1, so palette 2 starts at
                // byte 52.
                dataInputStream.skipBytes(52 * (palette - 1));
                dataInputStream.readFully(paletteData, 0, 52);
                for (int i = 0; i < 52; ++i) {
                    // The record overwrites bytes 41 through 92 of the image data.
                    data[41 + i] = paletteData[i];
                }
            }
            dataInputStream.close();
            return Image.createImage(data, 0, data.length);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * word.bin holds a short count, then one length byte per entry, then each entry as length
     * 2-byte chars. wholeGroup returns the group of entries that groupStarts bounds at index and
     * index + 1; otherwise it returns a one-element array with the single entry index from the
     * first 121. On an exception it returns what was built so far: null, or a partly filled array.
     */
    public final String[] loadStrings(boolean wholeGroup, int index) {
        DataInputStream dataInputStream;
        String[] stringArray = null;
        try {
            int j;
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/word.bin"));
            int count = dataInputStream.readShort();
            int[] lengths = new int[count];
            for (j = 0; j < count; ++j) {
                lengths[j] = dataInputStream.readByte();
            }
            StringBuffer stringBuffer = new StringBuffer();
            if (wholeGroup) {
                int[] groupStarts = new int[]{0, 121, 219, 257, 297, 301, 305, 310, 315, 320, 325, 337, 348, 359};
                // Index 1, for example, covers entries 121 through 218, giving 98 strings.
                stringArray = new String[groupStarts[index + 1] - groupStarts[index]];
                int entry = 0;
                while (entry < groupStarts[index + 1]) {
                    if (entry >= groupStarts[index]) {
                        for (j = 0; j < lengths[entry]; ++j) {
                            char c = dataInputStream.readChar();
                            stringBuffer.append(c);
                        }
                        stringArray[entry - groupStarts[index]] = stringBuffer.toString();
                        // The buffer held exactly this entry, so deleting its length empties it
                        // for the next one.
                        stringBuffer.delete(0, lengths[entry]);
                    } else {
                        // Earlier entries are skipped by byte count, at two bytes per char.
                        dataInputStream.skipBytes(2 * lengths[entry]);
                    }
                    ++entry;
                }
            } else {
                int entry = 0;
                while (entry < 121) {
                    if (entry < index) {
                        dataInputStream.skipBytes(2 * lengths[entry]);
                    } else {
                        for (j = 0; j < lengths[entry]; ++j) {
                            char c = dataInputStream.readChar();
                            stringBuffer.append(c);
                        }
                        if (index > 20 && index < 41) {
                            // Entries 21 through 40 get this fixed two-character suffix.
                            stringBuffer.append("\u624b\u956f");
                        }
                        break;
                    }
                    ++entry;
                }
                // An index of 121 or more reads nothing and yields one empty string.
                stringArray = new String[1];
                stringArray[0] = stringBuffer.toString();
            }
            dataInputStream.close();
        }
        catch (Exception e) {
            return stringArray;
        }
        return stringArray;
    }

    
    /**
     * Order matters: reset supplies level and the equipped array that recalculation indexes, and
     * recalculation sets the maxima that refill copies. recalcStats needs equipped from an earlier
     * reset.
     */
    public final void resetGame(boolean reloadGraphics, boolean resetState, boolean recalcStats, boolean refill) {
        if (resetState) {
            this.level = 1;
            this.animSlot = 1;
            this.hpPotions = 10;
            this.rank = 0;
            this.mpPotions = 0;
            this.stones = 0;
            this.killCount = 0;
            this.questIndex = 0;
            this.activeSkill = 0;
            this.goalMet = false;
            this.exp = 0;
            this.money = 0;
            // inventory must already exist here. The zeroed equipped array makes every slot read
            // bonus entry 0 during recalculation.
            this.inventory.removeAllElements();
            this.skillLevels = new byte[4];
            this.equipped = new byte[5];
        }
        if (reloadGraphics) {
            this.animSet = new AnimationSet();
            try {
                this.heroPixels = null;
                // If anything here throws, the remaining assignments are skipped and heroPixels
                // stays null.
                Image image = this.loadSprite((byte) 16, this.rank > 0 ? (byte) (this.rank + 8) : 0);
                this.heroPixels = MainGameCanvas.grabPixels(image, DirectGraphics.TYPE_USHORT_4444_ARGB);
                // Section 3 of anime.bin holds the hero's frames and box tables.
                this.animSet.load(new DataInputStream(this.getClass().getResourceAsStream("/anime.bin")), 3);
                this.attackBoxes = this.animSet.attackBoxes;
                this.targetIndex = -1;
                this.attackInterval = 11;
                this.spriteOffsetX = 10;
                this.spriteOffsetY = 20;
            }
            catch (Exception e) {
            }
        }
        if (recalcStats) {
            // Level 5 gives maxHp 40, maxMp 35, minAttack 5, maxAttack 9, minDefense 2 and
            // maxDefense 3 before item bonuses.
            this.maxHp = 20 + this.level * (3 + this.level / 4);
            this.maxMp = 20 + this.level * (2 + this.level / 4);
            this.minAttack = this.level / 4 * 3 + this.level % 4 + 1;
            this.maxAttack = this.level / 4 * 6 + this.level % 4 + 2;
            this.minDefense = this.level / 3 + 1;
            this.maxDefense = this.level / 2 + 1;
            // Slots 2 and 3 add bonus B to maxHp, and slots 0 and 1 add it to maxMp. Attack takes
            // bonus A from slots 1, 3 and 4. Defense takes bonus A from slots 0 and 2 plus bonus B
            // from slot 4.
            this.maxHp += this.menuScreen.itemBonusB[this.equipped[2]] + this.menuScreen.itemBonusB[this.equipped[3]];
            this.maxMp += this.menuScreen.itemBonusB[this.equipped[0]] + this.menuScreen.itemBonusB[this.equipped[1]];
            this.minAttack = this.minAttack + this.menuScreen.itemBonusA[this.equipped[1]] + this.menuScreen.itemBonusA[this.equipped[3]] + this.menuScreen.itemBonusA[this.equipped[4]];
            this.maxAttack = this.maxAttack + this.menuScreen.itemBonusA[this.equipped[1]] + this.menuScreen.itemBonusA[this.equipped[3]] + this.menuScreen.itemBonusA[this.equipped[4]];
            this.minDefense = this.minDefense + this.menuScreen.itemBonusA[this.equipped[0]] + this.menuScreen.itemBonusA[this.equipped[2]] + this.menuScreen.itemBonusB[this.equipped[4]];
            this.maxDefense = this.maxDefense + this.menuScreen.itemBonusA[this.equipped[0]] + this.menuScreen.itemBonusA[this.equipped[2]] + this.menuScreen.itemBonusB[this.equipped[4]];
            // Recalculation only lowers hp and mp to the new maxima; raising them back up is left
            // to refill.
            if (this.hp > this.maxHp) {
                this.hp = this.maxHp;
            }
            if (this.mp > this.maxMp) {
                this.mp = this.maxMp;
            }
        }
        if (refill) {
            // Level 5 gives 1 * 1000 + 1 * 200 = 1200.
            this.nextLevelExp = this.level / 4 * 1000 + this.level % 4 * 200;
            this.hp = this.maxHp;
            this.mp = this.maxMp;
        }
    }
}
