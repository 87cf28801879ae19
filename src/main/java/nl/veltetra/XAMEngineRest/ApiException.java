/*
 * Checked exception for the REST API that carries an HTTP status code alongside the usual message
 * and cause.
 */
package nl.veltetra.XAMEngineRest;

public class ApiException  extends Exception {
	

	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to 500 (internal server error) until setStatus changes it; no constructor sets it.
	 */
	private int status=500;
	

	public ApiException() {
	}

	public ApiException(String pMessage, Throwable pCause, boolean pEnableSuppression, boolean pWritableStackTrace) {
		super(pMessage, pCause, pEnableSuppression, pWritableStackTrace);
	}

	public ApiException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	public ApiException(String pMessage) {
		super(pMessage);
	}

	public ApiException(Throwable pCause) {
		super(pCause);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int pStatus) {
		this.status = pStatus;
	}


}
