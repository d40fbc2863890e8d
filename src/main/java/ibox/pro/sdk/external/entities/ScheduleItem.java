/*
 * Reads a regular payment schedule from the server's JSON, one key per getter, giving 0 or null
 * when a key is absent.
 */
package ibox.pro.sdk.external.entities;

import java.util.Date;

import org.json.JSONObject;

/**
 * A regular payment schedule created on the server.
 */
public class ScheduleItem extends AbstractEntity {
	private static final long serialVersionUID = 2504917331452076180L;

	private static class Consts {
		private static final String ID = "ID";
		private static final String Amount = "Amount";
		private static final String Description = "Description";
		private static final String RepeatType = "RepeatType";
		private static final String StartDate = "StartDate";
		private static final String EndDate = "EndDate";
		private static final String RepeatCount = "RepeatCount";
	}

	public ScheduleItem(JSONObject json) {
		super(json);
	}

	/**
	 * The regular ID that PaymentController.adjust(context, regularID, signature) takes.
	 */
	public int getID() {
		return getInt(Consts.ID, 0);
	}

	public double getAmount() {
		return getDouble(Consts.Amount, 0d);
	}

	public String getDescription() {
		return getString(Consts.Description, null);
	}

	/**
	 * The repeat type's value, e.g. "monthly".
	 */
	public String getRepeatType() {
		return getString(Consts.RepeatType, null);
	}

	public Date getStartDate() {
		// Parsed with TransactionItem's UTC date rule; null when the key is absent or the text
		// does not fit that form.
		return TransactionItem.parseDate(getString(Consts.StartDate, null));
	}

	public Date getEndDate() {
		return TransactionItem.parseDate(getString(Consts.EndDate, null));
	}

	public int getRepeatCount() {
		// 0 when absent, which a caller cannot tell apart from a count actually set to 0.
		return getInt(Consts.RepeatCount, 0);
	}
}
