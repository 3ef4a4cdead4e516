/*
 * Plain checked exception with an optional message and no cause.
 */
package de.quanolin.android.picturecalendar.error;

public class DriveException extends Exception {

	public DriveException() {
		super();
	}
	
	public DriveException(String cause) {
		super(cause);
	}
}
