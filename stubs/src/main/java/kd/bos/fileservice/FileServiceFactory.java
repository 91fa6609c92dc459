package kd.bos.fileservice;

/** Stand-in for the host platform's file service factory: one attachment file service. */
public final class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
