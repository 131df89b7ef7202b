/*
 * Maps a provider-type string to a newly created print data provider, one instance per call.
 */
package kd.bos.servicehelper.print.dataprovider;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

/**
 * 数据源取数逻辑的工厂类
 */
public class PrintDataProviderFactory {
    
    /**
     * 静态list与query数据源的取数逻辑
     */
    public static final String REPORT_PROVIDER = "report";
    
    /**
     * 动态表单的取数逻辑
     */
    public static final String DYNAMIC_PROVIDER = "dynamic";
    
    /**
     * 多实体清单的根据数据源chematype来进行取数
     */
    public static final String QUERYLIST_PROVIDER = "querylist";
    
    /**
     * demo的取数逻辑
     */
    @Deprecated
    public static final String DEMO_PROVIDER = "demo";
    
    /**
     * 兜底默认的取数逻辑
     */
    public static final String QUERY_PROVIDER = "query";
    
    /**
     * Throws, so the class cannot be instantiated, not even through reflection.
     */
    private PrintDataProviderFactory() {
        throw new IllegalStateException("Utility class");
    }
    
    /**
     * 创建不同的数据源取数逻辑
     * 
     * @param type
     *            元数据类型
     */
    public static IPrintDataProvider createProvider(String type) {
        IPrintDataProvider provider = null;
        // A null type throws NullPointerException, as a String switch does. "demo", "query" and
        // every unknown type fall to default and give QueryDataProvider. "querylist" gives
        // MultiEntityQueryDataProvider built with its no-argument constructor.
        switch (type) {
            case REPORT_PROVIDER:
                provider = new ReportDataProvider();
                break;
            case DYNAMIC_PROVIDER:
                provider = new DynamicFormDataProvider();
                break;
            case QUERYLIST_PROVIDER:
                provider = new MultiEntityQueryDataProvider();
                break;
            default:
                provider = new QueryDataProvider();
                break;
        }
        return provider;
    }

}
