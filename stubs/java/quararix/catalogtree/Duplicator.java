package quararix.catalogtree;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import quararix.repository.AbstractDAO;

/**
 * Stand-in for the BI server's base of resource duplicators; duplicateSimpleResource copies a bean resource.
 */
public abstract class Duplicator {

    protected ICatalogTreeModule catalogTreeModule;

    public Duplicator(ICatalogTreeModule catalogTreeModule) {
        this.catalogTreeModule = catalogTreeModule;
    }

    public abstract boolean accept(ICatalogElement srcElement);

    public abstract String duplicate(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias,
            String desc);

    /** Copies the resource through the DAO registered for its type under newId, and makes its node under toElement. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected String duplicateSimpleResource(ICatalogElement toElement, ICatalogElement srcElement, String newId,
            String name, String alias, String desc) {
        AbstractDAO dao = ((CatalogTreeModule) catalogTreeModule).getDAO(srcElement.getType());
        Object src = dao.load(srcElement.getId());
        try {
            Object copy = src.getClass().newInstance();
            for (PropertyDescriptor pd : Introspector.getBeanInfo(src.getClass()).getPropertyDescriptors()) {
                if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
                    pd.getWriteMethod().invoke(copy, pd.getReadMethod().invoke(src));
                }
            }
            for (String[] property : new String[][] { { "id", newId }, { "name", name }, { "alias", alias }, { "desc", desc } }) {
                new PropertyDescriptor(property[0], src.getClass()).getWriteMethod().invoke(copy, property[1]);
            }
            dao.save(copy);
            catalogTreeModule.createResourceNode(toElement.getId(), copy, srcElement.getType());
            return newId;
        } catch (Exception e) {
            throw new IllegalStateException("duplicate " + srcElement.getId(), e);
        }
    }
}
