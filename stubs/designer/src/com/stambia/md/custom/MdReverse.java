// Stand-in for the xDI Designer's reverse engine base: lists a server's objects and reverses them,
// firing its events to its listeners with the progress monitor.
package com.stambia.md.custom;

import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ReverseException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class MdReverse {

	private final List<ReverseListener> listeners = new ArrayList<>();
	private IProgressMonitor monitor;

	public abstract List<MdNode> getMdNodeChildren(String type, String parentName, String nameFilter, String... typesFilter)
			throws ReverseException;

	public abstract List<MdNode> doReverse(Object[] selectedChildren) throws ReverseException;

	public abstract void setConnection(Object connection) throws ReverseException;

	public abstract void setNode(MdNode node);

	public abstract void setConf(String conf);

	public abstract void close();

	public void addReverseListener(ReverseListener listener) {
		listeners.add(listener);
	}

	public void setProgressMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	protected void fireReverseStarted(Object[] data, String objectType) throws ReverseException {
		for (ReverseListener l : listeners) {
			l.reverseStart(new ReverseEvent(data, objectType, monitor));
		}
	}

	protected void fireObjectReverseStarted(Object data, String objectType) throws ReverseException {
		for (ReverseListener l : listeners) {
			l.objectReverseStart(new ReverseEvent(data, objectType, monitor));
		}
	}

	protected void fireObjectReverseEnded(Object data, String objectType) throws ReverseException {
		for (ReverseListener l : listeners) {
			l.objectReverseEnd(new ReverseEvent(data, objectType, monitor));
		}
	}
}
