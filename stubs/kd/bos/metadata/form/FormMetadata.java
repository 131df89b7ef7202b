// Stand-in for the host platform's form metadata: entity id, root control and the flat list of all controls.
// addItem also hangs a control under the container whose id is its parent id.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private String entityId;
    private FormAp rootAp;
    private List<ControlAp<?>> items = new ArrayList<>();

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public FormAp getRootAp() { return rootAp; }
    public void setRootAp(FormAp rootAp) { this.rootAp = rootAp; }
    public List<ControlAp<?>> getItems() { return items; }

    public void addItem(ControlAp<?> item) {
        items.add(item);
        if (rootAp == null && item instanceof FormAp) {
            rootAp = (FormAp) item;
        } else {
            hang(item);
        }
    }

    /** Rebuilds the containers' child lists from the controls' parent ids. */
    public void createIndex() {
        for (ControlAp<?> ap : items) {
            if (ap instanceof ContainerAp) {
                ((ContainerAp<?>) ap).getItems().clear();
            }
        }
        if (rootAp == null) {
            items.stream().filter(a -> a instanceof FormAp).findFirst().ifPresent(a -> rootAp = (FormAp) a);
        }
        for (ControlAp<?> ap : items) {
            if (ap != rootAp) {
                hang(ap);
            }
        }
    }

    private void hang(ControlAp<?> item) {
        if (item.getParentId() == null) {
            return;
        }
        for (ControlAp<?> ap : items) {
            if (ap != item && ap instanceof ContainerAp && Objects.equals(ap.getId(), item.getParentId())) {
                ((ContainerAp<?>) ap).addItem(item);
                return;
            }
        }
    }

    @Override
    public FormMetadata copy() {
        FormMetadata m = (FormMetadata) super.copy();
        m.items = new ArrayList<>(items);
        return m;
    }
}
