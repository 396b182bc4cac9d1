/*
 * Debug form of a parse stage that takes downloaded pages and is typed to push URLStrings. Its
 * helpers all work on a jsoup Document. checkMetaTag sets the indexable and followable flags from
 * a robots meta tag, and getRefresh pulls out a meta refresh target. getAllLinks collects the
 * targets of one tag and attribute pair as trimmed URLStrings, and both of the last two parse
 * through getURI. A static writer is opened when the class loads and stays open for the whole
 * process.
 */
package crawler.test.parser;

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
import java.util.Iterator;
import java.util.Set;

import jp.queuelinker.client.LogicalVertexProperty;
import jp.queuelinker.client.VertexDistributingMode;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.MultipleOutputPushModule;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParseModuleDebug extends MultipleOutputPushModule<DownloadedData, URLString>{
    
    /**
     * Shared by all instances and opened in the static initializer below; if the file cannot be
     * created, the stack trace is printed and the process exits with status 1.
     */
    private static PrintWriter pw = null;
    
    static{
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter("tmp/link.log")));
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        } 
    }

    @Override
    public URLString[] execute(DownloadedData input, QueueLinkerService service) {
        return null;
    }
    
    /**
     * Only the first meta tag named robots counts, and the name is compared case-insensitively.
     * Its content is split on commas and lower-cased but not trimmed, so a space after a comma
     * stops that token matching. none clears both flags, while noindex and nofollow clear one
     * each. Example: noindex,follow gives indexable false and followable true. With no such tag,
     * both flags are true.
     */
    private void checkMetaTag(Document doc, DownloadedData data){
        Elements metas = doc.select("meta[name]");
        for(Element meta: metas){
            String name = meta.attr("name").toLowerCase();
            if(name.equals("robots")){
                String[] content= meta.attr("content").split(",");
                Set<String> c= new HashSet<String>();
                for(String s:content){
                    c.add(s.toLowerCase());
                }
                data.setIndexable(!(c.contains("noindex") || c.contains("none")));
                data.setFollowable(!(c.contains("nofollow") || c.contains("none")));
                return;
            }
        }
        data.setIndexable(true);
        data.setFollowable(true);
    }
    
    private URL getRefresh(Document doc){
        String url = doc.baseUri();
        
        Elements metas = doc.select("meta[http-equiv]");
        for(Element meta: metas){
            String http_equiv = meta.attr("http-equiv").toLowerCase();
            if(http_equiv.equals("refresh")){
                String attr = meta.attr("content");
                String[] ref = attr.split(";");
                if(ref.length < 2) return null;
                int pos = ref[1].toLowerCase().indexOf("url=");
                if(pos < 0) continue;
                String newUrl = ref[1].substring(pos+4).trim();
                // Line breaks inside the attribute are removed before URI parsing, which would
                // otherwise reject them.
                newUrl = newUrl.replaceAll("\n", "");
                URI uri = null;
                try{
                    uri = getURI(newUrl);
                }catch(URISyntaxException use){
                    return null;
                }
                if(!uri.isAbsolute()){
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
    
    private Collection<URLString> getAllLinks(URLString urlString, Document doc, String tag, String attribute){
        
        Collection<URLString> links = new ArrayList<URLString>();
        
        Elements elems = doc.select(tag+"["+attribute+"]");
        for(Element elem: elems){
            String attr = elem.attr("abs:"+attribute);
            if(attr.length() > 0 ){
                URI uri = null;
                try {
                    uri = getURI(attr);
                } catch (URISyntaxException e1) {
                    continue;
                }
                try {
                    URL url = uri.normalize().toURL();
                    String path = url.getPath();
                    // drop a trailing slash so equal paths compare the same
                    if(path.length() != 0){
                        if(path.charAt(path.length()-1) == '/'){
                            path = path.substring(0, path.length()-1);
                        }
                    }
                    // A port is written only when the URL states one; getPort returns -1
                    // otherwise.
                    URLString newURLString = new URLString(url.getProtocol()+"://"+url.getHost()+(url.getPort() != -1 ? ":"+url.getPort() : "")+path , urlString.getOption());
                    links.add(newURLString);
                } catch (MalformedURLException e) {
                    continue;
                }
            }
        }
        return links;
    }
    
    // strips one surrounding pair of quotes before parsing
    private URI getURI(String uri) throws URISyntaxException{
        // Each end is checked for a double quote and then a single quote, so mixed wrapping also
        // goes. Example: 'x' inside double quotes becomes x. URISyntaxException is passed to the
        // caller.
        if(uri.startsWith("\"")) uri = uri.substring(1);
        if(uri.startsWith("'")) uri = uri.substring(1);
        if(uri.endsWith("\"")) uri = uri.substring(0, uri.length()-1);
        if(uri.endsWith("'")) uri = uri.substring(0, uri.length()-1);
        URI ret = new URI(uri);
        return ret;
    }

    /**
     * The vertex uses FULL distribution mode with one thread per node.
     */
    public static LogicalVertexProperty getProperty() {
        LogicalVertexProperty.VertexPropertyBuilder builder = new LogicalVertexProperty.VertexPropertyBuilder();
        builder.distributingMode(VertexDistributingMode.FULL);
        builder.numThreadPerNode(1);
        return builder.build();
    }
}
