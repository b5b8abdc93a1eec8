/*
 * JPA entity for one geographic map area in t_geomaparea, forming a tree through parentId. It
 * holds a display name, a name mapping, an optional center as longitude and latitude, and a map
 * file given by path, content and type. Mapping annotations on the getters give property access,
 * and rows are cached read-write in region "POJO". The named queries read roots, one area, areas
 * with a map file and the children of an area.
 */
package quararix.chart.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.util.JSONFields;

/**
 * 地理地图区域
 */
@Entity
@Table(name = "t_geomaparea")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Roots are the areas whose parent is '_georoot', sorted by name. getDetails selects by id,
	// getHasMapGeoMap leaves out fileType '2', and getChildMapAreas lists an area's children by
	// name while excluding any row that is its own parent.
	@NamedQuery(name = "GeoMapArea.getRoots", query = "from GeoMapArea g where g.parentId = '_georoot' order by g.name"),
	@NamedQuery(name = "GeoMapArea.getDetails", query = "from GeoMapArea g where g.id = ?"),
	@NamedQuery(name = "GeoMapArea.getHasMapGeoMap", query = "from GeoMapArea g where g.fileType <> '2'"),
	@NamedQuery(name = "GeoMapArea.getChildMapAreas", query = "from GeoMapArea g where g.id <> g.parentId and g.parentId = ? order by g.name") })
@JSONFields(fields={"id", "name", "nameMap", "longitude", "latitude", "parentId", "filePath", "fileContent", "fileType"})
public class GeoMapArea {

	private String id;
	private String name;
	private String nameMap;
	// Boxed Double so a missing coordinate maps to SQL NULL instead of 0.
	private Double longitude;
	private Double latitude;
	private String parentId;
	private String filePath;
	private String fileContent;
	private String fileType;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_namemap")
	public String getNameMap() {
		return nameMap;
	}

	public void setNameMap(String nameMap) {
		this.nameMap = nameMap;
	}

	@Column(name = "c_longitude")
	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	@Column(name = "c_latitude")
	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	@Column(name = "c_parentid")
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Column(name = "c_filepath")
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	// File content is a large object column because whole map files can be stored in it.
	@Lob
	@Column(name = "c_filecontent")
	public String getFileContent() {
		return fileContent;
	}

	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
	}

	@Column(name = "c_filetype")
	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
}
