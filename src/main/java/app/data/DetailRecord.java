/*
 * Title, summary, content and total record, built empty or from a base record.
 */
package app.data;

import model.BaseRecord;

public final class DetailRecord extends BaseRecord {

	public String title;
	public String summary;
	public String content;
	public int total;

	public DetailRecord() {
		super(0);
	}

	public DetailRecord(BaseRecord baseRecord) {
		super(baseRecord);
	}
}
