/*
 * Holds one cell as its raw value plus the text the data source gave for display; both are plain
 * mutable fields with no checks, and either may be null.
 */
package quararix.chart.data;

/**
 * 图表数据的一个单元格：原始值和数据源给出的显示值
 */
public class ChartCellData {

    private Object value;
    private String displayValue;

    public ChartCellData() {
    }

    public ChartCellData(Object value, String displayValue) {
        this.value = value;
        this.displayValue = displayValue;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}
