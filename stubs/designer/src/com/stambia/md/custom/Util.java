// Stand-in for the xDI Designer's metadata utilities; write() runs a change in a write transaction
// when the object lies in a transactional editing domain.
package com.stambia.md.custom;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

public class Util {

	public static Attribute getOrCreateAttributeByCode(MdNode node, String code) {
		String name = code.substring(code.lastIndexOf('.') + 1);
		Attribute a = node.getAttributeByName(name);
		if (a == null) {
			Attribute created = new Attribute();
			created.setName(name);
			write(node, () -> node.getAttribute().add(created));
			a = created;
		}
		return a;
	}

	public static void write(EObject object, Runnable change) {
		TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(object);
		if (domain == null) {
			change.run();
			return;
		}
		domain.getCommandStack().execute(new RecordingCommand(domain) {
			@Override
			protected void doExecute() {
				change.run();
			}
		});
	}
}
