/*
 * Lists the error codes raised by the chart module; each constant's toString looks up its message
 * text through a MessageHelper bound to this enum.
 */
package quararix.chart;

import quararix.util.MessageHelper;

public enum ChartErrorCode {

    SYMBOLSIZE_CANNOT_BE_NULL,
    CANNOT_FIND_OPTIONS_BUILDER,
    CHARTID_CANNOT_BE_NULL,
    RESID_CANNOT_BE_NULL,
    CHART_TYPE_CANNOT_BE_NULL,
    XFIELD_CANNOT_BE_NULL,
    YFIELD_CANNOT_BE_NULL,
    ZFIELD_CANNOT_BE_NULL,
    CHART_INFO_CONVERT_RESULT_IS_NULL,
    CHART_INFO_CONVERT_FAIL,
    MAP_DATA_FILE_MISSING,
    MAP_DATA_FILE_ERROR,
    MAP_ID_IS_EMPTY,
    CANNOT_FIND_MAP_AREA_BY_ID,
    CATALOG_ELEMENT_TYPE_ERROR,
    CATALOG_ELEMENT_NOT_FOUND,
    CHART_THEME_NOT_FOUND,
    DUPLICATE_NAME,
    STANDARD_NOT_CORRECT,
    EXCEL_VALUE_NOT_NULL,

    // 未知错误
    UNKOWN_ERROR,
    CHART_DATA_DEFINE_IS_EMPTY,
    MULTI_MAP_AREA,
    DUPLICATE_AREA_ID,
    AREA_NO_MAP_DATA;

    private static final MessageHelper HELPER = MessageHelper.getInstance(ChartErrorCode.class);

    @Override
    public String toString() {
        // The constant name is the lookup key, so renaming a constant means renaming its entry in
        // the message resources too.
        return HELPER.getMessage(this.name());
    }
}
