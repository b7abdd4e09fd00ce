package app.util2;

import app.log.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Detects a file type from its first 12 bytes using the signature table below. Returns null when no
 * signature matches or reading fails.
 */
public abstract class FileTypeDetector {
    /**
     * Keys are uppercase hex signatures compared with the uppercased file header, at offset 0
     * unless magicOffset gives another. A key running past 24 hex digits can never match.
     */
    private static final Map magicNumbers = new HashMap<>();

    static {
        // JPEG
        magicNumbers.put("FFD8", "jpeg");
        magicNumbers.put("4A4649460001", "jpeg");
        magicNumbers.put("45786966", "jpeg");
        // PNG
        magicNumbers.put("89504E47", "png");
        // BMP
        magicNumbers.put("424D", "bmp");
        // GIF
        magicNumbers.put("47494638", "gif");
        // RIFF
        magicNumbers.put("52494646", "riff");
        // tiff
        magicNumbers.put("49492A00", "tiff"); // Little-endian TIFF
        magicNumbers.put("4D4D002A", "tiff"); // Big-endian TIFF
        // pdf
        magicNumbers.put("255044462D", "pdf");
        // rtf
        magicNumbers.put("7B5C727466", "rtf");
        // txt
        magicNumbers.put("6A6176612E", "txt"); // java. src
        // ZIP 文件
        magicNumbers.put("504B0304", "zip");
        magicNumbers.put("504B0506", "zip");
        magicNumbers.put("504B0708", "zip");
        // JAR 文件
        magicNumbers.put("5F27A889", "jar");
        // RAR 文件
        magicNumbers.put("52617221", "rar");
        // GZIP 文件
        magicNumbers.put("1F8B", "gz");
        // TAR 文件
        magicNumbers.put("7573746172", "tar");
        // BZIP2 文件
        magicNumbers.put("425A68", "bz2");
        // 7Z 文件
        magicNumbers.put("377ABCAF271C", "7z");
        // AAC audio
        magicNumbers.put("FFF1", "aac");
        magicNumbers.put("FFF9", "aac");
        // AVI audio/video
        magicNumbers.put("41564920", "avi");
        // WAV audio
        magicNumbers.put("57415645", "wav");
        // MOV audio/video
        magicNumbers.put("6D6F6F76", "mov");
        // MID audio
        magicNumbers.put("4D546864", "mid");
        // MKV video
        magicNumbers.put("1A45DFA3", "mkv");
        // MPEG  video
        magicNumbers.put("000001BA", "mpeg");
        magicNumbers.put("000001B3", "mpeg");
        // MP4
        magicNumbers.put("33677035", "mp4");
        magicNumbers.put("0000001866747970", "mp4");
        // 3GPP 视频格式
        magicNumbers.put("667479703367", "3gp");
        // MP3 音频文件
        magicNumbers.put("FFFB", "mp3");
        magicNumbers.put("494433", "mp3");
        // FLAC 音频
        magicNumbers.put("664C6143", "flac");
        // XML 格式
        magicNumbers.put("3C3F786D6C", "xml");
        // HTML 格式
        magicNumbers.put("68746D6C3E", "html");
        // ICO 图标
        magicNumbers.put("00000100", "ico");
        // Windows 可执行文件 (EXE)
        magicNumbers.put("4D5A", "exe");
        // Ogg 容器
        magicNumbers.put("4F676753", "ogg");
        // Adobe Photoshop 文件 (PSD)
        magicNumbers.put("38425053", "psd");
        // Java 类文件
        magicNumbers.put("CAFEBABE", "class");
        // Dalvik 可执行文件
        magicNumbers.put("6465780A", "dex");
        // macOS DMG 磁盘映像
        magicNumbers.put("7801730D", "dmg");
        // 数据文件 (一般文件)
        magicNumbers.put("504D4F43", "dat");
        // XML 格式 (更多)
        magicNumbers.put("3c3f786d6c20", "xml");
        // SWF 文件 (Adobe Flash)
        magicNumbers.put("435753", "swf"); // CWS 压缩的 SWF
        magicNumbers.put("465753", "swf"); // FWS 未压缩的 SWF
    }

    public static String detectFileType(File file) {
        String fileType = null;
        final int magicSize = 12;
        byte[] buffer = new byte[magicSize];

        try (InputStream inputStream = new FileInputStream(file)) {
            // 读取文件的前12字节
            inputStream.read(buffer);

            // 将字节数组转换为十六进制字符串
            StringBuilder hex = new StringBuilder();
            // The count from read is ignored, so unread bytes stay zero. A file shorter than 12
            // bytes is matched with trailing "00" pairs, and an empty file reads as 24 zeros.
            for (int i = 0; i < magicSize; i++) {
                // Masking keeps a negative byte to two digits: (byte) -1 gives "ff", not
                // "ffffffff". The pad below turns 0x0A into "0a", so the string is always 24
                // characters.
                String byteString = Integer.toHexString(buffer[i] & 0xFF);
                if (byteString.length() < 2) {
                    hex.append(0);
                }
                hex.append(byteString);
            }

            String magicNumber = hex.toString();

            AppLog.logMessage("FileTypeDetector", "magic number is " + magicNumber);

            // 根据魔数匹配文件类型
            Iterator iterator = magicNumbers.keySet().iterator();
            // A key at a nonzero offset wins over a prefix; otherwise the first matching key wins,
            // and HashMap order is unspecified. If one key were a prefix of another, the result
            // could vary between runs.
            while (iterator.hasNext()) {
                Object key = iterator.next();
                String type = (String) magicNumbers.get(key);
                int offset = magicOffset(type);
                if (magicNumber.toUpperCase().startsWith((String) key, offset)
                        && (fileType == null || offset > 0)) {
                    fileType = type;
                    if (offset > 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing file, is logged and leaves fileType null.
            AppLog.logException(e);
        }
        return fileType;
    }

    /**
     * False for a null type or any type outside these six.
     */
    public static boolean isImageFile(File file) {
        String type = detectFileType(file);
        return "bmp".equalsIgnoreCase(type) ||
                "gif".equalsIgnoreCase(type) ||
                "jpeg".equalsIgnoreCase(type) ||
                "png".equalsIgnoreCase(type) ||
                "riff".equalsIgnoreCase(type) ||
                "tiff".equalsIgnoreCase(type);
    }

    private static int magicOffset(String type) {
        if ("avi".equals(type) || "wav".equals(type)) {
            return 16;
        }
        if ("mov".equals(type) || "3gp".equals(type)) {
            return 8;
        }
        return 0;
    }
}
