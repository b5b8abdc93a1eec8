// Stand-in for the BI server's renderer script /vision/js/quararix/chart/AbstractChart.js: not rebuilt; the stand-in renderer is /vision/js/quararix/chart/ServerChartView.js.
