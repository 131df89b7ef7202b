/*
 * Hands out a fresh PrintTemplateServiceImpl on each getService call; the factory itself cannot be
 * instantiated.
 */
package kd.bos.template.orgctrl.service;

public class PrintTemplateServiceFactory {

	private PrintTemplateServiceFactory() {

	}

	public static IPrintTemplateService getService() {
		return new PrintTemplateServiceImpl();
	}

}
