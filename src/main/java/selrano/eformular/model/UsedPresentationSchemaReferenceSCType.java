package selrano.eformular.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for UsedPresentationSchemaReferenceSCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UsedPresentationSchemaReferenceSCType"&gt;
 *   &lt;simpleContent&gt;
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema&gt;anyURI"&gt;
 *       &lt;attribute name="TransformAlgorithm" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="DigestMethod" use="required" type="{http://www.w3.org/2001/XMLSchema}token" /&gt;
 *       &lt;attribute name="DigestValue" use="required" type="{http://www.w3.org/2001/XMLSchema}base64Binary" /&gt;
 *       &lt;attribute name="ContentType" use="required" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedPresentationSchemaContentTypeType" /&gt;
 *       &lt;attribute name="MediaDestinationTypeDescription" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="Language" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="TargetEnvironment" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/simpleContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsedPresentationSchemaReferenceSCType", propOrder = {
    "value"
})
public class UsedPresentationSchemaReferenceSCType {

    // The anyURI text content is kept as a plain String and is never parsed or checked as a URI.
    // Because this is the element's simple content, every other field here must stay an attribute.
    // An element-mapped field added beside an XmlValue makes JAXB reject the class.
    @XmlValue
    @XmlSchemaType(name = "anyURI")
    protected String value;
    @XmlAttribute(name = "TransformAlgorithm", required = true)
    protected String transformAlgorithm;
    // On unmarshal the collapsing adapter strips leading and trailing whitespace and folds inner
    // runs of whitespace to one space, to match xs:token. For example "  a   b " becomes "a b".
    @XmlAttribute(name = "DigestMethod", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String digestMethod;
    // A byte array maps to base64Binary, so the marshaller writes Base64 text and the unmarshaller
    // decodes it back to bytes. A 20-byte digest becomes 28 characters: seven groups of three
    // bytes, the last one padded, at four characters each.
    @XmlAttribute(name = "DigestValue", required = true)
    protected byte[] digestValue;
    // As with the other required attributes, JAXB only checks presence when a schema is set for
    // validation. Otherwise an absent attribute unmarshals to null, and a null value is omitted on
    // marshal.
    @XmlAttribute(name = "ContentType", required = true)
    protected UsedPresentationSchemaContentTypeType contentType;
    @XmlAttribute(name = "MediaDestinationTypeDescription", required = true)
    protected String mediaDestinationTypeDescription;
    @XmlAttribute(name = "Language")
    protected String language;
    @XmlAttribute(name = "TargetEnvironment")
    protected String targetEnvironment;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the transformAlgorithm property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTransformAlgorithm() {
        return transformAlgorithm;
    }

    /**
     * Sets the value of the transformAlgorithm property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTransformAlgorithm(String value) {
        this.transformAlgorithm = value;
    }

    /**
     * Gets the value of the digestMethod property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDigestMethod() {
        return digestMethod;
    }

    /**
     * Sets the value of the digestMethod property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDigestMethod(String value) {
        this.digestMethod = value;
    }

    /**
     * Gets the value of the digestValue property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getDigestValue() {
        // This returns the stored array itself, not a copy, so writing into it changes this
        // object's digest.
        return digestValue;
    }

    /**
     * Sets the value of the digestValue property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setDigestValue(byte[] value) {
        // The caller's array is kept without copying, so later changes the caller makes to it show
        // up here and in marshalled output.
        this.digestValue = value;
    }

    /**
     * Gets the value of the contentType property.
     * 
     * @return
     *     possible object is
     *     {@link UsedPresentationSchemaContentTypeType }
     *     
     */
    public UsedPresentationSchemaContentTypeType getContentType() {
        return contentType;
    }

    /**
     * Sets the value of the contentType property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedPresentationSchemaContentTypeType }
     *     
     */
    public void setContentType(UsedPresentationSchemaContentTypeType value) {
        this.contentType = value;
    }

    /**
     * Gets the value of the mediaDestinationTypeDescription property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMediaDestinationTypeDescription() {
        return mediaDestinationTypeDescription;
    }

    /**
     * Sets the value of the mediaDestinationTypeDescription property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMediaDestinationTypeDescription(String value) {
        this.mediaDestinationTypeDescription = value;
    }

    /**
     * Gets the value of the language property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the value of the language property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLanguage(String value) {
        this.language = value;
    }

    /**
     * Gets the value of the targetEnvironment property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTargetEnvironment() {
        return targetEnvironment;
    }

    /**
     * Sets the value of the targetEnvironment property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTargetEnvironment(String value) {
        this.targetEnvironment = value;
    }

}
