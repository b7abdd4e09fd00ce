/*
 * Serves as a CloudProvider over a WebDAV server given by a DriveEntity's URL, account and
 * password. The sync methods work inside one remote folder, the drive URL joined with
 * NoteFiles.getRemoteFolder(). The browser methods walk the server from the drive URL itself and
 * keep opened folders on a stack. Each CloudFile carries its DavResource as tag, from which
 * WebDavPaths rebuilds the URL for delete, download and rename.
 */
package app.cloud2;

import android.content.Context;
import android.text.TextUtils;

import com.telvira.android.entity.DriveEntity;

import app.util.NoteFiles;
import app.util.FileUtils2;
import app.cloud.CloudProvider;
import app.cloud.CloudFile;
import app.log.AppLog;
import app.webdav.WebDavPaths;

import app.dav.client.DavClient;
import app.dav.client.DavResource;
import app.dav.client.impl.DavClientImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class WebDavAccessor extends CloudProvider {

  private DavClient webDavClient = new DavClientImpl();
  private DriveEntity driveEntity;

  public WebDavAccessor(DriveEntity driveEntity) {
    this.driveEntity = driveEntity;
  }

  /**
   * Keeps entries with status 200 whose name differs from the last segment of the url's path,
   * which drops the folder itself; for .../notes, any entry named notes is left out. Of these,
   * only entries for which shouldSkip returns true become CloudFiles.
   */
  private List collectFiles(CloudFile parent, String url) throws IOException {
    List fileList = new ArrayList();
    List<DavResource> resourceList = webDavClient.list(url);
    File folderFile = new File(new URL(url).getPath());
    for (DavResource resource : resourceList) {
      // 200 = HTTP OK; the listed folder itself is skipped
      if (200 == resource.getStatusCode() && (!TextUtils.equals(folderFile.getName(), resource.getName()))) {
        if (shouldSkip(resource.isDirectory(), resource.getName())) {
          CloudFile cloudFile = new CloudFile();
          cloudFile.setParent(parent);
          cloudFile.setTag(resource);
          cloudFile.setName(resource.getName());
          cloudFile.setContentType(resource.getContentType());
          cloudFile.setSize(resource.getContentLength());
          cloudFile.setHash(resource.getEtag());
          cloudFile.setModifiedTime(resource.getModified().getTime());
          cloudFile.setDirectory(resource.isDirectory());
          // This download URL is the target that upload2 writes to.
          cloudFile.setDownloadUrl(WebDavPaths.getUrl(driveEntity, resource));
          fileList.add(cloudFile);
        }
      }
    }
    return fileList;
  }

  /**
   * Deletes each listed entry whose name ends with "deleted" in any case; a failed delete is
   * logged and the loop goes on.
   */
  @Override
  public void connect() throws IOException {
    List<CloudFile> fileList = listFiles();
    for (CloudFile cloudFile : fileList) {
      DavResource resource = (DavResource) cloudFile.getTag();
      try {
        resource.getName();
        if (StringUtils.endsWithIgnoreCase(resource.getName(), "deleted")) {
          webDavClient.delete(WebDavPaths.getUrl(driveEntity, resource));
        }
      } catch (Exception e) {
        AppLog.logException(e);
      }
    }
  }

  @Override
  public void download2(CloudFile file, File dest) throws MalformedURLException {
    String path = WebDavPaths.getUrl(driveEntity, (DavResource) file.getTag());
    // The URL is encoded before the request. Errors are logged and rethrown unchecked, so a
    // failed download does not return normally.
    try (InputStream is = webDavClient.get(WebDavPaths.encodeUrl(path));) {
      if (FileUtils2.copyStreamToFile(is, dest) == null) {
        throw new IOException("Download failed: " + path);
      }
    } catch (Exception e) {
      AppLog.logException(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Deletes each entry that listFiles returns, logging a failure and going on to the next.
   */
  @Override
  public void sync() throws IOException {
    List<CloudFile> fileList = listFiles();
    for (CloudFile cloudFile : fileList) {
      DavResource resource = (DavResource) cloudFile.getTag();
      try {
        webDavClient.delete(WebDavPaths.getUrl(driveEntity, resource));
      } catch (Exception e) {
        AppLog.logException(e);
      }
    }
  }

  /**
   * StringUtils.join with several arguments adds no separator, so the slash between the drive URL
   * and the remote folder must come from one of them. The folder is created when missing, and
   * enabled is set only if no step threw.
   */
  @Override
  public void initialize(Context context) throws IOException {
    webDavClient.setCredentials(driveEntity.getAccount(), driveEntity.getPassword());
    String url = StringUtils.join(driveEntity.getUrl(), NoteFiles.getRemoteFolder());
    if (!webDavClient.exists(url)) {
      webDavClient.createDirectory(url);
    }
    enabled = true;
  }

  @Override
  public List listFiles() throws IOException {
    String url = StringUtils.join(driveEntity.getUrl(), NoteFiles.getRemoteFolder());
    return collectFiles(null, url);
  }

  /**
   * Moves the resource to its parent URL plus "/" plus the new name.
   */
  @Override
  public void rename(CloudFile file, String newName) throws IOException {
    String source = WebDavPaths.getUrl(driveEntity, (DavResource) file.getTag());
    String dest = StringUtils.join(WebDavPaths.getParentUrl(driveEntity, (DavResource) file.getTag()), "/", newName);
    webDavClient.move(source, dest, true);
  }

  /**
   * Writes to the CloudFile's download URL with its own content type, so the CloudFile must come
   * from collectFiles or listFolder, which set that URL.
   */
  @Override
  public void upload2(CloudFile cloudFile, File localFile) throws IOException {
    webDavClient.put(cloudFile.getDownloadUrl(), localFile, cloudFile.getContentType());
  }

  /**
   * Puts the local file into the remote folder under its own name as application/zip.
   */
  @Override
  public void prepareUpload(File file, CloudFile.Revision dest) throws IOException {
    String url = StringUtils.join(driveEntity.getUrl(), NoteFiles.getRemoteFolder(), "/", file.getName());
    webDavClient.put(url, file, "application/zip");
  }

  /** Folders opened in the file browser, the latest on top. */
  private final Stack<CloudFile> stack = new Stack<>();

  /**
   * Sets only the credentials for the file browser; unlike initialize, it does not check the
   * remote folder or set enabled.
   */
  public void login(Context context) {
    webDavClient.setCredentials(driveEntity.getAccount(), driveEntity.getPassword());
  }

  public List<CloudFile> listRoot() throws IOException {
    return listFolder(null, driveEntity.getUrl());
  }

  public List<CloudFile> listChildren(CloudFile folder) throws IOException {
    return listFolder(folder, folder.getPath());
  }

  /** Every entry of the folder but the folder itself, for the file browser. */
  private List<CloudFile> listFolder(CloudFile parent, String url) throws IOException {
    List<CloudFile> fileList = new ArrayList<>();
    // Trailing slashes are removed from both paths before comparing, so /dav/notes/ and /dav/notes
    // both match and the listed folder is dropped. The URL is encoded for the request but not for
    // this path.
    String folderPath = new URL(url).getPath();
    for (DavResource resource : webDavClient.list(WebDavPaths.encodeUrl(url))) {
      if (200 == resource.getStatusCode() && !StringUtils.equals(StringUtils.removeEnd(folderPath, "/"), StringUtils.removeEnd(resource.getPath(), "/"))) {
        // Browser entries pass no shouldSkip filter, keep no hash, and take the modified date as
        // their created time.
        CloudFile cloudFile = new CloudFile();
        cloudFile.setParent(parent);
        cloudFile.setTag(resource);
        cloudFile.setName(resource.getName());
        cloudFile.setContentType(resource.getContentType());
        cloudFile.setSize(resource.getContentLength());
        cloudFile.setCreatedTime(resource.getModified().getTime());
        cloudFile.setDirectory(resource.isDirectory());
        cloudFile.setDownloadUrl(WebDavPaths.getUrl(driveEntity, resource));
        fileList.add(cloudFile);
      }
    }
    return fileList;
  }

  /**
   * Delegates to download2, so a failure is rethrown unchecked.
   */
  public void downloadFile(CloudFile file, File dest) throws MalformedURLException {
    download2(file, dest);
  }

  public void deleteFile(CloudFile file) throws IOException {
    webDavClient.delete(WebDavPaths.encodeUrl(file.getPath()));
  }

  public void push(CloudFile folder) {
    stack.push(folder);
  }

  /**
   * Returns the live stack, so a caller's changes alter this browser's state.
   */
  public Stack<CloudFile> getStack() {
    return stack;
  }

  public void clearStack() {
    stack.clear();
  }
}
