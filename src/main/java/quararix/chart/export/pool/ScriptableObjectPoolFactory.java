/*
 * Builds and tracks the pool's script scopes. makeObject enters a Rhino context, creates a
 * standard scope, exposes a CanvasContextBuilder as contextBuilder and the chart helper as
 * chartHelper, then evaluates each loadable chart script into it. activateObject counts each
 * borrow and validateObject rejects a scope whose count is above 15.
 */
package quararix.chart.export.pool;

import java.util.List;

import org.apache.commons.pool.PoolableObjectFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import quararix.chart.ChartModule;
import quararix.chart.export.CanvasContextBuilder;
import quararix.chart.export.SharedScriptable;
import quararix.chart.util.ChartHelper;
import quararix.debug.Tools;

public class ScriptableObjectPoolFactory implements PoolableObjectFactory {

	private static ScriptableObjectPoolFactory instance = new ScriptableObjectPoolFactory();

	protected ScriptableObjectPoolFactory() {
    }

	public static ScriptableObjectPoolFactory getInstance() {
		return instance;
	}

	/**
	 * 对象从池中借出时执行，累计对象被共享的次数。
	 */
	public void activateObject(Object obj) throws Exception {
		if (obj != null) {
			SharedScriptable sharedScriptable = (SharedScriptable) obj;
			// The count starts at 0, so the first borrow makes it 1.
			sharedScriptable.setSharedTimes(sharedScriptable.getSharedTimes() + 1);
		}
	}

	/**
	 * Nothing is released when the pool discards a scope; it is simply dropped.
	 */
	public void destroyObject(Object obj) throws Exception {
	}

	public Object makeObject() throws Exception {
		// 创建共享的脚本作用域，并加载图表所需的js
		Context cx=Context.enter();
        try {
        	cx.setApplicationClassLoader(Tools.getContextClassLoader());
            cx.setOptimizationLevel(-1);
            // 不把Java基本类型包装成Java对象
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            // The contextBuilder put into this scope is one builder object shared by every
            // borrower, yet canvases it creates land in the calling thread's own list.
            Scriptable scope=cx.initStandardObjects();
            
            //放置contextBuilder对象
            ScriptableObject.putProperty(scope, "contextBuilder", new NativeJavaObject(scope, new CanvasContextBuilder(), CanvasContextBuilder.class));
          //放置chartHelper对象
            ChartHelper chartHelper = ChartHelper.getInstance();
			ScriptableObject.putProperty(scope, "chartHelper",
					Context.javaToJS(chartHelper, scope));
            List<String> chartJsPaths=ChartModule.getInstance().getChartJsPaths();
            
            // Scripts run in list order into one scope, so later files can use what earlier ones
            // define; a file whose content loads as null is skipped, and an error in any script
            // propagates out of makeObject.
            for (String jsFile : chartJsPaths) {
                String js = chartHelper.loadFile(jsFile);
                if (null != js) {
                	cx.evaluateString(scope, js, jsFile, 1, null);
                }
            }

			SharedScriptable sharedScope = new SharedScriptable();
			sharedScope.setScriptableObject(scope);
			return sharedScope;
        } finally {
        	// Exit pairs with the enter above; the scope outlives this context and is later used
        	// under contexts entered by SVGExport.
        	Context.exit();
		}
	}
	
	/**
	 * 对象归还到池中前执行，这里无需处理。
	 */
	public void passivateObject(Object obj) throws Exception {
	}

	public boolean validateObject(Object obj) {
		if (obj != null) {
			SharedScriptable sharedScriptable = (SharedScriptable) obj;
			// 共享次数过多的对象视为无效，不再放回池中
			if (sharedScriptable.getSharedTimes() > 15) {
				// E.g. the 16th borrow raises the count to 16, so validation on that return fails
				// and the pool discards the scope; with validation on return, each scope serves at
				// most 16 borrows.
				return false;
			}
		}
		return true;
	}
}
