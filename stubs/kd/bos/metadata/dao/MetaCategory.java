// Stand-in for the host platform's metadata category: form (layout, print template) or entity.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
