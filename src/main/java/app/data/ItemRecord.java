/*
 * Base record subtype adding a single label string field.
 */
package app.data;

import model.BaseRecord;

public final class ItemRecord extends BaseRecord {

   public String label;

   public ItemRecord(BaseRecord baseRecord) {
      super(baseRecord);
   }
}
