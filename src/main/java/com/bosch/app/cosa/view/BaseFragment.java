package com.bosch.app.cosa.view;

/**
 * Base of the screens that are shown as tab pages and take part in the session callbacks.
 */
public abstract class BaseFragment extends VisibilityFragment implements TabPage {
}
