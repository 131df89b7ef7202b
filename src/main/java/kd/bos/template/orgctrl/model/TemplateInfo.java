/*
 * Plain holder of a template's id, name and type string; the setters store values as given and
 * never check the type against any set of codes.
 */
package kd.bos.template.orgctrl.model;

/**
 * 打印模板信息：type 为 "A" 表示旧模板，"B" 表示新模板
 */
public class TemplateInfo {
    private String id;
    private String name;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
