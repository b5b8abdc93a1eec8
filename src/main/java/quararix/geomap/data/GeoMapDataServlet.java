/*
 * Serves map-area data as Excel workbooks: service reads the Method parameter and either imports
 * an uploaded workbook or exports a subtree of areas. Import copies the multipart "file" part to a
 * temp file and passes it to GeoMapExcelUtils. It then commits the area DAO, or rolls it back on
 * any exception, and writeImporterResultContent hands the outcome as JSON to a parent-page
 * callback. Export collects the chosen area and all its descendants through the recursive
 * getAllChildList, writes a header row plus one row per area, and streams the file as an
 * attachment.
 */
package quararix.geomap.data;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.util.ArrayList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.GeoMapArea;
import net.sf.json.JSONObject;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;

/**
 * 地图管理   数据导入、导出
 *
 */
public class GeoMapDataServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private Locale locale = null;
	/**
	 * FastDateFormat instances can be shared across concurrent requests. The pattern yields an
	 * eight-digit date, a hyphen and a six-digit time.
	 */
	private static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss");
	private static final Logger LOG = Logger.getLogger(GeoMapDataServlet.class);
	/**
	 * When the locale field is null, the requesting user's locale is used.
	 */
	private Locale getLocale(HttpServletRequest request) {
        if (locale == null) {
            return CommonUtil.getInstance().getUserLocale(request);
        }
        return locale;
    }
	
	
	/**
     * Servlet API method.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // Set before any getParameter call so that request parameters are decoded as UTF-8.
        request.setCharacterEncoding("UTF-8");
        String method = request.getParameter("Method");
        if (method.equals("ImportData"))
        {
            String type = null;
            // A non-multipart request skips parsing but still commits and reports success.
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            String readDataType = request.getParameter("ReadDataType");
            try{
                if (isMultipart) {
                    DiskFileItemFactory factory = new DiskFileItemFactory();
                    ServletFileUpload upload = new ServletFileUpload(factory);
                    upload.setHeaderEncoding("UTF-8");
                    List<FileItem> itemList = upload.parseRequest(request);
                    FileItem file = null;
                    // Only the "type" and "file" fields are kept, and a later field with the same
                    // name replaces an earlier one. With no file field, file stays null and the
                    // NullPointerException at getName is handled by the error branch.
                    for (FileItem item : itemList) {
                        String fieldName = item.getFieldName();
                        if (fieldName.equals("type")){
                            type = item.getString();
                        } else if (fieldName.equals("file")) {
                            file = item;
                        }
                    }
                    String fileName = file.getName();
                    // Keeps the text after the last separator of the server's platform. On
                    // Windows, for example, "C:\dir\areas.xlsx" becomes "areas.xlsx", and the temp
                    // file name then ends in "_areas.xlsx" after a generated middle part.
                    int start = fileName.lastIndexOf(File.separator);
                    if (start >= 0){
                        fileName = fileName.substring(start+1);
                    }
                    String suffix = "_" + fileName;
                    LOG.info("file name suffix:"+suffix);
                    File tmpFile = File.createTempFile("excelimport_", suffix);
                    // Deletion on exit covers the paths where an exception skips the explicit
                    // delete at 402.
                    tmpFile.deleteOnExit();

                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    BufferedInputStream in = new BufferedInputStream(file.getInputStream());
                    int readed = 0;
                    byte[] tmpBytes = new byte[1024];
                    while((readed = in.read(tmpBytes)) != -1){
                        fos.write(tmpBytes, 0, readed);
                    }
                    fos.close();
                    in.close();
                    Workbook workbook = GeoMapExcelUtils.getWorkBook(tmpFile, fileName);
                    GeoMapExcelUtils.writeDataFromExcel(workbook, readDataType, getLocale(request));
                    tmpFile.delete();
                }
                // Commits the area DAO's pending work; on any exception the catch block rolls it
                // back instead.
                ChartDAOFactory.getGeoMapAreaDao().doCommit();
                GeoMapImportResult geoMapImportResult=new GeoMapImportResult();
    			geoMapImportResult.setSuccess(true);
    			geoMapImportResult.setErrorMessage("Success!");
    			geoMapImportResult.setImportTime(dateFormat.format(new Date()));
                writeImporterResultContent(true, "excelimport", JSONObject.fromBean(geoMapImportResult).toString(), request, response);
            }catch (Exception e){
                ChartDAOFactory.getGeoMapAreaDao().doRollBack();
                LOG.error(type, e);
                // For a QuararixException, a non-null detail is appended to the message after a
                // space.
                String msg = e.getMessage();
                if (e instanceof QuararixException) {
                    String detail = ((QuararixException) e).getDetail();
                    if (detail != null) {
                        msg = msg + " " + detail;
                    }
                }
                GeoMapImportResult geoMapImportResult=new GeoMapImportResult();
    			geoMapImportResult.setSuccess(false);
    			geoMapImportResult.setErrorMessage(msg);
    			geoMapImportResult.setImportTime(dateFormat.format(new Date()));
                writeImporterResultContent(false, "excelimport",JSONObject.fromBean(geoMapImportResult).toString(), request, response);
            }
        }
        else if (method.equals("ExportData"))
        {
        	String parentId = request.getParameter("selectedNode");
        	XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet sheet = workbook.createSheet(StringUtil.replaceLanguage("${GeoJsonMapInfo}",getLocale(request)));
    		// The tree root id "_georoot" exports from the area with id CHINA.
    		if(parentId.equals("_georoot")) parentId = "CHINA";
    		List<GeoMapArea> geoMapList = new ArrayList();
    		geoMapList = getAllChildList(parentId);
    		// 给sheet1添加第一行的头部标题
            XSSFRow row = null;
            // Row 0 holds nine localised headers. Each area goes to row i + 1 in the same column
            // order: id, name, map name, longitude, latitude, parent id, file path, file content
            // and file type.
            row = sheet.createRow(0);
            XSSFCellStyle style = workbook.createCellStyle(); // 样式对象
            style.setAlignment(XSSFCellStyle.ALIGN_CENTER);// 水平居中
            XSSFCell cell = row.createCell(0);
            cell.setCellValue(StringUtil.replaceLanguage("${Number}${Shouldnotbenull}",getLocale(request)));// 编码
            cell.setCellStyle(style);
            cell = row.createCell(1);
            cell.setCellValue(StringUtil.replaceLanguage("${Area}${Name}${Shouldnotbenull}",getLocale(request)));// 区域名称
            cell.setCellStyle(style);
            cell = row.createCell(2);
            cell.setCellValue(StringUtil.replaceLanguage("${NameMap}",getLocale(request)));// 地图名称
            cell.setCellStyle(style);
            cell = row.createCell(3);
            cell.setCellValue(StringUtil.replaceLanguage("${Longitude}${Shouldnotbenull}",getLocale(request)));// 经度
            cell.setCellStyle(style);
            cell = row.createCell(4);
            cell.setCellValue(StringUtil.replaceLanguage("${Latitude}${Shouldnotbenull}",getLocale(request)));// 纬度
            cell.setCellStyle(style);
            cell = row.createCell(5);
            cell.setCellValue(StringUtil.replaceLanguage("${Parentid}${Shouldnotbenull}",getLocale(request)));// parentid
            cell.setCellStyle(style);
            cell = row.createCell(6);
            cell.setCellValue(StringUtil.replaceLanguage("${FilePath}",getLocale(request)));
            cell.setCellStyle(style);
            cell = row.createCell(7);
            cell.setCellValue(StringUtil.replaceLanguage("${FileContent}",getLocale(request)));
            cell.setCellStyle(style);
            cell = row.createCell(8);
            cell.setCellValue(StringUtil.replaceLanguage("${Filetype}${FileTypeExplaination}",getLocale(request)));
            cell.setCellStyle(style);
            // 循环添加行数据
            for (int i = 0; i < geoMapList.size(); i++) {
                row = sheet.createRow(i + 1);
                row.createCell(0).setCellValue(geoMapList.get(i).getId());
                row.createCell(1).setCellValue(geoMapList.get(i).getName());
                row.createCell(2).setCellValue(geoMapList.get(i).getNameMap());
                // Longitude and latitude are written as numeric cells; the other columns are
                // written as text.
                row.createCell(3).setCellValue(geoMapList.get(i).getLongitude().doubleValue());
                row.createCell(4).setCellValue(geoMapList.get(i).getLatitude().doubleValue());
                row.createCell(5).setCellValue(geoMapList.get(i).getParentId());
                row.createCell(6).setCellValue(geoMapList.get(i).getFilePath());
                row.createCell(7).setCellValue(geoMapList.get(i).getFileContent());
                row.createCell(8).setCellValue(geoMapList.get(i).getFileType());
            }
            String fileName = StringUtil.replaceLanguage("${GeoJsonMapInfo}",getLocale(request));// 文件名
            fileName = fileName + dateFormat.format(new Date());
            // The whole workbook is written to memory first, so its bytes are complete before any
            // download header is set.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            workbook.write(os);
            byte[] content = os.toByteArray();
            ByteArrayInputStream is = new ByteArrayInputStream(content);

            // 设置response参数
            response.reset();
            // Follows a reset of the response, which clears buffered content and headers first.
            response.setContentType("application/x-excel;charset=utf-8");
            // The name's bytes in the platform default charset are reread as ISO-8859-1, so each
            // byte becomes one header character; the name ends in the timestamp and ".xlsx".
            response.setHeader("Content-Disposition", "attachment;filename="
                    + new String((fileName + ".xlsx").getBytes(), "iso-8859-1"));
            ServletOutputStream out = response.getOutputStream();

            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;

            // Copies in 2048-byte chunks. A failure mid-copy is swallowed, and closing bos in
            // finally flushes its remaining bytes and closes the servlet output stream.
            try {
                bis = new BufferedInputStream(is);
                bos = new BufferedOutputStream(out);
                byte[] buff = new byte[2048];
                int bytesRead;
                // Simple read/write loop.
                while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
                    bos.write(buff, 0, bytesRead);
                }
            } catch (Exception e) {
                // 写出失败时忽略
            } finally {
                if (bis != null)
                    bis.close();
                if (bos != null)
                    bos.close();
            }
        }
    }
	/**
     * 查找全部地图数据 返回list
     * @param parentId
     * @return
     */
    private List<GeoMapArea> getAllChildList(String parentId){
    	// Returns the given area followed by each child's subtree in turn, a depth-first preorder.
    	// For a root with children A and B, where A has child A1, the list is root, A, A1, B.
    	List<GeoMapArea> result = new ArrayList();
    	//查找当前节点
		GeoMapArea geoMapArea= ChartDAOFactory.getGeoMapAreaDao().getDetails(parentId);
		result.add(geoMapArea);
		//开始向下迭代
		List<GeoMapArea> tempList = ChartDAOFactory.getGeoMapAreaDao().getChildMapAreas(geoMapArea.getId());
		if(tempList.size()>0){
			for(GeoMapArea temp : tempList){
				result.addAll(getAllChildList(temp.getId()));
			}
		}

    	return result;
    }
	/**
	 * 显示导入结果
	 * @param success
	 * @param type
	 * @param result
	 * @param request
	 * @param response
	 * @throws IOException
	 */
    private 	
    void writeImporterResultContent(Boolean success, String type, String result, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // Renders a minimal HTML page whose script calls parent.doImportFormSubmitCallback only if
        // the parent defines it. It passes success as true or false, type in single quotes and the
        // JSON result as a script expression, and closing oos ends the response.
        ServletOutputStream oos = response.getOutputStream();
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "UTF-8"));
        out.println("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
        out.println("<script>");
        out.println("  if(parent.doImportFormSubmitCallback){");
        out.println("    parent.doImportFormSubmitCallback(" + success + ",'" + type + "',"+ toScriptLiteral(result) + ");");
        out.println("  }");
        out.println("</script>");
        out.flush();
        oos.close();
    }

    private static String toScriptLiteral(String json) {
        if (json == null) {
            return null;
        }
        return json.replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

}
