package selrano.eformular.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UsedPresentationSchemaEmbeddedCType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsedPresentationSchemaEmbeddedCType", propOrder = {
    "any"
})
public class UsedPresentationSchemaEmbeddedCType {

    // With lax set, a child element whose name is known to the JAXBContext unmarshals to its bound
    // class, and any other element arrives as a DOM Element. This is a single field rather than a
    // list, so it holds one wildcard child.
    @XmlAnyElement(lax = true)
    protected Object any;
    // Here required only affects schema generation. Unless a schema is set for validation, a
    // missing attribute leaves this field null, and a null value is simply left out when
    // marshalling.
    @XmlAttribute(name = "ContentType", required = true)
    protected UsedPresentationSchemaContentTypeType contentType;
    @XmlAttribute(name = "MediaDestinationTypeDescription", required = true)
    protected String mediaDestinationTypeDescription;
    @XmlAttribute(name = "Language")
    protected String language;
    @XmlAttribute(name = "TargetEnvironment")
    protected String targetEnvironment;

    /**
     * Gets the value of the any property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getAny() {
        // This may be a bound object or a DOM Element, depending on the lax lookup above, so
        // callers must check the type before casting.
        return any;
    }

    /**
     * Sets the value of the any property.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setAny(Object value) {
        this.any = value;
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
