// Stand-in for the host platform's metadata base: a plain bean (id, key = number, name, app, ISV, model type).
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractMetadata implements Cloneable {
    private String id;
    private String key;
    private LocaleString name;
    private String bizappId;
    private String isv;
    private String modelType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }

    /** A shallow copy, so a caller that changes what it read does not change the registered metadata. */
    public AbstractMetadata copy() {
        try {
            return (AbstractMetadata) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
