/*
 * Adds no fields; only passes a base record to its parent.
 */
package app.data;

import model.BaseRecord;

public final class HolderRecord extends BaseRecord {

   public HolderRecord(BaseRecord baseRecord) {
      super(baseRecord);
   }
}
