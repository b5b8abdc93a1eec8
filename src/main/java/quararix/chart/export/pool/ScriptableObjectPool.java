/*
 * Singleton commons-pool pool of shared script scopes made by ScriptableObjectPoolFactory.
 * Construction applies fixed limits, then lets the framework configuration's objectpool element
 * override the active limit and set how many scopes initObjects creates ahead of use. Objects are
 * validated on return, so scopes past their share limit are discarded instead of going back to the
 * pool.
 */
package quararix.chart.export.pool;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.chart.ChartModule;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public final class ScriptableObjectPool extends GenericObjectPool {

	private static final Logger LOG = Logger.getLogger(ScriptableObjectPool.class);

	/**
	 * Built eagerly at class load, which reads the chart module's framework configuration, so that
	 * module must be ready before this class is first touched.
	 */
	private static ScriptableObjectPool instance = new ScriptableObjectPool();

	// 初始化池时创建的对象个数
	private int initCount;

	private ScriptableObjectPool() {
		super(ScriptableObjectPoolFactory.getInstance());
		initPool();
	}

	public static ScriptableObjectPool getInstance() {
		return instance;
	}

	public int getInitCount() {
		return initCount;
	}

	public void setInitCount(int initCount) {
		this.initCount = initCount;
	}

	/**
	 * 初始化对象池
	 */
	private void initPool() {
		// 归还对象时执行validateObject(obj)
		setTestOnReturn(true);

		// 设置最大空闲对象，负数表示没有限制
		setMaxIdle(10);
		// 设置最大实例数，负数表示没有限制
		setMaxActive(20);
		// 设置最小空闲对象
		setMinIdle(2);

		// 1200000 ms is 20 minutes between idle-object eviction runs, which also top the idle
		// count back up toward the minimum of 2.
		setTimeBetweenEvictionRunsMillis(1200000L);
		// Runs after the defaults, so a configured max-active value replaces the 20 set above.
		loadConfig();
	}

	private void loadConfig() {
		Document doc = ChartModule.getInstance().getFramework().getFrameworkConfiguraion().getDocument();
		Element el = doc.getDocumentElement();
		Element objectPoolElement = XmlUtility.getChildElementByTagName(el, "objectpool");
		if (objectPoolElement != null) {

			Element maxActiveElement = XmlUtility.getChildElementByTagName(objectPoolElement,
					"scriptableobjectpool-max-active");
			if (maxActiveElement != null) {

				// An element with no text yields an empty string, so it and blank text both leave
				// the default in place; a non-numeric value is logged and ignored.
				String maxActive = getElementValue(maxActiveElement);
				if (maxActive != null && !"".equals(maxActive.trim())) {
					try {
						setMaxActive(Integer.valueOf(maxActive.trim()));
					} catch (Exception e) {
						LOG.error(StringUtil.getLanguageValue("ErrorsettingthemaximumnumberofactiveSVGgeneratedobjects")
								+ ": " + maxActive, e);
					}
				}
			}

			Element initCountElement = XmlUtility.getChildElementByTagName(objectPoolElement,
					"scriptableobjectpool-init-count");
			if (initCountElement != null) {

				String initCountS = getElementValue(initCountElement);
				if (initCountS != null && !"".equals(initCountS.trim())) {
					try {
						// Only stored; nothing is created until initObjects runs.
						int cnt = Integer.valueOf(initCountS.trim());
						
						setInitCount(cnt);
					} catch (Exception e) {
						LOG.error(StringUtil.getLanguageValue("SetstheSVGtogeneratetheobjecttoinitializeanumberoferrors")
								+ ": " + initCountS, e);
					}
				}
			}
		}
	}

	private String getElementValue(Element el) {
		Node childNode = el.getFirstChild();
		if (childNode != null && childNode.getNodeValue() != null) {
			return childNode.getNodeValue().trim();
		}
		return "";
	}

	/**
	 * Adds initCount idle scopes one at a time through the factory; a zero or negative count adds
	 * none, and the first failure is logged and ends the loop, keeping scopes already added.
	 */
	public void initObjects() {
		int cnt = initCount;

		try {
			if (cnt > 0) {
				LOG.debug("start init ScriptableObject (used for chart export)...");
				while (cnt > 0) {
					addObject();
					cnt--;
				}
				LOG.debug("init " + String.valueOf(initCount) + " ScriptableObject.");
			}
		} catch (Exception e) {
			LOG.error("init ScriptableObject (used for chart export) failed.", e);
		}
	}
}
