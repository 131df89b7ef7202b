// Stand-in for the host platform's IMobileView: marks a mobile form view.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
