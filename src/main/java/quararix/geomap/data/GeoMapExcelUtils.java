/*
 * Loads a spreadsheet file into a POI workbook, choosing the format by the file name's extension,
 * then reads its first sheet row by row into GeoMapArea records. Each row's first cell is an id
 * that is looked up through the DAO. A found record is updated in place, otherwise a new one is
 * saved, and every stored record is also passed to GeoMapAreaHelper with "ADD". Columns are
 * matched by their offset from the row's first cell. A bad row throws a QuararixException with a
 * localized row and column detail, and rows stored before it stay written.
 */
package quararix.geomap.data;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import quararix.QuararixException;
import quararix.chart.ChartErrorCode;
import quararix.chart.maparea.GeoMapAreaHelper;
import quararix.chart.repository.ChartDAOFactory;
import quararix.chart.repository.GeoMapArea;
import quararix.util.StringUtil;

public final class GeoMapExcelUtils {

	private GeoMapExcelUtils() {
	}

	/**
	 * 读取Excel数据
	 * 
	 * @param file
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public static Workbook getWorkBook(File file, String fileName) throws IOException {
		Workbook workbook = null;
		if (file == null)
			return workbook;
		if (!file.exists())
			return workbook;
		// The extension is taken from fileName rather than from file, dot included; a name without
		// a dot gives lastIndexOf -1, and substring then throws.
		String fileType = fileName.substring(fileName.lastIndexOf("."));
		FileInputStream fileStream = null;
		try {
			fileStream = new FileInputStream(file);
			// Any extension other than .xls or .xlsx leaves workbook null, so the caller gets null
			// just as for a missing file.
			if (".xls".equals(fileType.trim().toLowerCase())) {
				workbook = new HSSFWorkbook(fileStream);
			} else if (".xlsx".equals(fileType.trim().toLowerCase())) {
				workbook = new XSSFWorkbook(fileStream);
			}
			return workbook;
		} finally {
			if (fileStream != null) {
				fileStream.close();
			}
		}
	}

	/**
	 * 读取Excel文件写入数据库
	 * 
	 * @param workbook
	 * @param readDataType
	 * @param locale
	 * @throws Exception
	 */
	public static void writeDataFromExcel(Workbook workbook, String readDataType, Locale locale) throws Exception {
		Sheet sheet = workbook.getSheetAt(0);
		int rownum = sheet.getLastRowNum();
		int beginRow = 0;
		// A readDataType of "0" treats row 0 as a header and skips it; any other value reads from
		// row 0.
		if (readDataType.equals("0"))
			beginRow = 1;
		for (int i = beginRow; i <= rownum; i++) {
			Row row = sheet.getRow(i);
			int begin;
			Boolean isUpdate = false;
			begin = 0;
			GeoMapArea geoMapAreaTemp = new GeoMapArea();
			// The id comes from this cell, so a missing row or an empty first cell is rejected
			// before any column is read.
			if (row == null || row.getCell(0) == null) {
				throw new QuararixException(ChartErrorCode.EXCEL_VALUE_NOT_NULL).setDetail(StringUtil.replaceLanguage("${Line}", locale) + i
						+ StringUtil.replaceLanguage("${Schedule_Run_Script_Error_Position_Col}", locale) + "0"
						+ StringUtil.replaceLanguage("${Valuecannotbenull}",locale));
			}
			for (int j = row.getFirstCellNum(); j < row.getLastCellNum(); j++) {
				Cell celldata = row.getCell(j);
				String temp = null;
				if (celldata == null) {
					// These are absolute column indexes, while the field mapping below is relative
					// to begin; only these three columns may be blank, and they become empty
					// strings.
					if ((2 != j)&&(6 != j)&&(7!=j) ) {
						throw new QuararixException(ChartErrorCode.EXCEL_VALUE_NOT_NULL).setDetail(StringUtil.replaceLanguage("${Line}", locale) + i
								+ StringUtil.replaceLanguage("${Schedule_Run_Script_Error_Position_Col}", locale) + j
								+ StringUtil.replaceLanguage("${Valuecannotbenull}", locale));
					}
					temp = "";
				} else {
					// 编号和父编号按显示的文本读取，数字单元格不带小数
					temp = (j == row.getFirstCellNum() || j == row.getFirstCellNum() + 5) ? new DataFormatter().formatCellValue(celldata).trim() : celldata.toString().trim();
				}
				if (j == row.getFirstCellNum()) {
					begin = j;
					// A null result means no stored record has this id, so the row is saved as new
					// instead of updated.
					geoMapAreaTemp = ChartDAOFactory.getGeoMapAreaDao().getDetails(temp);// 通过Id判断该JSON文件是否存在
					isUpdate = geoMapAreaTemp != null;
					if (geoMapAreaTemp == null)
						geoMapAreaTemp = new GeoMapArea();
					geoMapAreaTemp.setId(temp);
				}
				// Every value except the file content column at begin+7 must be at most 255
				// characters.
				if ((temp.length() > 255)&&(j != begin+7 ))
					throw new QuararixException(ChartErrorCode.STANDARD_NOT_CORRECT).setDetail(StringUtil.replaceLanguage("${Line}", locale) + i
							+ StringUtil.replaceLanguage("${Schedule_Run_Script_Error_Position_Col}", locale) + j
							+ StringUtil.replaceLanguage("${Shouldlessthan255}", locale));
				if (j == (begin + 1)) {
					geoMapAreaTemp.setName(temp);
				} else if (j == (begin + 2)) {
					geoMapAreaTemp.setNameMap(temp);
				} else if (j == (begin + 3)) {
					// Non-numeric or blank text makes parseDouble throw NumberFormatException,
					// which is not wrapped in a QuararixException.
					geoMapAreaTemp.setLongitude(Double.parseDouble(temp));
				} else if (j == (begin + 4)) {
					geoMapAreaTemp.setLatitude(Double.parseDouble(temp));
				} else if (j == (begin + 5)) {
					geoMapAreaTemp.setParentId(temp);
				} else if (j == (begin + 6)) {
					geoMapAreaTemp.setFilePath(temp);
				} else if (j == (begin + 7)) {
					geoMapAreaTemp.setFileContent(temp);
				} else if (j == (begin + 8)) {
					// Only the last extension is removed, so "map.json" becomes "map" and
					// "a.b.json" becomes "a.b".
					if (temp.contains(".")) {
						temp = temp.substring(0, temp.lastIndexOf("."));
					}
					geoMapAreaTemp.setFileType(temp);
				} else if (j == (begin + 9)) {
					// A tenth column from the first cell is rejected, so a row may use at most
					// nine columns.
					throw new QuararixException(ChartErrorCode.STANDARD_NOT_CORRECT).setDetail(StringUtil.replaceLanguage("${Line}", locale) + i
							+ StringUtil.replaceLanguage("${Schedule_Run_Script_Error_Position_Col}", locale) + j
							+ StringUtil.replaceLanguage("${Isnotvalid}", locale));
				}
			}
			// The choice made at the first cell decides whether the record is updated or saved.
			if (isUpdate)
				ChartDAOFactory.getGeoMapAreaDao().update(geoMapAreaTemp);
			else
				ChartDAOFactory.getGeoMapAreaDao().save(geoMapAreaTemp);
			GeoMapAreaHelper.update("ADD", geoMapAreaTemp);
		}
	}
}
