/*
 * Configuration record with five string fields, built through super(0).
 */
package app.data;

import model.BaseRecord;

public final class ConfigRecord extends BaseRecord {

   /**
    * Holds three key names; "num" and "expire" differ from the Java field names.
    */
   public static final String[] FIELD_NAMES = new String[]{"type", "num", "expire"};

   public String type;
   public String number;
   public String expireTime;
   public String status;
   public String note;

   public ConfigRecord() {
      super(0);
   }
}
