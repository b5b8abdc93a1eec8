/*
 * JPA entity for a named set of interval colors for maps in t_map_intervalcolors, with an id,
 * name, alias, description and a large config text. Mapping annotations on the getters give
 * property access, and rows are cached read-write in region "POJO"; no named queries are declared.
 */
package quararix.chart.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.util.JSONFields;

/**
 * 地图区间颜色
 */
@Entity
@Table(name = "t_map_intervalcolors")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields={"id", "name", "alias", "desc", "configs"})
public class MapIntervalColors {

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String configs;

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

	// Large object column, so long config text is stored in full.
	@Lob
	@Column(name = "c_config")
	public String getConfigs() {
		return configs;
	}

	public void setConfigs(String configs) {
		this.configs = configs;
	}
}
