package selrano.eformular.model;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the selrano.eformular.model package.
 * <p>An ObjectFactory allows you to programatically construct new instances of
 * the Java representation for XML content. The Java representation of XML
 * content can consist of schema derived interfaces and classes representing the
 * binding of schema type definitions, element declarations and model groups.
 * Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _XMLDataContainer_QNAME = new QName("http://data.gov.sk/def/container/xmldatacontainer+xml/1.1",
        "XMLDataContainer");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: selrano.eformular.model
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link XMLDataContainerCType }
     * */
    public XMLDataContainerCType createXMLDataContainerCType() {
        return new XMLDataContainerCType();
    }

    /**
     * Create an instance of {@link XMLDataCType }
     * */
    public XMLDataCType createXMLDataCType() {
        return new XMLDataCType();
    }

    /**
     * Create an instance of {@link UsedXSDReferenceSCType }
     * */
    public UsedXSDReferenceSCType createUsedXSDReferenceSCType() {
        return new UsedXSDReferenceSCType();
    }

    /**
     * Create an instance of {@link UsedSchemasReferencedCType }
     * */
    public UsedSchemasReferencedCType createUsedSchemasReferencedCType() {
        return new UsedSchemasReferencedCType();
    }

    /**
     * Create an instance of {@link UsedPresentationSchemaEmbeddedCType }
     * */
    public UsedPresentationSchemaEmbeddedCType createUsedPresentationSchemaEmbeddedCType() {
        return new UsedPresentationSchemaEmbeddedCType();
    }

    /**
     * Create an instance of {@link UsedSchemasEmbeddedCType }
     * */
    public UsedSchemasEmbeddedCType createUsedSchemasEmbeddedCType() {
        return new UsedSchemasEmbeddedCType();
    }

    /**
     * Create an instance of {@link UsedXSDEmbeddedCType }
     * */
    public UsedXSDEmbeddedCType createUsedXSDEmbeddedCType() {
        return new UsedXSDEmbeddedCType();
    }

    /**
     * Create an instance of {@link UsedPresentationSchemaReferenceSCType }
     * */
    public UsedPresentationSchemaReferenceSCType createUsedPresentationSchemaReferenceSCType() {
        return new UsedPresentationSchemaReferenceSCType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link XMLDataContainerCType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://data.gov.sk/def/container/xmldatacontainer+xml/1.1", name = "XMLDataContainer")
    public JAXBElement<XMLDataContainerCType> createXMLDataContainer(XMLDataContainerCType value) {
        return new JAXBElement<XMLDataContainerCType>(_XMLDataContainer_QNAME, XMLDataContainerCType.class, null, value);
    }

}
