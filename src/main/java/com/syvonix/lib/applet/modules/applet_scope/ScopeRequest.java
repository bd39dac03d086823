package com.syvonix.lib.applet.modules.applet_scope;

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The scopes one API call asks for. The request chain filters requestScopeList in place.
 */
public class ScopeRequest {

    /** Scopes asked again on every request, even when the user decided them before. */
    public static final List<String> defaultAlwaysRequestScopeNames =
            Arrays.asList(AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND);

    private final List<AppletScopeBean> requestScopeList = new ArrayList<>();

    private boolean alwaysRequest;

    public List<AppletScopeBean> getRequestScopeList() {
        return requestScopeList;
    }

    public boolean getAlwaysRequest() {
        return alwaysRequest;
    }

    public void setAlwaysRequest(boolean alwaysRequest) {
        this.alwaysRequest = alwaysRequest;
    }

    public void addScope(String scope) {
        addScope(new AppletScopeBean(scope, AppletScopeBean.Status.UNSET));
    }

    public void addScope(AppletScopeBean scope) {
        requestScopeList.add(scope);
    }
}
