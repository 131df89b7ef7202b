// Stand-in for the host platform's cloud print client helper. Cloud printing is not licensed on the
// stand-in host: checkCloudPrintLicense() always answers "no licence", whatever is set. Printers are
// read from the store (bos_cloudprintmanage); no print client is ever online.
package kd.bos.print.service.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PrintClientUtil {
    public static final String NO_LICENSE_MSG = "No cloud print licence: cloud printing is not available.";

    public enum PrinterStatus {
        online, offline, busy
    }

    /** A cloud printer with its print service. */
    public static class CloudPrinter {
        private String printerId;
        private String printerName;
        private String serviceId;
        private String serviceN;
        private String serviceType;

        public String getPrinterId() { return printerId; }
        public void setPrinterId(String v) { this.printerId = v; }
        public String getPrinterName() { return printerName; }
        public void setPrinterName(String v) { this.printerName = v; }
        public String getServiceId() { return serviceId; }
        public void setServiceId(String v) { this.serviceId = v; }
        public String getServiceN() { return serviceN; }
        public void setServiceN(String v) { this.serviceN = v; }
        public String getServiceType() { return serviceType; }
        public void setServiceType(String v) { this.serviceType = v; }
    }

    public static LicenseCheckResult checkCloudPrintLicense() {
        return new LicenseCheckResult(false, NO_LICENSE_MSG);
    }

    public static boolean existPrinter() {
        return QueryServiceHelper.exists("bos_cloudprintmanage", null);
    }

    public static boolean existNewService() {
        return false;
    }

    public static boolean existOnlineNewService() {
        return false;
    }

    public static List<String> getAllOnlineService() {
        return new ArrayList<>();
    }

    public static PrinterStatus printerStatus(String serviceN, String printerName, String serviceType) {
        return PrinterStatus.offline;
    }

    public static CloudPrinter getCloudPrinter(Long printerId) {
        if (printerId == null) {
            return null;
        }
        DynamicObject p = BusinessDataServiceHelper.loadSingleFromCache(printerId, "bos_cloudprintmanage");
        if (p == null) {
            return null;
        }
        CloudPrinter c = new CloudPrinter();
        c.setPrinterId(String.valueOf(p.getPkValue()));
        c.setPrinterName(p.getLocaleString("name") == null ? null : p.getLocaleString("name").getLocaleValue());
        DynamicObject group = (DynamicObject) p.get("group");
        if (group != null) {
            c.setServiceId(String.valueOf(group.getPkValue()));
            c.setServiceN(group.getString("number"));
            c.setServiceType(group.getString("servicetype"));
        }
        return c;
    }

    /** Adds one to the entity's print count field (if it has one) on each bill. */
    public static void updatePrintCountField(String entityTypeId, List<Object> pkIds, PrintCountProp.PrintRecordModel model) {
        if (entityTypeId == null || pkIds == null || pkIds.isEmpty()) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityTypeId);
        String field = null;
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof PrintCountProp) {
                field = prop.getName();
            }
        }
        if (field == null) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkIds.toArray(), type);
        for (DynamicObject b : bills) {
            b.set(field, b.getInt(field) + 1);
        }
        SaveServiceHelper.save(bills);
    }
}
