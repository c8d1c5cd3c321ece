/*
 * Abstract full-screen GameCanvas base that gives the game subclass shared services: English UI
 * strings, a bitmap-font text renderer, an off-screen back buffer, a key queue, record store
 * helpers, random numbers and looping MIDI music. Text is drawn by clipping one cell of a font
 * image per character; loadGlyphTables, run from the constructor, turns charMap and glyphAdvances
 * into per-slot source coordinates and widths, which the measuring and drawing methods read
 * through glyphIndex. Key events arrive on the UI thread through keyPressed and keyReleased, are
 * translated by recordKey into small internal ids and queued, and the game thread in run takes
 * them with pollKey; both methods synchronize on this canvas, so their wait and notify pair up.
 * paint copies the back buffer to the screen and then calls renderFrame to draw on top.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public abstract class RummyCanvas extends GameCanvas implements Runnable {
   /**
    * Indexed by rankOf(card); entry 0 is a placeholder and 14 is the Ace, so a card with rank 11
    * reads "Jack of".
    */
   public static final String[] rankNames = new String[]{"NULL", "One of", "Two of", "Three of", "Four of", "Five of", "Six of", "Seven of", "Eight of", "Nine of", "Ten of", "Jack of", "Queen of", "King of", "Ace of"};
   /**
    * Indexed by suitOf(card); suit 5 is the Joker, which cardName names on its own and never looks
    * up here.
    */
   public static final String[] suitNames = new String[]{"X", "Diamonds", "Hearts", "Spades", "Clubs", "Joker"};
   public String sortBySuitLabel = "Sort by suit";
   public String sortByRankLabel = "Sort by rank";
   public String reverseLabel = "Reverse";
   public String cancelLabel = "Cancel";
   public String newGameLabel = "New Game";
   public String scoresLabel = "Scores";
   public String optionsLabel = "Options";
   public String helpLabel = "Help";
   public String exitLabel = "Exit";
   public String backLabel = "Back";
   public String continueLabel = "Continue";
   public String gameRulesLabel = "Game Rules";
   public String controlsLabel = "Controls";
   public String infoLabel = "Info";
   public String playersLabel = "Players";
   public String[] playerNames = new String[]{"Mary", "Ann", "Sean", "Player"};
   public String initialMeldLabel = "Initial Meld";
   public String atLeast30Label = "At least 30";
   public String atLeast35Label = "At least 35";
   public String atLeast40Label = "At least 40";
   public String atLeast42Label = "At least 42";
   public String jokerCountLabel = "Number of Jokers";
   public String twoJokersLabel = "2 Jokers";
   public String fourJokersLabel = "4 Jokers";
   public String sixJokersLabel = "6 Jokers";
   public String displayLabel = "Display";
   public String slowLabel = "Slow";
   public String mediumLabel = "Medium";
   public String fastLabel = "Fast";
   public String musicLabel = "Music";
   /**
    * Paragraphs are separated by \n, which drawWrappedText treats as a forced line break.
    */
   public String rulesText = "The object of the game is to dispose of all the cards in your hand. The first player who gets rid of their cards wins the game.\nThere are three ways to get rid of cards: melding, laying off, and discarding. \nThere are two kinds of combination which can be melded.\n\nA sequence consists of three or more cards of the same suit in consecutive order, such as 3,4 and 5 of Spades. A group is three or four cards of the same rank, such as one 7 of Hearts, Spades and Clubs. Missing Cards can be replaced with a Joker wildcard. However, there may not be more Jokers than real cards in any combination. There may also not be two Jokers consequently.\n\nEach turn, the player takes a card from the stock pile. At the end of the turn, a card must be placed on the discard pile.\n\nDuring their turn, players can get rid of their cards by melding or laying off. \nMelding: Placing a group or sequence on the table. With the initial melding, players must reach a minimum limit of points (30, 35, 40 or 42).\n\nLaying off: Adding single cards to existing groups or sequences already on the table.\n\nJokers placed on the table can be swapped with matching real cards. However, the Joker must be place in another group or sequence in the same turn.\n\n\nCard Values:\n\nFace Cards: 10 points\nAce: 11 points\nNumber Cards: face value of the respective card\nJoker: value of the card it replaces or 20 points if still in hand at end of game\n\nThe game is over when one player has gotten rid of all cards and placed the last card on the discard pile. The other players add up the value of all the cards still remaining in their hands. These points will count as a negative score. There are bonus points for going out (finishing the game) in one turn, without previous melding or laying off. This is called Rummy.\n\nScoring:\n\nCard value over 100: -1\nCard value 11-30: 2\nCard value 2-10: 3\nGoing out: 5\nRummy\t(with laying off): 8\nRummy (without laying off ): 10\nRummy (without melding of other players): 12\nSuper Rummy (Directly after cards were dealt): 15\n\nFor the final score, the scoring points are multiplied with 10, then the negative points are deducted.\n";
   public String controlsText = "Controls:\n\n5/Fire: take/meld card\n4/Left: Move left\n6/Right: Move right\n2/Up: Move up\n8/Down: Move down/drop card in hand\n\n";
   public String infoText = "Copyright \u00a9 2008\nby Example Studio Ltd.\nwww.studio.example\n\nSpecial thanks to\nJordan Sample\n\nCopyright \u00a9 of the card pictures by -ASS Altenburger Spielkartenfabrik-\nSpielkartenfabrik Altenburg GmbH\na Carta Mundi Company\n\nUse of the card pictures with the kind permission of the\nSpielkartenfabrik Altenburg GmbH \u00a9 ASS Altenburger, 2008.";
   public String dealingMessage = "I am dealing";
   public String startWithMessage = "Start with ";
   public String drawMessage = "I draw";
   public String takingMessage = "Taking ";
   public String discardingMessage = "Discarding ";
   public String meldingLabel = "Melding";
   public String layingOffLabel = "Laying off";
   public String swappingJokerLabel = "Swapping Joker";
   public String drawCardMessage = "Draw a card!";
   public String meldFirstMessage = "Meld first!";
   public String outOfCardsMessage = "Out of cards!";
   public String rummyMessage = "Rummy!";
   public String rummyLabel = "Rummy";
   public String cardPointsSuffix = " card points";
   public String drawCardHint = "Draw a card...";
   public String wellMessage = "Well...";
   public String notEnoughPointsMessage = "Not enough points for initial meld.";
   public String jokersDiscardMessage = "Jokers can't be discarded.";
   public String swappedJokersMessage = "All swapped Jokers have to be played in the same turn.";
   public String tableResetMessage = "The table is set to the last valid position.";
   public String cannotDiscardMessage = "You can't discard a card, therefore the table will be set to the last valid position.";
   public String choosePlayerMessage = "Choose at least one player.";
   public String scoresDeletedMessage = "The scores have been deleted.";
   public String confirmDeleteMessage = "Really delete scores?";
   public String yesLabel = "Yes";
   public String noLabel = "No";
   public String mainMenuLabel = "Main menu";
   public String deleteScoresLabel = "Delete scores";
   /**
    * Built from the label fields when the instance is initialized; fields initialize in
    * declaration order, so the labels above are already set, but reassigning a label later does
    * not change this array.
    */
   public String[] displayMenuItems = new String[]{slowLabel, mediumLabel, fastLabel, musicLabel, backLabel};
   public static String caretChar;
   public static String backtickChar;
   /**
    * Indexed by glyph slot 0-255 as returned by glyphIndex and filled by loadGlyphTables; a slot
    * that no charMap character maps to keeps width 0, so it draws nothing and takes no space.
    */
   public short[] glyphX = new short[256];
   public short[] glyphY = new short[256];
   public short[] glyphWidth = new short[256];
   /**
    * glyphHeight is the clip height of one glyph; lineSpacing is the vertical step between wrapped
    * lines and is also halved for VCENTER anchoring.
    */
   public int glyphHeight = 16;
   public int lineSpacing = 16;
   // characters in the order they appear in the font image
   public String charMap = new StringBuffer()
         .append("abcdefghijklmnopqrstuvwxyz\u00e0\u00e1\u00e2\u00e3\u00e5\u00e6\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f8\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff\u00df\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c     ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c0\u00c1\u00c2\u00c3\u00c5\u00c6\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d8\u00d6\u00d9\u00da\u00db\u00dc\u00dd\u00de\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b       0123456789.,;:!?\u00bf\u00a1'\" \u00ab\u00bb+-=*/()\u00a9&  ")
         .append(RummyCanvas.backtickChar).append(RummyCanvas.caretChar).toString();
   /**
    * The font image is a grid of charsPerRow columns of cellWidth x cellHeight cells; charMap
    * position i sits in column i % 18 and row i / 18, so position 18 starts the second row at
    * source (0, 16).
    */
   public byte charsPerRow = 18;
   public byte cellWidth = 14;
   public byte cellHeight = 16;
   /**
    * One advance width per charMap position, in the same order; loadGlyphTables reads it by
    * position, so it needs at least as many entries as charMap, and zero entries give zero-width
    * glyphs.
    */
   public byte[] glyphAdvances = new byte[]{8, 7, 7, 8, 7, 5, 7, 7, 4, 3, 6, 4, 10, 7, 7, 7, 7, 5, 6, 4, 7, 8, 10, 7, 8, 6, 8, 8, 8, 8, 8,
         12, 8, 7, 7, 7, 7, 7, 4, 4, 4, 4, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 8, 8, 8, 7, 7, 4, 7, 7, 6, 6, 6,
         0, 0, 0, 0, 0, 10, 8, 9, 9, 8, 8, 10, 9, 4, 6, 8, 8, 10, 9, 10, 9, 10, 10, 8, 9, 9, 10, 14, 10, 10, 8, 10,
         10, 10, 10, 10, 14, 10, 9, 8, 8, 8, 8, 4, 4, 4, 4, 10, 9, 10, 10, 10, 10, 10, 10, 9, 9, 9, 9, 10, 8, 10, 9,
         8, 9, 9, 10, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 2, 3, 3, 2, 2, 7, 7, 2, 2, 4, 4, 7,
         7, 8, 5, 7, 6, 5, 4, 4, 11, 8, 0, 4, 10, 10};
   /**
    * Shared generator for every randomInt call; seedRandom either replaces it or reseeds it.
    */
   public static Random random = new Random();
   /**
    * Off-screen image of the screen size, created lazily and recreated when the canvas size
    * changes; paint copies it to the screen.
    */
   public Image backBuffer;
   public int screenWidth;
   public int screenHeight;
   public Image blackFont;
   public Image whiteFont;
   /**
    * Holds Integer ids of pressed keys, oldest first; recordKey adds to it and pollKey removes
    * from it, both while holding this canvas's lock.
    */
   public Vector keyQueue = new Vector();
   // characters above 255 and the font slots they are drawn with
   public static final short[] unicodeChars;
   /**
    * Parallel to unicodeChars: the entry at the same index is the font slot used for that
    * character.
    */
   public static final short[] charCodes;
   /**
    * Non-null only after setMusic(1) has started playback, until setMusic is called with another
    * value.
    */
   public Player musicPlayer;
   public InputStream musicStream;

   /**
    * Cards are packed into an int with the rank in the low four bits and the suit in bits 4-6; for
    * example 59 (0x3B) gives rank 11 and suit 3, which cardName reads as "Jack of Spades".
    */
   public static byte rankOf(int card) {
      return (byte)(card & 15);
   }

   /**
    * Mask 112 (0x70) keeps bits 4-6, and the shift turns them into a suit number from 0 to 7.
    */
   public static byte suitOf(int card) {
      return (byte)((card & 112) >> 4);
   }

   /**
    * Only 1 and -1 take the singular, so 0 and 2 both give "points".
    */
   public static String pluralPoints(int points) {
      return points != -1 && points != 1 ? "points" : "point";
   }

   public final String cardName(int card) {
      byte suit;
      // A Joker is named by its suit alone, whatever its rank bits hold.
      return (suit = suitOf(card)) == 5 ? "a Joker" : rankNames[rankOf(card)] + " " + suitNames[suit];
   }

   public static String gameOrdinal(int number) {
      String prefix = "Start " + number;
      // Numbers ending in 10-19 always take "th", whatever their last digit: 12 gives "Start 12th
      // game", 112 gives "Start 112th game", 21 gives "Start 21st game" and 3 gives "Start 3rd
      // game".
      return ((number % 100 / 10 == 1 ? prefix + "th" : (number % 10 == 1 ? prefix + "st" : (number % 10 == 2 ? prefix + "nd" : (number % 10 == 3 ? prefix + "rd" : prefix + "th"))))) + " game";
   }

   public static void pause(int millis) {
      // A zero or negative delay returns at once; an interrupt is swallowed, so the sleep may end
      // early.
      if (millis > 0) {
         try {
            Thread.sleep(millis);
         } catch (Exception e) {
         }
      }
   }

   public static int randomInt(int bound) {
      // The unsigned shift clears the sign bit, so the value is never negative and the result lies
      // in [0, bound); a bound of zero or less gives 0 instead of a division by zero.
      return bound <= 0 ? 0 : Math.abs(random.nextInt() >>> 1) % bound;
   }

   public static void seedRandom(long seed) {
      // A seed of 0 means a fresh time-seeded generator; any other seed reseeds the shared one, so
      // the same seed repeats the same sequence.
      if (seed == 0L) {
         random = new Random();
      } else {
         random.setSeed(seed);
      }

   }

   public static RecordStore openStore(String name) {
      RecordStore store;

      try {
         // Creates the store if it does not exist; on any failure null is returned, and
         // writeRecord and readRecord report failure for a null store.
         store = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
         store = null;
      }

      if (store == null) {
         new StringBuffer().append("failed to open ").append(name).toString();
      }

      return store;
   }

   /**
    * Always returns null, so a caller can write store = closeStore(store) to drop its reference;
    * close errors are ignored.
    */
   public static RecordStore closeStore(RecordStore store) {
      if (store == null) {
         return null;
      } else {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }

         return null;
      }
   }

   // returns true on failure; index is zero-based, record ids start at 1
   public static boolean writeRecord(RecordStore store, int index, byte[] data) {
      // A null store, for example a failed openStore, counts as a failure.
      if (store == null) {
         return true;
      } else {
         int nextId;

         try {
            nextId = store.getNextRecordID();
         } catch (Exception e) {
            new StringBuffer().append("getNextRecordID failed for id=").append(index).toString();
            return true;
         }

         // Records are written in order: an id below the next id is overwritten and the next id is
         // appended, while a gap fails. With records 1-3 the next id is 4, so index 2 overwrites
         // record 3, index 3 appends record 4 and index 5 fails.
         if (nextId > index + 1) {
            try {
               store.setRecord(index + 1, data, 0, data.length);
            } catch (Exception e) {
               new StringBuffer().append("failed to (set)write record at ").append(index).toString();
               return true;
            }
         } else {
            if (nextId != index + 1) {
               new StringBuffer().append("failed to write record, cause ").append(index).append(" is out of range").toString();
               return true;
            }

            try {
               store.addRecord(data, 0, data.length);
            } catch (Exception e) {
               new StringBuffer().append("failed to (add)write record at ").append(index).toString();
               return true;
            }
         }

         return false;
      }
   }

   // returns true on failure
   public static boolean readRecord(RecordStore store, int index, byte[] buffer) {
      if (store == null) {
         return true;
      } else {
         try {
            // Record ids are index + 1; a missing record or a buffer too small for the record
            // throws, which is reported as a failure.
            store.getRecord(index + 1, buffer, 0);
            return false;
         } catch (Exception e) {
            new StringBuffer().append("failed to get record at ").append(index).toString();
            return true;
         }
      }
   }

   public static Image loadImage(String name) throws Exception {
      // Names are resolved from the root of the application jar.
      return Image.createImage("/" + name);
   }

   /**
    * The clip limits drawing to a width x height window at the destination. The image is shifted
    * so that (srcX, srcY) lands on (destX, destY). Afterwards the clip is reset to the full
    * screen.
    */
   public final void drawImageClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
      g.setClip(destX, destY, width, height);
      g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
      // The clip is reset to the whole screen rather than restored, so any clip the caller had set
      // is lost.
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   public final int stringWidth(String text) {
      return this.measureString(text, false);
   }

   /**
    * Sums the glyph widths of the characters; bold adds one pixel per character because
    * drawAlignedText draws each bold glyph twice, one pixel apart. For example glyphs of width 8
    * and 7 measure 15, or 17 in bold.
    */
   public final int measureString(String text, boolean bold) {
      int width = 0;
      if (text == null) {
         return 0;
      } else {
         int length = text.length();
         for (int pos = 0; pos < length; pos++) {
            width += this.glyphWidth[glyphIndex(text, pos)];
         }

         if (bold) {
            width += length;
         }

         return width;
      }
   }

   public final int measureSubstring(String text, int start, int count) {
      return this.measureSubstringSpaced(text, start, count, false);
   }

   /**
    * The end is clamped to the text length, so start 2 with count 10 on a five-character string
    * measures characters 2-4; bold still adds count pixels.
    */
   public final int measureSubstringSpaced(String text, int start, int count, boolean bold) {
      int width = 0;
      if (text == null) {
         return 0;
      } else {
         int length = text.length();
         int end;
         if ((end = start + count) > length) {
            end = length;
         }

         for (int pos = start; pos < end; pos++) {
            width += this.glyphWidth[glyphIndex(text, pos)];
         }

         if (bold) {
            width += count;
         }

         return width;
      }
   }

   /**
    * A character below 256 is its own slot; a higher one is searched linearly in unicodeChars and
    * mapped through charCodes. An unknown character or a position past the end gives slot 0, which
    * no charMap character fills, and drawWrappedText treats slot 0 as end of text.
    */
   public static final int glyphIndex(String text, int pos) {
      char ch;

      try {
         ch = text.charAt(pos);
      } catch (Exception e) {
         return 0;
      }

      if (ch < 256) {
         return ch;
      } else {
         for (int i = 0; i < unicodeChars.length; ++i) {
            if (unicodeChars[i] == ch) {
               return charCodes[i];
            }
         }

         return 0;
      }
   }

   public final int drawAlignedText(Graphics g, Image font, String text, int x, int y, int anchor, boolean bold, int start) {
      int length = text.length();
      // HCENTER moves x left by half the measured width and RIGHT by the full width; for example
      // right-anchored text 15 pixels wide at x = 100 starts at 85. For a nonzero start the width
      // is measured without the bold extra.
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= (start == 0 ? this.measureString(text, bold) : this.measureSubstring(text, start, text.length() - start)) / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= start == 0 ? this.measureString(text, bold) : this.measureSubstring(text, start, text.length() - start);
      }

      if ((anchor & Graphics.VCENTER) != 0) {
         // VCENTER raises the text by half a line so y marks its middle.
         y -= this.lineSpacing / 2;
      }

      for (int pos = start; pos < length; pos++) {
         int glyph = glyphIndex(text, pos);
         // The clip covers one glyph's width and height at (x, y), and the font image is shifted
         // so the glyph's cell lands there.
         g.setClip(x, y, this.glyphWidth[glyph], this.glyphHeight);
         g.drawImage(font, x - this.glyphX[glyph], y - this.glyphY[glyph], Graphics.TOP | Graphics.LEFT);
         if (bold) {
            // Bold draws the same glyph a second time one pixel to the right, which is the extra
            // pixel per character counted in measureString.
            ++x;
            g.setClip(x, y, this.glyphWidth[glyph], this.glyphHeight);
            g.drawImage(font, x - this.glyphX[glyph], y - this.glyphY[glyph], Graphics.TOP | Graphics.LEFT);
         }

         x += this.glyphWidth[glyph];
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Returns the x just past the last glyph, so a caller can keep drawing on the same line.
      return x;
   }

   public final int drawTextWithOffset(Graphics g, Image font, String text, int x, int y, int maxWidth, int offset, boolean measureOnly) {
      // The offset argument is not passed on; with measureOnly set, nothing is drawn but the line
      // count is still returned.
      return this.drawWrappedText(g, font, text, x, y, maxWidth, measureOnly);
   }

   public final int drawText(Graphics g, Image font, String text, int x, int y, int maxWidth, int offset) {
      // Always draws; the offset argument is not used.
      return this.drawWrappedText(g, font, text, x, y, maxWidth, false);
   }

   // draws text wrapped to maxWidth and returns the number of lines
   public final int drawWrappedText(Graphics g, Image font, String text, int x, int y, int maxWidth, boolean measureOnly) {
      // Scans glyph widths, noting the last space as a break point, and stops a line at a newline,
      // at slot 0, or when the width reaches maxWidth. The line then ends at the last space if
      // there was one, is drawn, and y moves down by lineSpacing. For example, if "ab cd" reaches
      // maxWidth at the space, "ab" is drawn, the space is skipped and "cd" starts the next line.
      int pos = 0;
      int lines = 0;
      if (text == null) {
         return 0;
      } else {
         int nextStart = 0;
         nextLine:
         while (true) {
            int glyph = glyphIndex(text, nextStart);
            while (glyph != 0) {
               int lineStart = pos;
               int lineWidth = 0;
               int breakPos = lineStart;
               while (true) {
                  lineWidth += this.glyphWidth[glyph];
                  if (glyph == 32) {
                     breakPos = pos;
                  }

                  if (glyph == 10) {
                     breakPos = pos;
                     break;
                  }

                  if (glyph == 0) {
                     breakPos = pos;
                     break;
                  }

                  if (lineWidth >= maxWidth) {
                     break;
                  }

                  ++pos;
                  glyph = glyphIndex(text, pos);
               }

               // Without a space to break at, pos stays on the character that filled the width;
               // the substring leaves it out, so that character opens the next line.
               if (breakPos != lineStart) {
                  pos = breakPos;
                  glyph = glyphIndex(text, breakPos);
               }

               if (!measureOnly) {
                  this.drawAlignedText(g, font, text.substring(lineStart, pos), x, y, Graphics.TOP | Graphics.LEFT, false, 0);
               }

               ++lines;
               y += this.lineSpacing;
               // A space or newline ending the line is consumed; after a width break the same
               // glyph continues the loop, and slot 0 at the end ends it.
               if (glyph == 10 || glyph == 32) {
                  ++pos;
                  nextStart = pos;
                  continue nextLine;
               }
            }

            return lines;
         }
      }
   }

   /**
    * Each charMap position i gives its slot the source cell (14 * (i % 18), 16 * (i / 18)) and the
    * advance glyphAdvances[i]; 's' at position 18 gets (0, 16) and width 6. A character listed
    * twice keeps its later cell. Both tables are then set to null, so a second call would fail
    * with a NullPointerException.
    */
   public final void loadGlyphTables() {
      System.out.println("Le\u017cy " + glyphIndex("\u017c", 0));
      System.out.println("Le\u017cy " + (int) "\u017c".charAt(0));
      for (int i = 0; i < this.charMap.length(); ++i) {
         int glyph = glyphIndex(this.charMap, i);
         this.glyphX[glyph] = (short) (this.cellWidth * (i % this.charsPerRow));
         this.glyphY[glyph] = (short) (this.cellHeight * (i / this.charsPerRow));
         this.glyphWidth[glyph] = this.glyphAdvances[i];
      }

      this.charMap = null;
      this.glyphAdvances = null;
   }

   public final void createBackBuffer() {
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      // The old buffer is dropped and collected before allocating, so two full-screen images need
      // not exist at the same time.
      this.backBuffer = null;
      System.gc();
      this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
   }

   public RummyCanvas() {
      // false keeps keyPressed and keyReleased events flowing, which recordKey depends on.
      super(false);
      this.setFullScreenMode(true);
      // Must run here, before any text is measured or drawn, because the glyph tables start all
      // zero.
      this.loadGlyphTables();
   }

   public final Graphics getBackBufferGraphics() {
      if (this.backBuffer == null) {
         this.createBackBuffer();
      }

      // Each call returns a new Graphics in its default state, so clips and colours set on an
      // earlier one do not carry over.
      return this.backBuffer.getGraphics();
   }

   public final void flushScreen() {
      this.repaint();
      // serviceRepaints blocks until paint has run, so the game thread's drawing is on screen
      // before it continues.
      this.serviceRepaints();
   }

   public void paint(Graphics g) {
      // On the first paint the screen is filled with a colour while the buffer is created, then
      // cleared to black.
      if (this.backBuffer == null) {
         g.setColor(11974314);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         this.createBackBuffer();
         g.setColor(0);
         g.fillRect(0, 0, this.screenWidth + 1, this.screenHeight + 1);
      }

      // A change in canvas size, for example after full-screen mode takes effect, replaces the
      // buffer with a new blank one.
      if (this.screenWidth != this.getWidth() || this.screenHeight != this.getHeight()) {
         this.createBackBuffer();
      }

      g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      // renderFrame draws straight onto the screen Graphics after the buffer is copied, so its
      // output is not kept in the buffer.
      this.renderFrame(g);
   }

   // direction 1 = pressed, -1 = released, 0 = keyCode is already an internal key id
   public final synchronized int recordKey(int direction, int keyCode) {
      int key;
      // Direction 0 takes keyCode as an id that is already mapped and treats it as a press.
      if (direction == 0) {
         key = keyCode;
         direction = 1;
      } else {
         String keyName;

         try {
            // The key name is used only to recognize soft keys; if the lookup fails, a name that
            // matches no soft-key prefix is used instead.
            keyName = this.getKeyName(keyCode);
         } catch (Exception e) {
            keyName = "Crash";
         }

         int gameAction;

         try {
            gameAction = this.getGameAction(keyCode);
         } catch (Exception e) {
            gameAction = -999;
         }

         // Number keys are matched first, so 2, 4, 6, 8 and 5 give the same ids 7, 5, 6, 8 and 1
         // as Up, Left, Right, Down and Fire.
         switch(keyCode) {
         case KEY_POUND:
            key = 20;
            break;
         case KEY_STAR:
            key = 19;
            break;
         case KEY_NUM0:
            key = 9;
            break;
         case KEY_NUM1:
            key = 10;
            break;
         case KEY_NUM2:
            key = 7;
            break;
         case KEY_NUM3:
            key = 12;
            break;
         case KEY_NUM4:
            key = 5;
            break;
         case KEY_NUM5:
            key = 1;
            break;
         case KEY_NUM6:
            key = 6;
            break;
         case KEY_NUM7:
            key = 16;
            break;
         case KEY_NUM8:
            key = 8;
            break;
         case KEY_NUM9:
            key = 18;
            break;
         default:
            // Keys whose name starts with Soft or SOFT map by code: -1 and -6 give 2, -4 and -7
            // give 3.
            if (keyName.startsWith("Soft") || keyName.startsWith("SOFT")) {
               if (keyCode == -1) {
                  key = 2;
                  break;
               }

               if (keyCode == -4) {
                  key = 3;
                  break;
               }

               if (keyCode == -6) {
                  key = 2;
                  break;
               }

               if (keyCode == -7) {
                  key = 3;
                  break;
               }
            }

            switch(gameAction) {
            case UP:
               key = 7;
               break;
            case LEFT:
               key = 5;
               break;
            case 3:
            case 4:
            case 7:
            default:
               // Any other key falls back to a table of raw key codes, and 0 means unrecognized.
               key = keyCode == -6 ? 2 : (keyCode == -7 ? 3 : (keyCode == -8 ? 4 : (keyCode == -21 ? 2 : (keyCode == -22 ? 3 : (keyCode == -5 ? 1 : (keyCode == -202 ? 2 : (keyCode == -203 ? 3 : 0)))))));
               break;
            case RIGHT:
               key = 6;
               break;
            case DOWN:
               key = 8;
               break;
            case FIRE:
               key = 1;
            }
         }
      }

      // Id 2 is folded into 1, so every key that maps to 2 acts exactly like Fire or 5.
      if (key == 2) {
         key = 1;
      }

      // Releases give a negative product and unrecognized keys give 0, so only presses with a
      // nonzero id are queued.
      if (direction * key > 0) {
         this.keyQueue.addElement(new Integer(direction * key));
      }

      try {
         // Runs even when nothing was queued, so a release ends a timed pollKey wait early with 0,
         // while an untimed wait just loops.
         this.notify();
      } catch (Exception e) {
         new StringBuffer().append("notifyoops:").append(e).toString();
      }

      // The mapped id is returned for releases too, even though they are not queued.
      return key;
   }

   // timeout -1 waits until a key arrives, a positive timeout waits at most that many milliseconds
   public final synchronized int pollKey(boolean keepQueued, int timeout) {
      // Unless keepQueued is set, keys pressed before this call are discarded, so only newer
      // presses count.
      if (!keepQueued) {
         this.keyQueue.removeAllElements();
      }

      if (timeout == -1) {
         // The loop goes back to waiting after every wake-up that leaves the queue empty.
         while(this.keyQueue.isEmpty()) {
            try {
               this.wait();
            } catch (Exception e) {
            }
         }
      } else if (timeout > 0 && this.keyQueue.isEmpty()) {
         try {
            this.wait(timeout);
         } catch (Exception e) {
         }
      }

      if (this.keyQueue.isEmpty()) {
         return 0;
      } else {
         // The oldest press is returned first.
         int key = ((Integer)this.keyQueue.elementAt(0)).intValue();
         this.keyQueue.removeElementAt(0);
         return key;
      }
   }

   public void keyPressed(int keyCode) {
      this.recordKey(1, keyCode);
   }

   public void keyReleased(int keyCode) {
      this.recordKey(-1, keyCode);
   }

   // returns 0 if the music could not be started
   public final int setMusic(int state) {
      // State 1 starts /music.mid looping without end if no player exists, and any other value
      // closes the player; the return value is the state actually reached, 0 if starting failed.
      if (state == 1) {
         if (musicPlayer == null) {
            try {
               this.musicStream = this.getClass().getResourceAsStream("/music.mid");
               musicPlayer = Manager.createPlayer(this.musicStream, "audio/midi");
               musicPlayer.setLoopCount(-1);
               musicPlayer.start();
            } catch (Exception e) {
               // A player that was created but failed to start is closed so it does not keep its
               // resources.
               if (musicPlayer != null) {
                  musicPlayer.close();
               }
               musicPlayer = null;
               state = 0;
            }
         }
      } else if (musicPlayer != null) {
         musicPlayer.close();
         musicPlayer = null;
      }

      return state;
   }

   /**
    * Called from paint on the UI thread after the back buffer has been copied to the screen.
    */
   public abstract void renderFrame(Graphics g);

   /**
    * The game loop, run on the background thread that Main starts.
    */
   public abstract void run();

   static {
      // Static initialization finishes before any instance exists, so charMap's appends always see
      // these two characters.
      caretChar = "^";
      backtickChar = "`";
      // The two tables must be the same length, since glyphIndex indexes charCodes with the
      // position found here; 380 is at position 51 and is drawn with slot 142.
      unicodeChars = new short[]{258, 259, 260, 261, 262, 263, 268, 269, 270, 271, 272, 273, 280, 281, 282, 283, 313, 314, 317, 318, 321, 322, 323, 324, 327, 328, 336, 337, 338, 339, 340, 341, 344, 345, 346, 347, 350, 351, 352, 353, 354, 355, 356, 357, 366, 367, 368, 369, 377, 378, 379, 380, 381, 382, 8211, 8217, 8220, 8221, 8222, 8482};
      charCodes = new short[]{1, 2, 3, 4, 5, 6, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 24, 25, 26, 27, 28, 29, 30, 31, 36, 65, 91, 92, 93, 94, 96, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150};
   }
}
