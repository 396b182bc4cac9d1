/*
 * Matches host strings against patterns by reversing every pattern and every query, so a list
 * entry such as "*.example.com" becomes the wildcard prefix "moc.elpmaxe.*" and matches any host
 * ending in ".example.com". Keys are sorted before building, because DoubleArrayTrie groups and
 * trims keys in sorted order.
 */
package crawler.filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * DoubleArrayTrieを用いて実装したトライ木
 */
public class URLTrie implements Serializable {
    private static final long serialVersionUID = 5683516206046247497L;

    private DoubleArrayTrie dat;

    public URLTrie(String fileName) throws FileNotFoundException, IOException {
        this(new FileReader(new File(fileName)));
    }

    public URLTrie(Reader r) throws IOException {
        BufferedReader br = new BufferedReader(r);
        ArrayList<String> data = new ArrayList<String>();

        String buf = null;
        while ((buf = br.readLine()) != null) {
            // 行の先頭にコメントがある場合はスキップする
            if (buf.startsWith("#")) {
                // Only lines starting with '#' are skipped; every other line, an empty one
                // included, becomes a key.
                continue;
            }

            data.add(new StringBuffer(buf).reverse().toString());
        }
        br.close();

        Collections.sort(data);
        dat = new DoubleArrayTrie(data.toArray(new String[0]));
        dat.build();
    }

    /**
     * Unlike the Reader form, this skips no '#' lines.
     */
    public URLTrie(String[] data) {
        // URLを反転させる
        String[] reversed_data = new String[data.length];
        for (int i = 0 ; i < data.length ; i++) {
            reversed_data[i] = new StringBuffer(data[i]).reverse().toString();
        }

        Arrays.sort(reversed_data);
        dat = new DoubleArrayTrie(reversed_data);
        dat.build();
    }

    /**
     * Reads the pattern list from standard input until end of stream.
     */
    public URLTrie() throws IOException {
        this(new InputStreamReader(System.in));
    }

    public boolean find(String url) {
        String word = new StringBuilder(url).reverse().toString();
        return dat.find(word);
    }
}
