/*
 * Source stage that puts a fixed list of URLs, one at a time, on the queue named Output and then
 * returns.
 */
package crawler.test.downloader;

import crawler.data.ResolvedURL;
import crawler.data.URLString;
import crawler.util.ByteConverter;

import java.net.MalformedURLException;

import jp.queuelinker.module.OutputQueue;
import jp.queuelinker.module.OutputStaff;
import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.SourceModule;

public class DownloadSeeder extends SourceModule<ResolvedURL>{
    
    /**
     * These are the seed addresses; an entry that fails URLString parsing is skipped and nothing
     * is sent for it.
     */
    private static final String[] urls = { 
         "http://www.google.co.jp",
         "http://www.crawler-lab.example"
    };

    public DownloadSeeder(ConstructorArguments argument) {
        super(argument);
    }

    @Override
    public void execute(OutputStaff<ResolvedURL> staff, QueueLinkerService service) {
        OutputQueue<ResolvedURL> output = staff.getOutputQueue("Output");
        try{
           for(String url: urls){
               URLString us;
               try {
                   us = new URLString(url);
               } catch (MalformedURLException e) {
                   continue;
               }
               // Every seed goes out with the same extra arguments: the int 0 converted to bytes,
               // and the value 2.
               output.put(new ResolvedURL(us, ByteConverter.getByteArrayOfInt(0), 2));
               // There is a five-second pause between seeds; an interrupt silently ends the whole
               // loop, so the remaining seeds are not sent.
               Thread.sleep(5000);
           }
        }catch(InterruptedException ie){}
    }
    
    
}
