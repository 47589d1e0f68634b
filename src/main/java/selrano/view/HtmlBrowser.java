/*
 * Hosts a JavaFX WebView styled by the /webview.css resource with its context menu off, exposes
 * its engine, and steps zoom by a fixed ratio within bounds.
 */
package selrano.view;

import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.springframework.stereotype.Component;

@Component
public class HtmlBrowser extends StackPane {
	private final static double ZOOM_RESIZE_CONSTANT = 1.25;
	private final static double MIN_ZOOM = 0.25;
	private final static double MAX_ZOOM = 8;
	
    private final WebView webView = new WebView();
    private final WebEngine webEngine = webView.getEngine();

    /**
     * Zoom steps are computed from this field, which starts unscaled at 1.
     */
    private double currentZoom = 1;

    public HtmlBrowser() {
        webEngine.setUserStyleSheetLocation(this.getClass().getResource("/webview.css").toString());
        webView.setContextMenuEnabled(false);
        getChildren().add(webView);
    }

    public WebEngine getView() {
        return webEngine;
    }

    public void zoomOut() {
    	// A step that would pass the bound is skipped rather than clamped, so from 1 the lowest
    	// factor is about 0.262 after five steps.
    	if (currentZoom / ZOOM_RESIZE_CONSTANT >= MIN_ZOOM){
        	currentZoom /= ZOOM_RESIZE_CONSTANT;
        	webView.setZoom(currentZoom);
    	}
    }

    public void zoomIn() {
    	// From 1, nine steps reach about 7.45; a tenth would give about 9.31, above MAX_ZOOM, so
    	// the factor stays.
    	if (currentZoom * ZOOM_RESIZE_CONSTANT <= MAX_ZOOM) {
    		currentZoom *= ZOOM_RESIZE_CONSTANT;
    		webView.setZoom(currentZoom);
    	}
    }
}
