// Stand-in for libpd's PdUiDispatcher. It is empty: it dispatches no messages
// and takes no listeners.
package org.puredata.android.utils;

public class PdUiDispatcher {

    public PdUiDispatcher() {
    }
}
