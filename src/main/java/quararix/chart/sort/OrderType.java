package quararix.chart.sort;

/**
 * 排序方式
 *
 */
public enum OrderType {
	    //升序
        ASC,  
        //降序
        DESC  
}
