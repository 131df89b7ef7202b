// Stand-in for the host platform's designer property-editor plug-in: the OK button ("btnok") calls returnData().
package kd.bos.designer.property;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractPropertyPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control && "btnok".equals(((Control) evt.getSource()).getKey())) {
            returnData();
        }
    }

    protected void returnData() {
    }
}
