package selrano.eformular.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for XMLDataContentTypeType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="XMLDataContentTypeType"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="application/xml; charset=UTF-8"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "XMLDataContentTypeType")
@XmlEnum
public enum XMLDataContentTypeType {

    @XmlEnumValue("application/xml; charset=UTF-8")
    APPLICATION_XML_CHARSET_UTF_8("application/xml; charset=UTF-8");
    private final String value;

    XMLDataContentTypeType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static XMLDataContentTypeType fromValue(String v) {
        for (XMLDataContentTypeType c : XMLDataContentTypeType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
