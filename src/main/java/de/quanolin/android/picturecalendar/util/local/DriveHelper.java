package de.quanolin.android.picturecalendar.util.local;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class DriveHelper {

    /**
     * The root URL the Drive client talks to: the setting PREFS_DRIVE_ROOT_URL, by default Google's.
     */
    public static String getRootUrl(Context context) {
        // The prefs file name must match the one the rest of the app writes PREFS_DRIVE_ROOT_URL
        // into, or the default is always used.
        return context.getSharedPreferences("PictureCalenderWidgetPrefs", Context.MODE_PRIVATE)
                .getString("PREFS_DRIVE_ROOT_URL", com.google.api.services.drive.Drive.DEFAULT_ROOT_URL);
    }

    /**
     * Create a new Folder with the given name and the given parent
     * @param service the Drive API instance
     * @param name the name of the folder to be created
     * @param description the description of the folder to be created
     * @param parentId the id of the parent (existing) folder, or NULL when folder should be created on top level
     * @return the created folder file, or null on error
     */
    public static com.google.api.services.drive.model.File createFolder(com.google.api.services.drive.Drive service, String name, String description,
            String parentId) {
        com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
        file.setTitle(name);
        file.setDescription(description);
        file.setMimeType("application/vnd.google-apps.folder");
        // An empty parent id is treated like null, so the folder is created on top level.
        if ((parentId != null) && (parentId.length() > 0)) {
            file.setParents(Arrays.asList(new com.google.api.services.drive.model.ParentReference()
                                         .setId(parentId)));
        }
        // Any IOException from the insert is swallowed and reported to the caller only as a null
        // return.
        try {
            file = service.files().insert(file).execute();
            return file;
        } catch (IOException e) {
            System.out.println("An error occured: " + e);
            return null;
        }
    }

    /**
     * Read Content of a given file.
     *
     * @param file
     * the path of the file to read
     * @return the file content as String, or null
     */
    public static String readFileAsString(Context context, String file) {

        String returnString;
        FileInputStream fIn = null;
        InputStreamReader isr = null;
        char[] inputBuffer;

        // Reads in 2048-char chunks with the platform default charset; any exception, including a
        // missing file, yields null.
        try {
            fIn = new FileInputStream(file);
            isr = new InputStreamReader(fIn);
            inputBuffer = new char[2048];
            int charRead;
            StringBuilder inBuffer = new StringBuilder();

            while (((charRead = isr.read(inputBuffer)) != -1)) {
                inBuffer.append(inputBuffer, 0, charRead);
            }
            returnString = inBuffer.toString();
            fIn.close();

        } catch (Exception e) {
            Log.e("DriveUtils",
                         "Exception on reading file with name " + file + ", error: " + e.getMessage());
            try {
                if (fIn != null) fIn.close();
            } catch (IOException closeException) {
            }
            return null;
        }
        return returnString;
    }

    /**
     * Insert a new Permission for the specified email and role.
     *
     * @param service        Drive Service object for drive API access
     * @param fileId         ID of file to insert permission for
     * @param emailAddress   User's email address
     * @param role           Role for the new permission. Valid values are (reader, writer, owner).
     * @param permissionType Type for new permission.
     *                       Valid values are (user, group, domain, anyone).
     * @param emailMessage   the message of the notification email; null is sent as an empty string
     * @param withLink       Whether the link is required for this permission.
     * @return The inserted permission, or null on failure.
     */
    public static com.google.api.services.drive.model.Permission insertPermission(com.google.api.services.drive.Drive service,
                                                String fileId,
                                                String emailAddress,
                                                String role,
                                                String permissionType,
                                                String emailMessage,
                                                boolean withLink) {
        // A null or empty address returns null before any API call is made.
        if((emailAddress == null) || (emailAddress.length() == 0)) {
            return null;
        }

        com.google.api.services.drive.model.Permission newPermission = new com.google.api.services.drive.model.Permission();
        newPermission.setValue(emailAddress);
        newPermission.setRole(role);
        newPermission.setType(permissionType);
        newPermission.setWithLink(Boolean.valueOf(withLink));
        // Null is replaced by an empty string so the request always carries a message value.
        String msgSent = emailMessage == null ? "" : emailMessage;
        try {
            return service
                    .permissions()
                    .insert(fileId, newPermission)
                    .setEmailMessage(msgSent)
                    .execute();
        } catch (IOException e) {
            Log.e("DriveUtils", "Error inserting Permission for email " + emailAddress + ": " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Retrieve the name of a file: its original file name, falling back to its title when that is null.
     *
     * @param file the file of which the name should be extracted.
     * @return the file name or null when neither is set
     */
    public static String getFileName(com.google.api.services.drive.model.File file) {
        // The original file name wins over the title whenever it is non-null, even if it is empty.
        return file.getOriginalFilename() != null ? file.getOriginalFilename() : file.getTitle();
    }
}
