/*
 * Decides whether a host is allowed: list lines starting with '!' go, without the '!', into an
 * exception trie, and all other lines go into the allow trie. A host passes only if it matches the
 * allow trie and matches no exception.
 */
package crawler.filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

public class WhiteList implements Serializable {
    private static final long serialVersionUID = 8114553476549427134L;

    /**
     * URLTrieとして実装されるホワイトリスト
     *
     * 例外ルールつき
     * 例外ルールの表し方は"!foo.bar.com"など、感嘆符の後ろの文字列で例外用のtrieを作る
     */

    private URLTrie whitelist;
    private URLTrie exculusive;

    private WhiteList(String fileName) throws IOException {
       // No comment lines are skipped here; every line becomes either an allow or an exception
       // pattern.
       BufferedReader br = new BufferedReader(new FileReader(new File(fileName)));

       ArrayList<String> w = new ArrayList<String>();
       ArrayList<String> e = new ArrayList<String>();

       String buf = null;
       while ((buf = br.readLine()) != null) {
           // 行の先頭に'!'がある場合、頭の文字を削除して例外ルールに格納
           if (buf.startsWith("!")) {
               e.add(buf.substring(1));
           } else {
               w.add(buf);
           }
       }
       br.close();

       whitelist = new URLTrie(w.toArray(new String[0]));
       exculusive = new URLTrie(e.toArray(new String[0]));
    }

    public static WhiteList createInstance(String fileName) {
        try {
            WhiteList ret = new WhiteList(fileName);
            return ret;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * URLのホストがホワイトリストに含まれていればtrueを返す
     * ただし、"例外ルール"リストに入っている場合はfalseを返す
     *
     * @param url 調べるURL
     * @return ホワイトリストに含まれている場合true, 例外ルールに入っている場合false.
     */
    public boolean contains(URL url) {
        String domain = url.getHost();

        // The exception is checked first so it wins; with "*.example.com" and "!bad.example.com",
        // the host "bad.example.com" gets false.
        if (exculusive.find(domain)) {
            return false;
        } else if (whitelist.find(domain)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the same exception-first rule to a raw string instead of a URL's host.
     */
    public boolean contains(String str) {
        if (exculusive.find(str)) {
            return false;
        } else if (whitelist.find(str)) {
            return true;
        } else {
            return false;
        }
    }
}
