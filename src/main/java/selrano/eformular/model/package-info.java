/**
 * Binds this package's JAXB classes to the namespace given here and makes their local elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://data.gov.sk/def/container/xmldatacontainer+xml/1.1", elementFormDefault = XmlNsForm.QUALIFIED)
package selrano.eformular.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
