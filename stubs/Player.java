/*
 * Stand-in for the user's solver program, so the visualizer can be run and tested.
 * Run it with the JDK's source launcher: java stubs/Player.java
 *
 * It reads the four init lines (fuelTank, cargoBay, maxMineral, costFactor), then on each turn
 * the seven lines of nine squares around the miner (the miner is at row 3, column 4), and answers
 * one move. It digs straight down while the fuel left after the move pays for the climb back to
 * row -1 and the reserve of 2 a row, with one move to spare, and while the bay is not full; then
 * it climbs its shaft back to row -1, which sells the cargo, and answers X.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Player
{
   public static void main(String[] args)
      throws IOException
   {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      String fuelLine = in.readLine();
      String bayLine = in.readLine();
      String maxMineral = in.readLine();
      String costFactor = in.readLine();
      if (costFactor == null) {
         return;
      }
      int fuel = Integer.parseInt(fuelLine.trim());
      int cargoBay = Integer.parseInt(bayLine.trim());
      System.err.println("Player: fuelTank " + fuel + ", cargoBay " + cargoBay + ", maxMineral "
            + maxMineral + ", costFactor " + costFactor);
      int row = -1;
      int loaded = 0;
      boolean digging = true;
      String[] view = new String[7];
      while (true) {
         for (int i = 0; i < 7; i++) {
            view[i] = in.readLine();
            if (view[i] == null) {
               return;
            }
         }
         char below = view[4].charAt(4);
         // Going down to row + 1 costs 2; climbing back from there to row -1 costs 2 * (row + 2),
         // and fuelToMove asks for that much to be left after the move.
         if (digging && (loaded >= cargoBay || below == '-' || fuel - 2 - 2 * (row + 2) < 2)) {
            digging = false;
         }
         String move;
         if (digging) {
            move = "D";
            row++;
            if (below >= 'A' && below <= 'Z') {
               loaded++;
            }
         }
         else if (row > -1) {
            move = "U";
            row--;
         }
         else {
            move = "X";
         }
         fuel -= 2;
         System.out.println(move);
         System.out.flush();
      }
   }
}
