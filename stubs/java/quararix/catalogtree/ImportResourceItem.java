package quararix.catalogtree;

import org.w3c.dom.Element;

/**
 * Stand-in for the BI server's item of an import: one exported resource element.
 */
public class ImportResourceItem {

    private final Element element;

    public ImportResourceItem(Element element) {
        this.element = element;
    }

    public String getId() {
        return element.getAttribute("id");
    }

    public String getName() {
        return element.getAttribute("name");
    }

    public String getAlias() {
        return element.getAttribute("alias");
    }

    public String getType() {
        return element.getNodeName();
    }

    public Element getElement() {
        return element;
    }
}
