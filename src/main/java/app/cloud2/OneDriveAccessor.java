/*
 * Keeps files in the special approot folder of the signed-in user's OneDrive through the Microsoft
 * Graph SDK, as a CloudProvider. initialize must succeed first, because it resolves an access
 * token and builds graphClient, which the other methods use. listFiles reads every page of
 * approot's children and wraps each kept DriveItem in a CloudFile whose tag holds that DriveItem.
 * download2, rename, upload2, connect and sync take the item id from that tag. Uploads open a
 * Graph upload session and send the local file in 5 MiB chunks.
 */
package app.cloud2;

import android.content.Context;
import android.text.TextUtils;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.microsoft.graph.models.DriveItemUploadableProperties;
import com.microsoft.graph.models.FileSystemInfo;
import com.microsoft.graph.models.Folder;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequest;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.tasks.LargeFileUploadTask;

import app.util.FileUtils2;
import app.util2.EmptyUtils;
import app.log.AppLog;
import app.cloud.CloudProvider;
import app.cloud.CloudFile;
import app.cloud.CloudToken;
import app.cloudauth.MicrosoftAuthenticator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;

public class OneDriveAccessor extends CloudProvider {

	private GraphServiceClient graphClient;

	/**
	 * Adds this page's items, then fetches the next page and recurses, stopping when getNextPage
	 * gives no builder. With three pages, the first is passed in and two more GET requests follow,
	 * one recursion level per page.
	 */
	private void appendPages(DriveItemCollectionPage page, List itemList) {
		List<DriveItem> items = page.getCurrentPage();
		if (!EmptyUtils.isNull(items)) {
			itemList.addAll(items);
		}
		DriveItemCollectionRequestBuilder builder = (DriveItemCollectionRequestBuilder) page.getNextPage();
		if (EmptyUtils.isNull(builder)) {
			return;
		}
		appendPages(((DriveItemCollectionRequest) builder.buildRequest()).get(), itemList);
	}

	/**
	 * Keeps items for which shouldSkip returns true and copies the name, the size, the eTag as
	 * hash, and the file-system created and modified times as epoch milliseconds. The parent is
	 * stored as given and is null when called from listFiles.
	 */
	private List toFileEntries(CloudFile parent, List driveItems) {
		List files = new ArrayList();
		for (Object object : driveItems) {
			DriveItem item = (DriveItem) object;
			// An item counts as a folder only when its folder facet is set.
			boolean isDir = item.folder instanceof Folder;
			if (shouldSkip(isDir, item.name)) {
				CloudFile cloudFile = new CloudFile();
				cloudFile.setParent(parent);
				cloudFile.setTag(item);
				cloudFile.setName(item.name);
				cloudFile.setSize(item.size);
				cloudFile.setHash(item.eTag);
				cloudFile.setCreatedTime(item.fileSystemInfo.createdDateTime.toInstant().toEpochMilli());
				cloudFile.setModifiedTime(item.fileSystemInfo.lastModifiedDateTime.toInstant().toEpochMilli());
				cloudFile.setDirectory(item.folder instanceof Folder);

				// The same times are also kept as a revision; if building it throws, the error is
				// logged and the entry is still added without one.
				try {
					FileSystemInfo info = item.fileSystemInfo;
					CloudFile.Revision revision = new CloudFile.Revision();
					revision.setCreated(info.createdDateTime.toInstant().toEpochMilli());
					revision.setModified(info.lastModifiedDateTime.toInstant().toEpochMilli());
					cloudFile.setRevision(revision);
				} catch (Exception e) {
					AppLog.logException(e);
				}

				files.add(cloudFile);
			}
		}
		return files;
	}

	/**
	 * Deletes each listed entry whose name ends with "deleted" in any case, such as note.deleted
	 * or NOTE.DELETED; a failed delete is logged and the loop goes on.
	 */
	@Override
	public void connect() {
		List<CloudFile> cloudFileList = listFiles();
		for (CloudFile cloudFile : cloudFileList) {
			DriveItem driveItem = (DriveItem) cloudFile.getTag();
			try {
				if (StringUtils.endsWithIgnoreCase(driveItem.name, "deleted")) {
					graphClient.me().drive().items(driveItem.id).buildRequest().delete();
				}
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Errors are logged and rethrown unchecked, so a failed download does not return normally.
	 */
	@Override
	public void download2(CloudFile file, File dest) {
		DriveItem driveItem = (DriveItem) file.getTag();
		// try-with-resources closes the content stream on both success and failure.
		try (InputStream stream = graphClient.me().drive().items(driveItem.id).content().buildRequest().get()) {
			// copyStreamToFile logs a failed copy and returns null, leaving a partial file.
			if (FileUtils2.copyStreamToFile(stream, dest) == null) {
				throw new IOException("Download failed: " + driveItem.name);
			}
			return;
		} catch (Exception e) {
			AppLog.logException(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deletes each entry that listFiles returns, one per second. The pause follows each successful
	 * delete, the last one included; a failed delete is logged and skips the pause.
	 */
	@Override
	public void sync() {
		List<CloudFile> cloudFileList = listFiles();
		for (CloudFile cloudFile : cloudFileList) {
			DriveItem driveItem = (DriveItem) cloudFile.getTag();
			try {
				graphClient.me().drive().items(driveItem.id).buildRequest().delete();
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
					AppLog.logException(e);
				}
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Throws IOException before graphClient is built when the credentials are incomplete or no
	 * token resolves; enabled is set only at the end, once the client exists.
	 */
	@Override
	public void initialize(Context context) throws IOException {
		MicrosoftAuthenticator authenticator = new MicrosoftAuthenticator();
		CloudToken credentials = authenticator.loadCredentials();
		AppLog.logMessage("OneDriveAccessor", "initialize, credentials is " + credentials.toString());
		if (credentials.isIncomplete()) {
			authenticator.clearCredentials();
			throw new IOException("Credentials is invalid.");
		}
		String accessToken;
		accessToken = authenticator.resolveAccessToken(context, credentials);
		AppLog.logMessage("OneDriveAccessor", "access token is " + (TextUtils.isEmpty(accessToken) ? "empty" : "present"));
		if (TextUtils.isEmpty(accessToken)) {
			throw new IOException("Access token is empty.");
		}
		// The HTTP client and the SDK each get a provider that returns the captured token only
		// when the request host contains "Graph" in any case, and an empty string for other hosts.
		// The token stays fixed for this client, and nothing here refreshes it.
		graphClient = GraphServiceClient.builder().httpClient(HttpClients.createDefault(new IAuthenticationProvider() {
			private String graphHost = "Graph";

			@Override
			public CompletableFuture getAuthorizationTokenAsync(URL url) {
				if (StringUtils.containsIgnoreCase(url.getHost(), graphHost)) {
					return CompletableFuture.completedFuture(accessToken);
				}
				return CompletableFuture.completedFuture("");
			}
		})).authenticationProvider(new IAuthenticationProvider() {
			private String graphHost = "Graph";

			@Override
			public CompletableFuture getAuthorizationTokenAsync(URL url) {
				CompletableFuture future = new CompletableFuture();
				if (StringUtils.containsIgnoreCase(url.getHost(), graphHost)) {
					future.complete(accessToken);
				} else {
					future.complete("");
				}
				return future;
			}
		}).buildClient();
		enabled = true;
	}

	/**
	 * Lists approot with a null parent, since approot is the root of this provider's files.
	 */
	@Override
	public List listFiles() {
		List driveItems = new ArrayList();
		appendPages(graphClient.me().drive().special("approot").children().buildRequest().get(), driveItems);
		return toFileEntries(null, driveItems);
	}

	/**
	 * Patches the item with a DriveItem that carries only the new name.
	 */
	@Override
	public void rename(CloudFile file, String newName) {
		DriveItem driveItem = (DriveItem) file.getTag();
		DriveItem newItem = new DriveItem();
		newItem.name = newName;
		graphClient.me().drive().items(driveItem.id).buildRequest().patch(newItem);
	}

	/**
	 * Replaces the content of the existing item named by the tag. The session is created on that
	 * item's id, with the local file's name and the CloudFile's created and modified times given
	 * in UTC. The zone fixes only the offset written; the instant stays the same.
	 */
	@Override
	public void upload2(CloudFile cloudFile, File localFile) throws IOException {
		FileSystemInfo fileSystemInfo = new FileSystemInfo();
		fileSystemInfo.createdDateTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(cloudFile.getCreatedTime()), ZoneId.of("UTC"));
		fileSystemInfo.lastModifiedDateTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(cloudFile.getModifiedTime()), ZoneId.of("UTC"));

		DriveItem driveItem = (DriveItem) cloudFile.getTag();
		DriveItemUploadableProperties properties = new DriveItemUploadableProperties();
		properties.name = localFile.getName();
		properties.fileSystemInfo = fileSystemInfo;
		DriveItemCreateUploadSessionParameterSet parameterSet = DriveItemCreateUploadSessionParameterSet.newBuilder().withItem(properties).build();
		UploadSession session = graphClient.me()
				.drive()
				.items(driveItem.id)
				.createUploadSession(parameterSet)
				.buildRequest()
				.post();
		try (FileInputStream stream = new FileInputStream(localFile)) {
			// stream.available() on a fresh FileInputStream is used as the total length. Chunks
			// are 5 * 1024 * 1024 = 5,242,880 bytes, so a 12 MiB file goes up as 5, 5 and 2 MiB.
			LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<>(session, graphClient, stream, stream.available(), DriveItem.class);
			largeFileUploadTask.upload(5 * 1024 * 1024, new ArrayList());
		}
	}

	@Override
	public void prepareUpload(File localFile, CloudFile.Revision dest) throws IOException {
		FileSystemInfo fileSystemInfo = new FileSystemInfo();
		fileSystemInfo.createdDateTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(dest.getCreated()), ZoneId.of("UTC"));
		fileSystemInfo.lastModifiedDateTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(dest.getModified()), ZoneId.of("UTC"));

		DriveItemUploadableProperties properties = new DriveItemUploadableProperties();
		properties.name = localFile.getName();
		properties.fileSystemInfo = fileSystemInfo;
		DriveItemCreateUploadSessionParameterSet parameterSet = DriveItemCreateUploadSessionParameterSet.newBuilder().withItem(properties).build();
		UploadSession uploadSession = graphClient.me()
				.drive()
				.special("approot")
				.children(localFile.getName())
				.createUploadSession(parameterSet)
				.buildRequest()
				.post();
		try (FileInputStream stream = new FileInputStream(localFile)) {
			int chunkSize = 1024 * 1024 * 5;
			LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<>(uploadSession, graphClient, stream, stream.available(), DriveItem.class);
			largeFileUploadTask.upload(chunkSize, new ArrayList());
		}
	}
}
