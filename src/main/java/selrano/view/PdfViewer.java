package selrano.view;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import lombok.extern.log4j.Log4j;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

import selrano.controller.DocumentPanelController;
import selrano.model.PasswordCallback;
import selrano.model.document.DocumentTab;

@Component
@Log4j
public class PdfViewer implements PasswordCallback, ViewNavigation {

  //docuemnt buffer size
  public static final int PD_BUFFER_SIZE = 65536;

  //resize constants
  private static final int RESIZE_CONSTANT = 200;
  private static final int MIN_DOCUMENT_WIDTH = 200;
  private static final int MAX_DOCUMENT_WIDTH = 2500;

  private static final String DUMMY_IMGVIEW_ID = "dummyImgView";

  private static final Image dummyImg = new Image("/dummy_img.jpg");

  @Autowired
  private DocumentPanelController documentPanelController;

  @Autowired
  private SceneNavigation sceneNavigation;
  //enables observing currentPage value when bidirectionally binding it to some text field
  private SimpleStringProperty currentPageProperty = new SimpleStringProperty();

  //main document containing loaded pdf and it's renderer
  private PDDocument document;
  private PDFRenderer renderer;

  private ScrollPane scrollPane;

  //current width of document page
  private double currentPageWidth;
  //number of pages of currently loaded document
  private int numberOfPages;
  //page that is being viewed at the moment
  private int currentPage;

  //vbox containing pages
  private VBox contentVBox;
  //vbox for displaying scrollpane
  private VBox documentVBox;

  //flags used for scrolling
  private boolean isResized = false;
  private boolean toRender = true;

  private DocumentTab documentTab;
  private Stage stage;

  /**
   * 
   * @param vbox
   * @param file
   * @param stage
   * @throws IOException
   */
  public void show(final VBox vbox, final File file, final Stage stage) throws IOException, InterruptedException {
    this.documentVBox = vbox;
    this.stage = stage;

    //get vbox width
    this.currentPageWidth = vbox.getWidth() - 30;
    Scene rootScene = vbox.getScene();

    // loadDocument must have set document before show is called.
    this.renderer = new PDFRenderer(document);
    this.renderer.setSubsamplingAllowed(true);

    //VBox containinng pages
    this.contentVBox = new VBox(10.0);
    this.contentVBox.setPadding(new Insets(5.0));
    // add new ScrollPane to pdf view panel
    this.scrollPane = new ScrollPane();

    vbox.getChildren().clear(); // delete old nodes
    vbox.getChildren().add(0, this.scrollPane);//push pdf viewer at first position


    // set the scroll pane to always fill it's container
    VBox.setVgrow(this.scrollPane, Priority.ALWAYS);
    this.scrollPane.setFitToWidth(true);
    this.scrollPane.setFitToHeight(true);
    this.scrollPane.autosize();


    //render adjacent pages when scrollpane's height changes (scaling)
    scrollPane.heightProperty().addListener((observable, oldValue, newValue) -> {
      renderPagesGraphic();
    });
    // allow navigating document with keyboard
    rootScene.setOnKeyPressed((KeyEvent keyEvent) -> {

      if (keyEvent.getCode().equals(KeyCode.DOWN) || keyEvent.getCode().equals(KeyCode.LEFT)
              || keyEvent.getCode().equals(KeyCode.RIGHT) || keyEvent.getCode().equals(KeyCode.UP)) {
        scrollPane.fireEvent(keyEvent);

        keyEvent.consume();
      }
    });
    //calculate number of pages
    this.numberOfPages = document.getNumberOfPages();

    ImageView imgView;

    double imgViewHeight = 0;


    // render all document pages
    for (int i = 0; i < this.numberOfPages; i++) {
      imgView = null;
      // lazy loading of out of viewport loaded pages
      if (imgViewHeight != 0 && (imgViewHeight + 10) * i > vbox.getHeight()) {
        imgView = new ImageView(dummyImg);
        imgView.setId(DUMMY_IMGVIEW_ID);

        imgView.setFitWidth(this.currentPageWidth); //set width to document panel with
        imgView.setFitHeight(imgViewHeight); //set calculated height - for proper scrolling
      } else {
        //render image at border and compute row height from real resolution image
        try {
          imgView = this.renderPage(i);
          if (imgViewHeight == 0) {//first render → require calculation
            imgViewHeight = imgView.getBoundsInLocal().getHeight();
          }
        } catch (final IOException e1) {
          log.error(e1.getMessage(), e1);
        }
      }
      this.contentVBox.getChildren().add(imgView);
    }
    //reset page view
    this.currentPageProperty.setValue(Integer.toString(1));
    this.currentPage = 1;

    this.contentVBox.setAlignment(Pos.CENTER);
    this.scrollPane.setContent(this.contentVBox);

    // This is added after the content is set, so get(0) finds a page. It needs at least one page.
    scrollPane.vvalueProperty().addListener(new ChangeListener<Number>() {
      @Override
      public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
        //Page number calculation
        final double h = numberOfPages * (contentVBox.getChildren().get(0).getBoundsInLocal().getHeight() + 10); // whole content height
        final double v = scrollPane.getViewportBounds().getHeight(); //viewport height
        // Maps the scroll value to the content coordinate at the middle of the viewport. For
        // example, 10 pages of height 790 plus a 10 gap give h = 8000. With v = 800 and a scroll
        // value of 0.5 of vmax, y = 7200 * 0.5 + 400 = 4000, so the page is 4000 / 800 + 1 = 6.
        final double y = (h - v) * (newValue.doubleValue() / scrollPane.getVmax()) + (0.5 * v); //vertical position (with centered viewport)
        currentPage = (int) (y / (h / numberOfPages)) + 1;

        //set current page number text field value
        currentPageProperty.set(Integer.toString(currentPage));

        //render pages in viewport
        renderPagesGraphic();
      }
    });

  }

  /**
   * opens {@link PDDocument main document} with pdf document aimed to be displayed
   *
   * @param docTab open document file
   * @return main document
   * @throws IOException
   */
  public PDDocument loadDocument(final DocumentTab docTab)
      throws IOException, InvalidPasswordException {
    final File file = docTab.getDocument();
    this.documentTab = docTab;
    // open file reading stream for solving password
    RandomAccessFile raf = new RandomAccessFile(file, "rw");
    docTab.setRandomAccessFile(raf);
    FileInputStream fis = new FileInputStream(raf.getFD());
    InputStream is = new BufferedInputStream(fis);
    try {
      // try to open pdf document without password
      if (docTab.isPasswordProtected()) { // if pdf was opened with user password before, set the same password
        // A password stored on the tab is reused. If it no longer matches, the
        // InvalidPasswordException leads to the prompt loop below.
        this.document = PDDocument.load(is, new String(docTab.getPassword()), MemoryUsageSetting.setupMixed(PdfViewer.PD_BUFFER_SIZE));
      } else { //if no user password -> try to open pdf
        this.document = PDDocument.load(is, MemoryUsageSetting.setupMixed(PdfViewer.PD_BUFFER_SIZE));
      }
    } catch (final InvalidPasswordException e) {
      //document needs a password -> ask user for it
      docTab.setPasswordProtected(true);
      int i = 0;
      do {
        // ask user for password (3 attempts -> LIMIT)
        try {
          if (raf != null) { //reset cursor -> read from beginning
            raf.close();
          }

          // A failed load has consumed the stream, so each attempt reopens the file and reads from
          // the start.
          raf = new RandomAccessFile(file, "rw");
          docTab.setRandomAccessFile(raf);
          //start reading PDDocument beginning at the start of pdf document
          fis = new FileInputStream(raf.getFD());
          is = new BufferedInputStream(fis);

          final char[] password = this.getPassword(file.getName());

          if (password != null) {// if password provided -> try to open document
            //attempt to load document with given password
            this.document = PDDocument.load(is, new String(password), MemoryUsageSetting.setupMixed(PdfViewer.PD_BUFFER_SIZE));
            docTab.setPassword(password);

            break;
          }

          // in case pdf needs password but user hit cancel
          if (raf != null) {
            raf.close();
          }
          if (is != null) {
            is.close();
          }
          // A null password means the user cancelled, and the method returns null.
          return null;

        } catch (final InvalidPasswordException e1) {
          i++;
        } catch (final IOException e2) {
          if (raf != null) {
            raf.close();
          }
          return null;
        }
      } while (i < 3);

      // Only three wrong passwords leave i at 3, because a successful load breaks out with i below
      // 3. An I/O error or a cancel returns null as well.
      if (i == 3) { //wrong password
        if (raf != null) {
          raf.close();
        }
        return null;
      }
    }
    return this.document;
  }

  /**
   * renders document page defined by
   * @param pageIndex and displays it in the document panel
   * @throws IOException
   * @return image representation of document page
   */
  public ImageView renderPage(final int pageIndex) throws IOException {
    // Indices outside 0..numberOfPages-1 yield null.
    if (pageIndex >= 0 && pageIndex < numberOfPages) {
      // Never renders below 2.5x the crop box. The view then scales the bitmap down to the page
      // width. For example, a 612 pt wide page at width 1000 gives 1.63, which is raised to 2.5,
      // so a 1530 px bitmap is shown at 1000 px.
      final double zoomFactor = Math.max(this.computeZoomFactor(pageIndex, currentPageWidth), 2.5);

      //render image by pdfbox pdf renderer
      BufferedImage bim = this.renderer.renderImage(pageIndex, (float) zoomFactor);
      //convert from AWT image to FX image
      Image img = SwingFXUtils.toFXImage(bim, null);
      ImageView imgView = new ImageView(img);
      imgView.setPreserveRatio(true);
      imgView.setFitWidth(currentPageWidth);
      imgView.setCache(true);
      img = null;

      //flush AWT image
      bim.flush();
      bim = null;

      return imgView;
    }
    return null;
  }

  /**
   * computes zoom factor on given width and current width of a document
   * @param pageIndex
   * @param width
   * @return
   */
  private double computeZoomFactor(final int pageIndex, final double width) {
    final double docWidth = this.document.getPage(pageIndex).getCropBox().getWidth();

    // Scale is the target width over the crop box width in points. A width of 0 or less falls back
    // to 1.0.
    return (width > 0) ? width / docWidth : 1.0f;
  }

  /**
   * turns to the previous page when there is one
   */
  @Override
  public void previousPage() {
    // Page numbers stay within 1..numberOfPages. The property is updated before scrolling so the
    // text field follows.
    if ((currentPage - 1) >= 1) {
      currentPage--;
      currentPageProperty.set(Integer.toString(currentPage));
      jumpToPage(currentPage);
    }
  }

  /**
   * turns to the next page when there is one
   */
  @Override
  public void nextPage() {
    if ((currentPage + 1) <= numberOfPages) {
      currentPage++;
      currentPageProperty.set(Integer.toString(currentPage));
      this.jumpToPage(currentPage);
    }
  }

  /**
   * zoom pages in document to width of document panel
   */
  @Override
  public void fitWidth() {
    this.currentPageWidth = documentVBox.getWidth() - 30;
    renderDocument(true);
  }

  /**
   * zoom pages in document to whole page of document panel
   */
  @Override
  public void fitPage() {
    renderDocument(false);
  }

  /**
   * zoom in pages in document
   */
  @Override
  public void zoomIn() {
    // Grows only while the result stays below 2500. For example, 2350 is not zoomed, since 2550
    // would exceed it.
    if (this.currentPageWidth + RESIZE_CONSTANT < MAX_DOCUMENT_WIDTH) { // check maximum zoom in document
      this.currentPageWidth += RESIZE_CONSTANT;
      renderDocument(true);
    }
  }

  /**
   * zoom out pages in document
   */
  @Override
  public void zoomOut() {
    // Shrinks only while the result stays above 200. For example, 390 stops, since 190 would be
    // too small.
    if (this.currentPageWidth - RESIZE_CONSTANT > MIN_DOCUMENT_WIDTH) { // check minimum zoom in document
      this.currentPageWidth -= RESIZE_CONSTANT;
      renderDocument(true);
    }
  }

  /**
   * rescales pages to panel width or to whole page height, keeping the viewed position
   *
   * @param fitWidth
   */
  private void renderDocument(final boolean fitWidth) {
    //saving current view's center position in viewported document when zooming
    final double h = scrollPane.getContent().getBoundsInLocal().getHeight(); // whole content height
    final double v = scrollPane.getViewportBounds().getHeight(); //viewport height
    double y = (h - v) * (scrollPane.getVvalue() / scrollPane.getVmax()) + (0.5 * v); //vertical position (with centered viewport)

    //dummy image dimenisons
    final Dimension2D dummyImgDimensions = this.precalculateDummyImgDimensions(fitWidth);

    for (int i = 0; i < this.contentVBox.getChildren().size(); i++) {
      // Every child of contentVBox must be an ImageView.
      final ImageView imgView = (ImageView) this.contentVBox.getChildren().get(i);

      // Dummies are recognised by reference to the constant, so every dummy must get its id from
      // DUMMY_IMGVIEW_ID.
      if (imgView.getId() == DUMMY_IMGVIEW_ID) {
        imgView.setFitWidth(dummyImgDimensions.getWidth());
        imgView.setFitHeight(dummyImgDimensions.getHeight());
      } else {
        if (fitWidth) {
          // scale displayed image
          imgView.setFitWidth(currentPageWidth);
          imgView.setFitHeight(-1);
        } else {
          // scale displayed image but with respecting aspect ratio
          imgView.setFitWidth(-1);
          // set page size to document panel size
          imgView.setFitHeight(this.documentVBox.getHeight() - 20);
        }
      }
    }

    //resize VBox and viewports accordingly
    toRender = false;
    this.contentVBox.autosize();
    toRender = true;

    //update currentWidth
    if (!fitWidth) {
      // In fit-page mode the width follows from the fit height and aspect ratio, so it is read
      // back after layout.
      currentPageWidth = this.contentVBox.getChildren().get(0).getBoundsInLocal().getWidth();
    }

    //new content height after zooming
    double newH = this.contentVBox.getHeight();

    //scale y to fit viewport height after resizing (maintain the same page view)
    y = y * (newH / h);

    //render pages in viewport at new zoom
    isResized = true;
    //recalculate scrollpane vvalue to center former viewed place
    scrollPane.setVvalue(scrollPane.getVmax() * ((y -(0.5 * v)) / (newH - v)));
    isResized = false;
  }

  /**
   * renders pages that lay in viewport
   */
  private void renderPagesGraphic() {
    //render only if viewport bounds have changed
    if (!toRender) {
      return;
    }

    // whole content height (or if contentVBox is not displayed yet → access height from it's children)
    final double h = (this.contentVBox.getHeight() == 0) ? this.numberOfPages *
    // get static value
            (this.contentVBox.getChildren().get(0).getBoundsInLocal().getHeight() + 10) :
            this.contentVBox.getHeight();

    double v = this.scrollPane.getViewportBounds().getHeight(); //viewport height (or if not displayed → compute it)
    if (v == 0) {
      v = scrollPane.getLayoutBounds().getMaxY() - scrollPane.getLayoutBounds().getMinY();
    }

    double y = (h - v) * (scrollPane.getVvalue() / scrollPane.getVmax());
    //render additionally 150 pixels above and under viewport bounds (minor rendering)
    y -= 150;
    v += 300;

    // render pages in viewport
    for (int i = 0; i < this.contentVBox.getChildren().size(); i++) {
      ImageView imgView = (ImageView) this.contentVBox.getChildren().get(i);

      // y position correction by +5 spacing and image heights and row gaps
      final double imgY1 = 5 + (imgView.getBoundsInLocal().getHeight() + 10) * i;
      final double imgY2 = imgY1 + imgView.getBoundsInLocal().getHeight();

      // A page counts as visible when its top or bottom lies in the widened window, or when it
      // spans the whole window.
      if (((imgY1 >= y) && (imgY1 < y + v)) || ((imgY2 >= y) && (imgY2 <= y + v))
              || ((imgY1 < y) && (imgY2 > y + v))) {
        if (imgView.getId() == DUMMY_IMGVIEW_ID || isResized) {
          try {
            // get original size
            final Dimension2D d = new Dimension2D(imgView.getBoundsInLocal().getWidth(),
                    imgView.getBoundsInLocal().getHeight());

            //render page of index i
            imgView = this.renderPage(i);
            // Keeps the height of the view it replaces, so the content height and scroll position
            // do not jump.
            imgView.setFitHeight(d.getHeight());
            this.contentVBox.getChildren().set(i, imgView);
          } catch (final IOException e) {
            log.error(e.getMessage(), e);
          }
        }
      } // replace not viewed pages with dummy images
      else if (imgView.getId() != DUMMY_IMGVIEW_ID) {
        final Dimension2D d = new Dimension2D(imgView.getBoundsInLocal().getWidth(),
                imgView.getBoundsInLocal().getHeight());
        imgView = new ImageView(dummyImg);
        imgView.setId(DUMMY_IMGVIEW_ID);

        imgView.setFitWidth(currentPageWidth); //set width
        imgView.setFitHeight(d.getHeight()); //set calculated height - for proper scrolling
        this.contentVBox.getChildren().set(i, imgView);
      }
    }
  }

  /**
   * precalculate dummy image sizes for proper scrolling when resizing
   *
   * @param fitWidth
   * @return width and height of dummy image
   */
  private Dimension2D precalculateDummyImgDimensions(final boolean fitWidth) {
    //preset image dummyImgDimensions
    double dummyWidth;
    double dummyHeight;

    // take image of currently viewed page for maintaining aspectRatio of dummy page
    final ImageView currentImgView = ((ImageView)contentVBox.getChildren().get(currentPage - 1));
    final double currentWidth = currentImgView.getBoundsInLocal().getWidth();
    final double currentAspectRatio = currentWidth / currentImgView.getBoundsInLocal().getHeight();

    if (fitWidth) {
      currentImgView.setFitWidth(currentPageWidth);
      currentImgView.setFitHeight(-1);

      dummyWidth = currentPageWidth;
      dummyHeight = dummyWidth / currentAspectRatio;
    } else {
      currentImgView.setFitWidth(-1);
      currentImgView.setFitHeight(this.documentVBox.getHeight() - 20);

      dummyHeight = this.documentVBox.getHeight() - 20;
      dummyWidth = dummyHeight * currentAspectRatio;
    }

    return new Dimension2D(dummyWidth, dummyHeight);
  }

  /**
   * jumps to introduced page in document panel
   */
  public void jumpToPage(final int noPage) {
    final Node page = this.contentVBox.getChildren().get(noPage - 1);

    final double h = this.scrollPane.getContent().getBoundsInLocal().getHeight(); // whole content height
    final double y = page.getBoundsInParent().getMinY() - 5; // by reduced content space offset
    final double v = this.scrollPane.getViewportBounds().getHeight(); //viewport height

    // noPage is 1-based. Subtracting the 5 padding aligns the page top with the viewport top. The
    // offset y is scaled over the scrollable range h - v.
    this.scrollPane.setVvalue(this.scrollPane.getVmax() * (y / (h - v)));
  }

  public PDDocument getDocument() {
    return this.document;
  }

  public void setDocument(final PDDocument document) {
    this.document = document;
  }

  public PDFRenderer getRenderer() {
    return this.renderer;
  }

  public void setRenderer(final PDFRenderer renderer) {
    this.renderer = renderer;
  }

  public StringProperty currentPageProperty() {
    return this.currentPageProperty;
  }

  @Override
  public char[] getPassword(final String fileName) {
    return this.documentPanelController.getDocumentPassword(fileName);

  }

  /**
   * @return current {@link DocumentTab}
   */
  public DocumentTab getDocumentTab() {
    return this.documentTab;
  }

  /**
   * switches ui between viewers and displays the right controls fot the new viewer
   * @param documentGridPane
   * @param hboxViewButtons
   * @param currentViewer
   */
  public void initButtons(final GridPane documentGridPane, final HBox hboxViewButtons, final ViewNavigation currentViewer) {
    final int pages = this.document.getNumberOfPages();

    // The page label sits at index 3, after the two page buttons and the text field, in the order
    // added below. Only that label is swapped when the same viewer is reused.
    if (currentViewer != null && currentViewer.equals(this) && !ObjectUtils.isEmpty(hboxViewButtons.getChildren())) { //same viewer opened - update page count label

      final Label pageLabel = new Label("  /   " + pages);
      hboxViewButtons.getChildren().set(3, pageLabel);

    } else {
      //remove all the previous buttons
      hboxViewButtons.getChildren().clear();

      //add background to document page buttons
      documentGridPane.setBackground(new Background(new BackgroundFill(Color.WHITESMOKE, CornerRadii.EMPTY,
              Insets.EMPTY)));

      final TextField pageTextField = new TextField();
      pageTextField.textProperty().bindBidirectional(this.currentPageProperty());
      pageTextField.setAlignment(Pos.CENTER);
      pageTextField.setMaxWidth(35);

      final Label pageLabel = new Label("  /   " + pages);
      final Separator vertSeparator = new Separator(Orientation.VERTICAL);
      vertSeparator.setPadding(new Insets(0, 0, 0, 10));


      //add required buttons to document pages
      hboxViewButtons.getChildren().addAll(
              this.documentPanelController.createActionBtn(Icons.PAGE_DOWN_ICON, VIEW_ACTION_DOWN,
                      "Zobraz daľšiu stranu", false),
              this.documentPanelController.createActionBtn(Icons.PAGE_UP_ICON, VIEW_ACTION_UP,
                      "Zobraz predošlú stranu", false),
              pageTextField, pageLabel, vertSeparator,
              this.documentPanelController.createActionBtn(Icons.ZOOM_OUT_ICON, VIEW_ACTION_MINUS,
                      "Oddialiť", false),
              this.documentPanelController.createActionBtn(Icons.ZOOM_IN_ICON, VIEW_ACTION_PLUS,
                      "Priblížiť", false),
              this.documentPanelController.createActionBtn(Icons.FIT_PAGE_ICON,
                      VIEW_ACTION_FIT_PAGE, "Zobraz na celú stranu", false),
              this.documentPanelController.createActionBtn(Icons.FIT_WIDTH_ICON,
                      VIEW_ACTION_FIT_WIDTH, "Zobraz na celú šírku", false));


      // allow to enter only numbers to page field and clamp the value to the document page bounds
      pageTextField.textProperty().addListener((observable, oldValue, newValue) -> {

        // setText re-enters this listener with the stripped value.
        if (!newValue.matches("\\d*")) {
          newValue = newValue.replaceAll("[^\\d]", "");
          pageTextField.setText(newValue);
        }
        if (newValue.isEmpty()) {
          return;
        }

        // a double takes digits of any length; the page count is that of the document shown now
        final double page = Double.parseDouble(newValue);

        // Clamps the value to 1..numberOfPages of the loaded document.
        if (page > numberOfPages) {
          pageTextField.setText(Integer.toString(numberOfPages));
        } else if (page <= 0) {
          pageTextField.setText(Integer.toString(1));
        }
      });

      // jump to entered page on enter
      pageTextField.setOnAction(e -> {
        // The listener has left only digits within the page range, so parseInt receives a valid
        // page.
        if (!pageTextField.getText().isEmpty()) {
          this.jumpToPage(Integer.parseInt(pageTextField.getText()));
        }
      });
      addViewNavigationControls();
      //set event handler to haflviews as well (enabling keyboard navigation based on hovering mouse over side view)
      sceneNavigation.addViewNavigationButtons();

    }


  }

  @Override
  public void addViewNavigationControls() {
    //set zoom in zoom out key binds
    this.stage.getScene().getAccelerators().put(CTRL_MINUS, new Runnable() {
      @Override
      public void run() {
        zoomOut();
      }
    });
    this.stage.getScene().getAccelerators().put(CTRL_PLUS, new Runnable() {
      @Override
      public void run() {
        zoomIn();
      }
    });
  }

}
