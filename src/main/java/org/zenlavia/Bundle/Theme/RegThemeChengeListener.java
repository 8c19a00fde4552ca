package org.zenlavia.Bundle.Theme;

/**
 * The service through which bundles hear of theme changes.
 */
public interface RegThemeChengeListener {
    void registerOnThemeListener(OnThemeChengeListener listener);

    void unregisterOnThemeListener(OnThemeChengeListener listener);
}
