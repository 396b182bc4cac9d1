/*
 * Wires HTMLGenerator into ParseModule and then into StanderdPrinter, so each canned page is
 * parsed and its robots flags are printed. start runs the job on a local client and then waits
 * thirty seconds.
 */
package crawler.test.parser;

import crawler.modules.ParseModule;

import java.io.IOException;

import jp.queuelinker.client.Client;
import jp.queuelinker.client.ClientException;
import jp.queuelinker.client.LogicalGraph;
import jp.queuelinker.client.LogicalVertex;
import jp.queuelinker.client.QueueLinkerClientFactory;
import jp.queuelinker.client.QueueLinkerJob;

public class ParserTestMain {
    
    public QueueLinkerJob buildJob(){
        LogicalGraph graph = new LogicalGraph();
        
        LogicalVertex htmlGenerator = graph.addLogicalVertex(HTMLGenerator.class);
        LogicalVertex parser = graph.addLogicalVertex(ParseModule.class);
        LogicalVertex printer = graph.addLogicalVertex(StanderdPrinter.class);
        
        // Queues are declared by name on each vertex, while the edges below link whole vertices.
        htmlGenerator.addOutputQueue("Output");
        
        parser.addInputQueue("Input");
        parser.addOutputQueue("Output");
        
        printer.addInputQueue("Input");
        
        graph.addLogicalEdge(htmlGenerator, parser);
        graph.addLogicalEdge(parser, printer);
        
        return new QueueLinkerJob(graph);
    }
    
    public void start() throws IOException, ClientException{
        Client queueLinker = QueueLinkerClientFactory.getLocalClient();
        
        
        QueueLinkerJob job = buildJob();
        
        
        queueLinker.startJob(job);
        
        try {
            // Keeps the main thread alive for 30 s; an interrupt ends the wait early.
            Thread.sleep(30000);
        } catch (InterruptedException e) { }
    }
    
    public static void main(String[] args) throws IOException, ClientException{
        ParserTestMain test = new ParserTestMain();
        test.start();
    }

}
