/*
 * Reads package metadata and signing certificates from installed packages and from archive files
 * on disk, and builds an AssetManager and Resources pair so an archive's resources can be read
 * inside the host process. Archives are parsed first through PackageManager.getPackageArchiveInfo.
 * When that yields null, they are parsed through reflection on the hidden PackageParser class,
 * probing which constructor, parsePackage and generatePackageInfo forms the running platform
 * offers. getApkSignatureByFilePath sits on that path, and check2apk compares two archives with
 * it. getApkFileRes calls getApkAssetManager first and then wraps the new AssetManager in a
 * Resources object, with optional theme asset paths read through the Settering and ThemeManager
 * getInstance accessors.
 */
package org.cymeza.androidPlugin.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.myResources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.cymeza.util.print.printLogCat;
import org.bramevo.zenlavia.osgi.ThemeManager;
import org.bramevo.moduleloader.Smith;

/**
 * Keeps no fields; each helper works only from its arguments, the given Context, platform services
 * and, for assets, the theme singletons.
 */
@SuppressLint("NewApi")
public class check2apk {

	/**
	 * An archive that yields no signature (unsigned, corrupt or missing) gives false.
	 * Equality is decided on the hex char form of the first signature only.
	 */
	public static boolean check2apk(Context context, String apk1, String apk2) {
		// Each path goes through the full archive parsing pipeline on its own, so one call parses
		// two archives, and a failure on either side yields a null signature here.
		Signature sig1 = getApkSignatureByFilePath(context, apk1);
		Signature sig2 = getApkSignatureByFilePath(context, apk2);
		if (sig1 == null || sig2 == null) {
			return false;
		}
		return sig1.toCharsString().equals(sig2.toCharsString());
	}

	/**
	 * The flag sum is 1 + 64 = 65, asking for both activities and signatures; a null from the
	 * platform for an unparsable archive is passed straight to the caller.
	 */
	public static PackageInfo getApkInfo(Context context, String path) {
		PackageManager pm = context.getPackageManager();

		PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES + PackageManager.GET_SIGNATURES);

		return info;
	}

	/**
	 * Scans every package the PackageManager reports and returns the entry whose name equals the
	 * Context's own package name, or null when none matches. The null checks only print, so a null
	 * manager throws inside the try, is logged by the catch, and also ends in the null return.
	 */
	public static PackageInfo getMyPackageInfo(Context context) {
		System.out.println("pi:" + context.getPackageName());
		try {
			PackageManager pManager = context.getPackageManager();
			if (pManager == null) {
				System.out.println("pm:为空");
			}
			pManager = context.getApplicationContext().getPackageManager();
			if (pManager == null) {
				System.out.println("pm:为空1");
			}
			// GET_UNINSTALLED_PACKAGES also lists packages removed with their data kept; each flag
			// is a single distinct bit, so this sum equals the bitwise OR used in the second scan.
			List<PackageInfo> paklist = pManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES
					+ PackageManager.GET_META_DATA + PackageManager.GET_SIGNATURES + PackageManager.GET_ACTIVITIES);
			for (int i = 0; i < paklist.size(); i++) {
				PackageInfo pak = (PackageInfo) paklist.get(i);
				// 查找当前应用自身的包信息
				if (pak.packageName.equals(context.getPackageName())) {
					return pak;
				}
			}
			// Reached only when the first scan found no match; it repeats the same name lookup
			// with the OR-combined mask.
			paklist = pManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES
					| PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES | PackageManager.GET_ACTIVITIES);
			for (int i = 0; i < paklist.size(); i++) {
				PackageInfo pak = (PackageInfo) paklist.get(i);
				// 查找当前应用自身的包信息
				if (pak.packageName.equals(context.getPackageName())) {
					return pak;
				}
			}

		} catch (Exception e) {
			printLogCat.error(check2apk.class, e.toString());
		}
		return null;
	}

	/**
	 * Linear search over installed packages that returns the first signature of the matching
	 * package, or null when the name is not installed; a match must carry at least one signature,
	 * since index 0 is read without a length check.
	 */
	public static Signature getPackageSignature(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
		Iterator<PackageInfo> it = apps.iterator();
		while (it.hasNext()) {
			PackageInfo info = it.next();
			if (info.packageName.equals(packageName)) {
				return info.signatures[0];
			}
		}
		return null;
	}

	/*********************************************************************** 
	 * 未安装的APK获取签名 
	 ***********************************************************************/
	public Signature showUninstallAPKSignatures(String apkPath) {
		// Unlike its neighbours this method needs an instance; it parses with the four-argument
		// parsePackage, collects certificates, then reads the parsed package's mSignatures field.
		// A platform without these exact reflective members, or any other exception, is printed
		// and gives null, and an empty signature array gives null too.
		try {
			Class clazz = Class.forName("android.content.pm.PackageParser");
			Method parsePackageMethod = clazz.getMethod("parsePackage", new Class[] { File.class, String.class,
					DisplayMetrics.class, int.class });
			// The parser gets an empty string as its constructor argument; the archive itself is
			// handed over later as a File to parsePackage.
			Object packageParser = clazz.getConstructor(String.class).newInstance("");
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();

			Object packag = parsePackageMethod.invoke(packageParser, new File(apkPath), null, metrics,
					PackageManager.GET_SIGNATURES);

			// collectCertificates must run after parsePackage, because mSignatures is read from
			// the package object that parsePackage returned and this call populates.
			Method collectCertificatesMethod = clazz.getMethod("collectCertificates", new Class[] {
					Class.forName("android.content.pm.PackageParser$Package"), int.class });
			collectCertificatesMethod.invoke(packageParser, packag, PackageManager.GET_SIGNATURES);

			Signature[] mSignatures = (Signature[]) (Signature[]) packag.getClass().getField("mSignatures")
					.get(packag);
			Signature apkSignature = mSignatures.length > 0 ? mSignatures[0] : null;
			return apkSignature;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*********************************************************************** 
	 * 未安装的APK信息 
	 ***********************************************************************/
	public static PackageInfo getUninstallAPKInfo(Context ctx, String archiveFilePath, int flags) {
		String versionName = null;
		String appName = null;
		String pakName = null;
		PackageManager pm = ctx.getPackageManager();
		try {
			// Turns a thrown exception into a logged null, so callers see null for both an
			// unparsable archive and an error.
			PackageInfo pakinfo = pm.getPackageArchiveInfo(archiveFilePath, flags);
			return pakinfo;

		} catch (Exception e) {
			e.printStackTrace();
			printLogCat.error(check2apk.class, e.toString());
		}
		return null;
	}

	/*********************************************************************** 
	 * 未安装的APK信息 
	 ***********************************************************************/
	public static PackageInfo getPackageArchiveInfo(Context ctx, String archiveFilePath, int flags) {
		// The public PackageManager path is tried first; the reflective parsing below runs only
		// when it returns null.
		PackageInfo pakinfo = getUninstallAPKInfo(ctx, archiveFilePath, flags);
		if (pakinfo != null) {
			return pakinfo;
		}
		try {
			Class packageParserClass = Class.forName("android.content.pm.PackageParser"); // 反射获取类PackageParser
			// 获取类packageParserClass内部声明的所有类
			Class[] innerClasses = packageParserClass.getDeclaredClasses();
			Class packageParserPackageClass = null;
			// Finds the nested PackageParser$Package class by exact name; if it is absent the
			// variable stays null, the method lookups below fail, and the outer catch returns
			// null.
			for (Class innerClass : innerClasses) {
				// 获得内部类的类名
				if (0 == innerClass.getName().compareTo("android.content.pm.PackageParser$Package")) {
					packageParserPackageClass = innerClass;
					break;
				}
			}
			Constructor packageParserConstructor = null;
			Object packageParser = null;
			// The constructor taking the archive path is tried first; when it does not exist, the
			// no-argument constructor is used instead.
			try {
				packageParserConstructor = packageParserClass.getConstructor(String.class);
				packageParser = packageParserConstructor.newInstance(archiveFilePath);// 实例化类PackageParser对象对象
			} catch (NoSuchMethodException e) {
				// 无参构造函数
				packageParserConstructor = packageParserClass.getConstructor();
				packageParser = packageParserConstructor.newInstance();// 实例化类PackageParser对象对象

			}

			if (packageParser == null) {
				Log.e("", "packageParser is null");
				return null;
			}
			Method collectCertificatesMethod = packageParserClass.getDeclaredMethod("collectCertificates",
					packageParserPackageClass, int.class);

			// 根据generatePackageInfo的参数个数选择对应的方法签名
			int Parameters = 5;
			for (int i = 0; i < packageParser.getClass().getMethods().length; i++) {
				if ("generatePackageInfo".equals(packageParser.getClass().getMethods()[i].getName())) {
					Parameters = packageParser.getClass().getMethods()[i].getParameterTypes().length;

				}
			}
			Method generatePackageInfoMethod = null;
			// Each count maps to one overload: 3 takes package, gids and flags; 5 adds two long
			// times; 6 adds a HashSet; 7 adds a PackageUserState; 8 adds an int user id and tries
			// HashSet before ArraySet. Any other count uses the 6-argument form.
			if (Parameters == 3) {
				generatePackageInfoMethod = packageParserClass.getDeclaredMethod("generatePackageInfo",
						packageParserPackageClass, int[].class, int.class);
			} else if (Parameters == 5) {
				generatePackageInfoMethod = packageParserClass.getDeclaredMethod("generatePackageInfo",
						packageParserPackageClass, int[].class, int.class, long.class, long.class);
			} else if (Parameters == 6) {
				generatePackageInfoMethod = packageParserClass.getDeclaredMethod("generatePackageInfo",
						packageParserPackageClass, int[].class, int.class, long.class, long.class, HashSet.class);
			} else if (Parameters == 8) {
				try {
					Class PackageUserState = Class.forName("android.content.pm.PackageUserState");
					generatePackageInfoMethod = packageParserClass.getDeclaredMethod("generatePackageInfo",
							packageParserPackageClass, int[].class, int.class, long.class, long.class, HashSet.class,
							PackageUserState, int.class);
				} catch (NoSuchMethodException e) {
					Class PackageUserState = Class.forName("android.content.pm.PackageUserState");
					Class ArraySet = Class.forName("android.util.ArraySet");
					generatePackageInfoMethod = packageParserClass.getDeclaredMethod("generatePackageInfo",
							packageParserPackageClass, int[].class, int.class, long.class, long.class, ArraySet,
							PackageUserState, int.class);
				}
			} else if (Parameters == 7) {
				Class PackageUserState = Class.forName("android.content.pm.PackageUserState");
				generatePackageInfoMethod = packageParserClass.getDeclaredMethod("generatePackageInfo",
						packageParserPackageClass, int[].class, int.class, long.class, long.class, HashSet.class,
						PackageUserState);
			} else {
				generatePackageInfoMethod = packageParserClass.getDeclaredMethod("generatePackageInfo",
						packageParserPackageClass, int[].class, int.class, long.class, long.class, HashSet.class);
			}
			// These members are non-public, so without setAccessible the invocations below would
			// throw IllegalAccessException.
			packageParserConstructor.setAccessible(true);
			collectCertificatesMethod.setAccessible(true);
			generatePackageInfoMethod.setAccessible(true);

			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();

			Method parsePackageMethod = null;
			Object pkg = null;
			final File sourceFile = new File(archiveFilePath);
			// The four-argument parsePackage is tried before parsePackage(File, int). Both receive
			// flags 0, so the caller's flags only affect certificate collection and PackageInfo
			// generation.
			try {
				parsePackageMethod = packageParserClass.getDeclaredMethod("parsePackage", new Class[] {
						File.class, String.class, DisplayMetrics.class, int.class });
				parsePackageMethod.setAccessible(true);
				pkg = parsePackageMethod.invoke(packageParser, new Object[] { sourceFile, archiveFilePath, metrics, 0 });
			} catch (NoSuchMethodException e) {
				parsePackageMethod = packageParserClass.getDeclaredMethod("parsePackage", new Class[] {
						File.class, int.class });
				parsePackageMethod.setAccessible(true);
				pkg = parsePackageMethod.invoke(packageParser, new Object[] { sourceFile, 0 });
			}

			if (pkg == null) {
				return null;
			}
			// Certificates are collected only when the GET_SIGNATURES bit is set; a failure here
			// is printed and swallowed, so the PackageInfo can come back without signatures, which
			// getApkSignatureByFilePath turns into null.
			if ((flags & PackageManager.GET_SIGNATURES) != 0) {
				try {
					collectCertificatesMethod.invoke(packageParser, new Object[] { pkg, 0 });
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// generatePackageInfo is static, hence the null receiver; gids are null and both
			// timestamps are 0. Counts 7 and 8 need a fresh PackageUserState from its no-argument
			// constructor, and count 8 also passes user id 0.
			if (Parameters == 3) {
				return (PackageInfo) generatePackageInfoMethod.invoke(null, new Object[] { pkg, null, flags });
			} else if (Parameters == 5) {
				return (PackageInfo) generatePackageInfoMethod.invoke(null, new Object[] { pkg, null, flags, 0, 0 });
			} else if (Parameters == 7) {
				Class PackageUserState = Class.forName("android.content.pm.PackageUserState");
				Object state = PackageUserState.newInstance();
				return (PackageInfo) generatePackageInfoMethod.invoke(null, new Object[] { pkg, null, flags, 0, 0, null,
						state });
			} else if (Parameters == 8) {
				Class PackageUserState = Class.forName("android.content.pm.PackageUserState");
				Object state = PackageUserState.newInstance();
				return (PackageInfo) generatePackageInfoMethod.invoke(null, new Object[] { pkg, null, flags, 0, 0, null,
						state, 0 });
			}

			// Reached for count 6 and for every count without its own branch, matching the
			// 6-argument overload chosen above, with a null set.
			return (PackageInfo) generatePackageInfoMethod.invoke(null, new Object[] { pkg, null, flags, 0, 0, null });
		} catch (Exception e) {
			e.printStackTrace();
			printLogCat.printlnWriter("android.content.pm.PackageParser reflection failed: " + e.toString());
		}
		return null;
	}

	/**
	 * 获取Apk文件签名
	 */
	public static Signature getApkSignatureByFilePath(Context context, String apkFile) {
		PackageInfo newInfo;
		// GET_SIGNATURES is 64 and GET_ACTIVITIES is 1, so the mask is 65; the signature bit is
		// what makes the reflective path collect certificates. Only the first signature is
		// returned, or null when parsing fails or none is present.
		newInfo = getPackageArchiveInfo(context, apkFile, PackageManager.GET_SIGNATURES + 1);
		if (newInfo != null && (newInfo != null && newInfo.signatures != null && newInfo.signatures.length > 0)) {
			return newInfo.signatures[0];

		} else {
			return null;
		}
	}

	/**
	 * Decodes encoded certificate bytes with the legacy javax.security.cert API; malformed input
	 * throws CertificateException to the caller.
	 */
	public static javax.security.cert.X509Certificate getCertificate(byte[] certdate)
			throws javax.security.cert.CertificateException {
		javax.security.cert.X509Certificate cert = javax.security.cert.X509Certificate.getInstance(certdate);
		return cert;
	}

	public static void printCertificate(javax.security.cert.X509Certificate oCert) {
		// Prints version, hex serial, validity dates as yyyy/MM/dd, subject, issuer, signature
		// algorithm and public key to standard output, one labelled line each; a serial of 255
		// prints as ff.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd");
		String info = null;
		info = String.valueOf(oCert.getVersion());
		System.out.println("证书版本:" + info);
		info = oCert.getSerialNumber().toString(16);
		System.out.println("证书序列号:" + info);
		Date beforedate = oCert.getNotBefore();
		info = dateformat.format(beforedate);
		System.out.println("证书生效日期:" + info);
		Date afterdate = oCert.getNotAfter();
		info = dateformat.format(afterdate);
		System.out.println("证书失效日期:" + info);
		info = oCert.getSubjectDN().getName();
		System.out.println("证书拥有者:" + info);
		info = oCert.getIssuerDN().getName();
		System.out.println("证书颁发者:" + info);
		info = oCert.getSigAlgName();
		System.out.println("证书签名算法:" + info);
		info = oCert.getPublicKey().toString();
		System.out.println("证书签名公钥:" + info);
	}

	/**
	 * 获取新AssetManager
	 * 
	 * @param ctx
	 * @param metrics
	 * @param apkPath
	 * @param Location
	 * @return ResourcesApplicationInfo
	 */
	public static ResourcesApplicationInfo getApkAssetManager(Context ctx, DisplayMetrics metrics, String apkPath,
			String Location) {
		// Every failure ends in null rather than an exception: a bad path, a parse failure, a
		// package without applicationInfo, or all four asset path attempts failing.
		try {
			printLogCat.debug(check2apk.class, apkPath);
			File apkFile = new File(apkPath);
			// Only an existing file whose name ends in .apk in any letter case passes, so app.APK
			// is accepted and app.zip is rejected.
			if (!apkFile.exists() || !(apkPath.toLowerCase().endsWith(".apk"))) {
				System.err.println("file path is not correct");
				return null;
			}
			ResourcesApplicationInfo ar = new ResourcesApplicationInfo();
			String PATH_PackageParser = "android.content.pm.PackageParser";
			// The AssetManager class is taken from the host's own assets object, so a platform
			// subclass of AssetManager is instantiated rather than the base class.
			String PATH_AssetManager = ctx.getAssets().getClass().getCanonicalName();

			// - 反射得到pkgParserCls对象所需的Class或Object对象
			Class<?> pkgParserCls = Class.forName(PATH_PackageParser);
			Class<?>[] typeArgs = new Class[1];
			typeArgs[0] = String.class;
			Constructor<?> pkgParserCt = null;
			Object pkgParser = null;
			Object[] valueArgs = null;
			// Same constructor fallback as in getPackageArchiveInfo: path-taking constructor
			// first, then the no-argument one.
			try {
				pkgParserCt = pkgParserCls.getConstructor(typeArgs);
				valueArgs = new Object[1];
				valueArgs[0] = apkPath;
				pkgParser = pkgParserCt.newInstance(valueArgs);
			} catch (NoSuchMethodException e) {
				typeArgs = new Class[0];
				pkgParserCt = pkgParserCls.getConstructor(typeArgs);
				valueArgs = new Object[0];
				pkgParser = pkgParserCt.newInstance(valueArgs);
			}
			typeArgs = new Class[4];
			typeArgs[0] = File.class;
			typeArgs[1] = String.class;
			typeArgs[2] = DisplayMetrics.class;
			typeArgs[3] = int.class;
			Object pkgParserPkg = null;
			try {
				Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", typeArgs);
				valueArgs = new Object[4];
				valueArgs[0] = new File(apkPath);
				valueArgs[1] = apkPath;
				valueArgs[2] = metrics;
				valueArgs[3] = 0;
				pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, valueArgs);
			} catch (NoSuchMethodException e) {
				typeArgs = new Class[2];
				typeArgs[0] = File.class;
				typeArgs[1] = int.class;
				Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", typeArgs);
				valueArgs = new Object[2];
				valueArgs[0] = new File(apkPath);
				valueArgs[1] = 0;
				pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, valueArgs);
			}

			if (pkgParserPkg == null) {
				return null;
			}
			Field appInfoFld = pkgParserPkg.getClass().getDeclaredField("applicationInfo");

			if (appInfoFld.get(pkgParserPkg) == null) {
				return null;
			}
			ApplicationInfo info = (ApplicationInfo) appInfoFld.get(pkgParserPkg);
			// The parsed ApplicationInfo keeps the archive's other fields but takes the host's
			// data directory and package name, so code reading mApplicationInfo sees the host's
			// identity.
			info.dataDir = ctx.getApplicationInfo().dataDir;
			info.packageName = ctx.getApplicationInfo().packageName;
			ar.mApplicationInfo = info;
			// 加载资源
			// 得到AssetManager对象
			Class<?> assetMagCls = Class.forName(PATH_AssetManager);
			// A fresh AssetManager from the no-argument constructor holds no archive paths until
			// the calls below add them.
			Object assetMag = assetMagCls.newInstance();

			// - 执行assetMag对象的 addAssetPath方法，把apkPath加入assetMag
			try {
				typeArgs = new Class[1];
				typeArgs[0] = String.class;
				Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", typeArgs);
				valueArgs = new Object[1];

				// 先加入主题资源路径
				if (Settering.getInstance().isOpenTheme()) {
					if (ThemeManager.getInstance(null).isChengeTheme()) {
						String spath = ThemeManager.getInstance(null).getThememBundle().getInfo().getPath();
						if (spath != null
								&& !Location.equals(ThemeManager.getInstance(null).getThememBundle().getLocation())) {
							valueArgs[0] = spath;
							assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
						}
					}
				}
				valueArgs[0] = apkPath;

				assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
				ar.am = (AssetManager) assetMag;
			} catch (Exception e) {

				// Each fallback repeats the theme-then-archive order: public addAssetPath via
				// getMethod, then declared addAssetPaths with a String array, then public
				// addAssetPaths. Each runs only when the one before threw, and a failure of the
				// last returns null.
				System.err.println("迭代AssetManager1");
				try {

					typeArgs = new Class[1];
					typeArgs[0] = String.class;

					Method assetMag_addAssetPathMtd = assetMagCls.getMethod("addAssetPath", typeArgs);
					valueArgs = new Object[1];

					// 先加入主题资源路径
					if (Settering.getInstance().isOpenTheme()) {
						if (ThemeManager.getInstance(null).isChengeTheme()) {
							String spath = ThemeManager.getInstance(null).getThememBundle().getInfo().getPath();
							if (spath != null
									&& !Location.equals(ThemeManager.getInstance(null).getThememBundle().getLocation())) {
								valueArgs[0] = spath;
								assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
							}
						}
					}
					valueArgs[0] = apkPath;

					assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
					ar.am = (AssetManager) assetMag;
				} catch (Exception ee) {

					System.err.println("迭代AssetManager2");

					try {
						typeArgs = new Class[1];
						typeArgs[0] = String[].class;

						Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPaths", typeArgs);
						valueArgs = new Object[1];

						// 先加入主题资源路径
						if (Settering.getInstance().isOpenTheme()) {
							if (ThemeManager.getInstance(null).isChengeTheme()) {
								String spath = ThemeManager.getInstance(null).getThememBundle().getInfo().getPath();
								if (spath != null
										&& !Location.equals(ThemeManager.getInstance(null).getThememBundle().getLocation())) {
									valueArgs[0] = new String[] { spath };
									assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
								}
							}
						}
						valueArgs[0] = new String[] { apkPath };
						assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
						ar.am = (AssetManager) assetMag;
					} catch (Exception eex) {

						System.err.println("迭代AssetManager3");

						try {
							typeArgs = new Class[1];
							typeArgs[0] = String[].class;

							Method assetMag_addAssetPathMtd = assetMagCls.getMethod("addAssetPaths", typeArgs);
							valueArgs = new Object[1];
							// 先加入主题资源路径
							if (Settering.getInstance().isOpenTheme()) {
								if (ThemeManager.getInstance(null).isChengeTheme()) {
									String spath = ThemeManager.getInstance(null).getThememBundle().getInfo().getPath();
									if (spath != null
											&& !Location.equals(ThemeManager.getInstance(null).getThememBundle()
													.getLocation())) {
										valueArgs[0] = new String[] { spath };
										assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
									}
								}
							}
							valueArgs[0] = new String[] { apkPath };
							assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);
							ar.am = (AssetManager) assetMag;
						} catch (Exception eexx) {
							eexx.printStackTrace();
							return null;

						}
					}
				}
			}
			return ar;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static ResourcesApplicationInfo getApkFileRes(Context ctx, DisplayMetrics metrics, String apkPath,
			String Location, String bundlePackageName, String Use_Bundle_Resources) {
		// The metrics argument is replaced by the default display's current metrics, so whatever
		// the caller passes is ignored.
		metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		try {
			ResourcesApplicationInfo rp = getApkAssetManager(ctx, metrics, apkPath, Location);
			if (rp == null) {
				return null;
			}
			Class<?>[] typeArgs = new Class[1];
			typeArgs[0] = String.class;
			Object[] valueArgs = new Object[] { apkPath };
			Resources res = ctx.getResources();

			// The constructor is looked up by the runtime classes of the host's assets, metrics
			// and configuration. It tries the host's Resources class first, then
			// android.content.res.Resources from its class loader, then both again with the base
			// AssetManager type first. A last failure reaches the catch and gives null.
			typeArgs = new Class[3];

			typeArgs[0] = res.getAssets().getClass();
			typeArgs[1] = res.getDisplayMetrics().getClass();
			typeArgs[2] = res.getConfiguration().getClass();
			Constructor<Resources> resCt = null;

			boolean isResources = true;
			if (!ctx.getResources().getClass().getCanonicalName().equals(Resources.class.getCanonicalName())) {
				isResources = false;
			}
			boolean isAssetManager = true;
			if (!res.getAssets().getClass().getCanonicalName().equals(AssetManager.class.getCanonicalName())) {
				isAssetManager = false;
			}
			try {
				resCt = (Constructor<Resources>) ctx.getResources().getClass().getConstructor(typeArgs);
			} catch (Exception e) {
				System.err.println("迭代Resources1");
				try {

					resCt = (Constructor<Resources>) ctx.getResources().getClass().getClassLoader()
							.loadClass("android.content.res.Resources").getConstructor(typeArgs);
				} catch (Exception ee) {
					System.err.println("迭代Resources2");
					typeArgs[0] = AssetManager.class;
					try {

						resCt = (Constructor<Resources>) ctx.getResources().getClass().getConstructor(typeArgs);
					} catch (Exception eee) {
						System.err.println("迭代Resources3");
						resCt = (Constructor<Resources>) ctx.getResources().getClass().getClassLoader()
								.loadClass("android.content.res.Resources").getConstructor(typeArgs);
					}

				}

			}
			valueArgs = new Object[3];
			valueArgs[0] = rp.am;
			valueArgs[1] = metrics;
			// A copy of the host configuration is passed, so the new Resources does not share the
			// host's Configuration object.
			valueArgs[2] = new Configuration(res.getConfiguration());
			Resources res1 = resCt.newInstance(valueArgs);
			// 根据Use_Bundle_Resources值是否定义来实例不同的支持类
			if (Use_Bundle_Resources != null
					&& (Use_Bundle_Resources != null && Use_Bundle_Resources.equals("false"))) {
				rp.mResources = res1;
			} else if (ctx.getResources().getClass().getCanonicalName().equals("android.content.res.MiuiResources")) {
				rp.mResources = new myResources(res1, ctx, bundlePackageName);
			} else if (ctx.getResources().getClass().getCanonicalName().equals("android.content.res.VivoResources")) {
				rp.mResources = new myResources(res1, ctx, bundlePackageName);
			} else {
				rp.mResources = new myResources(res1, ctx, bundlePackageName);
			}
			return rp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void setAssetManager(AssetManager asset) {
		// Through Smith on the given AssetManager, clears its mStringBlocks field and points its
		// sSystem field at the theme resources' AssetManager; the three listed reflection
		// exceptions are printed and ignored, and other exceptions propagate.
		try {

			Smith<Object> mStringBlocks = new Smith<Object>(asset, "mStringBlocks");
			mStringBlocks.set(null);
			Smith<Object> sSystem = new Smith<Object>(asset, "sSystem");
			sSystem.set(ThemeManager.getInstance(null).getThemeResources().getAssets());

		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (NoSuchFieldException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		}

	}

	public static String maochApplicationInfo(ApplicationInfo info, ApplicationInfo info1) {
		// Builds a side-by-side text dump of both ApplicationInfo objects, one line per field as
		// name:first:second, so uids 10012 and 10034 give the line uid:10012:10034.
		StringBuffer buf = new StringBuffer();
		buf.append("className:" + info.className + ":" + info1.className + "\n");
		buf.append("dataDir:" + info.dataDir + ":" + info1.dataDir + "\n");
		buf.append("descriptionRes:" + info.descriptionRes + ":" + info1.descriptionRes + "\n");
		buf.append("flags:" + info.flags + ":" + info1.flags + "\n");
		buf.append("icon:" + info.icon + ":" + info1.icon + "\n");
		buf.append("labelRes:" + info.labelRes + ":" + info1.labelRes + "\n");
		buf.append("manageSpaceActivityName:" + info.manageSpaceActivityName + ":" + info1.manageSpaceActivityName
				+ "\n");
		buf.append("packageName:" + info.packageName + ":" + info1.packageName + "\n");
		buf.append("permission:" + info.permission + ":" + info1.permission + "\n");
		buf.append("processName:" + info.processName + ":" + info1.processName + "\n");
		buf.append("taskAffinity:" + info.taskAffinity + ":" + info1.taskAffinity + "\n");
		buf.append("uid:" + info.uid + ":" + info1.uid + "\n");
		buf.append("theme:" + info.theme + ":" + info1.theme + "\n");
		buf.append("describeContents:" + info.describeContents() + ":" + info1.describeContents() + "\n");
		return buf.toString();

	}
}
