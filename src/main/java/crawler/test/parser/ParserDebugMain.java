/*
 * Runs a local job that reads stored downloads from a directory and feeds them into the debug
 * parser. The parser vertex takes ParseModule's vertex property.
 */
package crawler.test.parser;

import crawler.modules.ParseModule;
import crawler.test.datagen.DownloadedFileReadModule;

import java.net.UnknownHostException;

import jp.queuelinker.client.Client;
import jp.queuelinker.client.ClientException;
import jp.queuelinker.client.LogicalGraph;
import jp.queuelinker.client.LogicalVertex;
import jp.queuelinker.client.QueueLinkerClientFactory;
import jp.queuelinker.client.QueueLinkerJob;

public class ParserDebugMain {
    
    public QueueLinkerJob buildJob(){
        LogicalGraph graph = new LogicalGraph();
        
        LogicalVertex fileReader = graph.addLogicalVertex(DownloadedFileReadModule.class);
        // The reader gets the directory to scan through the DIR_NAME constructor argument.
        fileReader.addConstructorArgument("DIR_NAME", "/work/crawldata_jobsan/data-20130504");
        
        LogicalVertex parser = graph.addLogicalVertex(ParseModuleDebug.class, ParseModule.getProperty());
        
        // Vertices are linked directly here, without the named queue handles the downloader test
        // uses.
        graph.addLogicalEdge(fileReader, parser);
        
        return new QueueLinkerJob(graph);
    }
    
    /**
     * Submits the job and returns at once, with no wait afterwards.
     */
    public void execute() throws UnknownHostException, ClientException{
        QueueLinkerJob job = buildJob();
        Client queueLinker = QueueLinkerClientFactory.getLocalClient();
        queueLinker.startJob(job);
    }
    
    public static void main(String[] args) throws UnknownHostException, ClientException{
        ParserDebugMain debug = new ParserDebugMain();
        debug.execute();
    }

}
