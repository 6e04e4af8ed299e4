// Stands in for the upload library's service. No upload ever runs through it here (see
// UploadNotificationConfig), so there is nothing to stop.
package net.gotev.uploadservice;

public class UploadService {
    public static void stopUpload(String uploadId) {
    }
}
