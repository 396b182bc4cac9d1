/*
 * A GET request that also carries the IP bytes CrawlerHttpClient.execute passes to the resolver
 * before sending it.
 */
package crawler.dns;

import java.net.URL;

import org.apache.http.client.methods.HttpGet;

public class CrawlerHttpGet extends HttpGet {

    final byte[] ipAddress;

    /**
     * GetメソッドでのHTTPリクエストを表すクラス。IPアドレスを保持する。
     * @param url このリクエストが送信するURL
     * @param ipAddress このリクエストの送信に使用されるIPアドレス
     */
    public CrawlerHttpGet(URL url, byte[] ipAddress) {
        super(url.toString());
        this.ipAddress = ipAddress;
    }

}
