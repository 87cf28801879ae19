// Stand-in for the XAM engine's answer (not served by any registry): the value of one question of an
// instance, or of one option of a msel question, and the new value that save writes.
package nl.veltetra.xam.base.model;

public class Answer {

	private final Question iQuestion;
	private final Integer iQuestionAnswerId;
	private final String iValue;
	private String iNewValue = null;
	private String iNewValueElse = null;
	private boolean iChanged = false;
	private boolean iElseChanged = false;

	public Answer(Question pQuestion, Integer pQuestionAnswerId, String pValue) {
		iQuestion = pQuestion;
		iQuestionAnswerId = pQuestionAnswerId;
		iValue = pValue;
	}

	public String getTag() {
		return iQuestion.getTag();
	}

	public String getBase() {
		return iQuestion.getBase();
	}

	public String getFieldInfo() {
		return iQuestion.getTag();
	}

	/** @return the id of the msel option this answer stands for, else null */
	public Integer getQuestionAnswerId() {
		return iQuestionAnswerId;
	}

	public Integer getSetContextId() {
		return iQuestion.getSetContextId();
	}

	public String getDefaultValue() {
		return iQuestion.getDefaultValue();
	}

	public void setNewValue(String pNewValue) {
		iNewValue = pNewValue;
		iChanged = true;
	}

	/** Sets the text that is saved beside the value, in the column <tag>_txt */
	public void setNewValueElse(String pNewValueElse) {
		iNewValueElse = pNewValueElse;
		iElseChanged = true;
	}

	/** @return the new value when one is set, else the current one */
	public String getValue() {
		return iChanged ? iNewValue : iValue;
	}

	public String getNewValueElse() {
		return iNewValueElse;
	}

	public boolean isChanged() {
		return iChanged;
	}

	public boolean isElseChanged() {
		return iElseChanged;
	}

	@Override
	public String toString() {
		return "Answer [" + getTag() + "/" + iQuestionAnswerId + "=" + getValue() + "]";
	}
}
