// Stand-in for the host platform's entity metadata (head, entry, sub-entry): holds its own items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<T, U> extends EntityItem<T> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() { return items; }

    public void addItem(EntityItem<?> item) { items.add(item); }
}
