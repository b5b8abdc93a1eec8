/*
 * Describes one data column by id, alias, real name and the DataFormat used to turn its raw values
 * into text. Cells are matched to it by id through BaseChartData.
 */
package quararix.chart.data;

/**
 * 图表数据的一列：列id、别名和格式
 */
public class ChartDataField {

    private String id;
    private String alias;
    private String realName;
    private DataFormat dataFormat;

    public ChartDataField() {
        // Starts with a fresh default format so getDataFormat is non-null unless a caller passes
        // or sets null.
        this(new DataFormat());
    }

    public ChartDataField(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }
}
