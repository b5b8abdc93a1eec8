/*
 * Renders a chart business object, looked up by its client id, as a PNG image over HTTP; GET
 * requests are handled exactly like POST.
 */
package quararix.chart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.util.StringUtil;

public class ImageChartServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * 根据提交的 chartClientId, width, height 输出图表的png图片。
     * chartClientId 唯一表示一个客户端图表对象，width height 是图片的画布宽高,
     * 未指定时默认为300。
     */

  public void doGet(HttpServletRequest request, HttpServletResponse
  response) throws IOException, ServletException { doPost(request,
    response); }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String chartClientId = request.getParameter("chartClientId");
        String widths = request.getParameter("width");
        String heights = request.getParameter("height");
        // Width and height default to 300 and are replaced only by all-digit parameters: width=640
        // with height=abc gives 640 by 300, while -5 or 12.5 keep the default. A digit string
        // beyond int range still reaches parseInt and throws NumberFormatException outside the try
        // block.
        int width = 300;
        int height = 300;
        if (!StringUtil.isNullOrEmpty(widths) && widths.matches("\\d+")){
            width = Integer.parseInt(widths);
        }
        if (!StringUtil.isNullOrEmpty(heights) && heights.matches("\\d+")){
            height = Integer.parseInt(heights);
        }

        IChartBO chartBO = ChartService.getInstance().getChartBO(chartClientId);
        if(null != chartBO){
            // The define is flagged as coming from the servlet before rendering, and null row data
            // is passed to getPng.
            chartBO.getChartDefine().setFromServlet(true);
            try {
                ByteArrayOutputStream pngData = chartBO.getPng(null,width,height);
                byte[] fileContent = pngData.toByteArray();
                response.setContentType("image/png");
                OutputStream os = response.getOutputStream();
                os.write(fileContent);
                os.flush();
                os.close();
            } catch (Exception e) {
                Logger.getLogger(getClass()).error(
                        e.getMessage(), e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

}
