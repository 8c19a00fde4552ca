/*
 * Wraps a bundle's Resources so that the bundle's own table answers first and a failed lookup can
 * go elsewhere. It is built over the bundle's AssetManager, metrics and configuration. Value
 * getters (animations, booleans, colors, dimensions, drawables, layouts, plurals, raw values) ask
 * super and, when super throws NotFoundException or UnsupportedOperationException, retry the same
 * id on the host context's Resources. Name, string, text, XML and raw-stream lookups instead send
 * ids below 0x7f000000 to ThemeManager's theme context while the host context is a
 * CopyOfMyContext, and otherwise use super alone. getDef returns the wrapped Resources untouched.
 */
package android.content.res;

import android.content.Context;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.cymeza.util.Reflict.RefInvoke;
import org.cymeza.util.print.printLogCat;
import org.bramevo.zenlavia.ContextImp.CopyOfMyContext;
import org.bramevo.zenlavia.osgi.ThemeManager;

/**
 * Plugin resources that fall back to the host context's resources when a
 * lookup fails; ids below 0x7f000000 go to the theme context instead.
 */
public class myResources extends Resources {

	/**
	 * Loads a drawable through Resources' own loadDrawable, found by reflection. It tries this
	 * object first and, on NotFoundException, tries again through RefInvoke.invokeMethod with the
	 * host's Resources passed along. The reflective IllegalAccessException and
	 * InvocationTargetException propagate to the caller.
	 */
	Drawable loadDrawable(TypedValue value, int id)
			throws NotFoundException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		System.out.println("loadDrawable");
		try {
			System.out.println("调用主题");

			// The method is looked up by class name, method name and parameter types TypedValue
			// and Integer, and is invoked below with this wrapper as receiver, not the host's
			// Resources.
			Method m = RefInvoke.getinvokeMethod(
					"android.content.res.Resources", "loadDrawable",
					mContext.getResources(), new Class[] { TypedValue.class,
							Integer.class });
			return (Drawable) m.invoke(this, value, id);
		} catch (NotFoundException e) {

			System.out.println("调用系统主题");
			// Second try: the same method is reached through RefInvoke, with value and the boxed
			// id packed into the argument array.
			return (Drawable) RefInvoke.invokeMethod(
					"android.content.res.Resources", "loadDrawable",
					mContext.getResources(), new Class[] { TypedValue.class,
							Integer.class }, new Object[] {value, id});

		}
	}

	/**
	 * The host context that lookups fall back to.
	 */
	private final Context mContext;
	/**
	 * Held only so getDef can return it; no lookup in this class goes through def directly, only
	 * through super or the host.
	 */
	private final Resources def;

	/**
	 * res is the bundle's own Resources (its AssetManager, metrics and configuration), kept as
	 * getDef. mContext is the host context. bundlePackageName names the bundle's package,
	 * which is the only package in res, so lookups need no more than the ids.
	 */
	public myResources(Resources res, Context mContext,
			String bundlePackageName) {
		// super gets res's AssetManager, display metrics and configuration, so every super.getX
		// below reads the bundle's resource table.
		super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
		// Must not be null: every fallback calls mContext.getResources(), and the theme branch
		// checks this object's type.
		this.mContext = mContext;
		this.def = res;
	}

	/**
	 * The bundle's own Resources, without the host fallback.
	 */
	public Resources getDef() {
		return def;
	}

	private TypedArray getCachedStyledAttributes(int len) {
		printLogCat.debug(getClass(), "getCachedStyledAttributes");
		return null;
	}

	/**
	 * Same pattern as the value getters below. Super is tried first; on NotFoundException or
	 * UnsupportedOperationException the identical int goes to the host's Resources, whose own
	 * NotFoundException then reaches the caller. Example: 0x7f050001, absent from the bundle's
	 * table but present in the host's, returns the host's entry with that number, whatever
	 * resource it is.
	 */
	@Override
	public XmlResourceParser getAnimation(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "Animation");
		try {
			System.out.println("调用主题");
			return super.getAnimation(id);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getAnimation(id);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getAnimation(id);
		}
	}

	@Override
	public boolean getBoolean(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "Boolean");
		try {
			System.out.println("调用主题");
			return super.getBoolean(id);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getBoolean(id);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getBoolean(id);
		}

	}

	@Override
	public int getColor(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "Color");
		try {
			System.out.println("调用主题");
			return super.getColor(id);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getColor(id);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getColor(id);
		}
	}

	/**
	 * A color state list resolved from either table is built against that table's own references,
	 * so a bundle list never mixes in host entries.
	 */
	@Override
	public ColorStateList getColorStateList(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "ColorStateList");
		try {
			System.out.println("调用主题");
			return super.getColorStateList(id);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getColorStateList(id);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getColorStateList(id);
		}
	}

	/**
	 * Passes straight through; printLogCat only records that the configuration was read.
	 */
	@Override
	public Configuration getConfiguration() {
		printLogCat.debug(getClass(), "Configuration");
		return super.getConfiguration();
	}

	@Override
	public float getDimension(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "Dimension");
		try {
			System.out.println("调用主题");
			return super.getDimension(id);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getDimension(id);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getDimension(id);
		}
	}

	@Override
	public int getDimensionPixelOffset(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "DimensionPixelOffset");
		try {
			System.out.println("调用主题");
			return super.getDimensionPixelOffset(id);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getDimensionPixelOffset(id);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getDimensionPixelOffset(id);
		}
	}

	@Override
	public int getDimensionPixelSize(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "getDimensionPixelSize");
		try {
			System.out.println("调用主题");
			return super.getDimensionPixelSize(id);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getDimensionPixelSize(id);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getDimensionPixelSize(id);
		}
	}

	@Override
	public android.util.DisplayMetrics getDisplayMetrics() {
		return super.getDisplayMetrics();
	}

	@Override
	public Drawable getDrawable(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "Drawable");
		try {
			System.out.println("调用主题");
			return super.getDrawable(id);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getDrawable(id);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getDrawable(id);
		}
	}

	/**
	 * base and pbase reach both tries unchanged. For example, a fraction of 50% with base 200
	 * gives 100.0, and 50%p with pbase 400 gives 200.0, from whichever table holds the id.
	 */
	@Override
	public float getFraction(int id, int base, int pbase) {
		printLogCat.debug(getClass(), "getFraction");
		try {
			System.out.println("调用主题");
			return super.getFraction(id, base, pbase);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getFraction(id, base, pbase);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getFraction(id, base, pbase);
		}
	}

	/**
	 * Names resolve only against the bundle's AssetManager, with no host retry, so a name known
	 * only to the host gives 0, the value Resources returns for no match.
	 */
	@Override
	public int getIdentifier(String name, String defType, String defPackage) {
		printLogCat.debug(getClass(), "getIdentifier");
		return super.getIdentifier(name, defType, defPackage);
	}

	@Override
	public int[] getIntArray(int id) throws NotFoundException {

		printLogCat.debug(getClass(), "getIntArray");
		try {
			System.out.println("调用主题");
			return super.getIntArray(id);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getIntArray(id);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getIntArray(id);
		}

	}

	@Override
	public int getInteger(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "getInteger");
		try {
			System.out.println("调用主题");
			return super.getInteger(id);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getInteger(id);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getInteger(id);
		}

	}

	@Override
	public XmlResourceParser getLayout(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "getLayout");
		try {
			System.out.println("调用主题");
			return super.getLayout(id);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getLayout(id);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getLayout(id);
		}

	}

	@Override
	public Movie getMovie(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "getMovie");
		try {
			System.out.println("调用主题");
			return super.getMovie(id);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getMovie(id);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getMovie(id);
		}

	}

	/**
	 * quantity picks the plural form for the current locale; formatArgs go unchanged to whichever
	 * Resources answers, so the host fallback formats with the same arguments.
	 */
	@Override
	public String getQuantityString(int id, int quantity, Object... formatArgs)
			throws NotFoundException {
		printLogCat.debug(getClass(), "getQuantityString");
		try {
			System.out.println("调用主题");
			return super.getQuantityString(id, quantity, formatArgs);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getQuantityString(id, quantity,
					formatArgs);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getQuantityString(id, quantity,
					formatArgs);
		}

	}

	@Override
	public String getQuantityString(int id, int quantity)
			throws NotFoundException {
		printLogCat.debug(getClass(), "getQuantityString");
		try {
			System.out.println("调用主题");
			return super.getQuantityString(id, quantity);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getQuantityString(id, quantity);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getQuantityString(id, quantity);
		}
	}

	@Override
	public CharSequence getQuantityText(int id, int quantity)
			throws NotFoundException {
		printLogCat.debug(getClass(), "getQuantityText");
		try {
			System.out.println("调用主题");
			return super.getQuantityText(id, quantity);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			return mContext.getResources().getQuantityText(id, quantity);
		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			return mContext.getResources().getQuantityText(id, quantity);
		}
	}

	/**
	 * Theme branch pattern, shared by the name, string, text, XML and raw getters below. An id
	 * below 0x7f000000 goes to the theme context's Resources, but only while mContext is a
	 * CopyOfMyContext. Every other id, and low ids under any other context, use super with no host
	 * retry, so a miss throws NotFoundException.
	 */
	@Override
	public String getResourceEntryName(int resid) throws NotFoundException {
		printLogCat.debug(getClass(), "getResourceEntryName");
		// A signed int compare: 0x01040000 takes the theme branch, while 0x7f040000 goes to super.
		// An id with the top bit set, such as 0x80010000, is negative as an int and so also takes
		// the theme branch.
		if (resid < 0x7f000000) {
			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				// The theme context is fetched from ThemeManager on every call; nothing is cached
				// in this class.
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.getResourceEntryName(resid);
			}
		}
		return super.getResourceEntryName(resid);

	}

	@Override
	public String getResourceName(int resid) throws NotFoundException {
		printLogCat.debug(getClass(), "getResourceName");
		if (resid < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.getResourceName(resid);
			}
		}
		return super.getResourceName(resid);

	}

	@Override
	public String getResourcePackageName(int resid) throws NotFoundException {
		printLogCat.debug(getClass(), "getResourcePackageName");
		if (resid < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.getResourcePackageName(resid);
			}
		}
		return super.getResourcePackageName(resid);

	}

	@Override
	public String getResourceTypeName(int resid) throws NotFoundException {
		printLogCat.debug(getClass(), "getResourceTypeName");
		if (resid < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.getResourceTypeName(resid);
			}
		}
		return super.getResourceTypeName(resid);
	}

	/**
	 * formatArgs go to whichever Resources answers, so in the theme branch the theme's format
	 * string is filled with the caller's arguments.
	 */
	@Override
	public java.lang.String getString(int id, java.lang.Object... formatArgs)
			throws NotFoundException {
		printLogCat.debug(getClass(), "getString");
		if (id < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.getString(id, formatArgs);
			}
		}
		return super.getString(id, formatArgs);
	}

	@Override
	public String getString(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "getString");
		if (id < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.getString(id);
			}
		}
		return super.getString(id);

	}

	@Override
	public String[] getStringArray(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "getStringArray");
		if (id < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.getStringArray(id);
			}
		}
		return super.getStringArray(id);
	}

	/**
	 * def comes back when the id has no text, so this overload does not throw for a missing id. In
	 * the theme branch the theme's Resources makes that choice, and super makes it otherwise.
	 */
	@Override
	public CharSequence getText(int id, CharSequence def) {
		printLogCat.debug(getClass(), "getText");
		if (id < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.getText(id, def);
			}
		}
		return super.getText(id, def);
	}

	@Override
	public CharSequence getText(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "getText");
		if (id < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.getText(id);
			}
		}
		return super.getText(id);
	}

	@Override
	public CharSequence[] getTextArray(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "getTextArray");
		if (id < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.getTextArray(id);
			}
		}
		return super.getTextArray(id);
	}

	/**
	 * The returned parser holds an open compiled-XML block and must be closed by the caller,
	 * whichever Resources produced it.
	 */
	@Override
	public XmlResourceParser getXml(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "getXml");
		if (id < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.getXml(id);
			}
		}
		return super.getXml(id);

	}

	/**
	 * value is filled in by whichever Resources opens the stream; the caller owns and closes the
	 * returned InputStream.
	 */
	@Override
	public InputStream openRawResource(int id, TypedValue value)
			throws NotFoundException {
		printLogCat.debug(getClass(), "openRawResource");
		if (id < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.openRawResource(id, value);
			}
		}
		return super.openRawResource(id, value);

	}

	@Override
	public InputStream openRawResource(int id) throws NotFoundException {
		printLogCat.debug(getClass(), "openRawResource");
		if (id < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.openRawResource(id);
			}
		}
		return super.openRawResource(id);
	}

	/**
	 * The caller owns and closes the returned descriptor; Resources only returns one for a
	 * resource stored uncompressed.
	 */
	@Override
	public AssetFileDescriptor openRawResourceFd(int id)
			throws NotFoundException {
		printLogCat.debug(getClass(), "openRawResourceFd");
		if (id < 0x7f000000) {

			System.out.println("调用插件主题");
			if (mContext instanceof CopyOfMyContext) {
				System.out.println("调用插件主题1");
				return ThemeManager.getInstance(null)
						.getThemeContext().getResources()
						.openRawResourceFd(id);
			}
		}
		return super.openRawResourceFd(id);

	}

	/**
	 * outValue is filled in place by the table that answers. With resolveRefs true, a reference is
	 * followed within that same table, so a host fallback resolves host references. The hex print
	 * logs each id as it passes through.
	 */
	@Override
	public void getValue(int id, TypedValue outValue, boolean resolveRefs)
			throws NotFoundException {
		System.out.println(Integer.toHexString(id));

		try {
			System.out.println("调用主题");
			super.getValue(id, outValue, resolveRefs);
		} catch (NotFoundException e) {
			System.out.println("调用系统主题");
			mContext.getResources().getValue(id, outValue, resolveRefs);

		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			mContext.getResources().getValue(id, outValue, resolveRefs);
		}
	}

	/**
	 * Same fallback as getValue by id, but keyed by a resource name, which each table resolves on
	 * its own; a name missing from both ends in the host's NotFoundException.
	 */
	@Override
	public void getValue(String name, TypedValue outValue, boolean resolveRefs)
			throws NotFoundException {

		try {
			System.out.println("调用主题");
			super.getValue(name, outValue, resolveRefs);
		} catch (NotFoundException e) {

			System.out.println("调用系统主题");
			mContext.getResources().getValue(name, outValue, resolveRefs);

		} catch (UnsupportedOperationException e) {
			System.out.println("调用系统主题1");
			mContext.getResources().getValue(name, outValue, resolveRefs);
		}
	}

}
