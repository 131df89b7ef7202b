// Stand-in for the host platform's file services: the attachment file service reads the in-memory
// print file store (PrintFileUtil).
package kd.bos.fileservice;

import java.io.InputStream;

import kd.bos.svc.util.print.PrintFileUtil;

public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    public static class FileService {
        public InputStream getInputStream(String path) {
            InputStream in = PrintFileUtil.getFileInputStream(path, null);
            if (in == null) {
                throw new IllegalArgumentException("no file at " + path);
            }
            return in;
        }
    }
}
