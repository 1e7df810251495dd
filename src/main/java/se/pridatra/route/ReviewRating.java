package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/** Users' rating of a place: the rating in half stars, out of a number of stars, from a number of reviews. */
public final class ReviewRating implements Serializer {
    private byte rating;
    private byte stars;
    private short reviews;

    public ReviewRating() {
    }

    public ReviewRating(byte rating, byte stars, short reviews) {
        this.rating = rating;
        this.stars = stars;
        this.reviews = reviews;
    }

    public ReviewRating(ByteArrayReader in) {
        rating = in.readByte();
        stars = in.readByte();
        reviews = in.readShort();
    }

    public int getStars() {
        return stars;
    }

    public int getNumStars() {
        return stars;
    }

    /** In stars: a rating of 7 half stars is 3.5. */
    public float getRating() {
        return rating / 2f;
    }

    /** For example "(12)". */
    public String getText() {
        return "(" + reviews + ")";
    }

    public int getReviewCount() {
        return reviews;
    }

    public String getReviewCountText() {
        return getText();
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        rating = in.readByte();
        stars = in.readByte();
        reviews = in.readShort();
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeByte(rating);
        out.writeByte(stars);
        out.writeShort(reviews);
    }
}
