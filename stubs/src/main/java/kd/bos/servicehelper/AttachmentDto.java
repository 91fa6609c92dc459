package kd.bos.servicehelper;

/** Stand-in for the host platform's attachment info: where its file lies. */
public class AttachmentDto {
    private final String resourcePath;

    public AttachmentDto(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
