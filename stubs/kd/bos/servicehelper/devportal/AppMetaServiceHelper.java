// Stand-in for the host platform's app metadata service helper: the app's ISV from the store.
package kd.bos.servicehelper.devportal;

public class AppMetaServiceHelper {
    public static String getIsvByAppId(String appId) {
        return BizAppServiceHelp.getAppIsvByAppId(appId);
    }
}
