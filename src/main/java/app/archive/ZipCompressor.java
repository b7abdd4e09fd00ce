/*
 * Builds zip archives from files and folders and unpacks them into a directory. The compress
 * methods wrap the target stream in a ZipOutputStream and pass each source to addFile or
 * addDirectory. addDirectory recurses, so each entry name is the source's own name followed by its
 * relative path, joined with File.separator. Failures are logged rather than thrown. extract first
 * unpacks with java.util.zip through extractZipEntries; when that returns an empty list, it
 * repeats the work with ZipExtractor.extractZip.
 */
package app.archive;

import app.log.AppLog;
import app.util.FileNameUtils;
import app.util2.EmptyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 1.创建 ZipOutputStream 实例
 * 2.写入zip文件[zipOutputStream.putNextEntry(zipEntry); -> zipOutputStream.write( byte[] );
 * -> zipOutputStream.closeEntry();](写多少文件重复多少遍)
 * 3.关闭流zipOutputStream.close();
 */

public class ZipCompressor {
	
	/* 添加目录 */
	private void addDirectory(File dir,ZipOutputStream zipOutputStream,String parentPath) {
		// listFiles returns null when dir is not a readable directory, and in that case nothing is
		// added for it.
		File [] files = dir.listFiles();
		if(EmptyUtils.isNull(files)) 
			return;		
		// An empty folder is stored as one data-less entry named parentPath, which ends in
		// File.separator, so the folder itself still appears in the archive.
		if(files.length == 0) {
			try {
				zipOutputStream.putNextEntry(new ZipEntry(parentPath));
			} catch (Exception e) {
				AppLog.logException(e);
			}
			return;
		}
		// Names grow by one level per recursion: with parentPath "docs/" and a subfolder "img", a
		// file a.png inside it becomes "docs/img/a.png", using File.separator.
		for(File file : files) {
			if(file.isFile()) {
				addFile(file, zipOutputStream, parentPath + file.getName());
			} else if(file.isDirectory()) {
				addDirectory(file, zipOutputStream, parentPath + file.getName()+ File.separator);
			}
		}
	}
	
	/* 添加文件 */
	private void addFile(File file,ZipOutputStream zipOutputStream,String filePath) {
		byte [] buffer = new byte [8192];
		int length = 0;
		try(FileInputStream inputStream = new FileInputStream(file);
				) {	
			try {
				// putNextEntry throws ZipException when the name is already in the archive, and
				// then the entry is retried under the name from FileNameUtils.fixPath.
				zipOutputStream.putNextEntry(new ZipEntry(filePath));
			} catch (Exception e) {
				AppLog.logException(e);
				//写入失败时改用处理后的路径重试
				zipOutputStream.putNextEntry(new ZipEntry(FileNameUtils.fixPath(filePath)));
			}
			while((length = inputStream.read(buffer)) > 0) {
				zipOutputStream.write(buffer, 0, length);
			}
		} catch (Exception e) {
			AppLog.logException(e);
		} finally {
			try {
				// closeEntry runs in finally so that an entry opened before a read failure is
				// still closed before the caller opens the next one.
				zipOutputStream.closeEntry();
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
	}
	
	/* 将输入流写入文件 */
	private void writeStreamToFile(InputStream inputStream, File file) {	
		// Any existing file is replaced. A create failure is only logged, but the FileOutputStream
		// that follows then fails, and that failure is rethrown as IllegalStateException to the
		// caller's per-entry catch.
		try {
			if(file.exists())
				file.delete();
			file.createNewFile();
		} catch (Exception e) {
			AppLog.logException(e);
		}
		//使用缓存
		byte [] buffer = new byte [8192];
		int i = 0;
		try(FileOutputStream outputStream = new FileOutputStream(file);) {		
			while((i = inputStream.read(buffer)) > 0) {		
				outputStream.write(buffer, 0, i);
			}
			outputStream.flush();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Returns the Files written, in entry order. If any entry fails to copy, the list is cleared
	 * and returned empty, so extract switches to the fallback extractor.
	 */
	private List extractZipEntries(File zipFile,File dir) {
		List targetPaths = new ArrayList();
		ZipEntry zipEntry;
        File tempFile = null;
        File parentFile = null;
        try(ZipFile file = new ZipFile(zipFile);) {
        	// The trailing separator stops a sibling such as "/out2/x" from passing the prefix
        	// test meant for "/out".
        	String dirPath = dir.getCanonicalPath() + File.separator;
        	Enumeration<? extends ZipEntry> entries = file.entries();
        	while (entries.hasMoreElements()) {
        		// getSize returns -1 when the size is not known, so the filter below drops those
        		// entries along with empty ones.
        		zipEntry = entries.nextElement();
        		//过滤0长度文件
        		if(zipEntry.getSize() <= 0)
        			continue;
        		// An entry whose canonical path falls outside dir is skipped without logging,
        		// while the other entries are still extracted.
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
			            if (zipEntry.isDirectory()) {
			                continue;
			            }
			            try(InputStream inputStream = file.getInputStream(zipEntry)) {
			            	writeStreamToFile(inputStream, tempFile);
			            	targetPaths.add(tempFile);
			            } catch (Exception e){
			            	AppLog.logException(e);
			            	// The fallback extracts the whole archive again, overwriting the files
			            	// this pass already wrote.
			            	targetPaths.clear();
			            	return targetPaths;
			            }
            	}
        	}
        } catch (Exception e) {
        	AppLog.logException(e);
        }
        return targetPaths;
	}
	
	public List extract(File zipFile,File targetDir) {
		List targetPaths = extractZipEntries(zipFile, targetDir);
		if(targetPaths.isEmpty()) {
			// The fallback also runs when the archive has no entries of positive size, or when
			// ZipFile could not open it.
			targetPaths = new ZipExtractor().extractZip(zipFile, targetDir);
		}
		return targetPaths;
	}
	
	/**
	 * 压缩到文件
	 * @param srcfile
	 * @param toZipFile
	 */
	public void compressToFile(File srcfile,File toZipFile) {	
		try(FileOutputStream fileOutputStream = new FileOutputStream(toZipFile);) {
			compress(srcfile, fileOutputStream);
		} catch (Exception e) {
			AppLog.logException(e);
		} 
	}
	
	/**
	 * Closing the ZipOutputStream also closes out. A missing srcfile yields a valid archive with
	 * no entries.
	 */
	public void compress(File srcfile,OutputStream out) {		
		try(ZipOutputStream zipOutputStream = new ZipOutputStream(out);
			) {		
			if(srcfile.exists()) {
				if(srcfile.isFile()) {
					addFile(srcfile, zipOutputStream, srcfile.getName());
				} else if(srcfile.isDirectory()) {
					addDirectory(srcfile, zipOutputStream, srcfile.getName() + File.separator);
				}
			}
			zipOutputStream.flush();
			// finish writes the central directory, without which the archive cannot be listed by
			// readers.
			zipOutputStream.finish();
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}
	
	public void compressFilesToFile(List srcfiles,File toZipFile) {
		try(FileOutputStream fileOutputStream = new FileOutputStream(toZipFile);) {
			compressFiles(srcfiles, fileOutputStream);
		} catch (Exception e) {
			AppLog.logException(e);
		} 
	}
		
	/**
	 * Each list item is cast to File, so any other type ends the whole run through the logged
	 * ClassCastException. Each source is stored under its own name at the archive root.
	 */
	public void compressFiles(List srcfiles,OutputStream out) {
	    try(
	    	CheckedOutputStream cos = new CheckedOutputStream(out,new CRC32());
			ZipOutputStream zipOutputStream = new ZipOutputStream(cos);
			) {		
			for(Object object : srcfiles) {
				File srcfile = (File)object;
				if(srcfile.exists()) {
					if(srcfile.isFile()) {
						addFile(srcfile, zipOutputStream, srcfile.getName());
					} else if(srcfile.isDirectory()) {
						addDirectory(srcfile, zipOutputStream, srcfile.getName() + File.separator);
					}
				}
			}
			zipOutputStream.closeEntry();
			zipOutputStream.flush();
			zipOutputStream.finish();
		} catch (Exception e) {
			AppLog.logException(e);
		} 
	}
	
	public void compressFilesToFileWithRoot(List fs,List files,final File toZipFile,String root) {
		try(FileOutputStream fileOutputStream = new FileOutputStream(toZipFile);) {
			compressFilesWithRoot(fs,files, fileOutputStream, root);
		} catch (Exception e) {
			AppLog.logException(e);
		} 
	}
		
	/**
	 * Sources in fs are added as in compressFiles. Each plain file in files is placed under root,
	 * for example root "extra" with a.txt gives "extra" + File.separator + "a.txt". Folders in
	 * files are ignored.
	 */
	public void compressFilesWithRoot(List fs,List files,OutputStream out,String root) {
	    try(
	    	CheckedOutputStream cos = new CheckedOutputStream(out,new CRC32());
			ZipOutputStream zipOutputStream = new ZipOutputStream(cos);
			) {		
			for(Object object : fs) {
				File srcfile = (File)object;
				if(srcfile.exists()) {
					if(srcfile.isFile()) {
						addFile(srcfile, zipOutputStream, srcfile.getName());
					} else if(srcfile.isDirectory()) {
						addDirectory(srcfile, zipOutputStream, srcfile.getName() + File.separator);
					}
				}
			}
			//处理准备添加的文件列表
			if(!EmptyUtils.isEmptyCollection(files)) {
				for(Object object : files) {
					File srcfile = (File)object;
					if(srcfile.exists()) {
						if(srcfile.isFile()) {
							addFile(srcfile, zipOutputStream, root + File.separator + srcfile.getName());
						} 
					}
				}
			}
			zipOutputStream.closeEntry();
			zipOutputStream.flush();
			zipOutputStream.finish();
		} catch (Exception e) {
			AppLog.logException(e);
		} 
	}
}
