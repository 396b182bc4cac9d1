/*
 * Tells whether a host or string matches a list file loaded into a URLTrie, where each line is an
 * exact host or a pattern such as "*.example.com".
 */
package crawler.filter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

public class BlackList implements Serializable {
    private static final long serialVersionUID = -7324725087869567779L;

    private URLTrie ut;

    private BlackList(String fileName) throws FileNotFoundException, IOException {
        ut = new URLTrie(fileName);
    }

    /**
     * Any IOException, a missing file included, yields null instead of an exception, so callers
     * must check for null.
     */
    public static BlackList createInstance(String fileName) {
        try {
            BlackList ret = new BlackList(fileName);
            return ret;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * URLのホストがブラックリストに含まれていればtrueを返す
     *
     * @param url 調べるURL
     * @return ブラックリストに含まれている場合true, 含まれていない場合false.
     */
    public boolean contains(URL url) {
        String domain = url.getHost();

        return ut.find(domain);
    }

    public boolean contains(String str) {
        return ut.find(str);
    }
}
