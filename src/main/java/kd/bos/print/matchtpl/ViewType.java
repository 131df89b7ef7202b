/*
 * Lists six view kinds a print can be issued from, with no behaviour of their own.
 */
package kd.bos.print.matchtpl;

import kd.sdk.annotation.SdkPublic;

/**
 * 视图类型
 */
@SdkPublic
public enum ViewType {
	BILL, LIST, REPORT, MOBILE, MOBILE_LIST, OTHER
}
