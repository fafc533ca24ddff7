/*
 * Adds no fields; only forwards a base record to its parent constructor.
 */
package app.data;

import model.BaseRecord;

public final class MarkerRecord extends BaseRecord {

   public MarkerRecord(BaseRecord baseRecord) {
      super(baseRecord);
   }
}
