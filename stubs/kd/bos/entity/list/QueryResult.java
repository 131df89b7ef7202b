// Stand-in for the host platform's list query result: row objects, formatted rows and summaries.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private DynamicObjectCollection collection = new DynamicObjectCollection();
    private List<FormatRowData> formatRowDatas = new ArrayList<>();
    private List<SummaryResult> summaryResults = new ArrayList<>();
    private long dataCount;

    public DynamicObjectCollection getCollection() { return collection; }
    public void setCollection(DynamicObjectCollection collection) { this.collection = collection; }
    public List<FormatRowData> getFormatRowDatas() { return formatRowDatas; }
    public void setFormatRowDatas(List<FormatRowData> formatRowDatas) { this.formatRowDatas = formatRowDatas; }
    public List<SummaryResult> getSummaryResults() { return summaryResults; }
    public void setSummaryResults(List<SummaryResult> summaryResults) { this.summaryResults = summaryResults; }
    public long getDataCount() { return dataCount; }
    public void setDataCount(long dataCount) { this.dataCount = dataCount; }
}
