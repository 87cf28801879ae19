// Stand-in for the XAM engine's dataset exception (not served by any registry).
package nl.veltetra.xam.engine;

public class DatasetException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatasetException(String pMessage) {
		super(pMessage);
	}

	public DatasetException(Throwable pCause) {
		super(pCause);
	}
}
