/*
 * Mutable call outcome: result code defaulting to "0000", payload, success flag and error.
 */
package app.data;

public final class CallResult {

   public String resultCode = "0000";
   public Object data;
   public boolean success;
   public Exception error;
}
