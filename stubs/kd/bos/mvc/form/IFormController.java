// Stand-in for the host platform's IFormController: a view's controller service.
package kd.bos.mvc.form;

public interface IFormController {
}
