/*
 * Every test begins with start. It opens a one-connection server on a free loopback port, writes a
 * jad that names it as the server property, launches MicroEmulator headless on its own thread, and
 * seats the player. The test then speaks the protocol through send and expect, presses keys
 * through the emulator's display, and reads the result from Main's statics, BattleScreen's fields
 * and painted pixels. Each wait polls in 10 ms steps up to a bound and fails when the bound runs
 * out. stop closes the socket and waits for the MIDlet to end, so each test gets a fresh Main.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One test for each thing a player does: MicroEmulator starts Main as it does for a player, the
 * test plays the game server on a loopback port and presses the phone's keys.
 */
public class BattleTest {
   /**
    * Key codes handed to the display as a device would send them; the canvas reads the direction
    * and fire keys through getGameAction.
    */
   private static final int UP = -1;
   private static final int DOWN = -2;
   private static final int LEFT = -3;
   private static final int RIGHT = -4;
   private static final int FIRE = -5;
   /**
    * The bomb is dropped with the 1 key, passed as its character code.
    */
   private static final int BOMB = Canvas.KEY_NUM1;
   // the placeholder art's colours
   private static final int BACKGROUND = 0x80a060;
   private static final int WHITE = 0xffffff;
   private static final int DIGITS = 0x0000ff;
   private static final int FACES = 0x00c0c0;
   private static final int I_WIN = 0x00c000;
   private static final int WIN = 0xffff00;
   private static final int LOSE = 0x600000;
   // cells 0-18 (rows 0 and 1, and row 2 up to column 2) are mines
   private static final String MINES = "<*>mine0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,";

   private int seat;
   private ServerSocket server;
   private Socket socket;
   private DataInputStream in;
   private DataOutputStream out;

   // starts the phone against this test's server and seats the player
   private void start(int seat) throws Exception {
      this.seat = seat;
      // Port 0 picks a free port, and a backlog of 1 is enough for the one phone.
      this.server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      File jad = File.createTempFile("battle", ".jad");
      jad.deleteOnExit();
      Writer writer = new FileWriter(jad);
      writer.write("server: socket://localhost:" + this.server.getLocalPort() + "\n");
      writer.close();
      // The 208 by 208 device matches the sizes that Main's drawing code uses. The system class
      // loader loads Main in the test's own class space, so the test can read its statics
      // directly.
      final String[] args = {"--resizableDevice", "208", "208", "--rms", "memory", "--appclassloader", "system", "Main", "--propertiesjad", jad.getPath()};
      new Thread() {
         public void run() {
            Headless.main(args);
         }
      }.start();
      // Both timeouts are 10 s: a phone that never connects fails accept, and a message that never
      // comes fails expect instead of hanging.
      this.server.setSoTimeout(10000);
      this.socket = this.server.accept();
      this.socket.setSoTimeout(10000);
      this.in = new DataInputStream(this.socket.getInputStream());
      this.out = new DataOutputStream(this.socket.getOutputStream());
      // Main reads this first message synchronously and builds the screen from it, with the given
      // seat, face 12 and the name Alice.
      this.send("<*>in " + seat + " 12 Alice");
      // Seating is done when the screen reaches state 100, the state it also returns to after con
      // and after an opponent leaves.
      this.waitState(100);
   }

   // a round against Bob with MINES; the turn goes to the seat given
   private void play(int seat, int turn) throws Exception {
      this.start(seat);
      // The opponent's line brings state 1 and the mines bring state 3, as
      // opponentJoinsAndTheTurnShows checks step by step.
      this.send("<*>1 21 Bob");
      this.send(MINES);
      this.waitState(3);
      this.turn(turn);
   }

   @After
   public void stop() throws Exception {
      if(this.socket != null) {
         this.socket.close();
         // a lost connection ends the MIDlet, and the phone goes back to its launcher; the next
         // test's MIDlet starts only then
         for(int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() instanceof Main; ++i) {
            // At most 500 steps of 10 ms, 5 s in all.
            Thread.sleep(10L);
         }
      }

      if(this.server != null) {
         this.server.close();
      }
   }

   private void send(String msg) throws IOException {
      this.out.writeUTF(msg);
      this.out.flush();
   }

   private void expect(String msg) throws IOException {
      // readUTF waits up to the socket's 10 s timeout, so the phone's messages must arrive in
      // exactly the order the test expects them.
      assertEquals(msg, this.in.readUTF());
   }

   private void keys(int key, int times) {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      for(int i = 0; i < times; ++i) {
         // Keys go through the emulator's display, so they reach Main's canvas as a device press
         // would, under its lock.
         display.keyPressed(key);
      }

   }

   // the screen's board, as BattleScreen keeps it
   private int[] cells() throws Exception {
      Field field = BattleScreen.class.getDeclaredField("cells");
      // cells is private, so reflection opens it.
      field.setAccessible(true);
      return (int[])field.get(this.screen());
   }

   private BattleScreen screen() {
      return (BattleScreen)Main.currentScreen;
   }

   // paints the phone's screen as the device does and gives its pixels, row by row
   private int[] paint() {
      Image image = Image.createImage(208, 208);
      // the display comes with the MIDlet's first Display.getDisplay
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      if(display != null) {
         display.paint(image.getGraphics());
      }

      int[] pixels = new int[208 * 208];
      image.getRGB(pixels, 0, 208, 0, 0, 208, 208);
      for(int i = 0; i < pixels.length; ++i) {
         // The top byte is alpha; masking it off lets pixels compare with the plain RGB constants.
         pixels[i] &= 0xffffff;
      }

      return pixels;
   }

   private int pixel(int x, int y) {
      return this.paint()[y * 208 + x];
   }

   private boolean rowHas(int[] pixels, int y, int colour) {
      for(int x = 0; x < 208; ++x) {
         if(pixels[y * 208 + x] == colour) {
            return true;
         }
      }

      return false;
   }

   // paints until the screen reaches the state, as the device would
   private void waitState(int state) throws InterruptedException {
      // 1000 polls of 10 ms allow up to 10 s before the test fails.
      for(int i = 0; i < 1000; ++i) {
         if(this.screen() != null && this.screen().state == state) {
            return;
         }

         this.paint();
         Thread.sleep(10L);
      }

      fail("state " + state + " never came");
   }

   private void waitDialog(boolean busy) throws InterruptedException {
      for(int i = 0; i < 1000 && Main.dialog.busy != busy; ++i) {
         this.paint();
         Thread.sleep(10L);
      }

      assertEquals(busy, Main.dialog.busy);
   }

   // 1 when the screen shows the own turn (你挖宝中...), 2 for the opponent's (对方挖宝中...)
   private int shownTurn() {
      int[] pixels = this.paint();
      // White at (34, 39) means the own-turn text; otherwise white at (116, 39) means the
      // opponent's, and neither gives 0.
      return pixels[39 * 208 + 34] == WHITE ? 1 : pixels[39 * 208 + 116] == WHITE ? 2 : 0;
   }

   // sends the turn and waits until it shows, so everything sent before it has been handled
   private void turn(int turn) throws Exception {
      this.send("<*>t" + turn);
      // With seat 1, turn 2 must show as 2, the opponent's; a turn equal to the seat shows as 1.
      int shown = turn == this.seat ? 1 : 2;
      for(int i = 0; i < 500 && this.shownTurn() != shown; ++i) {
         Thread.sleep(10L);
      }

      assertEquals(shown, this.shownTurn());
   }

   // from cell 27, digs the ten mines 3, 2, 1, 0, 7, 6, 5, 4, 11, 10 and sends win
   private void digTenMines() throws IOException {
      // Three rows up takes the cursor from 27 to 3. Every dig here hits a mine, so the turn stays
      // and no ~over comes between digs. LEFT from 0 wraps to 7 in the same row, the last LEFT
      // brings the cursor back to 3, and DOWN then reaches 11.
      this.keys(UP, 3);
      int[] cells = {3, 2, 1, 0, 7, 6, 5, 4};
      for(int i = 0; i < cells.length; ++i) {
         this.keys(FIRE, 1);
         this.keys(LEFT, 1);
         this.expect("d" + cells[i]);
      }

      this.keys(DOWN, 1);
      this.keys(FIRE, 1);
      this.keys(LEFT, 1);
      this.keys(FIRE, 1);
      this.expect("d11");
      this.expect("d10");
      // The tenth mine makes the phone send win by itself, right after d10.
      this.expect("win");
   }

   @Test
   public void startShowsTheWaitingLines() throws Exception {
      this.start(1);
      // the screen is made before Main puts its canvas on the display
      for(int i = 0; i < 500 && !Main.canvas.isShown(); ++i) {
         Thread.sleep(10L);
      }

      this.paint();
      assertEquals("\u6309\u5de6\u952e\u5c0f\u83dc\u5355\u53ef\u8fb9\u6253\u8fb9\u804a", this.screen().message);
      assertTrue(Main.canvas.isShown());
   }

   @Test
   public void opponentJoinsAndTheTurnShows() throws Exception {
      this.start(2);
      this.send("<*>1 12 Bob");
      // The opponent's line alone brings state 1; the mines bring state 3.
      this.waitState(1);
      this.send(MINES);
      this.waitState(3);
      // The player's own turn is shown first, then the opponent's.
      this.turn(1);
      this.turn(2);
   }

   @Test
   public void cursorWrapsAndWaitsForTheOwnTurn() throws Exception {
      this.play(1, 2);
      // The cursor starts at 27. These presses come during the opponent's turn and move nothing,
      // so the dig after turn 1 is still 27.
      this.keys(UP, 1);
      this.keys(LEFT, 1);
      this.turn(1);
      this.keys(FIRE, 1);
      this.expect("d27");
      // 27 is not a mine, so the dig ends with ~over; the phone keeps the turn until the server
      // names another, which this test never does.
      this.expect("~over");
      // UP wraps over the whole board: 27, 19, 11, 3, and then 3 - 8 + 64 = 59.
      this.keys(UP, 4);
      this.keys(FIRE, 1);
      this.expect("d59");
      this.expect("~over");
      // DOWN from 59 wraps to 3, a mine, so no ~over follows. LEFT four times goes 2, 1, 0 and
      // wraps to 7 within the row, and RIGHT from 7 wraps back to 0.
      this.keys(DOWN, 1);
      this.keys(FIRE, 1);
      this.keys(LEFT, 4);
      this.keys(FIRE, 1);
      this.keys(RIGHT, 1);
      this.keys(FIRE, 1);
      this.expect("d3");
      this.expect("d7");
      this.expect("d0");
   }

   @Test
   public void digCountsFloodsKeepsTheTurnOnAMineAndMirrors() throws Exception {
      this.play(1, 1);
      // 27 touches mine 18: a count, no flood
      this.keys(FIRE, 1);
      this.expect("d27");
      this.expect("~over");
      // 28 touches none: the empty area opens, up to the counts of row 2
      this.keys(RIGHT, 1);
      this.keys(FIRE, 1);
      this.expect("d28");
      this.expect("~over");
      // DOWN to 36 and UP twice to 20 land on cells the flood already opened, so FIRE sends
      // nothing there; one more UP reaches 12, a mine.
      this.keys(DOWN, 1);
      this.keys(FIRE, 1);
      this.keys(UP, 2);
      this.keys(FIRE, 1);
      this.keys(UP, 1);
      this.keys(FIRE, 1);
      this.expect("d12");
      // the opponent's digs: an out-of-range one is ignored, mine 11 is found
      this.send("<*>d99");
      this.send("<*>d11");
      // Turning to 2 and back makes sure both of the opponent's digs were handled before the
      // player moves.
      this.turn(2);
      this.turn(1);
      // 11 was found by the opponent, so FIRE there sends nothing and the next dig is 10.
      this.keys(LEFT, 1);
      this.keys(FIRE, 1);
      this.keys(LEFT, 1);
      this.keys(FIRE, 1);
      this.expect("d10");
   }

   @Test
   public void bombOpensTheSquareOncePerRoundForTheDropper() throws Exception {
      this.play(1, 2);
      this.send("<*>b36");
      // The opponent's bomb on 36 opens the 3 by 3 square around it, from 27 to 45, so 27 is
      // already open.
      this.turn(1);
      // 27 was opened by the opponent's bomb
      this.keys(FIRE, 1);
      // Two rows up from 27 is 11, a mine.
      this.keys(UP, 2);
      this.keys(FIRE, 1);
      this.expect("d11");
      // the bomb on the mine just found keeps its mark, and 19 counts 10, 11, 12 and 18
      this.keys(BOMB, 1);
      this.expect("b11");
      this.expect("~over");
      assertEquals(11, this.cells()[11]);
      assertEquals(4 + 2, this.cells()[19]);
      // A second bomb in the round sends nothing, and FIRE on 11 and then on 10, both already
      // found, sends nothing either, so the next message is d9.
      this.keys(BOMB, 1);
      this.keys(FIRE, 1);
      this.keys(LEFT, 1);
      this.keys(FIRE, 1);
      // the dig and the bomb found mines 2, 3, 4, 10, 11, 12 and 18: three more make ten
      int[] cells = {9, 8, 15};
      for(int i = 0; i < cells.length; ++i) {
         // LEFT from 8 wraps to 15 in the same row.
         this.keys(LEFT, 1);
         this.keys(FIRE, 1);
         this.expect("d" + cells[i]);
      }

      this.expect("win");
   }

   @Test
   public void winShowsTheWinBannersThenALossTheLoseOnes() throws Exception {
      this.play(1, 1);
      this.digTenMines();
      // the own 10 on the left, the opponent's 0 on the right
      int[] pixels = this.paint();
      assertEquals(DIGITS, pixels[23 * 208 + 43]);
      assertEquals(BACKGROUND, pixels[23 * 208 + 187]);
      this.send("<*>win1");
      // win1 names seat 1, the player, as the winner; state 4 and the dialog follow.
      this.waitState(4);
      this.waitDialog(true);
      pixels = this.paint();
      assertEquals(I_WIN, pixels[20 * 208 + 20]);
      assertEquals(WIN, pixels[70 * 208 + 104]);
      // a lost round after the won one shows the lose banners
      this.keys(FIRE, 1);
      this.expect("con");
      this.send("<*>1 21 Bob");
      this.send(MINES);
      this.waitState(3);
      // win2 makes the opponent the winner, so the same pixels must now show no win banner and the
      // lose colour.
      this.send("<*>win2");
      this.waitDialog(true);
      pixels = this.paint();
      assertEquals(BACKGROUND, pixels[20 * 208 + 20]);
      assertEquals(LOSE, pixels[70 * 208 + 104]);
   }

   @Test
   public void playAgainStartsAFreshRound() throws Exception {
      this.play(1, 1);
      this.digTenMines();
      this.send("<*>win1");
      this.waitDialog(true);
      this.keys(FIRE, 1);
      this.expect("con");
      // After con, the screen goes back to the waiting state until the next opponent line arrives.
      this.waitState(100);
      this.send("<*>1 21 Bob");
      this.send(MINES);
      this.waitState(3);
      this.turn(1);
      // scores 0, the bomb back and the dug cells hidden again
      assertEquals(BACKGROUND, this.pixel(43, 23));
      // The bomb is available again and drops on 27, where the cursor starts in the new round.
      this.keys(BOMB, 1);
      this.expect("b27");
      this.expect("~over");
      // UP twice from 27 reaches 11, which was dug in the last round, and the dig goes out again.
      this.keys(UP, 2);
      this.keys(FIRE, 1);
      this.expect("d11");
   }

   @Test
   public void leaveAnswersEndOnceAndEndsTheMidlet() throws Exception {
      this.play(1, 1);
      this.send("<*>end");
      // The phone answers the server's end with end.
      this.expect("end");
      // three ticks later, the next thing sent is the dig
      for(int tick = Main.frame + 3; Main.frame < tick; ) {
         Thread.sleep(10L);
      }

      this.keys(FIRE, 1);
      this.expect("d27");
      this.expect("~over");
      this.send("<*>win2");
      this.waitDialog(true);
      // DOWN picks the dialog's second option, which sends end.
      this.keys(DOWN, 1);
      this.keys(FIRE, 1);
      this.expect("end");
      // After the server's x, the phone closes its connection, this side reads EOF, and the game
      // loop has ended with currentScreen null.
      this.send("<*>x");
      try {
         this.in.readUTF();
         fail("the connection stays open");
      } catch (EOFException e) {
         assertNull(Main.currentScreen);
      }
   }

   @Test
   public void opponentLeftAsksWhetherToGoOn() throws Exception {
      this.play(1, 1);
      // Q followed by 1 is what BattleServer sends the remaining seat when the other one leaves.
      this.send("<*>Q");
      this.send("<*>1");
      this.waitDialog(true);
      this.waitState(100);
      // The first option sends exit2.
      this.keys(FIRE, 1);
      this.expect("exit2");
      this.waitDialog(false);
      // the second, empty option sends nothing and keeps waiting
      this.send("<*>Q");
      this.waitDialog(true);
      this.keys(DOWN, 1);
      this.keys(FIRE, 1);
      this.waitDialog(false);
      this.send("<*>end");
      this.expect("end");
   }

   @Test
   public void menuChatGoesOutAndComesBackAsATip() throws Exception {
      this.start(1);
      // -6 is the left soft key, which opens the menu.
      this.keys(-6, 1);
      this.waitDialog(true);
      // FIRE on the first option puts chat into the messages, and the next tick opens the text
      // box.
      this.keys(FIRE, 1);
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      for(int i = 0; i < 500 && !(display.getCurrent() instanceof TextBox); ++i) {
         Thread.sleep(10L);
      }

      TextBox box = (TextBox)display.getCurrent();
      box.setString("hello");
      // The test calls commandAction as the OK key would, with a command of type OK, which is all
      // Main checks.
      display.commandAction(new Command("OK", Command.OK, 1), box);
      this.expect("chat hello");
      // The server's tip line carries the chat back, and the screen keeps it in tips.
      this.send("<*> tip:Bob: hello");
      for(int i = 0; i < 500 && !this.screen().tips.contains("Bob: hello"); ++i) {
         Thread.sleep(10L);
      }

      assertTrue(this.screen().tips.contains("Bob: hello"));
   }

   @Test
   public void playerRecordsShowDuringTheIntro() throws Exception {
      this.start(1);
      // The record line arrives before the opponent's line, so the intro in state 1 already has
      // it.
      this.send("<*>phiz 120 80 {@12}{@a3} {@rb}");
      this.send("<*>1 21 Bob");
      this.waitState(1);
      int[] pixels = this.paint();
      assertEquals(1, this.screen().state);
      // own emblems below the own face; {@rb} leaves the opponent's empty
      assertTrue(this.rowHas(pixels, 90, FACES));
      assertTrue(!this.rowHas(pixels, 150, FACES));
   }
}
