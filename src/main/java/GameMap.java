/*
 * Runs the in-game map screen. It loads a map and its sprites in stages, then each frame moves the
 * hero, runs the monsters, scrolls a cached block of tiles and paints the HUD and dialog boxes.
 * render is the per-frame entry point and handleKey the input entry point. screenState chooses
 * between play (1), the pause menus (2, 3), the fade and intro talk (50, 53) and NPC talk (11).
 * Most game data (hp, mp, quest goals, inventory, hero animation) lives on the MainGameCanvas
 * reached through game. Map changes go through startTransition and switchScreen to the menu
 * screen, and processStep then performs the reload in stages.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMap {

   /**
    * Four x, y pairs in map pixels, one per figure on map 0. handleKey tests a 20 by 20 box at
    * each pair, and drawMap draws the figure there. Pair i is named by texts[i] when the player
    * talks to it.
    */
   public short[] figurePositions = new short[]{102, 51, 42, 131, 222, 131, 242, 231};
   /**
    * Top-left corner of the view in map pixels. loadMap places it around the hero, and movePlayer
    * moves it 4 pixels per step or clamps it to the map edge.
    */
   public int scrollX;
   public int scrollY;
   /**
    * Top-left corner of the hero's 20 by 20 box in map pixels; every collision probe is measured
    * from here.
    */
   public int playerX;
   public int playerY;
   /**
    * Hero position on screen (player minus scroll), recomputed by drawHero each frame and read by
    * render for the attack overlay frame.
    */
   public int spriteX;
   public int spriteY;
   /**
    * -2 asks drawMap to rebuild the whole tile buffer and stops render from running movement until
    * that happens. -1 means the view did not move this update, 0 to 3 give the direction it moved,
    * and drawMap sets 4 after a rebuild.
    */
   public byte scrollState;
   /**
    * Gaps in pixels between each view edge and the matching edge of the 160-pixel tile buffer,
    * recomputed by drawMap every frame. A gap under 4 on the side the view moves toward makes
    * drawMap shift the buffer by one tile.
    */
   public int mapOffsetY;
   public int mapOffsetYEnd;
   public int mapOffsetX;
   public int mapOffsetXEnd;
   /**
    * Map pixel position of the tile buffer's top-left corner; tileColumn and tileRow give the same
    * corner in tiles.
    */
   public int tileBaseX;
   public int tileBaseY;
   public int tileColumn;
   public int tileRow;
   /**
    * One LevelState per spawn record, in the same order as monsterSpawns. Every loop runs to
    * monsterCount rather than to the vector size.
    */
   public Vector monsters;
   public AnimationSet[] animations;
   public byte monsterCount;
   /**
    * One row of five bytes (type, palette, group, strike pause, level), rebuilt by loadMap.
    * spawnMonsters indexes this and animations with each spawn record's first byte, so that byte
    * has to be 0.
    */
   public byte[][] monsterStats = null;
   /**
    * Frames the target's health bar stays up after a non-fatal hit, counted down in render.
    */
   public byte healthBarTimer;
   public int targetHp;
   public int targetMaxHp;
   /**
    * Speaker name drawn above the talk box in screenState 11.
    */
   public String npcName;
   public int dialogId;
   /**
    * When true, the talk box shows a second soft key. Confirming then opens screen dialogId - 83
    * instead of closing.
    */
   public boolean choiceMode;
   /**
    * talkLines index of the first of the two lines in the talk box. repeatCount is how many
    * further pairs a confirm key pages through before the dialog acts.
    */
   public byte textIndex;
   public byte repeatCount;
   /**
    * Action run by render once the message queue empties: 9 starts the ending fade, 10 returns to
    * map 0 after defeat, 20 saves, and other positive values change rank (2 to 4 also raise it)
    * and reload map 0.
    */
   public byte pendingEvent;
   /**
    * Pixel arrays from grabPixels. Each draw call passes the element at length - 2 in the argument
    * slot where the screen buffer passes its row width of 160.
    */
   private short[] tilesetA = null;
   private short[] tilesetB = null;
   private short[] npcSprite = null;
   private short[] deathSprite = null;
   private short[] hudSprite = null;
   private short[] numberGlyphs = null;
   /**
    * An 8 by 8 block of 20-pixel tiles stored as 160 rows of 160 ARGB 4444 shorts. drawMap fills
    * and shifts it; switchScreen drops it.
    */
   public short[] screenBuffer = null;
   /**
    * Per-tile marks for planPath's search, reallocated for each search; canWalk consults it only
    * when checkVisited is set.
    */
   public boolean[][] visited;
   /**
    * While true, render runs neither hero movement nor monster updates, and drawMonster stops
    * advancing monster animations.
    */
   public boolean dialogShowing;
   /**
    * Set when a potion counter changes, so render copies fresh digit glyphs into hudSprite.
    * numberChange 1 or 2 blanks the hp or mp counter area for one frame.
    */
   public boolean needsNumberRedraw;
   public byte numberChange;
   /**
    * Selected row in the pause menu, kept in range by a modulo over the menu's item count.
    */
   public byte menuCursor;
   /**
    * Last key seen in play. It stays in force until another key replaces it, so holding a
    * direction keeps walking; movePlayer clears it when the hero takes an exit.
    */
   public byte pendingKey;
   /**
    * Chosen by startTransition: true keeps the loaded map and only reloads the hero sprite at the
    * next processStep.
    */
   public boolean keepMap;
   /**
    * Frames of red flashing after a big monster dies, counted down at the start of render. The
    * hero animation does not advance while it runs.
    */
   public byte flashTimer;
   /**
    * Current map. Map 0 holds the talking figures and the talk lines and has no monsters; maps
    * above 8 reuse the eighth record of map.bin.
    */
   public byte mapId;
   /**
    * Indexed [column][row]. A negative value (bit 15 set) is a wall for findOpenDirection and
    * canWalk; drawTile reads the other bit fields.
    */
   public short[][] mapTiles;
   public byte mapWidth;
   public byte mapHeight;
   public String mapName;
   public int bgColor;
   /**
    * Exit records read by loadMap, five bytes each. For maps 9 to 11 the first record is replaced
    * from a built-in table.
    */
   public byte[] exits;
   /**
    * Spawn records of five bytes: stats row, then two alternative spawn points, each a tile column
    * and a tile row.
    */
   public byte[] monsterSpawns;
   /**
    * Map size in pixels (20 per tile), used for scroll clamping and for the bounds test in
    * findOpenDirection.
    */
   public int mapPixelWidth;
   public int mapPixelHeight;
   /**
    * Shared countdown. It sets how long each queued message stays, drives the ending fade
    * (counting up) and times the panel-opening animation in states 11 and 53.
    */
   public short timer;
   /**
    * Strings shown one at a time in a small box. While any remain, play keys are only recorded and
    * the hero and monsters stand still.
    */
   public Vector messageQueue;
   public MainGameCanvas game;
   public Graphics graphics;
   /**
    * 1 play, 2 and 3 pause menus, 11 NPC talk, 50 fade with captions, 53 intro map name and talk;
    * processStep treats 0 as the first load.
    */
   public byte screenState;
   /**
    * True once a box has been fully painted. Later frames then repaint only the part that changes,
    * and render skips drawing the map and monsters so the box is not covered.
    */
   public boolean dialogDrawn;


   public GameMap(MainGameCanvas game) {
      this.game = game;
      this.graphics = this.game.gfx;
      // The queue starts with room for three messages and grows by one slot at a time.
      this.messageQueue = new Vector(3, 1);
   }

   /**
    * Loads in stages so each call does a bounded amount of work. The caller gets stepIndex + 2
    * back, so only even steps act. With keepMap the map stays and only the hero sprite is
    * reloaded, for the rank.
    */
   public final byte processStep(byte stepIndex) {
      // First load: map 0 with the hero at (100, 80), then the death, HUD and digit sprites that
      // every map shares.
      if(this.screenState == 0) {
         switch(stepIndex) {
         case 4:
            this.loadMap(0, 100, 80);
            // falls through: sprite loading follows the map
         case 6:
            try {
               // The HUD strip and the death pieces are kept as raw pixels so drawRotatedPixels
               // can blit sub-rectangles of them.
               this.deathSprite = MainGameCanvas.grabPixels(this.game.loadSprite((byte)0, (byte)0), DirectGraphics.TYPE_USHORT_4444_ARGB);
               this.hudSprite = MainGameCanvas.grabPixels(this.game.loadSprite((byte)4, (byte)0), DirectGraphics.TYPE_USHORT_4444_ARGB);
               Image digits = this.game.loadSprite((byte)12, (byte)0);
               // The digit strip is drawn onto a 50 by 7 image filled with a fixed colour and
               // grabbed in the same pixel format as hudSprite, so render can copy glyph rows
               // straight across with arraycopy.
               Image img = DirectUtils.createImage(50, 7, -1136060);
               Graphics ig = img.getGraphics();
               ig.drawImage(digits, 0, 0, Graphics.TOP | Graphics.LEFT);
               this.numberGlyphs = MainGameCanvas.grabPixels(img, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } catch (Exception e) {
            }
            break;
         case 8:
            // Setting scrollState to -2 makes the first drawMap rebuild the tile buffer; until
            // then render runs no movement.
            this.scrollState = -2;
            this.needsNumberRedraw = true;
            this.spawnMonsters();
            // Step 8 is the last first-load step, so the garbage collector is asked to reclaim the
            // load's temporary images.
            System.gc();
         }
      } else {
         switch(stepIndex) {
         case 4:
            // keepMap is set for rank changes. The hero sprite variant becomes rank + 8 once rank
            // is above 0, so rank 2 loads variant 10, and rank 0 loads variant 0.
            if(this.keepMap) {
               this.game.heroPixels = null;
               this.game.heroPixels = MainGameCanvas.grabPixels(this.game.loadSprite((byte)16, this.game.rank > 0?(byte)(this.game.rank + 8):0), DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
               // For a real map change, sprites and monsters of the old map are dropped before
               // loadMap reads the new ones. The monster list is rebuilt at step 6 from the new
               // spawn records.
               this.tilesetB = null;
               this.tilesetA = null;
               this.monsterCount = 0;
               this.monsters = null;
               this.npcSprite = null;
               this.loadMap(this.mapId, this.playerX, this.playerY);
            }
            break;
         case 6:
            if(!this.keepMap) {
               this.spawnMonsters();
            }
         }
      }

      return (byte)(stepIndex + 2);
   }

   public final void render() {
      // The Graphics is taken from the canvas again each frame before anything is painted.
      this.graphics = this.game.gfx;
      if(this.flashTimer > 0) {
         --this.flashTimer;
      }

      // Hero input and monster AI share one condition, so a dialog or a pending buffer rebuild
      // freezes the hero and the monsters together.
      if(!this.dialogShowing && this.scrollState != -2) {
         this.handleMovement();
         this.updateMonsters();
      }

      // With dialogDrawn set, the map and monsters are left alone so the box painted on an earlier
      // frame stays visible.
      if(!this.dialogDrawn) {
         this.drawMap();
         this.drawMonsters();
      }

      if(this.screenState == 1) {
         // animSlot 3 is the hero's follow-up after a strike. An extra frame from group 20 +
         // moveDir is drawn at the same animation step that drawHero stored in animStep.
         if(this.game.animSlot == 3) {
            this.game.animSet.drawFrame(this.graphics, this.game.heroPixels, this.spriteX + this.game.spriteOffsetX, this.spriteY + this.game.spriteOffsetY, this.game.animSet.frameValue(20 + this.game.moveDir, this.game.animStep));
         }

         // The bar is a 36 by 4 white frame with a red fill up to 35 pixels wide inside it.
         if(this.healthBarTimer > 0) {
            this.graphics.setColor(-1);
            this.graphics.drawRect(4, 4, 36, 4);
            this.graphics.setColor(219, 30, 30);
            // Example: targetHp 30 of targetMaxHp 60 fills 17 of the 35 pixels. playerStrikes
            // sets targetMaxHp before it starts healthBarTimer.
            this.graphics.fillRect(5, 5, (35 * this.targetHp) / this.targetMaxHp, 3);
            --this.healthBarTimer;
         }

         // For a non-zero activeSkill, the swatch is drawn first with the HUD sprite over it; for
         // zero, it is painted over the sprite.
         if(this.game.activeSkill > 0) {
            // colorPalette[activeSkill + 6] gives the colour of the skill swatch under the HUD
            // icon slot.
            this.graphics.setColor(MainGameCanvas.colorPalette[this.game.activeSkill + 6]);
            this.graphics.fillRect(21, 111, 14, 14);
         }

         // The HUD strip is 128 by 27 and sits on the bottom rows starting at y 101; digit rows
         // copied into hudSprite therefore appear at y 120 to 126.
         MainGameCanvas.drawRotatedPixels(0, 101, 128, 27, 0, 0, this.hudSprite[this.hudSprite.length - 2], 6, this.hudSprite, this.graphics, DirectGraphics.TYPE_USHORT_4444_ARGB);
         if(this.game.activeSkill == 0) {
            this.graphics.setColor(MainGameCanvas.colorPalette[this.game.activeSkill + 6]);
            this.graphics.fillRect(21, 111, 14, 14);
         }

         this.graphics.setColor(219, 30, 30);
         // Each bar is 46 pixels at full, e.g. 30 of 60 gives 23; maxHp and maxMp must not be 0.
         this.graphics.fillRect(41, 118, (46 * this.game.hp) / this.game.maxHp, 2);
         this.graphics.setColor(46, 85, 228);
         this.graphics.fillRect(41, 123, (46 * this.game.mp) / this.game.maxMp, 2);
         if(this.needsNumberRedraw) {
            // copy the two-digit potion counters into the HUD pixels
            int[] digits = new int[]{this.game.hpPotions / 10, this.game.hpPotions % 10, this.game.mpPotions / 10, this.game.mpPotions % 10};
            int digitIndex = 0;

            // Offsets 0, 5, 19 and 24 put the hpPotions digits at x 90 and 95 and the mpPotions
            // digits at 109 and 114, the spots numberChange clears. numberGlyphs is a 50-pixel strip
            // of ten 5 by 7 digits, so each counter must stay within 0 to 99.
            for(int offset = 0; offset < 25; offset += 5) {
               // Reaching 10 after the second hp digit jumps to 19, leaving a gap between the two
               // counters. The loop then ends after the fourth digit because 24 + 5 is not below
               // 25.
               if(offset == 10) {
                  offset += 9;
               }

               for(int row = 0; row < 7; ++row) {
                  // Glyph row `row` of digit d starts at row * 50 + d * 5 in the strip. It lands
                  // on HUD row 19 + row at x 90 + offset.
                  System.arraycopy(this.numberGlyphs, row * 50 + digits[digitIndex] * 5, this.hudSprite, (19 + row) * 128 + 90 + offset, 5);
               }

               ++digitIndex;
            }

            this.needsNumberRedraw = false;
         }

         // numberChange paints a white 10 by 7 patch over one counter for a single frame when a
         // monster drop adds a potion.
         if(this.numberChange > 0) {
            this.graphics.setColor(-1);
            if(this.numberChange == 1) {
               this.graphics.fillRect(90, 120, 10, 7);
            } else {
               this.graphics.fillRect(109, 120, 10, 7);
            }

            this.numberChange = 0;
         }

         // Only the head of the queue is shown. Each message stays until timer reaches 0, so the
         // code that queues the first message sets its duration.
         if(this.messageQueue.size() > 0) {
            this.dialogShowing = true;
            // Once any flash has ended, the hero is put back to the idle slot while a message is
            // up.
            if(this.flashTimer == 0) {
               this.game.animSlot = 0;
            }

            this.drawDialog(24, 52, 80, 24, 1, (String)this.messageQueue.firstElement());
            --this.timer;
            if(this.timer == 0) {
               this.messageQueue.removeElementAt(0);
               if(this.messageQueue.size() != 0) {
                  // Every message after the first gets 15 frames.
                  this.timer = 15;
                  return;
               }

               this.dialogShowing = false;
               // pendingEvent is read only after the last message is gone, so the player always
               // sees the whole queue before the event runs.
               if(this.pendingEvent == 10) {
                  this.startTransition((byte)0, 100, 120, false);
                  this.game.moveDir = 3;
                  return;
               }

               if(this.pendingEvent == 20) {
                  try {
                     // The old store is deleted so the record added below is the only one. If no
                     // store exists the delete throws, and that is ignored.
                     RecordStore.deleteRecordStore("wool");
                  } catch (Exception e) {
                  }

                  RecordStore rs = null;
                  try {
                     rs = RecordStore.openRecordStore("wool", true);
                     ByteArrayOutputStream bos = new ByteArrayOutputStream();
                     // The load side must read in exactly this order and width: eight bytes, a
                     // boolean, four ints, a count byte followed by that many bytes, the equipped
                     // bytes, then skillLevels.
                     DataOutputStream dos = new DataOutputStream(bos);
                     // Eight single bytes come first, in this fixed order; the writer and the
                     // loader must agree on it byte for byte.
                     dos.writeByte(this.game.level);
                     dos.writeByte(this.game.rank);
                     dos.writeByte(this.game.hpPotions);
                     dos.writeByte(this.game.mpPotions);
                     dos.writeByte(this.game.stones);
                     dos.writeByte(this.game.killCount);
                     dos.writeByte(this.game.questIndex);
                     dos.writeByte(this.game.activeSkill);
                     dos.writeBoolean(this.game.goalMet);
                     dos.writeInt(this.game.exp);
                     dos.writeInt(this.game.money);
                     dos.writeInt(this.game.hp);
                     dos.writeInt(this.game.mp);
                     // The inventory count fits in one byte because updateMonsters never lets the
                     // inventory grow past 30 entries.
                     dos.writeByte(this.game.inventory.size());

                     for(int i = 0; i < this.game.inventory.size(); ++i) {
                        dos.writeByte(((Byte)this.game.inventory.elementAt(i)).byteValue());
                     }

                     for(int i = 0; i < this.game.equipped.length; ++i) {
                        // DataOutputStream.write(int) emits only the low 8 bits of each equipped
                        // value.
                        dos.write(this.game.equipped[i]);
                     }

                     for(int i = 0; i < this.game.skillLevels.length; ++i) {
                        dos.writeByte(this.game.skillLevels[i]);
                     }

                     // DataOutputStream writes straight through to the byte array stream, so
                     // toByteArray already holds every byte before the streams are closed.
                     byte[] data = bos.toByteArray();
                     dos.close();
                     bos.close();
                     rs.addRecord(data, 0, data.length);
                     rs.closeRecordStore();
                  } catch (Exception e) {
                     // A store left open here could not be deleted by the next save.
                     try {
                        // Closing in the failure path lets the next save delete the store.
                        if(rs != null) rs.closeRecordStore();
                     } catch (Exception ce) {
                     }
                  }

                  // Screen 1 also frees every sprite this map held, as switchScreen shows.
                  this.switchScreen((byte)1);
                  return;
               }

               // Ending setup: the first monster is placed at (80, 40) facing down and the hero at
               // (80, 80) facing up, with scrolling frozen. screenState 50 then fades in from a
               // timer of 102.
               if(this.pendingEvent == 9) {
                  this.graphics.setColor(0);
                  this.graphics.fillRect(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenWidth);
                  ((LevelState)this.monsters.elementAt(0)).x = 80;
                  ((LevelState)this.monsters.elementAt(0)).y = 40;
                  ((LevelState)this.monsters.elementAt(0)).facing = 3;
                  ((LevelState)this.monsters.elementAt(0)).state = 2;
                  ((LevelState)this.monsters.elementAt(0)).animSlot = 0;
                  this.playerX = 80;
                  this.playerY = 80;
                  this.game.moveDir = 1;
                  this.game.animSlot = 0;
                  this.scrollState = -2;
                  this.game.talkLines = this.game.loadStrings(true, 2);
                  this.timer = 102;
                  this.screenState = 50;
                  this.dialogShowing = true;
                  return;
               }

               // Talking to figures is only possible on map 0, so keeping the map here leaves the
               // hero on the same map, just moved to (100, 80).
               if(this.pendingEvent > 0) {
                  if(this.pendingEvent > 1 && this.pendingEvent < 5) {
                     ++this.game.rank;
                  }

                  this.startTransition((byte)0, 100, 80, true);
                  return;
               }
            }
         }
      } else if(this.screenState == 2) {
         this.drawDialog(24, 32, 80, 64, 0, null);
      } else if(this.screenState == 3) {
         this.drawDialog(24, 10, 80, 96, 0, null);
      } else if(this.screenState == 50) {
         // While timer is 102 or lower the colour is opaque black. Each step above 102 subtracts
         // 0x0F from the alpha byte, and at 119 the sum wraps to exactly 0, which ends the fade.
         int fadeColor = -16777216 - (this.timer - 102 > 0?this.timer - 102:0) * 251658240;
         if(fadeColor != 0) {
            DirectUtils.getDirectGraphics(this.graphics).setARGBColor(fadeColor);
            this.graphics.fillRect(0, 0, 128, 128);
            if(this.timer < 102) {
               // Below 102 three captions are shown in turn, each for 34 frames (texts[25] to
               // [27]). In the last 14 frames of each one, fade rises from 1 to 14 and greys the
               // white text in 0x111111 steps.
               int fade = this.timer % 34 > 19?this.timer % 34 - 19:0;
               this.graphics.setColor(-1 - fade * 1118481);
               this.graphics.drawString(this.game.texts[this.timer / 34 + 25], 64, 64, Graphics.BASELINE | Graphics.HCENTER);
            }

            ++this.timer;
            return;
         }

         // After the fade, the ending opens a talk with the final speaker using dialogId 13.
         // Otherwise the map intro at state 53 starts with timer 28.
         if(this.pendingEvent == 9) {
            this.npcName = "真武神";
            this.textIndex = 30;
            this.repeatCount = 3;
            this.dialogId = 13;
            this.timer = 8;
            this.screenState = 11;
            return;
         }

         // Of the 28 intro frames, frames 27 to 24 show nothing, 23 to 9 show the map name, and 8
         // to 1 grow the talk panel before the talk text appears.
         this.timer = 28;
         this.screenState = 53;
         return;
      } else if(this.screenState == 53) {
         if(this.timer > 0) {
            // Panel growth: at timer 8 the panel is 48 wide at x 40, and each tick adds 10 to the
            // width and moves x left by 5, reaching 118 wide at x 5 when timer is 1.
            if(this.timer < 9) {
               this.game.menuScreen.drawPanel(40 - (8 - this.timer) * 5, 71, 48 + (8 - this.timer) * 10, 38, 1, -5676274);
            } else if(this.timer < 24) {
               this.drawDialog(24, 52, 80, 24, 1, this.mapName);
            }

            --this.timer;
            return;
         }

         // Style 4 shows one soft key and two lines from talkLines starting at textIndex.
         this.drawDialog(0, 71, 128, 38, 4, this.game.texts[0]);
      } else if(this.screenState == 11) {
         // The same eight-frame panel growth runs before the NPC text; timer is set to 8 by
         // whoever opens the talk.
         if(this.timer < 9 && this.timer > 0) {
            this.game.menuScreen.drawPanel(40 - (8 - this.timer) * 5, 71, 48 + (8 - this.timer) * 10, 38, 1, -5676274);
            --this.timer;
         } else if(this.choiceMode) {
            this.drawDialog(0, 71, 128, 38, 3, this.npcName);
         } else {
            this.drawDialog(0, 71, 128, 38, 4, this.npcName);
         }
      }

   }

   public final void handleKey(int keyCode) {
      // The key is stored even while messages are showing, so a direction pressed during a message
      // takes effect once the queue empties.
      if(this.screenState == 1) {
         this.pendingKey = (byte)keyCode;
         if(this.messageQueue.size() == 0) {
            switch(keyCode) {
            // Both soft keys open a pause menu, one for each of screenStates 2 and 3; menuCursor
            // starts on the first row.
            case -7:
            case -6:
               this.dialogShowing = true;
               this.menuCursor = 0;
               this.dialogDrawn = false;
               this.screenState = (byte)(keyCode == -6?2:3);
               break;
            // The fire key talks only on map 0. It checks each figure against a small probe just
            // in front of the hero.
            case -5:
               if(keyCode == -5 && this.mapId == 0) {
                  boolean hit = false;

                  // Figures are tried in order and the first hit wins; the break below leaves the
                  // loop.
                  for(int i = 0; i < 4; ++i) {
                     // the talk point in front of the player, depending on facing
                     switch(this.game.moveDir) {
                     // moveDir 0 probes right of the hero, 1 above, 2 left and 3 below. These are
                     // the same direction numbers movePlayer uses.
                     case 0:
                        if(rectsOverlap(this.figurePositions[2 * i], this.figurePositions[2 * i + 1], 20, 20, this.playerX + 18, this.playerY + 8, 6, 14)) {
                           hit = true;
                        }
                        break;
                     case 1:
                        if(rectsOverlap(this.figurePositions[2 * i], this.figurePositions[2 * i + 1], 20, 20, this.playerX + 7, this.playerY - 12, 6, 6)) {
                           hit = true;
                        }
                        break;
                     case 2:
                        if(rectsOverlap(this.figurePositions[2 * i], this.figurePositions[2 * i + 1], 20, 20, this.playerX - 4, this.playerY + 8, 6, 14)) {
                           hit = true;
                        }
                        break;
                     case 3:
                        if(rectsOverlap(this.figurePositions[2 * i], this.figurePositions[2 * i + 1], 20, 20, this.playerX + 7, this.playerY + 18, 6, 6)) {
                           hit = true;
                        }
                        break;
                     }

                     if(hit) {
                        this.dialogDrawn = false;
                        this.dialogShowing = true;
                        this.timer = 8;
                        this.screenState = 11;
                        this.npcName = this.game.texts[i];
                        this.dialogId = 110;
                        // Figure 0 hands out and checks quests. Figures 1 to 3 open choice dialogs
                        // whose dialogId 101 to 103 later selects screens 18 to 20.
                        switch(i) {
                        case 0:
                           this.choiceMode = false;
                           if(this.game.goalType == 2) {
                              int count = 0;

                              for(int j = 0; j < this.game.inventory.size(); ++j) {
                                 if(((Byte)this.game.inventory.elementAt(j)).byteValue() == this.game.goalTarget) {
                                    ++count;
                                 }
                              }

                              // Collect goal: with goalType 2, the goal is met once the
                              // inventory holds goalCount items equal to goalTarget.
                              if(count >= this.game.goalCount) {
                                 this.game.goalMet = true;
                              }
                           }

                           // questIndex above 50 is only reached after the final fight, so this
                           // figure then has nothing further to offer.
                           if(this.game.questIndex > 50) {
                              this.textIndex = 20;
                           } else if(this.game.goalMet) {
                              if(this.game.questIndex == 16) {
                                 this.textIndex = 26;
                                 this.repeatCount = 1;
                                 this.dialogId = 10;
                              } else if(this.game.stageNo % 10 == 9) {
                                 // stageNo 19, for example, gives pendingEvent 2, which raises
                                 // the rank after the messages.
                                 this.pendingEvent = (byte)(this.game.stageNo / 10 + 1);
                                 this.textIndex = 18;
                                 this.dialogId = 11;
                              } else {
                                 this.dialogId = 10;
                                 this.textIndex = 14;
                                 this.repeatCount = 1;
                              }

                              // questIndex is advanced before the code is read, so the next
                              // quest's parameters replace the finished one's at once.
                              ++this.game.questIndex;
                              // quest code digits: count, target, type, chapter
                              int code = this.game.questCodes[this.game.questIndex];
                              // Example: code 10201505 gives goalCount 5, goalTarget 15, goalType 2
                              // and stageNo 1.
                              this.game.goalCount = (byte)(code % 100);
                              int rest = code / 100;
                              this.game.goalTarget = (byte)(rest % 1000);
                              int group = rest / 1000;
                              this.game.goalType = (byte)(group % 100);
                              this.game.stageNo = (byte)(group / 100);
                              this.game.goalMet = false;
                              // killCount starts at 0 for the new quest's kill goal.
                              this.game.killCount = 0;
                           } else {
                              this.textIndex = 12;
                           }
                           break;
                        case 1:
                           this.dialogId = 101;
                           this.choiceMode = true;
                           this.textIndex = 4;
                           break;
                        case 2:
                           // When the four skill levels already total 20, the figure shows text 10
                           // and opens no choice.
                           if(this.game.skillLevels[0] + this.game.skillLevels[1] + this.game.skillLevels[2] + this.game.skillLevels[3] == 20) {
                              this.textIndex = 10;
                           } else {
                              this.dialogId = 102;
                              this.choiceMode = true;
                              this.textIndex = 6;
                           }
                           break;
                        case 3:
                           this.dialogId = 103;
                           this.choiceMode = true;
                           this.textIndex = 8;
                           break;
                        }
                        break;
                     }
                  }
               }
               break;
            case 1:
               if(this.game.activeSkill == 1 && this.game.mp >= this.game.skillCost) {
                  this.game.hp += this.game.skillBonus;
                  if(this.game.hp > this.game.maxHp) {
                     this.game.hp = this.game.maxHp;
                  }

                  // Spends skillCost from game.mp to add skillBonus to game.hp, capped
                  // at maxHp.
                  this.game.mp -= this.game.skillCost;
               }
               break;
            case 2:
               this.switchScreen((byte)6);
               break;
            case 3:
               // A potion restores a fifth of the maximum, for example 24 of a maxHp of 120,
               // clipped at the maximum. The HUD digits are redrawn even when no potion was left.
               if(this.game.hpPotions > 0) {
                  --this.game.hpPotions;
                  this.game.hp += this.game.maxHp / 5;
                  if(this.game.hp > this.game.maxHp) {
                     this.game.hp = this.game.maxHp;
                  }
               }

               this.needsNumberRedraw = true;
               break;
            case 4:
               if(this.game.mpPotions > 0) {
                  --this.game.mpPotions;
                  this.game.mp += this.game.maxMp / 5;
                  if(this.game.mp > this.game.maxMp) {
                     this.game.mp = this.game.maxMp;
                  }
               }

               this.needsNumberRedraw = true;
            }

            return;
         }
      } else if(this.screenState <= 3) {
         // nextScreen holds the menu's item count: 3 for screenState 2 and 5 for screenState 3. It
         // is used to wrap menuCursor.
         int nextScreen;
         if(this.screenState == 2) {
            nextScreen = 3;
         } else {
            nextScreen = 5;
         }

         menu: {
            switch(keyCode) {
            case -7:
               break;
            case -6:
            case -5:
               // Menu 2 yields choices 3 to 5 and menu 3 yields 6 to 10. Choice 5 saves through
               // pendingEvent 20 after a short message.
               byte choice = (byte)((this.screenState - 1) * 3 + this.menuCursor);
               if(choice == 5) {
                  this.pendingEvent = 20;
                  this.timer = 5;
                  this.messageQueue.addElement(this.game.texts[33]);
                  this.screenState = 1;
                  this.dialogDrawn = false;
                  break menu;
               }

               // Choice 9 needs at least one skill level. Without one it queues texts[58] and
               // falls out of the switch, which closes the menu.
               if(choice == 9 && this.game.skillLevels[0] + this.game.skillLevels[1] + this.game.skillLevels[2] + this.game.skillLevels[3] == 0) {
                  this.timer = 8;
                  this.messageQueue.addElement(this.game.texts[58]);
                  break;
               }

               // Choice 3 and the key -7 close the menu. All other choices go to switchScreen,
               // which leaves this screen.
               if(choice == 3) {
                  break;
               }

               this.switchScreen(choice);
               break menu;
            // Down adds 1 and up adds count - 1; the modulo below wraps both. For example, up from
            // row 0 of a 5-row menu gives row 4.
            case -2:
               ++this.menuCursor;
               break menu;
            case -1:
               this.menuCursor += nextScreen - 1;
               break menu;
            default:
               break menu;
            }

            // close the menu and return to the previous screen
            this.screenState = this.game.savedState;
            // savedState is put back to 1 after use, so the next close returns to play unless
            // something sets it again.
            this.game.savedState = 1;
            this.dialogShowing = false;
            this.dialogDrawn = false;
         }

         // Runs after every key in the menu, which keeps menuCursor within the item count.
         this.menuCursor = (byte)(this.menuCursor % nextScreen);
      } else if(this.screenState == 53) {
         // Confirm keys are ignored until the intro panel has finished opening (timer 0).
         switch(keyCode) {
         case -6:
         case -5:
            if(this.timer == 0) {
               // textIndex goes 0, 2, 4, so the intro shows two pages. Leaving it sets up the
               // first quest: kill 20 monsters of kind 0 at stage 1.
               this.textIndex += 2;
               if(this.textIndex > 3) {
                  this.dialogDrawn = false;
                  this.game.stageNo = 1;
                  this.game.goalType = 1;
                  this.game.goalTarget = 0;
                  this.game.goalCount = 20;
                  this.messageQueue.addElement(this.game.texts[4]);
                  this.messageQueue.addElement(this.game.texts[28]);
                  this.messageQueue.addElement(new StringBuffer().append(this.game.texts[29]).append(this.game.texts[39]).toString());
                  this.messageQueue.addElement(this.game.texts[30]);
                  this.timer = 10;
                  this.screenState = 1;
               }
            }
         }
      } else if(this.screenState == 11) {
         // In NPC talk, -7 only closes a choice dialog; a plain dialog must be confirmed.
         switch(keyCode) {
         case -7:
            if(this.choiceMode) {
               this.dialogShowing = false;
               this.dialogDrawn = false;
               this.screenState = 1;
            }
            break;
         case -6:
         case -5:
            if(!this.choiceMode) {
               // Each confirm shows the next pair of lines until repeatCount is used up; only then
               // does the dialogId action run.
               if(this.repeatCount > 0) {
                  this.textIndex += 2;
                  --this.repeatCount;
                  return;
               }

               // Plain dialogs with dialogId 100 or lower queue result messages, each with a
               // 10-frame timer. dialogId 110 and above just close.
               if(this.dialogId <= 100) {
                  if(this.dialogId == 10) {
                     this.timer = 10;
                     this.messageQueue.addElement(this.game.texts[4]);
                  } else if(this.dialogId == 11) {
                     this.timer = 10;
                     // The reward message uses texts[9 + pendingEvent]. That is the same
                     // pendingEvent render acts on once the queue empties, raising the rank for 2
                     // to 4.
                     this.messageQueue.addElement(new StringBuffer().append(this.game.texts[97]).append(this.game.texts[9 + this.pendingEvent]).append(this.game.texts[24]).toString());
                  } else if(this.dialogId == 12) {
                     this.timer = 10;
                     this.messageQueue.addElement(this.game.texts[96]);
                     this.messageQueue.addElement(this.game.texts[4]);
                  } else if(this.dialogId == 13) {
                     // pendingEvent is cleared so the empty queue does not trigger another event,
                     // and map 0 is reloaded with the hero facing down.
                     this.pendingEvent = 0;
                     this.game.moveDir = 3;
                     this.startTransition((byte)0, 100, 80, false);
                  }
               }

               this.dialogShowing = false;
               this.dialogDrawn = false;
               this.screenState = 1;
               return;
            } else if(this.dialogId < 110) {
               this.choiceMode = false;
               this.switchScreen((byte)(this.dialogId - 83));
               return;
            }
         }
      }

   }

   /**
    * action is what the hero does this update: 0 idle, 1 walk, 3 after being struck, 10
    * attack. While hitStun is non-zero, input is ignored and hitStun counts down instead.
    */
   private void handleMovement() {
      // The attack cooldown keeps counting down even while the hero is stunned.
      if(this.game.attackCooldown != 0) {
         --this.game.attackCooldown;
      }

      if(this.game.hitStun == 0) {
         // Keys map to facings 0 right, 1 up, 2 left and 3 down. Fire sets action 10 and 0 means
         // idle; any other key leaves the previous action in place.
         switch(this.pendingKey) {
         case -5:
            this.game.action = 10;
            break;
         case -4:
            this.game.moveDir = 0;
            this.game.action = 1;
            break;
         case -3:
            this.game.moveDir = 2;
            this.game.action = 1;
            break;
         case -2:
            this.game.moveDir = 3;
            this.game.action = 1;
            break;
         case -1:
            this.game.moveDir = 1;
            this.game.action = 1;
            break;
         case 0:
            this.game.action = 0;
         }

         // Action 3 is set by monsterStrikes and only shows the idle slot. Action 10 calls
         // attackNearestMonster on every update, which itself waits for the cooldown.
         switch(this.game.action) {
         case 0:
            this.game.animSlot = 0;
            break;
         case 1:
            this.movePlayer();
            break;
         case 3:
            this.game.animSlot = 0;
            break;
         case 10:
            this.attackNearestMonster();
         }
      } else {
         --this.game.hitStun;
      }

   }

   private void attackNearestMonster() {
      // A new swing starts only at cooldown 0. Between swings the hero switches to slot 2 once the
      // follow-up animation of slot 3 has finished.
      if(this.game.attackCooldown == 0) {
         byte targetIndex = -1;
         int bestHp = 9999;

         for(int i = 0; i < this.monsterCount; ++i) {
            LevelState monster = (LevelState)this.monsters.elementAt(i);
            // Dying monsters carry hp 9999, so the strict comparison against the starting
            // bestHp of 9999 never picks them. Among overlapping monsters, the one with the lowest
            // hp wins.
            if(monster.state >= 2 && monster.hp < bestHp) {
               // The box loop stops at the first overlap, so a monster is recorded once and the
               // outer loop goes on looking for a lower hp.
               for(int box = 0; box < 4; ++box) {
                  // attackBoxes holds four hit boxes of four values laid out as x, width, y,
                  // height. The monster box uses the same layout from bodyBoxes for its facing,
                  // offset by drawOffsets.
                  if(rectsOverlap(this.playerX + this.game.spriteOffsetX + this.game.attackBoxes[4 * box], this.playerY + this.game.spriteOffsetY + this.game.attackBoxes[4 * box + 2], this.game.attackBoxes[4 * box + 1], this.game.attackBoxes[4 * box + 3], monster.x + monster.drawOffsets[2 * monster.facing] + monster.bodyBoxes[4 * monster.facing], monster.y + monster.drawOffsets[2 * monster.facing + 1] + monster.bodyBoxes[4 * monster.facing + 2], monster.bodyBoxes[4 * monster.facing + 1], monster.bodyBoxes[4 * monster.facing + 3])) {
                     targetIndex = (byte)i;
                     bestHp = monster.hp;
                     break;
                  }
               }
            }
         }

         if(targetIndex != -1) {
            this.game.targetIndex = targetIndex;
            LevelState target = (LevelState)this.monsters.elementAt(this.game.targetIndex);
            // directionTo returns the facing that points from the second point toward the first,
            // so the hero turns to face the struck monster.
            this.game.moveDir = directionTo(target.x, target.y, this.playerX, this.playerY);
            target.animSlot = 4;
            // animSlot 4 selects the fifth animation in the facing's group of five; the stun lasts
            // stunTicks updates.
            target.animDone = this.animations[0].setAnimation(target.facing * 5 + 4, true, target.animState, target.animDone);
            // The target enters state 6 (just struck) and cannot change state until its stunTicks
            // run out; activeSkill 2 stuns for 4 updates instead of 1.
            target.state = 6;
            target.stunTicks = 1;
            if(this.game.activeSkill == 2) {
               target.stunTicks += 3;
            }

            this.playerStrikes(target);
         }

         this.game.animSlot = 3;
         // attackCooldown blocks the next attack for attackInterval updates; handleMovement
         // counts it down.
         this.game.attackCooldown = this.game.attackInterval;
      } else if(this.game.animDone && this.game.animSlot == 3) {
         this.game.animSlot = 2;
      }

   }

   /**
    * The quadrant records which side of the second point the first lies on: 1 right or same column
    * and level or below, 2 left and level or below, and 3 or 4 the same sides but above.
    */
   private static byte directionTo(int fromX, int fromY, int toX, int toY) {
      int quadrant = 0;
      if(fromX - toX >= 0) {
         ++quadrant;
      } else {
         quadrant += 2;
      }

      if(fromY - toY < 0) {
         quadrant += 2;
      }

      int distX = Math.abs(fromX - toX);
      int distY = Math.abs(fromY - toY);
      // mostlyVertical means distY is at least distX. For example, 30 across and 10 down gives
      // 3000 > 1000, so the move is horizontal and quadrant 1 gives facing 0.
      boolean mostlyVertical = distY != 0 && distX * 1000 / distY <= 1000;
      int dir;
      if((quadrant == 1 && !mostlyVertical) || (quadrant == 3 && !mostlyVertical)) {
         dir = 0;
      } else if((quadrant == 2 && !mostlyVertical) || (quadrant == 4 && !mostlyVertical)) {
         dir = 2;
      } else if((quadrant == 1 && mostlyVertical) || (quadrant == 2 && mostlyVertical)) {
         dir = 3;
      } else {
         dir = 1;
      }

      return (byte)dir;
   }

   /**
    * Edges are inclusive: a box at x 0 with width 20 overlaps one starting at x 20. A width here
    * is the distance to the far edge.
    */
   private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
   }

   /**
    * Despite the name, this tests the monster's body box against the visible screen rectangle, so
    * it answers whether the monster is on screen.
    */
   private boolean collidesWithPlayer(LevelState monster) {
      return rectsOverlap(monster.x + monster.drawOffsets[2 * monster.facing] + monster.bodyBoxes[4 * monster.facing], monster.y + monster.drawOffsets[2 * monster.facing + 1] + monster.bodyBoxes[4 * monster.facing + 2], monster.bodyBoxes[4 * monster.facing + 1], monster.bodyBoxes[4 * monster.facing + 3], this.scrollX, this.scrollY, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
   }

   private boolean isNearPlayer(LevelState monster, boolean doubleRange) {
      // The narrow test is a 58-pixel square around the monster's tile, about one tile of margin
      // each way. doubleRange adds a row arm and a column arm reaching two tiles out. State 2
      // starts a chase on the narrow test, and state 3 drops it only when the wide one fails, so a
      // player on the edge does not make the monster flip every update. A group of 10 or more
      // always counts as near.
      return monster.group >= 10 || rectsOverlap(monster.x - 20 + 1, monster.y - 20 + 1, 58, 58, this.playerX, this.playerY, 20, 20) || (doubleRange && (rectsOverlap(monster.x - 40, monster.y, 100, 20, this.playerX, this.playerY, 20, 20) || rectsOverlap(monster.x, monster.y - 40, 20, 100, this.playerX, this.playerY, 20, 20)));
   }

   /**
    * Tests whether the monster's attack box for its facing reaches the player's box, which is 20
    * wide and 30 high and starts 4 pixels above playerY. It never moves the monster; with
    * diagonalFallback it may only turn the monster, storing the new facing.
    */
   private boolean stepTowardPlayer(LevelState monster, boolean diagonalFallback) {
      // The box for the current facing is tested first. Only if it misses, and diagonalFallback is
      // set, are other facings tried.
      if(rectsOverlap(monster.x + monster.drawOffsets[2 * monster.facing] + monster.attackBoxes[4 * monster.facing], monster.y + monster.drawOffsets[2 * monster.facing + 1] + monster.attackBoxes[4 * monster.facing + 2], monster.attackBoxes[4 * monster.facing + 1], monster.attackBoxes[4 * monster.facing + 3], this.playerX, this.playerY - 4, 20, 30)) {
         return true;
      } else if(diagonalFallback) {
         // Facings come in order of approach toward the player. An odd code means one axis already
         // lines up, so only the best facing is tried; otherwise the two best are. For example, a
         // player straight to the right gives code 3 and tries facing 0 only.
         byte[] dirs = computeDirections(this.playerX, this.playerY, monster.x, monster.y);
         byte tries;
         if(dirs[4] % 2 == 1) {
            tries = 1;
         } else {
            tries = 2;
         }

         for(int i = 0; i < tries; ++i) {
            if(rectsOverlap(monster.x + monster.drawOffsets[2 * dirs[i]] + monster.attackBoxes[4 * dirs[i]], monster.y + monster.drawOffsets[2 * dirs[i] + 1] + monster.attackBoxes[4 * dirs[i] + 2], monster.attackBoxes[4 * dirs[i] + 1], monster.attackBoxes[4 * dirs[i] + 3], this.playerX, this.playerY - 4, 20, 30)) {
               monster.facing = dirs[i];
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   private void movePlayer() {
      // canStand drops to 0 when a live or dying monster fills the strip the hero is about to
      // enter.
      int canStand = 1;
      // Assumed unscrolled until one of the scroll branches below sets a direction.
      this.scrollState = -1;

      // exits holds five-byte exit records: tile column, tile row, target map, target tile
      // column, target tile row. The probe is a thin strip just ahead of the player's 20-pixel
      // box.
      for(int entry = 0; entry < this.exits.length; entry += 5) {
         boolean hit = false;
         // Each probe is a one-pixel-thin strip at the hero's leading edge, so an exit is taken
         // only while walking into it.
         if(this.game.moveDir == 0 && rectsOverlap(this.exits[entry] * 20, this.exits[entry + 1] * 20, 20, 20, this.playerX + 12, this.playerY + 8, 1, 8)) {
            hit = true;
         }

         if(this.game.moveDir == 1 && rectsOverlap(this.exits[entry] * 20, this.exits[entry + 1] * 20, 20, 20, this.playerX + 4, this.playerY, 12, 1)) {
            hit = true;
         }

         if(this.game.moveDir == 2 && rectsOverlap(this.exits[entry] * 20, this.exits[entry + 1] * 20, 20, 20, this.playerX + 8, this.playerY + 8, 1, 8)) {
            hit = true;
         }

         if(this.game.moveDir == 3 && rectsOverlap(this.exits[entry] * 20, this.exits[entry + 1] * 20, 20, 20, this.playerX + 4, this.playerY + 20, 12, 1)) {
            hit = true;
         }

         if(hit) {
            // seal level of the exit, 0 when passable
            int seal = 0;
            // An exit stays sealed until skillLevels[3] reaches its level, e.g. 2 for map 9 while
            // stageNo is below 30. Map 11 is open only at questIndex 13 with the goal not yet met,
            // or once questIndex passes 16.
            if(this.game.stageNo < 30) {
               // Exit gating depends only on the exit's target map, its third byte.
               if(this.exits[entry + 2] == 3 || this.exits[entry + 2] == 8) {
                  if(this.game.skillLevels[3] < 1) {
                     seal = 1;
                  }
               } else if(this.exits[entry + 2] == 9) {
                  if(this.game.skillLevels[3] < 2) {
                     seal = 2;
                  }
               } else if(this.exits[entry + 2] == 6) {
                  if(this.game.skillLevels[3] < 3) {
                     seal = 3;
                  }
               } else if(this.exits[entry + 2] == 10 && this.game.skillLevels[3] < 4) {
                  seal = 4;
               }
            } else if((this.exits[entry + 2] == 8 || this.exits[entry + 2] == 9 || this.exits[entry + 2] == 10) && this.game.skillLevels[3] < 5) {
               seal = 5;
            }

            if(this.exits[entry + 2] == 11 && (this.game.questIndex != 13 || this.game.goalMet) && this.game.questIndex <= 16) {
               seal = 6;
            }

            // A sealed exit queues its messages with a 10-frame timer and cancels this step, so
            // the hero does not move.
            if(seal > 0) {
               this.timer = 10;
               if(seal < 6) {
                  this.messageQueue.addElement("入口被封印!");
                  // seal 1 to 5 picks texts[60] to [64].
                  this.messageQueue.addElement(new StringBuffer().append("结界为").append(this.game.texts[59 + seal]).append("级").toString());
                  this.messageQueue.addElement("需要技能破解");
               } else {
                  this.messageQueue.addElement("武神庙地界!");
                  this.messageQueue.addElement("闲人不得擅入");
               }

               return;
            }

            // Clearing pendingKey stops the hero from walking on after arriving on the new map.
            this.pendingKey = 0;
            this.startTransition(this.exits[entry + 2], this.exits[entry + 3] * 20, this.exits[entry + 4] * 20, false);
            return;
         }
      }

      // findOpenDirection may return a sideways facing when only one of the two tiles ahead is
      // open, which slides the hero around corners; -1 blocks the move.
      byte openDir = this.findOpenDirection(this.game.moveDir, this.playerX, this.playerY, (byte)4);

      // Every monster with state above 0 blocks, including dying ones in state 7. The test uses an
      // 8-pixel strip just past the hero's leading edge.
      for(int i = 0; i < this.monsterCount; ++i) {
         LevelState monster = (LevelState)this.monsters.elementAt(i);
         if(monster.state > 0) {
            switch(openDir) {
            case 0:
               if(rectsOverlap(this.playerX + 20, this.playerY + 6, 1, 8, monster.x, monster.y, 20, 20)) {
                  canStand = 0;
               }
               break;
            case 1:
               if(rectsOverlap(this.playerX + 6, this.playerY, 8, 1, monster.x, monster.y, 20, 20)) {
                  canStand = 0;
               }
               break;
            case 2:
               if(rectsOverlap(this.playerX, this.playerY + 6, 1, 8, monster.x, monster.y, 20, 20)) {
                  canStand = 0;
               }
               break;
            case 3:
               if(rectsOverlap(this.playerX + 6, this.playerY + 20, 8, 1, monster.x, monster.y, 20, 20)) {
                  canStand = 0;
               }
            }
         }
      }

      // Moving right uses three scroll cases: near the right map edge the view clamps; with the
      // hero in the middle zone the view moves 4 with him; otherwise it catches up to centre. If
      // screenWidth is 128, the middle threshold is (128 - 20) / 2 = 54, the same 54 loadMap uses.
      if(openDir >= 0 && canStand != 0) {
         switch(openDir) {
         case 0:
            if(this.scrollX > this.mapPixelWidth - MainGameCanvas.screenWidth - 4) {
               this.scrollX = this.mapPixelWidth - MainGameCanvas.screenWidth;
            } else if(this.playerX > (MainGameCanvas.screenWidth - 20) / 2 && this.playerX <= this.mapPixelWidth - (MainGameCanvas.screenWidth + 20) / 2) {
               this.scrollX += 4;
               this.scrollState = 0;
            } else if(this.playerX + 4 > (MainGameCanvas.screenWidth - 20) / 2) {
               this.scrollX += (MainGameCanvas.screenWidth - 20) / 2 - this.playerX;
               this.scrollState = 0;
            }

            // The hero moves 4 pixels but stops flush with the map edge.
            if(this.playerX > this.mapPixelWidth - 20 - 4) {
               this.playerX = this.mapPixelWidth - 20;
            } else {
               this.playerX += 4;
            }
            break;
         case 1:
            // Up, left and down mirror the right case, clamping the view at 0 or at the far map
            // edge.
            if(this.scrollY < 4) {
               this.scrollY = 0;
            } else if(this.playerY > (MainGameCanvas.screenHeight - 20) / 2 && this.playerY <= this.mapPixelHeight - (MainGameCanvas.screenHeight + 20) / 2) {
               this.scrollY -= 4;
               this.scrollState = 1;
            } else if(this.playerY - 4 < this.mapPixelHeight - (MainGameCanvas.screenHeight + 20) / 2) {
               this.scrollY -= this.playerY - (this.mapPixelHeight - (MainGameCanvas.screenHeight + 20) / 2);
               this.scrollState = 1;
            }

            if(this.playerY < 4) {
               this.playerY = 0;
            } else {
               this.playerY -= 4;
            }
            break;
         case 2:
            if(this.scrollX < 4) {
               this.scrollX = 0;
            } else if(this.playerX > (MainGameCanvas.screenWidth - 20) / 2 && this.playerX <= this.mapPixelWidth - (MainGameCanvas.screenWidth + 20) / 2) {
               this.scrollX -= 4;
               this.scrollState = 2;
            } else if(this.playerX - 4 < this.mapPixelWidth - (MainGameCanvas.screenWidth + 20) / 2) {
               this.scrollX -= this.playerX - (this.mapPixelWidth - (MainGameCanvas.screenWidth + 20) / 2);
               this.scrollState = 2;
            }

            if(this.playerX < 4) {
               this.playerX = 0;
            } else {
               this.playerX -= 4;
            }
            break;
         case 3:
            if(this.scrollY > this.mapPixelHeight - MainGameCanvas.screenHeight - 4) {
               this.scrollY = this.mapPixelHeight - MainGameCanvas.screenHeight;
            } else if(this.playerY > (MainGameCanvas.screenHeight - 20) / 2 && this.playerY <= this.mapPixelHeight - (MainGameCanvas.screenHeight + 20) / 2) {
               this.scrollY += 4;
               this.scrollState = 3;
            } else if(this.playerY + 4 > (MainGameCanvas.screenHeight - 20) / 2) {
               this.scrollY += (MainGameCanvas.screenHeight - 20) / 2 - this.playerY;
               this.scrollState = 3;
            }

            if(this.playerY > this.mapPixelHeight - 20 - 4) {
               this.playerY = this.mapPixelHeight - 20;
            } else {
               this.playerY += 4;
            }
            break;
         }
      }

      this.game.animSlot = 1;
   }

   /**
    * Checks the two tiles the hero's leading edge would enter. Both open keeps dir; only one open
    * returns the sideways facing toward it; both walls give -1. proposedDistance is used only for
    * the map-size check.
    */
   private byte findOpenDirection(byte dir, int px, int py, byte proposedDistance) {
      boolean firstOpen = true;
      boolean secondOpen = true;
      byte stepY = 0;
      byte stepX = 0;
      switch(dir) {
      case 0:
         stepX = proposedDistance;
         break;
      case 1:
         stepY = (byte)(-proposedDistance);
         break;
      case 2:
         stepX = (byte)(-proposedDistance);
         break;
      case 3:
         stepY = proposedDistance;
      }

      // Only the right and bottom edges are checked against the map size. Going up or left from 0,
      // an index of -1 / 20 truncates to 0, so the hero's own tile is tested and movePlayer's
      // clamp holds him at 0.
      if(px + 20 + stepX <= this.mapPixelWidth && py + 20 + stepY <= this.mapPixelHeight) {
         switch(dir) {
         case 0:
            // Moving right, the tile column at px + 20 is tested at the hero's top row and at his
            // bottom row (py + 19). An open top alone returns 1 and an open bottom alone returns
            // 3.
            if(this.mapTiles[(px + 20) / 20][py / 20] < 0) {
               firstOpen = false;
            }

            if(this.mapTiles[(px + 20) / 20][(py + 20 - 1) / 20] < 0) {
               secondOpen = false;
            }

            if(firstOpen && secondOpen) {
               return 0;
            }

            if(firstOpen) {
               return 1;
            } else {
               if(secondOpen) {
                  return 3;
               }

               return -1;
            }
         case 1:
            // Moving up, the row above is tested at the hero's left and right columns. An open
            // left alone returns 2 and an open right alone returns 0.
            if(this.mapTiles[px / 20][(py - 1) / 20] < 0) {
               firstOpen = false;
            }

            if(this.mapTiles[(px + 20 - 1) / 20][(py - 1) / 20] < 0) {
               secondOpen = false;
            }

            if(firstOpen && secondOpen) {
               return 1;
            } else if(firstOpen) {
               return 2;
            } else {
               if(secondOpen) {
                  return 0;
               }

               return -1;
            }
         case 2:
            if(this.mapTiles[(px - 1) / 20][py / 20] < 0) {
               firstOpen = false;
            }

            if(this.mapTiles[(px - 1) / 20][(py + 20 - 1) / 20] < 0) {
               secondOpen = false;
            }

            if(firstOpen && secondOpen) {
               return 2;
            } else if(firstOpen) {
               return 1;
            } else {
               if(secondOpen) {
                  return 3;
               }

               return -1;
            }
         case 3:
            if(this.mapTiles[px / 20][(py + 20) / 20] < 0) {
               firstOpen = false;
            }

            if(this.mapTiles[(px + 20 - 1) / 20][(py + 20) / 20] < 0) {
               secondOpen = false;
            }

            if(firstOpen && secondOpen) {
               return 3;
            } else if(firstOpen) {
               return 2;
            } else {
               if(secondOpen) {
                  return 0;
               }

               return -1;
            }
         }
      }

      return -1;
   }

   /**
    * Records the destination and hands control to menu screen 11. The load itself happens in
    * processStep, which reads mapId, playerX, playerY and keepMap as set here.
    */
   private void startTransition(byte mapId, int newX, int newY, boolean keepMap) {
      this.mapId = mapId;
      this.playerX = newX;
      this.playerY = newY;
      this.keepMap = keepMap;
      this.game.animSlot = 0;
      // dialogDrawn stays true, so render stops redrawing the map until the new one is ready.
      this.dialogDrawn = true;
      // A rank change shows texts[15 + pendingEvent] instead of a loading bar, so pendingEvent
      // must still hold its value here.
      if(keepMap) {
         this.game.menuScreen.showLoadingBar = false;
         this.game.menuScreen.loadingText = this.game.texts[15 + this.pendingEvent];
      } else {
         this.game.menuScreen.showLoadingBar = true;
      }

      this.switchScreen((byte)11);
   }

   /**
    * The tile buffer is always dropped. Screen 1 additionally releases every sprite and talkLines,
    * so a later return to play needs a full reload.
    */
   private void switchScreen(byte targetScreen) {
      this.screenBuffer = null;
      System.gc();
      // Screen 1 is called with 100 and every other screen with 0; game.screenState 0 then hands
      // control away from this class.
      if(targetScreen == 1) {
         this.tilesetA = null;
         this.tilesetB = null;
         this.npcSprite = null;
         this.hudSprite = null;
         this.deathSprite = null;
         this.numberGlyphs = null;
         this.game.talkLines = null;
         this.game.menuScreen.setState(targetScreen, (byte)100, true);
      } else {
         this.game.menuScreen.setState(targetScreen, (byte)0, true);
      }

      this.game.screenState = 0;
   }

   private void loadMap(int mapNumber, int fromX, int fromY) {
      this.mapId = (byte)mapNumber;
      if(this.mapId == 0) {
         // Only map 0 has talk lines; drawDialog styles 2 to 4 index talkLines, so those styles
         // are used only on map 0.
         this.game.talkLines = this.game.loadStrings(true, 2);
      } else {
         this.game.talkLines = null;
      }

      try {
         DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/map.bin"));
         // Maps 9 to 11 read record 8 and then patch its name, first exit and monster type below.
         if(mapNumber > 8) {
            mapNumber = 8;
         }

         // offset table of nine shorts precedes the map records
         dis.skipBytes(2 * mapNumber);
         short offset = dis.readShort();
         // The header holds nine shorts (18 bytes). Skipping 2n, reading 2 and skipping 16 - 2n
         // always leaves the stream at the header's end, for example 6 + 2 + 10 for map 3. The
         // offset is counted from there.
         dis.skipBytes(16 - 2 * mapNumber);
         dis.skipBytes(offset);
         this.mapWidth = dis.readByte();
         this.mapHeight = dis.readByte();
         // Tiles are stored row by row in the file but kept here as [column][row].
         this.mapTiles = new short[this.mapWidth][this.mapHeight];

         for(int row = 0; row < this.mapHeight; ++row) {
            for(int col = 0; col < this.mapWidth; ++col) {
               this.mapTiles[col][row] = dis.readShort();
            }
         }

         this.mapName = dis.readUTF();
         // The colour byte indexes colorPalette. Each tileset is a sprite id (6 + n) followed by a
         // variant byte.
         this.bgColor = MainGameCanvas.colorPalette[dis.readByte()];
         this.tilesetA = MainGameCanvas.grabPixels(this.game.loadSprite((byte)(6 + dis.readByte()), dis.readByte()), DirectGraphics.TYPE_USHORT_4444_ARGB);
         // A negative second tileset still has its variant byte consumed so the stream stays
         // aligned. tilesetB then points at tilesetA, so drawTile always has a tilesetB.
         byte secondTileset = dis.readByte();
         if(secondTileset >= 0) {
            this.tilesetB = MainGameCanvas.grabPixels(this.game.loadSprite((byte)(6 + secondTileset), dis.readByte()), DirectGraphics.TYPE_USHORT_4444_ARGB);
         } else {
            dis.readByte();
            this.tilesetB = this.tilesetA;
         }

         // One byte is read and discarded here so the exit count comes from the right place.
         dis.readByte();
         this.exits = new byte[dis.readByte() * 5];

         for(int i = 0; i < this.exits.length; ++i) {
            this.exits[i] = dis.readByte();
         }

         // Monster maps read one monster type and then the spawn records. Map 0 instead loads the
         // figure sheet (sprite 11) into npcSprite.
         if(this.mapId > 0) {
            this.monsterStats = new byte[1][5];
            byte monsterType = dis.readByte();
            // The patch replaces the name with texts[43 + mapId - 9] and the first five exit bytes
            // with a built-in record. For example, map 10 gets 4, 9, 7, 17, 5: an exit at tile (4,
            // 9) to map 7, tile (17, 5).
            if(this.mapId > 8) {
               byte[] bossExits = new byte[]{4, 9, 4, 2, 8, 4, 9, 7, 17, 5, 4, 9, 0, 7, 4};
               this.mapName = this.game.texts[43 + this.mapId - 9];

               for(int j = 0; j < 5; ++j) {
                  this.exits[j] = bossExits[(this.mapId - 9) * 5 + j];
               }

               monsterType = (new byte[]{5, 9, 10})[this.mapId - 9];
            }

            // monsterLevels holds a second table from index 11 on that applies after stage 30.
            // Type 10 is then overridden by quest progress.
            byte monsterLevel = this.game.stageNo > 30?this.game.monsterLevels[11 + monsterType]:this.game.monsterLevels[monsterType];
            if(monsterType == 10) {
               if(this.game.questIndex == 17) {
                  monsterLevel = 20;
               } else if(this.game.questIndex > 50) {
                  // Example: questIndex 60 gives monsterLevel 21.
                  monsterLevel = (byte)(this.game.questIndex - 59 + 20);
               }
            }

            this.monsterStats[0][0] = monsterType;
            this.monsterStats[0][1] = this.game.monsterPalettes[monsterType];
            this.monsterStats[0][2] = this.game.monsterGroups[monsterType];
            this.monsterStats[0][3] = this.game.strikePauses[monsterType];
            this.monsterStats[0][4] = monsterLevel;
            this.monsterCount = dis.readByte();
            this.monsterSpawns = new byte[this.monsterCount * 5];

            for(int i = 0; i < this.monsterSpawns.length; ++i) {
               this.monsterSpawns[i] = dis.readByte();
            }

            this.animations = new AnimationSet[1];
            this.animations[0] = new AnimationSet();
            // On monster maps npcSprite holds the monster sheet, sprite 13 + group % 10 in the
            // palette variant. animations[0] is loaded from anime.bin using the same group % 10.
            this.npcSprite = MainGameCanvas.grabPixels(this.game.loadSprite((byte)(13 + this.monsterStats[0][2] % 10), this.monsterStats[0][1]), DirectGraphics.TYPE_USHORT_4444_ARGB);
            this.animations[0].load(new DataInputStream(this.getClass().getResourceAsStream("/anime.bin")), this.monsterStats[0][2] % 10);
         } else {
            this.npcSprite = MainGameCanvas.grabPixels(this.game.loadSprite((byte)11, (byte)0), DirectGraphics.TYPE_USHORT_4444_ARGB);
         }

         dis.close();
      } catch (Exception e) {
      }

      // Position and scroll are set even if reading failed, from the values given and the map size
      // last read.
      this.playerX = fromX;
      this.playerY = fromY;
      this.mapPixelWidth = 20 * this.mapWidth;
      this.mapPixelHeight = 20 * this.mapHeight;
      // Away from the map edges the view places the hero 54 pixels from its left. For example,
      // playerX 200 on a 400-pixel map with a 128-pixel screen gives scrollX 146, while playerX
      // 350 clamps to 272.
      if(this.playerX < 45) {
         this.scrollX = 0;
      } else if(this.playerX - 54 + MainGameCanvas.screenWidth >= this.mapPixelWidth) {
         this.scrollX = this.mapPixelWidth - MainGameCanvas.screenWidth;
      } else {
         this.scrollX = this.playerX - 54;
      }

      if(this.playerY < 45) {
         this.scrollY = 0;
      } else if(this.playerY - 54 + MainGameCanvas.screenHeight >= this.mapPixelHeight) {
         this.scrollY = this.mapPixelHeight - MainGameCanvas.screenHeight;
      } else {
         this.scrollY = this.playerY - 54;
      }

   }

   /**
    * Builds one monster per spawn record, each starting on one of its two spawn points and facing
    * down.
    */
   private void spawnMonsters() {
      if(this.mapId > 0) {
         this.monsters = new Vector(this.monsterCount);

         for(int i = 0; i < this.monsterCount; ++i) {
            byte stats = this.monsterSpawns[i * 5];
            LevelState npc = new LevelState(this.monsterStats[stats], this.animations[stats]);
            // spawnIndex keeps the monster's own index so a respawn in updateMonsters can find its
            // record again.
            npc.spawnIndex = (byte)i;
            // each monster has two spawn points, picked by the clock
            int spawn = i * 5 + Math.abs((int)System.currentTimeMillis() % 2) * 2 + 1;
            npc.x = this.monsterSpawns[spawn] * 20;
            npc.y = this.monsterSpawns[spawn + 1] * 20;
            // Monsters already in view start wandering (state 2); the others wait off screen in
            // state 1.
            if(this.collidesWithPlayer(npc)) {
               npc.state = 2;
            } else {
               npc.state = 1;
            }

            npc.animSlot = 0;
            npc.facing = 3;
            this.monsters.addElement(npc);
         }
      }

   }

   /**
    * A monster's state is 0 dead and waiting to respawn, 1 off screen, 2 on screen and
    * wandering, 3 chasing, 4 walking a tile, 5 attacking, 6 just struck, 7 dying. While stunTicks
    * is non-zero, the state does not change.
    */
   private void updateMonsters() {
      // Each update first handles a fresh kill, then counts down timers, then runs one step of the
      // monster's state.
      for(int i = 0; i < this.monsterCount; ++i) {
         LevelState monster = (LevelState)this.monsters.elementAt(i);
         // A kill is handled once: state 7 and an hp of 9999 keep this branch from running
         // again on the next update.
         if(monster.hp <= 0) {
            // hp drops to 0 or below only through playerStrikes, so this block runs on the update
            // after the killing hit.
            monster.state = 7;
            monster.hp = 9999;
            monster.dyingTicks = 10;
            monster.stunTicks = 0;
            if(!this.game.goalMet) {
               // Kill goal: with goalType 1, killCount counts kills of kind goalTarget until it
               // reaches goalCount, and goalMet is then set.
               if(this.game.goalType == 1 && monster.kindId == this.game.goalTarget) {
                  ++this.game.killCount;
                  if(this.game.killCount == this.game.goalCount) {
                     this.timer = 10;
                     this.game.goalMet = true;
                     this.messageQueue.addElement(this.game.texts[6]);
                  }
               }

               // Kind 10 counts only after questIndex 16. The first such kill at questIndex 17
               // jumps to 60 and queues the ending through pendingEvent 9. Later kills raise
               // questIndex, and loadMap turns that into a higher level for kind 10.
               if(monster.kindId == 10 && this.game.questIndex > 16) {
                  this.timer = 10;
                  this.messageQueue.addElement("击败真武神!");
                  if(this.game.questIndex == 17) {
                     this.game.questIndex = 60;
                     this.game.goalCount = 0;
                     this.game.goalTarget = 0;
                     this.game.goalType = 0;
                     this.game.stageNo = 0;
                     this.game.goalMet = false;
                     this.game.killCount = 0;
                     this.pendingEvent = 9;
                     this.messageQueue.addElement(new StringBuffer().append(this.game.texts[97]).append(this.game.texts[14]).append(this.game.texts[24]).toString());
                  } else {
                     ++this.game.questIndex;
                     this.messageQueue.addElement("挑战级别上升");
                  }
               }
            }

            // Experience keeps the remainder: exp 95 plus the monster's exp 20 against
            // nextLevelExp 100 leaves 15 and gains one level. A kill gains at most one level.
            if(this.game.level < 50) {
               this.game.exp += monster.exp;
               if(this.game.exp >= this.game.nextLevelExp) {
                  this.game.exp -= this.game.nextLevelExp;
                  ++this.game.level;
                  // The level-up message gets a 10-frame timer, and the HUD is repainted in full
                  // because dialogDrawn is cleared.
                  this.game.resetGame(false, false, true, true);
                  this.timer = 10;
                  this.messageQueue.addElement(this.game.texts[95]);
                  this.dialogDrawn = false;
               }
            }

            // dyingTicks is 10 here, so the map flashes for 10 updates.
            if(monster.group >= 10) {
               this.flashTimer = monster.dyingTicks;
            }

            // Drop roll, from 1 to 100, or to 200 after stage 30. For example, roll 23 with kindId
            // 4 gives item 2 * 20 + 5 = 45; roll 64 gives 123; roll 99 gives 125; roll 142 with
            // kindId 2 gives 4 * 20 + 13 = 93.
            byte[] dropTable = new byte[]{102, 102, 112, 103, 103, 113, 104, 104, 104, 114};
            byte drop = 0;
            if(monster.kindId < 10) {
               int range = 100;
               if(this.game.stageNo > 30) {
                  range = 200;
               }

               int roll = this.game.randomInRange(1, range);
               // Values 1 to 120 are items, 123 an hp potion, 124 an mp potion and 125 a stone.
               // Kind 10 and above never drops anything.
               if(roll < 60 && roll % 10 < 4) {
                  drop = (byte)(roll / 10 * 20 + monster.kindId + 1);
               } else if(roll < 70 && roll % 10 < 5) {
                  drop = 123;
               } else if(roll < 80 && roll % 10 < 5) {
                  drop = 124;
               } else if(roll <= 100 && roll == 99) {
                  drop = 125;
               } else if(roll < 160 && roll % 10 < 3) {
                  drop = (byte)((roll / 10 - 10) * 20 + monster.kindId + 10 + 1);
               } else if(roll < 180 && roll % 10 < 3) {
                  drop = dropTable[monster.kindId];
               } else if(roll == 199) {
                  drop = 125;
               }
            }

            // The inventory holds at most 30 items. With it full, texts[31] is shown and the item
            // is lost.
            if(drop > 0 && drop <= 120) {
               if(this.game.inventory.size() < 30) {
                  this.game.inventory.addElement(new Byte(drop));
                  this.timer = 10;
                  this.messageQueue.addElement(new StringBuffer().append(this.game.texts[97]).append(this.game.loadStrings(false, drop)[0]).toString());
               } else {
                  this.timer = 10;
                  this.messageQueue.addElement(this.game.texts[31]);
               }
            } else if(drop == 123 && this.game.hpPotions < 99) {
               ++this.game.hpPotions;
               this.needsNumberRedraw = true;
               this.numberChange = 1;
            } else if(drop == 124 && this.game.mpPotions < 99) {
               ++this.game.mpPotions;
               this.needsNumberRedraw = true;
               this.numberChange = 2;
            } else if(drop == 125 && this.game.stones < 99) {
               ++this.game.stones;
               this.timer = 10;
               this.messageQueue.addElement(new StringBuffer().append(this.game.texts[97]).append(this.game.texts[32]).toString());
            }
         }

         // attackDelay counts down on every update, even while the monster is stunned.
         if(monster.attackDelay != 0) {
            --monster.attackDelay;
         }

         // stunTicks comes from attackNearestMonster (1, or 4 with activeSkill 2). While it runs,
         // the state stays as it is.
         if(monster.stunTicks != 0) {
            --monster.stunTicks;
         } else {
            switch(monster.state) {
            case 0:
               // dead monster waiting to respawn off screen
               if(monster.group < 10) {
                  // A respawn spot inside the view is rejected and retried on the next update,
                  // with respawnDelay still 0.
                  if(monster.respawnDelay == 0) {
                     // The respawn spot is picked from the monster's own record through
                     // spawnIndex, as at the first spawn.
                     int spawn = monster.spawnIndex * 5 + Math.abs((int)System.currentTimeMillis() % 2) * 2 + 1;
                     monster.x = this.monsterSpawns[spawn] * 20;
                     monster.y = this.monsterSpawns[spawn + 1] * 20;
                     if(!this.collidesWithPlayer(monster)) {
                        monster.hp = monster.maxHp;
                        monster.animSlot = 0;
                        monster.attackDelay = 0;
                        monster.respawnDelay = 50;
                        monster.lastDir = -1;
                        monster.state = 1;
                        monster.respawnDelay = 50;
                     }
                  } else {
                     --monster.respawnDelay;
                  }
               }
               break;
            case 1:
               if(this.collidesWithPlayer(monster)) {
                  monster.state = 2;
               }
               break;
            case 2:
               if(!this.collidesWithPlayer(monster)) {
                  monster.state = 1;
               } else if(this.isNearPlayer(monster, false)) {
                  monster.state = 3;
               } else if(monster.standTicks == 0) {
                  // Values above 3 make the monster stand for 12 updates. Values 0 to 3 try to
                  // walk one tile in that facing; if the tile is blocked, it retries next update.
                  byte dir = (byte)this.game.randomInRange(0, 5);
                  if(dir > 3) {
                     monster.standTicks = 12;
                     monster.animSlot = 0;
                  } else if(this.canWalk(monster.x / 20, monster.y / 20, dir, false)) {
                     monster.lastDir = dir;
                     monster.state = 4;
                     monster.speed = 1;
                     // Wandering walks at speed 1: planPath moves the first pixel now, and
                     // stepsLeft 19 covers the rest of the 20-pixel tile.
                     monster.stepsLeft = (byte)(20 / monster.speed - 1);
                     monster.facing = dir;
                     this.planPath(monster);
                  }
               } else {
                  monster.standTicks--;
               }
               break;
            case 3:
               // Losing the player uses the wide test while gaining him uses the narrow one. On
               // losing him, the monster turns to face the player.
               if(!this.isNearPlayer(monster, true)) {
                  monster.state = 2;
                  monster.facing = directionTo(this.playerX, this.playerY, monster.x, monster.y);
               } else if(this.stepTowardPlayer(monster, true)) {
                  monster.state = 5;
               } else {
                  this.planPath(monster);
               }
               break;
            case 4:
               if(this.stepTowardPlayer(monster, true)) {
                  monster.state = 5;
               } else if(monster.speed == monster.chaseSpeed) {
                  if(monster.stepsLeft == 0) {
                     monster.state = 3;
                  } else {
                     this.planPath(monster);
                     monster.stepsLeft--;
                  }
               } else if(this.isNearPlayer(monster, false)) {
                  // A wandering walker that notices the player switches to chaseSpeed mid-tile and
                  // clears lastDir, so it will not walk back home.
                  monster.state = 3;
                  monster.lastDir = -1;
                  monster.speed = monster.chaseSpeed;
               } else if(monster.stepsLeft == 0) {
                  // At the end of a wandering tile, a set lastDir turns the monster round, facing
                  // (lastDir + 2) % 4, for one tile back. For example, after walking right it
                  // walks left. lastDir is then cleared, so the next end returns to state 2.
                  if(monster.lastDir >= 0) {
                     monster.stepsLeft = (byte)(20 / monster.speed - 1);
                     monster.facing = (byte)((monster.lastDir + 2) % 4);
                     this.planPath(monster);
                     monster.lastDir = -1;
                  } else {
                     monster.state = 2;
                  }
               } else {
                  this.planPath(monster);
                  monster.stepsLeft--;
               }
               break;
            case 5:
               // animSlot 2 is the strike and 3 the follow-up. The hit lands when the strike
               // animation finishes, and attackDelay of strikePause updates must pass before the
               // next strike starts.
               if(monster.animDone && monster.animSlot == 2) {
                  // The strike's damage is checked once, at the moment the strike animation ends;
                  // a player who has stepped away takes nothing.
                  monster.animSlot = 3;
                  monster.attackDelay = monster.strikePause;
                  if(this.stepTowardPlayer(monster, false)) {
                     this.monsterStrikes(monster);
                  }
               } else if(monster.animDone && monster.animSlot == 3) {
                  if(this.stepTowardPlayer(monster, false)) {
                     monster.animSlot = 2;
                  } else {
                     monster.state = 3;
                     monster.animSlot = 0;
                  }
               } else if(monster.attackDelay == 0) {
                  monster.animSlot = 2;
               }
               break;
            // After the stun from a hit, the monster goes straight to chasing.
            case 6:
               monster.state = 3;
               monster.animSlot = 0;
               break;
            case 7:
               // dyingTicks counts down from 10 and also selects the death frames in drawMonster.
               if(monster.dyingTicks == 0) {
                  monster.state = 0;
                  monster.respawnDelay = 50;
               } else {
                  --monster.dyingTicks;
               }
               break;
            }
         }
      }

   }

   /**
    * Orders the four facings for moving (targetX, targetY) toward (playerX, playerY): the first
    * entries close the gap and the last move away. dirs[4] keeps the code, an x part (0 player
    * right of target, 1 same column, 2 left) plus a y part (0 below, 3 same row, 6 above). Odd
    * codes mean one axis is already aligned. When both points coincide (code 4), every entry stays
    * 0.
    */
   private static byte[] computeDirections(int playerX, int playerY, int targetX, int targetY) {
      // The x part of the code is 0, 1 or 2 and the y part 0, 3 or 6. For example, a player 30
      // right and 10 below gives code 0, and because |dx| is larger the order is right, down, up,
      // left. On a tie the vertical move comes first.
      byte code = 0;
      byte[] dirs = new byte[5];
      if(playerX - targetX == 0) {
         ++code;
      } else if(playerX - targetX < 0) {
         code += 2;
      }

      if(playerY - targetY == 0) {
         code += 3;
      } else if(playerY - targetY < 0) {
         code += 6;
      }

      switch(code) {
      case 0:
         if(Math.abs(playerX - targetX) > Math.abs(playerY - targetY)) {
            dirs[0] = 0;
            dirs[1] = 3;
            dirs[2] = 1;
            dirs[3] = 2;
         } else {
            dirs[0] = 3;
            dirs[1] = 0;
            dirs[2] = 2;
            dirs[3] = 1;
         }
         break;
      case 1:
         dirs[0] = 3;
         dirs[1] = 0;
         dirs[2] = 2;
         dirs[3] = 1;
         break;
      case 2:
         if(Math.abs(playerX - targetX) > Math.abs(playerY - targetY)) {
            dirs[0] = 2;
            dirs[1] = 3;
            dirs[2] = 1;
            dirs[3] = 0;
         } else {
            dirs[0] = 3;
            dirs[1] = 2;
            dirs[2] = 0;
            dirs[3] = 1;
         }
         break;
      case 3:
         dirs[0] = 0;
         dirs[1] = 3;
         dirs[2] = 1;
         dirs[3] = 2;
         break;
      case 5:
         dirs[0] = 2;
         dirs[1] = 3;
         dirs[2] = 1;
         dirs[3] = 0;
         break;
      case 6:
         if(Math.abs(playerX - targetX) > Math.abs(playerY - targetY)) {
            dirs[0] = 0;
            dirs[1] = 1;
            dirs[2] = 3;
            dirs[3] = 2;
         } else {
            dirs[0] = 1;
            dirs[1] = 0;
            dirs[2] = 2;
            dirs[3] = 3;
         }
         break;
      case 7:
         dirs[0] = 1;
         dirs[1] = 2;
         dirs[2] = 0;
         dirs[3] = 3;
         break;
      case 8:
         if(Math.abs(playerX - targetX) > Math.abs(playerY - targetY)) {
            dirs[0] = 2;
            dirs[1] = 1;
            dirs[2] = 3;
            dirs[3] = 0;
         } else {
            dirs[0] = 1;
            dirs[1] = 2;
            dirs[2] = 0;
            dirs[3] = 3;
         }
      case 4:
      }

      dirs[4] = code;
      return dirs;
   }

   /**
    * The neighbour tile in dir must lie inside the map, not be a wall, and, when checkVisited is
    * set, not be marked in visited by the current search.
    */
   private boolean canWalk(int startCol, int startRow, int dir, boolean checkVisited) {
      int dCol = 0;
      int dRow = 0;
      if(dir == 1) {
         dRow = -1;
      }

      if(dir == 2) {
         dCol = -1;
      }

      if(dir == 3) {
         dRow = 1;
      }

      if(dir == 0) {
         dCol = 1;
      }

      if(startCol + dCol >= 0 && startCol + dCol < this.mapWidth) {
         if(startRow + dRow >= 0 && startRow + dRow < this.mapHeight) {
            if(this.mapTiles[startCol + dCol][startRow + dRow] < 0) {
               return false;
            } else {
               return !(checkVisited && this.visited[startCol + dCol][startRow + dRow]);
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private void drawMap() {
      boolean doRedraw = true;
      // While flashTimer runs, odd frames paint the screen red and skip the map, which makes it
      // flash; the buffer is not shifted meanwhile.
      if(this.flashTimer > 0 && this.scrollState != -2) {
         // The red fill covers the screen only on odd values, so the flash lasts flashTimer
         // frames.
         if(this.flashTimer % 2 == 1) {
            doRedraw = false;
            this.graphics.setColor(-65536);
            this.graphics.fillRect(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
         }
      } else {
         int col;
         int row;
         if(this.scrollState == -2) {
            // rebuild the whole 8x8 tile buffer around the view
            col = this.scrollX / 20;
            row = this.scrollY / 20;
            // The 8-tile block is clamped so it ends at the last map column or row, and the buffer
            // never reaches past the map.
            this.tileColumn = col >= this.mapWidth - 8?this.mapWidth - 8:col;
            this.tileRow = row >= this.mapHeight - 8?this.mapHeight - 8:row;
            this.tileBaseX = this.tileColumn * 20;
            this.tileBaseY = this.tileRow * 20;
            col = this.tileColumn;
            row = this.tileRow;
            // One 20 by 20 scratch image is reused: each tile is drawn into it, read back as ARGB
            // 4444 and copied row by row into the buffer.
            Image img = DirectUtils.createImage(20, 20, this.bgColor);
            Graphics ig = img.getGraphics();
            short[] tilePx = new short[400];
            DirectGraphics dg = DirectUtils.getDirectGraphics(ig);
            this.scrollState = 4;

            for(int y = 0; y < 8; ++y) {
               for(int x = 0; x < 8; ++x) {
                  if(x < this.mapPixelWidth && y * 20 < this.mapPixelHeight) {
                     this.drawTile(col, row, ig);
                     dg.getPixels(tilePx, 0, 20, 0, 0, 20, 20, DirectGraphics.TYPE_USHORT_4444_ARGB);

                     for(int i = 0; i < 20; ++i) {
                        // Row i of a tile goes to buffer row y * 20 + i at column x * 20; buffer
                        // rows are 160 shorts long.
                        System.arraycopy(tilePx, i * 20, this.screenBuffer, (y * 20 + i) * 160 + x * 20, 20);
                     }

                     ++col;
                  }
               }

               ++row;
               col = this.tileColumn;
            }
         } else {
            // shift the buffer by one tile and draw the newly exposed strip
            Image tileImage;
            Graphics tileGraphics;
            short[] tilePixels;
            switch(this.scrollState) {
            case 0:
               // Moving right, once the right gap is under 4 and another map column exists, every
               // line shifts 20 pixels left and the new column is drawn into buffer x 140.
               if(this.mapOffsetXEnd < 4 && this.tileColumn + 7 + 1 < this.mapWidth) {
                  for(int line = 0; line < 160; ++line) {
                     // System.arraycopy handles the overlapping source and destination inside one
                     // array as if through a temporary copy.
                     System.arraycopy(this.screenBuffer, line * 160 + 20, this.screenBuffer, line * 160, 140);
                  }

                  tileImage = DirectUtils.createImage(20, 20, this.bgColor);
                  tileGraphics = tileImage.getGraphics();
                  tilePixels = new short[400];
                  ++this.tileColumn;
                  col = this.tileColumn + 7;
                  row = this.tileRow;
                  this.tileBaseX += 20;

                  for(int slot = 0; slot < 8; ++slot) {
                     this.drawTile(col, row, tileGraphics);
                     DirectUtils.getDirectGraphics(tileGraphics).getPixels(tilePixels, 0, 20, 0, 0, 20, 20, DirectGraphics.TYPE_USHORT_4444_ARGB);

                     for(int line = 0; line < 20; ++line) {
                        System.arraycopy(tilePixels, line * 20, this.screenBuffer, (slot * 20 + line) * 160 + 140, 20);
                     }

                     ++row;
                  }
               }
               break;
            case 1:
               if(this.mapOffsetY < 4 && this.tileRow > 0) {
                  for(int band = 6; band >= 0; --band) {
                     // A band is 3200 shorts, 20 lines of 160. Copying from the lowest band upward
                     // moves each band down one before its source is overwritten, leaving the top
                     // band free for the new row.
                     System.arraycopy(this.screenBuffer, band * 3200, this.screenBuffer, (band + 1) * 3200, 3200);
                  }

                  tileImage = DirectUtils.createImage(20, 20, this.bgColor);
                  tileGraphics = tileImage.getGraphics();
                  tilePixels = new short[400];
                  --this.tileRow;
                  col = this.tileColumn;
                  row = this.tileRow;
                  this.tileBaseY -= 20;

                  for(int slot = 0; slot < 8; ++slot) {
                     this.drawTile(col, row, tileGraphics);
                     DirectUtils.getDirectGraphics(tileGraphics).getPixels(tilePixels, 0, 20, 0, 0, 20, 20, DirectGraphics.TYPE_USHORT_4444_ARGB);

                     for(int line = 0; line < 20; ++line) {
                        System.arraycopy(tilePixels, line * 20, this.screenBuffer, line * 160 + slot * 20, 20);
                     }

                     ++col;
                  }
               }
               break;
            case 2:
               // Moving left mirrors the right case: lines shift 20 pixels right and the new
               // column is drawn at x 0.
               if(this.mapOffsetX < 4 && this.tileColumn > 0) {
                  for(int line = 0; line < 160; ++line) {
                     System.arraycopy(this.screenBuffer, line * 160, this.screenBuffer, line * 160 + 20, 140);
                  }

                  tileImage = DirectUtils.createImage(20, 20, this.bgColor);
                  tileGraphics = tileImage.getGraphics();
                  tilePixels = new short[400];
                  --this.tileColumn;
                  col = this.tileColumn;
                  row = this.tileRow;
                  this.tileBaseX -= 20;

                  for(int slot = 0; slot < 8; ++slot) {
                     this.drawTile(col, row, tileGraphics);
                     DirectUtils.getDirectGraphics(tileGraphics).getPixels(tilePixels, 0, 20, 0, 0, 20, 20, DirectGraphics.TYPE_USHORT_4444_ARGB);

                     for(int line = 0; line < 20; ++line) {
                        System.arraycopy(tilePixels, line * 20, this.screenBuffer, (slot * 20 + line) * 160, 20);
                     }

                     ++row;
                  }
               }
               break;
            case 3:
               if(this.mapOffsetYEnd < 4 && this.tileRow + 7 + 1 < this.mapHeight) {
                  for(int band = 0; band < 7; ++band) {
                     System.arraycopy(this.screenBuffer, (band + 1) * 3200, this.screenBuffer, band * 3200, 3200);
                  }

                  tileImage = DirectUtils.createImage(20, 20, this.bgColor);
                  tileGraphics = tileImage.getGraphics();
                  tilePixels = new short[400];
                  ++this.tileRow;
                  col = this.tileColumn;
                  row = this.tileRow + 7;
                  this.tileBaseY += 20;

                  for(int slot = 0; slot < 8; ++slot) {
                     this.drawTile(col, row, tileGraphics);
                     DirectUtils.getDirectGraphics(tileGraphics).getPixels(tilePixels, 0, 20, 0, 0, 20, 20, DirectGraphics.TYPE_USHORT_4444_ARGB);

                     for(int line = 0; line < 20; ++line) {
                        System.arraycopy(tilePixels, line * 20, this.screenBuffer, (line + 140) * 160 + slot * 20, 20);
                     }

                     ++col;
                  }
               }
            }
         }

         // Recomputed every frame from the scroll position. For example, tileBaseX 40, scrollX 57
         // and screenWidth 128 give mapOffsetX 17 and mapOffsetXEnd 15.
         this.mapOffsetY = this.scrollY - this.tileBaseY;
         this.mapOffsetYEnd = this.tileBaseY + 160 - this.scrollY - MainGameCanvas.screenHeight;
         this.mapOffsetX = this.scrollX - this.tileBaseX;
         this.mapOffsetXEnd = this.tileBaseX + 160 - this.scrollX - MainGameCanvas.screenWidth;
      }

      if(doRedraw) {
         // The 160-pixel buffer is drawn shifted up and left by the offsets so the map lines up
         // with the view; the parts off screen are clipped.
         MainGameCanvas.drawRotatedPixels(-this.mapOffsetX, -this.mapOffsetY, 160, 160, 0, 0, 160, 6, this.screenBuffer, this.graphics, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }

      if(this.mapId == 0) {
         // figurePositions are map pixels, shifted here into view coordinates.
         for(int i = 0; i < 4; ++i) {
            // Each figure is the 18 by 29 top-left region of the figure sheet, drawn at its map
            // position minus the scroll.
            MainGameCanvas.drawRotatedPixels(this.figurePositions[i * 2] - this.scrollX, this.figurePositions[2 * i + 1] - this.scrollY, 18, 29, 0, 0, 18, 6, this.npcSprite, this.graphics, DirectGraphics.TYPE_USHORT_4444_ARGB);
         }
      }
   }

   private void drawTile(int col, int row, Graphics ig) {
      // Tile bits: 0-3 base tile index, 4-7 base mode, 8-11 overlay index, 12-15 overlay mode. For
      // example, 0x0123 draws base tile 3 from tilesetA with mode 2, then overlay tile 1 with mode
      // 0.
      short baseMode = (short)((this.mapTiles[col][row] & 240) >> 4);
      short overlayMode = (short)((this.mapTiles[col][row] & 0xf000) >> 12);
      ig.setColor(this.bgColor);
      ig.fillRect(0, 0, 20, 20);
      if(baseMode >> 3 == 0) {
         MainGameCanvas.drawRotatedPixels(0, 0, 20, 20, (this.mapTiles[col][row] & 15) * 20, 0, this.tilesetA[this.tilesetA.length - 2], (baseMode << 1 & 15) >>> 1, this.tilesetA, ig, DirectGraphics.TYPE_USHORT_4444_ARGB);
      } else {
         MainGameCanvas.drawRotatedPixels(0, 0, 20, 20, (this.mapTiles[col][row] & 15) * 20, 0, this.tilesetB[this.tilesetB.length - 2], (baseMode << 1 & 15) >>> 1, this.tilesetB, ig, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }

      // The overlay is always drawn from tilesetB, and only the low three bits of its mode are
      // passed; bit 15 marks walls instead.
      MainGameCanvas.drawRotatedPixels(0, 0, 20, 20, ((this.mapTiles[col][row] & 3840) >> 8) * 20, 0, this.tilesetB[this.tilesetB.length - 2], (overlayMode << 1 & 15) >>> 1, this.tilesetB, ig, DirectGraphics.TYPE_USHORT_4444_ARGB);
   }

   /**
    * Monsters above the hero are drawn first and those at or below him after, so lower sprites
    * overlap higher ones.
    */
   private void drawMonsters() {
      int i;
      LevelState monster;
      for(i = 0; i < this.monsterCount; ++i) {
         monster = (LevelState)this.monsters.elementAt(i);
         // Only states above 1 are drawn, so dead monsters and those off screen are skipped.
         if(monster.state > 1 && monster.y < this.playerY) {
            this.drawMonster(monster);
         }
      }

      this.drawHero(this.flashTimer);

      for(i = 0; i < this.monsterCount; ++i) {
         monster = (LevelState)this.monsters.elementAt(i);
         if(monster.state > 1 && monster.y >= this.playerY) {
            this.drawMonster(monster);
         }
      }

   }

   private void drawHero(byte flashTimer) {
      this.spriteX = this.playerX - this.scrollX;
      this.spriteY = this.playerY - this.scrollY;
      // Each facing has five animation slots, and animSlot picks one. The animation advances only
      // while flashTimer is 0, so the hero holds still during the flash.
      this.game.animDone = this.game.animSet.setAnimation(this.game.moveDir * 5 + this.game.animSlot, false, this.game.animState, this.game.animDone);
      this.game.animSet.drawFrame(this.graphics, this.game.heroPixels, this.spriteX + this.game.spriteOffsetX, this.spriteY + this.game.spriteOffsetY, this.game.animState[0]);
      // animStep is copied out so render can draw the hero's attack overlay at the same step.
      this.game.animStep = (byte)this.game.animState[2];
      if(flashTimer == 0) {
         this.game.animDone = this.game.animSet.advanceFrame(this.game.animState);
      }

   }

   private void drawMonster(LevelState monster) {
      int drawX = monster.x - this.scrollX;
      int drawY = monster.y - this.scrollY;
      // Big monsters (group 10 or more) hold their first frame while dying. Others play four death
      // pieces by dyingTicks: 10 and 9 the tall 10 by 27 piece, 8 and 7 a 30 by 11 piece at two
      // heights, then a flat 30 by 7 piece.
      if(monster.state == 7) {
         if(monster.group >= 10) {
            this.animations[0].drawFrame(this.graphics, this.npcSprite, drawX + monster.drawOffsets[2 * monster.facing], drawY + monster.drawOffsets[2 * monster.facing + 1], this.animations[0].frameValue(5 * monster.facing + 0, 0));
         } else if(monster.dyingTicks > 8) {
            MainGameCanvas.drawRotatedPixels(drawX + monster.drawOffsets[2 * monster.facing] - 5, drawY + monster.drawOffsets[2 * monster.facing + 1] - 27, 10, 27, 31, 1, this.deathSprite[this.deathSprite.length - 2], 6, this.deathSprite, this.graphics, DirectGraphics.TYPE_USHORT_4444_ARGB);
         } else if(monster.dyingTicks > 7) {
            MainGameCanvas.drawRotatedPixels(drawX + monster.drawOffsets[2 * monster.facing] - 15, drawY + monster.drawOffsets[2 * monster.facing + 1] - 25, 30, 11, 1, 8, this.deathSprite[this.deathSprite.length - 2], 6, this.deathSprite, this.graphics, DirectGraphics.TYPE_USHORT_4444_ARGB);
         } else if(monster.dyingTicks > 6) {
            MainGameCanvas.drawRotatedPixels(drawX + monster.drawOffsets[2 * monster.facing] - 15, drawY + monster.drawOffsets[2 * monster.facing + 1] - 15, 30, 11, 1, 8, this.deathSprite[this.deathSprite.length - 2], 6, this.deathSprite, this.graphics, DirectGraphics.TYPE_USHORT_4444_ARGB);
         } else {
            MainGameCanvas.drawRotatedPixels(drawX + monster.drawOffsets[2 * monster.facing] - 15, drawY + monster.drawOffsets[2 * monster.facing + 1], 30, 7, 1, 1, this.deathSprite[this.deathSprite.length - 2], 6, this.deathSprite, this.graphics, DirectGraphics.TYPE_USHORT_4444_ARGB);
         }
      } else {
         monster.animDone = this.animations[0].setAnimation(monster.facing * 5 + monster.animSlot, false, monster.animState, monster.animDone);
         this.animations[0].drawFrame(this.graphics, this.npcSprite, drawX + monster.drawOffsets[2 * monster.facing], drawY + monster.drawOffsets[2 * monster.facing + 1], monster.animState[0]);
         // Kind 10 also gets an overlay frame from group 20 + facing during its follow-up slot 3.
         if(monster.kindId == 10 && monster.animSlot == 3) {
            this.animations[0].drawFrame(this.graphics, this.npcSprite, drawX + monster.drawOffsets[2 * monster.facing], drawY + monster.drawOffsets[2 * monster.facing + 1], this.animations[0].frameValue(20 + monster.facing, monster.animState[2]));
         }

         // Monster animations stop while any dialog or message is showing.
         if(!this.dialogShowing) {
            monster.animDone = this.animations[0].advanceFrame(monster.animState);
         }

      }
   }

   private void drawDialog(int x, int y, int width, int height, int style, String message) {
      // The font is set on every call because the canvas Graphics is shared with other screens.
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      DirectGraphics dg = DirectUtils.getDirectGraphics(this.graphics);
      int i;
      // Menu style: screenState 2 lists texts[40] to [42] and any other state texts[35] to [39],
      // matching the 3 and 5 items handleKey wraps the cursor to.
      if(style == 0) {
         if(!this.dialogDrawn) {
            if(this.screenState == 2) {
               this.game.menuScreen.drawPanel(x, y, width, height, 0, -5676274);

               for(i = 0; i < 3; ++i) {
                  this.game.drawOutlinedText(this.game.texts[40 + i], 44, y + 10 + i * 16, -1, -16777216, Graphics.TOP | Graphics.LEFT);
               }
            } else {
               this.game.menuScreen.drawPanel(x, y, width, height, 0, -5676274);

               for(i = 0; i < 5; ++i) {
                  this.game.drawOutlinedText(this.game.texts[35 + i], 44, y + 10 + i * 16, -1, -16777216, Graphics.TOP | Graphics.LEFT);
               }
            }

            this.game.menuScreen.drawPanel(0, 108, 30, 20, 1, -5676274);
            this.game.drawOutlinedText(this.game.texts[20], 15, 112, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
            this.game.menuScreen.drawPanel(98, 108, 30, 20, 1, -5676274);
            this.game.drawOutlinedText(this.game.texts[21], 113, 112, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
            this.dialogDrawn = true;
         } else {
            // Later frames repaint only the cursor column, from x 30 to 40, so the panel and text
            // drawn earlier stay.
            dg.setARGBColor(-5676274);
            this.graphics.fillRect(30, y + 10, 10, height - 16);
         }

         // The cursor is a black triangle of size 6 with a white size-4 triangle inside, on row y
         // + 11 + 16 * menuCursor.
         this.drawTriangle(31, y + 11 + 16 * this.menuCursor, -16777216, 6, 0, dg);
         this.drawTriangle(32, y + 13 + 16 * this.menuCursor, -1, 4, 0, dg);
      } else if(style == 1) {
         // The message is drawn at a fixed (64, 58), which centres it in the box render asks for
         // at (24, 52, 80, 24).
         this.game.menuScreen.drawPanel(x, y, width, height, 1, -961977586);
         this.game.drawOutlinedText(message, 64, 58, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
      } else if(style >= 2) {
         // Talk styles: the panel and soft keys are painted once; style 3 adds the second key that
         // choice dialogs use.
         if(!this.dialogDrawn) {
            this.game.menuScreen.drawPanel(x, y, width, height, 2, -5676274);
            this.game.menuScreen.drawPanel(0, 108, 30, 20, 1, -5676274);
            // Styles 2 and 3 use texts[20]; style 4 uses texts[22].
            this.game.drawOutlinedText(this.game.texts[20 + (style / 2 - 1) * 2], 15, 112, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
            if(style == 3) {
               this.game.menuScreen.drawPanel(98, 108, 30, 20, 1, -5676274);
               this.game.drawOutlinedText(this.game.texts[21], 113, 112, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
            }

            this.dialogDrawn = true;
         } else {
            // Later frames clear only the text area inside the panel before the two lines are
            // redrawn.
            dg.setARGBColor(-5676274);
            this.graphics.fillRect(3, 74, 122, 32);
         }

         // The speaker name sits above the panel, 21 pixels right of its x.
         this.game.drawOutlinedText(message, x + 21, y - 13, -1, -16777216, Graphics.TOP | Graphics.HCENTER);
         // Shows lines textIndex and textIndex + 1 of talkLines, which must be loaded for this
         // map.
         this.graphics.drawString(this.game.talkLines[this.textIndex], 4, 76, Graphics.TOP | Graphics.LEFT);
         this.graphics.drawString(this.game.talkLines[this.textIndex + 1], 4, 92, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Draws a triangle: size 6 gives lines of 11, 9, ... 1 pixels, each one pixel right and down
    * of the last. Direction 0 draws vertical lines and 3 horizontal ones; other values draw
    * nothing.
    */
   private void drawTriangle(int x, int y, int color, int size, int direction, DirectGraphics dg) {
      dg.setARGBColor(color);

      for(int c = size * 2 - 1; c > 0; c -= 2) {
         if(direction == 0) {
            this.graphics.drawLine(x, y, x, y + c - 1);
         }

         if(direction == 3) {
            this.graphics.drawLine(x, y, x + c - 1, y);
         }

         ++x;
         ++y;
      }

   }

   /**
    * Moves the monster one step toward the player. When state is already 4, the monster keeps
    * its facing. On a tile corner, a depth-first search picks the first facing. Between tiles, the
    * monster first walks to the next tile edge. On success it moves travel pixels now, and
    * stepsLeft counts the steps left before the next tile edge.
    */
   private void planPath(LevelState monster) {
      try {
         boolean needsSearch = true;
         boolean pathFound = false;
         int startOffsetX = this.playerX % 20;
         int startOffsetY = this.playerY % 20;
         int startX = this.playerX / 20;
         int startY = this.playerY / 20;
         int targetX = monster.x / 20;
         int targetY = monster.y / 20;
         // When the player is between tiles, the tile on the monster's side is used. For example,
         // playerX 45 (tile 2) with the monster at tile 5 gives |2 - 5| = 3 > |3 - 5| = 2, so tile
         // 3.
         if(startOffsetX != 0 && Math.abs(startX - targetX) > Math.abs(startX + 1 - targetX)) {
            ++startX;
         }

         if(startOffsetY != 0 && Math.abs(startY - targetY) > Math.abs(startY + 1 - targetY)) {
            ++startY;
         }

         // search goes from the monster's tile to the player's tile
         targetX = startX;
         targetY = startY;
         int posX = startX = monster.x / 20;
         int posY = startY = monster.y / 20;
         // By default one step is the full speed in pixels.
         byte travel = monster.speed;
         // If the monster already shares the player's tile there is nothing to search; an aligned
         // monster then steps toward the player directly.
         if(targetX == startX && targetY == startY) {
            needsSearch = false;
         }

         // State 4 means a step is already planned, so facing and stepsLeft are kept and only the
         // move below runs.
         if(monster.state == 4) {
            pathFound = true;
         } else if(monster.x % 20 == 0 && monster.y % 20 == 0 && needsSearch) {
            // depth-first search over walkable tiles, at most 50 steps
            this.visited = new boolean[this.mapWidth][this.mapHeight];
            // The search runs only on a tile corner. It is depth-first and greedy: at each tile it
            // takes the first walkable, unvisited neighbour in approach order and backs up one
            // step at dead ends.
            byte loopLimit = 50;
            byte pathLength = 0;
            byte[] pathDirections = new byte[50];

            do {
               this.visited[posX][posY] = true;
               boolean moved = false;
               byte[] dirs = computeDirections(targetX, targetY, posX, posY);

               for(int i = 0; i < 4; ++i) {
                  if(this.canWalk(posX, posY, dirs[i], true)) {
                     moved = true;
                     pathDirections[pathLength] = (byte)(dirs[i] + 1);
                     // Facing to offset: 0 gives x + 1, 2 gives x - 1, 1 gives y - 1 and 3 gives y
                     // + 1. Directions are stored plus 1.
                     posX += (dirs[i] + 1) % 2 * (dirs[i] / 2 * -2 + 1);
                     posY += dirs[i] % 2 * (dirs[i] / 2 * 2 - 1);
                     ++pathLength;
                     break;
                  }
               }

               if(moved) {
                  if(posX == targetX && posY == targetY) {
                     pathFound = true;
                  }
               } else {
                  // A dead end with an empty path means every route from the start is blocked, so
                  // the search gives up without moving.
                  if(pathLength == 0) {
                     break;
                  }

                  // dead end: undo the last step
                  --pathLength;
                  int lastDirection = pathDirections[pathLength] - 1;
                  // Backing up applies the opposite offsets to the ones used when the step was
                  // taken.
                  posX += (lastDirection + 1) % 2 * (lastDirection / 2 * 2 - 1);
                  posY += lastDirection % 2 * (lastDirection / 2 * -2 + 1);
               }
            } while(--loopLimit >= 0 && !pathFound);

            if(pathFound) {
               monster.facing = (byte)(pathDirections[0] - 1);
               // Steps left to cross one tile after the first step, e.g. 20 / 4 - 1 = 4 with
               // speed 4.
               monster.stepsLeft = (byte)(20 / monster.speed - 1);
               // Only the first step of the found path is used; the search runs again at the next
               // tile corner.
               monster.state = 4;
            }
         } else if(monster.x % 20 != 0 || monster.y % 20 != 0) {
            // not aligned to the grid: first finish the step to the next tile edge
            byte[] dirs = computeDirections(this.playerX, this.playerY, monster.x, monster.y);
            // Off the grid, the first facing in approach order with a non-zero distance to a tile
            // edge is taken; a facing whose axis is already aligned gives distance 0 or 20 and is
            // skipped.
            int distance = 0;

            for(int i = 0; i < 4; ++i) {
               switch(dirs[i]) {
               case 0:
                  distance = 20 - monster.x % 20;
                  break;
               case 1:
                  distance = monster.y % 20;
                  break;
               case 2:
                  distance = monster.x % 20;
                  break;
               case 3:
                  distance = 20 - monster.y % 20;
               }

               if(distance % 20 != 0) {
                  pathFound = true;
               }

               if(pathFound) {
                  monster.facing = dirs[i];
                  // Example: x 47 facing 0 gives distance 13. With speed 4, the first
                  // step is 13 % 4 = 1 pixel, then stepsLeft (13 - 1) / 4 = 3 steps of 4 follow.
                  // When the distance divides evenly, travel stays at speed.
                  if(distance % monster.speed != 0) {
                     travel = (byte)(distance % monster.speed);
                  }

                  monster.stepsLeft = (byte)((distance - travel) / monster.speed);
                  monster.state = 4;
                  break;
               }
            }
         } else {
            // An aligned monster on the player's tile takes the first facing toward the player and
            // plans a full tile.
            pathFound = true;
            monster.facing = computeDirections(this.playerX, this.playerY, monster.x, monster.y)[0];
            monster.stepsLeft = (byte)(20 / monster.speed - 1);
            monster.state = 4;
         }

         if(pathFound) {
            monster.animSlot = 1;
            // The move uses the same facing-to-offset rule as the search, scaled by travel pixels.
            monster.x = monster.x + (monster.facing + 1) % 2 * (monster.facing / 2 * -2 + 1) * travel;
            monster.y = monster.y + monster.facing % 2 * (monster.facing / 2 * 2 - 1) * travel;
         }
      } catch (Exception e) {
      }

   }

   private void monsterStrikes(LevelState monster) {
      // Damage is an attack roll minus a defense roll, floored at 1 below, so even a strong
      // defense loses 1 hp per hit.
      int damage = this.game.randomInRange(monster.minAttack, monster.maxAttack) - this.game.randomInRange(this.game.minDefense, this.game.maxDefense);
      if(this.game.activeSkill == 3 && this.game.mp >= this.game.skillCost) {
         // Example: damage 20 with skillBonus 25 becomes 15.
         damage = (damage * (100 - this.game.skillBonus)) / 100;
         this.game.mp -= this.game.skillCost;
      }

      if(damage < 1) {
         damage = 1;
      }

      this.game.hp -= damage;
      if(this.game.hp < 0) {
         this.game.hp = 0;
      }

      // At 0 hp, the defeat messages are queued and pendingEvent 10 makes render send the hero to
      // map 0 once they have been read.
      if(this.game.hp == 0) {
         this.game.animSlot = 0;
         // A defeat costs 15% of exp, e.g. 200 becomes 170.
         this.game.exp -= this.game.exp * 15 / 100;
         this.healthBarTimer = 0;
         this.timer = 10;
         this.messageQueue.addElement(this.game.texts[8]);
         this.messageQueue.addElement("损失部分经验");
         this.pendingEvent = 10;
      } else {
         // A hit stuns the hero for one update, starts the hurt animation in slot 4 and cancels
         // any attack cooldown, so he can strike back at once.
         if(this.game.hitStun == 0) {
            this.game.hitStun = 1;
         }

         this.game.action = 3;
         this.game.animSlot = 4;
         this.game.animDone = this.game.animSet.setAnimation(this.game.moveDir * 5 + 4, true, this.game.animState, this.game.animDone);
         if(this.game.attackCooldown != 0) {
            this.game.attackCooldown = 0;
         }
      }

   }

   private void playerStrikes(LevelState monster) {
      // Example with activeSkill 2: a roll of 30 minus defense 10 gives 20, and skillBonus 50
      // raises it to 30.
      int damage = this.game.randomInRange(this.game.minAttack, this.game.maxAttack) - monster.defense;
      if(this.game.activeSkill == 2 && this.game.mp >= this.game.skillCost) {
         damage = (damage * (this.game.skillBonus + 100)) / 100;
         this.game.mp -= this.game.skillCost;
      }

      // The player's hit also does at least 1 damage.
      if(damage < 1) {
         damage = 1;
      }

      monster.hp -= damage;
      // targetHp and targetMaxHp feed the health bar in render.
      this.targetHp = monster.hp < 0?0:monster.hp;
      this.targetMaxHp = monster.maxHp;
      // A fatal hit shows no bar. updateMonsters handles the kill on its next pass because
      // monster.hp is now 0 or below.
      if(this.targetHp > 0) {
         this.healthBarTimer = 15;
      }

   }
}
