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

import g7.a_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Cloud provider for a WebDAV server. All files sit in one folder formed from the drive URL and
 * the app's remote folder name.
 */
public class WebDavAccessor extends CloudProvider {

  private g7.b webDavClient = new h7.b();
  private DriveEntity driveEntity;

  public WebDavAccessor(DriveEntity driveEntity) {
    this.driveEntity = driveEntity;
  }

  /**
   * Builds CloudFile entries for the listed folder. Each entry keeps the resource as its tag and
   * its server URL as the download URL.
   */
  private List collectFiles(CloudFile parent, String url) throws IOException {
    List fileList = new ArrayList();
    List<a_2> resourceList = webDavClient.g(url);
    // Only the last path segment is compared, so a child with the same name as the folder is
    // dropped as well.
    File folderFile = new File(new URL(url).getPath());
    for (a_2 resource : resourceList) {
      // 200 = HTTP OK; the listed folder itself is skipped
      if (200 == resource.B() && (!TextUtils.equals(folderFile.getName(), resource.y()))) {
        // Entries are kept only when shouldSkip returns true.
        if (shouldSkip(resource.E(), resource.y())) {
          CloudFile cloudFile = new CloudFile();
          cloudFile.setParent(parent);
          cloudFile.setTag(resource);
          cloudFile.setName(resource.y());
          cloudFile.setContentType(resource.o());
          cloudFile.setSize(resource.n());
          cloudFile.setHash(resource.t());
          cloudFile.setModifiedTime(resource.w().getTime());
          cloudFile.setDirectory(resource.E());
          cloudFile.setDownloadUrl(WebDavPaths.getUrl(driveEntity, resource));
          fileList.add(cloudFile);
        }
      }
    }
    return fileList;
  }

  /**
   * Deletes each item whose name ends with "deleted", ignoring case. Failures are logged per item
   * and the loop continues.
   */
  @Override
  public void removeDeleted() throws IOException {
    List<CloudFile> fileList = listFiles();
    for (CloudFile cloudFile : fileList) {
      a_2 resource = (a_2) cloudFile.getTag();
      try {
        resource.y();
        if (StringUtils.endsWithIgnoreCase(resource.y(), "deleted")) {
          webDavClient.c(WebDavPaths.getUrl(driveEntity, resource));
        }
      } catch (Exception e) {
        AppLog.logException(e);
      }
    }
  }

  @Override
  public void download2(CloudFile file, File dest) throws MalformedURLException {
    String path = WebDavPaths.getUrl(driveEntity, (a_2) file.getTag());
    // The URL is encoded before the request. Errors are logged, not thrown.
    try (InputStream is = webDavClient.get(WebDavPaths.encodeUrl(path));) {
      FileUtils2.copyStreamToFile(is, dest);
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

  @Override
  public void removeAll() throws IOException {
    List<CloudFile> fileList = listFiles();
    for (CloudFile cloudFile : fileList) {
      a_2 resource = (a_2) cloudFile.getTag();
      try {
        webDavClient.c(WebDavPaths.getUrl(driveEntity, resource));
      } catch (Exception e) {
        AppLog.logException(e);
      }
    }
  }

  @Override
  public void initialize(Context context) throws IOException {
    webDavClient.a(driveEntity.getAccount(), driveEntity.getPassword());
    // StringUtils.join inserts no separator, so the two parts must supply the slash between them.
    String url = StringUtils.join(driveEntity.getUrl(), NoteFiles.getRemoteFolder());
    if (!webDavClient.f(url)) {
      webDavClient.b(url);
    }
    enabled = true;
  }

  @Override
  public List listFiles() throws IOException {
    String url = StringUtils.join(driveEntity.getUrl(), NoteFiles.getRemoteFolder());
    return collectFiles(null, url);
  }

  @Override
  public void rename(CloudFile file, String newName) throws IOException {
    String source = WebDavPaths.getUrl(driveEntity, (a_2) file.getTag());
    // Only the last segment changes, so the item stays in its parent folder.
    String dest = StringUtils.join(WebDavPaths.getParentUrl(driveEntity, (a_2) file.getTag()), "/", newName);
    webDavClient.d(source, dest, true);
  }

  @Override
  public void upload2(CloudFile cloudFile, File localFile) throws IOException {
    webDavClient.e(cloudFile.getDownloadUrl(), localFile, cloudFile.getContentType());
  }

  @Override
  public void uploadToRoot(File file, CloudFile.Revision dest) throws IOException {
    String url = StringUtils.join(driveEntity.getUrl(), NoteFiles.getRemoteFolder(), "/", file.getName());
    // Root uploads are always sent as application/zip and named after the local file.
    webDavClient.e(url, file, "application/zip");
  }
}
