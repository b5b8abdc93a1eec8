/*
 * Reports the outcome of a map data import: a success flag, an error message and the import time
 * as text. Fields start as false and null.
 */
package quararix.geomap.data;

/**
 * 地图数据导入的结果
 */
public class GeoMapImportResult {

    private boolean success;
    private String errorMessage;
    private String importTime;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getImportTime() {
        return importTime;
    }

    public void setImportTime(String importTime) {
        this.importTime = importTime;
    }
}
