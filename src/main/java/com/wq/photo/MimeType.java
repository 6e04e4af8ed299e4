/*
 * Groups file-name suffixes by media type as enum constants that share one interface, so isMatch
 * can test a name against any such enum's values() array. Matching is by exact suffix, so only the
 * upper-case and lower-case spellings listed here match, and a mixed-case name such as "clip.Mp4"
 * does not.
 */
package com.wq.photo;

public class MimeType {

    public interface MimeTypeInterface {
        String getMimeType();
    }

    public enum MP4 implements MimeTypeInterface {
        MP4_UPPER(".MP4"), MP4_LOWER(".mp4");
        private final String mime;
        MP4(String mime) {
            this.mime = mime;
        }
        @Override
        public String getMimeType() {
            return mime;
        }
    }

    public enum GIF implements MimeTypeInterface {
        GIF_UPPER(".GIF"), GIF_LOWER(".gif");
        private final String mime;
        GIF(String mime) {
            this.mime = mime;
        }
        @Override
        public String getMimeType() {
            return mime;
        }
    }

    public enum PNG implements MimeTypeInterface {
        PNG_UPPER(".PNG"), PNG_LOWER(".png");
        private final String mime;
        PNG(String mime) {
            this.mime = mime;
        }
        @Override
        public String getMimeType() {
            return mime;
        }
    }

    public enum JPEG implements MimeTypeInterface {
        /**
         * JPEG covers both the four-letter and three-letter extensions, so JPEG.values() matches
         * "a.jpeg" and "b.JPG".
         */
        JPEG_UPPER(".JPEG"), JPEG_LOWER(".jpeg"), JPG_UPPER(".JPG"), JPG_LOWER(".jpg");
        private final String mime;
        JPEG(String mime) {
            this.mime = mime;
        }
        @Override
        public String getMimeType() {
            return mime;
        }
    }

    /**
     * Stops at the first suffix the name ends with; for example "photo.JPG" against JPEG.values()
     * fails on the first two suffixes and matches on the third. An empty array returns false
     * without touching fileName.
     */
    public static boolean isMatch(MimeTypeInterface[] mimeTypeList, String fileName) {
        boolean match = false;
        for (MimeTypeInterface mimeColumn : mimeTypeList) {
            if (fileName.endsWith(mimeColumn.getMimeType())) {
                match = true;
                break;
            }
        }
        return match;
    }

}
