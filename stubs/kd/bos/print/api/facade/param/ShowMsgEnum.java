// Stand-in for the host platform's kinds of facade messages.
package kd.bos.print.api.facade.param;

public enum ShowMsgEnum {
    SUCCESS, ERROR, TIP
}
