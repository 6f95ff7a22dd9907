/*
 * Declares what the plug-in calls on an SAP system, in three layers. A factory opens a connection
 * from an id and Properties, and then builds an API object bound to that connection. From the API
 * object come functions, whose import, export, changing and table parameter lists carry both field
 * metadata and values, and an IDoc factory. The IDoc factory's documents lead from a root segment
 * down a tree of segment metadata, each segment with its own field metadata. Field metadata is
 * read by an index, with getFieldCount or getNumFields giving the count. Creation, factory and
 * execute methods declare Exception, while the accessors declare none.
 */
package com.drarara.xdi.component.sapS4hana.core;

import java.util.Properties;

/**
 * API of the SAP S/4HANA component's module, as the designer plug-in uses it. The module
 * implements it over SAP JCo and IDoc; the plug-in loads its factory through the module class loader.
 */
public interface ISAPReverseAPI {

	IJCoFunction createFunction(String name) throws Exception;

	WIDocFactory getIDocFactory() throws Exception;

	/**
	 * createAPI takes a connection that createConnection returned, so a connection must be opened
	 * first, and each API object works over the one connection it was given.
	 */
	interface ISAPReverseFactory {
		ISAPConnection createConnection(String id, Properties properties) throws Exception;

		ISAPReverseAPI createAPI(ISAPConnection connection) throws Exception;
	}

	interface ISAPConnection {
		boolean isValid();

		void close();

		String createTID() throws Exception;
	}

	interface IJCoFunction {
		IJCoParameterList getImportParameterList();

		IJCoParameterList getExportParameterList();

		IJCoParameterList getChangingParameterList();

		IJCoParameterList getTableParameterList();

		void execute() throws Exception;
	}

	interface IJCoMetaData {
		int getFieldCount();

		String getName(int index);

		String getTypeAsString(int index);

		int getLength(int index);

		int getDecimals(int index);

		String getDescription(int index);
	}

	/**
	 * Returned by a parameter list, it adds to each field's metadata whether the parameter is
	 * import, export or changing, whether it is a structure or a table, and whether it may be left
	 * out.
	 */
	interface IJCoListMetaData extends IJCoMetaData {
		boolean isImport(int index);

		boolean isExport(int index);

		boolean isChanging(int index);

		boolean isStructure(int index);

		boolean isTable(int index);

		boolean isOptional(int index);
	}

	interface IJCoStructure {
		IJCoMetaData getMetaData();

		void setValue(String name, Object value);

		Object getValue(String name);

		String getString(String name);

		void clear();
	}

	interface IJCoParameterList {
		IJCoListMetaData getListMetaData();

		void setValue(String name, Object value);

		IJCoStructure getStructure(String name);

		IJCoTable getTable(String name);

		IJCoParameterFieldIterator getParameterFieldIterator();

		void clear();
	}

	interface IJCoTable extends IJCoStructure {
		int getNumRows();

		int getNumColumns();

		void setRow(int row);

		void firstRow();

		boolean nextRow();

		void appendRow();

		void appendRows(int count);
	}

	interface IJCoParameterFieldIterator {
		boolean hasNextField();

		IJCoField nextField();
	}

	interface IJCoField {
		String getName();

		String getString();
	}

	/**
	 * The two-argument form also names an extension type, whose segments are added to those of the
	 * basic type.
	 */
	interface WIDocFactory {
		WIDocDocument createIDocDocument(String type) throws Exception;

		WIDocDocument createIDocDocument(String type, String extension) throws Exception;
	}

	interface WIDocDocument {
		void setClient(String client);

		WIDocSegment getRootSegment();
	}

	interface WIDocSegment {
		WIDocSegmentMetaData getSegmentMetaData();
	}

	/**
	 * getChildren gives the segments nested one level below, so walking the whole tree means
	 * recursing from the root's metadata; getRecordMetaData describes only this segment's own
	 * fields, and the occurrence bounds are longs.
	 */
	interface WIDocSegmentMetaData {
		String getType();

		String getDescription();

		long getMinOccurrence();

		long getMaxOccurrence();

		WIDocRecordMetaData getRecordMetaData();

		WIDocSegmentMetaData[] getChildren();
	}

	interface WIDocRecordMetaData {
		int getNumFields();

		String getName(int index);

		String getDescription(int index);

		String getDataTypeName(int index);

		boolean isDatatypeDecimal(int index);

		int getLength(int index);

		int getInternalLength(int index);

		int getOutputLength(int index);

		String getDataElementName(int index);

		String getDomainName(int index);
	}
}
