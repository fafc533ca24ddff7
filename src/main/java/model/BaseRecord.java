package model;

/**
 * Base of every API reply record: the reply's res_cd. A record built from another one takes
 * over its result code.
 */
public class BaseRecord {
    public String resultCode;

    public BaseRecord(int kind) {
    }

    public BaseRecord(BaseRecord other) {
        if (other != null) {
            this.resultCode = other.resultCode;
        }
    }
}
