package quararix.catalogtree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.hibernate.jdbc.ReturningWork;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.AttributesImpl;

import net.sf.json.JSONObject;
import quararix.repository.AbstractDAO;
import quararix.repository.IDAOModule;
import quararix.util.XmlUtility;

/**
 * Stand-in for the BI server's catalog tree over the table t_restree, in the transaction of the DAO module. The one
 * signed-in user is an administrator, so every node is accessible. The host's own operations that call what modules
 * register: export a resource to XML, import such XML under a parent, duplicate a resource.
 */
public class CatalogTreeModule implements ICatalogTreeModule {

    private static final String COLUMNS = "c_resid, c_restype, c_resname, c_resalias, c_resdesc, c_pid, c_order";

    private final IDAOModule daoModule;
    private final Map<String, AbstractDAO<?, ?>> daos = new HashMap<String, AbstractDAO<?, ?>>();
    private final Map<String, List<AbstractDAO<?, ?>>> cascadeDeleteDaos = new HashMap<String, List<AbstractDAO<?, ?>>>();
    private final Set<String> nonChildTypes = new HashSet<String>();
    private final Set<String> folderTypes = new HashSet<String>();
    private final List<Importer> importers = new ArrayList<Importer>();
    private final List<Exporter> exporters = new ArrayList<Exporter>();
    private final List<Duplicator> duplicators = new ArrayList<Duplicator>();

    public CatalogTreeModule(IDAOModule daoModule) {
        this.daoModule = daoModule;
    }

    public void registerCascadeDeleteDAO(String resType, AbstractDAO<?, ?> dao) {
        if (!cascadeDeleteDaos.containsKey(resType)) {
            cascadeDeleteDaos.put(resType, new ArrayList<AbstractDAO<?, ?>>());
        }
        cascadeDeleteDaos.get(resType).add(dao);
    }

    public void registerDAO(String type, AbstractDAO<?, ?> dao) {
        daos.put(type, dao);
    }

    public AbstractDAO<?, ?> getDAO(String type) {
        return daos.get(type);
    }

    public void registerNonChildElementType(String type) {
        nonChildTypes.add(type);
    }

    public void registerFolderType(String type) {
        folderTypes.add(type);
    }

    public void registerExporter(Importer importer, Exporter exporter) {
        importers.add(importer);
        exporters.add(exporter);
    }

    public List<Importer> getImporters() {
        return importers;
    }

    public List<Exporter> getExporters() {
        return exporters;
    }

    public void registerDuplicator(Duplicator duplicator) {
        duplicators.add(duplicator);
    }

    public List<Duplicator> getDuplicators() {
        return duplicators;
    }

    public ICatalogElement getCatalogElementById(String id) {
        List<CatalogElement> list = query("select " + COLUMNS + " from t_restree where c_resid = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<? extends ICatalogElement> getChildElements(String parentId) {
        return query("select " + COLUMNS + " from t_restree where c_pid = ? order by c_order desc, c_resname", parentId);
    }

    public List<? extends ICatalogElement> getChildElementsWithPurviewType(String parentId, String purviewName) {
        return getChildElements(parentId);
    }

    public void assertAccessible(String id, PurviewType type) {
        // the signed-in user is an administrator
    }

    public ICatalogElement createResourceNode(String parentId, Object resource, String type) {
        return createResourceNode(parentId, resource, type, 0);
    }

    public ICatalogElement createResourceNode(String parentId, Object resource, String type, int order) {
        JSONObject bean = JSONObject.fromBean(resource);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        update("insert into t_restree (c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,"
                + " c_created, c_lastmodified) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", bean.optString("id"),
                bean.optString("name"), bean.optString("alias"), parentId, type, order,
                "<Permissions inherited=\"true\" />", bean.optString("desc"), now, now);
        return getCatalogElementById(bean.optString("id"));
    }

    public void updateCatalogElement(String id, String alias, String desc) {
        update("update t_restree set c_resalias = ?, c_resdesc = ?, c_lastmodified = ? where c_resid = ?", alias, desc,
                new Timestamp(System.currentTimeMillis()), id);
    }

    public String getCatalogElementFullPath(String id) {
        StringBuilder path = new StringBuilder();
        Set<String> seen = new HashSet<String>();
        for (CatalogElement e = (CatalogElement) getCatalogElementById(id); e != null && seen.add(e.getId());
                e = (CatalogElement) getCatalogElementById(e.getParentId())) {
            path.insert(0, "/" + (e.getAlias() == null || e.getAlias().length() == 0 ? e.getName() : e.getAlias()));
        }
        return path.toString();
    }

    /** The host's export: the resource as XML, written by the exporters that accept it. */
    public String exportResource(String id) throws Exception {
        ICatalogElement element = getCatalogElementById(id);
        if (element == null) {
            throw new IllegalArgumentException("no resource " + id);
        }
        StringWriter out = new StringWriter();
        TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        handler.setResult(new StreamResult(out));
        handler.startDocument();
        handler.startElement("", "", "resources", new AttributesImpl());
        for (Exporter exporter : exporters) {
            if (exporter.accept(element)) {
                exporter.export(element, handler);
            }
        }
        handler.endElement("", "", "resources");
        handler.endDocument();
        return out.toString();
    }

    /** The host's import: each resource of such XML handed to the importers that accept it, under the parent. */
    public void importResources(String xml, String parentId) {
        ICatalogElement parent = getCatalogElementById(parentId);
        for (Node n = XmlUtility.parse(xml).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                ImportResourceItem item = new ImportResourceItem((Element) n);
                for (Importer importer : importers) {
                    if (importer.accept(item)) {
                        importer.importResource(item, parent);
                    }
                }
            }
        }
    }

    /** The host's duplication: the first duplicator that accepts the resource copies it under the target; the new id. */
    public String duplicate(String srcId, String toParentId, String name, String alias, String desc) {
        ICatalogElement src = getCatalogElementById(srcId);
        for (Duplicator duplicator : duplicators) {
            if (duplicator.accept(src)) {
                return duplicator.duplicate(getCatalogElementById(toParentId), src, name, alias, desc);
            }
        }
        throw new IllegalArgumentException("no duplicator for " + srcId);
    }

    private List<CatalogElement> query(final String sql, final Object... params) {
        return daoModule.getSession().doReturningWork(new ReturningWork<List<CatalogElement>>() {
            public List<CatalogElement> execute(Connection conn) throws SQLException {
                List<CatalogElement> result = new ArrayList<CatalogElement>();
                try (PreparedStatement prep = prepare(conn, sql, params); ResultSet rs = prep.executeQuery()) {
                    while (rs.next()) {
                        result.add(new CatalogElement(rs.getString(1), rs.getString(2), rs.getString(3),
                                rs.getString(4), rs.getString(5), rs.getString(6), rs.getInt(7)));
                    }
                }
                return result;
            }
        });
    }

    private void update(final String sql, final Object... params) {
        daoModule.getSession().doReturningWork(new ReturningWork<Integer>() {
            public Integer execute(Connection conn) throws SQLException {
                try (PreparedStatement prep = prepare(conn, sql, params)) {
                    return prep.executeUpdate();
                }
            }
        });
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement prep = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            prep.setObject(i + 1, params[i]);
        }
        return prep;
    }
}
