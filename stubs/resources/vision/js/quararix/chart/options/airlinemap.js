// Stand-in for the BI server's renderer script /vision/js/quararix/chart/options/airlinemap.js: not rebuilt; the stand-in renderer is /vision/js/quararix/chart/ServerChartView.js.
