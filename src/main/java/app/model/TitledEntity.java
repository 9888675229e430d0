/*
 * Profile subclass adding a title2 field, parsing everything else through Profile's constructor.
 */
package app.model;

import at.meldalin.quatscha.entities.Profile;
import stream.DataStream;

import java.io.IOException;

public class TitledEntity extends Profile {
    public String title2;

    public TitledEntity(int cmd, DataStream ds) throws IOException {
        super(cmd, ds);
    }
}
