// Stand-in for the host platform's developer (ISV) identity: id and name.
package kd.bos.isv;

public class ISVInfo {
    private String id;
    private String name;

    public ISVInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }
}
