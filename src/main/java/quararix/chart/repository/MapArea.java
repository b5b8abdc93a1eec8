/*
 * Hibernate entity for table t_maparea, a tree of map areas joined through parentId, each with a
 * title, SVG and SWF content and a refId. Its named queries, which MapAreaDAO runs, select root
 * areas, areas with map data, and the children of a parent. Rows use the READ_WRITE second-level
 * cache region "POJO", and JSONFields lists the six properties.
 */
package quararix.chart.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.util.JSONFields;

@Entity
@Table(name = "t_maparea")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
    // Root areas are rows whose parentId is the literal '_root'. The child queries leave out rows
    // whose id equals their parentId, so a row that points to itself is never listed as its own
    // child.
    @NamedQuery(name = "MapArea.getRoots", query = "from MapArea m where m.parentId='_root' order by title"),
	@NamedQuery(name = "MapArea.getHasMapMapAreas", query = "from MapArea m where m.svg!=' '"),
	@NamedQuery(name = "MapArea.getHasMapChildMapAreas", query = "from MapArea m where m.svg!=' ' and m.id<>m.parentId and m.parentId = ? order by title"),
	@NamedQuery(name = "MapArea.getChildMapAreas", query = "from MapArea m where m.id<>m.parentId and m.parentId = ? order by title") })
@JSONFields(fields={"id", "title", "svg", "parentId", "refId", "swf"})
public class MapArea {
	private String id;
	private String title;
	private String svg;
	private String parentId;
	private String refId;

	private String swf;

	// Mapping annotations are on the getters, so Hibernate reads and writes state through these
	// accessors; c_id is the primary key.
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_refid")
	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	@Column(name = "c_title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Column(name = "c_svg")
	public String getSvg() {
		return svg;
	}

	public void setSvg(String svg) {
		this.svg = svg;
	}

	@Column(name = "c_parentid")
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Column(name = "c_swf")
	public String getSwf() {
		return swf;
	}

	public void setSwf(String swf) {
		this.swf = swf;
	}
		
}
