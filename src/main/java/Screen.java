/*
 * Main calls init once with the server's first message, then paint, handleMessages and keyPressed
 * from its canvas, ignoring both return values.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that Main runs: it paints, takes the server's messages on each tick and the keys.
 */
public interface Screen {
   void init(String args);

   void paint(Graphics g);

   byte handleMessages(Vector messages);

   int keyPressed(int key);
}
