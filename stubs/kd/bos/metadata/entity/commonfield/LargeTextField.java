// Stand-in for the host platform's large text field metadata.
package kd.bos.metadata.entity.commonfield;

public class LargeTextField extends TextField {
}
