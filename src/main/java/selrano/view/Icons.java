/*
 * Supplies the view's icons in two forms: named vector glyphs looked up through the JFoenix glyph
 * loader, and raster JavaFX images rendered from SVG files on the classpath with Batik. The short
 * string constants are glyph names that getIcon joins to a common prefix, while the slash-led
 * constants are resource paths for getImage. Rendering uses one shared transcoder and one shared
 * hints map, both set up once in the static initializer; each getImage call writes the requested
 * size into the hints, transcodes the file, then converts the transcoder's buffered image into a
 * JavaFX image.
 */
package selrano.view;

import com.jfoenix.svg.SVGGlyph;
import com.jfoenix.svg.SVGGlyphLoader;

import java.io.IOException;
import java.io.InputStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.log4j.Logger;

import selrano.utils.BufferedImageTranscoder;

public class Icons {	
    /**
     * Prepended to each short name below by getIcon, so getIcon(ADD) asks the loader for the key
     * "icomoon.svg.add".
     */
    public static final String ICON_PREFIX = "icomoon.svg.";
    public static final String ARROW_DOWN = "arrow-down";
    public static final String ARROW_UP = "arrow-up";
    public static final String ZOOM_IN = "zoom-in";
    public static final String ZOOM_OUT = "zoom-out";
    public static final String FIT_PAGE = "fit-page";
    public static final String FIT_WIDTH = "fit-width";
    public static final String DOCUMENT = "document";
    public static final String CERTIFICATE = "certificate";
    public static final String INVALID = "invalid";
    public static final String MENU = "menu";
    public static final String NA = "na";
    public static final String TIMESTAMP = "timestamp";
    public static final String VALID = "valid";
    public static final String SETTINGS = "settings";
    public static final String ADD = "add";
    public static final String DRIVER = "driver";
    public static final String ARROW_UP_BOLD = "arrow-up-bold";
    public static final String ARROW_DOWN_BOLD = "arrow-down-bold";
    public static final String EDIT_ICON = "edit-icon";
    public static final String INFO_ICON = "info-icon";
    
    /**
     * These paths begin with a slash, so Class.getResourceAsStream in getImage resolves them from
     * the classpath root rather than relative to this class's package.
     */
    public static final String PLUS_ICON = "/icons/ikona_+.svg";
    public static final String DOCUMENT_ICON = "/icons/ikona_dokumenty.svg";
    public static final String CERTIFICATE_OWNER_ICON = "/icons/ikona_drzitel.svg";
    public static final String QUALIFIED_ICON = "/icons/ikona_kvalifikovany.svg";
    public static final String NOT_QUALIFIED_ICON = "/icons/ikona_nekvalifikovany.svg";
    public static final String INVALID_ICON = "/icons/ikona_neplatny.svg";
    public static final String EID_ICON = "/icons/ikona_obciansky.svg";
    public static final String FIT_PAGE_ICON = "/icons/ikona_ovladanie_celydok.svg";
    public static final String FIT_PAGE_DIS_ICON = "/icons/ikona_ovladanie_celydok_dis.svg";
    public static final String PAGE_DOWN_ICON = "/icons/ikona_ovladanie_dole.svg";
    public static final String PAGE_DOWN_DIS_ICON = "/icons/ikona_ovladanie_dole_dis.svg";
    public static final String PAGE_UP_ICON = "/icons/ikona_ovladanie_hore.svg";
    public static final String PAGE_UP_DIS_ICON = "/icons/ikona_ovladanie_hore_dis.svg";
    public static final String FIT_WIDTH_ICON = "/icons/ikona_ovladanie_nasriku.svg";
    public static final String FIT_WIDTH_DIS_ICON = "/icons/ikona_ovladanie_nasriku_dis.svg";
    public static final String ZOOM_IN_ICON = "/icons/ikona_ovladanie_zoomin.svg";
    public static final String ZOOM_IN_DIS_ICON = "/icons/ikona_ovladanie_zoomin_dis.svg";
    public static final String ZOOM_OUT_ICON = "/icons/ikona_ovladanie_zoomout.svg";
    public static final String ZOOM_OUT_DIS_ICON = "/icons/ikona_ovladanie_zoomout_dis.svg";
    public static final String TIMESTAMP_ICON = "/icons/ikona_peciatka.svg";
    public static final String VALID_SIGN_ICON = "/icons/ikona_podpis_platny.svg";
    public static final String ARROW_DOWN_ICON = "/icons/ikona_sipka_dole.svg";
    public static final String MENU_ICON = "/icons/ikona_top_menu.svg";
    public static final String UPLOAD_FILE_ICON = "/icons/ikona_nahrat_subor.svg";
    public static final String SETTINGS_ICON = "/icons/ikona_nastavenia.svg";
    public static final String SETTINGS_X_ICON = "/icons/ikona_nastavenia_skrtnute.svg";
    
	public static final String NA_SIGN_ICON = "/icons/ikona_podpis_neurcity.svg";
	
	
	public static final String INVALID_SIGN_ICON = "/icons/ikona_podpis_neplatny.svg";
	
	public static final String SPLASHSCREEN_IMG = "/loading_splashscreen.svg";
	

    private static final Logger log = Logger.getLogger(Icons.class);
    
    /**
     * Shared by every getImage call; the rendered result stays inside it and is read back with
     * getBufferedImage after transcoding.
     */
    private static final BufferedImageTranscoder trans = new BufferedImageTranscoder();
	private static TranscodingHints hints = new TranscodingHints();
    static {
        // Tells Batik to build the parsed file as an SVG DOM whose root is an svg element in the
        // SVG namespace, and to parse without validation.
        hints.put(ImageTranscoder.KEY_DOM_IMPLEMENTATION, SVGDOMImplementation.getDOMImplementation());
        hints.put(ImageTranscoder.KEY_DOCUMENT_ELEMENT_NAMESPACE_URI, "http://www.w3.org/2000/svg");
        hints.put(ImageTranscoder.KEY_DOCUMENT_ELEMENT, "svg");
        hints.put(ImageTranscoder.KEY_XML_PARSER_VALIDATING, false);
    }
    
    public static SVGGlyph getIcon(String iconName) {
        // Callers pass only the short name; the key the loader sees is ICON_PREFIX followed by
        // that name.
        return SVGGlyphLoader.getGlyph(ICON_PREFIX + iconName);
    }
    
	public static Image getImage(String pathToImg, float width, float height) {
		// The size goes into the shared hints map, so each call replaces the width and height left
		// by the previous call; asking for 100 by 100 renders the SVG 100 pixels square.
		hints.put(ImageTranscoder.KEY_WIDTH, width);
		hints.put(ImageTranscoder.KEY_HEIGHT, height);
		try (InputStream file = Icons.class.getResourceAsStream(pathToImg)) {
			TranscoderInput transIn = new TranscoderInput(file);
			// Hints are applied just before transcoding so the size set above takes effect; null
			// is passed as output because the image is kept by the transcoder instead of being
			// written out.
			trans.setTranscodingHints(hints);
			trans.transcode(transIn, null);
		} catch (TranscoderException | IOException e) {
			log.error(e.getMessage(), e);
		}
		// Converts the transcoder's current buffered image into a JavaFX image; the null argument
		// makes SwingFXUtils allocate a new writable image.
		return SwingFXUtils.toFXImage(trans.getBufferedImage(), null);
	}
}
