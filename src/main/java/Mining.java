import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Label;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.SplittableRandom;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Visualizer for a mining simulation. An external process is sent the squares around the miner
 * and answers with a move (U, D, L, R, or X to end).
 * Letters are minerals whose value grows geometrically, spaces are empty squares and periods are gob.
 * Returning to the surface sells the cargo. Once the cargo bay is full, a new mineral replaces a
 * less valuable one.
 */

public class Mining
{
   Controller controller;
   View view;
   /**
    * Order matters here. Index 0 is read as the seed, generate reads indices 1 to 4 and then 1 to
    * 6, and each name must match a Controller field.
    */
   String[] paramNames = { "seed", "fuelTank", "cargoBay", "maxMineral","costFactor", "hole_prob", "gob_prob" };
   
   /**
    * This class has all the methods for setting and running the simulation.
    */
   class Controller // controller holds the simulation state, and methods that process the data
   {
      int fuelTank;
      int ncargo;
      int cargoBay;
      int[] cargo;
      char maxMineral;
      double costFactor;
      double[] costs;
      char[][] field;
      double score;
      int xm;
      int ym;
      double hole_prob;
      double gob_prob;
      double[][] p_min;

      /**
       * Takes x and y position and returns character symbol equivalent
       * 
       * @param x x position
       * @param y y position
       * @return char representing that position
       */
      char charAt(int x, int y)
      {
         if (x < 0) { // above the surface
            return ' ';
         }
         // Rows from 3 down are stored shifted by 4 per row (b = x - 2) to match arrays that are 8
         // narrower per row, which keeps the map centred on the start column. For example, row 5
         // stores column y at index y - 12.
         int b;
         if (x < 3) {
            b = 0;
         }
         else {
            b = x - 2;
         }
         if (x >= field.length || (y - 4 * b < 0) || (y - 4 * b >= field[x].length)) { // border
                                                                                       // case
            return '-';
         }

         if (field[x][y - 4 * b] != '?') { // is this square filled already?
            return field[x][y - 4 * b];
         }

         // The miner starts at row -1 above this column, so it has ground under it at the start.
         if (x == 0 && y == field[0].length / 2) { // start position, always dots
            field[0][y] = '.';
            return '.';
         }

         // The generator is made from the square's seed alone, so the order in which squares are
         // first read does not change them.
         double d = new SplittableRandom(x * 234117 + y + seed).nextDouble(); // deciding value
         // d splits [0,1): below hole_prob it is a hole, then comes a band of width gob_prob for
         // gob, then one band per mineral of width p_min[x][j]. The result is stored in field, so
         // later reads return it without drawing again.
         if (d < hole_prob) {
            field[x][y - 4 * b] = ' ';
            return ' ';
         }

         if (d < hole_prob + gob_prob) {
            field[x][y - 4 * b] = '.';
            return '.';
         }
         double bound = hole_prob + gob_prob;
         for (int j = 0; j < costs.length; j++) {
            if (d < bound + p_min[x][j]) { // p_min corresponds to ore's probability of drop at this
                                           // position
               field[x][y - 4 * b] = (char)('A' + j); // if it says mineralType is 0, set it to 'A',
                                                         // 1 is 'B', etc
               return (char)('A' + j);
            }
            bound += p_min[x][j];
         }
         // This is the fallback when d lies past the last ore band, for example through rounding;
         // the square becomes gob.
         field[x][y - 4 * b] = '.';
         return '.';
      }

      /**
       * Sets a square to empty space in Controller's internal map.
       * 
       * @param x x position to set empty
       * @param y y position to set empty
       */
      int clearAt(int x, int y)
      {
         // Squares above the surface or off the map are left unchanged. The result is always 0.
         if (x < 0 || x >= field.length) {
            return 0;
         }
         int b;
         if (x < 3) {
            b = 0;
         }
         else {
            b = x - 2;
         }
         if (y - 4 * b < 0 || y - 4 * b >= field[x].length) {
            return 0;
         }
         field[x][y - 4 * b] = ' ';
         return 0;
      }

      /**
       * Gets the surrounding squares of a square
       * 
       * @param x x position to find surroundings
       * @param y y position to find surroundings
       * @return returns and array of strings of chars representing surroundings of the one square
       *         given in paramiters
       */
      String[] getPic(int x, int y)
      {
         // The view is seven rows by nine columns centred on (x, y), covering rows x-3 to x+3 and
         // columns y-4 to y+4. Reading through charAt generates and stores any square not yet
         // seen.
         String[] res = new String[7];
         char[] st = new char[9];
         for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 9; j++) {
               st[j] = charAt(x + i - 3, y + j - 4);
            }
            if (i == 3) {
               st[4] = '*';
            }
            res[i] = new String(st);
         }
         return res;
      }

      /**
       * Returns the fuel required to move to an adjacent space
       * 
       * @param x1 x position to start move
       * @param y1 y position to start move
       * @param dx row offset of the move
       * @param dy column offset of the move
       * @return fuel needed for the move, -1 for an illegal move, -2 if not enough fuel would be
       *         left
       */
      int fuelToMove(int x1, int y1, int dx, int dy)
      {
         // c0 is the square under the miner, c1 the target and c2 the square under the target.
         // Moving straight up into a filled square is never allowed. Moving up into an empty
         // square passes the second rule when c2, the miner's own square, reads ' '.
         char c0 = charAt(x1 + 1, y1);
         char c1 = charAt(x1 + dx, y1 + dy);
         char c2 = charAt(x1 + dx + 1, y1 + dy);
         if (dx == 0 && c1 == ' ' && c0 != ' ' && c2 != ' ' // sideways into an empty square, ground
                                                             // below both
               || c1 == ' ' && (c0 == ' ' || c2 == ' ') // into an empty square with no ground
                                                         // below one side
               || (!(dx == -1 && dy == 0)) && // digging, except straight up
               c1 != ' ' && // into a filled square
               c0 != ' ') { // while standing on ground
            int fuel;
            // Walking sideways over supported ground costs 1; falling, climbing and digging cost
            // 2.
            if (dx == 0 && c1 == ' ' && c0 != ' ' && c2 != ' ') {
               fuel = 1;
            }
            else {
               fuel = 2;
            }
            // The reserve is 2 fuel per row between the target and row -1: moving into row 4 needs
            // at least 10 fuel left after the move.
            if (x1 + dx + 1 > 0 && fuelTank - fuel < (x1 + dx + 1) * 2) {
               return -2; // not enough fuel left to climb back out
            }
            // The same reserve, counted for rows above row -1.
            if (x1 + dx + 1 < 0 && fuelTank - fuel < -(x1 + dx + 1) * 2) {
               return -2; // not enough fuel left
            }
            return fuel;
         }
         return -1; // illegal move
      }

      /**
       * Takes a character as a mineralType and adds it to the cargo bay of controller
       * 
       * @param c char to add to cargo
       * @return always returns zero
       */
      int addToCargo(char c)
      {
         if ((c == ' ') || (c == '.')) { // empty or gob
            return 0;
         }
         if (ncargo < cargoBay) { // cargo not full yet, just addit
            ncargo++;
            // c is 'A' to maxMineral here, as charAt only produces those letters, so c - 'A' is
            // inside cargo.
            cargo[c - 'A']++;
            return 0;
         }
         // With costFactor above 1, lower letters are worth less. A full bay therefore gives up
         // one unit of the lowest letter held below c, and ncargo stays the same. If no lower
         // letter is held, c is dropped.
         for (int i = 0; i < c - 'A'; i++) {
            if (cargo[i] > 0) { // cargo full, trade this mineralType in for a better one
               cargo[i]--;
               cargo[c - 'A']++;
               return 0;
            }
         }
         return 0;

      }

      /**
       * Returns value of everything in cargo bay by mineralType value and empties the cargo bay.
       * Can still return zero if cargo bay is empty
       * 
       * @return value of everything in cargo bay, may return zero
       */
      double addCargoToScore()
      {
         // This is called when the miner reaches row -1. Example: 3 A and 2 B with costFactor 1.1
         // give 3*1 + 2*1.1 = 5.2.
         double res = 0;
         for (int i = 0; i < maxMineral - 'A' + 1; i++) {
            res += cargo[i] * costs[i]; // how much of eaCH mineralType times value per mineralType
            cargo[i] = 0;
         }
         ncargo = 0; // nothing left in cargo bay
         return res;
      }

      String process = "Enter your executable and its arguments here";
      Runner current;
      Random random;
      int ST = 20;
      int slide = 80;

      int seed;

      boolean running;
      boolean novis;
      boolean drop;

      /**
       * Ways to initially generate a map
       * 
       * @param randomizeAll if true, all parametres are randomized, else only those still zero
       *        are randomized and the values in the view are used
       * @param mapSeed random seed for the map
       */
      public void generate(boolean randomizeAll, int mapSeed)
      {
         seed = mapSeed;
         try {
            // The generator is seeded before any draw, so the draws in this method depend on seed
            // alone. setSeed(long) would skip a seed of 0, so the seed goes in as the 8 bytes that
            // setSeed(long) passes on.
            random = SecureRandom.getInstance("SHA1PRNG");
            ((SecureRandom)random).setSeed(
                  ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(seed).array());
         }
         catch (Exception e) {
            e.printStackTrace();
         }
         // Ranges: fuelTank 200 to 10000, cargoBay 50 to 200, maxMineral 'A' to 'Z', costFactor
         // from 1.01 up to just under 1.2.
         if (randomizeAll) {
            fuelTank = 200 + random.nextInt(9801);
            cargoBay = 50 + random.nextInt(151);
            maxMineral = (char)('A' + random.nextInt(26));
            costFactor = 1.01 + random.nextDouble() * (1.2 - 1.01);
         }
         else {
            // Each draw is made even when the value is kept, so the draws that follow (mineral
            // depths, hole and gob chances) stay the same for a given seed whichever parameters
            // were fixed.
            if (fuelTank == 0) {
               fuelTank = 200 + random.nextInt(9801);
            }
            else
               random.nextInt(9801);
            if (cargoBay == 0) {
               cargoBay = 50 + random.nextInt(151);
            }
            else
               random.nextInt(151);
            if (maxMineral == 0) {
               maxMineral = (char)('A' + random.nextInt(26));
            }
            else
               random.nextInt(26);
            if (costFactor == 0.0) {
               costFactor = 1.01 + random.nextDouble() * (1.2 - 1.01);
            }
            else
               random.nextDouble();
            // With a view, its text fields override the values above for indices 1 to 4 (fuelTank
            // to costFactor) before costs and field sizes are computed. hole_prob and gob_prob are
            // read later, after the mineral depths are drawn. The seed comes in as mapSeed.
            if (view != null) {
               for (int i = 1; i + 2 < paramNames.length; i++) {
                  try {
                     // Get a field object to work with
                     Field f = getClass().getDeclaredField(paramNames[i]);
                     if (f.getType().getName().equals("int")) {
                        f.set(this, new Integer(view.getParam(i)));
                     }
                     else if (f.getType().getName().equals("double")) {
                        f.set(this, new Double(view.getParam(i)));
                     }
                     else if (f.getType().getName().equals("char")) {
                        f.set(this, view.getParam(i).charAt(0));
                     }
                     else {
                        f.set(this, view.getParam(i));
                     }
                  }
                  catch (Exception e) {
                     e.printStackTrace(); // a field that does not parse keeps its value
                  }
               }
            }
         }
         // Mineral values grow geometrically as costs[i] = costFactor^i, e.g. 1, 1.1, 1.21 for
         // costFactor 1.1.
         int mineralTypes = maxMineral - 'A' + 1;
         costs = new double[mineralTypes];
         double v = 1;
         for (int i = 0; i < mineralTypes; i++) {
            costs[i] = v;
            v *= costFactor;
         }
         // There is one row per 4 units of fuel plus three surface rows. Rows 0 to 2 are
         // 2*fuelTank+9 wide and each deeper row is 8 narrower, so fuelTank 200 gives 53 rows from
         // 409 down to 9 wide. For non-negative fuelTank the bottom row is at least 9 wide.
         int maxDepth = fuelTank / 4;
         field = new char[maxDepth + 3][];
         p_min = new double[maxDepth + 3][mineralTypes];
         // This needs at least as many rows as mineral types; if avg is 0, nextInt(0) throws
         // IllegalArgumentException. peakRow[j] is the row where mineral j is most common, and each
         // peak lies 0 to 2*avg-1 rows below the previous one.
         int avg = (maxDepth + 3) / mineralTypes;
         int[] peakRow = new int[mineralTypes];
         peakRow[0] = avg + random.nextInt(2 * avg);
         for (int i = 1; i < mineralTypes; i++) {
            peakRow[i] = peakRow[i - 1] + random.nextInt(2 * avg);
         }

         if (randomizeAll) {
            // hole_prob ranges from 0.05 to 0.15 and gob_prob from 0.2 to 0.4, both drawn after
            // the mineral depths.
            hole_prob = 0.05 + random.nextDouble() * 0.1;
            gob_prob = 0.2 + random.nextDouble() * 0.2;
         }
         else {
            if (hole_prob == 0.0) {
               hole_prob = 0.05 + random.nextDouble() * 0.1;
            }
            else
               random.nextDouble();
            if (gob_prob == 0.0) {
               gob_prob = 0.2 + random.nextDouble() * 0.2;
            }
            else
               random.nextDouble();
            // This second read covers fields 1 to 6, so hole_prob and gob_prob also come from the
            // view. The first four are set again from the same text.
            if (view != null) {
               for (int i = 1; i < paramNames.length; i++) {
                  try {
                     // Get a field object to work with
                     Field f = getClass().getDeclaredField(paramNames[i]);
                     if (f.getType().getName().equals("int")) {
                        f.set(this, new Integer(view.getParam(i)));
                     }
                     else if (f.getType().getName().equals("double")) {
                        f.set(this, new Double(view.getParam(i)));
                     }
                     else if (f.getType().getName().equals("char")) {
                        f.set(this, view.getParam(i).charAt(0));
                     }
                     else {
                        f.set(this, view.getParam(i));
                     }
                  }
                  catch (Exception e) {
                     e.printStackTrace(); // a field that does not parse keeps its value
                  }
               }
            }
         }
         for (int i = 0; i < maxDepth + 3; i++) {
            if (i < 3) {
               field[i] = new char[2 * fuelTank + 9];
            }
            else {
               field[i] = new char[field[i - 1].length - 8];
            }
            for (int j = 0; j < field[i].length; j++) {
               field[i][j] = '?';
            }
            double sum = 0;
            for (int j = 0; j < mineralTypes; j++) {
               // This is a bell-shaped weight around the mineral's peak row: 1 at peakRow[j] and
               // about 0.37 at avg rows away.
               p_min[i][j] = Math.exp(-(double)(i - peakRow[j]) * (i - peakRow[j]) / (avg * avg));
               sum += p_min[i][j];
            }
            // After scaling, the ore chances in each row add up to 1 - gob_prob - hole_prob.
            for (int j = 0; j < mineralTypes; j++) {
               p_min[i][j] *= (1 - gob_prob - hole_prob) / sum; // scale so the ores share what
                                                                 // holes and gob leave
            }
         }
         // A new map starts with an empty bay and zero score, and the miner waits at row -1 in the
         // middle column.
         ncargo = 0;
         score = 0;
         cargo = new int[maxMineral - 'A' + 1]; // count per mineral type
         xm = -1; // start position
         ym = field[0].length / 2;
      }

      /**
       * This class runs the simulator.
       */
      class Runner extends Thread
      {
         Process pr;
         BufferedReader input;
         InputStream error;
         DataOutputStream os;

         /**
          * Writes to the process string of characters
          * 
          * @param st array of strings of parsable data to write onto process
          * @throws IOException if writing to the process fails
          */
         void write(String[] st)
            throws IOException
         {
            StringBuffer out = new StringBuffer();
            for (int i = 0; i < st.length; i++) {
               out.append(st[i]).append('\n');
            }
            os.write(out.toString().getBytes());
            os.flush();
         }

         /**
          * Writes initial parameters of the system back to the execuatble for reference
          * 
          * @throws IOException
          */
         void init()
            throws IOException
         {
            // This is sent once before the first view, one value per line.
            StringBuffer out = new StringBuffer();
            out.append(controller.fuelTank).append('\n');
            out.append(controller.cargoBay).append('\n');
            out.append(controller.maxMineral).append('\n');
            out.append(controller.costFactor).append('\n');
            os.write(out.toString().getBytes());
            os.flush();
         }

         /**
          * Moves the process forward by writing to it and reading the result
          * 
          * @param st Writes this data to process then reads back instruction
          * @return returns parsed instructions as a char variable
          * @throws IOException
          */
         char move(String[] st)
            throws IOException
         {
            // One exchange sends the seven view lines and reads one line back, of which only the
            // first character counts. End of stream or an empty line gives 0, which runTest treats
            // as the end.
            write(st);
            String s = input.readLine();
            if (s == null || s.length() == 0) {
               return 0;
            }
            return s.charAt(0);
         }

         /**
          * runs the simulator by realizing the thread
          */
         public void run()
         {
            // The process is destroyed however runTest returns.
            runTest();
            if (pr != null) {
               pr.destroy();
            }
         }

         /**
          * Starts the process and exchanges the surroundings and moves with it
          */
         public void runTest()
         {
            running = true;
            try {
               // runlock is static, so only one Runner starts and drives a process at a time.
               synchronized (runlock) {
                  // exec(String) splits the text at whitespace, so the text field may hold the
                  // executable followed by its arguments.
                  pr = Runtime.getRuntime().exec(getProcess());
                  input = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                  error = pr.getErrorStream();
                  os = new DataOutputStream(pr.getOutputStream());
                  // This destroys the child if the JVM exits while the child is still running.
                  Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
                  {
                     public void run()
                     {
                        pr.destroy();
                     }
                  }));
                  // This thread copies the child's standard error to the messages until the stream
                  // ends or stop() clears running.
                  new Thread(new Runnable()
                  {
                     public void run()
                     {
                        try {
                           byte[] b = new byte[50000];
                           int i;
                           while ((i = error.read(b)) > 0) {
                              if (!running) {
                                 break;
                              }
                              addMessage(new String(b, 0, i));
                           }
                           addMessage("\n");
                        }
                        catch (Exception e) {}
                     }
                  }).start();
                  init();
                  // The loop also ends when a move uses up the last of the fuel, or when this
                  // Runner is no longer current (stopped, or replaced by another Start).
                  while (fuelTank > 0 && current == this) {
                     char c = move(getPic(xm, ym));
                     if (c == 'X' || c == 0) {
                        addMessage("Simulation over\n");
                        break;
                     }
                     int dx = 0;
                     int dy = 0;
                     if (c == 'D') {
                        dx = 1;
                        dy = 0;
                     }
                     if (c == 'U') {
                        dx = -1;
                        dy = 0;
                     }
                     if (c == 'L') {
                        dx = 0;
                        dy = -1;
                     }
                     if (c == 'R') {
                        dx = 0;
                        dy = 1;
                     }
                     if (dx == 0 && dy == 0) {
                        addMessage("unexpected return\n");
                        break;
                     }
                     int fuel = fuelToMove(xm, ym, dx, dy);
                     // Both -1 (illegal) and -2 (reserve not kept) end the run.
                     if (fuel < 1) {
                        addMessage("illegal move\n");
                        break;
                     }
                     xm += dx;
                     ym += dy;
                     // The square's content must be read before clearAt empties it. At row -1
                     // charAt gives ' ', so nothing is loaded there.
                     addToCargo(charAt(xm, ym));
                     clearAt(xm, ym);
                     fuelTank -= fuel;
                     // Reaching row -1 sells the whole cargo. Cargo still below ground when fuel
                     // runs out or the run stops is not scored.
                     if (xm == -1) {
                        score += addCargoToScore();
                     }
                     if (!novis) {
                        view.sim.rebuffer();
                        view.repaintSim(true);
                        if (ST != 0) {
                           Thread.sleep(ST);
                        }
                     }
                  }
                  if (novis) {
                     addMessage("Score = " + score + "\n");
                  }
               }

            }
            catch (IOException e) {
               addMessage(
                     "Simulation over because communication between the visualizer and your process ended.\n");
               addMessage(e.getMessage() + "\n");
            }
            catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      void start()
      {
         if (view != null) {
            view.err.setText("");
         }
         current = new Runner();
         current.start();
      }

      void stop()
      {
         // Clearing running stops the error copier. waitFor blocks until the process has exited,
         // after which its Runner, no longer current, ends at its next step or fails on the closed
         // streams.
         running = false;
         if (current != null) {
            try {
               if (current.pr != null) {
                  current.pr.destroy();
                  current.pr.waitFor();
               }
            }
            catch (Exception e) {
               e.printStackTrace();
            }
            current = null;
         }
      }

      public int newSeed()
      {
         return random.nextInt();
      }

      public void setSeed(int s)
      {
         seed = s;
      }

      public int getSeed()
      {
         return seed;
      }

      /**
       * This looks up a Controller field by name through reflection; an unknown name prints a
       * stack trace and gives "ERR".
       */
      public String getParameter(String s)
      {
         try {
            return getClass().getDeclaredField(s).get(this).toString();
         }
         catch (Exception e) {
            e.printStackTrace();
            return "ERR";
         }
      }

      /**
       * Only int fields can be set this way; other types fail and print a stack trace.
       */
      public void setParameter(String s, String s2)
      {
         try {
            getClass().getDeclaredField(s).set(this, Integer.parseInt(s2));
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }

      public int getSlide()
      {
         return slide;
      }

      public void setSlide(int v)
      {
         slide = v;
      }

      public void setPause(int i)
      {
         ST = i;
      }

      public void addMessage(String s)
      {
         if (novis) {
            System.out.print(s);
         }
         else {
            view.addMessage(s);
         }
      }

      public void addFatalError(String s)
      {
         addMessage(s);
      }

      public boolean drop()
      {
         return drop;
      }

      public void setDrop(boolean b)
      {
         drop = b;
      }
   }

   class View extends JFrame implements WindowListener, ChangeListener
   {
      JTextArea err;
      JTextField fileName;
      JScrollPane scroll;
      JTextField[] params;
      int position;

      public void windowActivated(WindowEvent e)
      {}

      public void windowDeactivated(WindowEvent e)
      {

      }

      public void windowOpened(WindowEvent e)
      {}

      public void windowClosing(WindowEvent e)
      {
         controller.stop();
         System.exit(0);
      }

      public void windowClosed(WindowEvent e)
      {

      }

      public void windowIconified(WindowEvent e)
      {

      }

      public void windowDeiconified(WindowEvent e)
      {

      }

      class Vis extends JPanel
      {
         Color[] cs = new Color[26];
         int size = 12;

         Vis()
         {
            cs[0] = Color.white;
            cs[1] = Color.blue;
            cs[2] = Color.red;
            cs[3] = new Color(0, 255, 0);
            cs[4] = Color.yellow;
            cs[5] = Color.black;
            cs[6] = new Color(192, 192, 192);
            cs[7] = new Color(192, 0, 255);
            Random r = new Random(33);
            for (int i = 8; i < cs.length; i++) {
               cs[i] = new Color(r.nextInt(6) * 51, r.nextInt(6) * 51, r.nextInt(6) * 51);
            }
         }

         BufferedImage bi = null;

         public void paint(Graphics g)
         {
            if (bi == null) {
               rebuffer();
            }
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.white);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setFont(new Font(g2.getFont().getName(), Font.PLAIN, 40));
            FontMetrics f = g2.getFontMetrics();
            int a = f.getAscent();

            // Room for two text lines (2*a+2) is kept at the top. Scales above 1 are cut to whole
            // numbers; below 1 they become the largest 1/i strictly under r, so both 0.4 and 0.5
            // give 1/3. The least is 1/bi.getWidth(), one pixel, for a panel with no room left.
            double r = Math.min(getWidth() / (double)bi.getWidth(),
                  (getHeight() - 2 * a - 2) / (double)bi.getHeight());
            if (r > 1) {
               r = (int)r;
            }
            else {
               for (int i = 1;; i++) {
                  if (r > 1.0 / i || i == bi.getWidth()) {
                     r = 1.0 / i;
                     break;
                  }
               }
            }

            AffineTransform at = g2.getTransform();
            g2.scale(r, r);
            // The offset is divided by r because it is applied after scaling. It centres the image
            // across the width and in the space below the text.
            g2.translate((getWidth() - bi.getWidth() * r) / 2 / r,
                  (getHeight() + 2 * a + 2 - bi.getHeight() * r) / 2 / r);
            g2.drawImage(bi, null, 0, 0);
            g2.setTransform(at);

            // This is the same sum as addCargoToScore, without emptying the bay.
            double dr = 0;
            for (int i = 0; i < controller.maxMineral - 'A' + 1; i++) {
               dr += controller.cargo[i] * controller.costs[i];
            }
            DecimalFormat df = new DecimalFormat("0.00");

            String s1 = "Value of cargo bay: " + df.format(dr);
            String s2 = "Value returned: " + df.format(controller.score);
            g2.setColor(Color.black);

            g2.drawString(s1, 0, a);
            g2.drawString(s2, 1, 2 * a + 1);

         }

         public void rebuffer()
         {
            // The image is a 9 by 7 grid of 30-pixel cells, the same window as getPic. It is
            // created only when bi is null, so callers set bi to null after a new map.
            int size = 30;
            if (bi == null) {
               bi = new BufferedImage(size * 9, size * 7, BufferedImage.TYPE_INT_RGB);
            }
            Graphics2D g2 = (Graphics2D)bi.getGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.white);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setFont(new Font(g2.getFont().getName(), Font.PLAIN, 20));
            FontMetrics f = g2.getFontMetrics();

            int a = f.getAscent();

            // Cells are painted left to right and top to bottom. Each fill may reach past its cell
            // to the right and below, and the following cells paint over that part, so the order
            // matters.
            for (int i = 0; i < 7; i++) {
               for (int j = 0; j < 9; j++) {
                  char x = controller.charAt(controller.xm + i - 3, controller.ym + j - 4);
                  if (i == 3 && j == 4) {
                     g2.setColor(new Color(0x00ff00));
                     g2.fillRect(j * size, i * size, j * size + size, i * size + size);
                  }
                  else if (x == '.') {
                     g2.setColor(new Color(0));
                     g2.fillRect(j * size, i * size, j * size + size, i * size + size);
                  }
                  else if (x == '-') {
                     g2.setColor(new Color(0xff0000));
                     g2.fillRect(j * size, i * size, j * size + size, i * size + size);
                  }
                  else if (x == ' ') {
                     g2.setColor(new Color(0xdddddd));
                     g2.fillRect(j * size, i * size, j * size + size, i * size + size);
                  }
                  else {
                     if (x <= 'I') {
                        g2.setColor(new Color((x - 'A') * 25));
                        g2.fillRect(j * size, i * size, j * size + size, i * size + size);
                     }
                     else if (x <= 'Q') {
                        g2.setColor(new Color((x - 'I') * 25 << 16 | 0xff));
                        g2.fillRect(j * size, i * size, j * size + size, i * size + size);
                     }
                     else {
                        g2.setColor(new Color(0xff0000 | (0xff - (x - 'Q') * 25)));
                        g2.fillRect(j * size, i * size, j * size + size, i * size + size);
                     }
                     g2.setColor(Color.white);
                     String s = "" + x;
                     g2.drawString(s, j * size + (size - f.stringWidth(s)) / 2, i * size + size
                           - (size - a) / 2 - 2);
                  }
               }
            }
         }

      }

      Vis sim;

      public View(int height)
      {
         JSlider s = new JSlider(0, 0, 100, controller.getSlide());
         s.addChangeListener(this);
         s.setMajorTickSpacing(20);
         s.setMinorTickSpacing(5);
         s.setPaintTicks(true);
         s.setPaintLabels(true);
         s.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
         sim = new Vis();

         err = new JTextArea("Standard Error from your program, "
               + "as well as other messages will appear here");
         scroll = new JScrollPane(err);
         JSplitPane splits = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sim, scroll);
         splits.setDividerLocation(height - 300);
         JPanel bp = new JPanel();
         bp.setLayout(new BoxLayout(bp, BoxLayout.PAGE_AXIS));

         JLabel slbl = new JLabel("Speed");
         slbl.setAlignmentX(0.5f);
         splits.setAlignmentX(.5f);

         bp.add(slbl);
         bp.add(s);
         err.setEditable(false);

         JPanel p1 = new JPanel();
         p1.setLayout(new BoxLayout(p1, BoxLayout.LINE_AXIS));

         JPanel p0 = new JPanel();
         p0.setLayout(new BoxLayout(p0, BoxLayout.LINE_AXIS));

         params = new JTextField[paramNames.length];

         // Fields 0 to 3 go in the first row and 4 to 6 in the second.
         for (int i = 0; i < paramNames.length; i++) {
            params[i] = new JTextField(controller.getParameter(paramNames[i]));
            if (i <= params.length / 2) {
               p1.add(new Label(paramNames[i] + ": "));
               p1.add(params[i]);
            }
            else {
               p0.add(new Label(paramNames[i] + ": "));
               p0.add(params[i]);
            }
         }
         p1.setAlignmentX(.5f);
         p0.setAlignmentX(.5f);

         JPanel p2 = new JPanel();
         p2.setLayout(new BoxLayout(p2, BoxLayout.LINE_AXIS));

         JButton generate = new JButton("Generate Map");
         JButton newParams = new JButton("New Parameters and Map");
         JButton start = new JButton("Start Simulation");
         JButton stop = new JButton("Stop Simulation");

         p2.add(generate);
         p2.add(newParams);
         p2.add(start);
         p2.add(stop);

         generate.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               controller.stop();
               controller.generate(false, Integer.parseInt(params[0].getText()));
               sim.bi = null;
               sim.rebuffer();
               repaintSim(false);
            }
         });

         newParams.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               controller.stop();
               // If the seed field still shows the current seed, a new seed is drawn so the button
               // gives another map; a seed typed by hand is used as it is.
               if (controller.getSeed() == Integer.parseInt(params[0].getText())) {
                  params[0].setText(String.valueOf(controller.newSeed()));
                  controller.generate(true, Integer.parseInt(params[0].getText()));

               }
               else {
                  controller.generate(true, Integer.parseInt(params[0].getText()));
               }
               for (int i = 1; i < params.length; i++) {
                  params[i].setText(controller.getParameter(paramNames[i]));
               }
               sim.bi = null;
               sim.rebuffer();
               repaintSim(false);
            }
         });

         start.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // The old run is stopped and the map rebuilt from the text fields, so each run
               // starts on an unexplored map with full fuel.
               controller.stop();
               try {
                  Thread.sleep(20);
               }
               catch (Exception ex) {
                  ex.printStackTrace();
               }
               controller.generate(false, Integer.parseInt(params[0].getText()));
               sim.bi = null;
               sim.rebuffer();
               repaintSim(false);
               controller.start();
            }
         });

         stop.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               controller.stop();
            }
         });

         final JPanel bps = new JPanel();

         JButton getFileName = new JButton("Select Executable");

         fileName = new JTextField(controller.process);

         bps.add(getFileName);
         bps.add(fileName);
         bps.setLayout(new BoxLayout(bps, BoxLayout.LINE_AXIS));

         getFileName.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ev)
            {
               JFileChooser chooser = new JFileChooser();

               if (chooser.showOpenDialog(View.this) == JFileChooser.APPROVE_OPTION) {
                  fileName.setText(chooser.getSelectedFile().getPath());
                  controller.process = chooser.getSelectedFile().getPath();
               }
            }
         });

         JPanel bp1 = new JPanel();
         bp1.setLayout(new BoxLayout(bp1, BoxLayout.PAGE_AXIS));
         bp1.add(p1);
         bp1.add(p0);
         bp1.add(p2);
         bp1.add(bps);

         add(bp, BorderLayout.NORTH);
         add(splits, BorderLayout.CENTER);
         add(bp1, BorderLayout.SOUTH);
         addWindowListener(this);
      }

      public void stateChanged(ChangeEvent e)
      {
         JSlider source = (JSlider)e.getSource();
         // At 80 and above the pause is 100 - v ms (20 down to 0). Below 80 it falls geometrically
         // from 5000 ms at 0 to 20 ms at 80, meeting the linear part.
         if (source.getValue() >= 80) {
            controller.setPause(100 - source.getValue());
         }
         else {
            controller.setPause((int)(5000 * Math.pow(0.9333096363135965, source.getValue())));
         }
      }

      void addMessage(String s)
      {
         final JScrollBar b = scroll.getVerticalScrollBar();
         // The area auto-scrolls only when the bar was at the bottom or still where this method
         // last put it. Once the user scrolls away, position becomes -1 and text is appended
         // without scrolling.
         if (b.getValueIsAdjusting()
               || (b.getValue() + b.getVisibleAmount() != b.getMaximum() && b.getValue() != position)) {
            position = -1;
            err.append(s);
            return;
         }
         Runnable r = new Runnable()
         {
            public void run()
            {
               err.append(s);
               b.setValue(position = b.getMaximum() - b.getVisibleAmount());
            }
         };
         try {
            SwingUtilities.invokeAndWait(r);
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }

      void repaintSim(boolean b)
      {
         final Runnable rr = new Runnable()
         {
            public void run()
            {
               sim.paintImmediately(0, 0, sim.getWidth(), sim.getHeight());
            }
         };

         // During a run without -drop, each step is painted on the event thread and waited for, so
         // no step is skipped. Otherwise repaint requests may be merged.
         if (b && !controller.drop()) {
            try {
               SwingUtilities.invokeAndWait(rr);
            }
            catch (Exception e) {
               e.printStackTrace();
            }
         }
         else {
            sim.repaint();
         }
      }

      public String getParam(int i)
      {
         return params[i].getText();
      }
   }

   public String getProcess()
   {
      // When a view exists, its text field takes precedence over controller.process.
      if (view != null) {
         return view.fileName.getText();
      }
      return controller.process;
   }

   public void setProcess(String process)
   {
      controller.process = process;
      if (view != null) {
         view.fileName.setText(process);
      }
   }

   static Object runlock = new Object(); // only one runner at a time!

   public static void main(String[] args)
   {
      new Mining(args);
   }

   public Mining(String[] args)
   {
      int height = 1000;
      int width = 1000;
      boolean auto = false;
      boolean specified_exec = false;
      controller = new Controller();
      for (int i = 0; i < args.length; i++) {
         if (args[i].equals("-exec")) {
            specified_exec = true;
            i++;
            setProcess(args[i]);
         }
         else if (args[i].equals("-drop")) {
            controller.setDrop(true);
         }
         else if (args[i].equals("-go")) {
            auto = true;
         }
         else if (args[i].equals("-novis")) {
            // -novis also starts the run at once, as there are no buttons.
            auto = controller.novis = true;
         }
         else if (args[i].equals("-width")) {
            i++;
            width = Integer.parseInt(args[i]);
         }
         else if (args[i].equals("-height")) {
            i++;
            height = Integer.parseInt(args[i]);
         }
         else if (args[i].equals("-speed")) {
            i++;
            int k = Integer.parseInt(args[i]);
            // This uses the same mapping as the speed slider.
            controller.setSlide(k);
            if (k >= 80) {
               controller.setPause(100 - k);
            }
            else {
               controller.setPause((int)(5000 * Math.pow(0.9333096363135965, k)));
            }
         }
         else if (args[i].startsWith("-")) {
            String s = args[i].substring(1);
            i++;
            String s2 = args[i];
            try {
               // Get a field object to work with
               Field f = controller.getClass().getDeclaredField(s);
               if (f.getType().getName().equals("int")) {
                  f.set(controller, new Integer(s2));
               }
               else if (f.getType().getName().equals("double")) {
                  f.set(controller, new Double(s2));
               }
               else if (f.getType().getName().equals("char")) {
                  f.set(controller, s2.charAt(0));
               }
               else {
                  f.set(controller, s2);
               }
            }
            catch (Exception e) {
               // An unknown name or unparsable value ends the constructor, and nothing is
               // generated or shown.
               System.err.println("Invalid parameters");
               return;
            }
         }
      }
      if (controller.novis && !specified_exec) {
         System.err.println("You must specify the executable when using -novis");
         return;
      }

      // This runs before the View exists, so the parameters come from the command line or chance,
      // and the text fields built next show them.
      controller.generate(false, controller.getSeed());

      if (!controller.novis) {
         view = new View(height);
         view.setSize(width, height);
         view.setVisible(true);
      }
      if (auto) {
         controller.start();
      }
   }
}
