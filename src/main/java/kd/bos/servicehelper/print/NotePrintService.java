/*
 * Turns print jobs that use old-style print templates into PDF or XLS output, then hands that
 * output back as bytes, as a temporary download URL, or as saved cloud-printer task records.
 * doPrint is the central path: it looks up each job's template metadata, builds or adjusts one
 * data provider per job or per bill, sets up the thread's ExportContext (task id, page and size
 * limits, storage type, page separation) and runs ExportService. Callers then use the returned
 * task id to read the stored result through PrtTaskResultServiceHelper, and getFileBytesFromResult
 * loads the first attachment whose source is "A". Template metadata is cached in an instance map,
 * so it is reused only within one NotePrintService object.
 */
package kd.bos.servicehelper.print;

import com.kingdee.bos.ctrl.common.util.StreamUtil;
import com.kingdee.bos.ctrl.helper.ExportContext;
import com.kingdee.bos.ctrl.helper.ExportService;
import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.print.OldPrintOperationHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.api.FileStorageType;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.print.validation.FieldScanner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.print.dataprovider.QueryDataProvider;
import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;

public class NotePrintService {

	public static final String CLASS_NAME = "className";

	public static final String CONFIG_KEY = "configKey";

	public static final String CONFIGKEY = "configkey";

	private static Log log = LogFactory.getLog(NotePrintService.class);

	/**
	 * Template metadata keyed by template id, filled lazily by tryGetPrintMeta and shared by every
	 * method of this instance.
	 */
	private Map<String, PrintMetadata> metaMap = new HashMap<>();

	/**
	 * Distributed cache shared across nodes; this class writes "PrintCheckId:<fileId>" (owning
	 * user) and "PrintServiceId:<serviceId>" (a "true" flag) into it, both expiring after 7200
	 * seconds.
	 */
	private static final DistributeSessionlessCache distributeCache = AclAdapter.getCacheService()
			.getDistributeSessionlessCache("CachePrtRegion");

	/**
	 * 执行打印，返回一个taskId
	 */
	public String doPrint(String taskId, String printType, List<PrintJob> jobs, Map<String, Object> para) {

		// The map goes to every registered print service facade's beforeDoPrint hook before any
		// job is processed; it carries the raw jobs and caller parameters, with isNewPrint set to
		// false.
		final Map params = new HashMap(4);
		params.put("isNewPrint", false);
		params.put("printType", printType);
		params.put("jobs", jobs);
		params.put("extParam", para);

		PrtFacadeFactory.getAllPrtServiceFacades().forEach((prtService) -> {
			prtService.beforeDoPrint(params);
		});

		// metas and providers always grow to the same length: every branch below adds one template
		// entry per provider, so for a job with three bill ids exported unbatched, both lists gain
		// three entries.
		List<PrintMetadata> metas = new ArrayList<>(jobs.size());
		final List<IPrintDataProvider> providers = new ArrayList<>(jobs.size());

		final Iterator<PrintJob> it = jobs.iterator();
		while (it.hasNext()) {
			final PrintJob pj = it.next();
			final String tplId = pj.getTemplateId().toString();
			final String formId = pj.getFormId();
			final String pageId = pj.getPageId();
			PrintMetadata meta = tryGetPrintMeta(tplId);
			metas.add(meta);
			IPrintDataProvider dataProvider = pj.getDataProvider();
			if (null == dataProvider) {
				// The tenant-specific property "<tenantId>_bos.print.batch" wins; the global
				// "bos.print.batch" is read only when the tenant one is blank.
				String batchPrintProp = System.getProperty(RequestContext.get().getTenantId() + "_bos.print.batch");
				if (StringUtils.isBlank(batchPrintProp)) {
					batchPrintProp = System.getProperty("bos.print.batch");
				}
				// Only an explicit "false" (case-insensitive, trimmed) turns batching off, giving
				// one provider per bill id; a blank or any other value keeps one provider for all
				// of the job's bills.
				if (!StringUtils.isBlank(batchPrintProp) && "false".equalsIgnoreCase(batchPrintProp.trim())) {
					// A job without a bill id list falls back to its single billId.
					if (pj.getBillIds() == null || pj.getBillIds().isEmpty()) {
						dataProvider = createDataProvider(pageId, formId, meta,
								Collections.singletonList(pj.getBillId()));
						dataProvider.setWorkFlowParams(pj.getWorkFlowParams());
						providers.add(dataProvider);
					} else {
						for (int i = 0; i < pj.getBillIds().size(); i++) {
							Object p = pj.getBillIds().get(i);
							if (i > 0) {
								metas.add(meta);
							}
							dataProvider = createDataProvider(pageId, formId, meta, Collections.singletonList(p));

							dataProvider.setWorkFlowParams(pj.getWorkFlowParams());
							providers.add(dataProvider);
						}
					}
				} else {
					if (pj.getBillIds() == null || pj.getBillIds().isEmpty()) {

						dataProvider = createDataProvider(pageId, formId, meta, Collections.singletonList(pj.getBillId()));

					} else {
						dataProvider = createDataProvider(pageId, formId, meta, pj.getBillIds());

					}
					dataProvider.setWorkFlowParams(pj.getWorkFlowParams());
					providers.add(dataProvider);

				}

			} else {
				// A caller-supplied provider gets the template's enabled plugins attached as a
				// proxy, as createDataProvider does, but no custom-field scan is run and its
				// primary keys are left as given.
				List<Map<String, Object>> pluginMap = new ArrayList<>();
				for (Plugin p : meta.getRootAp().getPlugins()) {
					if (p.isEnabled()) {
						Map<String, Object> mp = new HashMap<>(1);
						mp.put("type", p.getType());
						mp.put("className", p.getClassName());
						pluginMap.add(mp);
					}
				}
				PrintServicePluginProxy proxy = null;
				// The proxy is set only when the template has at least one enabled plugin, so a
				// provider with its own proxy keeps it otherwise.
				if (!pluginMap.isEmpty()) {
					proxy = new PrintServicePluginProxy(pluginMap);
					dataProvider.setPlunginProxy(proxy);
				}
				dataProvider.setWorkFlowParams(pj.getWorkFlowParams());
				providers.add(dataProvider);

			}

		}

		ExportService expSrv = new ExportService();

		if (StringUtils.isBlank(taskId)) {

			// A blank task id gets a new one from the t_svc_printresult id sequence; the id is
			// stored on ExportContext, and the caller later uses it to fetch the generated files.
			taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
		}
		ExportContext.get().setTaskId(taskId);

		// 判断pdf的最大页数
		String maxPdfCount = SystemPropertyUtils.getProptyByTenant("PRINT_PAGE_LIMIT",
				RequestContext.get().getTenantId());
		// The tenant's PRINT_PAGE_LIMIT is applied only when it is set and numeric; otherwise the
		// context keeps its current limit.
		if (StringUtils.isNotBlank(maxPdfCount) && StringUtils.isNumeric(maxPdfCount)) {
			ExportContext.get().setPdfMaxPageSize(Integer.parseInt(maxPdfCount));
		}

		// jobs must be non-empty; the first job alone decides the formId, the preview flag and the
		// appId for the whole export.
		PrintJob firstJob = jobs.get(0);

		final String formId = firstJob.getFormId();
		ExportContext.get().setFormId(formId);
		ExportContext.get().setPreview(firstJob.isSample());
		// 通过pageId获取appId
		IFormView view = SessionManager.getCurrent().getViewNoPlugin(firstJob.getPageId());
		String appId = null;
		if (view != null) {
			appId = view.getFormShowParameter().getAppId();
		}
		ExportContext.get().setAppId(appId);
		ExportContext.get().getFileStorageType();

		// A null para becomes an empty map, so para.get("isBizOp") is null, String.valueOf gives
		// "null", parseBoolean gives false, and storage type "0" is used.
		if (para == null) {
			para = new HashMap(4);
		}

		// 【是否为业务操作生成打印文件】
		if (!Boolean.parseBoolean(String.valueOf(para.get("isBizOp")))) {
			ExportContext.get().setFileStorageType("0");
		} else {
			// Business-operation prints go to attachment storage only when the tenant property
			// PrintUseFileStorage is exactly "true"; any other value uses temp files.
			String storageType = SystemPropertyUtils.getProptyByTenant("PrintUseFileStorage",
					RequestContext.get().getTenantId());
			if ("true".equals(storageType)) {
				ExportContext.get().setFileStorageType(FileStorageType.ATTACHMENT_FILE.getCode());
			} else {
				ExportContext.get().setFileStorageType(FileStorageType.TEMP_FILE.getCode());
			}
		}

		// 打印时取用户的打印配置项,读取拆分生成多个文件的标识.
		if (StringUtils.isNotBlank(formId)) {
			// The current user's print settings are stored under "<formId>_printsetting";
			// pageSeparation is applied only when the JSON holds a real Boolean, so the string
			// "true" is ignored.
			String key = formId + "_printsetting";
			String settingData = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), key);
			if (StringUtils.isNotBlank(settingData)) {
				Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
				if (null != jsonData && (jsonData.get("pageSeparation") instanceof Boolean)) {
					ExportContext.get().setPageSeparation(Boolean.parseBoolean(jsonData.get("pageSeparation").toString()));
				}
			}
		}

		// Only printType "xls" goes to exportXls, and para is passed to ExportService only there;
		// null or any other type produces PDF.
		if ("xls".equals(printType)) {
			expSrv.setPara(para);
			expSrv.exportXls(metas, providers, null);
		} else {
			expSrv.exportPdf(metas, providers, null);
		}
		return ExportContext.get().getTaskId();

	}

	/**
	 * Loads the first attachment with source "A" (case-insensitive) from the task result fully
	 * into memory; returns null when there is no such attachment or when reading fails, in which
	 * case the error is logged.
	 */
	private byte[] getFileBytesFromResult(String taskId) {
		PrtTaskResult prtAttach = PrtTaskResultServiceHelper.getPrtResult(taskId);
		List<PrtTaskResult.Attach> attachDetails = prtAttach.getAttach();
		PrtTaskResult.Attach attachDetail = null;
		for (PrtTaskResult.Attach detail : attachDetails) {
			if ("A".equalsIgnoreCase(detail.getSource())) {
				attachDetail = detail;
				break;
			}
		}

		if (attachDetail == null) {
			return null;
		}
		String firstFilePath = attachDetail.getFilePath();

		try(ByteArrayOutputStream baos = new ByteArrayOutputStream(); PrintStream ps = new PrintStream(baos)) {

			// The file is read from the storage named by the result's disk type and copied into
			// the in-memory buffer in 1024-byte chunks.
			try(InputStream inputStream = PrintFileUtil.getFileInputStream(firstFilePath, prtAttach.getDiskType())) {
				StreamUtil.copy(inputStream, ps, 1024);
				StreamUtil.closeStream(inputStream);

				byte[] result = baos.toByteArray();
				return result;
			}
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * For sample (preview) jobs, formId and appId stay null and the stored file path of the first
	 * attachment is returned as is; otherwise the "A" attachment's bytes are uploaded as
	 * "<pdfName>.pdf" and a temp URL is returned.
	 */
	public String createPdfUrl(final LocaleString pdfName, final List<PrintJob> jobs) {
		PrintJob printJob = jobs.get(0);
		String pageId = printJob.getPageId();
		String formId = null;
		// 样例预览时不取formId和appId
		String appId = null;
		if (!printJob.isSample()) {
			formId = printJob.getFormId();
			IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
			if (view != null) {
				appId = view.getFormShowParameter().getAppId();
			}
		}
		// The tenant's single-PDF size limit must be set on ExportContext before doPrint runs the
		// export.
		changeDefaultPdfSize();
		String taskId = doPrint(null, "pdf", jobs, null);
		if (printJob.isSample()) {
			PrtTaskResult prtAttach = PrtTaskResultServiceHelper.getPrtResult(taskId);
			final List<PrtTaskResult.Attach> attachDetails = prtAttach.getAttach();
			return attachDetails.get(0).getFilePath();
		}

		byte[] bytes = getFileBytesFromResult(taskId);

		return PrintFileUtil.byteToTempUrl(pdfName.getLocaleValue() + ".pdf", appId, formId, bytes);

	}

	// PrintServiceHelper.createPdfUrl(jobs) calls this form; the file is named after the first job, or after its
	// template where the job has no name, as in createPdfUrl(pageId, formId, templateId, ...).
	public String createPdfUrl(final List<PrintJob> jobs) {
		PrintJob job = jobs.get(0);
		return createPdfUrl(job.getName() != null ? new LocaleString(job.getName())
				: tryGetPrintMeta(job.getTemplateId().toString()).getName(), jobs);
	}

	/**
	 * 将pdf内容存入临时文件缓存并返回下载地址
	 */
	public String createPdfUrl(final LocaleString pdfName, final byte[] pdfByte) {
		// A null or empty byte array returns an empty string and stores nothing.
		String downloadUrl = "";
		if (pdfByte != null && pdfByte.length > 0) {
			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			// The file stays in the temp file cache for 7200 seconds, and the current user id is
			// recorded under its cache id for the same time.
			Map<String, String> cp = cache.save(pdfName.getLocaleValue() + ".pdf", pdfByte, 7200);
			distributeCache.put("PrintCheckId:" + cp.get("id"), RequestContext.get().getUserId(), 7200);
			String url = String.format("tempfile/print.do?configKey=%s&id=%s", cp.get("configKey"), cp.get("id"));
			// The client context path is preferred and the tenant's domain URL is the fallback; a
			// slash is inserted only when the base lacks one, so base "ctx" gives
			// "ctx/tempfile/print.do?…".
			String fullPath = RequestContext.get().getClientFullContextPath();
			if (fullPath == null) {
				fullPath = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
			}
			if (fullPath.endsWith("/")) {
				downloadUrl = fullPath + url;
			} else {
				downloadUrl = fullPath + "/" + url;
			}
		}
		return downloadUrl;
	}

	public String createXlsUrl(final List<PrintJob> jobs) {
		return createXlsUrl(jobs, null);
	}

	/**
	 * The file is named after the first job with ".xlsx" appended; the bytes come from the "A"
	 * attachment and may be null when no such attachment exists.
	 */
	public String createXlsUrl(final List<PrintJob> jobs, Map<String, Object> para) {
		byte[] xlsBytes = createCross(jobs, "xls", para);

		PrintJob firstJob = jobs.get(0);

		String formId = null;
		String appId = null;

		if (!firstJob.isSample()) {
			formId = firstJob.getFormId();
			IFormView view = SessionManager.getCurrent().getViewNoPlugin(firstJob.getPageId());
			if (view != null) {
				appId = view.getFormShowParameter().getAppId();
			}
		}
		String downloadUrl = PrintFileUtil.byteToTempUrl(firstJob.getName() + ".xlsx", appId, formId, xlsBytes);
		return downloadUrl;

	}

	/**
	 * A null print type falls through doPrint's non-xls branch, so the output is PDF.
	 */
	public byte[] createCrossPdf(List<PrintJob> jobs) {
		return createCross(jobs, null);
	}

	private byte[] createCross(List<PrintJob> jobs, String printType) {
		return createCross(jobs, printType, null);
	}

	private byte[] createCross(List<PrintJob> jobs, String printType, Map<String, Object> para) {
		changeDefaultPdfSize();
		String taskId = doPrint(null, printType, jobs, para);

		return getFileBytesFromResult(taskId);
	}

	/**
	 * An empty pkId leaves the primary-key list null rather than a one-element list.
	 */
	public byte[] createSinglePdf(String pageId, String formId, String templateId, Object pkId) {
		PrintMetadata meta = tryGetPrintMeta(templateId);

		List<Object> pks = null;
		if (!ObjectUtils.isEmpty(pkId)) {
			pks = Collections.singletonList(pkId);
		}

		final IPrintDataProvider dataProvider = createDataProvider(pageId, formId, meta, pks);
		return createSinglePdf(templateId, dataProvider);
	}

	public byte[] createSinglePdf(String pageId, String formId, String templateId, Object pkId,
			Map<String, Object> workFlowParams) {
		PrintMetadata meta = tryGetPrintMeta(templateId);

		List<Object> pks = null;
		if (!ObjectUtils.isEmpty(pkId)) {
			pks = Collections.singletonList(pkId);
		}

		final IPrintDataProvider dataProvider = createDataProvider(pageId, formId, meta, pks);
		dataProvider.setWorkFlowParams(workFlowParams);
		return createSinglePdf(templateId, dataProvider);
	}

	/**
	 * Bypasses doPrint, so no beforeDoPrint hooks, page limit, storage type or page-separation
	 * settings are applied here; a fresh task id is always generated.
	 */
	public byte[] createSinglePdf(String templateId, IPrintDataProvider dataProvider) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		PrintMetadata meta = tryGetPrintMeta(templateId);

		ExportService expSrv = new ExportService();
		String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
		ExportContext.get().setTaskId(taskId);
		changeDefaultPdfSize();
		// The returned bytes are read back from the stored task result by task id, not from the
		// stream passed here.
		expSrv.exportPdf(meta, dataProvider, ps);

		return getFileBytesFromResult(taskId);
	}

	/**
	 * Applies the tenant's PRT_MAX_ONE_PDFSIZE to the thread's ExportContext when it is numeric;
	 * otherwise the context is left unchanged.
	 */
	private void changeDefaultPdfSize() {

		String onePdfSize = SystemPropertyUtils.getProptyByTenant("PRT_MAX_ONE_PDFSIZE",
				RequestContext.get().getTenantId());
		// 取租户的单个pdf大小配置
		if (StringUtils.isNumeric(onePdfSize)) {
			ExportContext.get().setMaxOnePdfSize(Integer.parseInt(onePdfSize));
		}
	}

	/**
	 * Entry filter expressions limit which entry rows the provider supplies; the downloaded file
	 * is named after the template's localized name.
	 */
	public String createPdfUrl(String pageId, String formId, String templateId, Object billPkId,
			Map<String, List<String>> entryFilterExp) {
		PrintMetadata meta = tryGetPrintMeta(templateId);
		IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
		String appId = view != null ? view.getFormShowParameter().getAppId() : null;

		List<Object> pks = null;
		if (!ObjectUtils.isEmpty(billPkId)) {
			pks = Collections.singletonList(billPkId);
		}

		final IPrintDataProvider dataProvider = createDataProvider(pageId, formId, meta, pks);
		dataProvider.setFilterExps(entryFilterExp);
		final byte[] pdfByte = createSinglePdf(templateId, dataProvider);
		return PrintFileUtil.byteToTempUrl(meta.getName().getLocaleValue() + ".pdf", appId, formId, pdfByte);
	}

	/**
	 * Same as the URL form above, but returns the PDF bytes without uploading them.
	 */
	public byte[] createPdfBytes(String pageId, String formId, String templateId, Object billPkId,
			Map<String, List<String>> entryFilterExp) {
		PrintMetadata meta = tryGetPrintMeta(templateId);

		List<Object> pks = null;
		if (!ObjectUtils.isEmpty(billPkId)) {
			pks = Collections.singletonList(billPkId);
		}

		final IPrintDataProvider dataProvider = createDataProvider(pageId, formId, meta, pks);
		dataProvider.setFilterExps(entryFilterExp);
		final byte[] pdfByte = createSinglePdf(templateId, dataProvider);
		return pdfByte;

	}

	// 批量打印使用
	public boolean createPrintJob(LocaleString pdfName, List<PrintJob> jobs) {

		boolean isSuccess = true;
		// 初始化map key为打印机id , value为打印参数的List
		final Map<Object, List<PrintJob>> groupByPrinterMap = jobs.stream()
				.collect(Collectors.groupingBy(PrintJob::getPrinterId));

		// 循环生成文件并打印
		for (Map.Entry<Object, List<PrintJob>> entry : groupByPrinterMap.entrySet()) {
			final Object printerId = entry.getKey();
			final List<PrintJob> printerJobs = entry.getValue();

			// 模板分组
			Map<Object, List<PrintJob>> grouByTplMap = printerJobs.stream().collect(Collectors.groupingBy(PrintJob::getTemplateId));

			for (Map.Entry<Object, List<PrintJob>> entry2 : grouByTplMap.entrySet()) {
				List<PrintJob> pjGroupByTpl = entry2.getValue();

				// Each printer-and-template group is exported by OldPrintOperationHelper.doPrint,
				// not by this class's doPrint, and may produce several files.
				String taskId = OldPrintOperationHelper.doPrint(null, "pdf", pjGroupByTpl);
				// 获取返回文件路径
				PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
				final List<PrtTaskResult.Attach> attachList = taskResult.getAttach();

				// 遍历获取所有文件路径，每个文件生成一个任务保存数据库
				for (PrtTaskResult.Attach attachDetail : attachList) {
					// Each produced file becomes one print task, with its attach id used as both
					// config key and cache id; &= keeps going after a failure, so the result is
					// true only if every task was saved.
					isSuccess &= createPrintJob(attachDetail.getAttachId(), attachDetail.getAttachId(), attachDetail.getFilePath(),
							new LocaleString(attachDetail.getFileName()), printerId);
				}
			}
		}
		return isSuccess;

	}

	// PrintServiceHelper.createPrintJob(jobs) calls this form; the batch form does not use the name.
	public boolean createPrintJob(List<PrintJob> jobs) {
		return createPrintJob((LocaleString) null, jobs);
	}

	public boolean createPrintJob(String configKey, String cacheId, String filepath, LocaleString jobName,
			Object printerId) {
		return createPrintJob(configKey, cacheId, filepath, jobName, printerId, "pdf");
	}

	public boolean createPrintJob(String configKey, String cacheId, String filepath, LocaleString jobName,
			Object printerId, String printType) {
		return createPrintJob(configKey, cacheId, filepath, jobName, printerId, printType, new Date());
	}

	/**
	 * Returns false when all three file references are empty, when the printer or its print
	 * service is missing, when the printer has no address, or when the save returns nothing.
	 */
	public boolean createPrintJob(String configKey, String cacheId, String filepath, LocaleString jobName,
			Object printerId, String printType, Date dateTime) {

		// 返回标识
		boolean isSuccess = false;

		// 三个都为空则直接返回
		if (StringUtils.isEmpty(configKey) && StringUtils.isEmpty(cacheId) && StringUtils.isEmpty(filepath)) {
			return isSuccess;
		}

		// 从云打印机取printerAddress
		QFilter[] filters = new QFilter[1];
		// The printer id is normalised to a Long via its string form, so "42" and 42 match the
		// same row; null stays null.
		printerId = printerId != null ? Long.valueOf(printerId.toString()) : printerId;
		filters[0] = new QFilter("id", "=", printerId);
		// The cloud printer row supplies both the printer address and the print service reference.
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bos_cloudprinter", filters);
		String printerAddress = "";

		if ((obj) != null && (obj.get("printeraddress")) != null) {
			printerAddress = obj.get("printeraddress").toString();
		}

		final DynamicObject serviceObj = null == obj ? null : (DynamicObject) obj.get("serviceid");

		if (null == serviceObj) {
			log.error("创建打印任务失败:打印服务为空");
			return isSuccess;
		}

		// 判断是否有地址
		if (StringUtils.isNotBlank(printerAddress)) {

			final Object serviceId = serviceObj.getPkValue();

			ORM orm = ORM.create();

			DynamicObject dynamicObject = orm.newDynamicObject("bos_printtask");
			// Each task gets a new id from the bos_printtask sequence and a random UUID as its
			// number; status and enable are stored as the char '1'.
			dynamicObject.set("id", Long.valueOf(orm.genLongId("bos_printtask")));
			dynamicObject.set("name", jobName);
			dynamicObject.set("number", UUID.randomUUID());
			dynamicObject.set("accountid", String.valueOf(RequestContext.get().getAccountId()));
			dynamicObject.set("serviceId", serviceId);
			dynamicObject.set("bsdprinter", obj);
			dynamicObject.set("printeraddress", printerAddress);
			dynamicObject.set("configkey", configKey);
			dynamicObject.set("cacheid", cacheId);
			dynamicObject.set("printstatus", '1');
			dynamicObject.set("filepath", filepath);
			dynamicObject.set("modifytime", dateTime);
			dynamicObject.set("createtime", dateTime);
			dynamicObject.set("enable", '1');
			dynamicObject.set("printtype", printType);
			dynamicObject.set("creator", RequestContext.get().getUserId());
			dynamicObject.set("createtimestamp", System.currentTimeMillis());

			Object[] insertObj = SaveServiceHelper.save(new DynamicObject[] { dynamicObject });

			if (!ObjectUtils.isEmpty(insertObj)) {
				isSuccess = true;
				// 存入分布式缓存 服务id:标识
				String key = "PrintServiceId:" + serviceId;
				Object timerFlag = distributeCache.get(key);
				if (timerFlag != "true") {
					distributeCache.put(key, "true", 7200);
				}
			} else {
				log.error("创建打印任务失败。");
			}

		} else {
			log.error("创建打印任务失败, 打印机地址为空。");
		}
		return isSuccess;
	}

	/**
	 * Builds a provider for the form: report-model forms get a ReportDataProvider, and all others
	 * get a QueryDataProvider limited to pkids.
	 */
	public static IPrintDataProvider createDataProvider(String pageId, String formId, PrintMetadata printMeta,
			List<Object> pkids) {
		// The form metadata is loaded only to read its model type.
		String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
		FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
		IPrintDataProvider provider = null;

		List<Map<String, Object>> pluginMap = new ArrayList<>();
		for (Plugin p : printMeta.getRootAp().getPlugins()) {
			if (p.isEnabled()) {
				Map<String, Object> mp = new HashMap<>(1);
				mp.put("type", p.getType());
				mp.put("className", p.getClassName());
				pluginMap.add(mp);
			}
		}
		PrintServicePluginProxy proxy = null;
		Map<String, Set<String>> customFields = null;
		// The plugin proxy and the custom-field scan are created only when the template has
		// enabled plugins; otherwise both are passed as null.
		if (!pluginMap.isEmpty()) {
			proxy = new PrintServicePluginProxy(pluginMap);
			FieldScanner fieldScanner = new FieldScanner(printMeta);
			customFields = fieldScanner.scanCustomFields();
		}

		Map<String, DynamicObjectType> dtMaps = printMeta.getDynamicObjectTypes();

		// 取克隆后实体类型的所有实体,克隆失败时用原实体类型
		MainEntityType cloneNewType = entityType;
		try {
			// A clone of the entity type supplies the entity types; if cloning fails, the error is
			// logged and the cached type is used.
			cloneNewType = (MainEntityType) entityType.clone();
		} catch (CloneNotSupportedException e) {
			log.error("【打印】克隆失败：" + e);
		}

		// putAll lets the form's entity types replace any template types with the same key.
		dtMaps.putAll(cloneNewType.getAllEntities());

		String modelType = formMeta.getModelType();
		// The model type is compared case-insensitively; report providers never receive pkids.
		if ("ReportFormModel".equalsIgnoreCase(modelType)) {
			provider = new ReportDataProvider(pageId, entityType, customFields, proxy, dtMaps);
		} else {
			provider = new QueryDataProvider(pageId, entityType, customFields, proxy, dtMaps);
			provider.setPkIds(pkids);
		}

		provider.setModelType(modelType);
		// The integration format is a JSON object whose "id" must be a string holding a long;
		// without an integration format the id is 0.
		String inteValue = printMeta.getRootAp().getInteFormat();
		Long pkid = 0L;
		if (inteValue != null) {
			Map<String, Object> inteFormat = SerializationUtils.fromJsonString(inteValue, Map.class);
			pkid = Long.valueOf((String) inteFormat.get("id"));
			provider.setInteFormatId(pkid);
		} else {
			provider.setInteFormatId(pkid);
		}

		return provider;
	}

	/**
	 * A null lookup result is stored too, but because it is null it is looked up again on the next
	 * call.
	 */
	private PrintMetadata tryGetPrintMeta(String templateId) {
		PrintMetadata meta = metaMap.get(templateId);
		if (null == meta) {
			meta = OldPrintTemplateUtil.findOldPrintMetadata(templateId);
			metaMap.put(templateId, meta);
		}
		return meta;
	}

}
