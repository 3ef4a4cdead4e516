/*
 * Mutable holder for one picture's path, clockwise rotation, caption, flip flag, card width and
 * image size. It can be written to a Parcel with writeToParcel and rebuilt from one through
 * CREATOR.
 */
package de.quanolin.android.picturecalendar.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class Thumbnail implements Parcelable {
    private String path;
    private int rotation = 0;
    private String caption;
    private boolean flipping = false;
    private int cardWidth;
    private int imageSize;

    public Thumbnail() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field in
     * one place but not the other shifts every later value.
     */
    protected Thumbnail(Parcel in) {
        path = in.readString();
        rotation = in.readInt();
        caption = in.readString();
        // The flag travels as an int, 1 for true and 0 for false, because it is written with
        // writeInt.
        flipping = in.readInt() != 0;
        cardWidth = in.readInt();
        imageSize = in.readInt();
    }

    public static final Parcelable.Creator<Thumbnail> CREATOR = new Parcelable.Creator<Thumbnail>() {
        @Override
        public Thumbnail createFromParcel(Parcel in) {
            return new Thumbnail(in);
        }

        @Override
        public Thumbnail[] newArray(int size) {
            return new Thumbnail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(rotation);
        dest.writeString(caption);
        dest.writeInt(flipping ? 1 : 0);
        dest.writeInt(cardWidth);
        dest.writeInt(imageSize);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** @return the rotation in degrees clockwise: 0, 90, 180 or 270 */
    public int getRotation() {
        return rotation;
    }

    /**
     * Stores the value unchecked, so the range given for getRotation holds only if callers pass
     * such a value.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void rotateLeft() {
        // Adding 270 instead of subtracting 90 keeps the result non-negative: 0 becomes 270, and
        // 90 becomes 0.
        rotation = (rotation + 270) % 360;
    }

    public void rotateRight() {
        // Wraps at a full turn, so 270 becomes 0.
        rotation = (rotation + 90) % 360;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setFlipping(boolean flipping) {
        this.flipping = flipping;
    }

    public int getCardWidth() {
        return cardWidth;
    }

    public void setCardWidth(int cardWidth) {
        this.cardWidth = cardWidth;
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }
}
