/*
 * Reads text, count and extra from the stream only for commands 15144 and 15161. Any other command
 * consumes nothing and leaves every field, kind included, at its default.
 */
package app.model;

import stream.DataStream;

import java.io.IOException;

public class ParsedResponse {

    public String text;
    public int count;
    public String extra;

    public int kind;

    public ParsedResponse(int cmd, DataStream ds, int kind) throws IOException {

        if (cmd == 15144 || cmd == 15161) {
            this.kind = kind;
            text = ds.readText();
            count = ds.readNumber();
            extra = ds.readText();
        }
    }

}
