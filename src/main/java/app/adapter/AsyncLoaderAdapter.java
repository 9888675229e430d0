package app.adapter;

import android.view.View;
import android.widget.Adapter;

import org.lucasr.smoothie.ItemLoader;

/**
 * Base loader that treats every item as a single part.
 *
 * @param <Params> data / parameters that define the content that should get loaded
 * @param <Result> loaded content
 */
public abstract class AsyncLoaderAdapter<Params, Result> extends ItemLoader<Params, Result> {

  /**
   * The overridden ItemLoader methods are final and forward to these named methods. Their int
   * arguments are dropped.
   */
  public abstract void bindResult(View view, Result result, boolean cached);

  public abstract Result loadPrimary(Params params);
  public abstract Result loadFallback(Params params);

  @Override
  public final void displayItemPart(View view, Result result, int i, boolean b) {
    bindResult(view, result, b);
  }

  @Override
  public final Result loadItemPart(Params params, int i) {
    return loadPrimary(params);
  }

  @Override
  public final Result loadItemPartFromMemory(Params params, int i) {
    return loadFallback(params);
  }

  @Override
  public final int getItemPartCount(Adapter adapter, int i) {
    // Returns the same value for every position.
    return 1;
  }

  @Override
  public final boolean shouldPreloadItemPart(Adapter adapter, int i, int i1) {
    return true;
  }
}
