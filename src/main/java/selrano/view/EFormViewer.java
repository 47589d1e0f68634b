/*
 * Loads an XML eForm document, finds the XSLT and XSD schemas it points to, transforms it into a
 * temporary HTML or plain-text file and shows that file in the document VBox, in either the
 * HtmlBrowser or a read-only TextArea. show calls loadDocument, which parses the document and
 * picks the old or new eForm path by whether the root element has an xmlns attribute. It then
 * builds an EFormViewModel, stores it on the DocumentTab and runs the transformation. Schemas are
 * kept in a cache under the app data folder and are downloaded only when missing. The current tab,
 * font size, height listener and active-view flag are kept in fields across calls, and zooming and
 * the Ctrl shortcuts act on that state.
 */
package selrano.view;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.validator.routines.UrlValidator;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import selrano.controller.DocumentPanelController;
import selrano.eformular.EFormParseException;
import selrano.model.document.DocumentTab;
import selrano.utils.AppDataFileManager;
import selrano.utils.Utils;
import selrano.view.EFormViewModel.EFormVersion;
import selrano.view.EFormViewModel.ViewType;

/**
 * Its fields hold the state of the last shown eForm, so each show call replaces the tab, height
 * listener and font size of the one before.
 */
@Component
public class EFormViewer implements ViewNavigation {
	private static final Logger log = Logger.getLogger(EFormViewer.class);
	
	private static final String META_XML_PATH = "/meta.xml";
	private static final String MANIFEST_PATH = "/META-INF/manifest.xml";
	/**
	 * getNewEForm fills the three placeholders with the identifier, major version and minor
	 * version. For example, an xmlns ending in "/ID/1.5" gives vid=ID, vh=1 and vl=5.
	 */
	private static final String NEW_EFORM_DOWNLOAD_URL = "https://formulare.slovensko.sk/_layouts/eFLCM/GetEFormArtefact.aspx?ac=4&vid=%s&sid=&vh=%s&vl=%s";
	private static final String TEXT_AREA_FONT = "Roboto";
	/**
	 * Matches runs of characters other than ASCII letters, digits, dot, underscore and slash. They
	 * are removed from the host and path when cache file names are built, so "a-b.c" becomes
	 * "ab.c".
	 */
	private static final String URL_INVALID_CHARS_REGEX = "[^a-zA-Z0-9\\._/]+";
	
	/**
	 * Each zoom step multiplies or divides the font size by this factor, so 12 becomes 15, then
	 * 18.75.
	 */
	private static final double FONT_RESIZE_CONSTANT = 1.25;
	/**
	 * Zoom bounds are checked before a step is applied, so a step that would leave the range is
	 * refused and the size stays as it is.
	 */
	private static final int MIN_FONT_SIZE = 5;
	private static final int MAX_FONT_SIZE = 80;
			
	@Autowired
	private HtmlBrowser htmlBrowser;
	
	@Autowired
	private DocumentPanelController documentPanelController;
	
	@Autowired
	private SceneNavigation sceneNavigation;
	
	/**
	 * A single TextArea is reused for every text eForm; its text and font are replaced on each
	 * show.
	 */
	private TextArea textArea = new TextArea();
	
	/**
	 * show resets this to 12, so zoom never carries over from one document to the next.
	 */
	private double currentFontSize = 12;
	
	private DocumentTab currentTab;
	
	/**
	 * listener binding the shown TextArea or HtmlBrowser to the height of the Document VBox
	 */
	private ChangeListener<Number> heightListener;
	
	/**
	 * boolean used in zooming
	 */
	private boolean isTextAreaCurrentUsed = false;
	
	/**
	 * Show eForm in HtmlBrowser or TextArea
	 * @throws Exception 
	 */
	public void show(VBox documentVBox, DocumentTab docTab, Stage stage) throws Exception {
		// The document is loaded and transformed first, so if that throws, the displayed view, the
		// tab and the font size stay unchanged.
		loadDocument(docTab);
		
		// Must come before showTxt, which reads currentTab for the transformed file and applies
		// currentFontSize.
		currentFontSize = 12;
		currentTab = docTab;
		
		if (docTab.getEFormViewModel().getViewType().equals(ViewType.HTML)) {
			showHtml(documentVBox);
			isTextAreaCurrentUsed = false;
		}
		else if (docTab.getEFormViewModel().getViewType().equals(ViewType.TXT)) {
			showTxt(documentVBox);
			isTextAreaCurrentUsed = true;
		}
	}
	
	/**
	 * Shows the transformed file as plain text in the shared TextArea, which is sized to the
	 * document VBox.
	 */
	private void showTxt(VBox documentVBox) throws IOException {
		textArea.setEditable(false);
		textArea.setFont(Font.font(TEXT_AREA_FONT, currentFontSize));
		
		// Reads the whole text file written by transformXml for this tab.
		String eFormText = readTextFromEForm(currentTab.getEFormViewModel().getTransformedFile());
		setTextForTextArea(eFormText);
		
		// Setting both the min and max height to the VBox height keeps the TextArea from growing
		// or shrinking to fit its text.
		textArea.setMinHeight(documentVBox.heightProperty().get());
		textArea.setMaxHeight(documentVBox.heightProperty().get());
				
		//bind height of TextArea with changig height of the Document VBox
		if (heightListener != null) {
			// heightListener is shared with showHtml. Without this removal, listeners from earlier
			// show calls would keep resizing the previously shown component.
			documentVBox.heightProperty().removeListener(heightListener);
		}
		heightListener = (observable, oldValue, newValue)-> {
			textArea.setMinHeight(newValue.doubleValue());
			textArea.setMaxHeight(newValue.doubleValue());
		};
		documentVBox.heightProperty().addListener(heightListener);
		
		//add TextArea to VBox
		documentVBox.getChildren().clear();
		// The VBox is cleared first, so it only ever holds one viewer component.
		documentVBox.getChildren().add(textArea);
	}
	
	private void setTextForTextArea(String eFormText) {
		textArea.clear();		
		textArea.setText(eFormText);
	}
	
	/**
	 * Read text from transformed File
	 */
	private String readTextFromEForm(File transformedFile) throws IOException {
		// Decodes the file as UTF-8. Each line ending becomes the platform line separator, and a
		// separator is also added after the last line.
		BufferedReader br = new BufferedReader(new FileReader(transformedFile, StandardCharsets.UTF_8));
		try {
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				sb.append(System.lineSeparator());
				line = br.readLine();
			}
			return sb.toString();
		} finally {
			// The reader is closed in finally, so it is released even when a read fails.
			br.close();
		}
	}
	
	/**
	 * Loads the transformed file into the HtmlBrowser by its file URI and binds the browser's
	 * height to the VBox the same way showTxt does.
	 */
	private void showHtml(VBox documentVBox) {
		//show file in HtmlBrowser
		htmlBrowser.getView().load(currentTab.getEFormViewModel().getTransformedFile().toURI().toString());
		// Fixes the height the same way as the TextArea, so the browser fills exactly the VBox
		// height.
		htmlBrowser.setMinHeight(documentVBox.heightProperty().get());
		htmlBrowser.setMaxHeight(documentVBox.heightProperty().get());
				
		//bind height of HtmlBrowser with changig height of the Document VBox
		if (heightListener != null) {
			documentVBox.heightProperty().removeListener(heightListener);
		}
		heightListener = (observable, oldValue, newValue)-> {
			htmlBrowser.setMinHeight(newValue.doubleValue());
			htmlBrowser.setMaxHeight(newValue.doubleValue());
		};
		documentVBox.heightProperty().addListener(heightListener);
		
		//add HtmlBrowser to VBox
		documentVBox.getChildren().clear();
		documentVBox.getChildren().add(htmlBrowser);
	}
	
	/**
	 * Transforms XML using Xslt
	 */
	private void transformXml(EFormViewModel eFormViewModel) throws IOException, TransformerException {
		TransformerFactory tFactory = TransformerFactory.newInstance();
		// Secure processing limits what the stylesheet may do during the transformation.
		tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		Source xslDoc = new StreamSource(eFormViewModel.getXsltSchema());
		Source xmlDoc = new StreamSource(eFormViewModel.getOriginalDocument());
		
		// Each load creates a new temporary file, named with the view type's string form as
		// suffix, and removed when the JVM exits.
		File transformedFile = File.createTempFile("transformedXmlEform-", "." + eFormViewModel.getViewType());
		transformedFile.deleteOnExit();
		// The output stream is closed before the file is stored on the model, so readers of the
		// transformed file see the complete output.
		try (OutputStream outStream = new FileOutputStream(transformedFile)) {
			Transformer transformer = tFactory.newTransformer(xslDoc);
			transformer.transform(xmlDoc, new StreamResult(outStream));
		}
		
		eFormViewModel.setTransformedFile(transformedFile);
	}
		
	/**
	 * Builds the model for the tab's document and transforms it. show relies on it, and it can
	 * also be called on its own to prepare a tab without displaying it.
	 */
	public void loadDocument(DocumentTab docTab) throws Exception {
		File document = docTab.getDocument();
		
		EFormViewModel eFormViewModel = extractEFormViewModel(document);
		// The model is stored on the tab before the null check, so a null result leaves the tab
		// without a model and raises EFormParseException.
		docTab.setEFormViewModel(eFormViewModel);
		
		if (eFormViewModel == null) {
			throw new EFormParseException();
		}
		transformXml(eFormViewModel);
	}
	
	/**
	 * Extracts key properties of eform
	 * @param document - eform document
	 * @return eFormViewModel 
	 * @throws Exception - various exceptions
	 */
	private EFormViewModel extractEFormViewModel(File document) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Disabling external general and parameter entities keeps the parser from loading entity
		// content from outside the document.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(document);
		Element root = doc.getDocumentElement();
		
		EFormViewModel eFormViewModel;
		// The DOM returns an empty string when the attribute is absent. An empty value selects the
		// old-eForm path; otherwise the namespace URI identifies the form package to fetch.
		String xmlns = root.getAttribute("xmlns");
		
		if (xmlns.isEmpty()) {
			eFormViewModel = processOldEForm(doc, root);
		}
		else {
			eFormViewModel = processNewEForm(xmlns);
		}
		
		eFormViewModel.setOriginalDocument(document);
		
		return eFormViewModel;
	}
	
	/**
	 * Get meta properties and path for Xslt/Xsd schemas for new eForms
	 */
	private EFormViewModel processNewEForm(String xmlns) throws Exception {
		//check if URL is valid
		if (!UrlValidator.getInstance().isValid(xmlns)) {
			log.error("Xmlns URL is not valid: " + xmlns);
			throw new RuntimeException("Xmlns URL is not valid: " + xmlns);
		}

		// Folder of the downloaded form package, from which the manifest, schema.xsd and meta.xml
		// are read.
		File eForm = getNewEForm(xmlns);
		
		File manifest = new File(eForm + MANIFEST_PATH);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(manifest);
		Element root = doc.getDocumentElement();
		
		String xsltSchemaPath = "";
		int signTagCount = 0;
		boolean otherMediaTypeTag = false;
		boolean foundMediaTypeTag = false;
		
		EFormViewModel eFormViewModel = new EFormViewModel(EFormVersion.NEW);
		
		//cycle through manifest to extract paths and other details
		for (int i = 0; i < root.getChildNodes().getLength(); i++) {
			 Node node = root.getChildNodes().item(i);
			 
			 try {
				NamedNodeMap nodeMap = node.getAttributes();
				// Only entries whose media-destination contains "sign" are counted and considered
				// for the XSLT path.
				if (nodeMap.getNamedItem("media-destination") != null && nodeMap.getNamedItem("media-destination").getNodeValue().contains("sign")) {
					
					signTagCount++;
					
					String mediaDestinationType = nodeMap.getNamedItem("media-destination-type") != null ? nodeMap.getNamedItem("media-destination-type").getNodeValue() : "";
					// A text/plain entry sets the path only if none is set yet. A later text/html
					// entry overrides it, while an entry without a type takes the path with no
					// view type. So plain then html gives HTML, and html then plain keeps HTML.
					if ("text/plain".equals(mediaDestinationType)) {
						if (xsltSchemaPath.isEmpty()) {
							xsltSchemaPath = node.getAttributes().getNamedItem("full-path").getNodeValue();
							eFormViewModel.setViewType(ViewType.TXT);
						}
						foundMediaTypeTag = true;
					}
					else if ("text/html".equals(mediaDestinationType)) {
						xsltSchemaPath = node.getAttributes().getNamedItem("full-path").getNodeValue();
						eFormViewModel.setViewType(ViewType.HTML);
						foundMediaTypeTag = true;
					}
					else if (!mediaDestinationType.isEmpty()) {
						// Entries of other types only raise a flag; they never provide a path.
						otherMediaTypeTag = true;
					}
					else if (mediaDestinationType.isEmpty()) {
						xsltSchemaPath = node.getAttributes().getNamedItem("full-path").getNodeValue();
					}
				}
			} catch (Exception e) {}
		}
		
		//Check if manifest is valid
		if (signTagCount == 0) {
			log.error("Missing sign tag");
			throw new RuntimeException("Missing sign tag");
		}
		if (signTagCount > 1 && !foundMediaTypeTag) {
			log.error("Invalid manifest - 2+ sign tags w/o (or with invalid) mediatype tag");
			throw new RuntimeException("Invalid manifest - 2+ sign tags w/o (or with invalid) mediatype tag");	
		}
		if (signTagCount != 0 && xsltSchemaPath.isEmpty() && otherMediaTypeTag) {
			log.error("Mediatype not supported");
			throw new RuntimeException("Mediatype not supported");	
		}
		
		//check if schema.xsd exists
		File xsdSchema = new File(eForm + "/schema.xsd");
		if (!xsdSchema.exists()) {
			log.error("Missing schema.xsd");
			throw new RuntimeException("Missing schema.xsd");
		}
		
		//check if xslt schema exists
		File xsltSchema = new File(eForm.getAbsolutePath() + "/" + xsltSchemaPath);
		if (!xsltSchema.exists()) {
			log.error("Missing xslt schema");
			throw new RuntimeException("Missing xslt schema");
		}
		
		eFormViewModel.setXsdSchema(xsdSchema);
		eFormViewModel.setXsltSchema(xsltSchema);
		
		File metaXml = new File(eForm + META_XML_PATH);
		// meta.xml is parsed with the same builder that read the manifest.
		doc = builder.parse(metaXml);
		root = doc.getDocumentElement();
		
		String xmlDataIdentifier = null;
		String xmlDataVersion = null;
		
		//extract version/identifier from metaxml
		for (int i = 0; i < root.getChildNodes().getLength(); i++) {
			Node node = root.getChildNodes().item(i);
			// The version is taken only from a node named exactly meta:version. The identifier is
			// taken from any node whose name contains "identifier", and a later match overwrites
			// an earlier one. Both values are read from the node's first child.
			if (node.getNodeName().equals("meta:version")) {
				xmlDataVersion = node.getFirstChild().getNodeValue();
			}
			else if (node.getNodeName().contains("identifier")) {
				xmlDataIdentifier = node.getFirstChild().getNodeValue();
			}
		}
		
		//check if version/identifier isn't empty
		if (Utils.nvl(xmlDataIdentifier).isEmpty() || Utils.nvl(xmlDataVersion).isEmpty()) {
			log.error("Missing eForm identifier/version");
			throw new RuntimeException("Missing eForm identifier/version");
		}
		
		eFormViewModel.setUsedXsdReference(xmlns + "/form.xsd");
		eFormViewModel.setUsedXsltReference(xmlns + "/form.xslt");
		eFormViewModel.setXmlDataVersion(xmlDataVersion);
		eFormViewModel.setXmlDataIdentifier(xmlDataIdentifier);
		
		//check if viewType was not set in previous methods
		if (eFormViewModel.getViewType() == null) {
			// Fallback for when the manifest gave the path but no plain or html type; the XSLT's
			// own output method then decides.
			eFormViewModel.setViewType(extractViewType(xsltSchema));
		}
		
		return eFormViewModel;
	}
	
	/**
	 * Gets ViewType from xsltSchema
	 */
	private ViewType extractViewType(File xsltSchema) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(xsltSchema);
		Element root = doc.getDocumentElement();
		
		for (int i = 0; i < root.getChildNodes().getLength(); i++) {
			 Node node = root.getChildNodes().item(i);
			 
			 try {
				NamedNodeMap nodeMap = node.getAttributes();
				if (nodeMap != null && nodeMap.getNamedItem("method") != null) {
					String value = nodeMap.getNamedItem("method").getNodeValue();
					if ("text".equals(value.toLowerCase())) {
						return ViewType.TXT;
					}
					else if (!"html".equals(value.toLowerCase())){
						log.error("Xslt output method not supported: " + value.toLowerCase());
						throw new RuntimeException("Xslt output method not supported: " + value.toLowerCase());
					}
					else {
						return ViewType.HTML;
					}
				}
			} catch (DOMException e) {}
		}
		throw new RuntimeException("Xslt output method not found");
	}
	
	/**
	 * Extract required properties for old eForms
	 */
	private EFormViewModel processOldEForm(Document doc, Element root) throws URISyntaxException, MalformedURLException, FileNotFoundException, IOException, SAXException, ParserConfigurationException {
		EFormViewModel eFormViewModel = new EFormViewModel(EFormVersion.OLD);		
		// Processing instructions such as xml-stylesheet are children of the Document, not of the
		// root element, so this list is scanned.
		NodeList docNodeList = doc.getChildNodes();
		
		String xsltSchemaUrl = null;
		String xsdSchemaUrl = null;
		String xmlDataIdentifier = null;
		String xmlDataVersion = null;
				
		//loop through XML nodelist until we find "xml-stylesheet" to extract xsltSchemaUrl 
		for (int i = 0; i < docNodeList.getLength(); i++) {
			Node node = docNodeList.item(i);
			try {
				if ("xml-stylesheet".equals(node.getNodeName())) {                       
					String[] values = node.getNodeValue().split("\\s+");
					
					for (String value : values) {
						String[] keyValue = value.split("=\"");
						if (keyValue[0].equals("href")) {
							xsltSchemaUrl = keyValue[1].replace("\"", "");
						}
					}
				}
			} catch (Exception e) {}
		}
		
		//loop through Root attributes to extract xsdSchemaUrl from "schemaLocation" and identifier/version from "ns1"
		NamedNodeMap rootNodeMap = root.getAttributes();
		for (int i = 0; i < rootNodeMap.getLength(); i++) {
			Node node = rootNodeMap.item(i);
			try {
				if (node.getNodeName().contains("schemaLocation")) {
					xsdSchemaUrl = node.getNodeValue().split("\\s")[node.getNodeValue().split("\\s").length - 1];
				}
				else if (node.getNodeName().contains("ns1")) {
					xmlDataIdentifier = node.getNodeValue();
					String[] uriParts = node.getNodeValue().split("/");
					xmlDataVersion = uriParts[uriParts.length - 1];
				}
			} catch (Exception e) {}
		}
		
		// If either URL was not found above, it is still null here and constructing the URI fails.
		URI xsdURI = new URI(xsdSchemaUrl);
		URI xsltURI = new URI(xsltSchemaUrl);
		//File used to downloadeform
		File cacheDirectory = AppDataFileManager.getAppDataFolder();
		File xsdEFormFile = new File(cacheDirectory.getAbsolutePath() + "/" + xsdURI.getHost().replaceAll(URL_INVALID_CHARS_REGEX, "") + xsdURI.getPath().replaceAll(URL_INVALID_CHARS_REGEX, ""));
		File xsltEFormFile = new File(cacheDirectory.getAbsolutePath() + "/" + xsltURI.getHost().replaceAll(URL_INVALID_CHARS_REGEX, "") + xsltURI.getPath().replaceAll(URL_INVALID_CHARS_REGEX, ""));
		// Dots and slashes survive sanitising, so a path like "/../x" could resolve outside the
		// cache. Comparing canonical paths against the cache path plus a separator rejects that.
		// The separator also stops a sibling folder that merely shares the prefix from passing.
		String cachePath = cacheDirectory.getCanonicalPath() + File.separator;
		if (!xsdEFormFile.getCanonicalPath().startsWith(cachePath) || !xsltEFormFile.getCanonicalPath().startsWith(cachePath)) {
			log.error("Schema path is outside the cache directory");
			throw new RuntimeException("Schema path is outside the cache directory");
		}
		
		//if required file is already downloaded, skip downloading
		xsdEFormFile.getParentFile().mkdirs();
		xsltEFormFile.getParentFile().mkdirs();
		// The cache is keyed only by file path: an existing file is reused without checking
		// whether it is up to date.
		if (!xsdEFormFile.exists()) {
			downloadFile(xsdSchemaUrl, xsdEFormFile);
		}
		if (!xsltEFormFile.exists()) {
			downloadFile(xsltSchemaUrl, xsltEFormFile);
		}
		
		eFormViewModel.setXsdSchema(xsdEFormFile);
		eFormViewModel.setXsltSchema(xsltEFormFile);
		// The view type comes from the cached stylesheet's output method.
		eFormViewModel.setViewType(extractViewType(xsltEFormFile));
		eFormViewModel.setUsedXsdReference(xsdSchemaUrl);
		eFormViewModel.setUsedXsltReference(xsltSchemaUrl);
		eFormViewModel.setXmlDataVersion(xmlDataVersion);
		eFormViewModel.setXmlDataIdentifier(xmlDataIdentifier);
		
		return eFormViewModel;
	}
	
	/**
	 * For new eforms this method downloads them and decompresses them
	 * @param xmlns - URL to eform
	 * @return - decompressed eform folder
	 */
	private File getNewEForm(String xmlns) throws URISyntaxException, IOException, MalformedURLException, FileNotFoundException {
		URI xmlnsURI = new URI(xmlns);
		String[] uriParts = xmlns.split("/");
		String majorVersion = uriParts[uriParts.length - 1].split("\\.")[0];
		String minorVersion = uriParts[uriParts.length - 1].split("\\.")[1];
		String eformIdentifier = uriParts[uriParts.length - 2];
		
		String eformURL = String.format(NEW_EFORM_DOWNLOAD_URL, eformIdentifier, majorVersion, minorVersion);
		
		//File used to downloadeform		
		File cacheDirectory = AppDataFileManager.getAppDataFolder();
		// The package folder is built from the sanitised host and path of the namespace URI.
		File eformDir = new File(cacheDirectory.getAbsolutePath() + "/" + xmlnsURI.getHost().replaceAll(URL_INVALID_CHARS_REGEX, "") + xmlnsURI.getPath().replaceAll(URL_INVALID_CHARS_REGEX, ""));
		// The archive is named from the identifier and version, for example "ID.1_5.zip".
		File zipFile = new File(eformDir.getAbsolutePath() + "/" + eformIdentifier + "." + majorVersion + "_" + minorVersion+ ".zip");
		
		// The presence of the zip decides: when it exists, neither download nor unzip happens and
		// the existing folder is returned.
		if (!zipFile.exists()) {
			try (ReadableByteChannel readableByteChannel = Channels.newChannel(new URL(eformURL).openStream())) {
				// Folders are created only after the connection has opened, so a failed open
				// leaves no empty folder behind.
				zipFile.getParentFile().mkdirs();
				try (FileOutputStream fos = new FileOutputStream(zipFile, false)) {
					// Requesting up to Long.MAX_VALUE bytes makes the copy run to the end of the
					// stream.
					fos.getChannel().transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
				}
			}
			Utils.unzipFile(zipFile);
		}
		
		return eformDir;
	}
	
	/**
	 * For old eForms described by XSD, files that are specified are downloaded through this method
	 */
	private void downloadFile(String url, File outputFile) throws IOException, MalformedURLException, FileNotFoundException {
		try (BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
				FileOutputStream fos = new FileOutputStream(outputFile)) {
			byte dataBuffer[] = new byte[1024];
			int bytesRead;

			// Copies in 1024-byte chunks, writing only the bytes actually read in each pass.
			while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
				fos.write(dataBuffer, 0, bytesRead);
			}
		}
	}
				
	public void initButtons(GridPane documentGridPane, HBox hboxViewButtons, ViewNavigation currentViewer) {
		// The toolbar is rebuilt only when switching from another viewer; an already active eForm
		// viewer keeps its buttons.
		if (currentViewer == null || !currentViewer.equals(this)) {
			hboxViewButtons.getChildren().clear();

			TextField pageTextField = new TextField();
			pageTextField.setAlignment(Pos.CENTER);
			pageTextField.setMaxWidth(35);

			Label pageLabel = new Label("  /     ");

			Separator vertSeparator = new Separator(Orientation.VERTICAL);

			hboxViewButtons.getChildren().addAll(
				documentPanelController.createActionBtn(Icons.PAGE_DOWN_ICON, VIEW_ACTION_DOWN, "Zobraz daľšiu stranu", true), 
				documentPanelController.createActionBtn(Icons.PAGE_UP_ICON, VIEW_ACTION_UP, "Zobraz predošlú stranu", true),
				pageTextField,
				pageLabel,
				vertSeparator,
				documentPanelController.createActionBtn(Icons.ZOOM_OUT_ICON, VIEW_ACTION_MINUS, "Oddialiť", false),
				documentPanelController.createActionBtn(Icons.ZOOM_IN_ICON, VIEW_ACTION_PLUS, "Priblížiť", false),
				documentPanelController.createActionBtn(Icons.FIT_PAGE_ICON, VIEW_ACTION_FIT_PAGE, "Zobraz na celú stranu", true),
				documentPanelController.createActionBtn(Icons.FIT_WIDTH_ICON, VIEW_ACTION_FIT_WIDTH, "Zobraz na celú šírku", true)
			);
			
			// Keyboard shortcuts are registered before the scene navigation adds its buttons.
			addViewNavigationControls();
			sceneNavigation.addViewNavigationButtons();
		}			
	}
	
	/**
	 * Increases font of TextArea
	 * or
	 * Zoom in in HtmlBrowser
	 */
	@Override
	public void zoomIn() {
		if (isTextAreaCurrentUsed) {
			// The bound is checked before multiplying. From 12, the sizes run 15, 18.75, 23.4 up
			// to about 71.5; the next step, about 89.4, is refused.
			if (currentFontSize * FONT_RESIZE_CONSTANT <= MAX_FONT_SIZE) {
				currentFontSize *= FONT_RESIZE_CONSTANT;
				String text = textArea.getText();
				changeTextFontSize(text);
			}
		}
		else {
			htmlBrowser.zoomIn();
		}
	}

	/**
	 * Decreases font of TextArea
	 * or
	 * Zoom out in HtmlBrowser
	 */
	@Override
	public void zoomOut() {
		if (isTextAreaCurrentUsed) {
			// From 12, the sizes go to 9.6, 7.68 and 6.144; the next step, 4.9152, is below 5 and
			// is refused.
			if (currentFontSize / FONT_RESIZE_CONSTANT >= MIN_FONT_SIZE) {
				currentFontSize /= FONT_RESIZE_CONSTANT;
				String text = textArea.getText();
				changeTextFontSize(text);
			}
		}
		else {
			htmlBrowser.zoomOut();
		}
	}
	
	/**
	 * Applies the new font size, then sets the same text again.
	 */
	private void changeTextFontSize(String text) {
		textArea.setFont(Font.font(TEXT_AREA_FONT, currentFontSize));
		setTextForTextArea(text);
	}
	
	/**
	 * Paging and fitting have no effect for eForms, although their buttons are added in
	 * initButtons.
	 */
	@Override
	public void previousPage() {
		// not available
	}
	
	@Override
	public void nextPage() {
		// not available
	}

	@Override
	public void fitWidth() {
		//not available
	}
	
	@Override
	public void fitPage() {		
		//not available	
	}

	@Override
	public void addViewNavigationControls() {		
		// put replaces any earlier mapping for the same key combination, so repeated calls do not
		// stack handlers.
		documentPanelController.getStage().getScene().getAccelerators().put(CTRL_MINUS,
	            new Runnable() {
	                @Override
	                public void run() {
						zoomOut();
	                }
	            }
	    );
		
		documentPanelController.getStage().getScene().getAccelerators().put(CTRL_PLUS,
				new Runnable() {
					@Override
					public void run() {
						zoomIn();
					}
				}
		);
	}
}
