/*
 * Turns a downloaded HTML page into outgoing URLs. jsoup parses it with the page URL as base. A
 * robots meta tag can stop all output, and a meta refresh target replaces every other link.
 * Otherwise each pair in MiscConstant.tags is scanned and its links are normalised. Every new URL
 * keeps the input's option, and each extracted link is also written to tmp/link.log as "page -=->
 * link".
 */
package crawler.modules;

import crawler.data.DownloadedData;
import crawler.data.URLString;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.MultipleOutputPushModule;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParseModule extends MultipleOutputPushModule<DownloadedData, URLString> {

    /**
     * Shared by all instances and opened with auto-flush on class load; if the file cannot be
     * opened the JVM exits.
     */
    private static PrintWriter pw = null;

    static {
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter("tmp/link.log")), true);
        }
        catch (final IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    @Override
    public URLString[] execute(final DownloadedData input, final QueueLinkerService service) {
        final String html = input.parseAsText();
        final String url = input.getURL().toString();
        // The page URL as base URI lets the "abs:" lookups and the refresh code turn relative
        // links into absolute ones.
        final Document doc = Jsoup.parse(html, url);
	
	//ROBOTS SKIP
	checkMetaTag(doc, input);
	// checkMetaTag has just set the flags, so nofollow or none ends processing with no URLs.
	if(!input.isFollowable())
	    return new URLString[0];
		
	//Refresh型の場合，"URL=xxxx"でJumpするURLが抽出できる
	URL refresh = getRefresh(doc);
	// A refresh target wins: only it is returned and other links are never scanned; a malformed
	// one yields nothing.
	if(refresh != null){
	    URLString refreshURL = null;
	    try {
		//refreshは自分のホストに対してだけjumpする，と仮定する
		refreshURL = new URLString(refresh.toString(), input.getOption());
	    } catch (MalformedURLException e) {
		return new URLString[0];
	    }
	    return new URLString[] {refreshURL};
	}
	
	final ArrayList<URLString> result = new ArrayList<URLString>();
        for (final String[] tag: MiscConstant.tags) {
            final Collection<URLString> links = getAllLinks(input, doc, tag[0], tag[1]);
            result.addAll(links);
            for (final URLString link: links) {
                pw.println(String.format("%s -=-> %s", url, link));
            }
        }
        final URLString[] ret = new URLString[result.size()];
        return result.toArray(ret);
    }


    /**
     * Only the first meta tag named robots (case-insensitive) counts; "NOINDEX, follow" is
     * lower-cased, split and trimmed, giving indexable false and followable true, while "none"
     * clears both.
     */
    private void checkMetaTag(Document doc, DownloadedData data){
	Elements metas = doc.select("meta[name]");
	for(Element meta : metas){
	    String name = meta.attr("name").toLowerCase();
	    if(name.equals("robots")){
		String content = meta.attr("content");
		content = content.toLowerCase();

		String[] contents = content.split(",");
		Set<String> c = new HashSet<String>();
		for(String s : contents)
		    c.add(s.trim());
		
		data.setIndexable(!c.contains("noindex") && !c.contains("none"));
		data.setFollowable(!c.contains("nofollow") && !c.contains("none"));
		return;
	    }
	}
	//とりあえずdefaultはtrueにしとく
	data.setIndexable(true);
	data.setFollowable(true);
    }

    private URL getRefresh(Document doc){
	String url = doc.baseUri();
	Elements metas = doc.select("meta[http-equiv]");
	for(Element meta : metas){
	    String http_equiv = meta.attr("http-equiv").toLowerCase();
	    if(http_equiv.equals("refresh")){
		String content = meta.attr("content");
		String[] ref = content.split(";");

		if(ref.length < 2) return null;

		int pos = ref[1].toLowerCase().indexOf("url=");
		if(pos < 0)
		    continue;
		
		String newUrl = ref[1].substring(pos + 4).trim();
		newUrl = newUrl.replaceAll("\n", "");

		URI uri = null;
		try {
		    uri = getURI(newUrl);		    // 多少強引な方法だけど(;´∀｀)
		} catch (URISyntaxException e) {
		    return null;
		}

                if (!uri.isAbsolute()) {
                    URI base = URI.create(url);
		    uri = base.resolve(uri);
                }
		
		try {
		    return uri.normalize().toURL();

		} catch (MalformedURLException e) {
		    return null;
		}
	    }
	}
	return null;
    }
    
    private Collection<URLString> getAllLinks(final URLString urlString, final Document doc, final String tag, final String attribute) {
        final Collection<URLString> links = new ArrayList<URLString>();
        final Elements elems = doc.select(tag + "[" + attribute + "]");

        for (final Element elem: elems) {
            final String attr = elem.attr("abs:" + attribute);
            if (attr.length() > 0) {
                URL url = null;
		URI uri = null;
                try {
		    uri = getURI(attr);
                } catch (URISyntaxException e) {
                    continue;
                }
		
		try {
		    url = uri.normalize().toURL();

		    // URLの正規化できたぜ！
		    String path = url.getPath();

		    // if String ends with '/', cut off that
		    if (path.length() != 0 && path.charAt(path.length() - 1) == '/')
			path = path.substring(0, path.length() - 1);
		    

		    final URLString new_urls = new URLString(url.getProtocol() 
							     + "://" 
							     + url.getHost() 
							     + (url.getPort() != -1 ? ":" + url.getPort() : "")
							     + path,
							     urlString.getOption());
                        
		    links.add(new_urls);
		    
                }
		catch (MalformedURLException e) {
		}
            }
        }

        return links;
    }

    /**
     * Removes at most one double quote and then one single quote from each end, so "'x'" parses as
     * x; other invalid syntax throws URISyntaxException.
     */
    private URI getURI(String uri) throws URISyntaxException{	
	if(uri.startsWith("\""))
	    uri = uri.substring(1);
	if(uri.startsWith("'"))
	    uri = uri.substring(1);

	if(uri.endsWith("\""))
	    uri = uri.substring(0, uri.length() - 1);
	if(uri.endsWith("'"))
	    uri = uri.substring(0, uri.length() - 1);

	return new URI(uri);
    }

    /**
     * A single thread per node runs this parser.
     */
    public static LogicalVertexProperty getProperty() {
        final LogicalVertexProperty.VertexPropertyBuilder builder = new LogicalVertexProperty.VertexPropertyBuilder();
        builder.distributingMode(VertexDistributingMode.FULL);
        builder.numThreadPerNode(1);
        return builder.build();
    }
}
