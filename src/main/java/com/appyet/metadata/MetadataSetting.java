/*
 * Four switches from metadata.json, and a key that is absent leaves its switch false.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
}
