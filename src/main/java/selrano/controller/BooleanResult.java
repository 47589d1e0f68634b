package selrano.controller;

/**
 * Mutable boolean result shared between a task and a callback.
 */
public class BooleanResult {

	private boolean result;

	public BooleanResult(boolean result) {
		this.result = result;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}
}
