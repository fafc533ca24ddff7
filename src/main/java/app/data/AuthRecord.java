/*
 * Record type adding account, password and token strings to BaseRecord.
 */
package app.data;

import model.BaseRecord;

public final class AuthRecord extends BaseRecord {

   public String account;
   public String password;
   public String token;

   public AuthRecord(BaseRecord baseRecord) {
      super(baseRecord);
   }
}
