/*
 * Route record with a LoginBean origin and destination, mode and note strings.
 */
package app.data;

import model.BaseRecord;

public final class RouteRecord extends BaseRecord {

   public LoginBean origin;
   public String destination;
   public String mode;
   public String note;

   public RouteRecord(BaseRecord baseRecord) {
      super(baseRecord);
   }
}
