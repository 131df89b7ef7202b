// Stand-in for the host platform's ISV service: answers the current developer identity, which the host (test) sets.
package kd.bos.isv;

public class ISVService {
    private static volatile ISVInfo current = new ISVInfo("", "");

    public static ISVInfo getISVInfo() {
        return current;
    }

    public static void setISVInfo(ISVInfo info) {
        current = info;
    }
}
