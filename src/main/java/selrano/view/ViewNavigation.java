/*
 * Declares the page navigation and zoom operations a document view offers, together with shared
 * action name strings and Ctrl shortcuts for zooming in and out.
 */
package selrano.view;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

public interface ViewNavigation {
	
	public static final String VIEW_ACTION_DOWN = "viewActionDown";
	
	public static final String VIEW_ACTION_UP = "viewActionUp";
	
	public static final String VIEW_ACTION_MINUS = "viewActionMinus";
	
	public static final String VIEW_ACTION_PLUS = "viewActionPlus";
	
	public static final String VIEW_ACTION_FIT_PAGE = "viewActionFitPage";
	
	public static final String VIEW_ACTION_FIT_WIDTH = "viewActionFitWidth";
	
    /**
     * Uses the numeric keypad ADD and SUBTRACT keys, so the main keyboard plus and minus keys do
     * not match these combinations.
     */
    public static final KeyCombination CTRL_PLUS = new KeyCodeCombination(KeyCode.ADD, KeyCombination.CONTROL_DOWN);
	
    public static final KeyCombination CTRL_MINUS = new KeyCodeCombination(KeyCode.SUBTRACT, KeyCombination.CONTROL_DOWN);

	public void previousPage();
	
	public void nextPage();
	
	public void fitWidth();
	
	public void fitPage();
	
	public void zoomIn();
	
	public void zoomOut();
	
	public void addViewNavigationControls();
	
}
