// Stand-in for the xDI Designer's node factory helper.
package com.stambia.md.util;

import com.stambia.md.MdNode;

import org.eclipse.emf.ecore.util.EcoreUtil;

public class MdFactoryHelper {

	public static MdNode createMdNode(String defType) {
		MdNode node = new MdNode();
		node.setDefType(defType);
		node.setId(EcoreUtil.generateUUID());
		return node;
	}

	public static MdNode createMdNode(String defType, MdNode parent) {
		MdNode node = createMdNode(defType);
		parent.getNode().add(node);
		return node;
	}
}
