/*
 * Reverse-engineers SAP metadata into MdNode trees. getMdNodeChildren lists BAPIs/RFCs, IDocs,
 * tables and data sources, nested under application-component nodes. doReverse then fills the
 * selected nodes with their parameters, fields and segments. Both paths read SAP tables through
 * the inner ReadSapTable helper, which runs a remote read-table function and splits each delimited
 * row into columns. refreshList loads shared lookup maps and the candidate lists, and uses the
 * *Reversed flags so each group loads once per connection; setConnection clears those flags when
 * the connection object changes. refreshList reads currentNode while the common maps are not yet
 * loaded, so setNode has to run before it.
 */
package com.drarara.xdi.component.sapS4hana.designer.properties;

import com.drarara.xdi.component.sapS4hana.core.ISAPReverseAPI;
import com.drarara.xdi.component.sapS4hana.designer.reverse.SAPFactoryProvider;
import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.custom.AttributeRefResolver;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.util.MdFactoryHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.ecore.EObject;

public class SapReverse extends MdReverse {
    /**
     * Most recently created remote function. doReverse, refreshList and getMdNodeChildren each
     * overwrite it, so its value only holds until the next of those calls.
     */
    private ISAPReverseAPI.IJCoFunction function;
    /**
     * BAPILIST table returned by BAPI_MONITOR_GETLIST. getMdNodeChildren moves its row cursor, and
     * createBapi reads BAPI_TEXT from whatever row is current.
     */
    private ISAPReverseAPI.IJCoTable codes;
    /**
     * Component labels from DF14T, keyed by PS_POSID (the dash-separated component path) and not
     * by FCTR_ID. createComponent uses them as descriptions.
     */
    private HashMap<String, String> componentLabels;
    /**
     * IDoc types and extensions from TADIR, keyed by object name. Only filled when IDoc listing is
     * selected.
     */
    private HashMap<String, MyIdoc> idocs;
    /**
     * Tables listed in DD02L, keyed by TABNAME, with component and class taken from TADIR where a
     * match exists.
     */
    private HashMap<String, MyTable> tables;

    /**
     * Data sources from ROOSOURCE, keyed by OLTPSOURCE. Each entry carries its extract structure
     * name.
     */
    private HashMap<String, MyDataSource> dataSources;

    /**
     * FCTR_ID to PS_POSID. Combined with devClassToComponent, it turns a package (DEVCLASS) into a
     * component path.
     */
    private HashMap<String, String> components;

    /**
     * SPRAS value used in the LANGU, LANGUA and DDLANGUAGE filters of the text tables. It falls
     * back to "E" when the configured language matches no LAISO in T002.
     */
    private String language;

    private boolean tableReversed;
    /**
     * Created in setConnection from the factory chosen by the node's module attribute.
     * createFunction and the IDoc factory both depend on it.
     */
    private ISAPReverseAPI sapReverseAPI;
    private ISAPReverseAPI.ISAPConnection connection;
    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * No-op; this reverser releases nothing here.
     */
    @Override
    public void close() {
    }

    /**
     * Adds one field node per metadata field, in index order, by delegating to reverseField. Zero
     * fields add nothing.
     */
    private void reverseFields(MdNode container, ISAPReverseAPI.IJCoMetaData md) {
        for (int k = 0; k < md.getFieldCount(); k++) {
            reverseField(container, md, k);
        }
    }


    /**
     * Positions are the zero-based metadata index. size is length plus decimals, e.g. length 13
     * and decimals 2 give size "15" and decimal "2". type is written only when the metadata
     * reports one.
     */
    private void reverseField(MdNode container, ISAPReverseAPI.IJCoMetaData md, int k) {
        MdNode field = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.bapi.field");
        field.setName(md.getName(k));
        field.setPosition(new BigInteger(String.valueOf(k)));
        container.getNode().add(field);
        String tmp = md.getTypeAsString(k);
        if (tmp != null) {
            field.setAttribute("type", tmp, false);
        }

        int decimal = md.getDecimals(k);
        field.setAttribute("decimal", Integer.toString(md.getDecimals(k)), false);
        field.setAttribute("size", Integer.toString(md.getLength(k) + decimal), false);
        field.setAttribute("description", md.getDescription(k), false);
    }

    /**
     * Builds table field nodes in two passes that share the fields map. With readTable, a NO_DATA
     * read of the table itself yields the field names and texts. A DD03L read of the table or
     * structure then adds missing fields and sets optional, decimal, type, size and position. Data
     * sources pass readTable false and their structure name, so every node comes from DD03L. Any
     * failure propagates to doReverse, which logs it.
     */
    private void reverseTable(MdNode container,boolean readTable,String tableOrStructureName) throws Exception {
        Map<String,MdNode> fields = new HashMap<String,MdNode>();
        if (readTable) {
            // Only the query table is given: no filter and no field list. getNumColumns and the
            // getField* methods then read the FIELDS table the call returns.
            ReadSapTable tble = new ReadSapTable(container.getName(), null);
            // Makes prepare pass NO_DATA = Y. Only the FIELDS table is read from this call.
            tble.noData = true;
            tble.prepare();
            tble.execute();
            for (int i = 0; i < tble.getNumColumns(); i++) {
                String FIELD_TEXT = tble.getFieldText(i);
                String FIELDNAME = tble.getFieldName(i);
                String type = tble.getFieldType(i);
                MdNode _field = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.table.field");
                container.getNode().add(_field);

                _field.setName(FIELDNAME);
                if (FIELD_TEXT != null) {
                    _field.setAttribute("description", FIELD_TEXT, false);
                }
                // Recorded by name so the DD03L pass enriches this node instead of creating a
                // second one.
                fields.put(FIELDNAME, _field);
            }
        }
        // A data source's extract structure name takes precedence over the node name.
        String value = tableOrStructureName !=null?tableOrStructureName:container.getName();
        // The condition becomes a single OPTIONS row unless the name contains a comma, because the
        // ReadSapTable constructor splits filters on ','.
        ReadSapTable field = new ReadSapTable("DD03L",
                "TABNAME = '"
                        + value 
                        + "'", "FIELDNAME", "POSITION", "MANDATORY",
                "NOTNULL", "DATATYPE", "LENG", "DECIMALS", "ROLLNAME");
        field.prepare();
        field.execute();
        // Guard needed because the do-while reads the current row before calling next. An empty
        // DD03L result leaves only the first-pass fields, without types or positions.
        if (field.hasData()) {
        do {
            String FIELDNAME = field.getString("FIELDNAME");
                MdNode _field = fields.get(FIELDNAME);
                if (_field == null) {
                    _field = MdFactoryHelper
                            .createMdNode("com.stambia.appl.sapS4hana.table.field");
                    container.getNode().add(_field);
                    _field.setName(FIELDNAME);
                    fields.put(FIELDNAME, _field);
                }
                if(_field !=null){
            String MANDATORY = field.getString("MANDATORY");
            String NOTNULL = field.getString("NOTNULL");
            String DATATYPE = field.getString("DATATYPE");
            String LENGTH = field.getString("LENG");
            String DECIMALS = field.getString("DECIMALS");
            String POSITION = field.getString("POSITION");
            String ROLLNAME = field.getString("ROLLNAME");

                    // A field is optional unless NOTNULL is exactly "X". getString trims values,
                    // so a padded " X" still counts as not-null.
                    if (NOTNULL == null || !NOTNULL.equals("X")){
                        _field.setAttribute("optional","true",false);}
                    
                    if(DECIMALS !=null) {
                        // Parsing drops leading zeros, e.g. "000002" becomes "2". A non-numeric
                        // value throws and ends this table's reverse.
                        int i=Integer.valueOf(DECIMALS);
                        _field.setAttribute("decimal", String.valueOf(i), false);}
                    
                    // Written even when DATATYPE is null.
                    _field.setAttribute("type", DATATYPE, false);
                    
                    if(LENGTH !=null) {
                        int i=Integer.valueOf(LENGTH);
                        _field.setAttribute("size", String.valueOf(i), false);}
                    // DD03L POSITION replaces the order of the first pass. A null or non-numeric
                    // value throws and ends the table's reverse.
                    _field.setPosition(new BigInteger(POSITION));
                }
         }while( field.next());
        }
    }

    /**
     * Sorts one JCo parameter list into node children. Structures go to structureContainer, table
     * parameters (neither import, export nor changing) to tablesContainer, and
     * import/export/changing scalars to parametersContainer. A null container means the item is
     * added directly under node. Otherwise the container is added to node before its child, so a
     * container is attached only when at least one item needs it. A null or empty list adds
     * nothing.
     */
    private void reverseParameters(MdNode node, ISAPReverseAPI.IJCoParameterList list, MdNode structureContainer,
            MdNode parametersContainer, MdNode tablesContainer, boolean isChanging) {
        ISAPReverseAPI.IJCoListMetaData md;
        if ((list != null) && ((md = list.getListMetaData()).getFieldCount() > 0)) {
            for (int j = 0; j < md.getFieldCount(); j++) {
                // The structure test comes first, so a structure parameter lands in the structure
                // container whatever its direction.
                if (md.isStructure(j)) {
                    if (structureContainer == null) {
                        structureContainer = node;
                    } else {
                        node.getNode().add(structureContainer);
                    }
                    MdNode mdStructure = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.bapi.structure");
                    mdStructure.setPosition(new BigInteger(String.valueOf(j)));
                    structureContainer.getNode().add(mdStructure);
                    String structureName = md.getName(j);
                    mdStructure.setName(structureName);
                    ISAPReverseAPI.IJCoStructure structure = list.getStructure(structureName);
                    mdStructure.setAttribute("description", md.getDescription(j), false);
                    // Records which list the structure came from. doReverse passes true only for
                    // the changing list.
                    String changing = isChanging ? "true" : "false";
                    mdStructure.setAttribute("changing", changing, false);
                    reverseFields(mdStructure, structure.getMetaData());
                } else if (!md.isImport(j) && !md.isExport(j) && !md.isChanging(j)) {
                    if (md.isTable(j)) {
                        if (tablesContainer == null) {
                            tablesContainer = node;
                        } else {
                            node.getNode().add(tablesContainer);
                        }
                        MdNode mdTable = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.bapi.table");
                        mdTable.setPosition(new BigInteger(String.valueOf(j)));
                        tablesContainer.getNode().add(mdTable);
                        String tableName = md.getName(j);
                        mdTable.setName(tableName);
                        ISAPReverseAPI.IJCoTable table = list.getTable(tableName);
                        ISAPReverseAPI.IJCoMetaData colMd;
                        colMd = table.getMetaData();
                        mdTable.setAttribute("description", md.getDescription(j), false);
                        if (md.isOptional(j)) {
                            mdTable.setAttribute("optional", "true", false);
                        }
                        reverseFields(mdTable, colMd);
                    } else {
                        logger.debug("other");
                    }
                } else {
                    // Scalar import, export or changing parameters become plain field nodes via
                    // reverseField, positioned by their index in the list.
                    if (parametersContainer == null) {
                        parametersContainer = node;
                    } else {
                        node.getNode().add(parametersContainer);
                    }
                    reverseField(parametersContainer, md, j);
                }
            }
        }

    }

    /**
     * Collects every BAPI, IDoc, table and data source node below the selected nodes, then
     * reverses each one while firing progress events. Keys of the form component/kind/name mean a
     * node reached through overlapping selections is reversed once. The selected objects
     * themselves are returned for refresh. IDoc, table and data source failures are logged per
     * object; other failures, such as in the BAPI path, abort with a ReverseException.
     */
    public List<MdNode> doReverse(Object[] selectedChildren) throws ReverseException {
        Map<String, MdNode> toReverse = new HashMap<String, MdNode>();

        for (Object o : selectedChildren) {
            MdNode node = (MdNode) o;
            // eAllContents walks descendants only, not the selected node itself. Selecting a BAPI
            // node directly therefore reverses nothing for it.
            Iterator iterator = node.eAllContents();
            while (iterator.hasNext()) {
                EObject child = (EObject) iterator.next();
                if (child instanceof MdNode && ((MdNode) child).getDefType().equals("com.stambia.appl.sapS4hana.bapi")) {
                    try {
                        String componentName = ((MdNode) child).evaluateXpathExpression("COMPONENT_NAME");
                        String abapName = ((MdNode) child).evaluateXpathExpression("ABAP_NAME");
                        // BAPI keys use ABAP_NAME, while the other kinds use the node name.
                        toReverse.put(componentName + "/bapis/" + abapName, (MdNode) child);
                    } catch (XPathExpressionException e) {
                        logger.warn("unexpected", e);
                    }
                } else if (child instanceof MdNode && ((MdNode) child).getDefType().equals("com.stambia.appl.sapS4hana.idoc")) {
                    try {
                        String componentName = ((MdNode) child).evaluateXpathExpression("COMPONENT_NAME");
                        String name = ((MdNode) child).getName();
                        toReverse.put(componentName + "/idocs/" + name, (MdNode) child);
                    } catch (XPathExpressionException e) {
                        logger.warn("unexpected", e);
                    }
                } else if (child instanceof MdNode && ((MdNode) child).getDefType().equals("com.stambia.appl.sapS4hana.table")) {
                    try {
                        String componentName = ((MdNode) child).evaluateXpathExpression("COMPONENT_NAME");
                        String name = ((MdNode) child).getName();
                        toReverse.put(componentName + "/tables/" + name, (MdNode) child);
                    } catch (XPathExpressionException e) {
                        logger.warn("unexpected", e);
                    }
                } else if (child instanceof MdNode && ((MdNode) child).getDefType().equals("com.stambia.appl.sapS4hana.dataSource")) {
                    try {
                        String componentName = ((MdNode) child).evaluateXpathExpression("COMPONENT_NAME");
                        String name = ((MdNode) child).getName();
                        toReverse.put(componentName + "/dataSources/" + name, (MdNode) child);
                    } catch (XPathExpressionException e) {
                        logger.warn("unexpected", e);
                    }
                }
            }

        }

        try {
            // The collected keys are announced up front as the set of objects to reverse.
            fireReverseStarted(toReverse.keySet().toArray(), "Bapis");
            for (MdNode node : toReverse.values()) {
                String componentName = node.evaluateXpathExpression("COMPONENT_NAME");
                if (node.getDefType().equals("com.stambia.appl.sapS4hana.bapi")) {
                    fireObjectReverseStarted(componentName + "/" + node.getName(), "bapi");
                    String abapName = node.evaluateXpathExpression("ABAP_NAME");
                    function = this.createFunction(abapName);

                    ISAPReverseAPI.IJCoParameterList list;

                    MdNode parametersContainer;
                    MdNode structureContainer;

                    // Import and changing parameters share the Import containers, and export and
                    // changing share the Export containers. Changing parameters therefore appear
                    // on both sides; their structures carry changing="true".
                    list = function.getImportParameterList();
                    parametersContainer = MdFactoryHelper
                            .createMdNode("com.stambia.appl.sapS4hana.bapi.importParameterContainer");
                    parametersContainer.setName("ImportParameters");
                    structureContainer = MdFactoryHelper
                            .createMdNode("com.stambia.appl.sapS4hana.bapi.importStructureContainer");
                    structureContainer.setName("ImportStructures");
                    reverseParameters(node, list, structureContainer, parametersContainer, null, false);
                    ISAPReverseAPI.IJCoParameterList listChanging;
                    listChanging = function.getChangingParameterList();
                    reverseParameters(node, listChanging, structureContainer, parametersContainer, null, true);

                    list = function.getTableParameterList();
                    MdNode tablesContainer = MdFactoryHelper
                            .createMdNode("com.stambia.appl.sapS4hana.bapi.tableContainer");
                    tablesContainer.setName("Tables");
                    // Table parameters pass only a tables container. Any structure or scalar in
                    // this list would therefore be added directly under the BAPI node.
                    reverseParameters(node, list, null, null, tablesContainer, false);

                    list = function.getExportParameterList();
                    parametersContainer = MdFactoryHelper
                            .createMdNode("com.stambia.appl.sapS4hana.bapi.exportParameterContainer");
                    parametersContainer.setName("ExportParameters");
                    structureContainer = MdFactoryHelper
                            .createMdNode("com.stambia.appl.sapS4hana.bapi.exportStructureContainer");
                    structureContainer.setName("ExportStructures");
                    reverseParameters(node, list, structureContainer, parametersContainer, null, false);
                    // listChanging is reused from the import step, so the same changing metadata
                    // is reversed a second time into the export containers.
                    reverseParameters(node, listChanging, structureContainer, parametersContainer, null, true);
                    fireObjectReverseEnded(componentName + "/" + node.getName(), "bapi");
                } else if (node.getDefType().equals("com.stambia.appl.sapS4hana.idoc")) {
                    fireObjectReverseStarted(componentName + "/" + node.getName(), "idoc");
                    try {
                        connection.createTID();
                        ISAPReverseAPI.WIDocFactory iDocFactory = sapReverseAPI.getIDocFactory();
                        ISAPReverseAPI.WIDocDocument doc = null;
                        // basicType is set by createIdoc for extensions. When present, the
                        // document is built from the basic type plus this node's name; otherwise
                        // from the name alone.
                        String idocFrom = node.evaluate("@basicType");
                        if (idocFrom != null && !idocFrom.isEmpty()) {
                            doc = iDocFactory.createIDocDocument(idocFrom, node.getName());
                        } else {
                            doc = iDocFactory.createIDocDocument(node.getName());

                        }

                        doc.setClient("hello");
                        // The control segment EDI_DC40 is built locally at position 0, ahead of
                        // the metadata segments that start at 1.
                        createEDI_DC40Segment(node);
                        ISAPReverseAPI.WIDocSegment segment = doc.getRootSegment();

                        ISAPReverseAPI.WIDocSegmentMetaData sm = segment.getSegmentMetaData();
                        int i = 1;
                        // The root segment gets no node of its own. Its children become the
                        // top-level segments, numbered 1, 2, 3 in metadata order.
                        for (ISAPReverseAPI.WIDocSegmentMetaData child : sm.getChildren()) {
                            reverseSegment(node, child, i++);
                        }
                    } catch (Exception e) {
                        logger.warn("unexpected", e);
                    }
                    fireObjectReverseEnded(componentName + "/" + node.getName(), "idoc");
                } else if (node.getDefType().equals("com.stambia.appl.sapS4hana.table")) {
                    fireObjectReverseStarted(componentName + "/" + node.getName(), "table");
                    try {

                        reverseTable(node, true,null);

                    } catch (Exception e) {
                        logger.warn("unexpected", e);
                    }
                    fireObjectReverseEnded(componentName + "/" + node.getName(), "table");
                } else if (node.getDefType().equals("com.stambia.appl.sapS4hana.dataSource")) {
                    fireObjectReverseStarted(componentName + "/" + node.getName(), "data Source");
                    try {

                        // structureName holds the extract structure stored by createDataSource.
                        // DD03L is queried with it instead of the node name.
                        reverseTable(node, false,node.getAttributeValueByXmlName("structureName"));

                    } catch (Exception e) {
                        logger.warn("unexpected", e);
                    }
                    fireObjectReverseEnded(componentName + "/" + node.getName(), "data Source");
                }

            }
        } catch (Exception e) {
            throw new ReverseException(e);
        }
        // Arrays.asList returns a fixed-size view over the selection array.
        List result = Arrays.asList(selectedChildren);

        // Return the list of selected objects (need to be refreshed)
        return result;
    }

    /**
     * Decimals and length of a data element, read from DD04L and cached in datatypes.
     */
    class DataTypeDesc {
        int decimal;
        int length;
    }

    /**
     * Sentinel cached when a DD04L lookup fails, so that element is not queried again. Callers
     * compare against it by identity.
     */
    DataTypeDesc empty = new DataTypeDesc();

    /**
     * Per-instance cache keyed by data element name. setConnection does not clear it.
     */
    Map<String, DataTypeDesc> datatypes = new HashMap<String, DataTypeDesc>();

    Map<String, String> devClassToComponent;

    /**
     * On a cache miss, reads the active (AS4LOCAL = 'A') DD04L row. No hasData check is made, so a
     * missing row gives null strings, the parse throws, and empty is cached. Every result,
     * including empty, is stored, so each name hits SAP at most once.
     */
    private DataTypeDesc getDatatype(String dataElementName) {
        DataTypeDesc dtd = datatypes.get(dataElementName);
        if (dtd == null) {
            logger.debug("###############");
            dtd = empty;
            ReadSapTable field = new ReadSapTable("DD04L", "ROLLNAME = '" + dataElementName + "' AND AS4LOCAL = 'A'",
                    "DECIMALS", "LENG");
            try {
                field.prepare();
                field.execute();
                // Values are parsed as integers, so zero-padded strings such as "002" become 2.
                int _precision = Integer.valueOf(field.getString("DECIMALS"));
                int _length = Integer.valueOf(field.getString("LENG"));
                dtd = new DataTypeDesc();
                dtd.decimal = _precision;
                dtd.length = _length;
            } catch (Exception e) {
                logger.warn("unexpected", e);
            }
            datatypes.put(dataElementName, dtd);
        }
        return dtd;
    }

    /**
     * Adds one field node per record field at positions 1..n and returns n, so reverseSegment can
     * number child segments after the fields. For decimal types, precision starts as output length
     * minus internal length minus 1, e.g. 16 - 13 - 1 = 2. It is replaced by the DD04L decimals
     * whenever that lookup succeeded and differs.
     */
    private int reverseRecordMetadata(MdNode mdSegment, ISAPReverseAPI.WIDocRecordMetaData rm) {
        int numFields = rm.getNumFields();
        if (numFields > 0) {
            for (int i = 0; i < numFields; i++) {
                MdNode mdField = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.idoc.field", mdSegment);
                mdField.setPosition(BigInteger.valueOf(i + 1));
                if (rm.isDatatypeDecimal(i)) {
                    int length = rm.getLength(i);
                    int precision = rm.getOutputLength(i) - rm.getInternalLength(i) - 1;
                    DataTypeDesc dtd = getDatatype(rm.getDataElementName(i));
                    if (dtd != null && dtd != empty) {
                        int _precision = dtd.decimal;
                        if (_precision != precision) {
                            logger.debug(rm.getDomainName(i) + "," + rm.getDataElementName(i) + rm.getName(i) + ","
                                    + precision + "," + _precision + ",decimal");
                            precision = _precision;

                        }
                        int _length = dtd.length;
                        if (_length != length) {
                            logger.debug(rm.getDomainName(i) + "," + rm.getDataElementName(i) + rm.getName(i)
                                    +
                                    "," + length + "," + _length + ",length");
                            length = _length;
                        }

                    }
                    // A decimal attribute is written only for positive precision. Zero or a
                    // negative result from the arithmetic leaves it unset.
                    if (precision > 0) {
                        mdField.setAttribute("decimal", Long.toString(precision), false);
                    }

                }
                mdField.setName(rm.getName(i));
                mdField.setAttribute("type", rm.getDataTypeName(i), false);
                // size always comes from the internal length, regardless of the DD04L length.
                mdField.setAttribute("size", Long.toString(rm.getInternalLength(i)), false);
                mdField.setAttribute("description", rm.getDescription(i), false);
            }
        }
        return numFields;
    }

    /**
     * Adds a segment with its occurrence limits, then its fields at 1..n, then child segments
     * recursively from n+1. For example, 3 fields put the children at positions 4 and 5. Nesting
     * depth follows the metadata tree.
     */
    private void reverseSegment(MdNode parent, ISAPReverseAPI.WIDocSegmentMetaData sm, int position) {

        MdNode mdSegment = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.idoc.segment", parent);
        mdSegment.setName(sm.getType());
        mdSegment.setPosition(BigInteger.valueOf(position));
        mdSegment.setAttribute("description", sm.getDescription(), false);
        mdSegment.setAttribute("minOccurs", Long.toString(sm.getMinOccurrence()), false);
        mdSegment.setAttribute("maxOccurs", Long.toString(sm.getMaxOccurrence()), false);

        int i = reverseRecordMetadata(mdSegment, sm.getRecordMetaData()) + 1;
        for (ISAPReverseAPI.WIDocSegmentMetaData child : sm.getChildren()) {
            reverseSegment(mdSegment, child, i++);
        }
    }

    /**
     * Builds the EDI_DC40 control segment from a fixed layout of 36 character, client, date and
     * time fields, without querying SAP. It sits at position 0 and occurs exactly once.
     */
    private void createEDI_DC40Segment(MdNode parent) {
        MdNode mdSegment = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.idoc.segment", parent);
        mdSegment.setName("EDI_DC40");
        mdSegment.setPosition(BigInteger.valueOf(0));
        mdSegment.setAttribute("minOccurs", Long.toString(1), false);
        mdSegment.setAttribute("maxOccurs", Long.toString(1), false);
        // Post-increment after each call means the call order alone fixes field positions 1
        // through 36.
        int i = 1;
        createFieldSegement(mdSegment, i++, "TABNAM", "CHAR", 10, "Name of Table Structure");
        createFieldSegement(mdSegment, i++, "MANDT", "CLNT", 3, "Client");
        createFieldSegement(mdSegment, i++, "DOCNUM", "CHAR", 16, "IDoc number");
        createFieldSegement(mdSegment, i++, "DOCREL", "CHAR", 4, "SAP Release for IDoc");
        createFieldSegement(mdSegment, i++, "STATUS", "CHAR", 2, "Status of IDoc");
        createFieldSegement(mdSegment, i++, "DIRECT", "CHAR", 1, "Direction");
        createFieldSegement(mdSegment, i++, "OUTMOD", "CHAR", 1, "Output mode");
        createFieldSegement(mdSegment, i++, "EXPRSS", "CHAR", 1, "Overriding in inbound processing");
        createFieldSegement(mdSegment, i++, "TEST", "CHAR", 1, "Test flag");
        createFieldSegement(mdSegment, i++, "IDOCTYP", "CHAR", 30, "Name of basic type");
        createFieldSegement(mdSegment, i++, "CIMTYP", "CHAR", 30, "Extension (defined by customer)");
        createFieldSegement(mdSegment, i++, "MESTYP", "CHAR", 30, "Message type");
        createFieldSegement(mdSegment, i++, "MESCOD", "CHAR", 3, "Message code");
        createFieldSegement(mdSegment, i++, "MESFCT", "CHAR", 3, "Message Function");
        createFieldSegement(mdSegment, i++, "STD", "CHAR", 1, "EDI standard, flag");
        createFieldSegement(mdSegment, i++, "STDVRS", "CHAR", 6, "EDI standard, version and release");
        createFieldSegement(mdSegment, i++, "STDMES", "CHAR", 6, "EDI message type");
        createFieldSegement(mdSegment, i++, "SNDPOR", "CHAR", 10, "Sender port (SAP System, external subsystem)");
        createFieldSegement(mdSegment, i++, "SNDPRT", "CHAR", 2, "Partner type of sender");
        createFieldSegement(mdSegment, i++, "SNDPFC", "CHAR", 2, "Partner Function of sender");
        createFieldSegement(mdSegment, i++, "SNDPRN", "CHAR", 10, "Partner Number of sender");
        createFieldSegement(mdSegment, i++, "SNDSAD", "CHAR", 21, "Sender address (SADR)");
        createFieldSegement(mdSegment, i++, "SNDLAD", "CHAR", 70, "Logical address of sender");
        createFieldSegement(mdSegment, i++, "RCVPOR", "CHAR", 10, "Receiver port");
        createFieldSegement(mdSegment, i++, "RCVPRT", "CHAR", 2, "Partner Type of Receiver");
        createFieldSegement(mdSegment, i++, "RCVPFC", "CHAR", 2, "Partner function of recipient");
        createFieldSegement(mdSegment, i++, "RCVPRN", "CHAR", 10, "Partner Number of Receiver");
        createFieldSegement(mdSegment, i++, "RCVSAD", "CHAR", 21, "Recipeint address (SADR)");
        createFieldSegement(mdSegment, i++, "RCVLAD", "CHAR", 70, "Logical address of recipient");
        createFieldSegement(mdSegment, i++, "CREDAT", "DATS", 8, "Created on");
        createFieldSegement(mdSegment, i++, "CRETIM", "TIMS", 6, "Created at");
        createFieldSegement(mdSegment, i++, "REFINT", "CHAR", 14, "Transmission file (EDI interchange)");
        createFieldSegement(mdSegment, i++, "REFGRP", "CHAR", 14, "Message group (EDI Message Group)");
        createFieldSegement(mdSegment, i++, "REFMES", "CHAR", 14, "Message (EDI Message)");
        createFieldSegement(mdSegment, i++, "ARCKEY", "CHAR", 70, "Key for external message archive");
        createFieldSegement(mdSegment, i++, "SERIAL", "CHAR", 20, "Serialization");

    }

    /**
     * Adds one IDoc field with a fixed type and size and no decimal attribute. A null description
     * leaves that attribute unset.
     */
    private void createFieldSegement(MdNode segment, int position, String name, String type, int size,
            String description) {
        MdNode mdField = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.idoc.field", segment);
        mdField.setPosition(BigInteger.valueOf(position));
        mdField.setName(name);
        mdField.setAttribute("type", type, false);
        mdField.setAttribute("size", Long.toString(size), false);
        if (description != null) {
            mdField.setAttribute("description", description, false);
        }
    }

    /**
     * Returns null; this reverser supplies no attribute resolver.
     */
    public AttributeRefResolver getAttributeRefResolver() {
        return null;
    }

    /**
     * Returns null; child listing is provided by getMdNodeChildren, which builds nodes instead of
     * names.
     */
    public List<String> getChildren(String type, String parentName, String nameFilter, String... typesFilter) throws ReverseException {
        return null;
    }

    public List<Attribute> getMandatoryField() {
        return null;
    }

    /**
     * Requires setConnection to have created sapReverseAPI. Callers in this class test the result
     * for null before using it.
     */
    public ISAPReverseAPI.IJCoFunction createFunction(String name) throws Exception {
        return this.sapReverseAPI.createFunction(name);
    }

    /**
     * Loads the lookup data in a fixed order. Language comes first because DF14T, EDIDOT and DD02T
     * filter on it. The component and package maps follow, since IDoc and table entries resolve
     * their component through them. Cached groups still fire paired started/ended events, so
     * progress always reports the same steps; the data source step fires none.
     */
    void refreshList() throws Exception {
        String T002 = "Language Keys";
        String DF14L = "Application Components";
        String DF14T = "Business Application Component Names";
        String TDEVC = "Object Directory & Packages";
        String TADIR1 = "Directory of Repository Objects";
        String TADIR2 = "Directory of Repository Objects";
        String EDCIM = "Extensions";
        String EDIMSG = "Output Types and Assignment to IDoc Types";
        String EDIDOT = "Short description of IDoc types";
        String TADIR3 = "Directory of Repository Objects";
        String DD02L = "SAP Tables";
        String DD02T = "SAP Table Texts";
        String BAPI_MONITOR_GETLIST = "Get List";
        // The labels double as object names in the progress events. TADIR1, TADIR2 and TADIR3
        // share a text but are separate steps.
        String[] reverse = new String[] { T002, DF14L, DF14T, TDEVC, TADIR1, TADIR2, EDCIM, EDIMSG, EDIDOT, TADIR3,
                DD02L, DD02T, BAPI_MONITOR_GETLIST };
        fireReverseStarted(reverse, "Preparing");
        // Language, components, labels and packages load once per connection. setConnection resets
        // commonReverse.
        if (!this.commonReverse) {
            // The configured language is looked up among T002 LAISO values, and the SPRAS of the
            // matching row is used. An empty setting skips T002 entirely.
            String _language = currentNode.evaluateXpathExpression("INTERNAL_REVERSE_LANGUAGE");

            language = null;
            fireObjectReverseStarted(T002, "Table");

            if (_language != null && !_language.isEmpty()) {
                ReadSapTable rstLanguage = new ReadSapTable("T002", null, "LAISO", "SPRAS");
                rstLanguage.prepare();
                rstLanguage.execute();

                Map<String, String> languages = new HashMap<String, String>();
                do {
                    String LAISO = rstLanguage.getString("LAISO").trim();
                    String _SPRAS = rstLanguage.getString("SPRAS");
                    String SPRAS = null;
                    if (_SPRAS != null) {
                        SPRAS = _SPRAS.trim();
                        languages.put(LAISO, SPRAS);
                    }
                } while (rstLanguage.next());
                language = languages.get(_language);
            }
            if (language == null) {
                language = "E";
            }
            fireObjectReverseEnded(T002, "Table");

            fireObjectReverseStarted(DF14L, "Table");
            // Rows missing either column are skipped, so components only maps complete FCTR_ID to
            // PS_POSID pairs.
            ReadSapTable rstComponents = new ReadSapTable("DF14L", null, "FCTR_ID", "PS_POSID");
            rstComponents.prepare();
            rstComponents.execute();

            components = new HashMap<String, String>();
            do {
                String FCTR_ID = rstComponents.getString("FCTR_ID");
                String PS_POSID = rstComponents.getString("PS_POSID");
                if (PS_POSID != null && FCTR_ID != null) {
                    components.put(FCTR_ID.trim(), PS_POSID.trim());
                }

            } while (rstComponents.next());
            fireObjectReverseEnded(DF14L, "Table");

            fireObjectReverseStarted(DF14T, "Table");
            // Labels are stored under the PS_POSID found through FCTR_ID, because createComponent
            // looks them up by component path.
            ReadSapTable rstComponentNames = new ReadSapTable("DF14T", "LANGU = '" + language + "'", "FCTR_ID", "NAME");
            rstComponentNames.prepare();
            rstComponentNames.execute();

            componentLabels = new HashMap<String, String>();
            if (rstComponentNames.hasData()) {
                do {
                    String FCTR_ID = rstComponentNames.getString("FCTR_ID").trim();
                    String NAME = rstComponentNames.getString("NAME").trim();
                    String PS_POSID = components.get(FCTR_ID);

                    componentLabels.put(PS_POSID, NAME);
                } while (rstComponentNames.next());
            }
            fireObjectReverseEnded(DF14T, "Table");

            fireObjectReverseStarted(TDEVC, "Table");
            // DEVCLASS to COMPONENT. The COMPONENT value is then used as an FCTR_ID key into
            // components.
            devClassToComponent = new HashMap<String, String>();
            ReadSapTable rstPackages = new ReadSapTable("TDEVC", null, "COMPONENT", "DEVCLASS");
            rstPackages.prepare();
            rstPackages.execute();

            if (rstPackages.hasData()) {
                do {
                    String COMPONENT = rstPackages.getString("COMPONENT").trim();
                    String DEVCLASS = rstPackages.getString("DEVCLASS").trim();

                    devClassToComponent.put(DEVCLASS, COMPONENT);
                } while (rstPackages.next());
            }

            // Set only after all four reads succeed. An exception midway leaves it false, so the
            // next call reloads everything.
            this.commonReverse = true;
            fireObjectReverseEnded(TDEVC, "Table");

        } else {
            fireObjectReverseStarted(T002, "Table");
            fireObjectReverseEnded(T002, "Table");
            fireObjectReverseStarted(DF14L, "Table");
            fireObjectReverseEnded(DF14L, "Table");
            fireObjectReverseStarted(DF14T, "Table");
            fireObjectReverseEnded(DF14T, "Table");
            fireObjectReverseStarted(TDEVC, "Table");
            fireObjectReverseEnded(TDEVC, "Table");

        }

        // IDoc types (OBJECT 'IDOC') and extensions (OBJECT 'IEXT') are read into the same idocs
        // map by name, with the component path resolved through package and component id.
        if (this.idoc && !idocReversed) {
            ReadSapTable[] rsts = new ReadSapTable[] {
                    new ReadSapTable("TADIR", "OBJECT = 'IDOC'", "OBJ_NAME", "DEVCLASS"),
                    new ReadSapTable("TADIR", "OBJECT = 'IEXT'", "OBJ_NAME", "DEVCLASS") };
            Map<String, List<String>> idocsDevClass = new HashMap<String, List<String>>();

            idocs = new HashMap<String, MyIdoc>();
            int i = 1;
            for (ReadSapTable rstObjects : rsts) {
                if (i == 1) {
                    fireObjectReverseStarted(TADIR1, "Table");
                } else {
                    fireObjectReverseStarted(TADIR2, "Table");
                }
                {
                    rstObjects.prepare();
                    rstObjects.execute();
                    if (rstObjects.hasData()) {
                        do {
                            MyIdoc idoc = new MyIdoc();

                            idoc.DOCTYPE = rstObjects.getString("OBJ_NAME").trim();
                            idoc.IDOCTYPE = idoc.DOCTYPE;
                            idocs.put(idoc.IDOCTYPE, idoc);
                            String DEVCLASS = rstObjects.getString("DEVCLASS").trim();
                            // A package missing from TDEVC, or a component missing from DF14L,
                            // leaves PS_POSID null. Such IDocs are then placed in the top-level
                            // container.
                            String componentId = this.devClassToComponent.get(DEVCLASS);
                            idoc.PS_POSID = components.get(componentId);
                            List<String> list = idocsDevClass.get(DEVCLASS);
                            if (list == null) {
                                list = new ArrayList<String>();
                                idocsDevClass.put(DEVCLASS, list);
                            }
                            list.add(idoc.DOCTYPE);
                        } while (rstObjects.next());
                    }
                }
                if (i == 1) {
                    fireObjectReverseEnded(TADIR1, "Table");
                } else {
                    fireObjectReverseEnded(TADIR2, "Table");
                }
            }

            fireObjectReverseStarted(EDCIM, "Table");
            ReadSapTable rstExtensions = new ReadSapTable("EDCIM", null, "CIMTYP", "IDOCTYP");
            rstExtensions.prepare();
            rstExtensions.execute();
            if (rstExtensions.hasData()) {
                do {
                    String IDOCTYP = rstExtensions.getString("IDOCTYP").trim();
                    String CIMTYP = rstExtensions.getString("CIMTYP").trim();
                    // Only extension entries are found by CIMTYP here. They record their basic
                    // type, which later becomes the basicType attribute used by doReverse.
                    MyIdoc idoc = idocs.get(CIMTYP);
                    if (idoc != null) {
                        idoc.baseType = IDOCTYP;
                    }
                } while (rstExtensions.next());
            }
            fireObjectReverseEnded(EDCIM, "Table");

            fireObjectReverseStarted(EDIMSG, "Table");
            ReadSapTable rstMessageTypes = new ReadSapTable("EDIMSG", null, "MESTYP", "IDOCTYP", "CIMTYP");
            rstMessageTypes.prepare();
            rstMessageTypes.execute();
            if (rstMessageTypes.hasData()) {
                do {
                    String IDOCTYP = rstMessageTypes.getString("IDOCTYP").trim();
                    // The message type is added to both the extension entry (when CIMTYP is
                    // present) and the basic type entry. mesTypes is a set, so repeats collapse.
                    String CIMTYP = rstMessageTypes.getString("CIMTYP");
                    CIMTYP = CIMTYP != null ? CIMTYP.trim() : null;
                    String MESTYP = rstMessageTypes.getString("MESTYP").trim();
                    {
                        if (CIMTYP != null) {
                            MyIdoc idoc = idocs.get(CIMTYP);
                            if (idoc != null) {
                                idoc.mesTypes.add(MESTYP);
                            }
                        }
                    }
                    MyIdoc idoc = idocs.get(IDOCTYP);
                    if (idoc != null) {
                        idoc.mesTypes.add(MESTYP);
                    }
                } while (rstMessageTypes.next());
            }
            fireObjectReverseEnded(EDIMSG, "Table");

            fireObjectReverseStarted(EDIDOT, "Table");
            // Descriptions are matched by DOCTYP, so extensions and basic types both receive texts
            // when EDIDOT has them.
            ReadSapTable rstIdocTypeTexts = new ReadSapTable("EDIDOT", "LANGUA =  '" + language + "'", "DOCTYP", "DESCRP");
            rstIdocTypeTexts.prepare();
            rstIdocTypeTexts.execute();
            if (rstIdocTypeTexts.hasData()) {
                do {
                    String DOCTYPE = rstIdocTypeTexts.getString("DOCTYP");
                    MyIdoc idoc = idocs.get(DOCTYPE);
                    if (idoc != null) idoc.DESCR = rstIdocTypeTexts.getString("DESCRP");
                } while (rstIdocTypeTexts.next());
            }
            fireObjectReverseEnded(EDIDOT, "Table");

            idocReversed = true;
        } else {
            fireObjectReverseStarted(TADIR1, "Table");
            fireObjectReverseEnded(TADIR1, "Table");

            fireObjectReverseStarted(TADIR2, "Table");
            fireObjectReverseEnded(TADIR2, "Table");

            fireObjectReverseStarted(EDCIM, "Table");
            fireObjectReverseEnded(EDCIM, "Table");

            fireObjectReverseStarted(EDIMSG, "Table");
            fireObjectReverseEnded(EDIMSG, "Table");

            fireObjectReverseStarted(EDIDOT, "Table");
            fireObjectReverseEnded(EDIDOT, "Table");

        }
        // TADIR 'TABL' rows give each table's package and component. DD02L, without INTTAB and
        // APPEND classes, decides which tables are listed. A DD02L table with no TADIR row still
        // appears, but without component or type.
        if (this.table && !tableReversed) {
            ReadSapTable[] rsts = new ReadSapTable[1];

            fireObjectReverseStarted(TADIR3, "Table");

            rsts[0] = new ReadSapTable("TADIR", "OBJECT = 'TABL'", "OBJ_NAME", "DEVCLASS");

            Map<String, MyTable> _tables = new HashMap<String, MyTable>();

            this.tables = new HashMap<String, MyTable>();

            for (ReadSapTable rstObjects : rsts) {
                {
                    rstObjects.prepare();
                    rstObjects.execute();
                    if (rstObjects.hasData()) {
                        do {
                            MyTable _table = new MyTable();

                            _table.tabname = rstObjects.getString("OBJ_NAME").trim();
                            _table.devclass = rstObjects.getString("DEVCLASS").trim();
                            String componentId = this.devClassToComponent.get(_table.devclass);
                            _table.PS_POSID = components.get(componentId);

                            _tables.put(_table.tabname, _table);

                        } while (rstObjects.next());
                    }
                }
            }
            fireObjectReverseEnded(TADIR3, "Table");

            fireObjectReverseStarted(DD02L, "Table");
            ReadSapTable _table = new ReadSapTable("DD02L", "TABCLASS <> 'INTTAB' AND TABCLASS <> 'APPEND'", "TABNAME",
                    "TABCLASS");
            _table.prepare();
            _table.execute();
            if (_table.hasData()) {
                do {
                    String tabbname = _table.getString("TABNAME");
                    MyTable table = _tables.get(tabbname);
                    if(table !=null) {
                    // Table class is stored only for tables that also appeared in TADIR.
                    table.type= _table.getString("TABCLASS");}
                    else {
                        table=new MyTable();
                        table.tabname = tabbname;
                    }
                this.tables.put(tabbname, table);
                } while (_table.next());
            }
            fireObjectReverseEnded(DD02L, "Table");

            fireObjectReverseStarted(DD02T, "Table");
            // Descriptions in the reverse language, applied only to tables already kept from
            // DD02L.
            _table = new ReadSapTable("DD02T", "DDLANGUAGE =  '" + language + "'", "TABNAME", "DDTEXT");
            _table.prepare();
            _table.execute();
            if (_table.hasData()) {
                do {
                    String tabbname = _table.getString("TABNAME");
                    MyTable table = this.tables.get(tabbname);
                    if (table != null)
                        table.DESCR = _table.getString("DDTEXT");
                } while (_table.next());
            }
            fireObjectReverseEnded(DD02T, "Table");

            tableReversed = true;
        } else {
            fireObjectReverseStarted(TADIR3, "Table");
            fireObjectReverseEnded(TADIR3, "Table");
            fireObjectReverseStarted(DD02L, "Table");
            fireObjectReverseEnded(DD02L, "Table");
            fireObjectReverseStarted(DD02T, "Table");
            fireObjectReverseEnded(DD02T, "Table");
        }
        // Data sources come from ROOSOURCE rows with an extract structure. Entries carry only name
        // and structure, so createDataSource always files them in the top-level container. This
        // group fires no progress events.
        if (this.dataSource && !datasourceReversed) {
            ReadSapTable[] rsts = new ReadSapTable[] {
                    new ReadSapTable("ROOSOURCE", "EXSTRUCT is not null", "OLTPSOURCE", "APPLNM","EXSTRUCT", "OBJVERS") };

             this.dataSources = new HashMap<String, MyDataSource>();
            for (ReadSapTable rstDataSources : rsts) {
                {
                    rstDataSources.prepare();
                    rstDataSources.execute();
                    if (rstDataSources.hasData()) {
                        do {
                            MyDataSource _dtsource = new MyDataSource();

                            _dtsource.datasourcename = rstDataSources.getString("OLTPSOURCE").trim();
                            _dtsource.exStruct = rstDataSources.getString("EXSTRUCT").trim();

                            dataSources.put(_dtsource.datasourcename, _dtsource);
                            

                        } while (rstDataSources.next());
                    }
                }
            }

            datasourceReversed = true;
        } 
        // bapi_monitor_getlist

    
        if (this.bapi && !bapiReversed) {
            // Calls BAPI_MONITOR_GETLIST with BAPIS_POTENTIAL = X. A missing function, or a RETURN
            // TYPE other than blank or "S", raises an exception with the SAP message;
            // getMdNodeChildren wraps it in a ReverseException.
            fireObjectReverseStarted(BAPI_MONITOR_GETLIST, "Bapi");
            this.function = this.createFunction("BAPI_MONITOR_GETLIST");
            if (this.function == null) {
                logger.debug("BAPI_MONITOR_GETLIST not found in SAP.");
                throw new Exception("BAPI_MONITOR_GETLIST not found in SAP.");
            }

            this.function.getImportParameterList().setValue("BAPIS_POTENTIAL", "X");
            this.function.execute();

            ISAPReverseAPI.IJCoStructure returnStructure = this.function.getExportParameterList()
                    .getStructure("RETURN");

            if (!returnStructure.getString("TYPE").equals("") && !returnStructure.getString("TYPE").equals("S")) {
                logger.debug(returnStructure.getString("MESSAGE"));
                throw new Exception(returnStructure.getString("MESSAGE"));
            }

            // Kept in codes for getMdNodeChildren and createBapi. bapiReversed stops the call from
            // repeating on the same connection.
            this.codes = this.function.getTableParameterList().getTable("BAPILIST");
            fireObjectReverseEnded(BAPI_MONITOR_GETLIST, "Bapi");
            bapiReversed = true;
        }else {
            fireObjectReverseStarted(BAPI_MONITOR_GETLIST, "Bapi");
            
            fireObjectReverseEnded(BAPI_MONITOR_GETLIST, "Bapi");
        }

    }

    /**
     * IDOCTYPE and DOCTYPE both hold the TADIR object name. baseType is set only for extensions,
     * and PS_POSID is the component path or null.
     */
    class MyIdoc {
        public String IDOCTYPE;
        String DOCTYPE;
        String DESCR;
        String PS_POSID;
        String baseType;
        Set<String> mesTypes = new HashSet<String>();
    }

    /**
     * Table entry; PS_POSID is null when the package or component could not be resolved.
     */
    class MyTable {
        public String tabname;
        String devclass;
        String DESCR;
        String PS_POSID;
        String type;
    }

    /**
     * Data source entry; refreshList fills only datasourcename and exStruct.
     */
    class MyDataSource {
        public String datasourcename;
        String devclass;
        String DESCR;
        String PS_POSID;
        String type;
        String exStruct;
    }

    /**
     * Reads rows of one SAP table through the remote function /SAPDS/RFC_READ_TABLE2. Calls go
     * constructor, optional noData, prepare, execute, then getString and next. The current row
     * lives in datas, split by the delimiter into columns in the order of fields.
     */
    class ReadSapTable {
        // Walks the TBLOUT output tables in order of increasing row width.
        private class SapTableOutPutData {


            /**
             * Starts at the 128-wide output table. nextRow and hasData move on to wider tables in
             * order: 512, 2048, 8192, then 30000.
             */
            private SapTableOutPutData() {
                data128 = myFunction.getTableParameterList().getTable("TBLOUT128");
                data512 = myFunction.getTableParameterList().getTable("TBLOUT512");
                data2048 = myFunction.getTableParameterList().getTable("TBLOUT2048");
                data8192 = myFunction.getTableParameterList().getTable("TBLOUT8192");
                data30k = myFunction.getTableParameterList().getTable("TBLOUT30000");
                currentData = data128;
            }

            private final ISAPReverseAPI.IJCoTable data128;
            private final ISAPReverseAPI.IJCoTable data512;
            private final ISAPReverseAPI.IJCoTable data2048;
            private final ISAPReverseAPI.IJCoTable data8192;
            private final ISAPReverseAPI.IJCoTable data30k;

            /**
             * Skips rows with an empty WA by advancing. At the 30000 table it returns whatever it
             * finds, possibly empty or null.
             */
            private String getWa() {

                String wa = currentData.getString("WA");
                if ((wa == null || wa.isEmpty()) && data30k != currentData) {
                    nextRow();
                    wa = getWa();
                }

                return wa;

            }

            private ISAPReverseAPI.IJCoTable currentData;

            /**
             * Advances within the current table. When that table is exhausted, it switches to the
             * next wider one and reports true only if that table has rows, recursing past empty
             * ones. E.g. with 128 exhausted, 512 empty and 2048 filled, it ends on 2048 and
             * returns true.
             */
            private boolean nextRow() {
                boolean hasNext = currentData.nextRow();
                if (!hasNext && data30k != currentData) {
                    if (data128 == currentData) {
                        currentData = data512;
                    } else if (data512 == currentData) {
                        currentData = data2048;
                    } else if (data2048 == currentData) {
                        currentData = data8192;
                    } else if (data8192 == currentData) {
                        currentData = data30k;
                    }
                    hasNext = currentData.getNumRows() > 0 || nextRow();

                }
                return hasNext;
            }

            /**
             * Moves past output tables without columns or rows until one qualifies or the 30000
             * table is reached.
             */
            private boolean hasData() {
                boolean hasData = currentData.getNumColumns() > 0 && currentData.getNumRows() > 0;
                if (!hasData && data30k != currentData) {
                    nextRow();
                    hasData = hasData();
                }

                return hasData;
            }
        }

        String tableName;

        /**
         * Each WA string is split on this delimiter, and getString relies on the pieces matching
         * the order of fields.
         */
        String delimiter = "|";

        String[] fields;
        String[] filters;
        /**
         * Field name to column index, filled by prepare. getString on a name that was not
         * requested fails when the missing Integer is unboxed.
         */
        Map<String, Integer> positions = new HashMap<String, Integer>();
        ISAPReverseAPI.IJCoFunction myFunction;
        boolean noData = false;

        /**
         * The filter string is split on commas, one OPTIONS row per piece; e.g. "A = '1',B = '2'"
         * sends two rows. Null sends no filter.
         */
        public ReadSapTable(String tableName, String filters, String... fields) {
            super();
            this.filters = filters != null ? filters.split(",") : null;
            this.tableName = tableName;
            this.fields = fields;
        }

        /**
         * Valid only after execute; counts rows of the FIELDS table, one per column. reverseTable
         * uses it after a NO_DATA read.
         */
        public int getNumColumns() {
            return myFunction.getTableParameterList().getTable("FIELDS").getNumRows();
        }

        /**
         * setRow moves the FIELDS table's shared cursor, so each call reads the row for the given
         * column.
         */
        public String getFieldText(int position) {
            ISAPReverseAPI.IJCoTable _fields = myFunction.getTableParameterList().getTable("FIELDS");
            _fields.setRow(position);

            return _fields.getString("FIELDTEXT");
        }

        public String getFieldName(int position) {
            ISAPReverseAPI.IJCoTable _fields = myFunction.getTableParameterList().getTable("FIELDS");
            _fields.setRow(position);

            return _fields.getString("FIELDNAME");
        }

        public String getFieldType(int position) {
            ISAPReverseAPI.IJCoTable _fields = myFunction.getTableParameterList().getTable("FIELDS");
            _fields.setRow(position);

            return _fields.getString("TYPE");
        }

        /**
         * Creates a fresh function on every call, so an instance can be prepared again. Columns
         * are sent in fields order and their indexes recorded for getString.
         */
        public void prepare() throws Exception {
            this.myFunction = SapReverse.this.createFunction("/SAPDS/RFC_READ_TABLE2");
            ISAPReverseAPI.IJCoParameterList imp = this.myFunction.getImportParameterList();
            if (noData)
                imp.setValue("NO_DATA", "Y");
            imp.setValue("QUERY_TABLE", tableName);
            if (this.delimiter != null) {
                imp.setValue("DELIMITER", delimiter);
            }
            if (this.filters != null && filters.length > 0) {
                ISAPReverseAPI.IJCoTable _filters = this.myFunction.getTableParameterList().getTable("OPTIONS");
                for (String filter : filters) {

                    _filters.appendRow();
                    _filters.setValue("TEXT", filter);

                }
            }

            // With no fields requested, as in reverseTable's NO_DATA read, no FIELDS rows are
            // sent.
            if (this.fields.length > 0) {
                ISAPReverseAPI.IJCoTable _fields = this.myFunction.getTableParameterList().getTable("FIELDS");
                int i = 0;
                for (String field : this.fields) {
                    positions.put(field, i);
                    i++;
                    _fields.appendRow();
                    _fields.setValue("FIELDNAME", field);
                }
            }
        }

        /**
         * prepare must come first. Wraps the output tables, moves to the first non-empty one and
         * splits its first row, so getString works without calling next.
         */
        public void execute() throws Exception {
            this.myFunction.execute();

            this.data = new SapTableOutPutData();
            hasData();
            splitData();
        }

        private SapTableOutPutData data;
        private boolean hasData;

        /**
         * The -1 limit keeps trailing empty columns, so "A||" gives three values and positions
         * stay aligned. Pattern.quote is needed because "|" is a regex operator.
         */
        private void splitData() {
            if (hasData()) {
                String tmp = this.data.getWa();
                if (tmp != null) {
                    datas = tmp.split(Pattern.quote(this.delimiter), -1);
                }
            }
        }

        /**
         * When no row remains, datas still holds the last row and false is returned.
         */
        public boolean next() {
            boolean b = this.data.nextRow();
            if (b)
                splitData();
            return b;
        }

        public boolean hasData() {
            return hasData = this.data.hasData();
        }

        /**
         * Values are trimmed. A row shorter than the requested position yields null.
         */
        public String getString(String name) {
            int position = positions.get(name).intValue();

            if (datas != null && datas.length > position) {
                String tmp = datas[position];
                return tmp != null ? tmp.trim() : null;
            }
            return null;
        }

        String[] datas;

    }

    /**
     * Case-insensitive whole-string match of a wildcard pattern; e.g. "BAPI_*" matches
     * "bapi_user_get". A null name never matches.
     */
    private static boolean testName(String name, String expression) {
        boolean b=false;
        if (name != null) {
            String exp = replaceWildCharsWithGroups(expression);
            b = name.toUpperCase().matches(exp.toUpperCase());
        }
        return b;
    }

    /**
     * Turns '*' into (.*) and '?' into (.), and escapes other regex metacharacters. E.g. "A.B*"
     * becomes "A\.B(.*)".
     */
    private static String replaceWildCharsWithGroups(String wild) {
        StringBuffer buffer = new StringBuffer();
        char chars[] = wild.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '*') {
                buffer.append("(.*)");
            } else if (chars[i] == '?') {
                buffer.append("(.)");
            } else if ("+()^$.{}[]|\\".indexOf(chars[i]) != -1) {
                buffer.append('\\').append(chars[i]);
            } else {
                buffer.append(chars[i]);
            }
        }
        return buffer.toString();
    }

    /**
     * Flags marking groups already loaded into the caches. setConnection resets them all.
     */
    boolean commonReverse = false;
    boolean idocReversed = false;
    boolean bapiReversed = false;
    boolean rfcReversed = false;
    boolean datasourceReversed = false;

    /**
     * Type selection flags, rewritten by getMdNodeChildren from its typesFilter on every call.
     */
    boolean idoc = true;
    boolean bapi = true;
    boolean rfc = true;
    boolean table = true;
    boolean dataSource = true;


    MdNode currentNode;

    /**
     * Sets the type flags from typesFilter ("bapi or rfc", "idoc", "table", "data source"),
     * refreshes the caches, then builds component and container nodes for matching items. Only
     * top-level nodes are returned, each with currentNode as substitute container. map and
     * allComponents are shared across types, so one component node gathers containers for several
     * kinds. A null typesFilter selects nothing.
     */
    public List<MdNode> getMdNodeChildren(String type, String parentName, String nameFilter, String... typesFilter)
            throws ReverseException {
        idoc = false;
        bapi = false;
        rfc = false;
        table = false;
        dataSource = false;
        
        if (typesFilter != null) {
            for (String _type : typesFilter) {
                if (_type.equals("bapi or rfc")) {
                    bapi = true;
                    rfc = true;
                } else if (_type.equals("idoc")) {
                    idoc = true;
                }
                else if (_type.equals("table")) {
                    table = true;
                }
                else if (_type.equals("data source")) {
                    dataSource = true;
                }

            }
        }
        try {
        if (nameFilter.length() > 0 && !nameFilter.contains("*")) {
            this.function = this.createFunction(nameFilter);
        }
        refreshList();
        HashMap<String, MdNode> map = new HashMap<String, MdNode>();
        List<MdNode> list = new ArrayList<MdNode>();
        
        HashSet<String> allComponents=new HashSet<String>();
        if (bapi ||rfc ) {

            // A name without wildcards is tried as a function. If it exists, it is added under the
            // top-level Bapis/Rfcs container with no component or description. Exceptions are
            // ignored, so unknown names simply add nothing here.
            if (nameFilter != null && !nameFilter.contains("*")) {
                try {
                    ISAPReverseAPI.IJCoFunction func = this.createFunction(nameFilter);
                    if (func != null) {
                        createBapi( allComponents, map, list, null, null, nameFilter, nameFilter, false);
                    }
                } catch (Exception e) {

                }
            }
            // setRow must precede createBapi, which reads BAPI_TEXT from the current row.
            for (int i = 0; i < this.codes.getNumRows(); i++) {
                this.codes.setRow(i);
                String abapName = this.codes.getString("ABAPNAME");
                String bapiName = this.codes.getString("BAPINAME");
                String objectName = this.codes.getString("OBJECTNAME");
                String componentName = this.codes.getString("COMP");
                if (abapName != null && !abapName.isEmpty()) {
                    // Rows without an ABAP name are skipped. A row is kept when the filter is
                    // empty or matches any of the BAPI, object, component or ABAP name.
                    if (nameFilter == null || nameFilter.isEmpty() || testName(bapiName, nameFilter)
                            || testName(objectName, nameFilter) || testName(componentName, nameFilter)
                            || testName(abapName, nameFilter)) {
                        createBapi( allComponents, map, list, componentName, objectName, bapiName, abapName, true);
                    }
                }
            }
        }
        if (idoc) {
            for (MyIdoc idoc : this.idocs.values()) {
                // IDocs match the filter by type name or by component path.
                if (nameFilter == null || nameFilter.isEmpty() || testName(idoc.DOCTYPE, nameFilter) || testName(idoc.PS_POSID, nameFilter)) {
                    createIdoc(idoc,  allComponents, map, list);
                }
            }

        }
// table        
        if (table) {
            for (MyTable table : this.tables.values()) {
                if (nameFilter == null || nameFilter.isEmpty() || testName(table.tabname, nameFilter) || testName(table.PS_POSID, nameFilter)) {
                    createTable(table,  allComponents, map, list);
                }
            }

        }
// data source        
        if (dataSource) {
            for (MyDataSource table : this.dataSources.values()) {
                if (nameFilter == null || nameFilter.isEmpty() || testName(table.datasourcename, nameFilter) || testName(table.PS_POSID, nameFilter)) {
                    createDataSource(table,  allComponents, map, list);
                }
            }

        }
        return  list;
        } catch (Exception e) {
            throw new ReverseException(e);
        }
    }

    /**
     * Finds or creates the "Idocs" container, then adds the IDoc. With a component node, the
     * container is its first child of that kind. Without one, a top-level container with
     * currentNode as substitute container is reused from list or added to it. The basicType
     * attribute is set only for extensions.
     */
    private void createIdoc(MyIdoc idoc,HashSet<String> allComponents, HashMap<String, MdNode> map, List<MdNode> list) {
        MdNode idocContainer=null;
        MdNode _node=createComponent(allComponents, map, list,idoc.PS_POSID);
        if(_node == null) {
        for (MdNode __node : list) {
            if (__node.getDefType().equals("com.stambia.appl.sapS4hana.idocContainer") && __node.getSubstituteContainer() == this.currentNode) {
                idocContainer = __node;
                break;
            }

        }}
        else {
            List<MdNode> nodes=_node.getNodeByCode("com.stambia.appl.sapS4hana.idocContainer");
            if(nodes.size()>0) {
                idocContainer=nodes.get(0);
            }
        }
        if (idocContainer == null) {
            idocContainer = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.idocContainer");
            idocContainer.setName("Idocs");
            if(_node !=null) {
                _node.getNode().add(idocContainer);
            }else {
            idocContainer.setSubstituteContainer(this.currentNode);
            list.add(idocContainer);} }

        MdNode _idoc = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.idoc");
        _idoc.setName(idoc.DOCTYPE);
        idocContainer.getNode().add(_idoc);
        if (idoc.baseType != null)
            _idoc.setAttribute("basicType", idoc.baseType, false);
        _idoc.setAttribute("description", idoc.DESCR, false);
    }
    /**
     * Same container logic as createIdoc, with a "Tables" container. Also copies the table's
     * description and DD02L class.
     */
    private void createTable(MyTable table, HashSet<String> allComponents, HashMap<String, MdNode> map, List<MdNode> list) {
        MdNode tableContainer=null;
        MdNode _node=createComponent(allComponents, map,list,table.PS_POSID);
        if(_node == null) {
        for (MdNode __node : list) {
            if (__node.getDefType().equals("com.stambia.appl.sapS4hana.tableContainer") && __node.getSubstituteContainer() == this.currentNode) {
                tableContainer = __node;
                break;
            }

        }}
        else {
            List<MdNode> nodes=_node.getNodeByCode("com.stambia.appl.sapS4hana.tableContainer");
            if(nodes.size()>0) {
                tableContainer=nodes.get(0);
            }
        }
        if (tableContainer == null) {
            tableContainer = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.tableContainer");
            tableContainer.setName("Tables");
            if(_node !=null) {
                _node.getNode().add(tableContainer);
            }else {
            tableContainer.setSubstituteContainer(this.currentNode);
            list.add(tableContainer);}
         }

        MdNode _table = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.table");
        _table.setName(table.tabname);
        tableContainer.getNode().add(_table);
        _table.setAttribute("description", table.DESCR, false);
        _table.setAttribute("type", table.type, false);
    }
    /**
     * Same container logic with a "Data Sources" container. structureName is stored for doReverse,
     * which reads DD03L with it.
     */
    private void createDataSource(MyDataSource table, HashSet<String> allComponents, HashMap<String, MdNode> map, List<MdNode> list) {
        MdNode tableContainer = null;
        MdNode _node = createComponent(allComponents, map, list, table.PS_POSID);
        if (_node == null) {
            for (MdNode __node : list) {
                if (__node.getDefType().equals("com.stambia.appl.sapS4hana.dataSourceContainer") && __node.getSubstituteContainer() == currentNode) {
                    tableContainer = __node;
                    break;
                }

            }
        } else {
            List<MdNode> nodes = _node.getNodeByCode("com.stambia.appl.sapS4hana.dataSourceContainer");
            if (nodes.size() > 0) {
                tableContainer = nodes.get(0);
            }
        }
        if (tableContainer == null) {
            tableContainer = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.dataSourceContainer");
            if (_node != null) {
                _node.getNode().add(tableContainer);
            } else {
                tableContainer.setSubstituteContainer(currentNode);
                list.add(tableContainer);
            }
            tableContainer.setName("Data Sources");
        }

        MdNode _table = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.dataSource");
        _table.setName(table.datasourcename);
        tableContainer.getNode().add(_table);
        _table.setAttribute("description", table.DESCR, false);
        _table.setAttribute("type", table.type, false);
        _table.setAttribute("structureName", table.exStruct, false);
    }
    /**
     * Splits a component path on '-' and creates one nested component node per prefix, reusing
     * nodes already in map. E.g. "A-B-C" yields A, A-B and A-B-C, and returns the A-B-C node. Root
     * nodes get currentNode as substitute container and are added to list. A null or empty path
     * returns null, which callers treat as "use the top-level container".
     */
    private MdNode createComponent(HashSet<String> allComponents, HashMap<String, MdNode> map, List<MdNode> list, String componentName) {
        MdNode _node = null;
        if (componentName != null && !componentName.isEmpty()) {
            if (!allComponents.contains(componentName)) {
                allComponents.add(componentName);
            }
            String[] splits = componentName.split("-");
            String prec = "";
            MdNode precNode = null;
            _node = map.get(componentName);
            if (_node == null && splits != null) {
                for (String n : splits) {
                    if (!prec.isEmpty())
                        prec += "-";
                    prec += n;
                    _node = map.get(prec);
                    if (_node == null) {
                        _node = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.component");
                        if (precNode != null) {
                            precNode.getNode().add(_node);
                        } else {
                            _node.setSubstituteContainer(this.currentNode);
                            list.add(_node);
                        }

                        String label = this.componentLabels.get(prec);
                        if (label != null) {
                            _node.setAttribute("description", label, false);
                        }
                        _node.setName(prec);
                        map.put(prec, _node);
                    }
                    precNode = _node;
                }
            }
        }
        return _node;
    }

    /**
     * Finds or creates the "Bapis/Rfcs" container, then an object node under it when objectName is
     * set, reused by name. The BAPI is added below that. The node is named by bapiName, or by
     * abapName when bapiName is empty. useCodes reads BAPI_TEXT from the current codes row, so the
     * caller must have positioned it.
     */
    private void createBapi(HashSet<String> allComponents, HashMap<String, MdNode> map, List<MdNode> list, String componentName,
            String objectName, String bapiName, String abapName, boolean useCodes) {
        MdNode _node=createComponent(allComponents, map,list,componentName);
        MdNode bapiContanier=null;
        if(_node == null) {
       for (MdNode __node : list) {
           if (__node.getDefType().equals("com.stambia.appl.sapS4hana.bapiContainer") && __node.getSubstituteContainer() == this.currentNode) {
                bapiContanier = __node;
                break;
            }

        }}
        else {
            List<MdNode> nodes=_node.getNodeByCode("com.stambia.appl.sapS4hana.bapiContainer");
            if(nodes.size()>0) {
                bapiContanier=nodes.get(0);
            }
        }
        if (bapiContanier == null) {
            bapiContanier = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.bapiContainer");
            bapiContanier.setName("Bapis/Rfcs");
            if(_node !=null) {
                _node.getNode().add(bapiContanier);
            }else {
            bapiContanier.setSubstituteContainer(this.currentNode);
            list.add(bapiContanier);}}
        MdNode _p = null;
        if (objectName == null || objectName.isEmpty()) {
            _p = bapiContanier;
        } else {
            String typerelation="com.stambia.appl.sapS4hana.object";
            _p = bapiContanier.getNodeByName(typerelation,objectName);
            if (_p == null) {
                _p=MdFactoryHelper.createMdNode(typerelation);
                 _p.setName(objectName);
                bapiContanier.getNode().add(_p);
            }
            
        }
        MdNode bapi = MdFactoryHelper.createMdNode("com.stambia.appl.sapS4hana.bapi");
        bapi.setName(!bapiName.isEmpty() ? bapiName : abapName);
        _p.getNode().add(bapi);
        bapi.setAttribute("abapName", abapName, false);
        if(useCodes) {
        bapi.setAttribute("description", this.codes.getString("BAPI_TEXT"), false);
        }
    }

  

    /**
     * No-op; configuration text is not used.
     */
    @Override
    public void setConf(String conf) {

    }

    @Override
    public void setConnection(Object connection) throws ReverseException {

        if (this.connection != connection) {
            this.connection = (ISAPReverseAPI.ISAPConnection) connection;

            this.commonReverse = false;
            this.bapiReversed = false;
            this.idocReversed = false;
            this.rfcReversed = false;
            this.tableReversed = false;
            this.datasourceReversed = false;
            String moduleName=null;
            try {
                try {
                    moduleName=currentNode.evaluate("@module");
                }catch (Exception  e) {
                    
                }
                this.sapReverseAPI =  SAPFactoryProvider.INSTANCE.getReverseFactory(moduleName).createAPI(this.connection);
            }catch (Exception ex) {
                throw new ReverseException(ex.getMessage(),ex);
            }

        }
    }


    /**
     * Sets the node used for the reverse language, the module name, and as substitute container of
     * top-level nodes.
     */
    @Override
    public void setNode(MdNode node) {
        this.currentNode = node;

    }
}
