/*
 * Holds a chart's data set as a list of column definitions plus rows whose cells line up with
 * those columns by position, along with merge data, an extra JSON object and report parameters.
 * Lookups by field id resolve the id to a column position first and then read the cell, so every
 * id-based accessor depends on getColumnIndexById. copy() gives new row lists and new cells, while
 * the other members are carried over as they are.
 */
package quararix.chart.data;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * 图表数据集：列的列表和按列对齐的行的列表
 */
public class BaseChartData {

    /**
     * Column order here defines the cell position in every row.
     */
    private List<ChartDataField> fields = new ArrayList<ChartDataField>();
    /**
     * One inner list per row; a row may be shorter than fields, which getCellData treats as a
     * missing cell.
     */
    private List<List<ChartCellData>> data = new ArrayList<List<ChartCellData>>();
    private List<List<ChartCellData>> mergeData;
    private JSONObject mergerOtherObj;
    private List<KeyValuePair> paramsData = new ArrayList<KeyValuePair>();

    public List<ChartDataField> getFields() {
        return fields;
    }

    public void setFields(List<ChartDataField> fields) {
        this.fields = fields;
    }

    public List<List<ChartCellData>> getData() {
        return data;
    }

    public void setData(List<List<ChartCellData>> data) {
        this.data = data;
    }

    public int getRowsCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Unlike getCellData, this does no range check, so an index outside 0..getRowsCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public List<ChartCellData> getRowData(int rowIndex) {
        return data.get(rowIndex);
    }

    public ChartCellData getCellData(int rowIndex, int colIndex) {
        // A negative column, including the -1 from an unknown field id, gives null rather than an
        // exception.
        if (rowIndex < 0 || rowIndex >= getRowsCount() || colIndex < 0) {
            return null;
        }
        List<ChartCellData> row = data.get(rowIndex);
        // A row with 3 cells asked for column 5 yields null instead of throwing.
        return colIndex < row.size() ? row.get(colIndex) : null;
    }

    public ChartCellData getCellData(int rowIndex, String fieldId) {
        return getCellData(rowIndex, getColumnIndexById(fieldId));
    }

    public ChartDataField getColumn(String fieldId) {
        int index = getColumnIndexById(fieldId);
        return index < 0 ? null : fields.get(index);
    }

    /**
     * Scans the columns in order and returns the first match, so with duplicate ids the later
     * columns are never found; a null id, null list or no match gives -1.
     */
    public int getColumnIndexById(String fieldId) {
        if (fieldId == null || fields == null) {
            return -1;
        }
        for (int i = 0; i < fields.size(); i++) {
            if (fieldId.equals(fields.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    public List<ChartCellData> getColumnData(int colIndex) {
        List<ChartCellData> column = new ArrayList<ChartCellData>();
        // A negative index gives an empty list; an index past a row's length adds null for that
        // row, so the result always has one entry per row when the index is non-negative.
        if (colIndex >= 0) {
            for (int i = 0; i < getRowsCount(); i++) {
                column.add(getCellData(i, colIndex));
            }
        }
        return column;
    }

    public List<ChartCellData> getColumnData(String fieldId) {
        return getColumnData(getColumnIndexById(fieldId));
    }

    public List<List<ChartCellData>> getMergeData() {
        return mergeData;
    }

    public void setMergeData(List<List<ChartCellData>> mergeData) {
        this.mergeData = mergeData;
    }

    public JSONObject getMergerOtherObj() {
        return mergerOtherObj;
    }

    public void setMergerOtherObj(JSONObject mergerOtherObj) {
        this.mergerOtherObj = mergerOtherObj;
    }

    public List<KeyValuePair> getParamsData() {
        return paramsData;
    }

    public void setParamsData(List<KeyValuePair> paramsData) {
        this.paramsData = paramsData;
    }

    /** 深拷贝：新的列表和新的单元格 */
    public BaseChartData copy() {
        BaseChartData copy = new BaseChartData();
        // The list is new but holds the same ChartDataField objects, so editing a field's format
        // affects both copies.
        copy.setFields(new ArrayList<ChartDataField>(fields));
        List<List<ChartCellData>> rows = new ArrayList<List<ChartCellData>>();
        for (int i = 0; i < getRowsCount(); i++) {
            List<ChartCellData> row = new ArrayList<ChartCellData>();
            for (ChartCellData cell : data.get(i)) {
                // Null cells stay null; other cells are rebuilt from value and display value, and
                // the value object itself is not cloned.
                row.add(cell == null ? null : new ChartCellData(cell.getValue(), cell.getDisplayValue()));
            }
            rows.add(row);
        }
        copy.setData(rows);
        // Merge data, the merge object and the params list are passed by reference and are shared
        // with the source.
        copy.setMergeData(mergeData);
        copy.setMergerOtherObj(mergerOtherObj);
        copy.setParamsData(paramsData);
        return copy;
    }

    /** 报表参数的id和值 */
    public static class KeyValuePair {
        private String key;
        private String value;

        public KeyValuePair() {
        }

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
