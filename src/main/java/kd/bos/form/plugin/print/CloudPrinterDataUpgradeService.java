/*
 * Copies each cloud printer's zh_CN name from the localized table t_bas_cloudprinter_l into the
 * fname column of t_bas_cloudprinter, as a step run after upgrade SQL. afterExecuteSqlWithResult
 * wraps upgradeHistoryData and turns its boolean into the success flag; any thrown exception
 * becomes error info, a false flag and an error log.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class CloudPrinterDataUpgradeService implements IUpgradeService {
	private static Log logger = LogFactory.getLog(CloudPrinterDataUpgradeService.class);

	public UpgradeResult afterExecuteSqlWithResult(String fromVersion, String toVersion, String dbRoute,
			String sqlfile) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		try {
			result.setLog(
					ResManager.loadKDString("脚本升级开始执行云打印机历史数据多语言字段数据修复升级", "CloudPrinterDataUpgradeService_0", "bos-noteprint"));
			boolean upgradeResult = upgradeHistoryData();
			result.setSuccess(upgradeResult);
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("脚本升级开始执行云打印机历史数据多语言字段数据修复升级出现异常", "CloudPrinterDataUpgradeService_1", "bos-noteprint");
			logger.error(errorInfo,e);
		}
		return result;
	}

	private boolean upgradeHistoryData() {
		
		// Only zh_CN rows are read, so printers without a zh_CN localized row keep their current
		// main-table name.
		String selectSql="select fid,fname from t_bas_cloudprinter_l where flocaleid ='zh_CN'";
        
        String updateSql ="update t_bas_cloudprinter set fname=? where fid=?";	
        	
		try(DataSet dataSet = DB.queryDataSet(CloudPrinterDataUpgradeService.class.getName(), DBRoute.base, selectSql)){
			if(!dataSet.isEmpty()){
				List<Object[]> params = new ArrayList<>(10);
				while(dataSet.hasNext()) {
					Row row = dataSet.next();
					// Parameter order follows the update statement: index 0 is the name for the
					// set placeholder and index 1 the id for the where clause, so row (1001, A)
					// becomes {A, 1001}.
					Object[] param = new Object[2];
					param[1]=row.getLong(0);
	                param[0]=row.getString(1)		;
	                params.add(param);
				}
				DB.executeBatch(DBRoute.base, updateSql, params);
			}	
			// True is returned even when no rows matched; only an exception prevents it.
			return true;
		}
	}

}
