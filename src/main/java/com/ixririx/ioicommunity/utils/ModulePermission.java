package com.ixririx.ioicommunity.utils;

/**
 * What the user's role may do in one module ("title_module", e.g. "NEIGHBOUR_MANAGE_EVENT"), as
 * AccountSettingManager caches it in CommonUtilities.adPolicyMap: view it, and edit it.
 */
public class ModulePermission {

    private final boolean view;
    private final boolean edit;

    public ModulePermission(String id, boolean view, boolean edit) {
        this.view = view;
        this.edit = edit;
    }

    public boolean isEnabled() {
        return view;
    }

    public boolean isAvailable() {
        return view;
    }

    /** Editing, e.g. of an event's content. */
    public boolean isAllowed() {
        return edit;
    }

    public boolean canView() {
        return view;
    }

    public boolean canEdit() {
        return edit;
    }
}
