/*
 * Plain holder of an account's status code, expiry date and e-mail; its fields are public and may
 * be changed.
 */
package app.talvevio.tools;

/**
 * Account status: 0 free, 1 one-time purchase, 2 annual subscription, 3 monthly subscription.
 */
public class AccInfoStruct {

	public int accStatus;
	public String expDate;
	public String email;

	/**
	 * type is stored as accStatus with no range check, so values outside 0 to 3 are kept as given.
	 */
	public AccInfoStruct(int type, String expDate, String email) {
		this.accStatus = type;
		this.expDate = expDate;
		this.email = email;
	}
}
