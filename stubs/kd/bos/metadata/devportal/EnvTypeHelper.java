// Stand-in for the host platform's environment helper: the stand-in is never a deployment environment.
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
    public static boolean isDeploying() {
        return false;
    }
}
