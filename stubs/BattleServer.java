/*
 * A stand-in for the game's server, so that two clients can play on this machine. It seats two
 * players, deals the mines, passes the turn and relays the moves as ../shared/protocol.md says;
 * it keeps no scores and checks no moves. The real server's player records (<*>phiz, <*>score)
 * and its <*>end are typed on this program's console, which sends each line to every client.
 *
 * Run with the JDK alone: java stubs/BattleServer.java 5099 Alice:12 Bob:21
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.Vector;

/**
 * Accepts loopback connections in main and seats at most two through sit. Each seated Seat thread
 * reads readUTF-framed messages and passes them to handle, which relays or answers them. A round
 * starts through startRound when the second seat fills, or when both seats have asked for another
 * round. After startup, the accept loop, the seat threads and the console thread reach the shared
 * static arrays only under the class lock, directly or through a synchronized caller. A read
 * failure or an end message frees the seat through leave.
 */
@SuppressWarnings("unchecked")
public final class BattleServer {
   private static String[] names = new String[2];
   private static String[] faces = new String[2];
   private static Seat[] seats = new Seat[2];
   // which seats sent "con" since the last round started
   private static boolean[] again = new boolean[2];

   public static void main(String[] args) throws IOException {
      for(int i = 0; i < 2; ++i) {
         names[i] = args[i + 1].substring(0, args[i + 1].indexOf(':'));
         faces[i] = args[i + 1].substring(args[i + 1].indexOf(':') + 1);
      }

      ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
      System.out.println("listening on " + server.getLocalSocketAddress());
      Thread console = new Thread() {
         public void run() {
            readConsole();
         }
      };
      console.setDaemon(true);
      console.start();

      while(true) {
         Socket socket = server.accept();
         Seat seat = sit(socket);
         if(seat == null) {
            System.out.println("both seats taken: connection closed");
            socket.close();
         } else {
            seat.start();
         }
      }
   }

   private static synchronized Seat sit(Socket socket) throws IOException {
      int free = seats[0] == null ? 0 : seats[1] == null ? 1 : -1;
      if(free < 0) {
         return null;
      }

      Seat seat = new Seat(socket, free + 1);
      seats[free] = seat;
      seat.send("<*>in " + seat.number + " " + faces[free] + " " + names[free]);
      if(seats[1 - free] == null) {
         seat.send("<*>1");
      } else {
         startRound();
      }

      return seat;
   }

   // each seat gets the opponent's face and name, then both the same 19 mines, and seat 1 starts
   private static void startRound() {
      again[0] = false;
      again[1] = false;
      Vector cells = new Vector();
      Random random = new Random();
      while(cells.size() < 19) {
         Integer cell = Integer.valueOf(random.nextInt(64));
         if(!cells.contains(cell)) {
            cells.addElement(cell);
         }
      }

      StringBuffer mines = new StringBuffer("<*>mine");
      for(int i = 0; i < cells.size(); ++i) {
         mines.append(cells.elementAt(i)).append(',');
      }

      for(int i = 0; i < 2; ++i) {
         seats[i].send("<*>1 " + faces[1 - i] + " " + names[1 - i]);
         seats[i].send(mines.toString());
         seats[i].send("<*>t1");
      }

   }

   private static synchronized void handle(Seat seat, String msg) {
      System.out.println("seat " + seat.number + " -> " + msg);
      Seat other = seats[2 - seat.number];

      if(msg.startsWith("d") || msg.startsWith("b")) {
         if(other != null) {
            other.send("<*>" + msg);
         }
      } else if(msg.equals("~over")) {
         toBoth("<*>t" + (3 - seat.number));
      } else if(msg.equals("win")) {
         toBoth("<*>win" + seat.number);
      } else if(msg.startsWith("chat ")) {
         toBoth("<*> tip:" + names[seat.number - 1] + ": " + msg.substring(5));
      } else if(msg.equals("con")) {
         again[seat.number - 1] = true;
         if(again[0] && again[1] && other != null) {
            startRound();
         }
      } else if(msg.equals("end") || msg.equals("exit2")) {
         seat.send("<*>x");
         leave(seat);
      }

   }

   // frees the seat and closes it; the opponent, if any, is told and waits
   private static synchronized void leave(Seat seat) {
      if(seats[seat.number - 1] != seat) {
         return;
      }

      seats[seat.number - 1] = null;
      again[0] = false;
      again[1] = false;
      seat.close();
      System.out.println("seat " + seat.number + " left");
      Seat other = seats[2 - seat.number];
      if(other != null) {
         other.send("<*>Q");
         other.send("<*>1");
      }

   }

   private static void toBoth(String msg) {
      for(int i = 0; i < 2; ++i) {
         if(seats[i] != null) {
            seats[i].send(msg);
         }
      }

   }

   private static void readConsole() {
      BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
      try {
         String line;
         while((line = console.readLine()) != null) {
            synchronized(BattleServer.class) {
               toBoth(line);
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   private static final class Seat extends Thread {
      final int number;
      private final Socket socket;
      private final DataInputStream in;
      private final DataOutputStream out;

      Seat(Socket socket, int number) throws IOException {
         this.socket = socket;
         this.number = number;
         this.in = new DataInputStream(socket.getInputStream());
         this.out = new DataOutputStream(socket.getOutputStream());
      }

      void send(String msg) {
         System.out.println("seat " + this.number + " <- " + msg);
         try {
            this.out.writeUTF(msg);
            this.out.flush();
         } catch (IOException e) {
            System.out.println("seat " + this.number + ": " + e);
         }

      }

      void close() {
         try {
            this.socket.close();
         } catch (IOException e) {
         }

      }

      public void run() {
         try {
            while(true) {
               handle(this, this.in.readUTF());
            }
         } catch (IOException e) {
            leave(this);
         }
      }
   }
}
