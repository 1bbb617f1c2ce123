/*
 * Runs one side of a two-player mine-digging match on an 8x8 board drawn in a 208x208 area. init
 * reads the local seat, face and name, and handleMessages applies server text messages to the
 * board, scores, turn and state. paint redraws everything from that state on each frame. state
 * goes from 100 (waiting) to 1 (players slide in), 2 (faces move to the corners), 3 (play) and 4
 * (result); drawPlayers advances 1 and 2, "<*>1" enters 1 or 100, and "<*>win" enters 4. Local
 * digs and bombs change cells first and then send "d", "b", "~over" or "win", while the opponent's
 * moves arrive as "<*>d" and "<*>b" and use the same cell helpers, so any change to the cell
 * encoding must be matched in drawCell, countAdjacent, reveal and dropBomb.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Screen {
   // 1 or 2, the seat of the local player
   private int playerId = 0;
   private String myFace = null;
   private String opponentFace = null;
   private String myName = null;
   private String opponentName = null;
   private boolean won = false;
   /**
    * Public phase value: 100 waiting, 1 and 2 intro animation, 3 play, 4 result; each draw helper
    * checks it itself.
    */
   public int state = 0;
   /**
    * Pixel offset for the intro animation, set back to 0 when state 1 or 2 finishes.
    */
   private int animOffset = 0;
   // -1 hidden, -11 hidden mine, -2 and 2..10 revealed (adjacent mines + 2), 11/12 mine found by a player
   private int[] cells;
   private Image background;
   private Image mineImage;
   private Image bombImage;
   private Image vsImage;
   private Image cursorImage;
   private Image iWinImage;
   private Image iLoseImage;
   private Image winImage;
   private Image loseImage;
   /**
    * Steps 0..10 of the result slide-in; reaching 10 frees the dialog, and the prompt follows on a
    * later paint.
    */
   private int resultFrame = 0;
   /**
    * Board index 0..63 with row cursor/8 and column cursor%8; the start value 27 is row 3, column
    * 3.
    */
   private int cursor = 0;
   private boolean myTurn = false;
   /**
    * scores[0] belongs to seat 1 and scores[1] to seat 2: a local find adds to scores[playerId-1],
    * and an opponent find adds to scores[2-playerId].
    */
   private int[] scores = new int[2];
   private int boardX = 0;
   private int boardY = 0;
   /**
    * Makes drawResult show the replay prompt only once per result; "<*>1" sets it back to true.
    */
   private boolean promptPending = true;
   /**
    * Set by "<*>score"; when non-null it replaces the fixed question in the replay prompt.
    */
   private String scoreText = null;
   /**
    * x position of the tip that is scrolling; it starts at the right edge (208) and moves 5 px
    * left on each paint.
    */
   public int tipX = 208;
   /**
    * Queue of tip texts; only element 0 is drawn, and it is removed once it has left the screen.
    */
   public Vector tips = new Vector();

   /**
    * This field and the three below are filled by "<*>phiz" messages and drawn by drawPhiz during
    * state 1.
    */
   private String myScore = "";
   private String opponentScore = "";
   private String[] myPhiz = new String[5];
   private String[] opponentPhiz = new String[5];
   /**
    * Holds whichever line drawWaiting is drawing at the moment.
    */
   public String message = null;

   /**
    * Images are loaded once here; bombImage is loaded again for each round because using the bomb
    * sets it to null.
    */
   public BattleScreen() {
      this.cells = new int[64];
      this.background = Main.loadImage("bei");
      this.mineImage = Main.loadImage("mine");
      Main.loadImage("numb");
      this.bombImage = Main.loadImage("bomb");
      this.cursorImage = Main.loadImage("s");
      this.iWinImage = Main.loadImage("iwin");
      this.iLoseImage = Main.loadImage("ilose");
      this.winImage = Main.loadImage("win");
      this.loseImage = Main.loadImage("lose");
      this.vsImage = Main.loadImage("vs");
   }

   /**
    * Splits args on single spaces and uses parts 1, 2 and 3 as seat, face and name; part 0 is
    * ignored. For "x 2 03 Bob" this gives playerId 2, myFace "03", myName "Bob". Fewer than four
    * parts makes elementAt throw, a seat that is not a number makes parseInt throw, and two spaces
    * in a row give an empty field.
    */
   public final void init(String args) {
      Vector parts = new Vector();
      int start = 0;

      int i;
      for(i = 0; i < args.length(); ++i) {
         if(args.charAt(i) == ' ') {
            parts.addElement(args.substring(start, i));
            start = i + 1;
         }
      }

      parts.addElement(args.substring(start));
      this.playerId = Integer.parseInt((String)parts.elementAt(1));
      this.myFace = (String)parts.elementAt(2);
      this.myName = (String)parts.elementAt(3);
      this.scores[0] = 0;
      this.scores[1] = 0;
      this.boardX = 40;
      this.boardY = 61;
      this.cursor = 27;

      for(i = 0; i < 64; ++i) {
         this.cells[i] = -1;
      }

      // Stays in the waiting state until a "<*>1" message starts a round.
      this.state = 100;
   }

   /**
    * mineImage is a strip of 16-px frames. Clipping to one 16x16 cell and shifting the image left
    * by value*16 shows only frame value, so a count of 3 (stored as 5) draws the image at x-80.
    * Any negative value, hidden mines included, shows as a hidden tile. -2 never reaches here,
    * because reveal replaces it with 2 in the same call.
    */
   private void drawCell(Graphics g, int x, int y, int value, int cell) {
      if(value < 0) {
         // hidden cells use a checkerboard pattern
         value = 0;
         // Picks frame 1 when row and column parity match, so cell 0 (row 0, col 0) and cell 9
         // (row 1, col 1) use frame 1, while cell 1 uses frame 0.
         if(cell / 8 % 2 == 0 && cell % 8 % 2 == 0 || cell / 8 % 2 == 1 && cell % 8 % 2 != 0) {
            value = 1;
         }
      }

      g.setClip(x, y, 16, 16);
      g.drawImage(this.mineImage, x - value * 16, y, 20);
   }

   /**
    * style is playerId-1, so seat 1 uses cursor frame 4 and seat 2 uses frame 1. Each frame is 20
    * px wide and sits 2 px outside the 16-px cell. On the local turn the frame steps through three
    * neighbours by Main.frame%3; for example, seat 2 with Main.frame%3 == 2 uses frame 3 and
    * shifts the image 60 px left. On the opponent's turn the frame stays fixed.
    */
   private void drawCursor(Graphics g, int cell, int style) {
      if(this.state == 3) {
         int frame = style == 0 ? style + 4 : style;

         if(this.myTurn) {
            g.setClip(this.boardX - 2 + cell % 8 * 16, this.boardY - 2 + cell / 8 * 16, 20, 20);
            g.drawImage(this.cursorImage, this.boardX - 2 + cell % 8 * 16 - (frame + Main.frame % 3) * 20, this.boardY - 2 + cell / 8 * 16, 20);
         } else {
            g.setClip(this.boardX - 2 + cell % 8 * 16, this.boardY - 2 + cell / 8 * 16, 20, 20);
            g.drawImage(this.cursorImage, this.boardX - 2 + cell % 8 * 16 - frame * 20, this.boardY - 2 + cell / 8 * 16, 20);
         }
      }

   }

   /**
    * While resultFrame counts 0 to 10, the two face banners slide in from opposite edges, and the
    * outcome image drops from y=5 (20+0*6-15) to y=65 (20+10*6-15). Which banner slides from the
    * left depends on won.
    */
   private void drawResult(Graphics g) {
      if(this.state == 4) {
         g.setClip(0, 0, 208, 208);
         if(this.won) {
            g.drawImage(this.iWinImage, this.resultFrame, 15, 20);
            g.drawImage(this.iLoseImage, 208 - this.resultFrame - this.iLoseImage.getWidth(), 168 - this.iLoseImage.getHeight() - 24, 20);
            g.drawImage(this.winImage, (208 - this.winImage.getWidth()) / 2, 20 + this.resultFrame * 6 - 15, 20);
         } else {
            g.drawImage(this.iWinImage, 208 - this.resultFrame - this.iWinImage.getWidth(), 15, 20);
            g.drawImage(this.iLoseImage, this.resultFrame, 168 - this.iLoseImage.getHeight() - 24, 20);
            g.drawImage(this.loseImage, (208 - this.loseImage.getWidth()) / 2, 20 + this.resultFrame * 6 - 15, 20);
         }

         if(this.resultFrame < 10) {
            ++this.resultFrame;
            if(this.resultFrame == 10) {
               Main.dialog.busy = false;
            }
         } else if(this.promptPending) {
            if(this.scoreText == null) {
               Main.dialog.show("<pmg(c:[\u001bcon]\u518d\u6765|[end]\u7ed3\u675f)>\u662f\u5426\u518d\u73a9\u4e00\u5c40?");
            } else {
               Main.dialog.show("<pmg(c:[\u001bcon]\u518d\u6765|[end]\u7ed3\u675f)>" + this.scoreText);
            }

            this.promptPending = false;
         }

      }
   }

   /**
    * A face string is read as two digits, first*9 + second, so "12" gives index 11; a missing face
    * uses index 0.
    */
   private void drawPlayers(Graphics g) {
      int myFaceIndex = 0;
      int opponentFaceIndex = 0;
      if(this.myFace != null) {
         myFaceIndex = (this.myFace.charAt(0) - '0') * 9 + this.myFace.charAt(1) - '0';
      }

      if(this.opponentFace != null) {
         opponentFaceIndex = (this.opponentFace.charAt(0) - '0') * 9 + this.opponentFace.charAt(1) - '0';
      }

      // The two players slide 5 px per paint toward each other; animOffset passes 149 on the 30th
      // paint, at 150. Then the paint thread sleeps for one second before switching to state 2.
      if(this.state == 1) {
         g.setColor(0, 0, 0);
         this.animOffset += 5;
         Main.drawFace(g, this.animOffset, (208 - this.vsImage.getHeight()) / 2 - 16 - 10, myFaceIndex);
         g.drawString(this.myName, this.animOffset - Font.getDefaultFont().stringWidth(this.myName), (208 - this.vsImage.getHeight()) / 2 - 16 - 10, 20);
         Main.drawFace(g, 208 - this.animOffset, (208 + this.vsImage.getHeight()) / 2 + 10, opponentFaceIndex);
         g.drawString(this.opponentName, 208 - this.animOffset + 18, (208 + this.vsImage.getHeight()) / 2 + 10, 20);
         g.drawImage(this.vsImage, (208 - this.vsImage.getWidth()) / 2, (208 - this.vsImage.getHeight()) / 2, 20);
         this.drawPhiz(g, this.animOffset, (208 - this.vsImage.getHeight()) / 2 - 16 - 10, (208 + this.vsImage.getHeight()) / 2 + 10);
         if(this.animOffset >= 149) {
            try {
               Thread.sleep(1000L);
            } catch (Exception e) {
            }

            this.state = 2;
            this.animOffset = 0;
         }
      } else if(this.state == 2) {
         this.animOffset += 3;
         Main.drawFace(g, 104 - this.animOffset + 17, (208 - this.vsImage.getHeight()) / 2 - 11 - this.animOffset, myFaceIndex);
         Main.drawFace(g, 104 + this.animOffset - 33, (208 + this.vsImage.getHeight()) / 2 - this.animOffset - 20, opponentFaceIndex);
         if(this.animOffset >= 69) {
            this.state = 3;
            this.animOffset = 0;
         }
      } else {
         if(this.myFace != null) {
            Main.drawFace(g, 52, 19, myFaceIndex);
         }

         if(this.opponentFace != null) {
            Main.drawFace(g, 140, 19, opponentFaceIndex);
         }
      }

   }

   /**
    * Draws only while no opponent has joined. It draws two lines centred on x=104, one just above
    * and one just below y=104, each on a white box as wide as the text.
    */
   private void drawWaiting(Graphics g) {
      if(this.opponentName == null) {
         this.message = "\u8bf7\u7b49\u5f85\u522b\u7684\u670b\u53cb\u52a0\u5165\u6e38\u620f";
         g.setColor(0xFFFFFF);
         g.fillRect(104 - Main.font.stringWidth(this.message) / 2, 104 - Main.fontHeight, Main.font.stringWidth(this.message), Main.fontHeight);
         g.setColor(0);
         g.drawString(this.message, 104 - Main.font.stringWidth(this.message) / 2, 104 - Main.fontHeight, 20);
         this.message = "\u6309\u5de6\u952e\u5c0f\u83dc\u5355\u53ef\u8fb9\u6253\u8fb9\u804a";
         g.setColor(0xFFFFFF);
         g.fillRect(104 - Main.font.stringWidth(this.message) / 2, 104, Main.font.stringWidth(this.message), Main.fontHeight);
         g.setColor(0);
         g.drawString(this.message, 104 - Main.font.stringWidth(this.message) / 2, 104, 20);
      }

   }

   /**
    * Drawing order sets the layers: background first, board and cursor after, and the scrolling
    * tip last so it is on top.
    */
   public final void paint(Graphics g) {
      g.setClip(0, 0, 208, 208);
      g.drawImage(this.background, 0, 0, 20);
      if(this.state == 100) {
         this.drawPlayers(g);
         this.drawWaiting(g);
      }

      if(this.bombImage != null) {
         g.drawImage(this.bombImage, 5, 137, 20);
      }

      // The local player's score is always on the left: seat 1 shows scores[0] there and seat 2
      // shows scores[1].
      if(this.playerId == 1) {
         Main.drawDigits(g, this.boardX - 7, this.boardY - 40, Integer.toString(this.scores[0]), 1);
         Main.drawDigits(g, this.boardX + 137, this.boardY - 40, Integer.toString(this.scores[1]), 1);
      } else {
         Main.drawDigits(g, this.boardX - 7, this.boardY - 40, Integer.toString(this.scores[1]), 1);
         Main.drawDigits(g, this.boardX + 137, this.boardY - 40, Integer.toString(this.scores[0]), 1);
      }

      this.drawPlayers(g);
      int i;
      if(this.state == 3) {
         for(i = 0; i < this.cells.length; ++i) {
            this.drawCell(g, this.boardX + i % 8 * 16, this.boardY + i / 8 * 16, this.cells[i], i);
         }
      }

      this.drawCursor(g, this.cursor, this.playerId - 1);
      this.drawTurn(g);
      this.drawResult(g);
      // scroll the first pending tip across the screen
      if(!this.tips.isEmpty()) {
         // The tip keeps scrolling until it is fully past the left edge; a 100-px tip is drawn on
         // about 62 paints (from 208 down to below -100 in 5-px steps). It is then removed, and
         // tipX goes back to 208 for the next tip.
         if(this.tipX > -Main.font.stringWidth(this.tips.elementAt(0).toString())) {
            g.setClip(0, 0, 208, 208);
            g.setColor(0xFFFFFF);
            g.fillRect(this.tipX, 104 - Main.fontHeight / 2, Main.font.stringWidth(this.tips.elementAt(0).toString()), Main.fontHeight);
            g.setColor(0);
            g.drawString(this.tips.elementAt(0).toString(), this.tipX, 104 - Main.fontHeight / 2, 20);
            this.tipX -= 5;
         } else {
            this.tipX = 208;
            this.tips.removeElementAt(0);
         }
      }

   }

   /**
    * Removes each message that handleMessage consumed (non-zero result). The --i after a removal
    * stops the next message from being skipped. A negative result (screen closed) ends the loop
    * and leaves later messages in the vector. Messages that return 0 stay queued for other
    * handlers.
    */
   public final byte handleMessages(Vector messages) {
      int i;
      for(i = 0; i < messages.size(); ++i) {
         byte handled = this.handleMessage((String)messages.elementAt(i));
         if(handled != 0) {
            messages.removeElementAt(i);
            if(handled < 0) {
               break;
            }

            --i;
         }
      }

      return 0;
   }

   /**
    * Returns 1 when the message is consumed, 0 when it is left in the queue, and -1 when the
    * screen closes. The checks for "<*>phiz ", "<*> tip:", "<*>win", "<*>1" and "<*>score" must
    * run before the single-character dispatch on charAt(3), which would otherwise take those
    * messages.
    */
   private byte handleMessage(String msg) {
      if(msg.startsWith("<*>phiz ")) {
         Vector parts = new Vector();
         int start = 0;

         int i;
         for(i = 0; i < msg.length(); ++i) {
            if(msg.charAt(i) == ' ') {
               parts.addElement(msg.substring(start, i));
               start = i + 1;
            }
         }

         parts.addElement(msg.substring(start));
         // Expected form: "<*>phiz myScore oppScore myList oppList", for example "<*>phiz 5 3
         // {@12}{@a3} {@04}".
         this.myScore = String.valueOf(parts.elementAt(1));
         this.opponentScore = String.valueOf(parts.elementAt(2));
         String myList = String.valueOf(parts.elementAt(3));
         String opponentList = String.valueOf(parts.elementAt(4));
         parts.removeAllElements();
         start = 0;

         // Lists split on '}'. Text after the last '}' is dropped, each entry loses its
         // first two characters, and at most 5 are kept. Slots past a shorter list keep their
         // earlier values.
         for(i = 0; i < myList.length(); ++i) {
            if(myList.charAt(i) == '}') {
               parts.addElement(myList.substring(start, i));
               start = i + 1;
            }
         }

         parts.addElement(myList.substring(start));

         int j;
         // Worked case: "{@12}{@a3}" splits into "{@12", "{@a3" and a trailing "", which is left
         // out; dropping two characters from each keeps "12" and "a3".
         for(j = 0; j < parts.size() - 1 && j < this.myPhiz.length; ++j) {
            this.myPhiz[j] = String.valueOf(parts.elementAt(j)).substring(2);
         }

         // With this exact list the opponent's phiz slots are left unchanged, but the message
         // still counts as consumed.
         if(opponentList.equals("{@rb}")) {
            return 1;
         }

         parts.removeAllElements();
         start = 0;

         for(i = 0; i < opponentList.length(); ++i) {
            if(opponentList.charAt(i) == '}') {
               parts.addElement(opponentList.substring(start, i));
               start = i + 1;
            }
         }

         parts.addElement(opponentList.substring(start));

         for(j = 0; j < parts.size() - 1 && j < this.opponentPhiz.length; ++j) {
            this.opponentPhiz[j] = String.valueOf(parts.elementAt(j)).substring(2);
         }

         for(i = 0; i < this.opponentPhiz.length; ++i) {
            System.out.println(this.opponentPhiz[i]);
         }

         return 1;
      } else if(msg.startsWith("<*> tip:")) {
         // Queues the text after the 8-character "<*> tip:" prefix for scrolling.
         this.tips.addElement(msg.substring(8, msg.length()));
         return 1;
      } else if(msg.equals("con")) {
         Main.send("con");
         this.myTurn = false;
         this.state = 100;
         return 1;
      } else {
         String cellText;
         int i;
         if(msg.startsWith("<*>")) {
            if(msg.startsWith("<*>win")) {
               // The winning seat follows "<*>win"; for example, "<*>win2" sets won only when
               // playerId is 2.
               this.won = msg.substring(6).equals(Integer.toString(this.playerId));

               this.state = 4;
               return 1;
            } else if(msg.startsWith("<*>1")) {
               this.scores[0] = 0;
               this.scores[1] = 0;
               this.boardX = 40;
               this.boardY = 61;
               this.cursor = 27;

               for(i = 0; i < 64; ++i) {
                  this.cells[i] = -1;
               }

               this.scoreText = null;
               this.resultFrame = 0;
               this.animOffset = 0;
               this.bombImage = Main.loadImage("bomb");
               this.promptPending = true;
               // A bare "<*>1" means no opponent yet, so the screen waits. Otherwise it is read as
               // "<*>1 face ... name"; for example, "<*>1 07 Ann" gives face "07" and name "Ann"
               // and starts the intro. A space must follow index 5.
               if(msg.length() == 4) {
                  this.state = 100;
                  this.opponentFace = null;
                  this.opponentName = null;
               } else {
                  this.opponentFace = msg.substring(5, msg.indexOf(' ', 5));
                  this.opponentName = msg.substring(msg.lastIndexOf(' ') + 1);
                  this.state = 1;
               }

               return 1;
            } else if(msg.startsWith("<*>score")) {
               // Keeps the text after the 9-character "<*>score " prefix for the replay prompt.
               this.scoreText = msg.substring(9);
               return 1;
            } else {
               char type;
               // 'm' carries the mine list, which starts at index 7.
               if((type = msg.charAt(3)) == 'm') {
                  this.placeMines(msg.substring(7));
                  return 1;
               } else if(type == 'd') {
                  // the opponent dug a cell
                  cellText = msg.substring(4);
                  int dug = Integer.parseInt(cellText);
                  if(dug < 0 || dug >= this.cells.length) {
                     return 1;
                  }

                  if(this.cells[Integer.parseInt(cellText)] == -11) {
                     this.cells[Integer.parseInt(cellText)] = 11 + this.playerId % 2;
                     ++this.scores[2 - this.playerId];
                  } else {
                     this.countAdjacent(Integer.parseInt(cellText));
                     // A stored 2 means no adjacent mines. It is set to -2 because reveal only
                     // acts on negative cells, which lets reveal start the flood-fill from here.
                     if(this.cells[Integer.parseInt(cellText)] == 2) {
                        this.cells[Integer.parseInt(cellText)] = -2;
                        this.reveal(Integer.parseInt(cellText));
                     }
                  }

                  return 1;
               } else if(type == 'b') {
                  // The opponent's bomb; dropBomb sees myTurn false, so it credits the opponent
                  // and sends nothing.
                  int bombCell = Integer.parseInt(msg.substring(4));
                  if(bombCell >= 0 && bombCell < this.cells.length) {
                     this.dropBomb(bombCell);
                  }

                  return 1;
               } else if(type == 't') {
                  // "<*>t" is followed by the seat whose turn it is; any other seat clears myTurn.
                  this.myTurn = false;
                  if(msg.substring(4).equals(Integer.toString(this.playerId))) {
                     this.myTurn = true;
                  }

                  return 1;
               } else {
                  // 'e' sends "end" but returns 0, leaving the message queued. 'Q' means the
                  // opponent left. 'x' closes the screen.
                  if(type == 'e') {
                     Main.send("end");
                  } else {
                     if(type == 'Q') {
                        Main.dialog.show("<pmg(c:[exit2]\u7ed3\u675f|[\u001b])>\u5bf9\u65b9\u9000\u51fa,\u662f\u5426\u7ee7\u7eed?");
                        return 1;
                     }

                     if(type == 'x') {
                        Main.currentScreen = null;
                        System.gc();
                        return -1;
                     }
                  }

                  return 0;
               }
            }
         } else {
            return 0;
         }
      }
   }

   // uncovers the cell and its eight neighbours at once
   private void dropBomb(int cell) {
      // owner is a scores index and the marker offset. On the local turn it is playerId/2, so seat
      // 1 gives 0 (marker 11) and seat 2 gives 1 (marker 12). On the opponent's turn playerId%2
      // gives the other seat.
      int owner = this.playerId / 2;
      if(!this.myTurn) {
         owner = this.playerId % 2;
      }

      // Acts only during play. Edge guards keep the eight neighbours on the board; cell 8 (col 0)
      // skips the left column. Only hidden neighbours (<0) change, while the centre is recounted
      // even if revealed, unless it is a found mine (11 or 12).
      if(this.state == 3) {
         if(this.cells[cell] == -11) {
            this.cells[cell] = 11 + owner;
            ++this.scores[owner];
         } else if(this.cells[cell] < 11) {
            this.countAdjacent(cell);
         }

         // Unlike a dig, a neighbour with no adjacent mines only becomes 2 here and does not
         // flood-fill.
         if(cell % 8 != 0 && this.cells[cell - 1] < 0) {
            if(this.cells[cell - 1] == -11) {
               this.cells[cell - 1] = 11 + owner;
               ++this.scores[owner];
            } else {
               this.countAdjacent(cell - 1);
            }
         }

         if(cell % 8 != 7 && this.cells[cell + 1] < 0) {
            if(this.cells[cell + 1] == -11) {
               this.cells[cell + 1] = 11 + owner;
               ++this.scores[owner];
            } else {
               this.countAdjacent(cell + 1);
            }
         }

         if(cell >= 8 && this.cells[cell - 8] < 0) {
            if(this.cells[cell - 8] == -11) {
               this.cells[cell - 8] = 11 + owner;
               ++this.scores[owner];
            } else {
               this.countAdjacent(cell - 8);
            }
         }

         if(cell < 56 && this.cells[cell + 8] < 0) {
            if(this.cells[cell + 8] == -11) {
               this.cells[cell + 8] = 11 + owner;
               ++this.scores[owner];
            } else {
               this.countAdjacent(cell + 8);
            }
         }

         if(cell % 8 != 0 && cell > 7 && this.cells[cell - 8 - 1] < 0) {
            if(this.cells[cell - 8 - 1] == -11) {
               this.cells[cell - 8 - 1] = 11 + owner;
               ++this.scores[owner];
            } else {
               this.countAdjacent(cell - 8 - 1);
            }
         }

         if(cell % 8 != 7 && cell > 7 && this.cells[cell - 8 + 1] < 0) {
            if(this.cells[cell - 8 + 1] == -11) {
               this.cells[cell - 8 + 1] = 11 + owner;
               ++this.scores[owner];
            } else {
               this.countAdjacent(cell - 8 + 1);
            }
         }

         if(cell % 8 != 0 && cell < 56 && this.cells[cell + 8 - 1] < 0) {
            if(this.cells[cell + 8 - 1] == -11) {
               this.cells[cell + 8 - 1] = 11 + owner;
               ++this.scores[owner];
            } else {
               this.countAdjacent(cell + 8 - 1);
            }
         }

         if(cell % 8 != 7 && cell < 56 && this.cells[cell + 8 + 1] < 0) {
            if(this.cells[cell + 8 + 1] == -11) {
               this.cells[cell + 8 + 1] = 11 + owner;
               ++this.scores[owner];
            } else {
               this.countAdjacent(cell + 8 + 1);
            }
         }

         // The local bomb is used up by setting bombImage to null, which blocks KEY_NUM1 for the
         // rest of the round. checkWin may clear myTurn, and then "~over" is not sent after "win".
         if(this.myTurn) {
            this.bombImage = null;
            Main.send("b" + cell);
            this.checkWin();
            if(this.myTurn) {
               Main.send("~over");
            }
         }

      }
   }

   /**
    * During play, shows the turn text on a white box: on the left for the local turn, on the right
    * for the opponent's. The clip keeps the fill to the font height plus 2 px, though the fillRect
    * asks for 30.
    */
   private void drawTurn(Graphics g) {
      if(this.state == 3) {
         if(this.myTurn) {
            g.setClip(34, 39, 50, Main.fontHeight + 2);
            g.setColor(0xFFFFFF);
            g.fillRect(34, 39, 50, 30);
            g.setColor(0);
            g.drawString("\u4f60\u6316\u5b9d\u4e2d...", 36, 40, 20);
         } else {
            g.setClip(116, 39, 60, Main.fontHeight + 2);
            g.setColor(0xFFFFFF);
            g.fillRect(116, 39, 60, 30);
            g.setColor(0);
            g.drawString("\u5bf9\u65b9\u6316\u5b9d\u4e2d...", 118, 40, 20);
         }

      }
   }

   /**
    * Board keys act only on the local turn during play. Always returns -1000.
    */
   public final int keyPressed(int key) {
      if(this.myTurn && this.state == 3) {
         switch(Main.canvas.getGameAction(key)) {
         case Canvas.UP:
            // Up and down wrap around the column: from row 0, +56 moves to row 7 (3 becomes 59),
            // and down from row 7 subtracts 56.
            if(this.cursor / 8 == 0) {
               this.cursor += 56;
            } else {
               this.cursor -= 8;
            }

            return -1000;
         case Canvas.LEFT:
            // Left and right wrap within the row: column 0 adds 7 (16 becomes 23), and column 7
            // subtracts 7.
            if(this.cursor % 8 == 0) {
               this.cursor += 7;
            } else {
               --this.cursor;
            }

            return -1000;
         case Canvas.RIGHT:
            if(this.cursor % 8 == 7) {
               this.cursor -= 7;
            } else {
               ++this.cursor;
            }

            return -1000;
         case Canvas.DOWN:
            if(this.cursor > 55) {
               this.cursor -= 56;
            } else {
               this.cursor += 8;
            }

            return -1000;
         case Canvas.FIRE:
            // Only hidden cells can be dug. "d"+cursor is sent before the board changes. A found
            // mine scores and calls checkWin without sending "~over"; a miss counts and floods the
            // cell, then sends "~over". Digging a revealed cell, and any unhandled game action,
            // falls through to the checks below.
            if(this.cells[this.cursor] < 0) {
               Main.send("d" + this.cursor);
               if(this.cells[this.cursor] == -11) {
                  ++this.scores[this.playerId - 1];
                  this.cells[this.cursor] = 11 + this.playerId / 2;
                  this.checkWin();
               } else {
                  this.countAdjacent(this.cursor);
                  if(this.cells[this.cursor] == 2) {
                     this.cells[this.cursor] = -2;
                     this.reveal(this.cursor);
                  }

                  Main.send("~over");
               }

               return -1000;
            }
         }
      }

      // KEY_NUM1 is the bomb key. -6 opens the in-game menu.
      if(key == Canvas.KEY_NUM1 && this.myTurn && this.bombImage != null) {
         this.dropBomb(this.cursor);
      } else if(key == -6) {
         Main.dialog.showMenu(Main.getMenu("gameS1"), true);
      }

      return -1000;
   }

   // reads 19 comma-terminated mine positions
   private void placeMines(String list) {
      // For example, "3,17,40," marks cells 3, 17 and 40. Reading stops after 19 entries or when
      // no comma is left, and it skips indices outside 0..63. A repeated index marks the same cell
      // again, so fewer mines exist.
      for(int i = 0; i < 19; ++i) {
         int comma = list.indexOf(",");
         if(comma < 0) {
            break;
         }

         int mine = Integer.parseInt(list.substring(0, comma));
         if(mine >= 0 && mine < this.cells.length) {
            this.cells[mine] = -11;
         }

         list = list.substring(comma + 1);
      }

   }

   /**
    * Counts mines among the up to eight neighbours, hidden (-11) or already found (11, 12), so
    * later counts stay right after finds. It stores count+2, so 0..8 becomes 2..10 to match the
    * frames in drawCell. For example, cell 0 with mines at 1 and 9 becomes 4. It overwrites the
    * cell, so callers check for -11 first.
    */
   private void countAdjacent(int cell) {
      int count = 0;
      if(cell % 8 != 7 && (this.cells[cell + 1] == -11 || this.cells[cell + 1] == 11 || this.cells[cell + 1] == 12)) {
         ++count;
      }

      if(cell % 8 != 0 && (this.cells[cell - 1] == -11 || this.cells[cell - 1] == 11 || this.cells[cell - 1] == 12)) {
         ++count;
      }

      if(cell < 56 && (this.cells[cell + 8] == -11 || this.cells[cell + 8] == 11 || this.cells[cell + 8] == 12)) {
         ++count;
      }

      if(cell > 7 && (this.cells[cell - 8] == -11 || this.cells[cell - 8] == 11 || this.cells[cell - 8] == 12)) {
         ++count;
      }

      if(cell % 8 != 7 && cell < 56 && (this.cells[cell + 8 + 1] == -11 || this.cells[cell + 8 + 1] == 11 || this.cells[cell + 8 + 1] == 12)) {
         ++count;
      }

      if(cell % 8 != 0 && cell < 56 && (this.cells[cell + 8 - 1] == -11 || this.cells[cell + 8 - 1] == 11 || this.cells[cell + 8 - 1] == 12)) {
         ++count;
      }

      if(cell % 8 != 0 && cell > 7 && (this.cells[cell - 8 - 1] == -11 || this.cells[cell - 8 - 1] == 11 || this.cells[cell - 8 - 1] == 12)) {
         ++count;
      }

      if(cell % 8 != 7 && cell > 7 && (this.cells[cell - 8 + 1] == -11 || this.cells[cell - 8 + 1] == 11 || this.cells[cell - 8 + 1] == 12)) {
         ++count;
      }

      this.cells[cell] = count + 2;
   }

   // flood-fills empty cells
   private void reveal(int cell) {
      // Only indices 0..63 pass the guard (cell/8 <= 7 means cell <= 63). This lets the calls
      // below go past the top or bottom row without their own checks.
      if(cell >= 0 && cell % 8 <= 7 && cell / 8 <= 7) {
         // The recursion ends because countAdjacent makes a cell 2 or more, and a cell that is not
         // negative is never visited again. For example, an empty cell 0 spreads to 1, 9 and 8.
         if(this.cells[cell] < 0 && this.cells[cell] != -11) {
            this.countAdjacent(cell);
            if(this.cells[cell] == 2) {
               // Column guards stop the left and right steps from wrapping onto the next row; for
               // example, cell 8 minus 1 would be cell 7 in row 0.
               if(cell % 8 != 0) {
                  this.reveal(cell - 1);
                  this.reveal(cell + 8 - 1);
                  this.reveal(cell - 8 - 1);
               }

               if(cell % 8 != 7) {
                  this.reveal(cell + 1);
                  this.reveal(cell - 8 + 1);
                  this.reveal(cell + 8 + 1);
               }

               this.reveal(cell + 8);
               this.reveal(cell - 8);
            }
         }
      }

   }

   /**
    * Ten found mines win. If all 19 mines are placed, only one seat can reach 10. Clearing myTurn
    * stops input, and dropBomb relies on it to skip "~over".
    */
   private void checkWin() {
      if(this.scores[this.playerId - 1] >= 10 && this.myTurn) {
         Main.send("win");
         this.myTurn = false;
      }

   }

   private void drawPhiz(Graphics g, int x, int myY, int opponentY) {
      // The "(" and score text is right-aligned to end at x. The faces follow in 16-px steps, and
      // ")" goes after the last non-null slot, at (i+1)*16.
      g.drawString("(" + this.myScore + "\u5206", x - Main.font.stringWidth("(" + this.myScore + "\u5206"), myY + 16, 20);
      int myWidth = 0;
      int opponentWidth = 0;

      for(int i = 0; i < this.myPhiz.length; ++i) {
         char first;
         char digit;
         if(this.myPhiz[i] != null) {
            // A first character of 'a' or above stands for 10 and up: "a3" gives 10*9 + 3 = 93.
            if((first = this.myPhiz[i].charAt(0)) >= 'a') {
               digit = (char)(first - 'a' + 10);
            } else {
               digit = (char)(first - '0');
            }

            Main.drawFace(g, x + i * 16, myY + 16, digit * 9 + this.myPhiz[i].charAt(1) - '0');
            myWidth = (i + 1) * 16;
         }

         if(this.opponentPhiz[i] != null) {
            if((first = this.opponentPhiz[i].charAt(0)) >= 'a') {
               digit = (char)(first - 'a' + 10);
            } else {
               digit = (char)(first - '0');
            }

            // The opponent's faces start after its own score text, placed at 208-x, so the two
            // rows move in opposite directions during the intro.
            Main.drawFace(g, 208 - x + Main.font.stringWidth("(" + this.opponentScore + "\u5206") + i * 16, opponentY + 16, digit * 9 + this.opponentPhiz[i].charAt(1) - '0');
            opponentWidth = (i + 1) * 16;
         }
      }

      g.drawString(")", x + myWidth, myY + 16, 20);
      // When the opponent's score is "r", its bracket and score text are not drawn, but its faces
      // still are.
      if(!this.opponentScore.equals("r")) {
         g.drawString("(" + this.opponentScore + "\u5206", 208 - x, opponentY + 16, 20);
         g.drawString(")", 208 - x + Main.font.stringWidth("(" + this.opponentScore + "\u5206") + opponentWidth, opponentY + 16, 20);
      }

   }
}
