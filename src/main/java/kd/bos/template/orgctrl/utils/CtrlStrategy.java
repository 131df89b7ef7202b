/*
 * Maps each control strategy to the string code that getValue returns; for example, GLOBAL gives
 * "5".
 */
package kd.bos.template.orgctrl.utils;

/**
 * 控制策略
 * 
 *
 */
public enum CtrlStrategy {
	/**
	 * 集团控制
	 */
	GLOBAL("5"),
	/**
	 * 自由
	 */
	FREE("2"),
	/**
	 * 原创建组织唯一
	 */
	PRIVATE("7");
	/**
	 * 值
	 */
	private String value;
	
	private CtrlStrategy(String value){
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	

}
