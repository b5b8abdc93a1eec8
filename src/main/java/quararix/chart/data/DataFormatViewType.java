/*
 * Selects how DataFormat prints numbers: as they are, with thousands grouping, or multiplied by
 * 100 with a percent sign.
 */
package quararix.chart.data;

/**
 * 数值的显示方式：普通、千分位、百分比
 */
public enum DataFormatViewType {
    DEFAULT, THOUSANDS, PERCENT
}
