/*
 * Keeps one shared, lazily created set of PlugDownloadState records that callers register with
 * addState and later find by download URL. Both install helpers query it with the URL of a
 * finished download to build the report they send.
 */
package com.zenlavia.trust.common;

import com.zenlavia.trust.data.PlugDownloadState;

import java.util.HashSet;
import java.util.Set;

public class DownloadStateHelper {
    private static volatile DownloadStateHelper mInstance = null;
    public static DownloadStateHelper getInstance(){
        if (mInstance == null){
            synchronized (DownloadStateHelper.class){
                // 做一个双重判断
                if (mInstance == null) {
                    mInstance = new DownloadStateHelper();
                }
            }
        }

        return mInstance;
    }


    private Set<PlugDownloadState> plugDownloadStates = new HashSet<>();

    public void addState(PlugDownloadState plugDownloadStates){
        this.plugDownloadStates.add(plugDownloadStates);
    }


    /**
     * Both getters return the same live set, not a copy, so changes made through either one show
     * up in query.
     */
    public Set<PlugDownloadState> getAllPlugDownloadStates() {
        return plugDownloadStates;
    }

    public Set<PlugDownloadState> getPlugDownloadStates() {
        return plugDownloadStates;
    }

    /**
     * Scans the whole set and returns the first state whose URL equals the argument. It returns
     * null for a null URL or when nothing matches, and if several states share one URL, the
     * HashSet's iteration order decides which one wins.
     */
    public PlugDownloadState query(String downloadURL) {

        if (downloadURL == null) {
            return null;
        }

        for (PlugDownloadState plugDownloadState: plugDownloadStates) {
            if (downloadURL.equals(plugDownloadState.getUrl())) {
                return plugDownloadState;
            }
        }
        return null;
    }
}
