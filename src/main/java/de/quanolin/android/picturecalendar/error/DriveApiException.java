/*
 * Checked exception that carries an ErrorDetails with a code and message; every constructor leads
 * to the details-and-cause one, which uses the details' message as its own.
 */
package de.quanolin.android.picturecalendar.error;

public class DriveApiException extends Exception {
	ErrorDetails error;
	
	public DriveApiException(ErrorDetails details) {
		this(details, null);
	}

	public DriveApiException(int code, String message) {
		this(new ErrorDetails(code, message));
	}
	
	public DriveApiException(ErrorDetails details, Exception e) {
		super(details.getMessage(), e);
		this.error = details;
	}

	public DriveApiException(int code, String message, Exception e) {
		this(new ErrorDetails(code, message), e);
	}

	public ErrorDetails getError() {
		return error;
	}
}
