/*
 * Drives a hierarchical text menu built from one packed definition string. loadMenu parses that
 * string into TextBlock items stored by id, and each item's listData names the ids shown beneath
 * it. openItem, activate and goBack change the current item, and each then recomputes the page
 * through updateLayout. updateLayout fills dynamic text and values and calls countRows to set
 * visibleIds and the row totals. handleKey turns pending keys into cursor moves, value changes or
 * activation, while paint draws a selectable list, an icon legend or a scrolling full-screen text.
 * A five-entry history stack keeps parent ids, cursors and line indices for going back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {
   /**
    * Set by any key and cleared after a list is drawn, so list screens repaint only after input.
    * Full-screen pages never clear it and keep redrawing.
    */
   public boolean visible = true;
   private int itemCount;
   public TextBlock[] items;
   private TextBlock currentItem;
   public int screenType;
   public int contentY;
   public GameScreen canvas;
   public int selectedRow = 0;
   /**
    * Row number across the visible list, where a wrapped item counts one row per line. selectRow
    * turns it into itemIndex and subIndex.
    */
   public int cursor = 0;
   private int totalRows;
   private int visibleCount;
   /**
    * Sum of line counts over the visible items. When it is zero, activate does nothing.
    */
   private int activeCount;
   public int[] visibleIds;
   public int itemIndex;
   public int subIndex;
   /**
    * Parallel stacks indexed by historyDepth. They hold the parent item id, cursor and line index
    * saved when a child page is entered.
    */
   public int[] historyItems = new int[5];
   public int[] historyCursor = new int[5];
   public int[] historySub = new int[5];
   public int historyDepth = 0;
   public String title;
   private int rowSpacing;
   private boolean fullScreen = false;
   public static Image iconSheet;
   public static int iconHeight;
   public static int iconWidth;
   public boolean disposed = false;
   public static final String[] commonLabels = new String[]{"Continue", "Back", "Menu", "Select", "Clear", "Exit"};

   public Menu(String title, GameScreen canvas) {
      this.title = title;
      this.canvas = canvas;
      this.rowSpacing = UiTheme.labelFontSize + 2;
      this.loadMenu();

      try {
         iconSheet = Image.createImage("/napisy.png");
         // The icon sheet is cut into six equal-height frames stacked vertically, and drawArrows
         // picks one by frame number. Load failures are ignored.
         iconHeight = iconSheet.getHeight() / 6;
         iconWidth = iconSheet.getWidth();
      } catch (Exception e) {
         ;
      }

   }

   public void loadMenu() {
      try {
         // menu entries are separated by '#', their fields by ';'
         String[] entries = MidletUtils.splitTrimmed(
            "40#0;0; ;0;6;1;2;3;4;5;6;#4;0;Options;0;3;11;12;13#11;2;Sound:;1;;2;off;on#12;2;Volume:;1;;6;0;1;2;3;4;5#13;0;Clear High Scores;1;3;17;18;19#17;1;Do you really want to clear High Scores?;#18;1;No;#19;1;Yes;#1;1;Continue;#2;0;New Game;1;3;8;9;10#3;0;Hi Scores;1;1;30#30;1;There are no high scores available yet.#5;0;Help;1;4;26;20;21;22#6;0;About;1;1;29#8;0;Begin New Game;1;3;14;15;16#9;2;First map:;1;9#10;3;;1#14;1;You will lose the old game. Do you want to continue?;#15;1;No;#16;1;Yes;#26;0;Aim;1;1;27#20;0;Controls;1;1;23#21;0;Objects;1;1;24#22;0;Special Platforms;1;1;25#23;3;;1#24;11; ;#25;11; ;#27;3;;1#35;1; ;#36;1; ;#29;3;;1#",
            '#');
         // The first entry holds only the number of item slots. Each following entry is parsed by
         // TextBlock, which supplies the id used as its slot.
         this.itemCount = Integer.parseInt(MidletUtils.splitTrimmed(entries[0], ';')[0]);
         this.items = new TextBlock[this.itemCount];
         int index = 1;

         // The final entry is never parsed, and entries without a ';' are skipped. When two
         // entries share an id, the first one is kept.
         while(index < entries.length - 1) {
            String entry = entries[index++];
            if(entry != null && entry.indexOf(';', 0) != -1) {
               TextBlock item = new TextBlock(entry, this);
               int id = item.id;
               if(this.items[id] == null) {
                  this.items[id] = item;
               }
            }
         }
      } catch (Exception e) {
         MidletUtils.reportError(e, "Menu Error");
      }

      // On a first load the root item 0 opens. Otherwise the parent is restored from history, and
      // the child under its saved cursor is activated again.
      if(this.historyDepth == 0) {
         this.openItem(0);
      } else {
         this.goBack();
         this.activate();
      }

   }

   public void dispose() {
      this.items = null;
      this.disposed = true;
   }

   public void paint(Graphics gr) throws Exception {
      int index = 0;
      if(this.visible) {
         gr.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         gr.setFont(UiTheme.labelFont);
         // Full-screen pages draw only the first visible item, starting at line subIndex, inside a
         // fixed clip window.
         if(this.fullScreen) {
            gr.drawImage(this.canvas.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            gr.setClip(13, 60, 106, 96);
            this.items[this.visibleIds[0]].draw(gr, 66, 62 + this.rowSpacing * this.selectedRow, this.subIndex, this.rowSpacing, 0x222233);
            drawArrows(gr, -1, 1);
         } else {
            int x;
            int y;
            if(this.currentItem.listData.type == 1) {
               gr.drawImage(this.canvas.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
               x = 66;
               y = 60;
            } else {
               gr.drawImage(this.canvas.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               x = 36;
               y = 70;
            }

            int visibleIndex = 0;
            // Items 21 and 22 get a legend page instead of a selectable list.
            if(this.currentItem.id != 21 && this.currentItem.id != 22) {
               int i;
               int lineIndex;
               for(i = 0; i < this.visibleCount; ++i) {
                  // An unwrapped item is one row, while a wrapped item is drawn line by line with
                  // each line a separate row. This makes visibleIndex count rows the same way the
                  // cursor does, and the row under the cursor gets a different colour argument.
                  if(!this.items[this.visibleIds[i]].wrapped) {
                     if(visibleIndex == this.cursor) {
                        lineIndex = this.items[this.visibleIds[i]].draw(gr, x, y, 0, this.rowSpacing, 0xDDEE99);
                     } else {
                        lineIndex = this.items[this.visibleIds[i]].draw(gr, x, y, 0, this.rowSpacing, 0x222233);
                     }

                     // draw returns how many lines it used, and y moves down by that many row
                     // spacings. Every menu except the root adds a 3-pixel gap between items.
                     y += this.rowSpacing * lineIndex;
                     if(this.currentItem.id != 0) {
                        y += 3;
                     }

                     ++visibleIndex;
                  } else {
                     for(lineIndex = 0; lineIndex < this.items[this.visibleIds[i]].lineCount; ++lineIndex) {
                        if(visibleIndex == this.cursor) {
                           index = this.items[this.visibleIds[i]].draw(gr, x, y, lineIndex, this.rowSpacing, 0xDDEE99);
                        } else {
                           index = this.items[this.visibleIds[i]].draw(gr, x, y, lineIndex, this.rowSpacing, 0x222233);
                        }

                        y += this.rowSpacing * index;
                        ++visibleIndex;
                     }
                  }
               }

               // Frame numbers for the corner arrows: the right arrow uses frame 5 on the root and
               // frame 1 elsewhere, and the left arrow always uses frame 3.
               if(this.currentItem.id != 0) {
                  drawArrows(gr, 3, 1);
               } else {
                  drawArrows(gr, 3, 5);
               }
            } else {
               gr.setColor(0);
               gr.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               gr.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               int color = 0xCCCCEE;
               y = 10;
               Image iconsImage = null;
               int iconWidth;
               int iconHeight;
               if(this.currentItem.id == 21) {
                  iconsImage = this.canvas.player.itemsImage;
                  iconWidth = this.canvas.player.itemIconWidth;
                  iconHeight = this.canvas.player.itemIconHeight;
               } else {
                  iconWidth = 23;
                  iconHeight = iconWidth;
               }

               // Each line of the first item is paired with an icon on its right. Id 21 uses item
               // icons from the player's sheet, and id 22 uses filled squares in UiTheme.palette
               // order. Rows are 27 pixels apart.
               for(index = 0; index < this.items[this.visibleIds[0]].lineCount; ++index) {
                  this.items[this.visibleIds[0]].draw(gr, 50, y, index, this.rowSpacing, color);
                  if(this.currentItem.id == 21) {
                     Draw.drawImageRegion(gr, iconsImage, iconWidth * index, 0, iconWidth, iconHeight, 0, 125, y - 4, Graphics.TOP | Graphics.RIGHT);
                  } else {
                     gr.setColor(UiTheme.palette[index]);
                     gr.fillRect(125 - iconWidth, y - 4, iconWidth, iconWidth);
                  }

                  y += 27;
               }

               drawArrows(gr, -1, 1);
            }

            this.visible = false;
            gr.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         }

      }
   }

   public void handleKey() {
      int key = this.canvas.getPendingKey();
      int index = 0;
      if(!this.canvas.keyBlocked && key != 0) {
         this.visible = true;
         // Key -4 goes back from any screen, including full-screen pages, where the only other
         // keys scroll.
         if(key == -4) {
            this.canvas.clearInput();
            this.goBack();
         } else if(!this.fullScreen) {
            this.canvas.clearInput();
            switch(key) {
            case -62:
            case -61:
               // Value items of kind 2 or 12 step their setting down with -61 and up with -62.
               // Layout is then refreshed to show the new value.
               if(this.items[this.visibleIds[this.itemIndex]].kind == 2 || this.items[this.visibleIds[this.itemIndex]].kind == 12) {
                  if(key == -61) {
                     this.applyValue(this.visibleIds[this.itemIndex], -1);
                  } else {
                     this.applyValue(this.visibleIds[this.itemIndex], 1);
                  }

                  this.updateLayout();
               }
               break;
            case -60:
               this.moveCursor(1);

               // Rows whose item has highlight -1 are skipped, so the cursor only rests on
               // selectable rows.
               while(this.items[this.visibleIds[this.itemIndex]].highlight == -1) {
                  this.moveCursor(1);
               }
               break;
            case -59:
               this.moveCursor(-1);

               while(this.items[this.visibleIds[this.itemIndex]].highlight == -1) {
                  this.moveCursor(-1);
               }
               break;
            case -26:
            case -1:
               this.activate();
            }
         } else {
            if(key == -59) {
               this.scrollList(-1);
            }

            if(key == -60 || key == -26) {
               this.scrollList(1);
            }
         }

      }
   }

   /**
    * Wraps around: stepping back from row 0 lands on the last row, and stepping past the last row
    * lands on row 0.
    */
   public void moveCursor(int delta) {
      this.cursor += delta;
      if(this.cursor < 0) {
         this.cursor = this.totalRows - 1;
      }

      if(this.cursor >= this.totalRows) {
         this.cursor = 0;
      }

      this.selectRow(this.cursor);
   }

   public void scrollList(int delta) {
      // Acts only on even keyRepeatCount values, which halves the scroll rate while a key repeats.
      if((this.canvas.keyRepeatCount & 1) != 1) {
         this.cursor += delta;
         // For example, rowSpacing 12 gives 94 / 11 = 8 rows in view, so the cursor is held
         // between 0 and totalRows - 8. A list shorter than that is clamped to 0.
         int physicalRows = 94 / (this.rowSpacing - 1);
         if(this.cursor > this.totalRows - physicalRows) {
            this.cursor = this.totalRows - physicalRows;
         }

         if(this.cursor < 0) {
            this.cursor = 0;
         }

         // In full-screen mode, subIndex is the first line painted.
         this.subIndex = this.cursor;
      }
   }

   // Maps a row number to the visible item and the line inside it.
   public void selectRow(int counter) {
      int k = 0;
      this.itemIndex = 0;

      for(this.subIndex = 0; k < counter; ++k) {
         if(!this.items[this.visibleIds[this.itemIndex]].wrapped) {
            ++this.itemIndex;
            this.subIndex = 0;
         } else if(this.subIndex < this.items[this.visibleIds[this.itemIndex]].lineCount - 1) {
            ++this.subIndex;
         } else {
            ++this.itemIndex;
            this.subIndex = 0;
         }
      }

   }

   /**
    * Starts a fresh branch: history is cleared, the item's action runs, and the item becomes the
    * current page with the cursor on its first selectable row.
    */
   public void openItem(int id) {
      TextBlock tb = this.items[id];
      this.historyDepth = 0;
      this.runAction(id);
      this.currentItem = tb;
      this.updateGraphicMode();
      this.updateLayout();
      this.resetCursor();
   }

   public void activate() {
      if(this.activeCount != 0) {
         int id = this.visibleIds[this.itemIndex];
         TextBlock item = this.items[id];
         int kind = item.kind;
         this.runAction(id);
         // runAction may have disposed the menu by going back from the root. In that case the flag
         // is consumed and nothing else happens.
         if(this.disposed) {
            this.disposed = false;
         } else {
            // Kinds 0 and 10 open a sub-page, saving the parent, its cursor and its line index
            // first.
            if(kind == 0 || kind == 10) {
               this.historyItems[this.historyDepth] = this.currentItem.id;
               this.historyCursor[this.historyDepth] = this.cursor;
               this.historySub[this.historyDepth] = this.subIndex;
               ++this.historyDepth;
               this.currentItem = item;
               this.updateGraphicMode();
               this.updateLayout();
               this.resetCursor();
            }

            // Activating a value item steps it forward by one.
            if(kind == 2 || kind == 12) {
               this.applyValue(this.visibleIds[this.itemIndex], 1);
               this.updateLayout();
            }

         }
      }
   }

   public void updateLayout() {
      // contentY is passed to every item's layout. List type 1 uses 106, or 90 for ids 21 and 22,
      // and other types use 64.
      switch(this.currentItem.listData.type) {
      case 1:
         if(this.currentItem.id != 21 && this.currentItem.id != 22) {
            this.contentY = 106;
         } else {
            this.contentY = 90;
         }
         break;
      default:
         this.contentY = 64;
      }

      // Highlight states are refreshed before layout, so resetCursor and the key handler see
      // current values.
      this.updateUnlocks(this.currentItem.id);
      int[] itemIndices = this.currentItem.listData.values;

      // For each item: kind 3 gets generated text, kind 2 gets its current setting and option
      // list, and wrapped items get their line arrays. Each item is then laid out.
      for(int i = this.currentItem.listData.count - 1; i >= 0; --i) {
         TextBlock t = this.items[itemIndices[i]];
         if(t.kind == 3) {
            this.fillText(itemIndices[i]);
         }

         if(t.kind == 2) {
            t.cycleData.index = this.getValue(itemIndices[i]);
            this.saveItemState(itemIndices[i]);
         }

         if(t.wrapped) {
            this.loadItemContent(itemIndices[i]);
            if(t.kind == 12) {
               t.choiceIndex = this.getSubItems(itemIndices[i]);
               this.saveItemState(itemIndices[i]);
            }
         }

         t.layout(this.contentY, UiTheme.labelFont);
      }

      // countRows must run last, because it sets visibleIds and the row totals that painting and
      // key handling read.
      this.countRows();
   }

   public void goBack() {
      // Items 40 and 50 and an empty history count as the top level. Going back from there ends
      // the application, and from root item 0 the menu is also disposed first.
      if(this.historyDepth != 0 && this.currentItem.id != 40 && this.currentItem.id != 50) {
         for(int i = 0; i < this.visibleCount; ++i) {
            // Cached rendering of the page being left is dropped before the parent is laid out
            // again.
            this.items[this.visibleIds[i]].clearCache();
         }

         --this.historyDepth;
         int lastId = this.historyItems[this.historyDepth];
         this.currentItem = this.items[lastId];
         this.updateGraphicMode();
         this.updateLayout();
         // The saved cursor points at the child that was entered, so the selection returns to it.
         this.cursor = this.historyCursor[this.historyDepth];
         this.selectRow(this.cursor);
         this.screenType = this.currentItem.listData.reserved;
      } else {
         if(this.currentItem.id == 0) {
            this.dispose();
         }

         this.canvas.threadState = 30;
         this.canvas.midlet.destroyApp(false);
         this.canvas.midlet.notifyDestroyed();
      }
   }

   public void fillText(int id) {
      TextBlock item = this.items[id];
      String t = "";
      switch(id) {
      case 10:
         // With 3 unlocked levels of 9 this reads "You have 3/9 unlocked levels", after a first
         // line holding a single space.
         t = " \nYou have " + GameScreen.unlockedLevels + "/" + this.canvas.levelCount + " unlocked levels";
         break;
      case 23:
         t = "UP(2) - Accelerate\nDOWN(8) - Slow down\nRIGHT(6) - Right\nLEFT(4) - Left\nFIRE(5) - Jump\n# - Pause / Resume";
         break;
      case 27:
         t = " \nYour goal is to complete all levels within given time and collect as many points as possible.";
         break;
      case 29:
         t = "Buddy The Shark 3D v1.1\n\nCopyrights 2005\nAll Rights Reserved\n\nExample Studio\nJohn Doe\n\nPowered by\nExample Renderer\n\nLead Programmer:\nJohn Doe\n\nLevels:\nRichard Roe\n\nGraphics:\nJane Roe\n\nMusic:\nAlex 'Sample' Smith";
      }

      // The generated text is appended to the item's own text, or used alone when there is none.
      // It is stored in altText, so text stays unchanged for the next call.
      if(item.text != null) {
         item.altText = item.text + t;
      } else {
         item.altText = t;
      }

   }

   public void loadItemContent(int id) {
      switch(id) {
      case 24:
         this.items[id].lines = GameTexts.bonusNames;
         break;
      case 25:
         this.items[id].lines = GameTexts.tileEffectNames;
      }

      // Ids 24 and 25 take their lines from GameTexts. Other wrapped items keep the lines they
      // already hold.
      this.items[id].lineCount = this.items[id].lines.length;
   }

   public void updateUnlocks(int id) {
      // highlight -1 marks a row the cursor skips. Continue is selectable only while
      // canvas.gameActive is 1, and the text rows 10, 14 and 17 are never selectable.
      switch(id) {
      case 0:
         if(this.canvas.gameActive == 1) {
            this.items[1].highlight = 1;
         } else {
            this.items[1].highlight = -1;
         }
         break;
      case 2:
         this.items[10].highlight = -1;
         break;
      case 8:
         this.items[14].highlight = -1;
         break;
      case 13:
         this.items[17].highlight = -1;
      }

   }

   public void applyValue(int id, int delta) {
      // selectOption returns the new option index, which is then written to the setting the item
      // controls.
      int value = this.items[id].selectOption(0, delta, this.subIndex);
      switch(id) {
      case 9:
         GameScreen.firstMap = value;
         break;
      case 11:
         this.canvas.musicActivated = value;
         break;
      case 12:
         GameScreen.volumeLevel = value;
         // Volume is the option index times 20, so option 5 gives 100.
         this.canvas.music.setVolume(value * 20);
      }

   }

   public int getValue(int id) {
      switch(id) {
      case 9:
         return GameScreen.firstMap;
      case 11:
         return this.canvas.musicActivated;
      case 12:
         return GameScreen.volumeLevel;
      default:
         return -1;
      }
   }

   public int[] getSubItems(int id) {
      return null;
   }

   public void updateGraphicMode() {
      switch(this.currentItem.id) {
      case 3:
      case 6:
      case 20:
      case 26:
         // Ids 3, 6, 20 and 26 are shown as one scrolling text page instead of a list.
         this.fullScreen = true;
         break;
      default:
         this.fullScreen = false;
      }

   }

   public void runAction(int id) {
      switch(id) {
      case 1:
         this.canvas.restartLevel();
         break;
      case 3:
         // The high-score page starts name entry only when the first score is non-zero.
         if(this.canvas.highScores[0] != 0) {
            this.canvas.startNameEntry(-1);
         }
         break;
      case 8:
         // While a game is active, the confirmation page opens instead. Otherwise control falls
         // through and the chosen level starts at once.
         if(GameScreen.gameActive == 1) {
            return;
         }
      case 16:
         this.canvas.startSelectedLevel();
         break;
      case 19:
         // Clearing scores falls through to goBack, as do the confirm and cancel rows, which
         // closes the confirmation page.
         this.canvas.clearHighScores();
      case 14:
      case 15:
      case 17:
      case 18:
         this.goBack();
      }

   }

   public void resetCursor() {
      this.cursor = 0;
      this.selectRow(this.cursor);

      // Advances row by row until the item under the cursor is selectable.
      for(; this.items[this.visibleIds[this.itemIndex]].highlight == -1; this.selectRow(this.cursor)) {
         ++this.cursor;
      }

   }

   public void saveItemState(int id) {
      switch(id) {
      case 9:
         // The level picker lists level names, and its option count is set to unlockedLevels.
         this.items[id].cycleData.labels = this.canvas.getLevelNames();
         this.items[id].cycleData.count = GameScreen.unlockedLevels;
      default:
      }
   }

   public static void drawArrows(Graphics g, int upFrame, int downFrame) {
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      byte padding = 1;
      // A negative frame skips that arrow. The down frame is drawn at the bottom-right corner, and
      // the up frame at the bottom-left, each inset by padding.
      if(downFrame >= 0) {
         Draw.drawImageRegion(g, iconSheet, 0, downFrame * iconHeight, iconWidth, iconHeight, 0, GameScreen.screenWidth - 1 - padding, GameScreen.screenHeight - iconHeight - padding, Graphics.TOP | Graphics.RIGHT);
      }

      if(upFrame >= 0) {
         Draw.drawImageRegion(g, iconSheet, 0, upFrame * iconHeight, iconWidth, iconHeight, 0, padding, GameScreen.screenHeight - iconHeight - padding, Graphics.TOP | Graphics.LEFT);
      }

   }

   public void countRows() {
      this.totalRows = 0;
      this.activeCount = 0;
      this.visibleIds = this.currentItem.listData.values;
      this.visibleCount = this.currentItem.listData.count;
      // A full-screen page scrolls through the first visible item, so that item's first line count
      // gives the number of rows.
      if(this.fullScreen) {
         this.totalRows = this.items[this.visibleIds[0]].lineCounts[0];
         this.activeCount = this.totalRows;
      } else {
         for(int i = 0; i < this.visibleCount; ++i) {
            TextBlock ti = this.items[this.visibleIds[i]];
            // Unwrapped items add one row and wrapped items one row per line. activeCount adds up
            // the line counts either way.
            if(!ti.wrapped) {
               ++this.totalRows;
               this.activeCount += ti.lineCounts[0];
            } else {
               this.totalRows += ti.lineCount;

               for(int j = 0; j < ti.lineCount; ++j) {
                  this.activeCount += ti.lineCounts[j];
               }
            }
         }
      }

   }
}
