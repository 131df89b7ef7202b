/*
 * Hook run after a print operation; the default method does nothing.
 */
package kd.bos.form.operate.printop;

public interface IPrintOperatePlugin {
	
	 default void afterDoPrintOperation(AfterDoPrintEventArgs args) {};

}
