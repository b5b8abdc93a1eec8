/*
 * Sorts table rows, each a list of chart cells, by the value in one column, for use wherever a
 * Comparator is taken. compare checks the column index and the cell types, then passes the two
 * cells to compareCellData and flips the sign of the result for descending order. compareCellData
 * tries an integer comparison, then a decimal one, then a date one, then a text one, moving to the
 * next whenever a number fails to parse.
 */
package quararix.chart.sort;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import quararix.chart.data.ChartCellData;

/**
 * 行数据比较器
 *
 */
public class ComparatorRowData implements Comparator<List<ChartCellData>>{
    //排序的索引值-从0开始，默认为第一个
    private int cellIndex = 0;
    //排序类型
    private OrderType orderType = OrderType.ASC;
    public ComparatorRowData(){
        
    }
    /**
     * cellIndex is not checked here; compare treats an index that is out of range as "rows equal".
     */
    public ComparatorRowData(int cellIndex, OrderType orderType){
        this.cellIndex = cellIndex;
        this.orderType = orderType;
    }
    @SuppressWarnings("null")
    @Override
    public int compare(List<ChartCellData> row0, List<ChartCellData> row1) {
        int ret = 0, failRet = 0;//失败返回 0
        // An index beyond either row's size makes the two rows compare as equal (0), so a stable
        // sort leaves such rows in their original order.
        if (cellIndex < 0 || cellIndex >= row0.size() || cellIndex >= row1.size()) return failRet;
        //取得排序列的值
        if (!(row0.get(cellIndex) instanceof ChartCellData)) return failRet;
        if (!(row1.get(cellIndex) instanceof ChartCellData)) return failRet;
        
        ChartCellData cell0 = row0.get(cellIndex);
        ChartCellData cell1 = row1.get(cellIndex);
        // DESC only negates the ascending result: values 3 and 5 give -1 ascending and 1
        // descending.
        if (orderType == OrderType.DESC) ret = -1 * compareCellData(cell0 ,cell1);
        else ret = compareCellData(cell0,cell1);
		return ret;
    }
    
    public int compareCellData(ChartCellData cell0, ChartCellData cell1) {
        Object value0 = cell0.getValue();
        Object value1 = cell1.getValue();
        int flag = 0;
        // In ascending order a null value sorts before any non-null value, and two nulls are
        // equal.
        if (value0 == null && value1 == null) return 0;
        else if (value0 == null) return -1;
        else if (value1 == null) return 1;
        
        // Numeric parsing makes "12" sort after "9" (result 1), whereas plain text comparison
        // would put "12" first because '1' < '9'.
        try{
            //数字类型
            flag = Integer.compare(Integer.parseInt(value0.toString()), Integer.parseInt(value1.toString()));
        }catch(NumberFormatException e){
        	try {
                 // Only the sign of the difference is used: "1.5" against "2" gives dv = -0.5, so
                 // the result is -1. Integers outside the int range also end up here.
                 double dv = Double.parseDouble(value0.toString()) - Double.parseDouble(value1.toString());
                 flag =  (dv >= 0 ? (dv > 0 ? 1 : 0) : -1);
	        } catch (NumberFormatException ex) {  
	             // Dates are compared by time only when their text did not parse as a number; any
	             // other mix of types falls back to comparing toString text.
	             if(value0 instanceof Date&&value1 instanceof Date) {
	            	 Date d1 = (Date)value0;
	            	 Date d2 = (Date)value1;
	            	 flag = d1.compareTo(d2);
	             } else {
	            	//字符串比较
	            	 flag = value0.toString().compareTo(value1.toString());
	             }
	        }
        }
        
        return flag; 
    }
	

}
