/*
 * Hands out Apache HttpClient instances. The static initializer builds one shared connection
 * manager from default HTTP params and a default scheme registry, then registers "https" on port
 * 443 with a TLS socket factory. enableSSL re-registers "https" on another port in that shared
 * registry, replacing the earlier entry. getDefaultHttpClient wraps the shared manager, while
 * getSSLHttpClient builds a standalone client with its own manager and its own https registration.
 */
package cn.com.ixvolio.jcee.common.base.http;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.VersionInfo;

public class XHttpClientManager {


    private static final int MAX_TOTAL_CONNECTIONS = 200000;

    /** 每个路由最大连接数 */
    private static final int MAX_ROUTE_CONNECTIONS = 20000;

    /** 连接超时时间 */
    private static final int CONNECT_TIMEOUT = 10000;

    /** 读取超时时间 */
    private static final int READ_TIMEOUT = 10000;

    /** Socket缓冲区大小 */
    private static final int SOCKET_BUFFER_SIZE = 1024 * 10;

    /** 等待数据超时时间 */
    private static final int WAIT_TIMEOUT = 30000;

    /**
     * Records the last port given to enableSSL. The static block reads it once; later calls only
     * update it.
     */
    private static int defaultSSLPort = 443;

    private static ClientConnectionManager connectionManager;

    static {
        // connectionManager has no initializer, so it is null on first class load and this branch
        // always builds it.
        if (connectionManager == null) {
            connectionManager = createClientConnectionManager();
        }
        // This must come after the manager is created, because enableSSL dereferences
        // connectionManager.
        enableSSL(defaultSSLPort);
    }

    /**
     * 使系统支持https连接
     */
    public static void enableSSL(int sslPort) {
        defaultSSLPort = sslPort;
        SSLContext context;
        try {
            context = SSLContext.getInstance("TLS");
            // Null arguments make JSSE use its default trust managers and random source, and no
            // client key material is supplied.
            context.init(null, null, null);
            SSLSocketFactory socketFactory = new SSLSocketFactory(context,
                    SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            connectionManager.getSchemeRegistry().register(new Scheme("https", sslPort, socketFactory));
        } catch (NoSuchAlgorithmException e) {
            // On failure only a stack trace is printed: https keeps any earlier registration, or
            // stays unregistered, and the caller sees no exception.
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    public static HttpClient getDefaultHttpClient() {

        // Every call returns a new client, but all of them share the same pool and scheme
        // registry. Shutting down one client's connection manager therefore affects all of them.
        return new DefaultHttpClient(connectionManager);

    }

    /**
     * 支持https连接的Client
     *
     * @param sslPort https端口
     * @return HttpClient
     */
    public static HttpClient getSSLHttpClient(int sslPort) {

        // The no-argument constructor creates a separate connection manager, so this client does
        // not use the shared pool or the port set by enableSSL.
        HttpClient httpClient = new DefaultHttpClient();

        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance("TLS");
            // 使用系统默认的TrustManager来初始化该上下文
            ctx.init(null, null, null);
            // 创建SSLSocketFactory
            SSLSocketFactory socketFactory = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslPort, socketFactory));// 通过SchemeRegistry将SSLSocketFactory注册到我们的HttpClient上
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return httpClient;

    }

    private static void setDefaultHttpParams(final HttpParams params) {

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Sets HttpCore's default content charset for entity content.
        HttpProtocolParams.setContentCharset(params, HTTP.DEF_CONTENT_CHARSET.name());

        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

		/*
		 * figure out the user agent from build properties
		 */
        VersionInfo vi;
        // loadVersionInfo returns null when the library's version properties are not found; the
        // next line then falls back to UNAVAILABLE.
        vi = VersionInfo.loadVersionInfo("org.apache.http.client", DefaultHttpClient.class.getClassLoader());
        String release = (vi != null) ? vi.getRelease() : VersionInfo.UNAVAILABLE;

        HttpProtocolParams.setUserAgent(params, "Apache-HttpClient/" + release + " (java 1.5)");
    }

    private static HttpParams createHttpParams() {
        final HttpParams params = new SyncBasicHttpParams();
        setDefaultHttpParams(params);
        return params;
    }

    private static ClientConnectionManager createClientConnectionManager() {

        SchemeRegistry registry = SchemeRegistryFactory.createDefault();
        final HttpParams params = createHttpParams();
        // The params come from createHttpParams, which never sets this key, so className is null
        // here and the pooling manager is chosen below.
        final String className = (String) params.getParameter(ClientPNames.CONNECTION_MANAGER_FACTORY_CLASS_NAME);
        ClientConnectionManagerFactory factory = null;

        if (className != null) {
            try {
                // Reflection failures are rethrown as unchecked errors, which abort class
                // initialization because this runs from the static block.
                Class<?> clazz = Class.forName(className);
                factory = (ClientConnectionManagerFactory) clazz.newInstance();
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException("Invalid class name: " + className);
            } catch (IllegalAccessException ex) {
                throw new IllegalAccessError(ex.getMessage());
            } catch (InstantiationException ex) {
                throw new InstantiationError(ex.getMessage());
            }
        }

        // Without a factory, a PoolingClientConnectionManager is built with HttpClient's default
        // pool limits over the default http and https schemes.
        return factory != null ? factory.newInstance(params, registry) : new PoolingClientConnectionManager(registry);

    }

    /**
     * 信任所有证书的TrustManager
     */
    static class AllTrustedX509TrustManager implements X509TrustManager {

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

    }

}
