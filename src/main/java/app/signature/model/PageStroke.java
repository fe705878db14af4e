/*
 * Groups the points drawn on one page and turns a list of such groups into a flat JSON array of
 * per-point objects. toJson walks the pages in list order and every point in each, writing the
 * page as a one-based number and each coordinate as a string. toString gives a readable dump, and
 * the parcel methods carry the points first and then the page.
 */
package app.signature.model;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PageStroke implements Parcelable {

    private List<Point> points = new ArrayList<>();

    private int page;

    public PageStroke(int page) {
        this.page = page;
    }

    public static String toJson(List<PageStroke> strokes) {

        StringBuilder builder = new StringBuilder();
        builder.append("[");

        for (PageStroke stroke : strokes) {
            for (Point point : stroke.getPoints()) {

                builder.append("{");
                // Pages are stored zero-based and written one-based, so page 0 with point (5, 7)
                // becomes {"nPage" :"1","xCoord" :"5","yCoord" :"7"}.
                builder.append("\"nPage\" :" + "\"" + (stroke.getPage() + 1) + "\",");
                builder.append("\"xCoord\" :" + "\"" + point.x + "\",");
                builder.append("\"yCoord\" :" + "\"" + point.y + "\"");
                builder.append("},");
            }
        }

        // drop the trailing comma
        int lastIndex = builder.lastIndexOf(",");
        // With no points nothing follows the opening [, so there is no comma to drop and the
        // result is [].
        if (lastIndex >= 0)
            builder.delete(lastIndex, builder.length());

        builder.append("]");

        return builder.toString();
    }


    public int getPage() {
        return page;
    }

    public List<Point> getPoints() {
        return points;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\nPage: " + page);
        builder.append(" - Pdf positions: ");
        for (Point point : points) {
            builder.append("( " + point.x + ", " + point.y + ") - ");
        }
        builder.delete(builder.lastIndexOf("-"), builder.length() - 1);
        builder.append("\n");
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Points are written before the page, and the Parcel constructor reads them in the same
        // order.
        dest.writeTypedList(points);
        dest.writeInt(page);
    }


    public PageStroke(Parcel in) {
        // Fills the list created by the field initializer.
        in.readTypedList(points, Point.CREATOR);
        page = in.readInt();
    }


    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public PageStroke createFromParcel(Parcel source) {
            return new PageStroke(source);
        }

        @Override
        public PageStroke[] newArray(int size) {
            return new PageStroke[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
