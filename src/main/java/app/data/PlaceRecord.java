/*
 * Place record with name, address and phone strings plus a LoginBean location.
 */
package app.data;

import model.BaseRecord;

public final class PlaceRecord extends BaseRecord {

   public String name;
   public String address;
   public String phone;
   public LoginBean location;

   public PlaceRecord(BaseRecord baseRecord) {
      super(baseRecord);
   }
}
