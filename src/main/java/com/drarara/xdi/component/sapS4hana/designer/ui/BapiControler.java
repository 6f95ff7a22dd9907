/*
 * Turns a BAPI metadata node into column descriptions for the designer UI and produces the blank
 * rows the user starts editing from. setMdNode must run first: it reads the ABAP name and looks up
 * the import parameter, table, import structure, export parameter and export structure containers,
 * building column lists and tooltip maps keyed by child name. Every field becomes a STRING column
 * whose tooltip is its description. The getters return these collections as stored, and the
 * get...Data methods build rows from them, so before setMdNode they see null fields.
 */
package com.drarara.xdi.component.sapS4hana.designer.ui;

import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.ColumnInfo;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.Element;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.IElement;
import com.stambia.md.MdNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BapiControler {
    
    /**
     * Information about parameters.
     */
    List<ColumnInfo> inputParametersColumns;

    /**
     * Information about tables columns.
     */
    Map<String, List<ColumnInfo>> _tables;
    /**
     * Table name to the table's description attribute, filled in the same loop as _tables, so both
     * maps have the same keys.
     */
    Map<String, String> _tablesTooltips;

    /**
     * Information about input structures columns.
     */
    Map<String, List<ColumnInfo>> inputStructure;
    /**
     * Import structure name to its description, kept in step with inputStructure.
     */
    Map<String, String> inputStructureTooltips;

    /**
     * Information about output parameters.
     */
    List<ColumnInfo> outputParametersColumns;
    /**
     * Export structure name to its description; it is filled together with outputStructures, not
     * with the output parameters.
     */
    Map<String, String> outputStructureTooltips;

    /**
     * Information about output structures columns.
     */
    Map<String, List<ColumnInfo>> outputStructures;

    /**
     * Bapi name.
     */
    String bapiName;


    /**
     * Returns the first child with the given definition code, or null when there is none; further
     * children with the same code are ignored.
     */
    private MdNode getNode(MdNode node,String deftype) {
        List<MdNode> l = node.getNodeByCode(deftype);
        if (l.isEmpty()) {
            return null;
        } else {
            return l.get(0);
        }
    }

    /**
     * Each container is handled on its own: a missing one yields an immutable empty list or map
     * instead of null, so callers can iterate without null checks but cannot add to those
     * collections.
     */
    public void setMdNode(MdNode node) {
        bapiName = node.getAttributeValueByShortCode("abapName");
        MdNode params = getNode(node, "com.stambia.appl.sapS4hana.bapi.importParameterContainer");
        if (params != null) {
            inputParametersColumns = getColumnInfos(params);
        } else {
            inputParametersColumns = Collections.emptyList();
        }

        MdNode tables = getNode(node, "com.stambia.appl.sapS4hana.bapi.tableContainer");
        if (tables != null) {
            // New maps on each call mean a second setMdNode replaces the previous BAPI's tables
            // rather than merging; two tables with the same name keep only the last one's columns
            // and description.
            _tables = new HashMap<>();
            _tablesTooltips = new HashMap<>();
            for (MdNode n : tables.getNodeByCode("com.stambia.appl.sapS4hana.bapi.table")) {
                _tables.put(n.getName(), getColumnInfos(n));
                _tablesTooltips.put(n.getName(), n.getAttributeValueByShortCode("description"));
            }
        } else {
            _tables = Collections.emptyMap();
            _tablesTooltips = Collections.emptyMap();
        }

        MdNode structures = getNode(node, "com.stambia.appl.sapS4hana.bapi.importStructureContainer");
        if (structures != null) {
            inputStructure = new HashMap<>();
            inputStructureTooltips = new HashMap<>();
            // Import and export structures share the same child code and are told apart only by
            // the container they sit in.
            for (MdNode n : structures.getNodeByCode("com.stambia.appl.sapS4hana.bapi.structure")) {
                inputStructure.put(n.getName(), getColumnInfos(n));
                inputStructureTooltips.put(n.getName(), n.getAttributeValueByShortCode("description"));
            }
        } else {
            inputStructure = Collections.emptyMap();
            inputStructureTooltips = Collections.emptyMap();
        }
        MdNode oparams = getNode(node, "com.stambia.appl.sapS4hana.bapi.exportParameterContainer");
        if (oparams != null) {
            outputParametersColumns = getColumnInfos(oparams);
        } else {
            outputParametersColumns = Collections.emptyList();
        }
        MdNode ostructures = getNode(node, "com.stambia.appl.sapS4hana.bapi.exportStructureContainer");

        if (ostructures != null) {
            outputStructures = new HashMap<>();
            outputStructureTooltips = new HashMap<>();
            for (MdNode n : ostructures.getNodeByCode("com.stambia.appl.sapS4hana.bapi.structure")) {
                outputStructures.put(n.getName(), getColumnInfos(n));
                outputStructureTooltips.put(n.getName(), n.getAttributeValueByShortCode("description"));
            }
        } else {
            outputStructures = Collections.emptyMap();
            outputStructureTooltips = Collections.emptyMap();
        }
    }


    /**
     * Columns follow the order of the field children; a node without fields yields an empty,
     * mutable list.
     */
    private List<ColumnInfo> getColumnInfos(MdNode node) {
        List<ColumnInfo> l = new ArrayList<>();
        for (MdNode n : node.getNodeByCode("com.stambia.appl.sapS4hana.bapi.field")) {
            l.add(new ColumnInfo(n.getName(), EditableViewerUI.DataType.STRING, n.getAttributeValueByShortCode("description")));
        }
        return l;
    }

    /**
     * @return the inputParametersColumns
     */
    public List<ColumnInfo> getInputParametersColumns() {
        return inputParametersColumns;
    }

    /**
     * @return the _tables
     */
    public Map<String, List<ColumnInfo>> getTables() {
        return _tables;
    }

    /**
     * @return the inputStructure
     */
    public Map<String, List<ColumnInfo>> getInputStructure() {
        return inputStructure;
    }

    /**
     * @return the outputParametersColumns
     */
    public List<ColumnInfo> getOutputParametersColumns() {
        return outputParametersColumns;
    }

    /**
     * @return the outputStructures
     */
    public Map<String, List<ColumnInfo>> getOutputStructures() {
        return outputStructures;
    }

    /**
     * @return the bapiName
     */
    public String getBapiName() {
        return bapiName;
    }

    /**
     * @return the _tablesTooltips
     */
    public Map<String, String> getTablesTooltips() {
        return _tablesTooltips;
    }

    /**
     * @return the inputStructureTooltips
     */
    public Map<String, String> getInputStructureTooltips() {
        return inputStructureTooltips;
    }

    /**
     * @return the outputStructureTooltips
     */
    public Map<String, String> getOutputStructureTooltips() {
        return outputStructureTooltips;
    }

    /**
     * Fill tables with empty data.
     * 
     * @return a Map <TableName, List<IElement>>
     */
    public Map<String, List<IElement>> getInputTableData() {
        // Every table name maps to a new empty mutable list, so input tables start with zero rows,
        // unlike parameters and structures, which get one blank row.
        Map<String, List<IElement>> map = new HashMap<>();
        for (String tName : getTables().keySet()) {
            map.put(tName, new ArrayList<>());
        }
        return map;
    }

    /**
     * @return a single empty row for the input parameters, or an empty list if there are none
     */
    public List<IElement> getInputParameterData() {
        // Parameters are edited as a single row with an empty values map; for example, three
        // import fields give one Element with three columns and no values.
        List<IElement> l = new ArrayList<>();
        List<ColumnInfo> cols = getInputParametersColumns();
        if (!cols.isEmpty()) {
            l.add(new Element(cols, new HashMap<>()));
        }
        return l;
    }

    /**
     * Returns one blank row per import structure that has at least one field; structures without
     * fields are left out, so the result can have fewer keys than getInputStructure.
     */
    public Map<String, List<IElement>> getInputStructureData() {
        Map<String, List<IElement>> map = new HashMap<>();
        for (String tName : getInputStructure().keySet()) {

            List<IElement> l = new ArrayList<>();
            List<ColumnInfo> cols = getInputStructure().get(tName);
            if (cols != null && !cols.isEmpty()) {
                l.add(new Element(cols, new HashMap<>()));
                map.put(tName, l);
            }

        }
        return map;
    }
}
