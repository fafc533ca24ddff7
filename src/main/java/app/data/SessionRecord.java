package app.data;

import model.BaseRecord;

public final class SessionRecord extends BaseRecord {

	public String token;
	public String sessionId;
	public String userName;
	public String device;
	public String role;
	public String expireAt;
	// The member number the settings screen keeps with its switches.
	public String memberNumber;

	/**
	 * The no-arg form passes 0 to BaseRecord; all fields start null.
	 */
	public SessionRecord() {
		super(0);
	}

	public SessionRecord(BaseRecord baseRecord) {
		super(baseRecord);
	}
}
