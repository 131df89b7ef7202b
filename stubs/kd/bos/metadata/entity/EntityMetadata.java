// Stand-in for the host platform's entity metadata: the flat list of entities and fields. addItem also puts an
// item into the entity whose id is its parent id; the root entity is the first MainEntity.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    private List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() { return items; }

    public void addItem(EntityItem<?> item) {
        items.add(item);
        hang(item);
    }

    public MainEntity getRootEntity() {
        for (EntityItem<?> item : items) {
            if (item instanceof MainEntity) {
                return (MainEntity) item;
            }
        }
        return null;
    }

    public List<Entity<?, ?>> getEntitys() {
        return items.stream().filter(i -> i instanceof Entity).map(i -> (Entity<?, ?>) i).collect(Collectors.toList());
    }

    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (Objects.equals(item.getId(), id)) {
                return item;
            }
        }
        return null;
    }

    /** Rebuilds the entities' item lists from the items' parent ids. */
    public void createIndex() {
        getEntitys().forEach(e -> e.getItems().clear());
        items.forEach(this::hang);
    }

    private void hang(EntityItem<?> item) {
        if (item.getParentId() == null) {
            return;
        }
        EntityItem<?> parent = getItemById(item.getParentId());
        if (parent instanceof Entity && parent != item) {
            ((Entity<?, ?>) parent).addItem(item);
        }
    }

    @Override
    public EntityMetadata copy() {
        EntityMetadata m = (EntityMetadata) super.copy();
        m.items = new ArrayList<>(items);
        return m;
    }
}
