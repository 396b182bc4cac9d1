/* Stand-in for QueueLinker (not served by any registry): written from the crawler's callers. */
package jp.queuelinker.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.queuelinker.module.base.HashCoder;

/** A vertex of a job graph: input and output queues numbered from the default one, 0. */
public abstract class Vertex implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	final List<String> inputNames = new ArrayList<String>();
	final List<String> outputNames = new ArrayList<String>();
	final HashMap<Integer, HashCoder> hashCoders = new HashMap<Integer, HashCoder>();

	protected Vertex(String name) {
		this.name = name;
		inputNames.add("default");
		outputNames.add("default");
	}

	public String getName() {
		return name;
	}

	public InputQueueHandle addInputQueue(String queueName) {
		inputNames.add(queueName);
		return getInputQueueHandle(inputNames.size() - 1);
	}

	public InputQueueHandle addInputQueue(String queueName, HashCoder coder) {
		InputQueueHandle handle = addInputQueue(queueName);
		setInputHashCoder(handle, coder);
		return handle;
	}

	public OutputQueueHandle addOutputQueue(String queueName) {
		outputNames.add(queueName);
		return getOutputQueueHandle(outputNames.size() - 1);
	}

	public void setInputHashCoder(InputQueueHandle handle, HashCoder coder) {
		hashCoders.put(handle.index, coder);
	}

	public InputQueueHandle getDefaultInputQueueHandle() {
		return getInputQueueHandle(0);
	}

	public OutputQueueHandle getDefaultOutputQueueHandle() {
		return getOutputQueueHandle(0);
	}

	public InputQueueHandle getInputQueueHandle(int index) {
		return new InputQueueHandle(this, index);
	}

	public OutputQueueHandle getOutputQueueHandle(int index) {
		return new OutputQueueHandle(this, index);
	}
}
