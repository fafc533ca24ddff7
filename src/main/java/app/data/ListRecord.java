/*
 * Titled record holding a list of SampleRecord items.
 */
package app.data;

import model.BaseRecord;
import java.util.ArrayList;

public final class ListRecord extends BaseRecord {

   public String title;
   public ArrayList<SampleRecord> items;

   public ListRecord() {
      super(0);
      this.items = new ArrayList();
   }

   /**
    * Leaves items null, unlike the no-argument constructor.
    */
   public ListRecord(BaseRecord baseRecord) {
      super(baseRecord);
   }
}
