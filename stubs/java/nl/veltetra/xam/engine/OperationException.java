// Stand-in for the XAM engine's operation exception (not served by any registry).
package nl.veltetra.xam.engine;

public class OperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperationException(String pMessage) {
		super(pMessage);
	}

	public OperationException(Throwable pCause) {
		super(pCause);
	}
}
