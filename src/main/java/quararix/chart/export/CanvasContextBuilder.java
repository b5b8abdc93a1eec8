/*
 * Keeps a per-thread list of CanvasContext objects that chart scripts allocate by id, so a later
 * Java call on the same thread can pull the drawn image back out. Script asks nextId for a slot,
 * then createContext fills or reuses that slot. getImage reads the id written after "canvasid:" in
 * the rendered markup and returns that context's current image, dropping the thread's list by
 * default.
 */
package quararix.chart.export;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class CanvasContextBuilder 
{
	/**
	 * Static, but each rendering thread sees only its own list; null means this thread has
	 * allocated no canvas yet.
	 */
	private static ThreadLocal<List<CanvasContext> > canvasLocal = new ThreadLocal<List<CanvasContext> >();
	
	public int nextId() {
		List<CanvasContext> list = canvasLocal.get();
		if( list==null ) {
			list = new ArrayList<CanvasContext>();
			canvasLocal.set(list);
		}
		// The id is the current list size, so ids run 0, 1, 2 only as contexts are stored; two
		// calls with no createContext between them return the same id.
		return list.size();
	}
	
	public CanvasContext createTempContext(int width, int height) {
		return new CanvasContext(width, height);
	}
	
	/**
	 * Pads the list with null slots up to canvasId (id 3 on an empty list adds four nulls, then
	 * fills slot 3); a context already at that id is returned as is, ignoring the new width and
	 * height. Expects nextId to have created this thread's list.
	 */
	public CanvasContext createContext(int canvasId, int width, int height) {
		List<CanvasContext> list = canvasLocal.get();
		while( canvasId >= list.size() )
			list.add(null);
		CanvasContext context = list.get(canvasId);
		if( context==null ) {
			context = new CanvasContext(width, height);
			list.set(canvasId, context);
		}
		return context;
	}
	
	public static BufferedImage getImage(String html) {
		return getImage(html, true);
	}
	
	/**
	 * With clear, the thread's list is detached before the lookup, so the image can be read only
	 * once while the local reference still serves this call. The id runs from after "canvasid:" to
	 * the next double quote, e.g. canvasid:2" gives 2.
	 */
	public static BufferedImage getImage(String html, boolean clear) {
		List<CanvasContext> list = canvasLocal.get();
		if( list!=null) {
			if( clear )
				canvasLocal.set( null );
			int index = html.indexOf("canvasid:");
			if( index>=0 ) {
				index += "canvasid:".length();
				int endIndex = html.indexOf('"', index);
				int id = Integer.parseInt( html.substring(index, endIndex) );
				return list.get(id).currentImage();
			}
		}
		return null;
	}
	
	public static void clearImage() {
		canvasLocal.set( null );
	}
		
}
