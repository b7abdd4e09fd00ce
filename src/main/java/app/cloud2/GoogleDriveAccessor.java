/*
 * Stores and reads files in the Google Drive app-data folder and maps them to CloudFile objects
 * for CloudProvider. initialize builds the drive field, through Play Services sign-in when that is
 * available and otherwise from a stored access token, and it must run before any other call.
 * listFiles pages through the app-data space. toCloudFiles then keeps each Drive File as the
 * CloudFile tag, which connect, sync, download2, rename and upload2 cast back to get the file id.
 * Timestamps travel as string custom properties named creation_date and modification_date; the
 * upload methods write them and parseTimestamps reads them.
 */
package app.cloud2;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.http.javanet.NetHttpTransport;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import com.google.api.client.json.gson.GsonFactory;

import app.play.PlayServices;

import app.cloud.CloudFile;
import app.cloud.CloudProvider;
import app.cloud.CloudToken;
import app.cloudauth.GoogleAuthenticator;
import app.log.AppLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

public class GoogleDriveAccessor extends CloudProvider {

  /**
   * Both constants name the app-data scope, one as a sign-in Scope and one as the collection that
   * the account credential takes.
   */
  public static final Scope appDataScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
  public static final Collection appDataScopes = Collections.singleton("https://www.googleapis.com/auth/drive.appdata");

  /**
   * Null until initialize succeeds.
   */
  private Drive drive;

  /**
   * Parses both properties as decimal strings. A missing or empty value leaves that field at its
   * default. Any exception, such as a non-numeric value, is logged, and the fields set before it
   * are kept.
   */
  private CloudFile.Revision parseTimestamps(Map properties) {

    CloudFile.Revision revision = new CloudFile.Revision();

    try {

      String creationDateValue = (String)properties.get("creation_date");

      if (!TextUtils.isEmpty(creationDateValue)) {
        // creation_date is held in the revision's size field, and toCloudFiles reads it back from
        // there.
        revision.setSize(Long.parseLong(creationDateValue));
      }

      String modificationDateValue = (String)properties.get("modification_date");

      if (!TextUtils.isEmpty(modificationDateValue)) {
        revision.setModified(Long.parseLong(modificationDateValue));
      }

    } catch (Exception e) {
      AppLog.logException(e);
    }

    return revision;
  }

  private List toCloudFiles(CloudFile folder, List drives) {

    List<CloudFile> files = new ArrayList<>();

    for (Object object : drives) {

      File drive = (File)object;

      // check if skip for folders
      String mimeType = drive.getMimeType();
      // Drive marks folders only by this mime type; the flag feeds shouldSkip, and entries for
      // which shouldSkip returns false are not converted.
      boolean folderFlag = StringUtils.equalsIgnoreCase("application/vnd.google-apps.folder", mimeType);

      if (! shouldSkip(folderFlag, drive.getName())) {
        continue;
      }

      CloudFile file = new CloudFile();
      file.setParent(folder);

      file.setTag(drive);
      file.setName(drive.getName());
      // The web view link is stored as the download URL; download2 does not use it and fetches the
      // content by id instead.
      file.setDownloadUrl(drive.getWebViewLink());

      // assign the mime type
      file.setId(mimeType);

      if (StringUtils.equalsIgnoreCase("application/vnd.google-apps.folder", mimeType)) {

        // only need to mark the folder as dirty
        file.setDirty(true);

      } else {

        // wrap the revision
        CloudFile.Revision revision = parseTimestamps(drive.getProperties());

        file.setSize(drive.getSize());
        file.setHash(drive.getMd5Checksum());
        // Paired with upload2. modifiedTime comes from creation_date and createdTime from
        // modification_date, and upload2 writes them back under the same keys. A modifiedTime of
        // 1000 therefore becomes creation_date "1000", then revision size 1000, then modifiedTime
        // 1000 again.
        file.setModifiedTime(revision.getSize());
        file.setCreatedTime(revision.getModified());

        file.setRevision(revision);
      }

      files.add(file);
    }

    return files;
  }

  @Override
  public void connect()
      throws IOException {

    List cloudFiles = listFiles();

    for (Object item : cloudFiles) {

      CloudFile file = (CloudFile)item;
      File drive = (File)file.getTag();

      try {

        // Removes only files whose name ends in "deleted", ignoring case; a failed delete is
        // logged and the loop moves on to the next file.
        if (StringUtils.endsWithIgnoreCase(drive.getName(), "deleted")) {
          this.drive.files().delete(drive.getId()).execute();
        }

      } catch (Exception e) {
        AppLog.logException(e);
      }
    }
  }

  @Override
  public void download2(CloudFile remoteFile, java.io.File localFile) throws IOException {

    // The id from the listing tag selects the file; the content streams into localFile, and the
    // stream is closed even when the download throws.
    File drive = (File)remoteFile.getTag();

    // download the file to local
    try (FileOutputStream outputStream = new FileOutputStream(localFile)) {
      // Downloads the file content. Failures propagate to the caller.
      this.drive.files().get(drive.getId()).executeMediaAndDownloadTo(outputStream);
    }
  }

  @Override
  public void sync()
      throws IOException {

    List cloudFiles = listFiles();

    for (Object item : cloudFiles) {

      CloudFile file = (CloudFile)item;
      File drive = (File)file.getTag();

      try {
        // Deletes every listed file by id; a failure is logged and the remaining files are still
        // tried.
        this.drive.files().delete(drive.getId()).execute();
      } catch (Exception e) {
        AppLog.logException(e);
      }

      try {
        // Pauses one second after each file, so ten files take at least ten seconds.
        Thread.sleep(1000);
      } catch (Exception e) {
        AppLog.logException(e);
      }
    }
  }

  @Override
  public void initialize(Context context) {

    try {

      // build the credentials and the drive object
      if (PlayServices.isAvailable(context)) {

        // Uses the account last signed in through Google Sign-In; the account credential gets
        // tokens for the app-data scope on its own.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, appDataScopes);
        credential.setSelectedAccount(account.getAccount());

        // build the drive object
        NetHttpTransport transport = new NetHttpTransport.Builder().build();
        GsonFactory transportFactory = GsonFactory.getDefaultInstance();

        // Each request the Drive client builds is passed to the account credential, which sets up
        // its authorization before it is sent.
        drive = new Drive.Builder(transport, transportFactory, new HttpRequestInitializer() {

          @Override
          public void initialize(HttpRequest initializer) throws IOException {
            credential.initialize(initializer);
          }

        }).setApplicationName("OneJotter").build();
        enabled = true;

      } else {

        // Without Play Services, a stored token is used instead. Incomplete credentials are
        // cleared and rejected, and an empty access token is rejected, before any client is built.
        GoogleAuthenticator authenticator = new GoogleAuthenticator();

        // fetch the credentials
        CloudToken credentials = authenticator.loadCredentials();
        AppLog.logMessage("GoogleDriveAccessor", "initialize, credentials is " + credentials.toString());

        if (credentials.isIncomplete()) {
          authenticator.clearCredentials();
          throw new Exception("Credentials is invalid.");
        }

        // fetch the access token
        String accessToken = authenticator.resolveAccessToken(context, credentials);
        AppLog.logMessage("GoogleDriveAccessor", "access token is " + (TextUtils.isEmpty(accessToken) ? "empty" : "present"));

        if (TextUtils.isEmpty(accessToken)) {
          throw new Exception("Access token is empty.");
        }

        // build the drive object
        NetHttpTransport transport = new NetHttpTransport.Builder().build();
        GoogleCredential credential = new GoogleCredential();

        credential.setAccessToken(accessToken).createScoped(appDataScopes);
        GsonFactory transportFactory = GsonFactory.getDefaultInstance();

        drive = new Drive.Builder(transport, transportFactory, credential).setApplicationName("OneJotter").build();
        enabled = true;
      }

    } catch (Throwable e) {
      // Any failure, including those thrown above, leaves unchecked through rethrow, and enabled
      // stays unchanged.
      throw rethrow(e);
    }
  }

  @Override
  public List listFiles()
      throws IOException {

    List drives = new ArrayList();
    // Fields "*" requests every file field, including the properties and checksum that
    // toCloudFiles reads; the space limits results to the app-data folder.
    Drive.Files.List files = this.drive.files().list().setFields("*").setSpaces("appDataFolder");

    // iterate and populate the list of files
    do {

      // Each execute fetches one page for the current page token.
      FileList result = (FileList)files.execute();

      for (File drive : result.getFiles()) {

        // Files with no name are dropped before conversion.
        if (TextUtils.isEmpty(drive.getName())) {
          continue;
        }

        drives.add(drive);
      }

      // The next-page token drives the loop; the last page has no token, and TextUtils.isEmpty
      // treats that null as empty, which ends the loop.
      files.setPageToken(result.getNextPageToken()).setSpaces("appDataFolder");

    } while (!TextUtils.isEmpty(files.getPageToken()));

    // convert the files to the cloud file objects
    return toCloudFiles(null, drives);
  }

  @Override
  public void rename(CloudFile remoteFile, String newName) throws IOException {

    File drive = (File)remoteFile.getTag();

    // prepare a file object with the new name
    File newDrive = new File();

    newDrive.setName(newName);
    // Only the name is sent in the update, so the file's content stays as it is.
    this.drive.files().update(drive.getId(), newDrive).execute();
  }

  @Override
  public void upload2(CloudFile remoteFile, java.io.File backup) throws IOException {

    File drive = (File)remoteFile.getTag();

    // prepare the parameters
    Map properties = new HashMap();
    // Written under the same keys that toCloudFiles reads, so the two times round-trip unchanged.
    properties.put("creation_date", Long.toString(remoteFile.getModifiedTime()));
    properties.put("modification_date", Long.toString(remoteFile.getCreatedTime()));

    // prepare a http file object from backup path
    File newDrive = new File();

    newDrive.setName(backup.getName());
    newDrive.setMimeType("application/zip");
    newDrive.setProperties(properties);

    // prepare a http content from backup path
    FileContent mediaContent = new FileContent("application/zip", backup);
    // Replaces the metadata and content of the existing file by id, so the file keeps its id.
    this.drive.files().update(drive.getId(), newDrive, mediaContent).execute();
  }

  @Override
  public void prepareUpload(java.io.File backup, CloudFile.Revision revision) throws IOException {

    /* delete the existing file if exists */

    // escape the name for use inside a quoted query literal
    String escapedName = backup.getName().replace("\\", "\\\\").replace("'", "\\'");

    // Backslashes are doubled before quotes are escaped. In the other order, the backslash added
    // before each quote would itself be doubled. For example, a'b becomes a\'b inside the query
    // literal. The query matches non-trashed app-data files with exactly this name.
    FileList result = (FileList)this.drive.files().list()
        .setSpaces("appDataFolder").setFields("*")
        .setQ("'appDataFolder' in parents and name = '" + escapedName + "' and trashed = false")
        .execute();

    List drives = result.getFiles();

    AppLog.logMessage("GoogleDriveAccessor", "query, result size is " + drives.size());
    for (Object object : drives) {
      File drive = (File)object;
      AppLog.logMessage("GoogleDriveAccessor", "delete, file name is " + drive.getName());
      // Each match is deleted before the new copy is created, so a successful run replaces those
      // files with one new file; a delete that throws stops the method before any upload.
      this.drive.files().delete(drive.getId()).execute();
    }

    /* upload the backup file in the app data folder */

    // prepare the parameters
    Map properties = new HashMap();
    // creation_date comes from the revision's size field and modification_date from its modified
    // time, which are the fields parseTimestamps fills from those keys.
    properties.put("creation_date", Long.toString(revision.getSize()));
    properties.put("modification_date", Long.toString(revision.getModified()));

    // prepare a http file object from backup path
    File drive = new File();

    // The app-data parent places the new file where listFiles and the query above search.
    drive.setParents(Collections.singletonList("appDataFolder"));
    drive.setName(backup.getName());
    drive.setMimeType("application/zip");
    drive.setProperties(properties);

    // prepare a http content from backup path
    FileContent mediaContent = new FileContent("application/zip",  backup);
    // Fields "*" makes the response carry the created file's full metadata, which is not kept.
    this.drive.files().create(drive, mediaContent).setFields("*").execute();
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    // At each call site T is inferred as RuntimeException, so checked exceptions pass without a
    // throws clause, and callers can write throw rethrow(e).
    throw (T) throwable;
  }
}
