// Stand-in for the XAM engine's display type (not served by any registry).
package nl.veltetra.xam.base.model;

public class DisplayType {

	private final QuestionType iQuestionType;

	public DisplayType(QuestionType pQuestionType) {
		iQuestionType = pQuestionType;
	}

	public QuestionType getQuestionType() {
		return iQuestionType;
	}
}
