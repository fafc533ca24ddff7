/*
 * Base record subtype adding label, url, target and icon strings for a link.
 */
package app.data;

import model.BaseRecord;

public final class LinkRecord extends BaseRecord {

   public String label;
   public String url;
   public String target;
   public String icon;

   public LinkRecord(BaseRecord baseRecord) {
      super(baseRecord);
   }
}
