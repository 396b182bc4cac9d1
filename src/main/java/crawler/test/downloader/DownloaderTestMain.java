/*
 * Builds and runs a three-stage local job: DownloadSeeder emits URLs, Downloader fetches them, and
 * DownloadDataOut prints the fetched bodies. buildJob wires the stages together through named
 * queues. start submits the job to a local client and then holds the calling thread for a fixed
 * time.
 */
package crawler.test.downloader;

import crawler.modules.Downloader;
import crawler.modules.MiscConstant;

import java.io.IOException;
import java.net.UnknownHostException;

import jp.queuelinker.client.Client;
import jp.queuelinker.client.ClientException;
import jp.queuelinker.client.InputQueueHandle;
import jp.queuelinker.client.LogicalGraph;
import jp.queuelinker.client.LogicalVertex;
import jp.queuelinker.client.OutputQueueHandle;
import jp.queuelinker.client.QueueLinkerClientFactory;
import jp.queuelinker.client.QueueLinkerJob;

public class DownloaderTestMain {
    
    /**
     * Submits the job and then blocks for ten seconds; an interrupt only cuts the wait short.
     */
    public void start() throws ClientException, UnknownHostException{

        Client queueLinker = QueueLinkerClientFactory.getLocalClient();
        QueueLinkerJob job = buildJob();

        queueLinker.startJob(job);
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) { }

    }
    
    private QueueLinkerJob buildJob(){
        final LogicalGraph graph = new LogicalGraph();

        LogicalVertex seeder = graph.addLogicalVertex(DownloadSeeder.class);
        OutputQueueHandle seederOutput = seeder.addOutputQueue("Output");

        LogicalVertex downloader = graph.addLogicalVertex(Downloader.class);
        // Downloader is configured through named constructor arguments. The length limit reuses
        // the robots limit, and both timeouts come from MiscConstant.
        downloader.addConstructorArgument("lengthLimit", MiscConstant.ROBOTS_LENGTH_LIMIT);
        downloader.addConstructorArgument("USER_AGENT", "Mozzila/5.0 (compatible; ExampleLab-Robot/1.0; http://www.crawler-lab.example/~crawler/info.html)");
        downloader.addConstructorArgument("CONNECTION_TIMEOUT", MiscConstant.CONNECTION_TIMEOUT);
        downloader.addConstructorArgument("SOCKET_TIMEOUT", MiscConstant.SOCKET_TIMEOUT);
        // The names Input and Output must match the ones the modules use. The seeder looks up its
        // queue by the name Output, so renaming only one side breaks the link.
        InputQueueHandle downloaderInput = downloader.addInputQueue("Input");
        OutputQueueHandle downloaderOutput = downloader.addOutputQueue("Output");

        LogicalVertex dataout = graph.addLogicalVertex(DownloadDataOut.class);
        InputQueueHandle dataoutInput = dataout.addInputQueue("Input");
        
        // Each edge joins an output handle to an input handle, so data flows from the seeder to
        // the downloader and then to the printer.
        graph.addLogicalEdge(seederOutput, downloaderInput);
        graph.addLogicalEdge(downloaderOutput, dataoutInput);

        return new QueueLinkerJob(graph);
    }
    
    public static void main(String[] args) throws IOException, ClientException{
        DownloaderTestMain test = new DownloaderTestMain();
        test.start();
    }
}
