/*
 * Unpacks zip archives with Apache Commons Compress, either from a file through its random-access
 * ZipFile or from a forward-only stream. Both methods resolve each entry under the target
 * directory and skip any entry whose canonical path falls outside it. They create the missing
 * parent folders, copy each file entry with writeStreamToFile, and return the Files they list.
 * Errors are logged, and extraction continues or returns what was gathered.
 */
package app.archive;

import app.log.AppLog;
import app.util2.EmptyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipExtractor {
	
	/* 将输入流写入文件 */
	private void writeStreamToFile(InputStream inputStream, File file) {	
		// Unlike ZipCompressor's copy of this method, write failures are only logged, so the
		// callers here go on to the next entry.
		try {
			if(file.exists())
				file.delete();
			file.createNewFile();
		} catch (Exception e) {
			AppLog.logException(e);
		}
		//使用缓存
		byte [] buffer = new byte [3072];
		int i = 0;
		try(FileOutputStream outputStream = new FileOutputStream(file);) {		
			while((i = inputStream.read(buffer)) > 0) {		
				outputStream.write(buffer, 0, i);
			}
			outputStream.flush();
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}
	
	/**
	 * Each file entry is added to the result before its data is copied, so it is listed even when
	 * the copy fails.
	 */
	public List extractZip(File zipFile, File dir) {
		List result = new ArrayList();
		ZipArchiveEntry zipEntry;
        File tempFile = null;
        File parentFile = null;
        try(ZipFile file = new ZipFile(zipFile);) {
        	// The trailing separator keeps a sibling such as "/out2" from matching the prefix of
        	// "/out".
        	String dirPath = dir.getCanonicalPath() + File.separator;
        	Enumeration<ZipArchiveEntry> entries = file.getEntries();
        	while (entries.hasMoreElements()) {
        		zipEntry = entries.nextElement();
        		tempFile = new File(dir, zipEntry.getName());
        		//防止路径穿越漏洞
            	if(!tempFile.getCanonicalPath().startsWith(dirPath))
            		continue;
            	parentFile = tempFile.getParentFile();
            	if(!parentFile.exists()) {
            		try {
            			parentFile.mkdirs();
            		} catch (Exception e) {
            			AppLog.logException(e);
            		}
            	}
	            if (zipEntry.isDirectory()) {
	                continue;
	            }
	            result.add(tempFile);
	            try(InputStream inputStream = file.getInputStream(zipEntry)) {
	            	writeStreamToFile(inputStream, tempFile);
	            } catch (Exception e){
	            	AppLog.logException(e);
	            }
        	}
        } catch (Exception e) {
        	AppLog.logException(e);
        }
        return result;
	}
	
	/**
	 * Entries are read in stream order. Passing zin to writeStreamToFile reads only the current
	 * entry's data, because the stream reports end of data at the end of each entry. Closing zin
	 * also closes fin.
	 */
	public List extractZipStream(InputStream fin,File dir) {
		List result = new ArrayList();
        ArchiveEntry zipEntry = null;       
        File tempFile = null;
        File parentFile = null;    
      try(ZipArchiveInputStream zin = new ZipArchiveInputStream(fin);
    		) {
          String dirPath = dir.getCanonicalPath() + File.separator;
          zipEntry = zin.getNextZipEntry();
          while (EmptyUtils.isNotNull(zipEntry)) {
        	  tempFile = new File(dir, zipEntry.getName());
        	//防止路径穿越漏洞
            	if(tempFile.getCanonicalPath().startsWith(dirPath)) {
	            	parentFile = tempFile.getParentFile();
	            	if(!parentFile.exists()) {
	            		try {
	            			parentFile.mkdirs();
	            		} catch (Exception e) {
	            			AppLog.logException(e);
	            		}
	            	}
		            if (!zipEntry.isDirectory()) {
		            	result.add(tempFile);
		            	writeStreamToFile(zin, tempFile);
		            }
            	}
	            // Both getNextZipEntry and getNextEntry return null after the last entry, which
	            // ends the loop.
	            zipEntry = zin.getNextEntry();
          }
        } catch (Exception e) {
        	AppLog.logException(e);
        }
        return result;
	}
	
}
