package quararix.framework;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import quararix.debug.Tools;

/**
 * Stand-in for the BI server's framework configuration: the XML document framework-config.xml on the classpath
 * (stubs/resources).
 */
public class FrameworkConfiguration {

    private Document document;

    public synchronized Document getDocument() {
        if (document == null) {
            try (InputStream in = Tools.getContextClassLoader().getResourceAsStream("framework-config.xml")) {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } catch (Exception e) {
                throw new IllegalStateException("framework-config.xml", e);
            }
        }
        return document;
    }
}
