/*
 * Finds SimplePlayer's views in the source by resource id, assigns them to the target's fields and
 * attaches click listeners that forward to the target's handler methods. unbind undoes all of
 * this: it nulls the fields, detaches the listeners and drops the target. A second unbind call
 * throws. The views that carry listeners are also kept in fields of this class, only so that
 * unbind can reach them.
 */
package com.selnelor.dashcam.activitys;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.selnelor.dashcam.R;

public class SimplePlayer_ViewBinding<T extends SimplePlayer> implements Unbinder {
  protected T target;

  /**
   * The views that have click listeners are kept only so that unbind can detach those listeners.
   */
  private View view2131296479;

  private View view2131296480;

  private View view2131296300;

  private View view2131296418;

  private View view2131296478;

  public SimplePlayer_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // Each lookup passes a description naming the field or method; Butter Knife uses it in the
    // exception it throws when a required view is missing or has the wrong type.
    target.surfaceView = finder.findRequiredViewAsType(source, R.id.surface_view, "field 'surfaceView'", SurfaceView.class);
    target.current = finder.findRequiredViewAsType(source, R.id.current, "field 'current'", TextView.class);
    target.progress = finder.findRequiredViewAsType(source, R.id.progress, "field 'progress'", SeekBar.class);
    target.total = finder.findRequiredViewAsType(source, R.id.total, "field 'total'", TextView.class);
    target.layoutBottom = finder.findRequiredViewAsType(source, R.id.layout_bottom, "field 'layoutBottom'", LinearLayout.class);
    view = finder.findRequiredView(source, R.id.ivPlay, "field 'ivPlay' and method 'ivPlay'");
    target.ivPlay = finder.castView(view, R.id.ivPlay, "field 'ivPlay'", ImageButton.class);
    view2131296479 = view;
    // DebouncingOnClickListener ignores clicks made before it re-enables itself on a later
    // main-thread pass, then forwards each accepted click to the target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.ivPlay();
      }
    });
    target.layoutControll = finder.findRequiredViewAsType(source, R.id.layoutControll, "field 'layoutControll'", LinearLayout.class);
    target.bottomProgressbar = finder.findRequiredViewAsType(source, R.id.bottom_progressbar, "field 'bottomProgressbar'", ProgressBar.class);
    view = finder.findRequiredView(source, R.id.back, "field 'back' and method 'onViewClicked'");
    target.back = finder.castView(view, R.id.back, "field 'back'", ImageView.class);
    view2131296300 = view;
    // back and fullscreen share onViewClicked, which receives the clicked view so it can tell them
    // apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.title = finder.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.layoutTop = finder.findRequiredViewAsType(source, R.id.layout_top, "field 'layoutTop'", LinearLayout.class);
    target.llVlc = finder.findRequiredViewAsType(source, R.id.ll_vlc, "field 'llVlc'", FrameLayout.class);
    // fullscreen, ivPrev and ivNext bind only a click method, so the target keeps no field for
    // them.
    view = finder.findRequiredView(source, R.id.fullscreen, "method 'onViewClicked'");
    view2131296418 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.ivPrev, "method 'ivPrev'");
    view2131296480 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.ivPrev();
      }
    });
    view = finder.findRequiredView(source, R.id.ivNext, "method 'ivNext'");
    view2131296478 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.ivNext();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is set to null at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.surfaceView = null;
    target.current = null;
    target.progress = null;
    target.total = null;
    target.layoutBottom = null;
    target.ivPlay = null;
    target.layoutControll = null;
    target.bottomProgressbar = null;
    target.back = null;
    target.title = null;
    target.layoutTop = null;
    target.llVlc = null;

    // Listeners are removed so that these views no longer hold callbacks into the target.
    view2131296479.setOnClickListener(null);
    view2131296479 = null;
    view2131296300.setOnClickListener(null);
    view2131296300 = null;
    view2131296418.setOnClickListener(null);
    view2131296418 = null;
    view2131296480.setOnClickListener(null);
    view2131296480 = null;
    view2131296478.setOnClickListener(null);
    view2131296478 = null;

    this.target = null;
  }
}
