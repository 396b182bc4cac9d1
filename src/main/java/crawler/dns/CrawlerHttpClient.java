/*
 * Sends GET requests whose IP is already known. Each call first stores the request's address in
 * the shared resolver for the current thread, then runs the request on a wrapped
 * DefaultHttpClient. Nothing here hands the resolver to DefaultHttpClient, so the address takes
 * effect only if the given connection manager resolves hosts through the same resolver instance.
 */
package crawler.dns;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class CrawlerHttpClient {

    private DefaultHttpClient httpClient;

    private CrawlerDnsResolver resolver;

    /**
     * コンストラクタ
     * @param conman コネクションマネージャー
     * @param params パラメータ
     * @param resolver 使用するリゾルバ
     */
    public CrawlerHttpClient(ClientConnectionManager conman, HttpParams params, CrawlerDnsResolver resolver) {
        this.httpClient = new DefaultHttpClient(conman, params);
        this.resolver = resolver;
    }

    /**
     *HttpResponseの取得
     *@param httpRequest 送信するリクエスト
     *@throws IOException, ClientProtocolException
     *@return HttpResponse
     */
    public HttpResponse execute(CrawlerHttpGet httpRequest) throws IOException, ClientProtocolException {
        // Must come before execute on the same thread, because the thread-local value is read
        // while execute opens the connection; if it were skipped, the address left by this
        // thread's previous request would be used.
        resolver.setNextIpAddress(httpRequest.ipAddress);
        return httpClient.execute(determineTarget(httpRequest), httpRequest, (HttpContext)null);
    }

    /**
     *接続マネージャの取得
     *@return ClientConnectionManager
     */
    public ClientConnectionManager getConnectionManager() {
        return httpClient.getConnectionManager();
    }

    /**
     *HTTPリクエストのターゲットホストを取得する
     *@param request 対象のHTTPリクエスト
     *@return ターゲットホスト、無ければnull
     *@throws ClientProtocolException ターゲットホストが無効の場合
     */
    private static HttpHost determineTarget(HttpUriRequest request) throws ClientProtocolException {
        // Only an absolute URI yields a host; a relative one returns null as the target.
        HttpHost target = null;
        URI requestURI = request.getURI();
        if (requestURI.isAbsolute()) {
            target = URIUtils.extractHost(requestURI);
            if (target == null) {
                throw new ClientProtocolException(
                        "URI does not specify a valid host name: "
                        + requestURI);
            }
        }
        return target;
    }

}
