// Stand-in for the host platform's MobileFormPosition: where a mobile form pops up.
package kd.bos.bill;

public enum MobileFormPosition {
    Top, Middle, Bottom
}
