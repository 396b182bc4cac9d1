/*
 * Calls ParseModule's non-public getAllLinks through reflection. It loads an HTML file, parses it
 * against a fixed base URL and prints the links found for every tag and attribute pair in
 * MiscConstant.tags.
 */
package crawler.test.parser;

import crawler.data.URLString;
import crawler.modules.MiscConstant;
import crawler.modules.ParseModule;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ParserUnitTest {
    
    public static void main(String[] args) throws Exception{
        new ParserUnitTest().doMain();
    }
    
    public void doMain() throws Exception{

        Class<ParseModule> c = ParseModule.class;
        // ParseModule must have a public no-argument constructor, or getConstructor throws.
        Constructor<ParseModule> constructor = c.getConstructor();
        ParseModule parseModule = constructor.newInstance();
        
        Method m = c.getDeclaredMethod("getAllLinks", URLString.class, Document.class, String.class, String.class);
        // Turns off access checks so the private method can be called.
        m.setAccessible(true);
        
        BufferedReader br = new BufferedReader(new FileReader("test/parseModuleUnitTest.html"));
        StringBuffer sb = new StringBuffer();
        String line;
        while ((line = br.readLine()) != null) {
            // readLine strips line endings, so a newline is appended to keep the file's line
            // breaks.
            sb.append(line+"\n");
        }
        br.close();
        String html = sb.toString();
        
        // The base URL is what lets abs: attribute lookups resolve relative links.
        Document doc = Jsoup.parse(html,"http://www.moodys.co.jp/");
        // Each entry holds the tag at index 0 and its attribute at index 1.
        for(String[] tag: MiscConstant.tags){
            @SuppressWarnings("unchecked")
            Collection<URLString> urlstrs = (Collection<URLString>)m.invoke(parseModule, new URLString("http://www.moodys.co.jp/"), doc, tag[0], tag[1]);
            for(URLString url: urlstrs){
                System.out.println(url);
            }
        }        
    }
}
