/*
 * Empty interface whose instances ProtocolDrawerItem collects in a static list.
 */
package com.bravetro.android.views.drawer;

public interface ProtocolChangeListener {
}
