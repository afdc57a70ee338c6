/*
 * Turns XML into indented strings. Each thread gets its own TransformerFactory, from which a new
 * Transformer is made per call. One path pretty-prints any Source, another marshals a JAXB object,
 * and transform runs a caller's Transformer on an XML string, then pretty-prints its output
 * through the Source path.
 */
package ru.torrario.util.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XMLUtils {
    /**
     * The factory is created lazily on a thread's first get and kept for that thread, so no
     * factory is shared across threads.
     */
    private static final ThreadLocal<TransformerFactory> LOCAL = new ThreadLocal<TransformerFactory>() {
        @Override protected TransformerFactory initialValue() {
            return TransformerFactory.newInstance();
        }
    };

    private XMLUtils() {}

    public static TransformerFactory getFactory() {
        return LOCAL.get();
    }

    public static Transformer newTransformer() throws TransformerConfigurationException {
        return LOCAL.get().newTransformer();
    }

    public static String extractContent(Source source) throws Exception {
        StringWriter sw = new StringWriter();
        Result result = new StreamResult(sw);
        Transformer transformer = newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This vendor-specific key sets the indent width, which OutputKeys has no standard key
        // for; processors that don't recognise it keep their default width.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(source, result);
        // drop blank lines left by the indenting transformer
        return sw.getBuffer().toString().replaceAll("(?m)^[ \t]*\r?\n", "");
    }

    public static String extractContent(Object source, boolean format, Class<?>... type) {
        StringWriter sw = new StringWriter();
        try {
            // The context is rebuilt from the given classes on every call, and any JAXBException
            // is rethrown unchecked.
            JAXBContext context = JAXBContext.newInstance(type);
            Marshaller marshaller = context.createMarshaller();
            if (format) {
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            }
            marshaller.marshal(source, sw);
            return sw.toString();
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

	public static String transform(Transformer transformer, String sourceXml) throws Exception {
        StringWriter transformedActualResultWriter = new StringWriter();
		transformer.transform(new StreamSource(new StringReader(sourceXml)), new StreamResult(transformedActualResultWriter));
		// The XSLT output is reparsed so it comes back indented by four spaces, with no XML
		// declaration and no blank lines.
		return extractContent(new StreamSource(new StringReader(transformedActualResultWriter.toString())));
	}
}
