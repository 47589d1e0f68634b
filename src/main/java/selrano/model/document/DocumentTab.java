/*
 * A JavaFX tab for one opened document that carries its per-document state. This covers the file,
 * its type, verified signatures, revision and password flags, an open random-access handle and an
 * attached form view model. The tab title follows the file name, and the tooltip shows the
 * absolute path. Supplying a signature list through a constructor or setSignatures marks the tab
 * as verified.
 */
package selrano.model.document;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Font;

import selrano.model.Signature;
import selrano.view.EFormViewModel;

public class DocumentTab extends Tab {

    /**
     * toString returns the lowercase extension, so a constant can be used directly as a file
     * suffix, for example "asice".
     */
    public enum FileType {
        PDF("pdf"),
        XML("xml"),
        ASICE("asice");

        private final String extension;

        FileType(String extension) {
            this.extension = extension;
        }

        public String toString() {
            return this.extension;
        }

        /**
         * ASICE is left out, so only PDF and XML count as valid types here; the returned list is
         * fixed-size and rejects add or remove.
         */
        static public List<FileType> getValidFileTypes(){
            return Arrays.asList(PDF, XML);
        }
    }

    private File document;
    private FileType fileType;
    private List<Signature> signatures;
    private boolean isRevision;
    private boolean isVerified;
    private boolean isPasswordProtected;
    private char[] password;
    private RandomAccessFile randomAccessFile;
    private EFormViewModel eFormViewModel;

    public EFormViewModel getEFormViewModel() {
        return eFormViewModel;
    }

    public void setEFormViewModel(EFormViewModel eFormViewModel) {
        this.eFormViewModel = eFormViewModel;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * document must be non-null because its name and path are read at once; signatures, password
     * and the file handle start null and isPasswordProtected starts false.
     */
    public DocumentTab(File document, FileType fileType) {
        super(document.getName());
        this.document = document;
        this.fileType = fileType;
        this.isRevision = false;
        this.isVerified = false;
        this.setTooltip(new Tooltip(document.getAbsolutePath()));
        this.getTooltip().setFont(Font.font(12));
    }

    /**
     * Always assumes PDF and marks the tab verified, even when the given list is null or empty.
     */
    public DocumentTab(File document, List<Signature> signatures) {
        this(document, FileType.PDF);
        this.signatures = signatures;
        this.isVerified = true;
    }

    public DocumentTab(File document, List<Signature> signatures, boolean isRevision) {
        this(document, signatures);
        this.isRevision = isRevision;
    }

    public File getDocument() {
        return document;
    }

    /**
     * Renames the tab to the new file's name; unlike the constructor, it leaves the tooltip as it
     * was.
     */
    public void setDocument(File document) {
        this.document = document;
        this.setText(document.getName());
    }

    public List<Signature> getSignatures() {
        return signatures;
    }

    /**
     * Storing signatures is what sets the verified flag, so a caller that wants it cleared must
     * call setVerified(false) afterwards.
     */
    public void setSignatures(List<Signature> signatures) {
        this.signatures = signatures;
        this.isVerified = true;
    }

    public boolean isRevision() {
        return isRevision;
    }

    public void setRevision(boolean isRevision) {
        this.isRevision = isRevision;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    public boolean isPasswordProtected() {
        return isPasswordProtected;
    }

    public void setPasswordProtected(boolean isPasswordProtected) {
        this.isPasswordProtected = isPasswordProtected;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public RandomAccessFile getRandomAccessFile() {
        return randomAccessFile;
    }

    public void setRandomAccessFile(RandomAccessFile randomAccessFile) {
        this.randomAccessFile = randomAccessFile;
    }
    public FileType getFileType() {
        return fileType;
    }

    /**
     * Same effect as setFileType; both write the single fileType field.
     */
    public void setType(FileType type) {
        this.fileType = type;
    }
}
