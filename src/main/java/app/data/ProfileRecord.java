/*
 * Base record subtype adding nickname and avatar strings for a profile.
 */
package app.data;

import model.BaseRecord;

public final class ProfileRecord extends BaseRecord {

   public String nickname;
   public String avatar;

   public ProfileRecord(BaseRecord baseRecord) {
      super(baseRecord);
   }
}
