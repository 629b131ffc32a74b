/*
 * Tests the visualizer by building Mining from command-line arguments and checking its window,
 * parameter fields, buttons, controller state and the output of runs of a child process. Each test
 * stores its Mining in m, and close() stops that Mining's controller and disposes its window after
 * the test. Helpers find components by type and button text, and they click and type on the event
 * thread with invokeAndWait. waitFor and runNovis join the controller's current run and then poll
 * the message area or captured output until the expected text appears. main runs a window and a
 * child process in a separate JVM for the last test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * One test a job of the visualizer, each through new Mining(args) as main does, with the
 * stand-in solver stubs/Player.java as the child. The window tests need a display (xvfb-run).
 */
public class JobsTest
{
   /**
    * The path is relative, so the tests must run from the directory holding stubs.
    */
   static final String PLAYER = "java stubs/Player.java";

   /**
    * Set by each test, and read by close() after each one, so that a run or window left open does
    * not carry into the next test.
    */
   Mining m;

   /**
    * Also called directly in the middle of a test to end the first Mining before a second is made;
    * view is null for -novis runs.
    */
   @After
   public void close()
      throws Exception
   {
      if (m != null) {
         m.controller.stop();
         if (m.view != null) {
            SwingUtilities.invokeAndWait(() -> m.view.dispose());
         }
      }
   }

   /**
    * Depth-first over the component tree, returning the first match in getComponents order, or
    * null. A non-null text is compared through an AbstractButton cast, so text must be null when
    * type is not a button, such as JSlider or JFileChooser.
    */
   static <T extends Component> T find(Container c, Class<T> type, String text)
   {
      for (Component k : c.getComponents()) {
         if (type.isInstance(k) && (text == null || text.equals(((AbstractButton)k).getText()))) {
            return type.cast(k);
         }
         if (k instanceof Container) {
            T t = find((Container)k, type, text);
            if (t != null) {
               return t;
            }
         }
      }
      return null;
   }

   void click(String text)
      throws Exception
   {
      // Waits on the event thread, so the button's action listeners have run before this returns;
      // a missing button throws there.
      SwingUtilities.invokeAndWait(() -> find(m.view, AbstractButton.class, text).doClick());
   }

   void type(int param, String text)
      throws Exception
   {
      // The index follows the order of the fields, which
      // commandLineSetsParametersAndRejectsMistakes shows as seed, fuelTank, cargoBay, maxMineral,
      // costFactor, hole_prob, gob_prob.
      SwingUtilities.invokeAndWait(() -> m.view.params[param].setText(text));
   }

   /** Waits for the run in progress to end, then for the text to hold every part. */
   static String waitFor(Thread run, Supplier<String> text, String... parts)
      throws Exception
   {
      // After 60 seconds the test fails instead of hanging; text written as the run ends is still
      // given up to 10 seconds more by poll.
      run.join(60000);
      assertFalse("the run should end", run.isAlive());
      return poll(text, parts);
   }

   static String poll(Supplier<String> text, String... parts)
      throws Exception
   {
      // One deadline is shared by all parts, so the whole wait is at most 10 seconds. Each part is
      // sought in the latest full text, so the parts need not appear in the given order.
      long end = System.currentTimeMillis() + 10000;
      String s = text.get();
      for (String p : parts) {
         while (!s.contains(p) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            s = text.get();
         }
         // The whole text is the failure message, which shows what did arrive.
         assertTrue(s, s.contains(p));
      }
      return s;
   }

   String messages()
   {
      return m.view.err.getText();
   }

   /** What the constructor prints on standard error for these arguments. */
   static String errorOf(String... args)
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      PrintStream old = System.err;
      // An autoflushing stream keeps every print; the finally block restores stderr even if the
      // constructor throws.
      System.setErr(new PrintStream(b, true));
      try {
         new Mining(args);
      }
      finally {
         System.setErr(old);
      }
      return b.toString();
   }

   /** Runs without a window, its standard output caught, and waits for the parts to show. */
   String runNovis(String exec, String... parts)
      throws Exception
   {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      PrintStream old = System.out;
      System.setOut(new PrintStream(b, true));
      try {
         // view must be null here, and b::toString re-reads everything printed so far on each
         // poll.
         m = new Mining(new String[] { "-novis", "-exec", exec, "-seed", "3" });
         assertNull(m.view);
         return waitFor(m.controller.current, b::toString, parts);
      }
      finally {
         System.setOut(old);
      }
   }

   @Test
   public void opensTheWindowAtTheStart()
      throws Exception
   {
      m = new Mining(new String[] { "-seed", "3" });
      assertTrue(m.view.isShowing());
      assertEquals(80, find(m.view, JSlider.class, null).getValue());
      for (int i = 0; i < m.paramNames.length; i++) {
         assertEquals(m.controller.getParameter(m.paramNames[i]), m.view.params[i].getText());
      }
      assertEquals("3", m.view.params[0].getText());
      for (String b : new String[] { "Generate Map", "New Parameters and Map", "Start Simulation",
            "Stop Simulation", "Select Executable" }) {
         assertTrue(b, find(m.view, AbstractButton.class, b).isShowing());
      }
      assertEquals("Enter your executable and its arguments here", m.view.fileName.getText());
      // The miner waits above the middle column, drawn green in the centre of the 9 by 7 map
      // once the window has painted it.
      poll(() -> String.valueOf(m.view.sim.bi != null), "true");
      // -1 puts the miner above the surface, in the middle column.
      assertEquals(-1, m.controller.xm);
      assertEquals(m.controller.field[0].length / 2, m.controller.ym);
      // 30 pixels per square, so the centre of row 3, column 4 is at (135, 105); the mask drops
      // the alpha byte.
      assertEquals(9 * 30, m.view.sim.bi.getWidth());
      assertEquals(7 * 30, m.view.sim.bi.getHeight());
      assertEquals(0x00ff00, m.view.sim.bi.getRGB(4 * 30 + 15, 3 * 30 + 15) & 0xffffff);

      // A map panel lower than its two text lines, as when the divider is dragged up, is still
      // painted.
      Mining.View.Vis low = m.view.new Vis();
      low.setSize(300, 40);
      Thread paint = new Thread(() -> low.paint(new BufferedImage(300, 40,
            BufferedImage.TYPE_INT_RGB).createGraphics()));
      // As a daemon, a paint that never returns cannot keep the JVM alive, and the one-second join
      // turns a hang into a failure.
      paint.setDaemon(true);
      paint.start();
      paint.join(1000);
      assertFalse("painting a low panel should not take seconds", paint.isAlive());
   }

   @Test
   public void commandLineSetsParametersAndRejectsMistakes()
   {
      m = new Mining(new String[] { "-seed", "7", "-fuelTank", "300", "-cargoBay", "60",
            "-maxMineral", "C", "-costFactor", "1.1", "-hole_prob", "0.1", "-gob_prob", "0.3",
            "-width", "640", "-height", "480" });
      String[] shown = { "7", "300", "60", "C", "1.1", "0.1", "0.3" };
      for (int i = 0; i < shown.length; i++) {
         assertEquals(shown[i], m.view.params[i].getText());
      }
      // maxMineral C gives one cost for each of A, B and C.
      assertEquals(3, m.controller.costs.length);
      assertEquals(640, m.view.getWidth());
      assertEquals(480, m.view.getHeight());

      // Counting windows before and after shows that a rejected argument opens no window.
      int windows = Window.getWindows().length;
      String err = errorOf("-nosuch", "1");
      assertTrue(err, err.contains("Invalid parameters"));
      assertEquals(windows, Window.getWindows().length);
   }

   @Test
   public void generateMapBuildsFromTheFields()
      throws Exception
   {
      m = new Mining(new String[] { "-seed", "3" });
      type(0, "0"); // the seed when none is given
      type(1, "400");
      type(3, "D");
      type(6, "0.25");
      click("Generate Map");
      assertEquals(0, m.controller.getSeed());
      assertEquals(400, m.controller.fuelTank);
      assertEquals('D', m.controller.maxMineral);
      assertEquals(0.25, m.controller.gob_prob, 0);
      // Taken before the second Generate Map, so the equality shows that the same fields rebuild
      // the same map.
      String[] first = m.controller.getPic(10, m.controller.ym);
      click("Generate Map");
      m.controller.getPic(20, m.controller.ym); // squares read in another order stay the same
      assertEquals(String.join("\n", first),
            String.join("\n", m.controller.getPic(10, m.controller.ym)));
   }

   @Test
   public void newParametersDrawsANewSeedUnlessOneIsTyped()
      throws Exception
   {
      m = new Mining(new String[] { "-seed", "3", "-fuelTank", "400" });
      click("New Parameters and Map");
      assertNotEquals("3", m.view.params[0].getText());
      assertEquals(m.view.params[0].getText(), String.valueOf(m.controller.getSeed()));
      // Every field but the seed still shows the controller's values after the new draw.
      for (int i = 1; i < m.paramNames.length; i++) {
         assertEquals(m.controller.getParameter(m.paramNames[i]), m.view.params[i].getText());
      }
      type(0, "42");
      click("New Parameters and Map");
      assertEquals("42", m.view.params[0].getText());
      assertEquals(42, m.controller.getSeed());
   }

   @Test
   public void startSimulationRunsTheExecutable()
      throws Exception
   {
      m = new Mining(new String[] { "-seed", "3", "-speed", "100" });
      SwingUtilities.invokeAndWait(() -> m.view.fileName.setText(PLAYER));
      click("Start Simulation");
      // Read right after the start, before the run has used fuel, for comparison at the end.
      int fuel = Integer.parseInt(m.view.params[1].getText());
      waitFor(m.controller.current, this::messages, "Simulation over");
      assertTrue(m.controller.score > 0);
      assertEquals(-1, m.controller.xm);
      assertTrue(m.controller.fuelTank < fuel);
      // The player digs straight down from the start square, so row 0 under the miner is emptied.
      assertEquals(' ', m.controller.charAt(0, m.controller.ym)); // the shaft is dug
   }

   @Test
   public void runsEndWithTheirMessage()
      throws Exception
   {
      // Each pair holds a command and the message its run must print. yes repeats its argument on
      // every line, so that child keeps answering Q or D; the last command cannot be started.
      String[][] ends = { { "sleep 1", "Simulation over" }, { "yes Q", "unexpected return" },
            { "yes D", "illegal move" },
            { "no-such-solver-here",
                  "communication between the visualizer and your process ended" } };
      for (String[] end : ends) {
         runNovis(end[0], end[1]);
      }
   }

   @Test(timeout = 60000)
   public void stopSimulationEndsTheRunAndProcess()
      throws Exception
   {
      m = new Mining(new String[] { "-seed", "3", "-speed", "30", "-go", "-exec", PLAYER });
      Mining.Controller.Runner run = m.controller.current;
      // The loop is bounded only by the test's timeout.
      while (run.pr == null) {
         Thread.sleep(20);
      }
      assertTrue(run.pr.isAlive());
      click("Stop Simulation");
      // Checked as soon as the click returns, so stopping must end the child process before the
      // action finishes.
      assertFalse(run.pr.isAlive());
      run.join(10000);
      assertFalse(run.isAlive());
      assertFalse(m.controller.running);
   }

   @Test
   public void speedSliderAndOptionsSetThePause()
      throws Exception
   {
      // The pause expected for speed 40, whether it comes from the slider or from -speed.
      int slow = (int)(5000 * Math.pow(0.9333096363135965, 40));
      m = new Mining(new String[] { "-seed", "3", "-speed", "90", "-drop" });
      assertEquals(10, m.controller.ST);
      assertTrue(m.controller.drop());
      JSlider slider = find(m.view, JSlider.class, null);
      assertEquals(90, slider.getValue());
      SwingUtilities.invokeAndWait(() -> slider.setValue(40));
      assertEquals(slow, m.controller.ST);
      SwingUtilities.invokeAndWait(() -> slider.setValue(85));
      assertEquals(15, m.controller.ST);
      close();
      // Without -drop, drop() must be false.
      m = new Mining(new String[] { "-seed", "3", "-speed", "40" });
      assertEquals(slow, m.controller.ST);
      assertFalse(m.controller.drop());
   }

   @Test
   public void selectExecutableFillsTheField()
      throws Exception
   {
      m = new Mining(new String[] { "-seed", "3" });
      // invokeLater lets the test thread go on searching for the chooser while the click's dialog
      // is open on the event thread.
      SwingUtilities.invokeLater(
            () -> find(m.view, AbstractButton.class, "Select Executable").doClick());
      JFileChooser chooser = null;
      // Searches every showing window other than the main one for up to 10 seconds; if none is
      // found, chooser stays null and the next step fails.
      for (long end = System.currentTimeMillis() + 10000; chooser == null
            && System.currentTimeMillis() < end; Thread.sleep(50)) {
         for (Window w : Window.getWindows()) {
            if (w.isShowing() && w != m.view) {
               chooser = find(w, JFileChooser.class, null);
            }
         }
      }
      File player = new File("stubs/Player.java").getAbsoluteFile();
      JFileChooser c = chooser;
      SwingUtilities.invokeAndWait(() -> {
         c.setSelectedFile(player);
         c.approveSelection();
      });
      // The controller takes the path asynchronously, so this polls until process holds it.
      poll(() -> m.controller.process, player.getPath());
      assertEquals(player.getPath(), m.view.fileName.getText());
   }

   @Test
   public void messagesShowTheChildsStandardError()
      throws Exception
   {
      m = new Mining(new String[] { "-seed", "3", "-fuelTank", "987", "-speed", "100", "-go",
            "-exec", PLAYER });
      // 987 reaches the child through its init lines, and the child echoes it on its stderr, which
      // must show in the message area.
      waitFor(m.controller.current, this::messages, "Player: fuelTank 987", "Simulation over");
   }

   @Test
   public void runsWithoutAWindow()
      throws Exception
   {
      String out = runNovis(PLAYER, "Player: fuelTank", "Simulation over", "Score = ");
      // (?s) lets .* span lines, so the regex pulls out the number after the last "Score = ".
      assertTrue(out, Double.parseDouble(out.replaceAll("(?s).*Score = ([0-9.]+).*", "$1")) > 0);

      String err = errorOf("-novis");
      assertTrue(err, err.contains("You must specify the executable when using -novis"));
   }

   /** Closes the window of a run in this JVM, after printing the pid of the run's child. */
   public static void main(String[] args)
      throws Exception
   {
      // sleep 60 gives a child that outlives the window, so closing the window is what must end
      // it.
      Mining m = new Mining(new String[] { "-seed", "3", "-go", "-exec", "sleep 60" });
      while (m.controller.current.pr == null) {
         Thread.sleep(20);
      }
      // The pid is the first line the parent test reads.
      System.out.println(m.controller.current.pr.pid());
      SwingUtilities.invokeAndWait(
            () -> m.view.dispatchEvent(new WindowEvent(m.view, WindowEvent.WINDOW_CLOSING)));
   }

   @Test(timeout = 60000)
   public void closingTheWindowStopsTheRunAndExits()
      throws Exception
   {
      // Runs main above in a fresh JVM with the same class path, so its exit does not end this
      // test run.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "JobsTest").start();
      long child = Long.parseLong(
            new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
      // Exit code 0 means closing the window ended the JVM normally. orElse(false) counts a pid
      // the system no longer knows as not alive.
      assertEquals(0, p.waitFor());
      assertFalse(ProcessHandle.of(child).map(ProcessHandle::isAlive).orElse(false));
   }
}
