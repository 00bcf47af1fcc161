package com.tormeria.beautylibrary.filter.glfilter.resource.bean;

/**
 * One unzipped resource (sticker or colour filter): its name and the folder it was unzipped into.
 */
public class ResourceData {

    public String name;
    public String unzipFolder;

    /**
     * Both values are stored exactly as given; neither is checked for null.
     */
    public ResourceData(String name, String unzipFolder) {
        this.name = name;
        this.unzipFolder = unzipFolder;
    }
}
