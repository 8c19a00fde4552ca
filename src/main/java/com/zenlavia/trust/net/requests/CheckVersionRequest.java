/*
 * Request body for checking plugin versions. Four flags choose which extra URLs to ask for. The
 * map of plugin ids to versions is stored with each key rewritten as plug[id].
 */
package com.zenlavia.trust.net.requests;

import com.zenlavia.trust.net.PlugBaseRequest;

import java.util.HashMap;
import java.util.Map;

public class CheckVersionRequest extends PlugBaseRequest {
    /**
     * Boolean：是否需要  (info_url)
     */
    private boolean need_info;
    /**
     *  Boolean：是否需要  (para_url)
     */
    private boolean need_para;
    /**
     *  Boolean：是否需要  (icon_url)
     */
    private boolean need_icon;
    /* Boolean：是否需要  (diff_url) */
    private boolean need_diff;
    /* 待查询插件及版本，键为 plug[插件ID] */
    private Map<String,String> versionsToCheck;


    /**
     * The map must be non-null; its keys are copied and rewritten at once.
     */
    public CheckVersionRequest(Map<String,String> versionToCheckMap) {
        super();
        setVersionsToCheck(versionToCheckMap);
    }


    public boolean isNeed_info() {
        return need_info;
    }

    public void setNeed_info(boolean need_info) {
        this.need_info = need_info;
    }

    public boolean isNeed_para() {
        return need_para;
    }

    public void setNeed_para(boolean need_para) {
        this.need_para = need_para;
    }

    public boolean isNeed_icon() {
        return need_icon;
    }

    public void setNeed_icon(boolean need_icon) {
        this.need_icon = need_icon;
    }

    public boolean isNeed_diff() {
        return need_diff;
    }

    public void setNeed_diff(boolean need_diff) {
        this.need_diff = need_diff;
    }

    public Map<String, String> getVersionsToCheck() {
        return versionsToCheck;
    }

    /**
     * Builds a new map on each call, replacing any earlier one. For example, {"42":"1.0.3"}
     * becomes {"plug[42]":"1.0.3"}, and a key that is already wrapped is wrapped again, as in
     * plug[plug[42]].
     */
    public void setVersionsToCheck(Map<String,String>  versionsToCheckMap) {
        Map<String,String> newMap = new HashMap<>();
        for(String key :versionsToCheckMap.keySet()){
            String newKey = "plug["+key+"]";
            newMap.put(newKey,versionsToCheckMap.get(key));
        }
        this.versionsToCheck = newMap;
    }
}
