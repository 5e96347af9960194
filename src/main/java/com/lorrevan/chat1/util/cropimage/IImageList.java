/*
 * Interface for a Parcelable list of images read through a ContentResolver, with lookup by index
 * or Uri, removal, bucket ids and thumbnail checks.
 */
package com.lorrevan.chat1.util.cropimage;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
    public void open(ContentResolver cr);
    public void deactivate();
    public void close();
    public HashMap<String,String> getBucketIds();

    public boolean removeImage(IImage image);
    public boolean removeImageAt(int position);
    public boolean isEmpty();
    public int getCount();
    public IImage getImageAt(int position);
    public IImage getImageForUri(Uri uri);
    public int getImageIndex(IImage image);
    /**
     * Declared to throw IOException, so callers must handle a thumbnail check that fails on I/O.
     */
    public void checkThumbnail(int index) throws IOException;
}
