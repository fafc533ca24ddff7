/*
 * Base record subtype with order id, amount and status as strings.
 */
package app.data;

import model.BaseRecord;

public final class OrderRecord extends BaseRecord {

	public String orderId;
	public String amount;
	public String status;

	public OrderRecord(BaseRecord baseRecord) {
		super(baseRecord);
	}
}
