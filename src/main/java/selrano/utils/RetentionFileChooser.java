/*
 * Wraps JavaFX file dialogs so each open or save dialog starts in the folder of the last file
 * picked. Every dialog call builds a fresh FileChooser and binds its initial directory both ways
 * to one static property. It then shows the dialog and stores the chosen file's parent folder back
 * into that property. initializeLastKnowDirectoryProperty loads the folder from the config and
 * saveLastKnownDirectory writes it back, so the first should run before dialogs are shown and the
 * second whenever the folder should persist.
 */
package selrano.utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.springframework.util.ObjectUtils;

public class RetentionFileChooser {

	/**
	 * Config key whose value is the folder path, as written by File.toString.
	 */
	private static final String LAST_KNOWN_FILE_DIRECTORY = "last.known.file.directory";

	/**
	 * Each constant builds its ExtensionFilter once, when the enum loads; callers pass several to
	 * offer them in argument order.
	 */
	public enum FilterMode {
		ALL_SUPPORTED_FILES("Všetky podporované dokumenty", "*.xml", "*.pdf", "*.asice"),
		PDF_FILES("PDF súbor", "*.pdf"),
		XML_FILES("XML súbor", "*.xml"),
		ASICE_FILES("ASiC-E súbor", "*.asice");
		
		private FileChooser.ExtensionFilter extensionFilter;
		
		FilterMode(final String extensionDisplayName, final String... extensions) {
			this.extensionFilter = new FileChooser.ExtensionFilter(extensionDisplayName, extensions);
		}

		public FileChooser.ExtensionFilter getExtensionFilter() {
			return this.extensionFilter;
		}
	}

	/**
	 * Replaced on every getInstance call, so it only refers to the most recently built chooser.
	 */
	private static FileChooser instance = null;
	/**
	 * Shared by all choosers. It stays null until a stored folder is loaded or a file is chosen,
	 * and while it is null the dialog opens in its default start folder.
	 */
	private static SimpleObjectProperty<File> lastKnownDirectoryProperty = new SimpleObjectProperty<>();

	private RetentionFileChooser() {
		initializeLastKnowDirectoryProperty();
	}

	/**
	 * Save variant: like the other overload, but it also pre-fills the file name field.
	 */
	private static FileChooser getInstance(final String title, final String fileName, final FilterMode... filterModes) {
		instance = new FileChooser();
		instance.initialDirectoryProperty().bindBidirectional(lastKnownDirectoryProperty);
		instance.setTitle(title);
		instance.setInitialFileName(fileName);
		instance.getExtensionFilters().setAll(Arrays.stream(filterModes)
				.map(FilterMode::getExtensionFilter).collect(Collectors.toList()));
		return instance;
	}

	private static FileChooser getInstance(final String title, final FilterMode... filterModes) {
		instance = new FileChooser();
		instance.initialDirectoryProperty().bindBidirectional(lastKnownDirectoryProperty);
		instance.setTitle(title);
		instance.getExtensionFilters().setAll(Arrays.stream(filterModes)
				.map(FilterMode::getExtensionFilter).collect(Collectors.toList()));
		return instance;
	}

	public static File showOpenDialog(final String title, final FilterMode...filterModes) {
		return showOpenDialog(title, null, filterModes);
	}

	public static List<File> showOpenMultipleDialog(final String title, final Window ownerWindow, final FilterMode...filterModes) {
		final List<File> chosenFiles = getInstance(title, filterModes).showOpenMultipleDialog(ownerWindow);
		if (!ObjectUtils.isEmpty(chosenFiles)) {
			// Only the first file's folder is kept; isEmpty covers both a cancelled dialog (null)
			// and an empty list.
			lastKnownDirectoryProperty.setValue(chosenFiles.get(0).getParentFile());
		}
		return chosenFiles;
	}

	public static File showOpenDialog(final String title, final Window ownerWindow, final FilterMode...filterModes) {
		final File chosenFile = getInstance(title, filterModes).showOpenDialog(ownerWindow);
		if (chosenFile != null) {
			// Example: picking /data/in/a.pdf sets the property to /data/in, and through the
			// binding the next dialog opens there.
			lastKnownDirectoryProperty.setValue(chosenFile.getParentFile());
		}
		return chosenFile;
	}

	public static File showSaveDialog(final String title, final String fileName, final FilterMode... filterModes) {
		return showSaveDialog(title, fileName, null, filterModes);
	}

	public static File showSaveDialog(final String title, final String fileName, final Window ownerWindow,
                                      final FilterMode... filterModes) {
		final File chosenFile = getInstance(title, fileName, filterModes).showSaveDialog(ownerWindow);
		if (chosenFile != null) {
			lastKnownDirectoryProperty.setValue(chosenFile.getParentFile());
		}
		return chosenFile;
	}
	
	public static void initializeLastKnowDirectoryProperty() {
		// Retrieve last known directory from properties
		final String lastKnownDirectory = PropertyProvider.getConfigProperties().getProperty(LAST_KNOWN_FILE_DIRECTORY);
		// The stored path is skipped if it is empty or no longer an existing directory, so a
		// removed folder is not used as the start.
		if (!ObjectUtils.isEmpty(lastKnownDirectory) && new File(lastKnownDirectory).isDirectory()) {
			lastKnownDirectoryProperty.set(new File(lastKnownDirectory));
		}
	}
	
	public static void saveLastKnownDirectory() {
		// Nothing is written when no folder has been loaded or chosen, which leaves any stored
		// value untouched.
		if (lastKnownDirectoryProperty.get() != null) {
			PropertyProvider.getConfigProperties().setProperty(LAST_KNOWN_FILE_DIRECTORY, lastKnownDirectoryProperty.get().toString());
			PropertyProvider.saveConfigProperties();
		}
	}

}
