/*
 * Runnable that sends one hit through the hit's own provider and then tells the owning
 * ProfileCodec it is complete; completion is not reported if dispatch throws.
 */
package app.measurement;

final class DispatchTask implements Runnable {
    private ProfileCodec owner;
    private Hit task;

    DispatchTask(ProfileCodec profileCodec, Hit hit) {
        this.owner = profileCodec;
        this.task = hit;
    }

    @Override
    public final void run() {
        this.task.getProvider().dispatch(this.task);
        for (Object provider : this.owner.providers) {
        }
        this.owner.completeTask(this.task);
    }
}
