package com.jaldeza.web.preview.model;

/**
 * An item previewed in a session on one machine: its key, state and the file it is written to.
 */
public class PreviewSessionItem {

    private String previewSessionId;

    private String previewSessionObjectKey;

    private String instanceName;

    private int previewSessionState;

    private String filePath;

    public PreviewSessionItem setPreviewSessionId(String previewSessionId) {
        this.previewSessionId = previewSessionId;
        return this;
    }

    public String getPreviewSessionObjectKey() {
        return previewSessionObjectKey;
    }

    public PreviewSessionItem setPreviewSessionObjectKey(String previewSessionObjectKey) {
        this.previewSessionObjectKey = previewSessionObjectKey;
        return this;
    }

    /**
     * @return the name of the machine the item is previewed on
     */
    public String getInstanceName() {
        return instanceName;
    }

    public PreviewSessionItem setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public int getPreviewSessionState() {
        return previewSessionState;
    }

    public PreviewSessionItem setPreviewSessionState(int previewSessionState) {
        this.previewSessionState = previewSessionState;
        return this;
    }

    public String getFilePath() {
        return filePath;
    }

    public PreviewSessionItem setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }
}
