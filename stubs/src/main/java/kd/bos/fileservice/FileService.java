/*
 * An upload to a path already held, with createNewFileWhenExists set, is stored under the path
 * with a System.nanoTime tag before the suffix, and that stored path is returned.
 */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.enums.PreviewParams;

/**
 * Stand-in for the host platform's file service: files kept in memory by path. preview converts
 * nothing: for a doc or docx file it answers success with the stored bytes as they are.
 */
public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(FileItem item) {
        String path = item.getPath();
        if (files.containsKey(path) && item.isCreateNewFileWhenExists()) {
            int dot = path.lastIndexOf('.');
            path = dot < 0 ? path + "-" + System.nanoTime()
                    : path.substring(0, dot) + "-" + System.nanoTime() + path.substring(dot);
        }
        files.put(path, TempFileCache.readAll(item.getInputStream()));
        return path;
    }

    public InputStream getInputStream(String path) {
        byte[] bytes = files.get(path);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    public void delete(String path) {
        files.remove(path);
    }

    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        Map<String, Object> result = new HashMap<>();
        byte[] bytes = files.get(path);
        String suffix = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        if (bytes == null || !("doc".equals(suffix) || "docx".equals(suffix))) {
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
        } else {
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
            result.put(PreviewParams.RESULT.getEnumName(), new ByteArrayInputStream(bytes));
        }
        return result;
    }
}
