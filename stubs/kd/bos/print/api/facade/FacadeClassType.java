// Stand-in for the host platform's kinds of registered print facades.
package kd.bos.print.api.facade;

public enum FacadeClassType {
    PRINT_SERVICE
}
