/*
 * Stand-in for the IM SDK's location message (not the real SDK): a point, its place name and the
 * map image, carried in an Intent as a Parcelable.
 */
package io.rong.imlib.location.message;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationMessage implements Parcelable {
    private final double lat;
    private final double lng;
    private final String poi;
    private final Uri imgUri;

    private LocationMessage(double lat, double lng, String poi, Uri imgUri) {
        this.lat = lat;
        this.lng = lng;
        this.poi = poi;
        this.imgUri = imgUri;
    }

    public static LocationMessage obtain(double lat, double lng, String poi, Uri imgUri) {
        return new LocationMessage(lat, lng, poi, imgUri);
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getPoi() {
        return poi;
    }

    public Uri getImgUri() {
        return imgUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(poi);
        dest.writeParcelable(imgUri, flags);
    }

    public static final Creator<LocationMessage> CREATOR =
            new Creator<LocationMessage>() {
                @Override
                public LocationMessage createFromParcel(Parcel in) {
                    return new LocationMessage(
                            in.readDouble(),
                            in.readDouble(),
                            in.readString(),
                            in.readParcelable(Uri.class.getClassLoader(), Uri.class));
                }

                @Override
                public LocationMessage[] newArray(int size) {
                    return new LocationMessage[size];
                }
            };
}
