/*
 * Final stage of the downloader test pipeline: it receives each downloaded item and prints its
 * body to standard output.
 */
package crawler.test.downloader;

import crawler.data.DownloadedData;

import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.SinkModule;

public class DownloadDataOut extends SinkModule<DownloadedData>{

    public DownloadDataOut(ConstructorArguments arguments) {
        super(arguments);
    }

    @Override
    public void execute(DownloadedData item, QueueLinkerService service) {
        // Items without a body are skipped, and the bytes are decoded with the platform default
        // charset.
        if(item.getData() != null){
            System.out.println( new String(item.getData()));
        }
    }
    
    
}
