/*
 * Runs a client print preview form for one print task, whose page count is read from a distributed
 * cache and whose rendered pages are fetched one at a time as attachments named by the task id
 * plus a 1-based page number. On creation it shows the first page and restores the user's
 * remembered printer and copy count. The page cache holds the task id, page count and current
 * page, so later clicks can page through images, save settings or send the job to a type "B" cloud
 * printer. Closing the form stops the print task.
 */
package kd.bos.form.plugin.print;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.mservice.form.FormService;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;

/**
 * 打印客户端界面
 */
public class PrintPreviewNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	/**
	 * Shared across sessions; the entry keyed "<taskId>_imagenum" holds the number of rendered
	 * pages for a task.
	 */
	private static final DistributeSessionlessCache distributeCache = AclAdapter
            .getCacheService()
            .getDistributeSessionlessCache("CachePrtRegion");

	public static final String FORM_ID = "bos_clientpreview";
	public static final String PRINTER = "printer";
	public static final String COPY_NUM = "copynum";
	public static final String TASK_ID = "taskId";
	/**
	 * Page label text "current/total", e.g. page 2 of 5 shows "2/5".
	 */
	private static final String pageNumFormat = "%1$s/%2$s";
	/**
	 * Appended to the business form id so each business form keeps its own remembered print
	 * settings per user.
	 */
	private static final String CONFIG_COMMON_SUFFIX = "_printsetting";

	private static final String PAGENUM_LB = "pagenum_lb";
	private static final String PREV_VT = "prev_vt";
	private static final String NEXT_VT = "next_vt";
	private static final String CLIENT_PRINT="clientpreview";
	private static final String SAVE_SETTINGS = "savesettings";
	private static final String IMAGE_AP = "imageap";
	private static final String IMAGE_FLAX = "imageflex";

	

	/**
	 * Page cache keys whose values are strings: the 1-based page now shown, and the total page
	 * count.
	 */
	private static final String CUR_INDEX = "curIndex";
	private static final String ATTACH_NUM = "attachNum";

	public static final String PRINT_JOBS = "printJobs";
	public static final String SHOW_COPY_NUM="showCopyNum";
	public static final String PK_IDS = "pkIds";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit printer = (BasedataEdit) this.getControl(PRINTER);
		printer.addBeforeF7SelectListener(this);
		// "clientprint" is registered as a literal key and handled in click alongside the
		// constants.
		this.addClickListeners(PREV_VT,NEXT_VT,CLIENT_PRINT,SAVE_SETTINGS,"clientprint");
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		Boolean showCopyNum = (Boolean) this.getView().getFormShowParameter().getCustomParam(SHOW_COPY_NUM);
		// The copy count controls are hidden when the caller passes false; the copy value is then
		// forced to 1 further down.
		if(!showCopyNum) {
			getView().setVisible(false, "copynumlabelap","copynumflexap");
		}
		String taskId = String.valueOf(this.getView()
                .getFormShowParameter().getCustomParams().get(TASK_ID));
		
        this.getPageCache().put(TASK_ID, taskId);

		// A missing or zero page count stores "0" and returns early, so no image is drawn, the
		// current page stays unset and remembered settings are not restored.
		String imageNum = distributeCache.get(taskId+"_imagenum");
		//获取附件数量
		if (imageNum == null) {
            this.getPageCache().put(ATTACH_NUM, "0");
			return;
		}
		int attachNum = Integer.parseInt(imageNum);
		if (attachNum == 0) {
            this.getPageCache().put(ATTACH_NUM, "0");
			return;
		}

        this.getPageCache().put(ATTACH_NUM, String.valueOf(attachNum));

		int curIndex = 1;
        // The attachment id is the task id with the page number appended, e.g. task "t" page 1
        // gives "t1"; the first page may wait up to 60 seconds, later pages only 5.
        Tuple<PrtTaskResult, PrtTaskResult.Attach> tuple = PrtTaskResultServiceHelper.loopGetPrtResult(
                getTaskId() + curIndex, 60 * 1000L);
        // If the first page is still not ready, the current page stays unset and the remembered
        // printer and copy count are not applied.
        if (tuple.item2 == null ) {
            return;
        }
        createImageAp(curIndex, tuple.item2.getExtParam());
        this.getPageCache().put(CUR_INDEX, "1");

        Label label = this.getControl(PAGENUM_LB);
        label.setText(String.format(pageNumFormat, 1, attachNum));

		// 获取记忆设置
		Map<String, Object> settingMap = this.getPrintSetting();
		Object printerId = settingMap.get("printerid");
		// A remembered printer is applied only if it still loads as a cloud printer whose group
		// service type is "B", matching the F7 filter below.
		if (printerId != null) {
			// 判断是否为B类型打印机
			DynamicObject cloudPrint = BusinessDataServiceHelper.loadSingleFromCache(
					Long.valueOf(printerId.toString()), "bos_cloudprintmanage");
			if (cloudPrint != null && "B".equals(cloudPrint.getString("group.servicetype"))) {
				this.getModel().setValue(PRINTER, settingMap.get("printerid"));
			}
		}
		Object copyNum = settingMap.get("copyNum");
		if (copyNum != null && showCopyNum) {
			this.getModel().setValue(COPY_NUM, copyNum);
		} else {
			this.getModel().setValue(COPY_NUM, 1);// 默认1份
		}

	}
	/**
	 * Builds the image control for one page, fitting it into 672x532 less 60px side and 20px
	 * top/bottom margins, i.e. 552x492; scale is width over height. Scale 2 gives 552x276, scale
	 * 0.5 gives 246x492. An empty or zero scale leaves the image 0x0.
	 */
	private void createImageAp(int curIndex, String scaleValue) {
        String url = String.format(
                UrlService.getDomainContextUrl() + "/api/print/download.do?attachId=%s",
                getTaskId() + curIndex);
        //672,532
        int maxWidth = 672;
        int maxHeight = 532;
        maxWidth -= 60 * 2;
        maxHeight -= 20 * 2;
        int width = 0;
        int height = 0;

        if(!StringUtils.isEmpty(scaleValue)){
        	//根据传递过来的宽高比计算宽高
        	double  scale=Double.parseDouble(scaleValue);
        	if(scale!=0){
        	if(scale>1){
        		height = (int)(maxWidth/scale);
        		width = maxWidth;
        	}else{
        		width = (int)(maxHeight*scale);
        		height = maxHeight;
        	}
        	}
        }
        ImageAp imageAp = new ImageAp();
        imageAp.setKey("imageap");
        imageAp.setImageKey(url);
        imageAp.setWidth(new LocaleString(width + "px"));
        imageAp.setHeight(new LocaleString(height + "px"));
        imageAp.setClickable(true);
        Container container = this.getControl(IMAGE_FLAX);
        // Removing the old control first keeps a single "imageap" in the container when paging.
        container.deleteControls("imageap");
        container.addControls(Collections.singletonList(imageAp.createControl()));
    }

	/**
	 * The image control is added at runtime, so it is supplied here as an Image with this plugin
	 * as click listener; that click opens the picture viewer in click.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		if(IMAGE_AP.equals(e.getKey())) {
			Image image = new Image();
			image.setKey(IMAGE_AP);
			image.setView(this.getView());
	        image.addClickListener(this);
			e.setControl(image);
		}
	}

	/**
	 * Returns an empty immutable map when the user has nothing saved, so callers that add keys
	 * copy it first.
	 */
	private Map<String, Object> getPrintSetting() {
		// 获取记忆设置
		String settingData = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), this.getSettingKey());
		if (settingData != null) {
			return SerializationUtils.fromJsonString(settingData, Map.class);
		}
		return Collections.emptyMap();
	}

	private String getSettingKey() {
		return this.getView().getFormShowParameter().getCustomParam("bizFormId")+CONFIG_COMMON_SUFFIX;
	}


	@Override
	public void click(EventObject evt) {
		Button button = (Button) evt.getSource();
		String key = button.getKey();

		if (NEXT_VT.equals(key)) {
			// The next page is capped at the page count held in the page cache.
			viewImage(nextPage(this.getAttachNum()));//下一页
		} else if (PREV_VT.equals(key)) {
			viewImage(prePage());
		} else if(SAVE_SETTINGS.equals(key)){
			if(!validateSettings()){
				return;
			}
			Integer copyNum = (Integer) getModel().getValue(COPY_NUM);
			DynamicObject printer = (DynamicObject) getModel().getValue(PRINTER);
			// Starting from the stored map keeps keys this form does not edit, such as
			// "printlang".
			Map<String, Object> settingMap = new HashMap<>(this.getPrintSetting());
			if (copyNum != null) {
				settingMap.put("copyNum", copyNum);
			}
			Object printerId = null;
			if (printer != null) {
				printerId = printer.getPkValue();
			}
			// The printer id is written even when null, which clears a previously remembered
			// printer.
			settingMap.put("printerid", printerId);
			UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), getSettingKey(),
					SerializationUtils.toJsonString(settingMap));
			this.getView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "PrintPreviewNewPlugin_0", "bos-noteprint", new Object[0]));
		} else if(IMAGE_AP.equals(key)){
			// The viewer index is 0-based while the stored current page is 1-based.
			getView().showPictureView(getSrcs(),Integer.parseInt(getPageCache().get("curIndex")) - 1);
		}else if("clientprint".equals(key)){
			//客户端打印
			if(!validateSettings()) {
    			return;
    		}
			PrintOperationHelper.PrintOperateParam param = new PrintOperationHelper.PrintOperateParam();
			DynamicObject printer;
			if ((printer = (DynamicObject) this.getModel().getValue(PrintPreviewNewPlugin.PRINTER)) == null){
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint", new Object[0]));
				return;
			}
			// The printer's primary key is cast to Long; a cloud printer that cannot be resolved
			// from it gets the same "choose a printer" tip.
			param.setPrinterId((Long)printer.getPkValue());
			PrintClientUtil.CloudPrinter cloudPrint ;
			if(param.getPrinterId() == null ||
					(cloudPrint=PrintClientUtil.getCloudPrinter(param.getPrinterId()))==null){
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint", new Object[0]));
				return;
			}

			// Offline or busy printers stop the print before any job is sent.
			PrintClientUtil.PrinterStatus printerStatus = PrintClientUtil.printerStatus(cloudPrint.getServiceN(),
					cloudPrint.getPrinterName(), cloudPrint.getServiceType());
			if (PrintClientUtil.PrinterStatus.offline == printerStatus) {
				this.getView().showTipNotification(
						ResManager.loadKDString("打印客户端不在线。", "ClientPreview_3", "bos-noteprint", new Object[0]));
				return;
			} else if (PrintClientUtil.PrinterStatus.busy == printerStatus) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前打印机繁忙，请稍后再试。", "ClientPreview_9", "bos-noteprint", new Object[0]));
				return;
			}
			List<Object> pkIds;
			if ((pkIds=(List<Object>)this.getView().getFormShowParameter().getCustomParam(PrintPreviewNewPlugin.PK_IDS)) != null){
				param.setPkIds(pkIds);
			}

			String curLang = RequestContext.get().getLang().toString();
			Map<String,Object> printSettings = getPrintSetting();
			// A remembered print language overrides the request language when it is not blank.
			String printLangStr = (String)printSettings.get("printlang");
			if(StringUtils.isNotBlank(printLangStr)){
				curLang=printLangStr;
			}
			param.setLang(curLang);


			Object printJobs = this.getView().getFormShowParameter().getCustomParam(PrintPreviewNewPlugin.PRINT_JOBS);
			if (printJobs != null) {
				// Print jobs arrive from the caller as a JSON string and are turned back into
				// PrintJob objects.
				param.setPrintJobs(SerializationUtils.fromJsonStringToList(printJobs.toString(),PrintJob.class));
			}
			String bizFormId = (String)this.getView().getFormShowParameter().getCustomParam("bizFormId");
			param.setFormId(bizFormId);

			Object copyNum = this.getModel().getValue(COPY_NUM);
			if(copyNum ==null){
				param.setCopyNum(1);
			}else{
				param.setCopyNum(Integer.parseInt(copyNum.toString()));
			}

			OperationResult operationResult = PrintOperationHelper.doPrintOperation(this.getView(), param);
			// On success the parent form shows the message and receives this view's actions before
			// this form closes; the log entry is written after closing.
			if(operationResult.isSuccess()){
				String parentPageId = this.getView().getFormShowParameter().getParentPageId();
				IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
				parentView.showSuccessNotification(operationResult.getMessage());
				this.getView().sendFormAction(parentView);
				this.getView().close();

				FormService formService  = ServiceFactory.getService(FormService.class);
				String appId=formService.getAppId(bizFormId);
				PrintOpLogUtils.addLog(appId, FORM_ID,
						String.format(ResManager.loadKDString("单据%s", "PrintPreviewNewPlugin_2", "bos-noteprint", new Object[0]),bizFormId), PrintOpLogMsgEnum.PRINT_SUCEESS);
			}
		}

	}

	/**
	 * Requires a printer and a copy count from 1 to 100 inclusive; each failure shows a tip and
	 * returns false.
	 */
	private boolean validateSettings() {
		Object printerId = getModel().getValue(PRINTER);
		if(printerId == null) {
			this.getView()
			.showTipNotification(ResManager.loadKDString("请选择打印机。", "Print_9", "bos-noteprint", new Object[0]));
			return false;
		}
		Integer copyNum = (Integer) getModel().getValue(COPY_NUM);
		if (copyNum > 100 || copyNum < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("份数超出最大范围[1,100]。", "PrintPreviewNewPlugin_1", "bos-noteprint", new Object[0]));
			return false;
		}
		return true;
	}


	/**
	 * Waits up to 5 seconds for the page; if it is not ready, the image, label and current page
	 * are left unchanged.
	 */
	private void viewImage(int curIndex){
		Label label = (Label) this.getControl(PAGENUM_LB);
		int attachNum = this.getAttachNum();
        Tuple<PrtTaskResult, PrtTaskResult.Attach> tuple = PrtTaskResultServiceHelper.loopGetPrtResult(
                getTaskId() + curIndex, 5 * 1000L);
        if (tuple.item2 != null) {
            createImageAp(curIndex, tuple.item2.getExtParam());
            label.setText(String.format(pageNumFormat, curIndex, attachNum));
            this.getPageCache().put(CUR_INDEX, Integer.toString(curIndex));
        }
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		BosPrintService service = ServiceFactory.getService(BosPrintService.class);
		// Closing the preview, whether after printing or not, asks the print service to stop this
		// task.
		service.stopPrint(String.valueOf(getTaskId()));
	}


	private String getTaskId() {
		return this.getPageCache().get(TASK_ID);
	}

	private int getAttachNum() {
		return Integer.parseInt(this.getPageCache().get(ATTACH_NUM));
	}

	/**
	 * One download URL per page, pages 1 to the page count, in the same attachment id form used
	 * for single images.
	 */
	private String[] getSrcs() {
		int attachNum = getAttachNum();
		String[] srcs = new String[attachNum];
		String taskId = getTaskId();
		for (int i = 0; i < attachNum; i++) {
			srcs[i] = String.format(
					UrlService.getDomainContextUrl() + "/api/print/download.do?attachId=%s", taskId + (i + 1));
		}
		return srcs;
	}

	/**
	 * Moves forward one page but never past size: at page 3 of 5 returns 4, at 5 of 5 stays 5. An
	 * unset current page counts as 0, giving 1.
	 */
	private int nextPage(int size) {
		String index = this.getPageCache().get(CUR_INDEX);
		if (index == null) {
			index = "0";
		}
		int curIndex = Integer.parseInt(index);
		if (curIndex < size) {
			curIndex++;
		}
		return curIndex;
	}

	/**
	 * Moves back one page but not below 1: page 3 returns 2, page 1 stays 1. An unset current page
	 * counts as 0 and returns 0.
	 */
	private int prePage() {
		String index = this.getPageCache().get(CUR_INDEX);
		if (index == null) {
			index = "0";
		}
		int curIndex = Integer.parseInt(index);
		if (curIndex > 1) {
			curIndex--;
		}
		return curIndex;
	}


	/**
	 * Restricts the printer picker list to service type "B" printers visible to the current org,
	 * and its group tree to type "B" groups.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		IDataEntityProperty property = evt.getProperty();
		if (PRINTER.equals(property.getName())) {
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bos_cloudprintmanage", RequestContext.get().getOrgId());
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(new QFilter("group.servicetype", "=", "B"));//B类型打印机
			qFilters.add(orgFilter);
			formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("servicetype", "=", "B"));
		}
	}
}
