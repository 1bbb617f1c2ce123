/*
 * Holds the state and helpers that the screens share, and runs three threads. startApp connects
 * and reads the server's first message to build the screen; after that, a reader thread appends
 * every later message to messages, while the canvas thread's tick hands them to the current screen
 * and clears them. Painting, keys and the tick all synchronize on messages, and Vector's own
 * methods lock the same object, so the reader's appends wait until a tick or a paint has finished.
 * Outgoing text always goes through send, and the MIDlet ends when the tick finds currentScreen
 * null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start. It connects to the game server (the app property "server"), makes the
 * battle screen from the first message, then reads the server's messages into a Vector that a
 * game loop hands to the current screen on each tick. It also holds what the screens share.
 */
public class Main extends MIDlet implements Runnable, CommandListener {
   /**
    * font and fontHeight are set in startApp before any screen or dialog paints.
    */
   public static Font font;
   public static int fontHeight;
   public static Canvas canvas;
   // counts the game loop's ticks
   public static int frame = 0;
   public static Screen currentScreen;
   public static Dialog dialog;
   /**
    * The server's messages and the dialog's local commands, handed to the screen on the next
    * tick. Painting, keys and the tick all hold its lock, so the screen sees one at a time.
    */
   public static Vector messages = new Vector();
   private static Hashtable images = new Hashtable();
   private static Hashtable menus = new Hashtable();
   private static DataOutputStream out;
   private StreamConnection connection;
   private DataInputStream in;

   static {
      // Menus are looked up by name through getMenu. In gameS1 the first command starts with ESC,
      // so it stays on the phone as chat, and the second sends end to the server.
      menus.put("gameS1", "[\u001bchat]\u804a\u5929|[end]\u9000\u51fa");
   }

   protected void startApp() {
      // startApp runs again when the MIDlet resumes from a pause; an existing connection means the
      // game is already running, so the method does not connect a second time.
      if(this.connection != null) {
         return;
      }

      font = Font.getDefaultFont();
      fontHeight = font.getHeight();
      // Static fields outlive one MIDlet instance in the same VM, so the tick counter, the queue
      // and the dialog are reset before a new game.
      frame = 0;
      messages.removeAllElements();
      dialog = new Dialog();
      GameCanvas gameCanvas = new GameCanvas();
      canvas = gameCanvas;
      String server = this.getAppProperty("server");

      try {
         // Without the server property, the client connects to localhost on port 5099.
         this.connection = (StreamConnection)Connector.open(server == null ? "socket://localhost:5099" : server);
         this.in = this.connection.openDataInputStream();
         out = this.connection.openDataOutputStream();
         // "<*>in <seat> <face> <name>"
         String first = this.in.readUTF();
         // The first message is read on this thread before the reader starts, so the screen exists
         // before any later message is queued or any tick runs.
         BattleScreen screen = new BattleScreen();
         screen.init(first);
         currentScreen = screen;
      } catch (IOException e) {
         e.printStackTrace();
         // If connecting or the first read fails, the MIDlet ends before the canvas is shown or
         // any thread starts.
         this.destroyApp(true);
         this.notifyDestroyed();
         return;
      }

      Display.getDisplay(this).setCurrent(canvas);
      // The reader and the game loop start only after the canvas is current.
      new Thread(this).start();
      new Thread(gameCanvas).start();
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      try {
         if(this.connection != null) {
            this.connection.close();
         }
      } catch (IOException e) {
      }

   }

   // reads the server's messages; a lost connection closes the screen as "<*>x" does
   public void run() {
      try {
         while(true) {
            // readUTF blocks until a whole message arrives; when the server closes the socket it
            // throws, which ends the loop.
            messages.addElement(this.in.readUTF());
         }
      } catch (IOException e) {
         messages.addElement("<*>x");
      }
   }

   // the chat text box: OK sends its text, back only returns to the game
   private void openChat() {
      TextBox box = new TextBox("\u804a\u5929", "", 64, TextField.ANY);
      box.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
      box.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
      box.setCommandListener(this);
      Display.getDisplay(this).setCurrent(box);
   }

   public void commandAction(Command command, Displayable displayable) {
      // Only OK sends, and either command puts the canvas back; an empty box still sends "chat "
      // with nothing after it.
      if(command.getCommandType() == Command.OK) {
         send("chat " + ((TextBox)displayable).getString());
      }

      Display.getDisplay(this).setCurrent(canvas);
   }

   /**
    * Synchronized so that messages sent from different threads do not mix on the stream; a write
    * error is only printed, and that message is lost.
    */
   public static synchronized void send(String message) {
      try {
         out.writeUTF(message);
         out.flush();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   // the image "/name.png", loaded once
   public static Image loadImage(String name) {
      Image image = (Image)images.get(name);
      // A failed load returns null and caches nothing, so the next call tries the file again.
      if(image == null) {
         try {
            image = Image.createImage("/" + name + ".png");
            images.put(name, image);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      return image;
   }

   public static String getMenu(String name) {
      return (String)menus.get(name);
   }

   // the 16x16 face index of the face sheet, 9 faces a row
   public static void drawFace(Graphics g, int x, int y, int index) {
      // Face 10, for example, is column 1 and row 1, so the sheet is drawn 16 pixels left of and
      // above x, y, and only that cell passes the clip.
      drawPart(g, loadImage("face"), x, y, 16, 16, index % 9, index / 9);
   }

   // numb holds the digits 0-9 in 8x10 cells, one row a style
   public static void drawDigits(Graphics g, int x, int y, String digits, int style) {
      Image sheet = loadImage("numb");
      for(int i = 0; i < digits.length(); ++i) {
         // Each character's distance from '0' picks the column, so "10" draws cell 1 at x and cell
         // 0 at x + 8; style picks the row.
         drawPart(g, sheet, x + i * 8, y, 8, 10, digits.charAt(i) - '0', style);
      }

   }

   // draws one cell of a sheet, leaving the caller's clip as it was
   private static void drawPart(Graphics g, Image sheet, int x, int y, int width, int height, int column, int row) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // clipRect intersects with the caller's clip, so the cell never draws outside what the
      // caller allowed.
      g.clipRect(x, y, width, height);
      // Shifting the whole sheet by the cell's position puts that cell at x, y; anchor 20 is TOP |
      // LEFT.
      g.drawImage(sheet, x - column * width, y - row * height, 20);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * The full-screen canvas: paints the current screen and the open dialog, hands the keys to the
    * dialog while it is open and else to the screen, and runs the game loop.
    */
   private final class GameCanvas extends Canvas implements Runnable {
      GameCanvas() {
         this.setFullScreenMode(true);
      }

      protected void paint(Graphics g) {
         // Painting under the lock keeps a tick from changing the screen in the middle of a paint.
         synchronized(messages) {
            g.setFont(font);
            if(currentScreen != null) {
               currentScreen.paint(g);
            }

            if(dialog.busy) {
               dialog.paint(g);
            }
         }
      }

      protected void keyPressed(int key) {
         synchronized(messages) {
            // The dialog takes every key while it is open, so the screen never sees the key that
            // chose an option.
            if(dialog.busy) {
               dialog.keyPressed(key);
            } else if(currentScreen != null) {
               currentScreen.keyPressed(key);
            }
         }
      }

      // about 12 ticks a second until the screen closes, then the MIDlet ends
      public void run() {
         // The loop runs while currentScreen is set; once it is null, the MIDlet closes its
         // connection and ends.
         while(currentScreen != null) {
            ++frame;
            boolean chat;
            synchronized(messages) {
               currentScreen.handleMessages(messages);
               // "chat" comes from the menu's 聊天; what else the screen left is dropped, or
               // "<*>end" would be answered on every tick
               chat = messages.contains("chat");
               messages.removeAllElements();
            }

            // The text box is opened outside the lock and after the queue is cleared, so one
            // "chat" opens it once.
            if(chat) {
               Main.this.openChat();
            }

            // repaint only asks for a paint; paint runs later on the display's thread and takes
            // the lock itself.
            this.repaint();

            try {
               // The 80 ms sleep sets the tick rate, and the time spent handling messages adds to
               // it.
               Thread.sleep(80L);
            } catch (InterruptedException e) {
            }
         }

         // Closing the connection makes the reader's readUTF fail, which ends that thread as well.
         Main.this.destroyApp(true);
         Main.this.notifyDestroyed();
      }
   }
}
