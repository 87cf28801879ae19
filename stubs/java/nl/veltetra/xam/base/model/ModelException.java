// Stand-in for the XAM engine's model exception (not served by any registry).
package nl.veltetra.xam.base.model;

public class ModelException extends Exception {

	private static final long serialVersionUID = 1L;
	private int iStatusCode = 500;

	public ModelException(String pMessage, int pStatusCode) {
		super(pMessage);
		iStatusCode = pStatusCode;
	}

	public ModelException(Throwable pCause) {
		super(pCause);
	}

	/** @return the HTTP status that the error stands for */
	public int getStatusCode() {
		return iStatusCode;
	}
}
