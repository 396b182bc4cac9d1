/*
 * Extracts outgoing URLs from a downloaded HTML page. It runs a robots meta check, then a meta
 * refresh shortcut, then reads links from each pair in MiscConstant.tags. It also counts host
 * changes: a URL on the input's host keeps the input's option, and one on any other host gets that
 * option plus one. The option therefore has to be an Integer. Each extracted link is also logged
 * to tmp/link.log.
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

public class ParseModuleForJob extends MultipleOutputPushModule<DownloadedData, URLString> {

    /**
     * Class-wide writer opened with auto-flush when the class loads; if the file cannot be opened
     * the JVM exits.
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
        // Using the page URL as base URI is what makes the later "abs:" lookups and refresh
        // resolution produce absolute links.
        final Document doc = Jsoup.parse(html, url);
	
	//ROBOTS SKIP
	checkMetaTag(doc, input);
	// The flags were set by checkMetaTag just above; nofollow or none means no URLs at all from
	// this page.
	if(!input.isFollowable())
	    return new URLString[0];
		
	//Refresh型の場合，"URL=xxxx"でJumpするURLが抽出できる
	URL refresh = getRefresh(doc);
	if(refresh != null){
	    URLString refreshURL = null;
	    try {
		// Hosts are compared as exact strings: with option 2 on host "a", a refresh to "a" keeps 2
		// and one to "b" gets 3. A refresh result replaces all other links.
		if(input.getHost().equals(refresh.getHost()))
		    refreshURL = new URLString(refresh.toString(), input.getOption());
		else refreshURL = new URLString(refresh.toString(), 
						(Integer)input.getOption() + 1);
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
     * Only the first meta tag whose name is robots in any case is used; its lower-cased content is
     * split on commas and trimmed, so "none" clears both flags and "noindex, nofollow" does the
     * same. Without such a tag both flags become true.
     */
    private void checkMetaTag(final Document doc, final DownloadedData data) {
        final Elements metas = doc.select("meta[name]");
        for (final Element meta : metas) {
            final String name = meta.attr("name").toLowerCase();
            if (name.equals("robots")) {
                final String content = meta.attr("content");
                final String content_lowercase = content.toLowerCase();
                final String[] contents = content_lowercase.split(",");
                final Set<String> c = new HashSet<String>();
                for (final String s : contents) {
                    c.add(s.trim());
                }
                data.setIndexable(!c.contains("noindex") && !c.contains("none"));
                data.setFollowable(!c.contains("nofollow") && !c.contains("none"));
                return;
            }
        }
        // とりあえずinitial stateはtrueにしとく
        data.setIndexable(true);
        data.setFollowable(true);
        
    }

    private URL getRefresh(final Document doc) {
        final String url = doc.baseUri();
        final Elements metas = doc.select("meta[http-equiv]");
        for (final Element meta : metas) {
            final String http_equiv = meta.attr("http-equiv").toLowerCase();
            if (http_equiv.equals("refresh")) {
                final String content = meta.attr("content");
                final String[] ref = content.split(";");
		
                if(ref.length < 2) return null;
		
                final int pos = ref[1].toLowerCase().indexOf("url=");
                if (pos < 0){
                    continue;
                }
                String newUrl = ref[1].substring(pos + 4).trim();
                newUrl = newUrl.replaceAll("\n", "");
		
                URI uri = null;
                try {
                    uri = getURI(newUrl);		    // 多少強引な方法だけど(;´∀｀)
                } catch (URISyntaxException e) {
                    return null;
                }
		
                if (!uri.isAbsolute()) {
                    final URI base = URI.create(url);
                    uri = base.resolve(uri);
                }

                try {
                    return uri.normalize().toURL();
                    
                } catch (final MalformedURLException e) {
                    return null;
                }
            }
        }
        return null;
    }
    
    /**
     * Tags without the attribute are never selected; an empty absolute value, or a URI or URL that
     * fails to parse, is skipped silently.
     */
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
                } catch (final URISyntaxException e) {
                    continue;
                }
                
                try {
                    url = uri.normalize().toURL();
                    
                    // URLの正規化できたぜ！
                    String path = url.getPath();
                    
                    // if String ends with '/', cut off that
                    if (path.length() != 0 && path.charAt(path.length() - 1) == '/')
                        path = path.substring(0, path.length() - 1);
                    
                    URLString new_urls;
                    
		    if(urlString.getHost().equals
		       (url.getHost()))
			new_urls = new URLString(url.getProtocol() 
                                                 + "://" 
                                                 + url.getHost() 
                                                 + (url.getPort() != -1 ? ":" + url.getPort() : "")
                                                 + path,
                                                 urlString.getOption());
		    
		    else new_urls = new URLString(url.getProtocol() 
						  + "://" 
						  + url.getHost() 
						  + (url.getPort() != -1 ? ":" + url.getPort() : "")
						  + path,
						  (Integer) urlString.getOption() + 1);

                    links.add(new_urls);
                    
                }
                catch (final MalformedURLException e) {
                }
            }
        }
        
        return links;
    }
    
    /**
     * Strips at most one double quote and then one single quote from each end before parsing;
     * other invalid syntax still throws URISyntaxException.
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
     * FULL distribution with 30 threads per node.
     */
    public static LogicalVertexProperty getProperty() {
        final LogicalVertexProperty.VertexPropertyBuilder builder = new LogicalVertexProperty.VertexPropertyBuilder();
        builder.distributingMode(VertexDistributingMode.FULL);
        builder.numThreadPerNode(30);
        return builder.build();
    }
}
