// Stand-in for the BI server's renderer script /vision/js/quararix/env/chart-exporting-server.js: not rebuilt; the stand-in renderer is /vision/js/quararix/chart/ServerChartView.js.
