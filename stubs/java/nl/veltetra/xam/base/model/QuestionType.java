// Stand-in for the XAM engine's question type (not served by any registry).
package nl.veltetra.xam.base.model;

public class QuestionType {

	private final String iBase;

	public QuestionType(String pBase) {
		iBase = pBase;
	}

	/** @return txt, largetxt, num, date, sel, msel or set */
	public String getBase() {
		return iBase;
	}
}
