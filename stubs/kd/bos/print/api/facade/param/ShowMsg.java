// Stand-in for the host platform's facade message shown to the user.
package kd.bos.print.api.facade.param;

public class ShowMsg {
    private ShowMsgEnum type;
    private String msg;

    public ShowMsg() {
    }

    public ShowMsg(ShowMsgEnum type, String msg) {
        this.type = type;
        this.msg = msg;
    }

    public ShowMsgEnum getType() { return type; }
    public void setType(ShowMsgEnum type) { this.type = type; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
}
