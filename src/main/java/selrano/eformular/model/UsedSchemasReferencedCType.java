package selrano.eformular.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UsedSchemasReferencedCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UsedSchemasReferencedCType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="UsedXSDReference" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedXSDReferenceSCType"/&gt;
 *         &lt;element name="UsedPresentationSchemaReference" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedPresentationSchemaReferenceSCType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsedSchemasReferencedCType", propOrder = {
    "usedXSDReference",
    "usedPresentationSchemaReference"
})
public class UsedSchemasReferencedCType {

    @XmlElement(name = "UsedXSDReference", required = true)
    protected UsedXSDReferenceSCType usedXSDReference;
    @XmlElement(name = "UsedPresentationSchemaReference", required = true)
    protected UsedPresentationSchemaReferenceSCType usedPresentationSchemaReference;

    /**
     * Gets the value of the usedXSDReference property.
     * 
     * @return
     *     possible object is
     *     {@link UsedXSDReferenceSCType }
     *     
     */
    public UsedXSDReferenceSCType getUsedXSDReference() {
        return usedXSDReference;
    }

    /**
     * Sets the value of the usedXSDReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedXSDReferenceSCType }
     *     
     */
    public void setUsedXSDReference(UsedXSDReferenceSCType value) {
        this.usedXSDReference = value;
    }

    /**
     * Gets the value of the usedPresentationSchemaReference property.
     * 
     * @return
     *     possible object is
     *     {@link UsedPresentationSchemaReferenceSCType }
     *     
     */
    public UsedPresentationSchemaReferenceSCType getUsedPresentationSchemaReference() {
        return usedPresentationSchemaReference;
    }

    /**
     * Sets the value of the usedPresentationSchemaReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedPresentationSchemaReferenceSCType }
     *     
     */
    public void setUsedPresentationSchemaReference(UsedPresentationSchemaReferenceSCType value) {
        this.usedPresentationSchemaReference = value;
    }

}
