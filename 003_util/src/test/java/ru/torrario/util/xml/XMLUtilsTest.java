/*
 * Checks three XMLUtils functions: re-indenting an XML source, applying an XSLT transformer to a
 * string, and marshalling an annotated object through JAXB.
 */
package ru.torrario.util.xml;

import static org.testng.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamSource;

import org.testng.annotations.Test;

public class XMLUtilsTest {

    /**
     * JAXB derives the root element name "note" from the class name and writes the public field as
     * a "to" element.
     */
    @XmlRootElement
    public static class Note {
        public String to = "Ann";
    }

    @Test
    public void prettyPrintsTransformsAndMarshals() throws Exception {
        // In the expected output, blank lines between elements are gone, children are indented by
        // four spaces and the text ends with a newline.
        assertEquals(XMLUtils.extractContent(new StreamSource(new StringReader("<a><b>1</b>\n\n<c/></a>"))),
                "<a>\n    <b>1</b>\n    <c/>\n</a>\n");

        Transformer rename = XMLUtils.getFactory().newTransformer(new StreamSource(new StringReader(
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                        + "<xsl:template match=\"/a\"><z><xsl:value-of select=\"b\"/></z></xsl:template></xsl:stylesheet>")));
        assertEquals(XMLUtils.transform(rename, "<a><b>1</b></a>"), "<z>1</z>\n");

        // The expected text has the standalone XML declaration and no line breaks or indentation.
        assertEquals(XMLUtils.extractContent(new Note(), false, Note.class),
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><note><to>Ann</to></note>");
    }
}
