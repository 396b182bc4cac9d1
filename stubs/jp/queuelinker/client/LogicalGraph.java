/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LogicalGraph implements Serializable {
	private static final long serialVersionUID = 1L;

	final List<Vertex> vertices = new ArrayList<Vertex>();
	final List<OutputQueueHandle> edgeFrom = new ArrayList<OutputQueueHandle>();
	final List<InputQueueHandle> edgeTo = new ArrayList<InputQueueHandle>();

	public LogicalVertex addLogicalVertex(Class<?> moduleClass) {
		return addLogicalVertex(moduleClass, new LogicalVertexProperty.VertexPropertyBuilder().build());
	}

	public LogicalVertex addLogicalVertex(Class<?> moduleClass, LogicalVertexProperty property) {
		return add(new LogicalVertex(moduleClass, property, vertices.size()));
	}

	public VirtualVertex addVirtualVertex(LogicalVertex base) {
		return add(new VirtualVertex(base, vertices.size()));
	}

	public SwitcherVertex addFlowSwitcher(Class<?> switcherClass, int outputs) {
		return add(new SwitcherVertex(switcherClass, outputs, vertices.size()));
	}

	/** From the default output queue of one vertex to the default input queue of another. */
	public void addLogicalEdge(Vertex from, Vertex to) {
		addLogicalEdge(from.getDefaultOutputQueueHandle(), to.getDefaultInputQueueHandle());
	}

	public void addLogicalEdge(OutputQueueHandle from, InputQueueHandle to) {
		edgeFrom.add(from);
		edgeTo.add(to);
	}

	public Iterator<Vertex> iteratorOfVertex() {
		return vertices.iterator();
	}

	private <V extends Vertex> V add(V vertex) {
		vertices.add(vertex);
		return vertex;
	}
}
