// Stand-in for the host platform's storage kinds of generated print files.
package kd.bos.print.api;

public enum FileStorageType {
    TEMP_FILE("1"), ATTACHMENT_FILE("2");

    private final String code;

    FileStorageType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
