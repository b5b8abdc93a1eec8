/*
 * Uploads and serves the preview image of a chart theme through one HTTP endpoint. doGet forwards
 * to doPost, which wraps each request in StateModule start and end calls and routes on the type
 * parameter: download or preview goes to downloadImage, and anything else goes to uploadImage. An
 * upload parses a multipart form, checks that the bytes decode as an image, and stores them
 * Base64-encoded on the ChartThemes object held in the session under the clientId key. The reply
 * is built by callback as bare JSON, as an HTML page that calls a handler in the parent frame, or
 * as a JSONP call. A download reads the image from that session theme or, when there is no
 * clientId, from the stored theme found by themeName, and writes the decoded bytes back.
 */
package quararix.chart.theme;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.ChartThemes;
import net.sf.json.JSONObject;
import quararix.state.StateModule;
import quararix.util.StringUtil;

import java.util.Base64;

/**
 * 上传或下载图表主题预览图
 *
 */
public class ChartThemePreviewImgServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(ChartThemePreviewImgServlet.class);
	// 预览图的最大字节数
	private static final long MAX_IMAGE_SIZE = 10 * 1024 * 1024;

	public void init(ServletConfig config) throws ServletException {
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		// doEndRequest sits in finally so it runs even when a handler throws.
		StateModule.getInstance().doStartRequest(request);
		try {
			String type = request.getParameter("type");
			// Any other value, including a missing type, goes to upload, where the form's own type
			// field must then be "upload".
			if ("download".equals(type) || "preview".equals(type)){
				downloadImage(request, response, type);
			}else{
				uploadImage(request, response);
			}
		} finally { 
			StateModule.getInstance().doEndRequest(request);
		}
	}

	protected void uploadImage(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String type = null;
		String callbackHandler = null;
		String jsonpCallback = null;
		try {
			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setHeaderEncoding("UTF-8");
			upload.setFileSizeMax(MAX_IMAGE_SIZE);
			// The type, clientId and callback names are read from the multipart form parts below,
			// not from query parameters.
			List<FileItem> itemList = upload.parseRequest(request);
			
			FileItem file = null;
			String clientId = null;
			// If a field name repeats, the last part with that name wins.
			for (FileItem item : itemList) {
				String fieldName = item.getFieldName();
				if (fieldName.equals("uploadImageFile")) {
					file = item;
				} else if (fieldName.equals("type")) {
					type = item.getString("UTF-8");
				} else if (fieldName.equals("clientId")) {
					clientId = item.getString("UTF-8");
				} else if (fieldName.equals("callbackHandler")) {
					callbackHandler = item.getString("UTF-8");
				} else if (fieldName.equals("jsonpCallback")) {
					jsonpCallback = item.getString("UTF-8");
				}
			}
			// This check comes before the file check, so a wrong type is rejected even when the
			// image is valid.
			if (!"upload".equals(type)) {// 校验类型
				String msg = StringUtil.getLanguageValue("Unknowntype")
						+ ": " + type;
				throw new IllegalArgumentException(msg);
			}
			// If the file or the clientId is missing, the method returns without writing any reply
			// body.
			if (file != null && !StringUtil.isNullOrEmpty(clientId)) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(Base64.getEncoder().encode(file.get()));

				String fileName = file.getName();
				// Some clients send the full local path. "C:\img\a.png" becomes "C:/img/a.png" and
				// then "a.png".
				if (fileName.contains("\\")) {
					fileName = fileName.replaceAll("\\\\", "/");
				}
				if (fileName.contains("/")) {
					fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
				}
				// 只接受图片
				if (ImageIO.read(new ByteArrayInputStream(file.get())) == null) {
					throw new IllegalArgumentException(StringUtil.getLanguageValue("Unknowntype") + ": " + fileName);
				}
				// Base64 output is pure ASCII, so turning the buffer into a String with the
				// default charset loses nothing.
				String imageContent = baos.toString();
				// The image is stored only when the session holds a theme under clientId, but the
				// success reply below is sent in either case.
				setImageContent(request, clientId, imageContent, fileName);
				JSONObject obj = new JSONObject();
				obj.put("actionType", type);
				obj.put("retCode", 0);

				obj.put("result", StringUtil.getLanguageValue("Uploadsuccessful"));
				String msg = obj.toString();
				callback(msg, jsonpCallback, callbackHandler, response);
			}
		} catch (Throwable e) {
			LOG.error(e.getMessage(), e);

			JSONObject obj = new JSONObject();
			obj.put("actionType", type);
			obj.put("retCode", -1);
			obj.put("result", e.getMessage());
			String msg = obj.toString();
			callback(msg, jsonpCallback, callbackHandler, response);
		}

	}

	protected void downloadImage(HttpServletRequest request,HttpServletResponse response, String type) throws ServletException,IOException {
		// The MIME decoder accepts line separators inside the stored Base64 text.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		try {
			
			JSONObject obj = getImageContent(request);
			if (obj != null) {
				String content = obj.optString("imageFile");
				byte[] fileContent;
				if (content == null)
					fileContent = new byte[0];
				else
					fileContent = decoder.decode(content);

				// The file name is URL-encoded before it goes into the header; a space, for
				// example, becomes "+".
				String name = URLEncoder.encode(obj.optString("imageFileName"),
						"UTF-8");

				// Only download marks the response as an attachment; preview lets the browser show
				// the image inline.
				if ("download".equals(type)) {
					response.setHeader("Content-Disposition",
							"attachment;filename=" + name);
				}

				String mimeType = request.getSession().getServletContext()
						.getMimeType(name);
				if (mimeType == null || !mimeType.startsWith("image/"))
					mimeType = "application/octet-stream";
				response.setContentType(mimeType);
				BufferedOutputStream buff = new BufferedOutputStream(
						response.getOutputStream());
				buff.write(fileContent);
				buff.flush();
				buff.close();
			} else {
				// 404 is sent when no theme was found for the given clientId or themeName.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Sets both the Base64 image text and its file name on the session theme; it does nothing when
	 * the theme is absent or the content is empty.
	 */
	private void setImageContent(HttpServletRequest request, final String clientId, String imageContent, String fileName) {
		ChartThemes theme = (ChartThemes)request.getSession().getAttribute(clientId);
		if(theme!=null && !StringUtil.isNullOrEmpty(imageContent)){
			theme.setPreviewImg(imageContent);
			theme.setPreviewImgName(fileName);
		}

	}

	/**
	 * clientId takes precedence over themeName. A session attribute that is not a ChartThemes
	 * counts as not found, and themeName is then not consulted.
	 */
	private JSONObject getImageContent(HttpServletRequest request) {
		ChartThemes theme = null;
		String clientId = request.getParameter("clientId");
		String themeName=request.getParameter("themeName");
		if(!StringUtil.isNullOrEmpty(clientId)){
			Object obj = request.getSession().getAttribute(clientId);
			
			if(obj instanceof ChartThemes){
				theme = (ChartThemes) obj;
			}
		}else if(!StringUtil.isNullOrEmpty(themeName)){
			theme = ChartDAOFactory.getChartThemesDAO().getByName(themeName);
		}
		JSONObject object = new JSONObject();
		if(theme != null){
			object.put("imageFile", theme.getPreviewImg());
			object.put("imageFileName", theme.getPreviewImgName());
		}
		// A null return tells downloadImage that there is no theme, which leads to the 404.
		return theme != null ? object : null;
	}


	/**
	 * 采用jsonp方式回调
	 */
	private static void callback(String jsonObjStr, String jsonpCallback,
			String callbackHandler, HttpServletResponse response)
			throws IOException {
		// Without a JSONP callback the reply is served as HTML; with one it is served as
		// text/plain.
		if (jsonObjStr == null)
			return;
		// 回调名只允许标识符字符，防止脚本注入
		if (!StringUtil.isNullOrEmpty(jsonpCallback) && !jsonpCallback.matches("[\\w$.]+"))
			jsonpCallback = null;
		if (!StringUtil.isNullOrEmpty(callbackHandler) && !callbackHandler.matches("[\\w$.]+"))
			callbackHandler = null;
		String resultStr;
		if (StringUtil.isNullOrEmpty(jsonpCallback)) {
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");
			// With a callbackHandler, the page suits a hidden-iframe upload: it calls
			// parent.<handler> or parent.dialog.<handler> with the JSON, and alerts the success
			// text if neither function exists.
			if (StringUtil.isNullOrEmpty(callbackHandler)) {
				resultStr = jsonObjStr;
			} else {
				String msg = StringUtil.getLanguageValue("Uploadsuccessful");
				StringBuilder buf = new StringBuilder();
				buf.append("<!DOCTYPE html>\n");
				buf.append("<html>\n");
				buf.append("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>\n"); 
				buf.append("<body>\n");
				buf.append("<script type:\"text/javascript\">\n");
				buf.append("  var fn = parent." + callbackHandler + " || parent.dialog && parent.dialog." + callbackHandler +";\n");
				buf.append("  if (fn) {\n");
				buf.append("    fn.call(parent.dialog || parent, " + jsonObjStr +");\n");
				buf.append("  } else {\n");
				buf.append("    parent.alert('" + msg + "');\n");
				buf.append("  }\n");
				buf.append("</script>\n");
				buf.append("</body>\n");
				buf.append("</html>");
				resultStr = buf.toString();
			}
		} else {
			// Caching is turned off for the JSONP reply; jsonpCallback "cb" gives the body
			// "cb({...})".
			response.setHeader("Pragma", "No-cache");
			response.setHeader("Cache-Control", "no-cache");
			response.setContentType("text/plain; charset=UTF-8");
			response.setDateHeader("Expires", 0);

			resultStr = jsonpCallback + "(" + jsonObjStr + ")";
		}
		try {
			// Anything already buffered is discarded so only resultStr is sent. A failure here,
			// such as when the response is already committed, is ignored.
			response.resetBuffer();
		} catch (Exception t) {
		}
		response.getOutputStream().write(resultStr.getBytes("UTF-8"));
	}

	/**
	 * Returns the throwable's printed stack trace as text, or null when given null.
	 */
	private static String getStackTraceInfo(Throwable t) {
		if (t == null)
			return null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bao);
		t.printStackTrace(ps);
		ps.close();
		return bao.toString();
	}
}
