// Stand-in for the host platform's multi-language text field metadata.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends TextField {
}
