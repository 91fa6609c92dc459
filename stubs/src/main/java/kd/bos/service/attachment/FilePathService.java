package kd.bos.service.attachment;

/** Stand-in for the host platform's file path service: the stored path is the real path. */
public class FilePathService {
    public String getRealPath(String path) {
        return path;
    }
}
