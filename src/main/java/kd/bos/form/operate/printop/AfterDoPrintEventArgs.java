/*
 * Carries the context of a finished print operation to IPrintOperatePlugin.afterDoPrintOperation.
 * It holds the form view, an EventOption with task id, operation key and print parameters, and a
 * doNext flag that a plugin can change.
 */
package kd.bos.form.operate.printop;

import java.util.Map;

import kd.bos.form.IFormView;

public class AfterDoPrintEventArgs {
	
	private IFormView formView;
	
	/**
	 * Starts true; only setDoNext changes it.
	 */
	private boolean doNext=true;
	
	private EventOption option;
	
	public AfterDoPrintEventArgs(IFormView formView, EventOption option) {
		super();
		this.formView = formView;
		this.option = option;
	}



	public boolean isDoNext() {
		return doNext;
	}

	public void setDoNext(boolean doNext) {
		this.doNext = doNext;
	}



	public EventOption getOption() {
		return option;
	}



	public IFormView getFormView() {
		return formView;
	}



	/**
	 * Plain holder whose fields stay null until their setters are called.
	 */
	public static class EventOption{
		
		private String taskId;
		private String operateKey;
		private Map<String, Object> printParam;
		public String getOperateKey() {
			return operateKey;
		}
		public void setOperateKey(String operateKey) {
			this.operateKey = operateKey;
		}
		public Map<String, Object> getPrintParam() {
			return printParam;
		}
		public void setPrintParam(Map<String, Object> printParam) {
			this.printParam = printParam;
		}
		public String getTaskId() {
			return taskId;
		}
		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}
		
		
		
	}

	

}
