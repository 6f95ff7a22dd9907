/*
 * Metadata action that opens the BAPI wizard on the node it is run against, logging any failure
 * from building or launching the wizard as a warning and always returning null.
 */
package com.drarara.xdi.component.sapS4hana.designer.ui;

import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.exception.ExecuteException;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BapiInvokeAction implements IExecute {
    
    private final Logger logger = LogManager.getLogger(BapiInvokeAction.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
        // The cast is outside the try, so a non-MdNode argument throws ClassCastException to the
        // caller instead of being logged.
        MdNode node = (MdNode) object;
        try {
            BapiWizard wiz = new BapiWizard(node);
            wiz.launch();
        } catch (Exception e) {
            logger.warn("unexpected", e);
        }

        return null;

    }


}
