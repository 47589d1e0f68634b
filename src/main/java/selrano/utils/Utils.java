/*
 * Static helpers that share no state: detecting the operating system from the os.name property,
 * mapping null strings to empty ones, unpacking a zip file next to itself, appending a folder to
 * java.library.path once, and writing a DSS document to a temporary file that keeps the document's
 * name.
 */
package selrano.utils;

import eu.europa.esig.dss.DSSDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class Utils {

	public enum OperatingSystem {
		WIN, MAC, LINUX, OTHER
	}

	public static OperatingSystem getOperatingSystem() {
		// The checks run in order and the first match wins; a missing property becomes "" and
		// falls through to OTHER.
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.contains("win")) {
			return OperatingSystem.WIN;
		} else if (os.contains("mac")) {
			return OperatingSystem.MAC;
		} else if (os.contains("nux") || os.contains("nix")) {
			return OperatingSystem.LINUX;
		}
		return OperatingSystem.OTHER;
	}

	public static String nvl(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Unpacks the zip file into the folder it is in.
	 */
	public static void unzipFile(File zipFile) throws IOException {
		File targetDir = zipFile.getAbsoluteFile().getParentFile();
		try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File f = new File(targetDir, entry.getName());
				// The separator is appended so that a sibling folder sharing the prefix fails too,
				// e.g. target /tmp/a and an entry resolving to /tmp/ab/x.
				if (!f.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Zip entry outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					// Parent folders are made here because an archive may list a file before its
					// folder entry, or hold no folder entries at all.
					f.getParentFile().mkdirs();
					try (FileOutputStream out = new FileOutputStream(f)) {
						IOUtils.copy(zis, out);
					}
				}
			}
		}
	}

	/**
	 * Appends the folder to java.library.path, where the PKCS#11 drivers look for their dependencies.
	 */
	public static void addToLibraryPath(String path) {
		String libraryPath = System.getProperty("java.library.path", "");
		// Entries are compared as exact strings, so a path already present is not added twice.
		for (String p : libraryPath.split(File.pathSeparator)) {
			if (p.equals(path)) {
				return;
			}
		}
		System.setProperty("java.library.path", libraryPath.isEmpty() ? path : libraryPath + File.pathSeparator + path);
	}

	/**
	 * Writes the document to a temporary file with the document's name.
	 */
	public static File createTempFileFromDSSDocument(DSSDocument document) throws IOException {
		// Each call gets its own folder, so the file can keep the document's name without
		// clashing; deleteOnExit removes in reverse order of registration, so the file goes before
		// its folder.
		File dir = Files.createTempDirectory("clicksigner").toFile();
		dir.deleteOnExit();
		File file = new File(dir, document.getName());
		document.save(file.getAbsolutePath());
		file.deleteOnExit();
		return file;
	}
}
