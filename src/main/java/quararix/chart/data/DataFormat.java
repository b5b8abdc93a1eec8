/*
 * Turns a column's raw value into display text according to its value type. Numbers are scaled,
 * multiplied by 100 for percent view, rounded or trimmed, then optionally grouped by thousands.
 * Dates and times given as Date or epoch milliseconds go through SimpleDateFormat. Prefix and
 * suffix wrap every non-empty result. Formatting uses the settings current at the call, since all
 * of them are mutable.
 */
package quararix.chart.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 一列数据的格式：类型、小数位、缩放、前后缀、显示方式和日期时间格式
 */
public class DataFormat {

    private ValueType type = ValueType.UNKNOWN;
    /**
     * A negative value means keep the number's natural digits with trailing zeros removed; 0 or
     * more rounds half up to that many places.
     */
    private int decimal = -1;
    /**
     * Multiplied into numeric values before any percent step; 0 and NaN are ignored instead of
     * zeroing the number.
     */
    private double scale = 1;
    private String prefix;
    private String suffix;
    private DataFormatViewType viewType = DataFormatViewType.DEFAULT;
    private String dateFormat;
    private String timeFormat;

    public DataFormat() {
    }

    public DataFormat(ValueType type) {
        this.type = type;
    }

    /** 把原始值格式化为显示文本 */
    public String format(Object value) {
        // Null, empty text and the literal text "null" all give "", and no prefix or suffix is
        // added.
        if (value == null || "".equals(value) || "null".equals(value)) {
            return "";
        }
        String text;
        switch (type) {
        case INTEGER:
        case LONG:
        case DOUBLE:
            // Numeric text is trimmed and parsed, and text that is not a number makes
            // Double.parseDouble throw NumberFormatException.
            text = formatNumber(value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim()));
            break;
        case DATE:
        case TIME:
        case DATETIME:
            // Numbers count as epoch milliseconds; date text that is already a string passes
            // through unformatted.
            text = value instanceof Date || value instanceof Number ? formatDate(value) : value.toString();
            break;
        default:
            text = value.toString();
        }
        return StringUtil.nullToEmpty(prefix) + text + StringUtil.nullToEmpty(suffix);
    }

    private String formatNumber(double d) {
        if (scale != 0 && !Double.isNaN(scale)) {
            d = d * scale;
        }
        if (viewType == DataFormatViewType.PERCENT) {
            d = d * 100;
        }
        // Going through Double.toString keeps the short decimal form, so 0.1 stays 0.1 rather than
        // its long binary expansion.
        BigDecimal number = new BigDecimal(Double.toString(d));
        if (decimal >= 0) {
            number = number.setScale(decimal, RoundingMode.HALF_UP);
        } else if (number.scale() > 0) {
            // For example, 0.5 in percent view becomes 50.0, which strips to 5E+1 with scale -1;
            // toPlainString below still prints "50", so the result is "50%".
            number = number.stripTrailingZeros();
        }
        String text;
        if (viewType == DataFormatViewType.THOUSANDS) {
            DecimalFormat df = new DecimalFormat("#,##0");
            // The scale can be negative after stripping, as in 5E+1, so it is clamped to 0; 1234.5
            // with decimal 2 becomes 1234.50 and prints as "1,234.50".
            df.setMinimumFractionDigits(Math.max(number.scale(), 0));
            df.setMaximumFractionDigits(Math.max(number.scale(), 0));
            text = df.format(number);
        } else {
            text = number.toPlainString();
        }
        return viewType == DataFormatViewType.PERCENT ? text + "%" : text;
    }

    private String formatDate(Object value) {
        Date date = value instanceof Date ? (Date) value : new Date(((Number) value).longValue());
        String datePattern = StringUtil.isNullOrEmpty(dateFormat) ? "yyyy-MM-dd" : dateFormat;
        String timePattern = StringUtil.isNullOrEmpty(timeFormat) ? "HH:mm:ss" : timeFormat;
        // DATETIME joins both patterns with a space, so with no settings the pattern is
        // "yyyy-MM-dd HH:mm:ss".
        String pattern = type == ValueType.DATE ? datePattern : type == ValueType.TIME ? timePattern : datePattern + " " + timePattern;
        // A new SimpleDateFormat is built on each call using the default time zone and locale.
        return new SimpleDateFormat(pattern).format(date);
    }

    public ValueType getType() {
        return type;
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public DataFormatViewType getViewType() {
        return viewType;
    }

    public void setViewType(DataFormatViewType viewType) {
        this.viewType = viewType;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }
}
