/*
 * A mutable holder describing one electronic form that is being displayed: its version, whether it
 * renders as text or HTML, its XSLT and XSD schema files, the input and transformed files, and
 * string references and identifiers for the XML data. Each constructor fills only part of the
 * state, and the rest stays null until the matching setter is called. Nothing here checks that the
 * fields agree with each other.
 */
package selrano.view;

import java.io.File;

public class EFormViewModel {

    private EFormVersion eFormVersion;
    private ViewType viewType;
    private File xsltSchema;
    private File xsdSchema;
    private File transformedFile;
    private File originalDocument; // inputFile
    /**
     * These reference strings are stored apart from the schema File fields, and no code in this
     * class keeps the two in step.
     */
    private String usedXsdReference;
    private String usedXsltReference;
    private String xmlDataIdentifier;
    private String xmlDataVersion;

    public enum ViewType {
        TXT, HTML
    }

    public enum EFormVersion {
        NEW, OLD
    }

    public EFormViewModel() {
    }

    /**
     * This leaves eFormVersion null, so getEFormVersion returns null until setEFormVersion is
     * called.
     */
    public EFormViewModel(ViewType viewType, File xsltSchema, File xsdSchema) {
        this.viewType = viewType;
        this.xsltSchema = xsltSchema;
        this.xsdSchema = xsdSchema;
    }

    /**
     * The view type and both schema files start as null here, so callers must set them before they
     * are read.
     */
    public EFormViewModel(EFormVersion version) {
        this.eFormVersion = version;
    }

    public EFormVersion getEFormVersion() {
        return eFormVersion;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public File getXsltSchema() {
        return xsltSchema;
    }

    public void setXsltSchema(File xsltSchema) {
        this.xsltSchema = xsltSchema;
    }

    public File getXsdSchema() {
        return xsdSchema;
    }

    public void setXsdSchema(File xsdSchema) {
        this.xsdSchema = xsdSchema;
    }

    public void setOriginalDocument(File document) {
        this.originalDocument = document;
    }

    public File getOriginalDocument() {
        return this.originalDocument;
    }

    public File getTransformedFile() {
        return transformedFile;
    }

    public void setTransformedFile(File transformedFile) {
        this.transformedFile = transformedFile;
    }

    public void setEFormVersion(EFormVersion eFormVersion) {
        this.eFormVersion = eFormVersion;
    }

    public String getUsedXsdReference() {
        return usedXsdReference;
    }

    public void setUsedXsdReference(String usedXsdReference) {
        this.usedXsdReference = usedXsdReference;
    }

    public String getUsedXsltReference() {
        return usedXsltReference;
    }

    public void setUsedXsltReference(String usedXsltReference) {
        this.usedXsltReference = usedXsltReference;
    }

    public String getXmlDataVersion() {
        return xmlDataVersion;
    }

    public void setXmlDataVersion(String xmlDataVersion) {
        this.xmlDataVersion = xmlDataVersion;
    }

    public String getXmlDataIdentifier() {
        return xmlDataIdentifier;
    }

    public void setXmlDataIdentifier(String xmlDataIdentifier) {
        this.xmlDataIdentifier = xmlDataIdentifier;
    }
}
