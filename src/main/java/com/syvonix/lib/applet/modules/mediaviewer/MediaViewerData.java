/*
 * Carries one media item for the viewer across a Parcel: its type, URL and three flags. The type
 * and URL are fixed at construction, while autoPlay and thumbnailFromVideo start false and are set
 * afterwards. writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package com.syvonix.lib.applet.modules.mediaviewer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image (type 1) or video (type 2) shown by MediaViewerActivity. A remote item that is
 * downloadable is kept in the viewer's media cache dir once fetched.
 */
public class MediaViewerData implements Parcelable {

    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    /**
     * Meant to hold TYPE_IMAGE or TYPE_VIDEO, but neither constructor checks it, so any int is
     * kept.
     */
    private final int type;
    private final String url;
    private final boolean downloadable;
    /**
     * Not set by either public constructor, so it stays false until setAutoPlay is called.
     */
    private boolean autoPlay;
    private boolean thumbnailFromVideo;

    public MediaViewerData(int type, String url) {
        this(type, url, false);
    }

    public MediaViewerData(int type, String url, boolean downloadable) {
        this.type = type;
        this.url = url;
        this.downloadable = downloadable;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them: type, url, then the three
     * flags as ints.
     */
    protected MediaViewerData(Parcel in) {
        type = in.readInt();
        url = in.readString();
        downloadable = in.readInt() == 1;
        autoPlay = in.readInt() == 1;
        thumbnailFromVideo = in.readInt() == 1;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean getDownloadable() {
        return downloadable;
    }

    public boolean getAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Whether a video shows its own first frame before it plays. */
    public boolean getThumbnailFromVideo() {
        return thumbnailFromVideo;
    }

    public void setThumbnailFromVideo(boolean thumbnailFromVideo) {
        this.thumbnailFromVideo = thumbnailFromVideo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(url);
        // Each flag is written as 1 or 0, and the reading side treats only 1 as true.
        dest.writeInt(downloadable ? 1 : 0);
        dest.writeInt(autoPlay ? 1 : 0);
        dest.writeInt(thumbnailFromVideo ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    public static final Creator<MediaViewerData> CREATOR = new Creator<MediaViewerData>() {
        @Override
        public MediaViewerData createFromParcel(Parcel in) {
            return new MediaViewerData(in);
        }

        @Override
        public MediaViewerData[] newArray(int size) {
            return new MediaViewerData[size];
        }
    };
}
