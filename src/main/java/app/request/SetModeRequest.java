/*
 * Sends an int mode followed by a boolean. It is built with no callback and a tag of 0, with
 * hasBody false and expectedStatus 100. It adds no reply parsing, so result is not assigned here.
 */
package app.request;

import app.model.PmPermissionData;
import stream.DataStream;

import java.io.IOException;

public class SetModeRequest extends BaseRequest<PmPermissionData> {
    private int mode;
    private boolean enabled;

    public SetModeRequest(int pmode, boolean penabled)  {
        super(null, 0);
        hasBody = false;
        expectedStatus = 100;
        state = 15148;
        mode = pmode;
        enabled = penabled;

    }

    @Override
    public void writeTo(DataStream paramDataOutputStream) throws IOException {
        super.writeTo(paramDataOutputStream);
        // mode precedes enabled on the wire.
        paramDataOutputStream.writeInt(mode);
        paramDataOutputStream.writeBoolean(enabled);
    }
}
