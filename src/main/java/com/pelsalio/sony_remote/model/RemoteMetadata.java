package com.pelsalio.sony_remote.model;

/**
 * One remote of the remotes data file: its name, image and data file in the assets, and for a smart
 * remote the RemoteType value of its TV.
 */
public class RemoteMetadata {
    private final String name;
    private final String image;
    private final String rawFile;
    private final boolean smartRemote;
    private final String smartDeviceType;
    private final boolean ac;

    public RemoteMetadata(String name, String image, String rawFile, boolean smartRemote, String smartDeviceType, boolean ac) {
        this.name = name;
        this.image = image;
        this.rawFile = rawFile;
        this.smartRemote = smartRemote;
        this.smartDeviceType = smartDeviceType;
        this.ac = ac;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getRawFile() {
        return rawFile;
    }

    public boolean isSmartRemote() {
        return smartRemote;
    }

    public String getSmartDeviceType() {
        return smartDeviceType;
    }

    public boolean isAC() {
        return ac;
    }
}
