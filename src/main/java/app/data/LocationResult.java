/*
 * Holds a coordinate pair and a return code that starts at -1.
 */
package app.data;

public final class LocationResult {

   public int retCd = -1;
   public double latitude;
   public double longitude;

   @Override
   public final String toString() {
      // Prints the class name, retCd and both coordinates in brackets.
      return "" + this.getClass().getName() + "@[retCd:"
            + this.retCd + " latitude:"
            + this.latitude + " longitude:"
            + this.longitude + "]";
   }
}
