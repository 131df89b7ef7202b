// Stand-in for the report engine's font mapper: maps any AWT font to a font iText can draw with
// (a TrueType font found on the machine, else built-in Helvetica).
package com.kingdee.bos.ctrl.print.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.lowagie.text.pdf.BaseFont;

public class PrintFontMapper {
    private static final String[] DIRS = {"/usr/share/fonts", "/usr/local/share/fonts", "C:/Windows/Fonts", "/Library/Fonts"};
    private static final String[] PREFERRED = {"simsun", "wqy", "notosanscjk", "notoserifcjk", "droidsansfallback", "dejavusans.ttf"};
    private static BaseFont cached;

    public static PrintFontMapper createInstance() {
        return new PrintFontMapper();
    }

    public BaseFont awtToPdf(java.awt.Font font) {
        return getDefaultFont();
    }

    public static synchronized BaseFont getDefaultFont() {
        if (cached == null) {
            cached = load();
        }
        return cached;
    }

    /** Path of the TrueType font used, or null when Helvetica is used. */
    public static String findFontFile() {
        List<File> all = new ArrayList<>();
        for (String d : DIRS) {
            collect(new File(d), all, 0);
        }
        for (String p : PREFERRED) {
            for (File f : all) {
                String n = f.getName().toLowerCase();
                if (n.endsWith(".ttf") && (p.endsWith(".ttf") ? n.equals(p) : n.replace("-", "").contains(p))) {
                    return f.getPath();
                }
            }
        }
        for (File f : all) {
            if (f.getName().toLowerCase().endsWith(".ttf")) {
                return f.getPath();
            }
        }
        return null;
    }

    private static void collect(File dir, List<File> out, int depth) {
        File[] fs = dir.listFiles();
        if (fs == null || depth > 4) {
            return;
        }
        for (File f : fs) {
            if (f.isDirectory()) {
                collect(f, out, depth + 1);
            } else {
                out.add(f);
            }
        }
    }

    private static BaseFont load() {
        String path = findFontFile();
        try {
            if (path != null) {
                return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            }
        } catch (Exception ignore) {
            // fall back below
        }
        try {
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
        } catch (Exception e) {
            throw new IllegalStateException("no font available", e);
        }
    }
}
