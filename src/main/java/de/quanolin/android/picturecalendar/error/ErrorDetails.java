package de.quanolin.android.picturecalendar.error;

public class ErrorDetails {
	int code;
	String message;

	public ErrorDetails(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return code == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "ErrorDetails: " + code + " " + message;
	}
}
