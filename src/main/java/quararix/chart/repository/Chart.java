/*
 * JPA entity for a chart definition in t_chartdefine: the chart id, the owning resource id, the
 * chart type and two large text definitions. Mapping annotations sit on the getters, so the
 * persistence provider reads and writes through these accessors. The entity is held in the
 * read-write second-level cache region "POJO".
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
 * 图表定义
 */
@Entity
@Table(name = "t_chartdefine")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Selects by resource id through one positional parameter; despite the query's name, it
	// returns whole Chart rows.
	@NamedQuery(name = "Chart.getChartIdsByResId", query = "from Chart c where c.resId = ?") })
@JSONFields(fields={"id", "resId", "type", "define", "externalDefine"})
public class Chart {

	private String id;
	private String resId;
	private String type;
	private String define;
	private String externalDefine;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_resid")
	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	// Mapped as a large object so definitions longer than a normal string column fit.
	@Lob
	@Column(name = "c_define")
	public String getDefine() {
		return define;
	}

	public void setDefine(String define) {
		this.define = define;
	}

	@Lob
	@Column(name = "c_externaldefine")
	public String getExternalDefine() {
		return externalDefine;
	}

	public void setExternalDefine(String externalDefine) {
		this.externalDefine = externalDefine;
	}
}
