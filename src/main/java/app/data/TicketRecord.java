/*
 * Base record subtype adding only a ticket number string.
 */
package app.data;

import model.BaseRecord;

public final class TicketRecord extends BaseRecord {

	public String ticketNo;

	public TicketRecord(BaseRecord baseRecord) {
		super(baseRecord);
	}
}
