// Stand-in for the xDI Designer's metadata tree control: a check-box tree of nodes; reverse() reverses the
// checked objects and puts them under the server node, in a write transaction.
package com.indy.md.ui.editor.ui;

import com.stambia.md.MdNode;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class MdControl {

	private final CheckboxTreeViewer viewer;

	public MdControl(CheckboxTreeViewer viewer, MdNode parent, int depth) {
		this.viewer = viewer;
	}

	public static CheckboxTreeViewer createTreeViewer(Composite parent, int rows, boolean check) {
		CheckboxTreeViewer viewer = new CheckboxTreeViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return ((List<?>) input).toArray();
			}

			@Override
			public Object[] getChildren(Object element) {
				return ((MdNode) element).getNode().toArray();
			}

			@Override
			public Object getParent(Object element) {
				return ((MdNode) element).eContainer();
			}

			@Override
			public boolean hasChildren(Object element) {
				return !((MdNode) element).getNode().isEmpty();
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				MdNode node = (MdNode) element;
				String description = node.getAttributeValueByShortCode("description");
				return description == null || description.isEmpty() ? node.getName() : node.getName() + " - " + description;
			}
		});
		viewer.setComparator(new ViewerComparator());
		return viewer;
	}

	public void setInput(List<MdNode> elements) {
		viewer.setInput(elements);
		handleInputChanged(elements);
	}

	public void handleInputChanged(List elements) {
	}

	public Object getSelection() {
		return Arrays.asList(viewer.getCheckedElements());
	}

	public void reverse(MdReverse reverse, Object connection, MdNode node) throws Exception {
		List<MdNode> roots = new ArrayList<>();
		for (Object o : (List<?>) viewer.getInput()) {
			if (viewer.getChecked(o)) {
				roots.add((MdNode) o);
			}
		}
		List<EObject> unchecked = new ArrayList<>();
		for (MdNode root : roots) {
			root.eAllContents().forEachRemaining(o -> {
				if (o instanceof MdNode && !viewer.getChecked(o)) {
					unchecked.add(o);
				}
			});
		}
		unchecked.forEach(EcoreUtil::remove);
		reverse.setConnection(connection);
		reverse.doReverse(roots.toArray());
		Util.write(node, () -> roots.forEach(root -> merge(node, root)));
	}

	/** Adds the node to the target, merging it into a node of the same type and name already there. */
	private static void merge(MdNode target, MdNode node) {
		MdNode old = target.getNodeByName(node.getDefType(), node.getName());
		if (old == null) {
			target.getNode().add(node);
		} else if (node.getNode().isEmpty()) {
			EcoreUtil.replace(old, node);
		} else {
			for (MdNode child : new ArrayList<>(node.getNode())) {
				merge(old, child);
			}
		}
	}
}
