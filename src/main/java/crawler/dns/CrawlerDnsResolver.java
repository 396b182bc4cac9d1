/*
 * Resolves every host name to the IP bytes the calling thread last stored, with no real lookup, so
 * a request can go to a chosen address while keeping its host name.
 */
package crawler.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.DnsResolver;

public class CrawlerDnsResolver implements DnsResolver {

    /**
     * Per-thread slot, so requests on different threads never see each other's address.
     */
    private ThreadLocal<byte[]> tcIpAddress = new ThreadLocal<byte[]>();

    /**
     * ThreadLocalに保存されているIPアドレスで名前解決する
     * @param host ホスト
     * @return InetAddress ホストにひもづくInetAddress
     */
    public InetAddress[] resolve(String host) throws UnknownHostException {
        // The stored array must be 4 or 16 bytes long, or getByAddress throws
        // UnknownHostException.
        return new InetAddress[] { InetAddress.getByAddress(host, tcIpAddress.get()) };
    }

    /**
     * このリクエストで使用されるIPアドレスのセッタ
     * Note: CrawlerHttpClient#execute 内で呼ばれるので、呼び出し側でこのメソッドやThreadLocalの取り扱いを意識する必要なし
     * @param ipAddress 次の名前解決で返すIPアドレス
     */
    public void setNextIpAddress(byte[] ipAddress) {
        tcIpAddress.set(ipAddress);
    }

}
