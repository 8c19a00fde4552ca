package org.zenlavia.Bundle.Theme;

/**
 * The default style service of a theme bundle (ThemeControl.addDefaultStyles), published under
 * this interface's name while its bundle is the theme.
 */
public interface ZenlaviaTheme {
}
