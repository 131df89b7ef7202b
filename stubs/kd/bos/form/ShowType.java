// Stand-in for the host platform's ShowType: the ways a form opens.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, InContainer, Floating, InCurrentForm
}
