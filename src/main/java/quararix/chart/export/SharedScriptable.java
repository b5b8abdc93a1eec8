/*
 * Pairs a pooled script scope with a count of how many times the pool has lent it out; the pool
 * factory raises the count on each borrow and checks it to retire overused scopes.
 */
package quararix.chart.export;

import org.mozilla.javascript.Scriptable;

public class SharedScriptable {
	private Scriptable scriptableObject;

	private int sharedTimes=0;

	public Scriptable getScriptableObject() {
		return scriptableObject;
	}

	public void setScriptableObject(Scriptable scriptableObject) {
		this.scriptableObject = scriptableObject;
	}

	public int getSharedTimes() {
		return sharedTimes;
	}

	public void setSharedTimes(int sharedTimes) {
		this.sharedTimes = sharedTimes;
	}
	
	
}
