package quararix.catalogtree;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.util.XmlUtility;

/**
 * Stand-in for the BI server's base of resource exporters: the standard attributes (id, name, alias, desc, order)
 * and the permission element.
 */
public abstract class Exporter {

    protected ICatalogTreeModule catalogTreeModule;

    public Exporter(ICatalogTreeModule catalogTreeModule) {
        this.catalogTreeModule = catalogTreeModule;
    }

    public abstract boolean accept(ICatalogElement element);

    public abstract void export(ICatalogElement element, TransformerHandler handler) throws SAXException;

    protected AttributesImpl buildAttributes(ICatalogElement element) {
        AttributesImpl attrs = new AttributesImpl();
        XmlUtility.addAttribute(attrs, "id", element.getId());
        XmlUtility.addAttribute(attrs, "name", element.getName());
        XmlUtility.addAttribute(attrs, "alias", element.getAlias());
        XmlUtility.addAttribute(attrs, "desc", element.getDesc());
        XmlUtility.addAttribute(attrs, "order", String.valueOf(element instanceof CatalogElement ? ((CatalogElement) element).getOrder() : 0));
        return attrs;
    }

    protected void exportPermission(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        XmlUtility.addAttribute(attrs, "inherited", "true");
        handler.startElement("", "", "Permissions", attrs);
        handler.endElement("", "", "Permissions");
    }
}
