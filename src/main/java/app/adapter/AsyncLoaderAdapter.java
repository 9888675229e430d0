package app.adapter;

import android.view.View;
import android.widget.Adapter;

import org.lucasr.smoothie.b_2;

/**
 * Base loader that treats every item as a single part.
 *
 * @param <Params> data / parameters that define the content that should get loaded
 * @param <Result> loaded content
 */
public abstract class AsyncLoaderAdapter<Params, Result> extends b_2<Params, Result> {

  /**
   * The inherited short-named methods are final and forward to these named methods. Their int
   * arguments are dropped.
   */
  public abstract void bindResult(View view, Result result, boolean cached);

  public abstract Result loadPrimary(Params params);
  public abstract Result loadFallback(Params params);

  @Override
  public final void g(View view, Result result, int i, boolean b) {
    bindResult(view, result, b);
  }

  @Override
  public final Result o(Params params, int i) {
    return loadPrimary(params);
  }

  @Override
  public final Result p(Params params, int i) {
    return loadFallback(params);
  }

  @Override
  public final int j(Adapter adapter, int i) {
    // Returns the same value for every position.
    return 1;
  }

  @Override
  public final boolean v(Adapter adapter, int i, int i1) {
    return true;
  }
}
