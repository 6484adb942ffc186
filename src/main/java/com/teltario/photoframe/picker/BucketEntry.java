/*
 * Describes one album: a bucket id, the path used for its thumbnail, a display name, a photo
 * count, and flags for local storage and for each cloud source. The constructor clears every flag
 * and the count, and turns a null name into an empty string, so a title built from it never reads
 * "null". Equality compares bucket ids, or compares paths when the argument's id is -1. toString
 * lists most fields for logging.
 */
package com.teltario.photoframe.picker;

public class BucketEntry
{

    public long bucketId;
    /**
     * Not set by the constructor, so it stays 0 until assigned.
     */
    public long lastModifiedTime;
    public String bucketName;
    public String data;
    /**
     * The count shown in parentheses after the name in the list; it is 0 until assigned.
     */
    public int number;
    public boolean isLocal;
    public boolean isPicasa;
    public boolean isAsusWebStorage;
    public boolean isFacebook;
    public boolean isDropbox;

    public BucketEntry(String path, long id, String name)
    {
        isLocal = false;
        isPicasa = false;
        isAsusWebStorage = false;
        isFacebook = false;
        isDropbox = false;
        data = path;
        bucketId = id;
        String value;
        if(name == null)
            value = "";
        else
            value = name;
        bucketName = value;
        number = 0;
    }

    /**
     * Which test applies depends on the argument's id, not this entry's. If the argument's
     * bucketId is -1 the data paths are compared, otherwise the ids are. So an entry with id 5
     * equals an argument with id -1 and the same path, and any object that is not a BucketEntry
     * gives false.
     */
    public boolean equals(Object obj)
    {
        boolean flag = false;
        if (obj instanceof BucketEntry)
        {
            BucketEntry bucketentry = (BucketEntry)obj;
            if (bucketentry.bucketId != -1l)
            {
                if (bucketId == bucketentry.bucketId)
                    flag = true;
            } else
            {
                String otherData = bucketentry.data;
                String ownData = data;
                if (otherData.equals(ownData))
                    flag = true;
            }
        }
        return flag;
    }

    public String toString()
    {
        // Each field goes on its own line after the first, except that the Picasa and web storage
        // flags share the last line; the other flags are not printed.
        StringBuilder timeBuilder = new StringBuilder("lastModifiedTime: ");
        long modified = lastModifiedTime;
        String timePart = timeBuilder.append(modified).toString();
        StringBuilder idBuilder = new StringBuilder(timePart).append("\n bucketId: ");
        long id = bucketId;
        String idPart = idBuilder.append(id).toString();
        StringBuilder numberBuilder = new StringBuilder(idPart).append("\n number: ");
        int count = number;
        String numberPart = numberBuilder.append(count).toString();
        StringBuilder dataBuilder = new StringBuilder(numberPart).append("\n data: ");
        String path = data;
        String dataPart = dataBuilder.append(path).toString();
        StringBuilder nameBuilder = new StringBuilder(dataPart).append("\n bucketName: ");
        String name = bucketName;
        String namePart = nameBuilder.append(name).toString();
        StringBuilder picasaBuilder = new StringBuilder(namePart).append("\n isPicasa: ");
        boolean picasa = isPicasa;
        String picasaValue = String.valueOf(picasa);
        StringBuilder awsBuilder = picasaBuilder.append(picasaValue).append(" isAsusWebStorage: ");
        boolean aws = isAsusWebStorage;
        String awsValue = String.valueOf(aws);
        return awsBuilder.append(awsValue).toString();
    }
}
