/*
 * Runs one BAPI against the SAP server that contains its metadata node and converts the results
 * into UI rows. The constructor climbs to the server node; prepare connects lazily, fetches the
 * function by the controler's upper-cased BAPI name and copies edited parameter, table and
 * structure rows into it; invoke executes it; the getOutput... methods read export parameters,
 * tables and export structures back as string-valued Elements shaped by the controler's columns.
 * cancel disconnects and drops the function, so the next prepare rebuilds it.
 */
package com.drarara.xdi.component.sapS4hana.designer.ui;

import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI;
import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI.IJCoField;
import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI.IJCoFunction;
import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI.IJCoParameterFieldIterator;
import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI.IJCoParameterList;
import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI.IJCoStructure;
import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI.IJCoTable;
import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI.ISAPConnection;
import com.drarara.xdi.component.sapS4hana.designer.properties.SapConnectionComposite;
import com.drarara.xdi.component.sapS4hana.designer.reverse.SAPFactoryProvider;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.ColumnInfo;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.Element;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.IElement;
import com.stambia.md.MdNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BapiInvoker {
    ISAPReverseAPI sapAPI;
    ISAPConnection connection;
    IJCoFunction function;
    BapiControler controler;

    private MdNode sapServer;

    public BapiInvoker(MdNode bapi,BapiControler controler) {
        this.controler = controler;
        this.sapServer = bapi;
        // Climbs eContainer until the definition type is the server code; if no ancestor matches,
        // the walk reaches a null container and getDefType fails with NullPointerException.
        while (!this.sapServer.getDefType().equals("com.stambia.appl.sapS4hana.server")) {
            this.sapServer = (MdNode) this.sapServer.eContainer();
        }
    }

    private void init() throws Exception {

        // Setup runs again whenever either field is null, for example after cancel cleared
        // function, reconnecting and recreating both the API and the function.
        if (connection == null || function == null) {

            SapConnectionComposite.connect(sapServer, true, true);
            connection = (ISAPConnection) sapServer.getConnection();
            String moduleName = null;
            try {
                // If evaluation throws, moduleName stays null and the factory is still requested
                // with null.
                moduleName = sapServer.evaluate("@module");
            } catch (Exception e) {
                // nothing, moduleName must be null if not.
            }
            sapAPI = SAPFactoryProvider.INSTANCE.getReverseFactory(moduleName).createAPI(connection);
            // The lookup uses the upper-cased name, so a metadata name z_read becomes Z_READ.
            function = sapAPI.createFunction(controler.getBapiName().toUpperCase());
        }

    }


    public void prepare(List<IElement> parametersData, Map<String, IElement> structureDatas, Map<String, List<IElement>> tableData) throws Exception {
        init();
        IJCoParameterList paramList = function.getImportParameterList();

        // Import parameters are cleared first so values from an earlier prepare do not carry over;
        // null values are sent as empty strings, whereas tables and structures simply leave a null
        // field unset.
        paramList.clear();
        for (IElement e : parametersData) {
            for (ColumnInfo i : e.getColumnInfo()) {
                Object o = e.getValueForSAP(i.header);
                if (o == null) {
                    o = "";
                }
                paramList.setValue(i.header, o);
            }
        }
        // Only tables named in tableData are cleared and refilled; others keep their contents. All
        // rows are appended up front, and nextRow moves the cursor on after each element's values
        // are set.
        for (String k : tableData.keySet()) {
            IJCoTable table = function.getTableParameterList().getTable(k);
            table.clear();

            table.appendRows(tableData.get(k).size());
            for (IElement e : tableData.get(k)) {
                for (ColumnInfo i : e.getColumnInfo()) {
                    Object o = e.getValueForSAP(i.header);
                    if (o != null) {
                        table.setValue(i.header, o);
                    }
                }
                table.nextRow();
            }
        }
        for (String k : structureDatas.keySet()) {
            // Structures are looked up in the import parameter list; a null element leaves its
            // structure cleared and empty.
            IJCoStructure structure = function.getImportParameterList().getStructure(k);
            structure.clear();

            IElement e = structureDatas.get(k);
            if (e != null) {
                for (ColumnInfo i : e.getColumnInfo()) {
                    Object o = e.getValueForSAP(i.header);
                    if (o != null) {
                        structure.setValue(i.header, o);
                    }
                }
            }
        }


    }

    public void cancel() throws Exception {
        // connection keeps its old reference, but clearing function is enough for the next init to
        // reconnect.
        SapConnectionComposite.disConnect(sapServer);
        function = null;
    }

    public void invoke() throws Exception {
        try {
            // Exceptions reach the caller unchanged.
            function.execute();
        } catch (Exception ex) {
            throw ex;
        }

    }


    private List<IElement> getTablesData(String tableName, Collection<ColumnInfo> cols) {
        List<IElement> res = new ArrayList<>();
        IJCoTable t = function.getTableParameterList().getTable(tableName);
        // Rows are read only when the table has any; the loop reads the current row, then stops
        // once nextRow returns false. String concatenation turns a null value into the text null.
        t.firstRow();
        if (t.getNumRows() > 0) {
            do {
                Map<String, String> datas = new HashMap<>();
                for (ColumnInfo i : cols) {
                    datas.put(i.header, "" + t.getValue(i.header));
                }
                res.add(new Element(cols, datas));
            } while (t.nextRow());
        }
        return res;
    }

    /**
     * Always returns a list with exactly one row, even when every value in the export structure is
     * null.
     */
    private List<IElement> getStructureData(String tableName, Collection<ColumnInfo> cols) {
        List<IElement> res = new ArrayList<>();
        IJCoStructure t = function.getExportParameterList().getStructure(tableName);
        Map<String, String> datas = new HashMap<>();
        for (ColumnInfo i : cols) {
            datas.put(i.header, "" + t.getValue(i.header));
        }
        res.add(new Element(cols, datas));
        return res;
    }



    /**
     * Reads every table the controler knows, including tables that were not passed to prepare.
     */
    public Map<String, List<IElement>> getOutputTablesDatas() {
        Map<String, List<IElement>> res = new HashMap<>();
        for (String tname : controler.getTables().keySet()) {
            res.put(tname, getTablesData(tname, controler.getTables().get(tname)));
        }
        return res;
    }

    public Map<String, List<IElement>> getOutputStructureDatas() {
        Map<String, List<IElement>> res = new HashMap<>();
        for (String tname : controler.getOutputStructures().keySet()) {
            res.put(tname, getStructureData(tname, controler.getOutputStructures().get(tname)));
        }
        return res;
    }

    /**
     * @return a single row with the export parameter values, or an empty list if there are no output parameters
     */
    public List<IElement> getOutputParameterDatas() {
        // Values come from every export field the function reports, keyed by field name, while
        // columns come from the controler, so the values map can hold fields that have no matching
        // column.
        List<IElement> res = new ArrayList<IElement>();
        Map<String, String> datas = new HashMap<>();
        if (!controler.getOutputParametersColumns().isEmpty()) {
            IJCoParameterFieldIterator it = function.getExportParameterList().getParameterFieldIterator();
            while (it.hasNextField()) {
                IJCoField f = it.nextField();
                datas.put(f.getName(), f.getString());
            }
            res.add(new Element(controler.outputParametersColumns, datas));
            return res;

        } else {
            return res;
        }

    }


}
