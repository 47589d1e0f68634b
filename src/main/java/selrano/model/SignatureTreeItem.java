/*
 * JavaFX tree node whose String value is the label shown in signature tree views. It can also
 * carry a signature, its timestamps, or the signed original document. Each constructor fills only
 * its own subset of these fields and leaves the rest null, so code reading the getters must handle
 * null. Setters let a node be completed after construction.
 */
package selrano.model;

import eu.europa.esig.dss.DSSDocument;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TreeItem;

/**
 * Signature TreeItem entity. Class is used for displaying basic information in JavaFX tree views.
 */
public class SignatureTreeItem extends TreeItem<String> {
    /**
     * Signature Entity
     */
    private Signature signature;

    /**
     * Timestamps
     */
    private List<Timestamp> timestamps;

    /**
     * Contained document entity (signed original document)
     */
    private DSSDocument document;

    public SignatureTreeItem(String s) {
        super(s);
    }

    public SignatureTreeItem(String s, Node n) {
        super(s, n);
    }

    /**
     * Label-only node that carries a timestamp list; signature and document stay null.
     */
    public SignatureTreeItem(String s, List<Timestamp> timestamps) {
        this(s);
        this.timestamps = timestamps;
    }

    /**
     * The label is taken from the signature's common name, so signature must be non-null here.
     */
    public SignatureTreeItem(Signature signature, Node n) {
        super(signature.getCommonName(), n);
        this.signature = signature;
    }

    /**
     * Node for a signed document entry: keeps both the document and the signature it belongs to,
     * while timestamps stay null.
     */
    public SignatureTreeItem(String s, DSSDocument doc, Signature signature) {
        this(s);
        this.document = doc;
        this.signature = signature;
    }

    /**
     * Uses an explicit label instead of the common name, so signature is only stored and not read
     * here.
     */
    public SignatureTreeItem(Signature signature, String s, Node n) {
        this(s, n);
        this.signature = signature;
    }

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    public List<Timestamp> getTimestamps() {
        return timestamps;
    }

    public void setTimestamps(List<Timestamp> timestamps) {
        this.timestamps = timestamps;
    }

    public DSSDocument getDocument() {
        return document;
    }

    public void setDocument(DSSDocument document) {
        this.document = document;
    }
}
