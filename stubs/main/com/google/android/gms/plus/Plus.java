// Stand-in for Google Play services' Plus: only the API handle added to the sign-in client.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    private Plus() {
    }

    public static final Api<Void> API = new Api<>();
}
