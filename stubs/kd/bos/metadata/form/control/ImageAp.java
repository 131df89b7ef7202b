// Stand-in for the host platform's image control metadata: image key, size, clickable; creates the runtime image control by key.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Image;
import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp<Image> {
    private String imageKey;
    private LocaleString width;
    private LocaleString height;
    private boolean clickable;

    public String getImageKey() { return imageKey; }
    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public LocaleString getHeight() { return height; }
    public void setHeight(LocaleString height) { this.height = height; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }

    public Image createControl() {
        Image image = new Image();
        image.setKey(getKey());
        image.setUrl(imageKey);
        if (width != null) image.setProperty("width", width.getLocaleValue());
        if (height != null) image.setProperty("height", height.getLocaleValue());
        return image;
    }
}
