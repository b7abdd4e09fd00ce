/*
 * Connects to a Dropbox account and maps its root folder to CloudFile objects for the
 * CloudProvider interface. initialize must run first. It loads stored credentials, resolves an
 * access token and builds the client field that every other method uses, and it sets enabled only
 * when it succeeds. listFiles turns each Dropbox entry into a CloudFile whose tag keeps the
 * original Metadata. download2, upload2, rename, connect and sync cast that tag back to get paths
 * and revisions. Checked failures in initialize and the two upload methods leave unchecked through
 * rethrow.
 */
package app.cloud2;

import android.content.Context;
import android.text.TextUtils;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxUploader;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.WriteMode;

import app.cloud.CloudFile;
import app.cloud.CloudProvider;
import app.cloud.CloudToken;
import app.cloudauth.DropboxAuthenticator;
import app.log.AppLog;
import app.util.FileUtils2;
import app.util.NameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DropboxAccessor extends CloudProvider {

  /**
   * Null until initialize succeeds; every method below dereferences it.
   */
  private DbxClientV2 client;

  /**
   * Converts the given page and every page after it by following the cursor, so the returned list
   * covers the whole listing; each CloudFile gets folder as parent, which is null when called from
   * listFiles.
   */
  private List listFolderEntries(CloudFile folder, ListFolderResult result)
      throws DbxException {

    List cloudFiles = new ArrayList();

    while (true) {
      for (Metadata metadata : result.getEntries()) {

        // check if skip needed
        boolean folderFlag = metadata instanceof FolderMetadata;

        // Entries for which shouldSkip returns false are left out of the list; the folder flag
        // lets shouldSkip treat folders and files differently.
        if (! shouldSkip(folderFlag, metadata.getName())) {
          continue;
        }

        // continue to build
        CloudFile file = new CloudFile();
        file.setParent(folder);

        // The raw Metadata is kept as the tag; the other methods cast it back to read lower-case
        // paths and revisions.
        file.setTag(metadata);

        if (metadata instanceof FileMetadata) {

          // construct the file object
          FileMetadata fileMetadata = (FileMetadata)metadata;
          file.setName(fileMetadata.getName());
          file.setSize(fileMetadata.getSize());
          file.setHash(fileMetadata.getContentHash());
          // Created time and the revision's modified time both come from the client-modified
          // timestamp, in epoch milliseconds.
          file.setCreatedTime(fileMetadata.getClientModified().getTime());

          // wrap revision
          CloudFile.Revision revision = new CloudFile.Revision();
          revision.setModified(fileMetadata.getClientModified().getTime());
          file.setRevision(revision);

        } else if (metadata instanceof FolderMetadata) {

          // construct the file object
          file.setDirty(true);
          file.setName(((FolderMetadata)metadata).getName());
        }

        cloudFiles.add(file);
      }

      // continue to loop or return the file list
      if (result.getHasMore()) {
        // Each continue call returns the next page with a new cursor, so the loop ends only once
        // getHasMore is false.
        result = client.files().listFolderContinue(result.getCursor());
      } else {
        break;
      }
    }

    return cloudFiles;
  }

  @Override
  public void connect()
      throws DbxException {

    List cloudFiles = listFiles();

    for (Object item : cloudFiles) {

      CloudFile file = (CloudFile)item;
      Metadata metadata = (Metadata)file.getTag();

      try {

        // Only entries whose name ends in "deleted", ignoring case, are removed; for example
        // "notes.deleted" or "X.DELETED" go and "deleted.txt" stays. A failed delete is logged and
        // the loop moves on to the next entry.
        if (StringUtils.endsWithIgnoreCase(metadata.getName(), "deleted")) {
          client.files().deleteV2(metadata.getPathLower());
        }

      } catch (Exception e) {
        AppLog.logException(e);
      }
    }
  }

  @Override
  public void download2(CloudFile remoteFile, File localFile) {

    // Folders and other non-file entries return before the output stream is opened, so localFile
    // is neither created nor truncated.
    Metadata metadata = (Metadata)remoteFile.getTag();

    if (!(metadata instanceof FileMetadata)) {
      return;
    }

    // download the file to local
    FileMetadata fileMetadata = (FileMetadata)metadata;

    try (FileOutputStream outputStream = new FileOutputStream(localFile)) {
      // Fetches the exact revision seen at listing time. Errors are logged and rethrown unchecked,
      // so a failed download does not return normally.
      client.files().download(fileMetadata.getPathLower(), fileMetadata.getRev()).download(outputStream);
    } catch (Exception e) {
      AppLog.logException(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void sync()
      throws DbxException {

    List cloudFiles = listFiles();

    for (Object item : cloudFiles) {

      CloudFile file = (CloudFile)item;
      Metadata metadata = (Metadata)file.getTag();

      try {
        // Deletes every entry of the root listing one at a time; a failed delete is logged and the
        // rest still run.
        client.files().deleteV2(metadata.getPathLower());
      } catch (Exception e) {
        AppLog.logException(e);
      }

      try {
        // Pauses one second after each entry, so ten entries take at least ten seconds.
        Thread.sleep(1000);
      } catch (Exception e) {
        AppLog.logException(e);
      }
    }
  }

  @Override
  public void initialize(Context context) {

    try {

      DropboxAuthenticator authenticator = new DropboxAuthenticator();

      // fetch the credentials
      CloudToken credentials = authenticator.loadCredentials();
      AppLog.logMessage("DropboxAccessor", "initialize, credentials is " + credentials.toString());

      // Incomplete stored credentials are cleared before failing, so the next attempt does not
      // reload them.
      if (credentials.isIncomplete()) {
        authenticator.clearCredentials();
        throw new Exception("Credentials is invalid.");
      }

      // fetch the access token
      String accessToken = authenticator.resolveAccessToken(context, credentials);
      AppLog.logMessage("DropboxAccessor", "access token is " + (TextUtils.isEmpty(accessToken) ? "empty" : "present"));

      // An empty token stops setup before the client is built, leaving client and enabled as they
      // were.
      if (TextUtils.isEmpty(accessToken)) {
        throw new Exception("Access token is empty.");
      }

      // use okhttp3 client to connect to client
      DbxRequestConfig config = DbxRequestConfig.newBuilder("OneJotter")
          .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
          .build();

      // create the client object
      client = new DbxClientV2(config, accessToken);
      // Set only after client has been assigned in this method.
      this.enabled = true;

    } catch (Throwable e) {
      // Any failure, including the two exceptions thrown above, leaves unchecked through rethrow.
      throw rethrow(e);
    }
  }

  @Override
  public List listFiles()
      throws DbxException  {
    // The empty path is the Dropbox root in API v2; only its direct children are listed, not the
    // contents of subfolders.
    return listFolderEntries(null, client.files().listFolder(""));
  }

  @Override
  public void rename(CloudFile remoteFile, String newName) throws DbxException {

    Metadata metadata = (Metadata)remoteFile.getTag();

    // move to a new file
    File dest = new File(NameUtils.getParentName(metadata.getPathLower()), newName);
    // The destination joins the lower-case parent path and newName with java.io.File; if the
    // parent name is "/docs", renaming to "b.txt" moves the entry to "/docs/b.txt".
    client.files().moveV2(metadata.getPathLower(), dest.getPath());
  }

  @Override
  public void upload2(CloudFile remoteFile, File localFile) {

    Metadata metadata = (Metadata)remoteFile.getTag();

    try {

      // start to upload in a session
      DbxUploader uploader = client.files().uploadSessionStart();

      try (OutputStream outputStream = uploader.getOutputStream()) {

        // write the content of file to output stream
        byte[] fileBytes = FileUtils2.readFileBytes(localFile);
        // The whole file is read into memory and written to the session in one piece.
        outputStream.write(fileBytes);

        // prepare the result of uploader
        UploadSessionStartResult startResult = (UploadSessionStartResult) uploader.finish();

        // create a cursor
        UploadSessionCursor cursor = new UploadSessionCursor(startResult.getSessionId(), localFile.length());

        // finish the upload for authorized access token
        client.files()
            .uploadSessionFinish(cursor, CommitInfo.newBuilder(metadata.getPathLower())
                .withClientModified(new Date(remoteFile.getCreatedTime()))
                .withMode(WriteMode.OVERWRITE).build())
            .finish();
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  @Override
  public void prepareUpload(File localFile, CloudFile.Revision revision) {

    // Uses the same session upload as upload2, but the target is the file's name at the root, for
    // example "/backup.zip" where the separator is "/", and the client-modified time comes from
    // revision.
    try {

      // start to upload in a session
      DbxUploader uploader = client.files().uploadSessionStart();

      try (OutputStream outputStream = uploader.getOutputStream()) {

        // write the content of file to output stream
        byte[] fileBytes = FileUtils2.readFileBytes(localFile);
        outputStream.write(fileBytes);

        // prepare the result of uploader
        UploadSessionStartResult startResult = (UploadSessionStartResult) uploader.finish();

        // create a cursor
        UploadSessionCursor cursor = new UploadSessionCursor(startResult.getSessionId(), localFile.length());

        // finish the upload for authorized access token
        client.files()
            .uploadSessionFinish(cursor, CommitInfo.newBuilder(File.separator + localFile.getName())
                .withClientModified(new Date(revision.getModified()))
                .withMode(WriteMode.OVERWRITE).build())
            .finish();
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    // At each call site T is inferred as RuntimeException, so checked exceptions pass without a
    // throws clause. The return type lets callers write throw rethrow(e), so the compiler sees
    // that path end.
    throw (T) throwable;
  }
}
