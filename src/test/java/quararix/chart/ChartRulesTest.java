/*
 * Unit checks of chart helpers that run without a host: error and language texts, base64 link
 * encoding, number and date formatting through DataFormat, gradient end points from ColorTool, and
 * macro conversion by ConversionMacroTool. Each test builds its own inputs, so the tests share no
 * state and can run in any order.
 */
package quararix.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

import quararix.chart.data.DataFormat;
import quararix.chart.data.DataFormatViewType;
import quararix.chart.optionsbuilder.AbstractOptionsBuilder;
import quararix.chart.util.ColorTool;
import quararix.chart.util.ConversionMacroTool;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class ChartRulesTest {

    @Test
    public void errorCodesAndLanguageKeysHaveTexts() {
        assertEquals("The resource id cannot be empty", ChartErrorCode.RESID_CANNOT_BE_NULL.toString());
        assertEquals("Other", StringUtil.getLanguageValue("Echart_option_other"));
    }

    @Test
    public void base64LinkValuesHaveNoLineBreaks() {
        // The text is long enough that its base64 form exceeds the 76-character line length of
        // MIME base64, so an encoder that wraps lines would insert a break.
        String text = "a long category name that is longer than one line of MIME base64 output, so it wraps";
        String encoded = AbstractOptionsBuilder.getBASE64Str(text);
        assertFalse(encoded.contains("\n"));
        // The encoded value carries a "base64:" prefix, which is stripped before decoding back to
        // the original text.
        assertEquals(text, StringUtil.getFromBASE64ByEncoding(encoded.substring("base64:".length()), "UTF-8"));
    }

    @Test
    public void numberFormats() {
        DataFormat df = new DataFormat(ValueType.DOUBLE);
        assertEquals("120.5", df.format(120.5));
        df.setDecimal(2);
        df.setPrefix("$");
        df.setSuffix(" k");
        // The string input is parsed as a number: 1234.567 rounded to two decimals gives 1234.57,
        // which is then wrapped in the prefix and suffix.
        assertEquals("$1234.57 k", df.format("1234.567"));
        df.setViewType(DataFormatViewType.THOUSANDS);
        assertEquals("$1,234.57 k", df.format(1234.567));
        df.setScale(0.001);
        // Scale is applied before formatting: 1234.567 × 0.001 = 1.234567, shown as 1.23 with two
        // decimals.
        assertEquals("$1.23 k", df.format(1234.567));
        DataFormat percent = new DataFormat(ValueType.DOUBLE);
        percent.setViewType(DataFormatViewType.PERCENT);
        percent.setDecimal(1);
        // Percent view multiplies by 100, so 0.125 becomes 12.5 with one decimal; a null value
        // formats as an empty string.
        assertEquals("12.5%", percent.format(0.125));
        assertEquals("", percent.format(null));
    }

    @Test
    public void dateFormats() {
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes the milliseconds and all other fields, so the expected strings
        // match exactly.
        c.clear();
        c.set(2026, Calendar.MARCH, 4, 5, 6, 7);
        assertEquals("2026-03-04", new DataFormat(ValueType.DATE).format(c.getTime()));
        assertEquals("2026-03-04 05:06:07", new DataFormat(ValueType.DATETIME).format(c.getTimeInMillis()));
        DataFormat time = new DataFormat(ValueType.TIME);
        time.setTimeFormat("HH:mm");
        assertEquals("05:06", time.format(c.getTime()));
        assertEquals("East", new DataFormat(ValueType.STRING).format("East"));
    }

    @Test
    public void gradientEndsLieOnTheBoxEdge() {
        // The expected 57.74% equals tan 30° (about 0.5774) as a percentage, so at 30 degrees the
        // end point lands on the right edge of the box; 135 and 315 degrees run along the diagonal
        // in opposite directions.
        assertEquals("[0,0,\"100%\",\"57.74%\"]", ColorTool.gradientColorConverter("#000000", "#ffffff", "", 30).getJSONArray("linearGradient").toString());
        assertEquals("[\"100%\",0,\"0.00%\",\"100%\"]", ColorTool.gradientColorConverter("#000000", "#ffffff", "", 135).getJSONArray("linearGradient").toString());
        assertEquals("[0,\"100%\",\"100.00%\",0]", ColorTool.gradientColorConverter("#000000", "#ffffff", "", 315).getJSONArray("linearGradient").toString());
    }

    @Test
    public void reportChartLinkBecomesAPointMacro() throws Exception {
        String script = ConversionMacroTool.convert("function main(simpleReport,simpleReportContext,page,pageContext) {\n"
                + " var me = simpleReport.addMenuItem(\"Go\", menuItem);\n"
                + " var chartMenuItem = {alias: \"Drill\", callback: function(targetResId,simpleReport,simpleReportContext,page,pageContext) {"
                + " go([{a:1},{b:2}]); }};\n me.addChartLink(chartMenuItem);\n"
                + " if (simpleReport.charts) { var cme = me.addChartLink(chartMenuItem); }\n}", "TP_newMacro");
        // The chart link with alias "Drill" must come out as a chart menu item named
        // "Drill_Chart", and the callback body with its nested brackets must be kept whole.
        assertTrue(script, script.contains("chart.addMenuItem(\"Drill_Chart\",callback,aotuCmd);") && script.contains("go([{a:1},{b:2}]);"));
    }
}
