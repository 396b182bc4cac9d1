/*
 * Source stage for the parser test that keeps producing the same canned HTML page until the
 * service asks it to stop. The page's robots meta tag says noindex.
 */
package crawler.test.parser;

import crawler.data.DownloadedData;
import crawler.data.ResolvedURL;
import crawler.data.URLString;
import crawler.util.ByteConverter;

import java.net.MalformedURLException;

import jp.queuelinker.module.OutputQueue;
import jp.queuelinker.module.OutputStaff;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.SourceModule;

public class HTMLGenerator extends SourceModule<DownloadedData> {

    public HTMLGenerator(ConstructorArguments argument) {
        super(argument);
    }

    @Override
    public void execute(OutputStaff<DownloadedData> staff, QueueLinkerService service) {
        OutputQueue<DownloadedData> output = staff.getDefaultOutputQueue();
        
        // stopRequested is checked on each pass, and one item goes out about every 200 ms. A bad
        // URL skips the pass without pausing.
        while(! service.stopRequested()){
            DownloadedData data;
            try {
                data = generate();
            } catch (MalformedURLException e) {
                continue;
            }
            output.add(data);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) { }
        }
        
    }

    private DownloadedData generate() throws MalformedURLException{
        // The URL is hard-coded and uses the same extra arguments as the downloader seeder: the
        // int 0 as bytes, and 2.
        ResolvedURL resolvedURL = new ResolvedURL(new URLString("http://www.gooogle.co.jp"), ByteConverter.getByteArrayOfInt(0), 2);
        
        // The body bytes use the platform default charset; the long 0, null and ACTUAL fill the
        // remaining constructor slots.
        DownloadedData data = new DownloadedData(resolvedURL, "<html><head><meta name=\"robots\" content=\"noindex\"></head></html>".getBytes(), 0L, null, DownloadedData.DownloadType.ACTUAL);
        return data;    
    }
    
}
