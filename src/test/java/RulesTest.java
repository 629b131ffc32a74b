import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The rules the jobs rest on, tried on the controller of a Mining made without a window, mostly
 * on a small map laid out by hand.
 */
public class RulesTest
{
   /** -novis alone leaves the constructor before anything is generated or run. */
   static Mining.Controller controller()
   {
      return new Mining(new String[] { "-novis" }).controller;
   }

   /** Rows 0 to 2 as given, 9 squares wide, and row 3 one square wide under column 4. */
   static Mining.Controller layout(String row0, String row1, String row2, char row3)
   {
      Mining.Controller c = controller();
      // Row 3 holds only column 4, so every other square of row 3 is border.
      c.field = new char[][] { row0.toCharArray(), row1.toCharArray(), row2.toCharArray(),
            { row3 } };
      c.fuelTank = 100;
      return c;
   }

   @Test
   public void charAtAndClearAt()
   {
      Mining.Controller c = layout("?????????", "??C??????", "?????????", 'B');
      c.seed = 5;
      c.hole_prob = 0.1;
      c.gob_prob = 0.2;
      c.costs = new double[] { 1 };
      c.p_min = new double[][] { { 0.7 }, { 0.7 }, { 0.7 }, { 0.7 } };
      assertEquals(' ', c.charAt(-1, 4)); // above the surface
      assertEquals(' ', c.charAt(-3, 40));
      // Reading the start square also stores it as '.'.
      assertEquals('.', c.charAt(0, 4)); // the start square
      assertEquals('.', c.field[0][4]);
      assertEquals('-', c.charAt(0, -1)); // the border
      assertEquals('-', c.charAt(0, 9));
      assertEquals('-', c.charAt(3, 3));
      assertEquals('-', c.charAt(4, 4));
      assertEquals('C', c.charAt(1, 2)); // stored squares stay
      assertEquals('B', c.charAt(3, 4)); // row 3 is stored 4 to the left
      assertEquals(c.charAt(2, 7), c.field[2][7]); // a drawn square is stored

      assertEquals(0, c.clearAt(1, 2));
      assertEquals(' ', c.charAt(1, 2));
      c.clearAt(3, 4);
      assertEquals(' ', c.field[3][0]);
      c.clearAt(-1, 4); // above the surface and off the map nothing changes
      c.clearAt(3, 3);
      c.clearAt(4, 4);
      assertEquals(' ', c.charAt(-1, 4));
      assertEquals('-', c.charAt(3, 3));
   }

   @Test
   public void getPicCentresTheMiner()
   {
      Mining.Controller c = layout("AB.   CDE", "FGHIJKLMN", "OPQRSTUVW", 'X');
      String[] pic = c.getPic(1, 4);
      // With the miner at row 1, column 4, the picture spans rows -2 to 4 and columns 0 to 8. The
      // miner shows as '*' at picture row 3, column 4.
      assertArrayEquals(new String[] { "         ", "         ", "AB.   CDE", "FGHI*KLMN",
            "OPQRSTUVW", "----X----", "---------" }, pic);
   }

   @Test
   public void fuelToMove()
   {
      Mining.Controller c = layout("AA.   .AA", "A...A . A", ".........", '.');
      assertEquals(1, c.fuelToMove(0, 4, 0, -1)); // walk: ground below both squares
      assertEquals(2, c.fuelToMove(0, 4, 0, 1)); // step off an edge: no ground below the target
      assertEquals(2, c.fuelToMove(0, 4, 1, 0)); // dig down
      assertEquals(2, c.fuelToMove(0, 4, -1, 0)); // climb out of the ground
      assertEquals(2, c.fuelToMove(0, 5, 1, 0)); // fall
      assertEquals(2, c.fuelToMove(1, 7, 0, 1)); // dig sideways
      assertEquals(-1, c.fuelToMove(0, 5, 0, 1)); // dig with no ground under the miner
      assertEquals(-1, c.fuelToMove(1, 7, -1, 0)); // straight up into a filled square

      // Reserve: 2 a row between the target and row -1 must be left after the move.
      c.fuelTank = 6;
      // Digging from row 0 to row 1 costs 2 and leaves 4. The rows 1 and 0 above the target need a
      // reserve of 2 * 2 = 4, so a tank of 6 is enough and 5 gives -2.
      assertEquals(2, c.fuelToMove(0, 4, 1, 0));
      c.fuelTank = 5;
      assertEquals(-2, c.fuelToMove(0, 4, 1, 0));
      c.fuelTank = 3;
      // Walking along row 0 costs 1, and row 0 alone needs a reserve of 2. So 3 - 1 = 2 passes and
      // 2 - 1 = 1 fails.
      assertEquals(1, c.fuelToMove(0, 4, 0, -1));
      c.fuelTank = 2;
      assertEquals(-2, c.fuelToMove(0, 4, 0, -1));
      c.fuelTank = 4;
      assertEquals(2, c.fuelToMove(-1, 4, -1, 0)); // the same above row -1
      c.fuelTank = 3;
      assertEquals(-2, c.fuelToMove(-1, 4, -1, 0));
   }

   @Test
   public void addToCargo()
   {
      Mining.Controller c = controller();
      c.cargoBay = 2;
      c.cargo = new int[3];
      c.addToCargo(' '); // empty and gob are ignored
      c.addToCargo('.');
      assertEquals(0, c.ncargo);
      c.addToCargo('B');
      c.addToCargo('A');
      assertEquals(2, c.ncargo);
      assertArrayEquals(new int[] { 1, 1, 0 }, c.cargo);
      c.addToCargo('C'); // a full bay trades the lowest lower letter
      assertArrayEquals(new int[] { 0, 1, 1 }, c.cargo);
      c.addToCargo('A'); // no lower letter held: dropped
      assertArrayEquals(new int[] { 0, 1, 1 }, c.cargo);
      c.addToCargo('B');
      assertArrayEquals(new int[] { 0, 1, 1 }, c.cargo);
      assertEquals(2, c.ncargo);
   }

   @Test
   public void addCargoToScoreSellsAtCostFactorPowers()
   {
      Mining.Controller c = controller();
      c.fuelTank = 200;
      c.cargoBay = 50;
      c.maxMineral = 'C';
      c.costFactor = 1.1;
      c.generate(false, 1);
      // ncargo is kept apart from the counts, so it is set by hand to their sum.
      c.cargo = new int[] { 3, 2, 1 };
      c.ncargo = 6;
      // A sells at 1, B at 1.1 and C at 1.1 * 1.1 = 1.21, so 3 + 2.2 + 1.21 = 6.41.
      assertEquals(3 + 2 * 1.1 + 1.21, c.addCargoToScore(), 1e-9);
      assertArrayEquals(new int[3], c.cargo);
      assertEquals(0, c.ncargo);
      assertEquals(0, c.addCargoToScore(), 0);
   }

   @Test
   public void generateIsFixedBySeedAndKeepsGivenValues()
   {
      Mining.Controller a = controller();
      Mining.Controller b = controller();
      // The same seed must give the same parameters and the same squares wherever they are read.
      a.generate(true, 99);
      b.generate(true, 99);
      for (String name : new String[] { "fuelTank", "cargoBay", "maxMineral", "costFactor",
            "hole_prob", "gob_prob" }) {
         assertEquals(name, a.getParameter(name), b.getParameter(name));
      }
      for (int x = 0; x < 40; x += 6) {
         assertArrayEquals(a.getPic(x, a.ym), b.getPic(x, b.ym));
      }
      b.generate(true, 100);
      // This only shows that seeds 99 and 100 differ in fuelTank.
      assertNotEquals(a.fuelTank, b.fuelTank);

      // A value given is kept, and every value drawn after it is the same as without it.
      Mining.Controller k = controller();
      // The value is set before generate, which is called with false.
      k.cargoBay = 77;
      k.generate(false, 99);
      a = controller();
      a.generate(false, 99);
      assertEquals(77, k.cargoBay);
      assertEquals(a.fuelTank, k.fuelTank);
      assertEquals(a.maxMineral, k.maxMineral);
      assertEquals(a.costFactor, k.costFactor, 0);
      assertEquals(a.hole_prob, k.hole_prob, 0);
      assertEquals(a.gob_prob, k.gob_prob, 0);
   }
}
