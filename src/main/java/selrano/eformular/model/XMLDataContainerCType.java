package selrano.eformular.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for XMLDataContainerCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="XMLDataContainerCType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="XMLData" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}XMLDataCType"/&gt;
 *         &lt;element name="UsedSchemasEmbedded" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedSchemasEmbeddedCType" minOccurs="0"/&gt;
 *         &lt;element name="UsedSchemasReferenced" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedSchemasReferencedCType" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLDataContainerCType", propOrder = {
    "xmlData",
    "usedSchemasEmbedded",
    "usedSchemasReferenced"
})
public class XMLDataContainerCType {

    @XmlElement(name = "XMLData", required = true)
    protected XMLDataCType xmlData;
    @XmlElement(name = "UsedSchemasEmbedded")
    protected UsedSchemasEmbeddedCType usedSchemasEmbedded;
    @XmlElement(name = "UsedSchemasReferenced")
    protected UsedSchemasReferencedCType usedSchemasReferenced;

    /**
     * Gets the value of the xmlData property.
     * 
     * @return
     *     possible object is
     *     {@link XMLDataCType }
     *     
     */
    public XMLDataCType getXMLData() {
        return xmlData;
    }

    /**
     * Sets the value of the xmlData property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLDataCType }
     *     
     */
    public void setXMLData(XMLDataCType value) {
        this.xmlData = value;
    }

    /**
     * Gets the value of the usedSchemasEmbedded property.
     * 
     * @return
     *     possible object is
     *     {@link UsedSchemasEmbeddedCType }
     *     
     */
    public UsedSchemasEmbeddedCType getUsedSchemasEmbedded() {
        return usedSchemasEmbedded;
    }

    /**
     * Sets the value of the usedSchemasEmbedded property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedSchemasEmbeddedCType }
     *     
     */
    public void setUsedSchemasEmbedded(UsedSchemasEmbeddedCType value) {
        this.usedSchemasEmbedded = value;
    }

    /**
     * Gets the value of the usedSchemasReferenced property.
     * 
     * @return
     *     possible object is
     *     {@link UsedSchemasReferencedCType }
     *     
     */
    public UsedSchemasReferencedCType getUsedSchemasReferenced() {
        return usedSchemasReferenced;
    }

    /**
     * Sets the value of the usedSchemasReferenced property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedSchemasReferencedCType }
     *     
     */
    public void setUsedSchemasReferenced(UsedSchemasReferencedCType value) {
        this.usedSchemasReferenced = value;
    }

}
