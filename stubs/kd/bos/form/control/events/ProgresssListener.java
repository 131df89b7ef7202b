// Stand-in for the host platform's ProgresssListener: asked for progress by a progress bar.
package kd.bos.form.control.events;



public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
