// Stand-in for the host platform's root control of a form or print template: child controls, plug-ins,
// integration format (JSON text with an "id").
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;

public class FormAp extends ContainerAp<Object> {
    private final List<Plugin> plugins = new ArrayList<>();
    private String inteFormat;

    public List<Plugin> getPlugins() { return plugins; }
    public String getInteFormat() { return inteFormat; }
    public void setInteFormat(String inteFormat) { this.inteFormat = inteFormat; }
}
