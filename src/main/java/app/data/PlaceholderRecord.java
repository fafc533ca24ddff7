/*
 * Adds no fields; passes a base record straight to its parent.
 */
package app.data;

import model.BaseRecord;

public final class PlaceholderRecord extends BaseRecord {

   public PlaceholderRecord(BaseRecord baseRecord) {
      super(baseRecord);
   }
}
