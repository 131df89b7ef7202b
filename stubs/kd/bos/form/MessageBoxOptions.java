// Stand-in for the host platform's MessageBoxOptions: button sets of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
