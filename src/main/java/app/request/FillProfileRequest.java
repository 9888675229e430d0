/*
 * Sends a gender followed by year, month, day, location and orientation under command 0x3b55. The
 * constructor only stores the values, and writeTo appends them after the base request's output.
 * There is no onComplete override, so any reply is handled by the base request alone.
 */
package app.request;

import at.meldalin.quatscha.entities.Profile;
import java.io.IOException;
import network.ResultCallback;
import stream.DataStream;

public class FillProfileRequest extends BaseRequest<Void> {

    /**
     * The fields are declared in a different order from the one they are sent in. Only writeTo
     * fixes the wire order, so reordering these declarations changes nothing on the wire.
     */
    private int orientation;
    private int day;
    private int location;
    private int year;
    private int month;
    private Profile.Gender gender;

    /**
     * The wire order follows the parameter order.
     */
    public FillProfileRequest(Profile.Gender gender, int year, int month, int day, int location, int orientation, ResultCallback callback, Object callbackArg) {
        super(callback, callbackArg);
        this.gender = gender;
        this.year = year;
        this.month = month;
        this.day = day;
        this.location = location;
        this.orientation = orientation;
        state = 0x3b55;
    }


    @Override
    public void writeTo(DataStream out) throws IOException {
        super.writeTo(out);
        // The gender is written first by Profile, followed by the five ints.
        Profile.writeGender(out, this.gender);
        out.writeInt(year);
        out.writeInt(month);
        out.writeInt(day);
        out.writeInt(location);
        out.writeInt(orientation);
    }
}
