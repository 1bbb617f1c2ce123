/*
 * Parses a dialog's markup into parallel command and label lists, draws them as a box at the
 * bottom of a 208-pixel screen and, while busy is set, takes the keys to move a wrapping selection
 * and to choose. Main's canvas calls paint and keyPressed only while busy is set, under the
 * messages lock, so a local command put into Main.messages is seen on the next tick. Opening a new
 * box replaces the old options and moves the selection back to the first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A box at the foot of the screen: a message with options, or a menu of options alone. An option
 * is written [command]label. Choosing one closes the box; a command that starts with ESC stays on
 * the phone (the rest, if any, goes into Main's messages) and any other is sent to the server.
 */
public final class Dialog {
   // true while the box is open; it takes the keys then
   public boolean busy = false;
   private String text = null;
   /**
    * Commands and labels are filled together, one pair per option, so an index into one is valid
    * for the other.
    */
   private Vector commands = new Vector();
   private Vector labels = new Vector();
   private int selected = 0;
   // the right soft key (-7) closes the box without choosing
   private boolean cancel = false;

   // "<pmg(c:[command]label|[command]label)>text"
   public final void show(String markup) {
      // The markup must hold both "c:" and ")>"; the options lie between them and the message text
      // is everything after ")>".
      int end = markup.indexOf(")>");
      this.open(markup.substring(markup.indexOf("c:") + 2, end), false);
      this.text = markup.substring(end + 2);
   }

   // "[command]label|[command]label"
   public final void showMenu(String menu, boolean cancel) {
      this.open(menu, cancel);
      this.text = null;
   }

   private void open(String options, boolean cancel) {
      this.commands.removeAllElements();
      this.labels.removeAllElements();

      int start = 0;
      while(start < options.length()) {
         // Each option must begin with '[' at start, and the command runs from after it to the
         // first ']'. For "[chat]A|[end]B" the first pass gives chat and A and moves start to 8;
         // the second pass finds no '|', takes the end of the string, and gives end and B.
         int close = options.indexOf(']', start);
         int bar = options.indexOf('|', close);
         if(bar < 0) {
            bar = options.length();
         }

         this.commands.addElement(options.substring(start + 1, close));
         this.labels.addElement(options.substring(close + 1, bar));
         start = bar + 1;
      }

      this.selected = 0;
      this.cancel = cancel;
      this.busy = true;
   }

   public final void keyPressed(int key) {
      if(key == -7 && this.cancel) {
         this.busy = false;
         return;
      }

      switch(Main.canvas.getGameAction(key)) {
      case Canvas.UP:
         // Adding size before subtracting keeps the value from going negative, so with three
         // options UP from 0 gives (0 + 3 - 1) % 3 = 2, and DOWN from 2 gives 0.
         this.selected = (this.selected + this.commands.size() - 1) % this.commands.size();
         break;
      case Canvas.DOWN:
         this.selected = (this.selected + 1) % this.commands.size();
         break;
      case Canvas.FIRE:
         // busy is cleared before the command is handled, so the next key already goes to the
         // screen.
         this.busy = false;
         String command = (String)this.commands.elementAt(this.selected);
         // A command that is ESC alone only closes the box; ESC followed by chat puts "chat" into
         // Main.messages, which Main's next tick turns into the chat text box.
         if(command.startsWith("\u001b")) {
            if(command.length() > 1) {
               Main.messages.addElement(command.substring(1));
            }
         } else {
            Main.send(command);
         }
      }

   }

   public final void paint(Graphics g) {
      int lineHeight = Main.fontHeight + 2;
      int lines = this.labels.size() + (this.text == null ? 0 : 1);
      // Each line is the font height plus 2, and the box ends 2 pixels below 204. With a 14-pixel
      // font, a text and two options, y = 204 - 3 * 16 = 156 and the box spans 154 to 206.
      int y = 204 - lines * lineHeight;
      // The screen painted before the box may leave a narrower clip, so the full 208 by 208 area
      // is set again before drawing.
      g.setClip(0, 0, 208, 208);
      g.setColor(0xFFFFFF);
      g.fillRect(8, y - 2, 192, lines * lineHeight + 4);
      g.setColor(0);
      g.drawRect(8, y - 2, 192, lines * lineHeight + 4);
      if(this.text != null) {
         // Anchor 20 is TOP | LEFT, so each string hangs below its y.
         g.drawString(this.text, 12, y, 20);
         y += lineHeight;
      }

      for(int i = 0; i < this.labels.size(); ++i) {
         if(i == this.selected) {
            g.setColor(0x3366CC);
            g.fillRect(10, y, 188, lineHeight);
            g.setColor(0xFFFFFF);
         } else {
            g.setColor(0);
         }

         g.drawString((String)this.labels.elementAt(i), 20, y + 1, 20);
         y += lineHeight;
      }

   }
}
