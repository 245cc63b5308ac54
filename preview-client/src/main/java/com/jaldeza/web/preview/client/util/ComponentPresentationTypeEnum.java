package com.jaldeza.web.preview.client.util;

/**
 * Kinds of component presentation files: the folder they are kept in and their extension.
 */
public enum ComponentPresentationTypeEnum {

    HTML_FRAGMENT("html", ".html"),
    XML_DOCUMENT("xml", ".xml");

    private final String baseFolderName;

    private final String extension;

    ComponentPresentationTypeEnum(String baseFolderName, String extension) {
        this.baseFolderName = baseFolderName;
        this.extension = extension;
    }

    public String getBaseFolderName() {
        return baseFolderName;
    }

    public String getExtension() {
        return extension;
    }
}
