/*
 * Wraps a Drive file so that lists of them sort with folders first, found by MIME type, and then
 * by title ignoring case. A null title compares as the text "null", because String.valueOf turns
 * it into that string.
 */
package de.quanolin.android.picturecalendar.settings;

public class FileItem implements Comparable<FileItem> {
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private final com.google.api.services.drive.model.File file;

    public FileItem(com.google.api.services.drive.model.File file) {
        this.file = file;
    }

    public com.google.api.services.drive.model.File getFile() {
        return file;
    }

    private boolean isFolder() {
        return FOLDER_MIME_TYPE.equalsIgnoreCase(file.getMimeType());
    }

    @Override
    public int compareTo(FileItem other) {
        if (isFolder() != other.isFolder()) {
            return isFolder() ? -1 : 1;
        }
        return String.valueOf(file.getTitle()).compareToIgnoreCase(String.valueOf(other.file.getTitle()));
    }
}
