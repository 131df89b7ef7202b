// Stand-in for the report engine's bundled fonts: answers a plain AWT font of the asked name; the
// drawable PDF font comes from PrintFontMapper.
package com.kingdee.bos.ctrl.swing;

public class KDFont {
    public static java.awt.Font loadFontFromJAR(String name, int style, int size) {
        return new java.awt.Font(name, style, size);
    }
}
