/*
 * Property page that hosts the SAP object picker for the server node found at or above the page's
 * node. On each show it loads the saved objectFilter into the filter field, and pressing OK runs
 * the reverse before the default OK handling. The page-complete and event hooks are left empty.
 */
package com.drarara.xdi.component.sapS4hana.designer.properties;

import com.indy.md.ui.editor.ui.MdPropertyPage;
import com.stambia.md.MdNode;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SapReversePage extends MdPropertyPage {

	private final Logger logger=LogManager.getLogger(SapReversePage.class);
	
	private SapReverseComposite composite;

	@Override
	public void dispose() {
		super.dispose();
		if(this.composite!=null && !this.composite.isDisposed())
		this.composite.dispose();
	}

	@Override
	public boolean performOk() {
		if(this.composite!=null)
			this.composite.reverse();
		return super.performOk();
	}

	@Override
	protected Control createContents(Composite parent) {
		// Removes the Default and Apply buttons, so OK is the only action that starts a reverse.
		noDefaultAndApplyButton();
		this.composite = new SapReverseComposite(parent, SWT.SINGLE) {

			@Override
			public MdNode getNode() {
				try {
					return (MdNode) SapReversePage.this.getMdNode().evaluateMdNode("ancestor-or-self::server");
				} catch (XPathExpressionException e) {
					// An XPath failure is logged and yields a null node.
					SapReversePage.this.logger.warn("unexpected",e);
					return null;
				}
			}

			@Override
			public void handePageComplete(boolean pageComplete) {
			}

			@Override
			public void handleEvent() {
			}
			
		};
		
		
		return this.composite;
	}

	@Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            try {
                String filter=composite.getNode().evaluateMdString("@objectFilter");
                // A missing attribute gives an empty filter; the text is filled in before the
                // panel's own setVisible triggers its refresh.
                this.composite.getFilter().setText(filter==null?"":filter);
                this.composite.setVisible(visible);
            } catch (XPathExpressionException e) {
                logger.warn("unexpected",e);
            }
        }
    }
}
