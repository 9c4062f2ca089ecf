/*
 * A Butter Knife binder that creates a SimplePlayer_ViewBinding for a SimplePlayer target and
 * returns it as the Unbinder that later clears the bindings.
 */
package com.selnelor.dashcam.activitys;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SimplePlayer_ViewBinder implements ViewBinder<SimplePlayer> {
  @Override public Unbinder bind(Finder finder, SimplePlayer target, Object source) {
    return new SimplePlayer_ViewBinding<>(target, finder, source);
  }
}
