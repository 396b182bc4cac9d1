/*
 * Sink for the parser test that prints each item's URL and then its indexable and followable
 * flags, one per line.
 */
package crawler.test.parser;

import crawler.data.DownloadedData;

import jp.queuelinker.module.QueueLinkerService;
import jp.queuelinker.module.base.ConstructorArguments;
import jp.queuelinker.module.base.SinkModule;

public class StanderdPrinter extends SinkModule<DownloadedData>{

    public StanderdPrinter(ConstructorArguments arguments) {
        super(arguments);
    }

    @Override
    public void execute(DownloadedData item, QueueLinkerService service) {
        System.out.println(item.getURL());
        System.out.println("Indexable: " + item.isIndexable());
        System.out.println("Foolowable:" + item.isFollowable());
    }
    
}
