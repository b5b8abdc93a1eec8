// Stand-in for the BI server's server-side chart renderer (the host's chart scripts are not rebuilt).
// getSVG(chartType, optionsSource, chartClassName) draws a plain SVG from the options it is given: the size from
// chart.width / chart.height, the title, one bar per data point of each series (ECharts series[].data, legacy
// dataset[].data or data) and the category labels.
function getSVG(chartType, optionsSource, chartClassName) {
	var options = eval(optionsSource);
	var chart = options.chart || {};
	var width = Number(chart.width) > 0 ? Number(chart.width) : 400;
	var height = Number(chart.height) > 0 ? Number(chart.height) : 300;
	var title = options.title ? (options.title.text || options.title) : (chart.caption || "");
	var series = [], labels = [], i, j;

	function pointValue(p) {
		var v = p;
		if (p !== null && typeof p === "object") {
			v = p.value !== undefined ? p.value : p.y;
			if (v instanceof Array) {
				v = v[v.length - 1];
			}
		}
		v = Number(v);
		return isNaN(v) ? 0 : v;
	}
	function escape(text) {
		return String(text).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;");
	}

	if (options.series instanceof Array) {
		for (i = 0; i < options.series.length; i++) {
			series.push(options.series[i].data || []);
		}
	} else if (options.dataset instanceof Array) {
		for (i = 0; i < options.dataset.length; i++) {
			series.push(options.dataset[i].data || []);
		}
	} else if (options.data instanceof Array) {
		series.push(options.data);
	}
	if (options.xAxis && options.xAxis.data) {
		labels = options.xAxis.data;
	} else if (options.categories && options.categories[0] && options.categories[0].category) {
		for (i = 0; i < options.categories[0].category.length; i++) {
			labels.push(options.categories[0].category[i].label);
		}
	} else if (options.data instanceof Array) {
		for (i = 0; i < options.data.length; i++) {
			labels.push(options.data[i].label || "");
		}
	}

	var max = 0, count = 0;
	for (i = 0; i < series.length; i++) {
		count = Math.max(count, series[i].length);
		for (j = 0; j < series[i].length; j++) {
			max = Math.max(max, Math.abs(pointValue(series[i][j])));
		}
	}
	var colors = ["#5470c6", "#91cc75", "#fac858", "#ee6666", "#73c0de", "#3ba272"];
	var top = 30, bottom = height - 30, left = 30;
	var slot = count > 0 ? (width - 2 * left) / count : 0;
	var barWidth = series.length > 0 ? slot * 0.8 / series.length : 0;
	var svg = ['<svg xmlns="http://www.w3.org/2000/svg" width="' + width + '" height="' + height + '">',
		'<rect x="0" y="0" width="' + width + '" height="' + height + '" fill="#ffffff"/>',
		'<text class="title" x="' + width / 2 + '" y="20" text-anchor="middle">' + escape(title) + '</text>'];
	for (i = 0; i < series.length; i++) {
		for (j = 0; j < series[i].length; j++) {
			var h = max > 0 ? Math.abs(pointValue(series[i][j])) / max * (bottom - top) : 0;
			svg.push('<rect class="point" x="' + (left + j * slot + slot * 0.1 + i * barWidth) + '" y="' + (bottom - h)
				+ '" width="' + barWidth + '" height="' + h + '" fill="' + colors[i % colors.length] + '"/>');
		}
	}
	for (j = 0; j < labels.length; j++) {
		svg.push('<text class="label" x="' + (left + j * slot + slot / 2) + '" y="' + (height - 10)
			+ '" text-anchor="middle">' + escape(labels[j]) + '</text>');
	}
	svg.push('</svg>');
	return svg.join("");
}
