/*
 * Rewrites chart macro script text into another macro format by string search, deletion and regex
 * replacement, with convert picking one of four converters by a type key. convertDp and convertTp
 * patch a script in place. tpNewScript and convertAp cut the old entry code away and prepend a
 * header from getNewInsertScript; that header leaves its callback open, so the remaining old
 * callback body closes it. Edit positions come from the first occurrence of marker strings.
 */
package quararix.chart.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.log4j.Logger;

import quararix.util.StringUtil;

/**
 * 宏转换<br>
 * DP：convertDp<br>
 * TP：convertTp（删除chartMenuItem定义）<br>
 * TP_newMacro：tpNewScript（真表宏修改，替换Chart宏）<br>
 * AP_newMacro：convertAp（多维宏修改，替换Chart宏）<br>
 * 
 */
public final class ConversionMacroTool {

	private final static Logger LOGGER = Logger.getLogger(ConversionMacroTool.class);

	private ConversionMacroTool() {

	}

	/**
	 * 宏转换
	 * 
	 * @param script
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public static String convert(String script, String type) throws Exception {
		// A type matching none of the four keys returns the script unchanged; converter exceptions
		// are logged with the type and rethrown.
		String newDefine = script;
		try {
			if (type.equals("DP")) {
				newDefine = convertDp(script);
			} else if (type.equals("TP")) {
				newDefine = convertTp(script);
			} else if (type.equals("TP_newMacro")) {
				newDefine = tpNewScript(script);
			} else if (type.equals("AP_newMacro")) {
				newDefine = convertAp(script);
			}
			return newDefine;
		} catch (Exception e) {
			LOGGER.error(StringUtil.getLanguageValue("Errorwhenconvertingdata") + "(" + type + "): " + e.toString());
			LOGGER.debug(script);
			throw e;
		}
	}

	/**
	 * dp-tp
	 * 
	 * @param script
	 * @return
	 */
	private static String convertDp(String script) {
		String newScript = script;
		//去掉参数addMenuItem中callback的参数
		int addMenuIndex = newScript.indexOf("addMenuItem");
		// Finds the third quote after addMenuItem, which is the start of the second quoted
		// argument. Deleting from there up to callback turns addMenuItem("Label","arg",callback
		// into addMenuItem("Label",callback.
		int firstQuoteIndex = newScript.indexOf("\"", addMenuIndex);
		int secondQuoteIndex = newScript.indexOf("\"", firstQuoteIndex + 1);
		int starIndex2 = newScript.indexOf("\"", secondQuoteIndex + 1);
		int endi = newScript.indexOf("callback", starIndex2);
		if (starIndex2 > -1 && endi > -1) {
			StringBuffer deleteBuffer = new StringBuffer(newScript);
			newScript = deleteBuffer.delete(starIndex2, endi).toString();
		}
		// replaceAll takes regexes, so dots in these patterns match any character. The longer
		// parameter list at 77 is rewritten before the shorter one at 79, which it contains; once
		// rewritten, the list no longer holds that shorter sequence contiguously.
		newScript = newScript.replaceAll("popupMenu", "chart");
		newScript = newScript.replaceAll("targetResId,meterReport,page,pageContext",
				"meterReport,targetResId,page,pageContext,point");
		newScript = newScript.replaceAll("meterReport,page,pageContext", "chart,point");
		newScript = newScript.replaceAll(",meterReport", ",point");
		newScript = newScript.replaceAll("!meterReport", "!point");
		newScript = newScript.replaceAll("meterReport.getCurrentFieldValue", "point.getCurrentPointValueObj");
		newScript = newScript.replaceAll("meterReport.current", "point.current");
		//回调函数中加上meterReport定义
		StringBuffer returnScript = new StringBuffer(newScript);
		// Inserts just after the first "{" that follows the first "callback". With no callback,
		// the brace search starts at 0, and with no brace at all the text lands at position 0.
		int inserti = newScript.indexOf("{", newScript.indexOf("callback")) + 1;
		returnScript.insert(inserti, "\n    var meterReport = chart.getContext();\n    var pageContext = page.getContext();\n");
		return returnScript.toString();
	}

	/**
	 * tp的宏修改为新宏
	 * 
	 * @param script
	 * @return 若不满足条件返回null,否则返回新宏
	 */
	private static String tpNewScript(String script) throws Exception {
		// Returns null, not the input, when either marker is absent.
		if (script.indexOf("addChartLink") == -1 || script.indexOf("var chartMenuItem") == -1) {
			return null;
		}
		String newScript = script;
		//chartMenuItem
		int beginIndex = newScript.indexOf("var chartMenuItem");
		// The alias is the first quoted string after "alias" past the declaration; it later labels
		// the new menu item.
		int aliasBegin = newScript.indexOf("\"", newScript.indexOf("alias", beginIndex)) + 1;
		int aliaseEnd = newScript.indexOf("\"", aliasBegin);
		String alias = newScript.substring(aliasBegin, aliaseEnd);
		//最终的宏 -- main
		StringBuffer mainScript = new StringBuffer(newScript);
		int endI = mainScript.indexOf("var me =");
		endI = mainScript.indexOf("menuItem", endI) + "menuItem".length() + 1;
		mainScript = mainScript.delete(0, endI);//删掉addChartLink

		beginIndex = mainScript.indexOf("var chartMenuItem"); // 重新获取初始点
		// Deletes through the first "{" after the callback, so the old callback body and its
		// closing brace remain to close the callback that getNewInsertScript opens.
		int mainEnd = mainScript.indexOf("{", mainScript.indexOf("callback", beginIndex)) + 1;
		mainScript = mainScript.delete(beginIndex, mainEnd);//删掉chartMenuItem 及callback
  
		int endI1 = mainScript.indexOf("var cme");
		// lastI ends one past the last "}" before "var cme", or 0 if there is none, because each
		// pass records its start and then jumps to the next brace and steps past it.
		int lastI = 0;
		for (int i = 0; i < endI1; i++) {
			lastI = i;
			i = mainScript.indexOf("}", i);
			if (i == -1) {
				i = endI1;
			}
		}
		endI1 = mainScript.indexOf("chartMenuItem", endI1) + "chartMenuItem".length() + 2;
		// Deletion starts at that brace (lastI - 1) and ends two characters after chartMenuItem,
		// e.g. removing "}\n var cme = me.addChartLink(chartMenuItem);".
		mainScript = mainScript.delete(lastI - 1, endI1);// 删掉cme定义  var cme = me.addChartLink(chartMenuItem
		
		newScript = mainScript.toString();

		newScript = newScript.replaceAll("simpleReport.getCurrentChartSeriesParamObj", "point.getCurrentPointValueObj");
		newScript = newScript.replaceAll("simpleReport.getCurrentFieldValue", "point.getCurrentPointValueObj");
		newScript = newScript.replaceAll("targetResId,simpleReport,simpleReportContext,page,pageContext",
				"targetResId,simpleReport,simpleReportContext,page,pageContext,point");
		newScript = newScript.replaceAll("simpleReport,simpleReportContext,page,pageContext",
				"simpleReport,simpleReportContext,page,pageContext,point");
		
		// Must run before 141, whose regex needs "function doOpenOlapCallBack" to drop the comma
		// after the previous "}". For example, "},\n function doOpenOlapCallBack" becomes "}\n
		// function doOpenOlapCallBack".
		newScript = newScript.replaceAll("doOpenOlapCallBack: function", "function doOpenOlapCallBack");
		
		newScript = newScript.replaceAll(",realValue", ",realValue.value ? realValue.value : realValue");
		newScript = newScript.replaceAll("},(\\s*function doOpenOlapCallBack)", "}$1");
		newScript = newScript.replaceAll("cme.doOpenOlapCallBack", "doOpenOlapCallBack");

		StringBuffer returnScript = new StringBuffer(newScript);
		//添加新的main入口、调用
		returnScript = returnScript.insert(0, getNewInsertScript(alias, "TP"));
		//doOpenOlapCallBack函数中添加point定义
		int indertInd = returnScript.indexOf("doOpenOlapCallBack");
		if (-1 != indertInd) { // 存在doOpenOlapCallBack
			indertInd = returnScript.indexOf("doOpenOlapCallBack", (indertInd + 1)) + 1;
			indertInd = returnScript.indexOf("{", indertInd) + 1;
			//point参数加载回调函数中
			returnScript = returnScript.insert(indertInd, "\n    var point = this[4];\n");
		}
		return returnScript.toString();
	}

	/**
	 * 新宏的 入口method和回调method
	 * 
	 * @param alias
	 * @param type
	 * @return
	 */
	private static String getNewInsertScript(String alias, String type) {
		// main returns unless chart and point are both truthy, then registers a menu item labelled
		// alias + "_" + the language value for Chart. For AP and TP the callback is opened but not
		// closed; any other type yields only main.
		StringBuffer bf = new StringBuffer();
		bf.append("var jmUtils = use(\"system.utils.JMClientUtils\");\n");
		bf.append("function main(chart,point) {\n");
		bf.append("\tif(!chart || !point)\n");
		bf.append("\t\treturn;\n");
		bf.append("\tvar aotuCmd = false;\n");
		bf.append(" \tchart.addMenuItem(\"").append(alias + "_" + StringUtil.getLanguageValue("Chart")).append("\",callback,aotuCmd);\n");
		bf.append("}\n\n");
		if (type.equals("AP")) {
			bf.append("function callback(chart,point) {\n");
			bf.append("\tvar olapQuery = chart.getContext();\n");
			bf.append("\tif(typeof(page) == 'object'){var pageContext = page.getContext();}\n");
			bf.append("\tvar cell = {} ;\n");
		} else if (type.equals("TP")) {
			bf.append("function callback(chart,point) {\n");
			bf.append("\tvar simpleReport = chart.getContext();\n");
			bf.append("\tvar simpleReportContext = simpleReport.queryNavigator;\n");//queryNavigator
			bf.append("\tif(typeof(page) == 'object'){var pageContext = page.getContext();}\n");
		}
		return bf.toString();
	}

	/**
	 * tp - tp_newMacro
	 * 
	 * @param script
	 * @return
	 */
	private static String convertTp(String script) throws Exception {
		// 如果不满足转换条件,直接返回原脚本
		if (script.indexOf("addChartLink") == -1 || script.indexOf("var chartMenuItem") == -1) {
			return script;
		}
		String newScript = script;
		StringBuffer returnScript = new StringBuffer(newScript);
		//删除script中的chartMenuItem
		int stari = newScript.indexOf("var chartMenuItem");
		// Starting past the declaration's own chartMenuItem makes endi its next use, and the
		// removal spans the declaration through that use plus one character.
		int length = "chartMenuItem".length();
		int endi = newScript.indexOf("chartMenuItem", stari + length);
		if (stari != -1 && endi != -1) {
			returnScript.replace(stari, endi + length + 1, "");
		}
		newScript = returnScript.toString();
		// Searches the already shortened text, so its positions match returnScript; the block
		// through the second "}" after "cme" is removed, inclusive.
		int charti = newScript.indexOf("if (simpleReport.charts)");
		int chartei = newScript.indexOf("}", newScript.indexOf("}", newScript.indexOf("cme", charti)) + 1) + 1;
		if (charti != -1 && chartei != -1) {
			returnScript.replace(charti, chartei, "");
		}
		return returnScript.toString();
	}

	/**
	 * ap-ap_newMacro
	 * 
	 * @param script
	 * @return
	 * @throws Exception 
	 */
	private static String convertAp(String script) throws Exception {
		String newScript = script;
		if (newScript.indexOf("addMenuItem") == -1) {
			return script;
		}
		//chartMenuItem
		int aliassi = newScript.indexOf("\"", newScript.indexOf("addMenuItem")) + 1;
		int aliasei = newScript.indexOf("\"", aliassi);
		String alias = newScript.substring(aliassi, aliasei);

		// Keeps only the text after the first "{" of function callback; the header inserted at 249
		// reopens that callback.
		int stari = newScript.indexOf("{", newScript.indexOf("function callback")) + 1;
		newScript = newScript.substring(stari);

		// The longest list goes first. Its result puts point between pageContext and olapQuery, so
		// the pattern at 242 skips it, and "cell," is stripped at 243 only after the lists holding
		// it are rewritten.
		newScript = newScript.replaceAll("targetResId,cell,page,pageContext,olapQuery",
				"targetResId,page,pageContext,point,olapQuery");
		newScript = newScript.replaceAll("olapQuery.getMemberObj", "point.getMemberObj");

		newScript = newScript.replaceAll("cell.data", "point.y");
		newScript = newScript.replaceAll("page,pageContext,olapQuery", "chart,point");
		newScript = newScript.replaceAll("cell,", "");
		if (newScript.indexOf(".value.toString()") != -1) {
			// The check is literal, while the regex escapes the parentheses as [(][)].
			newScript = newScript.replaceAll(".value.toString[(][)]", "");
		}

		StringBuffer returnScript = new StringBuffer(newScript);
		returnScript.insert(0, getNewInsertScript(alias, "AP"));

		return returnScript.toString();
	}

	/**
	 * Uses the platform default charset when encoding is null or blank. Any failure prints the
	 * stack trace and returns null, and the reader is closed in finally either way.
	 */
	private static String file2String(File file, String encoding) {
		InputStreamReader reader = null;
		StringWriter writer = new StringWriter();
		try {
			if (encoding == null || "".equals(encoding.trim())) {
				reader = new InputStreamReader(new FileInputStream(file));
			} else {
				reader = new InputStreamReader(new FileInputStream(file), encoding);
			}
			char[] buffer = new char[5 * 1024];
			int n = 0;
			while (-1 != (n = reader.read(buffer))) {
				writer.write(buffer, 0, n);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return writer.toString();
	}

	/**
	 * Prints the TP_newMacro conversion of a sample script read as UTF-8; a null result means a
	 * marker was missing.
	 */
	public static void main(String[] args) throws Exception {
		String path = "F:/quararix/Quararix_main/Components/QuararixChart.Interface/src/java/quararix/chart/util/test.text";
		String script = file2String(new File(path), "UTF-8");
		String newDefine = null;
		newDefine = ConversionMacroTool.convert(script, "TP_newMacro");
		System.out.println(newDefine);
	}

}
