/*
 * Runs the program against two kinds of eForm. A local HTTP server answers any .xslt path with an
 * HTML-producing stylesheet and any other path with an empty XSD, and it logs each requested path.
 * The first test loads an old eForm from disk and checks its rendering in the web view, its
 * classification and zooming, and that each remote file was fetched once. The second test lays out
 * an unpacked new-eForm package in the app-data cache by hand and checks that it is read from
 * there as plain text. Both forms use a unique cache name, and the class deletes those folders at
 * the end.
 */
package selrano.view;

import static org.junit.Assert.assertEquals;
import static selrano.ProgramTestSupport.onFx;
import static selrano.TestDocuments.waitFor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selrano.Main;
import selrano.ProgramTestSupport;
import selrano.controller.DocumentPanelController;
import selrano.model.document.DocumentTab;
import selrano.utils.AppDataFileManager;
import selrano.view.EFormViewModel.EFormVersion;
import selrano.view.EFormViewModel.ViewType;

public class EFormViewerTest {

	private static final String NS = "http://schemas.gov.sk/form/App.GeneralAgenda/1.9";
	/**
	 * String.format arguments are the namespace, the output method, and the text placed before and
	 * after the ns1:subject value; for example "Predmet: " and "" give "Predmet: Žiadosť".
	 */
	private static final String XSLT = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
			+ " xmlns:ns1=\"%s\"><xsl:output method=\"%s\"/><xsl:template match=\"/\">%s<xsl:value-of select=\"//ns1:subject\"/>%s"
			+ "</xsl:template></xsl:stylesheet>";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** the cache folders of the eForms made here: unique, and removed at the end */
	private static final String CACHE_NAME = "eformtest" + System.nanoTime();
	/**
	 * Synchronized because the server's handler thread appends while the test thread reads.
	 */
	private static final List<String> requested = Collections.synchronizedList(new ArrayList<>());
	private static HttpServer server;

	@BeforeClass
	public static void serveXsltAndXsd() throws Exception {
		// Port 0 takes any free port; the tests read it back with getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.add(exchange.getRequestURI().getPath());
			// The choice rests only on the path suffix, so every .xslt request gets the HTML
			// stylesheet and every other path gets the empty schema.
			byte[] body = (exchange.getRequestURI().getPath().endsWith(".xslt")
					? String.format(XSLT, NS, "html", "<html><head><title>eForm</title></head><body><h1>", "</h1></body></html>")
					: "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop(0);
		// Removes the cached downloads, stored under host and path, and the hand-made new-eForm
		// package.
		FileUtils.deleteDirectory(new File(AppDataFileManager.getAppDataFolder(), "127.0.0.1/" + CACHE_NAME));
		FileUtils.deleteDirectory(new File(AppDataFileManager.getAppDataFolder(), "data.gov.sk/doc/eform/" + CACHE_NAME));
	}

	@Test
	public void oldEFormOpensAsHtmlWithItsXsltAndXsdFetchedOnceAndZooms() throws Exception {
		// CACHE_NAME in the URL path gives the downloaded files a cache folder unique to this run.
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + CACHE_NAME;
		// The xml-stylesheet instruction and xsi:schemaLocation point at the served XSLT and XSD;
		// the namespace ends in 1.9, which the model later reports as the version.
		File xml = write(folder.newFile("ziadost.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<?xml-stylesheet type=\"text/xsl\" href=\"" + base + "/form.xslt\"?>\n<ns1:GeneralAgenda xmlns:ns1=\"" + NS
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"" + NS + " " + base
				+ "/form.xsd\"><ns1:subject>Žiadosť</ns1:subject></ns1:GeneralAgenda>");
		DocumentPanelController documentPanelController = ProgramTestSupport.startProgram();
		onFx(() -> {
			documentPanelController.loadDocuments(Collections.singletonList(xml), null);
			return null;
		});
		HtmlBrowser browser = Main.getApplicationContext().getBean(HtmlBrowser.class);
		// Loading finishes asynchronously, so the test polls until the web view's h1 holds the
		// subject.
		waitFor("the eForm in the web view", () -> browser.getScene() != null && browser.getView().getDocument() != null
				&& "Žiadosť".equals(browser.getView().getDocument().getElementsByTagName("h1").item(0).getTextContent()));
		onFx(() -> {
			// The selected tab is the eForm just loaded, and it carries the view model.
			Tab tab = documentPanelController.getDocumentTabPane().getSelectionModel().getSelectedItem();
			EFormViewModel model = ((DocumentTab) tab).getEFormViewModel();
			assertEquals(EFormVersion.OLD, model.getEFormVersion());
			assertEquals(NS, model.getXmlDataIdentifier());
			assertEquals("1.9", model.getXmlDataVersion());
			assertEquals(ViewType.HTML, model.getViewType());
			// Finds the WebView inside the browser by its style class.
			WebView web = (WebView) browser.lookup(".web-view");
			double zoom = web.getZoom();
			((Button) documentPanelController.getHboxViewButtons().lookup("#viewActionPlus")).fire();
			// One press of the plus button multiplies zoom by 1.25; for example 1.0 becomes 1.25.
			assertEquals(zoom * 1.25, web.getZoom(), 0.001);
			documentPanelController.closeAllDocuments();
			return null;
		});
		// the program transformed the eForm twice (on loading and on showing): the XSLT and XSD were fetched once
		assertEquals(Arrays.asList("/" + CACHE_NAME + "/form.xsd", "/" + CACHE_NAME + "/form.xslt"), requested);
		// Waits until closing has finished and the drop zone is back in the scene.
		waitFor("the drop zone", () -> documentPanelController.getStage().getScene().lookup("#dropZone") != null);
	}

	@Test
	public void newEFormIsReadFromItsUnpackedPackageInTheCacheAsText() throws Exception {
		String ns = "http://data.gov.sk/doc/eform/" + CACHE_NAME + "/2.1";
		// The folder mirrors the identifier URI's host and path under the app-data folder.
		File dir = new File(AppDataFileManager.getAppDataFolder(), "data.gov.sk/doc/eform/" + CACHE_NAME + "/2.1");
		// An empty zip named after the form and version, plus the manifest, meta.xml, schema and
		// stylesheet, make up the unpacked package.
		write(new File(dir, CACHE_NAME + ".2_1.zip"), "");
		write(new File(dir, "META-INF/manifest.xml"), "<manifest><file-entry media-destination=\"sign\""
				+ " media-destination-type=\"text/plain\" full-path=\"form.sb.xslt\"/></manifest>");
		write(new File(dir, "meta.xml"), "<meta xmlns:dc=\"d\" xmlns:meta=\"m\"><dc:identifier>" + ns
				+ "</dc:identifier><meta:version>2.1</meta:version></meta>");
		write(new File(dir, "schema.xsd"), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"/>");
		// Text output with the prefix "Predmet: " gives "Predmet: Žiadosť" for this subject.
		write(new File(dir, "form.sb.xslt"), String.format(XSLT, ns, "text", "Predmet: ", ""));
		DocumentTab tab = new DocumentTab(write(folder.newFile("new.xml"), "<GeneralAgenda xmlns=\"" + ns
				+ "\"><subject>Žiadosť</subject></GeneralAgenda>"), DocumentTab.FileType.XML);
		// Started so that the application context can supply EFormViewer; loadDocument then runs
		// on the test thread.
		ProgramTestSupport.startProgram();

		Main.getApplicationContext().getBean(EFormViewer.class).loadDocument(tab);

		EFormViewModel model = tab.getEFormViewModel();
		assertEquals(EFormVersion.NEW, model.getEFormVersion());
		assertEquals(ns, model.getXmlDataIdentifier());
		assertEquals("2.1", model.getXmlDataVersion());
		assertEquals(ViewType.TXT, model.getViewType());
		assertEquals("Predmet: Žiadosť", FileUtils.readFileToString(model.getTransformedFile(), StandardCharsets.UTF_8));
		// shown as UTF-8 whatever the system's charset
		VBox box = new VBox();
		// show must run on the FX thread; the expected text ends with the platform line separator
		// after the content.
		assertEquals("Predmet: Žiadosť" + System.lineSeparator(), onFx(() -> {
			Main.getApplicationContext().getBean(EFormViewer.class).show(box, tab, null);
			return ((TextArea) box.getChildren().get(0)).getText();
		}));
	}

	/**
	 * Writes UTF-8 and returns the file for chaining; FileUtils also creates missing parent
	 * folders such as META-INF.
	 */
	private static File write(File file, String content) throws Exception {
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}
}
