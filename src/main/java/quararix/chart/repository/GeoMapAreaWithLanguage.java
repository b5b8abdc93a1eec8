/*
 * Subclass of GeoMapArea that adds no fields or methods and inherits all of its parent's behavior.
 */
package quararix.chart.repository;

public class GeoMapAreaWithLanguage extends GeoMapArea{
}
