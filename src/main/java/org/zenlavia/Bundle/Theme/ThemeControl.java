package org.zenlavia.Bundle.Theme;

/**
 * The service name under which ThemeManager publishes its theme control (ImpThemeControl).
 */
public interface ThemeControl {
}
