package selrano.eformular.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UsedPresentationSchemaContentTypeType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="UsedPresentationSchemaContentTypeType"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="application/xslt+xml"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "UsedPresentationSchemaContentTypeType")
@XmlEnum
public enum UsedPresentationSchemaContentTypeType {

    @XmlEnumValue("application/xslt+xml")
    APPLICATION_XSLT_XML("application/xslt+xml");
    private final String value;

    UsedPresentationSchemaContentTypeType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static UsedPresentationSchemaContentTypeType fromValue(String v) {
        for (UsedPresentationSchemaContentTypeType c : UsedPresentationSchemaContentTypeType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
