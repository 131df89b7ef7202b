// Stand-in for the host platform's stored user setting: key, user and setting text.
package kd.bos.entity.userconfig;

public class UserConfig {
    private String key;
    private long userId;
    private String setting;

    public UserConfig() {
    }

    public UserConfig(String key, long userId, String setting) {
        this.key = key;
        this.userId = userId;
        this.setting = setting;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public String getSetting() { return setting; }
    public void setSetting(String setting) { this.setting = setting; }
}
