/*
 * Base that ties a ProfileCodec, checked non-null, to a Hit created and initialized in the
 * constructor from the given HitContext; subclasses reach the codec through getOptions.
 */
package app.measurement;

import gms.UserTileView;
import support.HitContext;

import java.util.ArrayList;
import java.util.List;

public class Pipeline<T extends Pipeline> {
    private final ProfileCodec options;
    private final List<Object> pending;
    protected final Hit task;

    protected Pipeline(ProfileCodec profileCodec, HitContext hitContext) {
        UserTileView.checkNotNull(profileCodec);
        this.options = profileCodec;
        this.pending = new ArrayList();
        // The Hit receives this pipeline before any subclass constructor body runs, so anything it
        // or initialize reads from the pipeline comes before subclass fields are set.
        Hit hit = new Hit(this, hitContext);
        hit.initialize();
        this.task = hit;
    }

    protected void onInit(Hit hit) {
        throw null;
    }

    protected final void dispatch(Hit hit) {
        for (Object obj : this.pending) {
        }
    }

    public Hit createTask() {
        throw null;
    }

    protected final ProfileCodec getOptions() {
        return this.options;
    }
}
