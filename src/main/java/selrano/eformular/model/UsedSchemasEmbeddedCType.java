package selrano.eformular.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UsedSchemasEmbeddedCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UsedSchemasEmbeddedCType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="UsedXSDEmbedded" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedXSDEmbeddedCType"/&gt;
 *         &lt;element name="UsedPresentationSchemaEmbedded" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedPresentationSchemaEmbeddedCType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsedSchemasEmbeddedCType", propOrder = {
    "usedXSDEmbedded",
    "usedPresentationSchemaEmbedded"
})
public class UsedSchemasEmbeddedCType {

    @XmlElement(name = "UsedXSDEmbedded", required = true)
    protected UsedXSDEmbeddedCType usedXSDEmbedded;
    @XmlElement(name = "UsedPresentationSchemaEmbedded", required = true)
    protected UsedPresentationSchemaEmbeddedCType usedPresentationSchemaEmbedded;

    /**
     * Gets the value of the usedXSDEmbedded property.
     * 
     * @return
     *     possible object is
     *     {@link UsedXSDEmbeddedCType }
     *     
     */
    public UsedXSDEmbeddedCType getUsedXSDEmbedded() {
        return usedXSDEmbedded;
    }

    /**
     * Sets the value of the usedXSDEmbedded property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedXSDEmbeddedCType }
     *     
     */
    public void setUsedXSDEmbedded(UsedXSDEmbeddedCType value) {
        this.usedXSDEmbedded = value;
    }

    /**
     * Gets the value of the usedPresentationSchemaEmbedded property.
     * 
     * @return
     *     possible object is
     *     {@link UsedPresentationSchemaEmbeddedCType }
     *     
     */
    public UsedPresentationSchemaEmbeddedCType getUsedPresentationSchemaEmbedded() {
        return usedPresentationSchemaEmbedded;
    }

    /**
     * Sets the value of the usedPresentationSchemaEmbedded property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedPresentationSchemaEmbeddedCType }
     *     
     */
    public void setUsedPresentationSchemaEmbedded(UsedPresentationSchemaEmbeddedCType value) {
        this.usedPresentationSchemaEmbedded = value;
    }

}
