/*
 * Runs in a shell- or root-uid process and uses reflection on hidden platform services to build a
 * TUN-backed test network whose link properties name the caller's resolver as DNS. It then starts
 * a WPA2 2.4 GHz hotspot and waits until tethering picks that test network as its upstream. The
 * client calls prepare first, which returns a duplicate of the TUN descriptor, and then
 * startHotspot; status, probe and neighbors read the state that the network and tethering
 * callbacks fill in. A setup error, loss of the test network, an upstream change after arming, or
 * death of the client binder all end in stop, which tears down tethering, callbacks, the test
 * network and the descriptor so that prepare can run again.
 */
package dev.alice.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SoftApConfiguration;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Shizuku shell side service: routes a Wi-Fi hotspot through a test network whose DNS is the given resolver. */
public final class ShizukuNetworkService extends IShizukuNetwork.Stub {
  /**
   * Every system service below comes from this context, so the calls run under the shell package
   * rather than the package of the seed context.
   */
  private final Context shell;
  private final ConnectivityManager connectivity;
  /**
   * TetheringManager and TestNetworkManager held as plain Objects; every call on them goes through
   * reflection.
   */
  private final Object tethering;
  private final Object testManager;
  /**
   * Callbacks queue stop here instead of calling it inline, because stop is synchronized and
   * prepare and startHotspot hold that monitor while they wait on latches that callbacks release.
   */
  private final ExecutorService callbacks = Executors.newSingleThreadExecutor();
  /**
   * Token handed to setupTestNetwork; it lives as long as this object.
   */
  private final IBinder lifetime = new Binder();
  private ParcelFileDescriptor tun;
  private Object testInterface;
  private String testName = "";
  private String dnsResolver = "";
  private Network testNetwork;
  private ConnectivityManager.NetworkCallback networkCallback;
  private Object tetherCallback;
  private IBinder owner;
  /**
   * These fields are written by callbacks and read by status, probe and the startHotspot polling
   * loop without the monitor, hence volatile.
   */
  private volatile boolean ownsHotspot;
  private volatile boolean stopping;
  private volatile String upstream = "";
  private volatile String iface = "";
  private volatile String failure = "";
  /**
   * Set only once startHotspot has seen the test network as upstream; before that, upstream
   * changes during startup are expected and do not trigger stop.
   */
  private volatile boolean armed;
  /**
   * Runs stop when the client that called prepare dies, so the hotspot and test network are not
   * left behind.
   */
  private final IBinder.DeathRecipient ownerDeath = () -> stop();

  /**
   * Throws if either hidden service is absent, so every later method can assume both are non-null.
   */
  public ShizukuNetworkService(Context any) throws Exception {
    // Only the shell or root may construct this service.
    if (android.os.Process.myUid() != android.os.Process.SHELL_UID && android.os.Process.myUid() != android.os.Process.ROOT_UID) throw new SecurityException("Shizuku shell service required");
    shell = shellContext(any);
    connectivity = shell.getSystemService(ConnectivityManager.class);
    tethering = shell.getSystemService("tethering");
    testManager = shell.getSystemService("test_network");
    if (tethering == null || testManager == null) throw new IllegalStateException("TestNetworkManager/TetheringManager недоступен на этой прошивке");
  }

  /**
   * Unwraps a ContextWrapper to reach ContextImpl and reads its ActivityThread to get the system
   * context. From that it opens com.android.shell with security checks ignored, takes the
   * resulting LoadedApk, and builds an app context from it through the hidden
   * ContextImpl.createAppContext.
   */
  private static Context shellContext(Context seed) throws Exception {
    Context ctx = seed instanceof ContextWrapper ? ((ContextWrapper)seed).getBaseContext() : seed;
    Class<?> contextImpl = Class.forName("android.app.ContextImpl");
    Class<?> thread = Class.forName("android.app.ActivityThread");
    Class<?> loadedApk = Class.forName("android.app.LoadedApk");
    Field mainField = contextImpl.getDeclaredField("mMainThread");
    mainField.setAccessible(true);
    Object mainThread = mainField.get(ctx);
    Context systemCtx = (Context) thread.getDeclaredMethod("getSystemContext").invoke(mainThread);
    String shellPackage = "com.android.shell";
    Context shellCtx = systemCtx.createPackageContext(shellPackage, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
    Field packageInfo = contextImpl.getDeclaredField("mPackageInfo");
    packageInfo.setAccessible(true);
    Object loaded = packageInfo.get(shellCtx);
    Method create = null;
    for (Method candidate : contextImpl.getDeclaredMethods()) {
      if (!candidate.getName().equals("createAppContext")) continue;
      Class<?>[] parameters = candidate.getParameterTypes();
      // The overload that also takes the package name wins and ends the search; the two-argument
      // overload is kept only as a fallback, and the loop continues past it.
      if (Arrays.equals(parameters, new Class<?>[] {thread, loadedApk, String.class})) { create = candidate; break; }
      if (Arrays.equals(parameters, new Class<?>[] {thread, loadedApk})) create = candidate;
    }
    if (create == null) create = contextImpl.getDeclaredMethod("createAppContext", thread, loadedApk);
    create.setAccessible(true);
    return create.getParameterCount() == 3 ? (Context) create.invoke(null, mainThread, loaded, shellPackage)
        : (Context) create.invoke(null, mainThread, loaded);
  }

  /**
   * Reflective calls wrap the real error in InvocationTargetException, possibly nested. For
   * example, a wrapped SecurityException with message "x" becomes IllegalStateException
   * "SecurityException: x"; the stack trace is not kept.
   */
  private static RuntimeException problem(Throwable throwable) {
    Throwable cause = throwable;
    while (cause instanceof InvocationTargetException && cause.getCause() != null) cause = cause.getCause();
    return new IllegalStateException(cause.getClass().getSimpleName() + ": " + cause.getMessage());
  }

  @Override public synchronized ParcelFileDescriptor prepare(String resolver, IBinder client) {
    try {
      if (Build.VERSION.SDK_INT < 33) throw new IllegalStateException("Режим Shizuku требует Android 13+");
      // stop sets stopping to true, so it is cleared right after; otherwise the new network's
      // onLost and upstream checks would be ignored. dnsResolver is assigned before stop, and stop
      // does not touch it.
      RootShell.validateIpv4(resolver); dnsResolver = resolver; stop(); stopping = false; failure = ""; upstream = "";
      // A Wi-Fi interface that is already tethered belongs to a hotspot this service did not
      // start, so setup refuses instead of taking it over.
      for (String active : (String[]) tethering.getClass().getMethod("getTetheredIfaces").invoke(tethering))
        if (wifi(active)) throw new IllegalStateException("Отключите уже работающий хотспот и повторите");
      owner = client; client.linkToDeath(ownerDeath, 0);
      LinkAddress[] addresses = new LinkAddress[] {
          LinkAddress.class.getConstructor(String.class).newInstance("198.18.77.1/30")};
      testInterface = testManager.getClass().getMethod("createTunInterface", LinkAddress[].class).invoke(testManager, (Object) addresses);
      tun = (ParcelFileDescriptor) testInterface.getClass().getMethod("getFileDescriptor").invoke(testInterface);
      // The interface name is the key that capture and the upstream checks use to recognise the
      // test network.
      testName = (String) testInterface.getClass().getMethod("getInterfaceName").invoke(testInterface);
      CountDownLatch published = new CountDownLatch(1);
      networkCallback = new ConnectivityManager.NetworkCallback() {
        // Only a network whose LinkProperties carry the TUN's interface name is accepted.
        // onAvailable may see no properties yet, so onLinkPropertiesChanged can supply them later;
        // extra countDowns on the one-count latch do nothing.
        private void capture(Network network, LinkProperties properties) {
          if (properties != null && testName.equals(properties.getInterfaceName())) { testNetwork = network; published.countDown(); }
        }
        @Override public void onAvailable(Network network) { capture(network, connectivity.getLinkProperties(network)); }
        @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { capture(network, properties); }
        @Override public void onLost(Network lost) {
          // stopping keeps stop's own teardown from being recorded as a failure.
          if (lost.equals(testNetwork) && !stopping) { failure = "Тестовая сеть Shizuku потеряна"; callbacks.execute(() -> stop()); }
        }
      };
      // Transport type 7 is TRANSPORT_TEST.
      NetworkRequest request = new NetworkRequest.Builder().addTransportType(7).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED).build();
      // The request is registered before setupTestNetwork so the publication of the network cannot
      // be missed.
      connectivity.requestNetwork(request, networkCallback);
      LinkProperties properties = new LinkProperties();
      properties.setInterfaceName(testName); properties.setLinkAddresses(Arrays.asList(addresses));
      properties.setDnsServers(List.of(InetAddress.getByName(resolver))); properties.setMtu(1500);
      // The lifetime binder ties the test network to this object.
      testManager.getClass().getMethod("setupTestNetwork", LinkProperties.class, boolean.class, IBinder.class).invoke(testManager, properties, true, lifetime);
      // On timeout the exception reaches the catch below, which runs stop.
      if (!published.await(12, TimeUnit.SECONDS)) throw new IllegalStateException("Android не опубликовал тестовую сеть");
      Method preferTest = tethering.getClass().getMethod("setPreferTestNetworks", boolean.class);
      // Makes tethering willing to choose a test network as upstream; startHotspot then waits for
      // exactly that choice.
      preferTest.invoke(tethering, true);
      Class<?> eventType = Class.forName("android.net.TetheringManager$TetheringEventCallback");
      // Only onUpstreamChanged acts. The Object methods answer by identity, so the same proxy can
      // be matched when it is unregistered in stop.
      tetherCallback = Proxy.newProxyInstance(eventType.getClassLoader(), new Class<?>[] {eventType}, (proxy, method, args) -> {
        switch (method.getName()) {
          case "onUpstreamChanged": {
            Network network = args[0] instanceof Network ? (Network) args[0] : null;
            LinkProperties link = network == null ? null : connectivity.getLinkProperties(network);
            // upstream becomes "" when there is no upstream network or no properties for it, so it
            // can never equal testName.
            upstream = link == null ? "" : String.valueOf(link.getInterfaceName());
            // Any upstream other than the test network would let hotspot clients bypass its DNS.
            if (armed && ownsHotspot && !stopping && !testName.equals(upstream)) {
              failure = "Android сменил маршрут хотспота. Остановлено, чтобы DNS не обходился";
              callbacks.execute(() -> stop());
            }
            return null;
          }
          case "hashCode": return System.identityHashCode(proxy);
          case "equals": return proxy == args[0];
          case "toString": return "AliceBridge Shizuku tethering";
          default: return null;
        }
      });
      // Events are delivered on the single callbacks thread.
      tethering.getClass().getMethod("registerTetheringEventCallback", Executor.class, eventType).invoke(tethering, callbacks, tetherCallback);
      // The caller gets its own duplicate descriptor; stop closes only the one held here.
      return ParcelFileDescriptor.dup(tun.getFileDescriptor());
    } catch (Throwable throwable) { stop(); throw problem(throwable); }
  }

  @Override public synchronized String startHotspot(String ssid, String passphrase) {
    try {
      // prepare must have succeeded, and stop clears tun, so this also rejects calls after a
      // teardown.
      if (tun == null) throw new IllegalStateException("Сначала подготовьте тестовую сеть");
      final String[] active = (String[]) tethering.getClass().getMethod("getTetheredIfaces").invoke(tethering);
      for (String current : active) if (wifi(current)) throw new IllegalStateException("Отключите уже работающую точку доступа в настройках Android и повторите");
      Class<?> configClass = Class.forName("android.net.wifi.SoftApConfiguration");
      Class<?> builderClass = Class.forName("android.net.wifi.SoftApConfiguration$Builder");
      Object wifi = shell.getSystemService("wifi");
      Object builder = builderClass.getConstructor().newInstance();
      builderClass.getMethod("setSsid", String.class).invoke(builder, ssid);
      builderClass.getMethod("setPassphrase", String.class, int.class).invoke(builder, passphrase, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK);
      builderClass.getMethod("setBand", int.class).invoke(builder, SoftApConfiguration.BAND_2GHZ);
      Object cfg = builderClass.getMethod("build").invoke(builder);
      // The hidden WifiManager call returns a Boolean; anything but TRUE aborts before tethering
      // starts.
      Object setOk = wifi.getClass().getMethod("setSoftApConfiguration", configClass).invoke(wifi, cfg);
      if (!Boolean.TRUE.equals(setOk)) throw new IllegalStateException("Android отказал в настройке точки доступа");
      Class<?> requestClass = Class.forName("android.net.TetheringManager$TetheringRequest");
      Class<?> requestBuilder = Class.forName("android.net.TetheringManager$TetheringRequest$Builder");
      Class<?> callbackClass = Class.forName("android.net.TetheringManager$StartTetheringCallback");
      Object request = requestBuilder.getMethod("build").invoke(requestBuilder.getConstructor(int.class).newInstance(ConnectivityManager.TETHERING_WIFI));
      // result stays -1 if neither callback arrives within 20 seconds, so the error message shows
      // -1 on timeout and the platform error code on onTetheringFailed.
      final CountDownLatch started = new CountDownLatch(1); final int[] result = {-1};
      Object startCallback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[] {callbackClass}, (proxy, method, args) -> {
        if (method.getName().equals("onTetheringStarted")) { result[0] = 0; started.countDown(); }
        else if (method.getName().equals("onTetheringFailed")) { result[0] = (Integer) args[0]; started.countDown(); }
        return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
            : method.getName().equals("equals") ? proxy == args[0] : null;
      });
      // Set before startTethering so that stop, run from the catch on any later error, also calls
      // stopTethering.
      ownsHotspot = true;
      Method start = tethering.getClass().getMethod("startTethering", requestClass, Executor.class, callbackClass);
      start.invoke(tethering, request, callbacks, startCallback);
      if (!started.await(20, TimeUnit.SECONDS) || result[0] != 0) throw new IllegalStateException("Ошибка запуска хотспота: " + result[0]);
      // Polls every 200 ms for up to 15 seconds. Each pass records the last Wi-Fi-like tethered
      // interface and returns once tethering reports the test network as upstream. It leaves early
      // if a callback sets failure; for example, if the upstream update arrives at 500 ms, the
      // third pass returns.
      long deadline = SystemClock.elapsedRealtime() + 15_000;
      while (SystemClock.elapsedRealtime() < deadline && failure.isEmpty()) {
        for (String current : (String[]) tethering.getClass().getMethod("getTetheredIfaces").invoke(tethering))
          if (wifi(current)) iface = current;
        // armed is set just before returning, so the callback's upstream guard applies only after
        // a confirmed start.
        if (!iface.isEmpty() && testName.equals(upstream)) { armed = true; return status(); }
        Thread.sleep(200);
      }
      throw new IllegalStateException(failure.isEmpty() ? "Android не выбрал тестовую сеть для хотспота" : failure);
    } catch (Throwable throwable) { stop(); throw problem(throwable); }
  }

  /**
   * Case-insensitive substring test: "wlan0" and "ap0" match, "rndis0" does not.
   */
  private static boolean wifi(String value) { return value.matches("(?i).*(wlan|wifi|swlan|ap).*"); }

  @Override public String status() {
    // ready needs an owned hotspot, the test network as upstream and no recorded failure.
    try { return new JSONObject().put("interface", iface).put("test_interface", testName).put("upstream", upstream).put("ready", ownsHotspot && testName.equals(upstream) && failure.isEmpty()).put("error", failure).toString(); }
    catch (Exception error) { throw problem(error); }
  }

  @Override public String neighbors(String interfaceName) {
    // Only the current hotspot interface passes, and its name must also fit the character set
    // before it reaches the ip command; an empty iface fails the length rule.
    if (!interfaceName.equals(iface) || !interfaceName.matches("[a-zA-Z0-9_.-]{1,32}")) throw new SecurityException("Unknown hotspot interface");
    try {
      Process process = new ProcessBuilder("/system/bin/ip", "-4", "neigh", "show", "dev", interfaceName).redirectErrorStream(true).start();
      // A command still running after 3 seconds is killed; timeouts and errors both yield "".
      if (!process.waitFor(3, TimeUnit.SECONDS)) { process.destroyForcibly(); return ""; }
      return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    } catch (Exception ignored) { return ""; }
  }

  /**
   * Each step has its own catch so one failure does not skip the rest, and the null checks make
   * repeat calls harmless. failure is left set, so status keeps reporting the last error until the
   * next prepare.
   */
  @Override public synchronized void stop() {
    // stopping is raised first so that the loss and upstream events caused by this teardown are
    // not treated as failures.
    stopping = true; armed = false;
    if (ownsHotspot) try { tethering.getClass().getMethod("stopTethering", int.class).invoke(tethering, ConnectivityManager.TETHERING_WIFI); } catch (Exception ignored) {}
    ownsHotspot = false; iface = "";
    if (tetherCallback != null) try { tethering.getClass().getMethod("unregisterTetheringEventCallback", Class.forName("android.net.TetheringManager$TetheringEventCallback")).invoke(tethering, tetherCallback); } catch (Exception ignored) {}
    tetherCallback = null;
    try { tethering.getClass().getMethod("setPreferTestNetworks", boolean.class).invoke(tethering, false); } catch (Exception ignored) {}
    if (testNetwork != null) try { testManager.getClass().getMethod("teardownTestNetwork", Network.class).invoke(testManager, testNetwork); } catch (Exception ignored) {}
    testNetwork = null;
    if (networkCallback != null) try { connectivity.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
    networkCallback = null;
    if (tun != null) try { tun.close(); } catch (Exception ignored) {}
    tun = null; testInterface = null;
    if (owner != null) { owner.unlinkToDeath(ownerDeath, 0); owner = null; }
  }

  /**
   * Sends one DnsWire query to the resolver over UDP and over TCP, plus an HTTP HEAD to its port
   * 80, all bound to the test network. The result is JSON with the uid, the IPv4 answers from each
   * DNS reply and the first HTTP response line.
   */
  @Override public String probe() {
    try {
      if (testNetwork == null) throw new IllegalStateException("Нет тестовой сети");
      byte[] query = DnsWire.query("quasar.yandex.net", 1, 0x3039);
      final byte[] udpReply;
      // The socket is created unbound so bindSocket can attach it to the test network before any
      // local address is taken.
      try (DatagramSocket udp = new DatagramSocket(null)) {
        testNetwork.bindSocket(udp); udp.bind(new InetSocketAddress(0));
        udp.connect(InetAddress.getByName(dnsResolver), 53); udp.setSoTimeout(10_000);
        udp.send(new DatagramPacket(query, query.length));
        DatagramPacket reply = new DatagramPacket(new byte[4096], 4096); udp.receive(reply);
        // Trims the 4096-byte buffer to the bytes actually received.
        udpReply = Arrays.copyOf(reply.getData(), reply.getLength());
      }
      final byte[] tcpReply;
      try (Socket tcp = new Socket()) {
        testNetwork.bindSocket(tcp); tcp.connect(new InetSocketAddress(dnsResolver, 53), 10_000);
        // TCP DNS uses the framed form that DnsWire writes and reads.
        tcp.setSoTimeout(10_000); DnsWire.writeFrame(tcp.getOutputStream(), query); tcpReply = DnsWire.readFrame(tcp.getInputStream());
      }
      String http;
      try (Socket web = new Socket()) {
        testNetwork.bindSocket(web); web.connect(new InetSocketAddress(dnsResolver, 80), 10_000); web.setSoTimeout(10_000);
        web.getOutputStream().write("HEAD /generate_204 HTTP/1.1\r\nHost: scbh.yandex.net\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // Only the status line is kept; readLine gives null if the server closes without sending
        // anything.
        web.getOutputStream().flush(); http = new BufferedReader(new InputStreamReader(web.getInputStream(), StandardCharsets.US_ASCII)).readLine();
      }
      return new JSONObject().put("uid", android.os.Process.myUid()).put("udp", DnsWire.ipv4Answers(udpReply).toString()).put("tcp", DnsWire.ipv4Answers(tcpReply).toString()).put("http", http).toString();
    } catch (Throwable throwable) { throw problem(throwable); }
  }

  /**
   * Ends the whole process hosting this service after teardown.
   */
  @Override public void destroy() { stop(); callbacks.shutdownNow(); System.exit(0); }
}
