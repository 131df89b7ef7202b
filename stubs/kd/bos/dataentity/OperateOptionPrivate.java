// Stand-in for the host platform's default operation options.
package kd.bos.dataentity;

public class OperateOptionPrivate extends OperateOption {
}
