// Stand-in for the host platform's environment helper: deploying only while the host (a test) says so.
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
    private static volatile boolean deploying;

    public static boolean isDeploying() {
        return deploying;
    }

    public static void setDeploying(boolean value) {
        deploying = value;
    }
}
