// Stands in for the upload library's notification settings. The app never starts an upload
// through the library (its upload-progress code has no caller), so the settings go nowhere.
package net.gotev.uploadservice;

public class UploadNotificationConfig {

    public UploadNotificationConfig setIcon(int iconResourceID) {
        return this;
    }

    public UploadNotificationConfig setTitle(String title) {
        return this;
    }

    public UploadNotificationConfig setInProgressMessage(String message) {
        return this;
    }

    public UploadNotificationConfig setCompletedMessage(String message) {
        return this;
    }

    public UploadNotificationConfig setErrorMessage(String message) {
        return this;
    }

    public UploadNotificationConfig setAutoClearOnSuccess(boolean clear) {
        return this;
    }

    public UploadNotificationConfig setClearOnAction(boolean clear) {
        return this;
    }

    public UploadNotificationConfig setRingToneEnabled(boolean enabled) {
        return this;
    }
}
