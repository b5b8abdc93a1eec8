/*
 * Turns hex or rgb/rgba color strings plus a 0–100 alpha percentage into CSS-style rgb()/rgba()
 * strings. It also builds echarts linear-gradient option objects whose stops go through that
 * conversion. toRGB handles rgb and rgba input itself and passes any other input to hex2RGB.
 * gradientColorConverter turns an angle in degrees into the gradient's start and end coordinates,
 * which are 0, "100%" or a computed percentage.
 */
package quararix.chart.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.log4j.Logger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * 颜色工具类
 *
 */
public final class ColorTool {

	private static final Logger LOG = Logger.getLogger(ColorTool.class);

	private ColorTool() {

	}

	/**
	 * 转换渐变色配置为echarts option配置项
	 * 
	 * @param startColor
	 *            开始颜色
	 * @param endColor
	 *            结束颜色
	 * @param alphaString
	 *            透明度
	 * @param angle
	 *            渐变角度
	 * @return
	 */
	public static JSONObject gradientColorConverter(String startColor, String endColor, String alphaString, int angle) {
		JSONObject gradientColor = new JSONObject();
		JSONArray linear = null;
		// Computed coordinates are rendered as percentages with two decimals, e.g. 0.57735 becomes
		// "57.74%".
		NumberFormat formatter = new DecimalFormat("#0.00%");

		// The branches split 0–359 degrees into octants; an angle outside that range matches none
		// of them and leaves linear null.
		if (angle == 0) {
			linear = JSONArray.fromArray(new Object[] { 0, 0, "100%", 0 });
		} else if (angle <= 45 && angle > 0) {
			// Example: 30 degrees gives tan = 0.57735, so the coordinates are [0, 0, "100%",
			// "57.74%"].
			linear = JSONArray.fromArray(new Object[] { 0, 0, "100%", formatter.format(Math.tan(Math.toRadians(angle))) });

		} else if (angle < 90 && angle > 45) {
			linear = JSONArray.fromArray(new Object[] { 0, 0, formatter.format(1 / Math.tan(Math.toRadians(angle))), "100%" });

		} else if (angle == 90) {
			linear = JSONArray.fromArray(new Object[] { 0, 0, 0, "100%" });

		} else if (angle <= 135 && angle > 90) {
			// Example: 120 degrees gives 1/tan = -0.57735, so 1 + that = 0.42265 and the
			// coordinates are ["100%", 0, "42.26%", "100%"].
			linear = JSONArray.fromArray(new Object[] { "100%", 0, formatter.format(1 + 1 / Math.tan(Math.toRadians(angle))), "100%" });

		} else if (angle < 180 && angle > 135) {
			linear = JSONArray.fromArray(new Object[] { "100%", 0, 0, formatter.format(-Math.tan(Math.toRadians(angle))) });

		} else if (angle == 180) {
			linear = JSONArray.fromArray(new Object[] { "100%", 0, 0, 0 });

		} else if (angle <= 225 && angle > 180) {
			// Example: 210 degrees gives tan = 0.57735, so the last coordinate is 1 - 0.57735 =
			// "42.26%".
			linear = JSONArray.fromArray(new Object[] { "100%", "100%", 0, formatter.format(1 - Math.tan(Math.toRadians(angle))) });

		} else if (angle < 270 && angle > 225) {
			linear = JSONArray.fromArray(new Object[] { "100%", "100%", formatter.format(1 - 1 / Math.tan(Math.toRadians(angle))), 0 });

		} else if (angle == 270) {
			linear = JSONArray.fromArray(new Object[] { 0, "100%", 0, 0 });

		} else if (angle <= 315 && angle > 270) {
			linear = JSONArray.fromArray(new Object[] { 0, "100%", formatter.format(-1 / Math.tan(Math.toRadians(angle))), 0 });

		} else if (angle < 360 && angle > 315) {
			// Example: 330 degrees gives tan = -0.57735, so the last coordinate is 1 - 0.57735 =
			// "42.26%".
			linear = JSONArray.fromArray(new Object[] { 0, "100%", "100%", formatter.format(1 + Math.tan(Math.toRadians(angle))) });

		}
		gradientColor.put("linearGradient", linear);
		JSONArray startColorJson = new JSONArray();
		// Stop offsets 0 and 1 pin the start and end colors to the two ends of the gradient, both
		// with the same alpha.
		startColorJson.put(0);
		startColorJson.put(hex2RGB(startColor, alphaString));
		JSONArray endColorJson = new JSONArray();
		endColorJson.put(1);
		endColorJson.put(hex2RGB(endColor, alphaString));
		JSONArray stopsJson = new JSONArray();
		stopsJson.put(startColorJson);
		stopsJson.put(endColorJson);
		gradientColor.put("stops", stopsJson);
		return gradientColor;
	}
	/**
	 * 将16进制的颜色字母转换成rgba
	 * 
	 * @param color
	 * @param alphaString
	 * @return
	 */
	public static String hex2RGB(String color, String alphaString) {
		// Only a 6-digit string without "#" or a 7-character string with "#" is used; any other
		// length keeps the white default, so "fff" gives rgb(255,255,255), while a right-length
		// non-hex value such as "#zzzzzz" gives rgb(0,0,0). The color must not be null.
		String hexColor = "#FFFFFF";
		double alpha = 100.0;
		if (!color.startsWith("#") && color.length() == 6) {
			hexColor = "#" + color;
		} else if (color.startsWith("#") && color.length() == 7) {
			hexColor = color;
		}
		if (hexColor.matches("#([a-fA-F0-9]{2})([a-fA-F0-9]{2})([a-fA-F0-9]{2})")) {
			// With no alpha the result is plain rgb(), e.g. "ff3300" gives rgb(255,51,0).
			if (StringUtil.isNullOrEmpty(alphaString))
			{
				StringBuffer sb = new StringBuffer("rgb(");
				sb.append(Integer.valueOf(hexColor.substring(1, 3), 16));
				sb.append("," + Integer.valueOf(hexColor.substring(3, 5), 16).toString());
				sb.append("," + Integer.valueOf(hexColor.substring(5, 7), 16).toString());
				sb.append(")");
				return sb.toString();
			}
			try {
				// An unparsable alpha is logged and the default 100 is kept, so the color comes
				// out fully opaque (1.0).
				alpha = Double.parseDouble(alphaString);
			} catch (NumberFormatException e) {
				LOG.warn(e.getMessage(), e);
			}
			StringBuffer sb = new StringBuffer("rgba(");
			sb.append(Integer.valueOf(hexColor.substring(1, 3), 16));
			sb.append("," + Integer.valueOf(hexColor.substring(3, 5), 16).toString());
			sb.append("," + Integer.valueOf(hexColor.substring(5, 7), 16).toString());
			// "100" is written as "1"; other values are divided by 100, e.g. "50" gives
			// rgba(255,51,0,0.5).
			sb.append("," + (alphaString.equals("100") ? "1" : String.valueOf(alpha / 100.0)));
			sb.append(")");
			return sb.toString();
		} else {
			return "rgb(0,0,0)";
		}
	}

	/**
	 * 将颜色分量转换成rgb()格式，如果包含透明度参数，则转换成rgba()格式。
	 * 
	 * @param color
	 * @param alphaString
	 * @return
	 */
	public static String toRGB(String color, String alphaString) {
		if (StringUtil.isNullOrEmpty(color)) {
			return color;
		}
		// NaN marks "no alpha given"; unlike hex2RGB, an unparsable alpha here becomes 0, which is
		// fully transparent.
		double alpha = Double.NaN;
		if (!StringUtil.isNullOrEmpty(alphaString)) {
			try {
				alpha = Double.parseDouble(alphaString) / 100.0;
			} catch (Exception ex) {
				alpha = 0;
			}
		}
		if (color.startsWith("rgb")) {
			if (Double.isNaN(alpha)) {
				return color;
			} else {
				// Splits on commas. For rgba only the fourth part is replaced, so "rgba(255,0,255,
				// 1)" with "50" gives rgba(255,0,255,0.5). For rgb, "rgb(255" loses its first
				// three characters, so "rgb(255,0,0)" with "50" gives rgba(255,0,0,0.5).
				String[] colors = color.split(",");
				if (color.startsWith("rgba")) {
					return colors[0] + "," + colors[1] + "," + colors[2] + "," + String.valueOf(alpha) + ")";
				} else {
					return "rgba" + colors[0].substring(3) + "," + colors[1] + "," + colors[2].replace(")", "") + "," + String.valueOf(alpha) + ")";
				}
			}
		} else {
			// Anything not starting with "rgb" is treated as hex and gets the raw alpha string, so
			// alpha parsing falls under hex2RGB's rules there.
			return hex2RGB(color, alphaString);
		}
	}

	public static void main(String[] args) {
		// Prints sample conversions with no separators between them; the first prints
		// rgba(255,51,0,1).
		System.out.print(hex2RGB("#ff3300", "100"));
		System.out.print(toRGB("rgb(255,0,0)", "50"));
		System.out.print(toRGB("rgb(255,0,0)", null));
		System.out.print(toRGB("rgba(255,0,255, 1)", null));
		System.out.println(toRGB("rgba(255,0,255, 1)", "50"));

	}

}
