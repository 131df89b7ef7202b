// Stand-in for the host platform's ProgressEvent: a progress bar asks for the progress.
package kd.bos.form.control.events;

import java.util.*;

public class ProgressEvent extends EventObject {
    private int progress;

    public ProgressEvent(Object source, int progress) {
        super(source);
        this.progress = progress;
    }

    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
}
