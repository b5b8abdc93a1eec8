/*
 * Pairs a single row of cells with the column list that gives each cell position its meaning; both
 * lists are stored as given, without copying or checks.
 */
package quararix.chart.data;

import java.util.List;

/**
 * 一行图表数据和它的列
 */
public class ChartRowData {

    private List<ChartDataField> fields;
    private List<ChartCellData> row;

    public List<ChartDataField> getFields() {
        return fields;
    }

    public void setFields(List<ChartDataField> fields) {
        this.fields = fields;
    }

    public List<ChartCellData> getRow() {
        return row;
    }

    public void setRow(List<ChartCellData> row) {
        this.row = row;
    }
}
