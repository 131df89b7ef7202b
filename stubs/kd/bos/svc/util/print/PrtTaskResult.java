// Stand-in for the host platform's print task result: the files a print task produced.
package kd.bos.svc.util.print;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a print task's id, status, disk type and produced files; a new result starts with status
 * "finished", disk type "0" and an empty list that PrtTaskResultServiceHelper.addAttach appends to
 * directly.
 */
public class PrtTaskResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String taskId;
    private String status = "finished";
    private String diskType = "0";
    private List<Attach> attach = new ArrayList<>();

    public PrtTaskResult() {
    }

    public PrtTaskResult(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getDiskType() { return diskType; }
    public void setDiskType(String diskType) { this.diskType = diskType; }
    public List<Attach> getAttach() { return attach; }
    public void setAttach(List<Attach> attach) { this.attach = attach; }

    /** One produced file; source "A" marks a file made by the print engine. */
    public static class Attach implements Serializable {
        private static final long serialVersionUID = 1L;
        private String attachId;
        private String fileName;
        private String filePath;
        private String source = "A";
        private String extParam;

        public Attach() {
        }

        public Attach(String attachId, String fileName, String filePath) {
            this.attachId = attachId;
            this.fileName = fileName;
            this.filePath = filePath;
        }

        public String getAttachId() { return attachId; }
        public void setAttachId(String attachId) { this.attachId = attachId; }
        public String getFileName() { return fileName; }
        public void setFileName(String fileName) { this.fileName = fileName; }
        public String getFilePath() { return filePath; }
        public void setFilePath(String filePath) { this.filePath = filePath; }
        public String getSource() { return source; }
        public void setSource(String source) { this.source = source; }
        public String getExtParam() { return extParam; }
        public void setExtParam(String extParam) { this.extParam = extParam; }
    }
}
