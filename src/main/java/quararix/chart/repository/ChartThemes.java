/*
 * JPA entity for a chart theme in t_chart_themes: id, name, alias, description, theme content, a
 * preview image and that image's file name. Mapping annotations on the getters give property
 * access, and rows are cached read-write in region "POJO". It implements Serializable, so
 * instances can be written out as Java objects.
 */
package quararix.chart.repository;

import java.io.Serializable;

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
 * 图表主题
 */
@Entity
@Table(name = "t_chart_themes")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Looks up themes by name through one positional parameter; the query returns a list, so names
	// that are not unique give several rows.
	@NamedQuery(name = "ChartThemes.getByName", query = "from ChartThemes t where t.name = ?") })
@JSONFields(fields={"id", "name", "alias", "desc", "content", "previewImg", "previewImgName"})
public class ChartThemes implements Serializable {

	// Fixed version id, so serialized instances stay readable as long as the class shape remains
	// compatible.
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String content;
	private String previewImg;
	private String previewImgName;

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

	@Column(name = "c_alias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Lob
	@Column(name = "c_content")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	// The preview image is a large object column, while its name at c_previewimg_name is a normal
	// string column.
	@Lob
	@Column(name = "c_previewimg")
	public String getPreviewImg() {
		return previewImg;
	}

	public void setPreviewImg(String previewImg) {
		this.previewImg = previewImg;
	}

	@Column(name = "c_previewimg_name")
	public String getPreviewImgName() {
		return previewImgName;
	}

	public void setPreviewImgName(String previewImgName) {
		this.previewImgName = previewImgName;
	}
}
