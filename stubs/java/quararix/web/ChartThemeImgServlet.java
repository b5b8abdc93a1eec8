package quararix.web;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.chart.util.ChartHelper;

/**
 * Stand-in for the BI server's page that shows a chart theme's thumbnail: it hands the request (parameter
 * "themename") to ChartHelper.writeChartThemeImg.
 */
public class ChartThemeImgServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            ChartHelper.getInstance().writeChartThemeImg(request, response);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
