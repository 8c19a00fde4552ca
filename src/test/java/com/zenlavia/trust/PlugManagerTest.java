/*
 * Drives PlugManager's plug-in jobs against a plug-in server that runs as a separate Java process
 * for the whole class: search, extra parameters, version check, download, install, update by diff,
 * short-link dispatch and RPC, and device id. startServer launches the server on a free port and
 * stores its address in the system property named by Utils.SERVER_PROPERTY. Before each test,
 * setUp starts the framework and initialises PlugManager with the system bundle context.
 * PlugManager answers through listeners, so every test waits with await, which idles the
 * Robolectric main looper until a condition holds. The server's /stats endpoint lists the download
 * reports it has received, and reports filters them so tests can check what PlugManager sent.
 */
package com.zenlavia.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.example.zenlavia.MyApplication;
import com.zenlavia.libjsonparser.JsonPaser;
import com.zenlavia.libmerge.utils.SignUtils;
import com.zenlavia.libnetwork.utils.Utils;
import com.zenlavia.libuuid.content.UUIDConstants;
import com.zenlavia.libuuid.net.GetUUIDCmd;
import com.zenlavia.libuuid.net.GetUUIDRequest;
import com.zenlavia.libuuid.net.OnGetUUIDListener;
import com.zenlavia.trust.common.listeners.OnCallDPBySLListener;
import com.zenlavia.trust.common.listeners.OnGetRPCInstanceListener;
import com.zenlavia.trust.common.listeners.OnInstallListener;
import com.zenlavia.trust.common.listeners.OnInstallSLPlugListener;
import com.zenlavia.trust.common.listeners.OnUpdataListener;
import com.zenlavia.trust.content.PlugConstants;
import com.zenlavia.trust.data.PlugDownloadState;
import com.zenlavia.trust.data.PlugInfo;
import com.zenlavia.trust.net.listeners.OnCheckVersionListener;
import com.zenlavia.trust.net.listeners.OnDownloadPlugListener;
import com.zenlavia.trust.net.listeners.OnGetExtParaListener;
import com.zenlavia.trust.net.listeners.OnGetPlugInfoListener;
import com.zenlavia.trust.net.requests.CheckVersionRequest;
import com.zenlavia.trust.net.requests.GetExtParasRequest;
import com.zenlavia.trust.net.requests.GetPlugInfoRequest;
import com.zenlavia.trust.net.requests.SendDownloadInfoRequest;
import com.zenlavia.trust.net.SendDownloadInfoCmd;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenlavia.app.FrameworkFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The trust layer's jobs, from PlugManager after the framework has started, against the stand-in
 * plug-in server (stubs/pluginserver), which the tests start on a free loopback port with the plug-ins that
 * the build puts in target/plugins, and which the system property zenlavia.plugserver names. It holds
 * Hello 1.0.0 and 1.1.0 (plug_id 1001, short link /sl/hello, dispatch zenlavia://hello/greet, RPC
 * zenlavia://hello/rpc) and Notes 1.0.0 (plug_id 1002).
 */
@RunWith(RobolectricTestRunner.class)
public class PlugManagerTest {
    /**
     * Plug ids as the server lists them; they are compared as strings with getPlug_id, the plug_id
     * header and the reports' plug_id field.
     */
    private static final String HELLO = "1001", NOTES = "1002";

    /** What the tests call the Hello plug-in's RPC object through. */
    public interface HelloApi {
        /**
         * Called through the proxy from getRPCInstanceByShortLink; the test expects "hello from
         * 1.1.0".
         */
        String sayhello();
    }

    /**
     * Shared by all tests: created in startServer and destroyed in stopServer.
     */
    private static Process serverProcess;
    /**
     * Base address of the server, read back from the system property in each setUp; tests append
     * paths such as /sl/hello and /stats to it.
     */
    private String server;
    private PlugManager pm;
    private BundleContext bc;

    /** Starts stubs/pluginserver/PlugServer.java on port 0 (a free one) and points zenlavia.plugserver at it. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Only the gson, jbsdiff and commons-compress jars from the test class path go on the
        // server's class path; the regex needs one of those names followed by a dash and ending in
        // .jar.
        List<String> cp = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.matches(".*(gson|jbsdiff|commons-compress)-[^/]*\\.jar")) {
                cp.add(entry);
            }
        }
        // The java launcher runs the single source file directly. Port 0 lets the operating system
        // pick a free port, and target/plugins is the second argument. stderr is appended to
        // target/plugserver.log, where a failed start can be looked up.
        serverProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                String.join(File.pathSeparator, cp), "stubs/pluginserver/PlugServer.java", "0", "target/plugins")
                .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/plugserver.log"))).start();
        // Blocks until the server prints its first stdout line; null means the process ended
        // without printing one.
        String line = new BufferedReader(new InputStreamReader(serverProcess.getInputStream())).readLine();
        assertNotNull("the stand-in plug-in server started (target/plugserver.log)", line);
        System.setProperty(Utils.SERVER_PROPERTY, line.replaceAll(".* on (\\S+) .*", "$1"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // waitFor makes sure the process has ended before the property is cleared.
        serverProcess.destroy();
        serverProcess.waitFor();
        System.clearProperty(Utils.SERVER_PROPERTY);
    }

    @Before
    public void setUp() throws Exception {
        server = System.getProperty(Utils.SERVER_PROPERTY);
        Application app = RuntimeEnvironment.getApplication();
        FrameworkFactory.getInstance().start(MyApplication.getInstance(app), app);
        bc = FrameworkFactory.getInstance().getFrame().getSystemBundleContext();
        // PlugManager is one shared instance, so init runs again in each test with the current
        // context; one test re-inits it with a null context.
        pm = PlugManager.getInstance();
        // any valid RSA public key signs; the stand-in does not check signatures
        pm.init(app, bc, UUIDConstants.UUID_PUBLICKEY, true);
    }

    @Test
    public void searchAndExtraParamsReturnBothPlugins() {
        // A null name asks for every plug-in: Hello in two versions plus Notes in one gives three
        // entries.
        List<PlugInfo> all = search(null);
        assertEquals(3, all.size());
        assertEquals("Hello", find(all, HELLO, "1.1.0").getPlug_name());
        assertEquals("Notes", find(all, NOTES, "1.0.0").getPlug_name());
        // Extra parameters come back as a map of strings per plug id, so Notes' max_notes compares
        // as "20".
        assertEquals("hi", extraParams(HELLO).get("greeting"));
        assertEquals("20", extraParams(NOTES).get("max_notes"));
    }

    @Test
    public void versionCheckReportsTheNewerOne() {
        // Both plug-ins are reported at 1.0.0; only Hello has a higher version on the server,
        // 1.1.0, so exactly one entry comes back.
        Map<String, String> installed = new HashMap<>();
        installed.put(HELLO, "1.0.0");
        installed.put(NOTES, "1.0.0");
        final AtomicReference<List<PlugInfo>> newer = new AtomicReference<>();
        pm.checkPlugVersion(new CheckVersionRequest(installed), new OnCheckVersionListener() {
            public void onSuccess(List<PlugInfo> plugs) { newer.set(plugs); }
            public void onFailure(String msg) { throw new AssertionError(msg); }
        });
        await(() -> newer.get() != null);
        assertEquals(1, newer.get().size());
        assertEquals(HELLO, newer.get().get(0).getPlug_id());
        assertEquals("1.1.0", newer.get().get(0).getVersion());
    }

    @Test
    public void downloadReportsItsStatesToTheEndAndTheMd5Matches() throws Exception {
        // search("notes") asks by name; find then picks Notes 1.0.0 or fails the test.
        PlugInfo notes = find(search("notes"), NOTES, "1.0.0");
        final AtomicReference<String[]> done = new AtomicReference<>();
        pm.downloadPlug(notes, new OnDownloadPlugListener() {
            public void onSuccess(String url, String filePath) { done.set(new String[]{url, filePath}); }
            public void onFailure(String message) { done.set(new String[]{null, message}); }
            public void onProgress(String url, String filePath, long position, long total) { }
        });
        await(() -> done.get() != null);
        assertNotNull(done.get()[1], done.get()[0]);
        File file = new File(done.get()[1]);
        // The downloaded file is identified by its uppercase MD5. That MD5 must be among the
        // identifications the server gave for Notes, and it is also the file's name under
        // PLUGCATCH_PATH.
        String md5 = SignUtils.getMd5ByFile(file).toUpperCase();
        assertTrue(notes.getIdentification().contains(md5));
        assertEquals(PlugConstants.PLUGCATCH_PATH + md5, file.getPath());
        // The state is looked up by the URL that onSuccess reported; its state may only reach
        // "success" after the listener has run, hence the second wait.
        final PlugDownloadState state = pm.queryDownloadState(done.get()[0]);
        await(() -> "success".equals(state.getState()));
        assertEquals(file.length(), state.getTotalByte());
        assertEquals(file.length(), state.getByteWritted());
        // Percent is a fraction: 1 when the bytes written equal the total.
        assertEquals(1f, state.getPercent(), 0f);
    }

    @Test
    public void installPutsThePluginIntoTheFrameworkAndReportsIt() throws Exception {
        // SUCCESS reports for Notes are counted first, since the server keeps reports across tests
        // and Notes may already have been installed.
        final int before = reports(NOTES, "SUCCESS", "").size();
        Bundle bundle = install(find(search("notes"), NOTES, "1.0.0"));
        // The bundle's plug_id manifest header ties the framework bundle to the server's plug id.
        assertEquals(NOTES, bundle.getHeaders().get("plug_id"));
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertTrue(java.util.Arrays.asList(bc.getBundles()).contains(bundle));
        // the stand-in recorded the install's report
        await(() -> reports(NOTES, "SUCCESS", "").size() == before + 1);
    }

    @Test
    public void anInstallReportsNoOtherPluginsVersionAsItsPriorOne() {
        // Notes is installed first, so a bundle of another plug-in already exists when Hello is
        // installed.
        install(find(search("notes"), NOTES, "1.0.0"));
        final int before = reports(HELLO, "SUCCESS", "").size();
        install(find(search("hello"), HELLO, "1.0.0"));
        await(() -> reports(HELLO, "SUCCESS", "").size() == before + 1);
        List<Map<String, String>> hello = reports(HELLO, "SUCCESS", "");
        // The report of this install is the first new one, at index before; Notes' 1.0.0 must not
        // appear in it as Hello's prior_version.
        assertNull(hello.get(before).get("prior_version"));
    }

    @Test
    public void reportFieldsArriveAsTheyWereSet() {
        // The message holds =, &, + and a non-ASCII letter, all of which must survive encoding to
        // reach the server unchanged.
        String msg = "patch md5 = 0A & size 1+1, übel";
        // The cast selects the PlugDownloadState constructor for the null argument.
        SendDownloadInfoRequest request = new SendDownloadInfoRequest((PlugDownloadState) null, "FAIL", server + "/files/form");
        request.setPlug_id(NOTES);
        request.setError_msg(msg);
        new SendDownloadInfoCmd().sendDownladInfo(request);
        // The uri part /files/form keeps this test's report apart from the install reports of
        // other tests.
        await(() -> !reports(NOTES, "FAIL", "/files/form").isEmpty());
        assertEquals(msg, reports(NOTES, "FAIL", "/files/form").get(0).get("error_msg"));
    }

    @Test
    public void updateThroughADiffYieldsTheNewerFile() throws Exception {
        PlugInfo old = find(search("hello"), HELLO, "1.0.0");
        Bundle bundle = install(old);
        // MD5 of the installed APK, read through the bundle's package info, in uppercase like the
        // server's identifications.
        String oldMd5 = SignUtils.getMd5ByFile(new File(bundle.getPackageInfo().applicationInfo.sourceDir)).toUpperCase();
        final int failed = reports(HELLO, "FAIL", "").size();
        // Counts are taken before the update, so the checks below only see new reports; diffed
        // counts SUCCESS reports whose uri holds /diffs/ and the old MD5.
        final int diffed = reports(HELLO, "SUCCESS", "/diffs/" + oldMd5 + "-").size();
        final AtomicReference<Object> result = new AtomicReference<>();
        pm.updatePlug(bundle, new OnUpdataListener() {
            public void onUpdataSuccess(Bundle b, PlugInfo plugInfo) { result.set(b); }
            public void onUpdataFailuer(int stateCode, PlugInfo plugInfo, String msg) { result.set(stateCode + " " + msg); }
            public void onDownloadProgress(String url, String filePath, long written, long total, PlugInfo plugInfo) { }
            public void onDownloadFailure(String msg) { result.set(msg); }
        });
        await(() -> result.get() != null);
        // On failure the stored state code and message become the assertion text.
        assertTrue(String.valueOf(result.get()), result.get() instanceof Bundle);
        assertEquals("1.1.0", ((Bundle) result.get()).getVersion());
        // the newer file was merged from the diff: the cached file is named by, and has, 1.1.0's MD5
        List<String> md5s = new java.util.ArrayList<>(old.getIdentification());
        md5s.remove(oldMd5);
        assertEquals(1, md5s.size());
        final String newMd5 = md5s.get(0);
        File merged = new File(PlugConstants.PLUGCATCH_PATH + newMd5);
        assertTrue(merged.isFile());
        assertEquals(newMd5, SignUtils.getMd5ByFile(merged).toUpperCase());
        // The diff report's uri ends with the old and the new MD5 joined by a dash.
        await(() -> reports(HELLO, "SUCCESS", "/diffs/" + oldMd5 + "-" + newMd5).size() == diffed + 1);
        // No FAIL report for Hello was added during the update.
        assertEquals(failed, reports(HELLO, "FAIL", "").size());
    }

    @Test
    public void shortLinkInstallsAndReachesItsDispatchUri() {
        String link = server + "/sl/hello";
        final AtomicReference<Bundle> installed = new AtomicReference<>();
        final AtomicReference<Object> reply = new AtomicReference<>();
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", "zen");
        // Clears the kept download states, so the loop below only finds the short link's own.
        pm.getAllDownloadStates().clear();
        pm.callDispatchWithShortLink(link, "zenlavia://hello/greet", params, new OnCallDPBySLListener() {
            public void onInstallSuccess(Bundle bundle) { installed.set(bundle); }
            public void onFail(String type, String msg) { reply.set(type + ": " + msg); }
            public void onDownloadProgress(String url, String msg, long written, long total) { }
            public void onDispatcherReply(URI uri, Object... objects) { reply.set(objects[0]); }
        });
        await(() -> reply.get() != null);
        assertEquals("hello zen from 1.1.0", reply.get());
        assertEquals(installed.get(), pm.checkLocalShortLinkPlug(link));
        // the short link's download state is kept under the plug-in's name
        boolean named = false;
        for (PlugDownloadState s : pm.getAllDownloadStates()) {
            // With |=, named stays true once any state matches Hello 1.1.0.
            named |= "Hello".equals(s.getPlug_name()) && "1.1.0".equals(s.getVersion());
        }
        assertTrue(named);
    }

    @Test
    public void rpcThroughTheShortLinkOfAnInstalledPlugin() {
        final String link = server + "/sl/hello";
        final AtomicReference<Object> first = new AtomicReference<>();
        pm.installPlugFromShortLink(link, new OnInstallSLPlugListener() {
            public void onInstallSuccess(Bundle bundle) { first.set(bundle); }
            public void onInstallFailuer(int stateCode, String msg) { first.set(stateCode + " " + msg); }
            public void onDownloadProgress(String url, String msg, long written, long total) { }
            public void onDownloadFailure(String msg) { first.set(msg); }
        });
        await(() -> first.get() != null);
        assertTrue(String.valueOf(first.get()), first.get() instanceof Bundle);
        // installed now: the install reports status 3, and the instance must still come
        final AtomicReference<Object> rpc = new AtomicReference<>();
        pm.getRPCInstanceByShortLink(link, "zenlavia://hello/rpc", HelloApi.class, new OnGetRPCInstanceListener<HelloApi>() {
            public void onInstallSuccess(Bundle bundle) { }
            public void onGetRPCSuccess(HelloApi instance) { rpc.set(instance); }
            public void onFail(String type, String msg) { rpc.set(type + ": " + msg); }
            public void onDownloadProgress(String url, String msg, long written, long total) { }
        });
        await(() -> rpc.get() != null);
        assertTrue(String.valueOf(rpc.get()), rpc.get() instanceof HelloApi);
        assertEquals("hello from 1.1.0", ((HelloApi) rpc.get()).sayhello());
    }

    @Test
    public void anUnknownPluginNameGetsTheListenersFailure() {
        // A name the server doesn't hold makes getPlugInfo call onFailure with "records is 0".
        assertEquals("records is 0", searchFailure("no-such-plug"));
        final AtomicReference<String> paras = new AtomicReference<>();
        pm.getExtParams(new GetExtParasRequest("no-such-plug"), new OnGetExtParaListener() {
            public void onSuccess(Map<String, String> p) { paras.set("success " + p); }
            public void onFailure(String msg) { paras.set("failure " + msg); }
        });
        await(() -> paras.get() != null);
        assertTrue(paras.get(), paras.get().startsWith("failure "));

        // The JSON uses unquoted keys and single quotes, which this parser is expected to accept.
        PlugInfo unknown = new JsonPaser<PlugInfo>().getJsonStructFlex(
                "{plug_id:'no-such-plug',version:'1.0.0',identification:[]}", PlugInfo.class);
        final AtomicReference<String> install = new AtomicReference<>();
        pm.installPlug(unknown, new OnInstallListener() {
            public void onInstallSuccess(Bundle bundle, PlugInfo plugInfo) { install.set("installed"); }
            public void onInstallFailuer(int stateCode, PlugInfo plugInfo, String msg) { install.set("install " + msg); }
            public void onDownloadProgress(String url, String filePath, long written, long total, PlugInfo plugInfo) { }
            public void onDownloadFailure(String msg) { install.set("download " + msg); }
        });
        await(() -> install.get() != null);
        // The unknown plug-in fails at download, before any install, with a message built from its
        // id and version.
        assertEquals("download no plug-in no-such-plug version 1.0.0", install.get());

        // a short link the server does not hold: SUCCESS without return_msg
        final AtomicReference<String> sl = new AtomicReference<>();
        pm.installPlugFromShortLink(server + "/sl/no-such-plug", new OnInstallSLPlugListener() {
            public void onInstallSuccess(Bundle bundle) { sl.set("installed"); }
            public void onInstallFailuer(int stateCode, String msg) { sl.set("install " + msg); }
            public void onDownloadProgress(String url, String msg, long written, long total) { }
            public void onDownloadFailure(String msg) { sl.set("download " + msg); }
        });
        await(() -> sl.get() != null);
        assertEquals("download plug not found", sl.get());
    }

    @Test
    public void aFailedLookupOfTheInstalledBundlesEndsDownloadAndInstall() {
        PlugInfo notes = find(search("notes"), NOTES, "1.0.0");
        // Re-init with a null bundle context, so the lookup of installed bundles fails for both
        // jobs below.
        pm.init(RuntimeEnvironment.getApplication(), null, UUIDConstants.UUID_PUBLICKEY, true);
        // Copy-on-write, because listeners may add entries from other threads while await reads
        // the list.
        final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        pm.downloadPlug(notes, new OnDownloadPlugListener() {
            public void onSuccess(String url, String filePath) { calls.add("downloaded"); }
            public void onFailure(String message) { calls.add("download failed"); }
            public void onProgress(String url, String filePath, long position, long total) { }
        });
        pm.installPlug(notes, new OnInstallListener() {
            public void onInstallSuccess(Bundle bundle, PlugInfo plugInfo) { calls.add("installed"); }
            public void onInstallFailuer(int stateCode, PlugInfo plugInfo, String msg) { calls.add("install failed " + stateCode); }
            public void onDownloadProgress(String url, String filePath, long written, long total, PlugInfo plugInfo) { }
            public void onDownloadFailure(String msg) { calls.add("download failure " + msg); }
        });
        await(() -> calls.size() >= 2);
        // After two calls, runs the looper for another 1.5 s to catch any late third call; exactly
        // two are expected.
        final long quiet = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > quiet);
        assertEquals(2, calls.size());
        // Download reports its own failure, and install fails with state code 10.
        assertTrue(calls.toString(), calls.contains("download failed") && calls.contains("install failed 10"));
    }

    @Test
    public void theStandInsDeviceIdIsStoredButCannotBeDecrypted() throws Exception {
        // without mounted external storage there is no PID_PATH; the id still reaches the listener
        UUIDConstants.NID_PATH = RuntimeEnvironment.getApplication().getFilesDir() + "/n.uuid";
        // Clearing UUID leaves no value from an earlier test to be used.
        UUIDConstants.PID_PATH = null;
        UUIDConstants.UUID = null;
        GetUUIDRequest request = new GetUUIDRequest(RuntimeEnvironment.getApplication());
        // This request uses PlugConstants.PUBLICKEY, not the UUID key that setUp passed to init.
        request.setPublicKey(PlugConstants.PUBLICKEY);
        final AtomicReference<String> got = new AtomicReference<>();
        new GetUUIDCmd().getUUId(RuntimeEnvironment.getApplication(), request, new OnGetUUIDListener() {
            public void onSuccess(String uuid) { got.set(uuid); }
            public void onFailure(String msg) { got.set("failure " + msg); }
        });
        await(() -> got.get() != null);
        assertTrue(got.get(), !got.get().startsWith("failure "));
        // The id returned by the server was written to the internal file at NID_PATH.
        assertTrue(new File(UUIDConstants.NID_PATH).isFile());
        // only the server's private key could have made an id the client decrypts: the client's own
        // error path runs and no device id is set
        com.zenlavia.libuuid.UUIDHelper.syncNidandPid(RuntimeEnvironment.getApplication(), PlugConstants.PUBLICKEY);
        assertNull(pm.getDeviceId());

        // an external copy that does not decrypt, with no internal one, is deleted and not copied inside
        UUIDConstants.PID_PATH = UUIDConstants.NID_PATH + ".p";
        // Moves the internal file to the external path, so only an external copy exists.
        assertTrue(new File(UUIDConstants.NID_PATH).renameTo(new File(UUIDConstants.PID_PATH)));
        com.zenlavia.libuuid.UUIDHelper.syncNidandPid(RuntimeEnvironment.getApplication(), PlugConstants.PUBLICKEY);
        assertFalse(new File(UUIDConstants.PID_PATH).exists());
        assertFalse(new File(UUIDConstants.NID_PATH).exists());
        // Reset, so later tests don't see the temporary external path.
        UUIDConstants.PID_PATH = null;
    }

    /**
     * Returns the list of plug-ins; on failure the stored message takes the list's place and the
     * instanceof check fails with it as the assertion text.
     */
    private List<PlugInfo> search(String name) {
        final AtomicReference<Object> result = new AtomicReference<>();
        pm.getPlugInfo(new GetPlugInfoRequest(name), new OnGetPlugInfoListener() {
            public void onSuccess(List<PlugInfo> plugInfos) { result.set(plugInfos); }
            public void onFailure(String msg) { result.set(msg); }
        });
        await(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof List);
        @SuppressWarnings("unchecked") List<PlugInfo> list = (List<PlugInfo>) result.get();
        return list;
    }

    /**
     * Gives the failure message, or "success " and the list size if the server unexpectedly finds
     * something.
     */
    private String searchFailure(String name) {
        final AtomicReference<String> result = new AtomicReference<>();
        pm.getPlugInfo(new GetPlugInfoRequest(name), new OnGetPlugInfoListener() {
            public void onSuccess(List<PlugInfo> plugInfos) { result.set("success " + plugInfos.size()); }
            public void onFailure(String msg) { result.set(msg); }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Same pattern as search, for a single plug id's extra parameters.
     */
    private Map<String, String> extraParams(String plugId) {
        final AtomicReference<Object> result = new AtomicReference<>();
        pm.getExtParams(new GetExtParasRequest(plugId), new OnGetExtParaListener() {
            public void onSuccess(Map<String, String> paras) { result.set(paras); }
            public void onFailure(String msg) { result.set(msg); }
        });
        await(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof Map);
        @SuppressWarnings("unchecked") Map<String, String> map = (Map<String, String>) result.get();
        return map;
    }

    /**
     * Fails the test unless the listener gives a Bundle whose version equals the plug-in's
     * version.
     */
    private Bundle install(PlugInfo plugInfo) {
        final AtomicReference<Object> result = new AtomicReference<>();
        pm.installPlug(plugInfo, new OnInstallListener() {
            public void onInstallSuccess(Bundle bundle, PlugInfo p) { result.set(bundle); }
            public void onInstallFailuer(int stateCode, PlugInfo p, String msg) { result.set(stateCode + " " + msg); }
            public void onDownloadProgress(String url, String filePath, long written, long total, PlugInfo p) { }
            public void onDownloadFailure(String msg) { result.set(msg); }
        });
        await(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof Bundle);
        Bundle bundle = (Bundle) result.get();
        assertEquals(plugInfo.getVersion(), bundle.getVersion());
        return bundle;
    }

    /**
     * Matches id and version exactly; the AssertionError names the missing pair.
     */
    private static PlugInfo find(List<PlugInfo> list, String plugId, String version) {
        for (PlugInfo p : list) {
            if (plugId.equals(p.getPlug_id()) && version.equals(p.getVersion())) {
                return p;
            }
        }
        throw new AssertionError("no " + plugId + " " + version + " in the search result");
    }

    /** The download reports the stand-in has recorded for plugId with this result and a uri containing uriPart. */
    private List<Map<String, String>> reports(String plugId, String result, String uriPart) {
        List<Map<String, String>> found = new java.util.ArrayList<>();
        try (InputStream in = new URL(server + "/stats").openStream()) {
            // /stats answers with a JSON array of objects; Gson reads each one into a map.
            Map<String, String>[] all = new com.google.gson.Gson().fromJson(new String(in.readAllBytes(), "UTF-8"), Map[].class);
            for (Map<String, String> r : all) {
                // String.valueOf turns a missing uri into "null", so an empty uriPart still
                // matches it, since any string contains "".
                if (plugId.equals(r.get("plug_id")) && result.equals(r.get("result")) && String.valueOf(r.get("uri")).contains(uriPart)) {
                    found.add(r);
                }
            }
        } catch (Exception e) {
            // Any I/O or parse error fails the calling test.
            throw new AssertionError(e);
        }
        return found;
    }

    /** Runs the main looper until done holds, for at most 20 s. */
    private static void await(BooleanSupplier done) {
        // done is checked before each round, so a condition that already holds returns at once
        // without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the queued main-looper tasks, which may deliver PlugManager's callbacks;
            // the 10 ms sleep leaves time for work on other threads.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
